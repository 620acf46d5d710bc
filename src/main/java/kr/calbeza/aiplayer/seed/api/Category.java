/*
 * A category record filled by Gson, whose field names match the JSON keys; the getters return the
 * values unchanged. Being Serializable, it can be passed along in serialized form, such as into
 * loggingForStudy.
 */
package kr.calbeza.aiplayer.seed.api;

import java.io.Serializable;

public class Category implements Serializable {

	private String cate_no;
	private String cate_thum;
	private String main_title;
	private String sub_title;
	private String cate_date;
	private String cate_color;
	private String cate_icon;

	public String getNo() {
		return cate_no;
	}

	public String getThumbnail() {
		return cate_thum;
	}

	public String getMainTitle() {
		return main_title;
	}

	public String getSubTitle() {
		return sub_title;
	}

	public String getDate() {
		return cate_date;
	}

	public String getColor() {
		return cate_color;
	}

	public String getIcon() {
		return cate_icon;
	}

}
