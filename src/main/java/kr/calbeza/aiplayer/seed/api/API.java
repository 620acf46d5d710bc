/*
 * Wraps a Retrofit client that init() builds, and init() must run first because every request
 * method uses the static apiInterface. Each request method builds a form-encoded POST, usually
 * filling the account id from DAO.getId() at call time. It then hands the call to one of two
 * enqueue overloads. The Listener overload folds HTTP errors, empty bodies and transport failures
 * into a single (result, error) callback, while the Callback overload passes Retrofit's callback
 * through or drops the response. Calls are returned so callers can cancel them singly or as a
 * collection.
 */
package kr.calbeza.aiplayer.seed.api;

import com.google.gson.GsonBuilder;

import java.io.File;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kr.calbeza.aiplayer.seed.utils.DAO;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public abstract class API {

	/**
	 * Lecture type strings; lecture() forwards its type argument unchanged as the lecture form
	 * field.
	 */
	public static final String LECTURE_SPEAKING = "speaking";
	public static final String LECTURE_VOCABULARY = "voca";
	public static final String LECTURE_QA = "qa";
	public static final String LECTURE_RECORDING = "recording";

	/** 설정 */
	private static ApiInterface apiInterface;

    /**
     * API 초기화 (the system property api.base points it at another server)
     */
    public static void init() {
        // Each init call replaces the previous client. The base URL comes from the api.base system
        // property, falling back to API_BASE. Level NONE means the interceptor logs nothing, and
        // lenient Gson accepts loosely formed JSON.
        apiInterface = new Retrofit.Builder()
                .baseUrl(System.getProperty("api.base", ApiInterface.API_BASE))
                .client(new OkHttpClient.Builder()
                        .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))
                        .build())
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .setLenient()
                        .create()))
                .build()
                .create(ApiInterface.class);
    }

    /**
     * 로그인
     */
    public static void login(String id, String password, Listener<Login> listener) {
        // The result is not returned, so a login request cannot be cancelled with cancel().
        enqueue(apiInterface.login("login", id, password), listener);
    }

    /**
     * 카테고리 리스트를 가져온다.
     */
    public static Call<List<Category>> categories(Listener<List<Category>> listener) {
        // DAO.getId() is read when this runs, so the id must already be stored.
        return enqueue(apiInterface.categories("cate_list", DAO.getId()), listener);
    }

    /**
     * 콘텐츠 리스트를 가져온다.
     */
    public static Call<List<Content>> contents(String cateNo, Listener<List<Content>> listener) {
        return enqueue(apiInterface.contents("list", DAO.getId(), cateNo), listener);
    }

    /**
     * 요청을 등록하고 결과를 리스너로 전달한다. A cancelled call reaches the listener no more.
     */
    private static <R> Call<R> enqueue(Call<R> call, Listener<R> listener) {
        // Exactly one of result and error reaches the listener as non-null: body on success,
        // otherwise an Exception or the transport Throwable.
        call.enqueue(new Callback<R>() {
            @Override
            public void onResponse(Call<R> call, Response<R> response) {
                if (listener != null) {
                    // A non-2xx status and a 2xx response with a null body both become an
                    // Exception carrying the HTTP status message.
                    if (response.isSuccessful()) {
                        R body = response.body();
                        if (body != null) {
                            listener.onResponse(body, null);
                        } else {
                            listener.onResponse(null, new Exception(response.message()));
                        }
                    } else {
                        listener.onResponse(null, new Exception(response.message()));
                    }
                }
            }

            @Override
            public void onFailure(Call<R> call, Throwable t) {
                // Cancelling through cancel() makes Retrofit report a failure; this check keeps
                // cancelled requests silent.
                if (listener != null && !call.isCanceled()) {
                    listener.onResponse(null, t);
                }
            }
        });
        return call;
    }

	/**
	 * Call의 요청을 등록한다.
	 */
	private static <R> Call<R> enqueue(Call<R> call, Callback<R> callback) {
		// A null callback is replaced by a no-op, so the request is still sent and its response
		// discarded.
		call.enqueue(callback == null ? new Callback<R>() {
			@Override
			public void onResponse(Call<R> call, Response<R> response) {}

			@Override
			public void onFailure(Call<R> call, Throwable t) {}
		} : callback);
		return call;
	}

	/**
	 * Call을 취소한다.
	 */
	public static void cancel(Call call) {
		// Accepts null and skips calls that are already cancelled.
		if (call != null) {
			if (!call.isCanceled()) {
				call.cancel();
			}
		}
	}

	/**
	 * 일괄 취소
	 */
	public static void cancel(Collection<Call<?>> calls) {
		if (calls != null) {
			for (Call call : calls) {
				cancel(call);
			}
			// Clears the collection afterwards so it can collect new calls; the collection must be
			// mutable.
			calls.clear();
		}
	}

	/**
	 * 로그인 로그를 저장한다.
	 */
	public static void loggingForLogin() {
		// The lambda matches Listener (Callback has two abstract methods), so errors arrive
		// through the Listener overload and are only printed. Status is "login", the three
		// category fields are empty, and the MAC string travels in the ip field.
		enqueue(apiInterface.logging("sw_log", "sp", DAO.getId(), "login", "", "", "", getMacAddress()), (o, e) -> {
			if (e != null) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * 도전하기 로그를 저장한다.
	 */
	public static void loggingForStudy(Category category, Content content) {
		// Sends status "study" with the category main title and content title as the first two
		// category fields; both arguments must be non-null.
		enqueue(apiInterface.logging("sw_log", "sp", DAO.getId(), "study", category.getMainTitle(), content.getTitle(), "", getMacAddress()), (o, e) -> {
			if (e != null) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * 와이파이 맥주소 구하기
	 * ':'로 구분된 16진수 형식이다
	 */
	private static String getMacAddress() {
		try {
			// Returns "" when no interface is named wlan0, when it has no hardware address, or
			// when enumeration throws.
			List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface networkInterface : networkInterfaces) {
				if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
					byte[] macBytes = networkInterface.getHardwareAddress();
					if (macBytes == null) return "";
					StringBuilder stringBuilder = new StringBuilder();
					for (byte mac : macBytes) {
						// Masking with 0xFF turns a signed byte into 0 to 255; toHexString does
						// not pad, so bytes {0x0A, 0xFF} give "a:ff", not "0a:ff".
						stringBuilder.append(Integer.toHexString(mac & 0xFF)).append(":");
					}
					if (stringBuilder.length() > 0) {
						// Removes the trailing colon left by the loop.
						stringBuilder.deleteCharAt(stringBuilder.length() - 1);
					}
					return stringBuilder.toString();
				}
			}
		} catch (Exception ignored) {
		}
		return "";
	}


	/**
	 * All endpoints are form-encoded POSTs except qaUpload, which is multipart; the do field
	 * selects the server action.
	 */
	private interface ApiInterface {

		String API_BASE = "http://api.example";

	    @FormUrlEncoded
		@POST("/app/sp/login_api.php")
        Call<Login> login(@Field("do") String action, @Field("ID") String id, @Field("PW") String password);

	    @FormUrlEncoded
	    @POST("/app/sp/cate_list.php")
	    Call<List<Category>> categories(@Field("do") String action, @Field("ID") String id);

	    @FormUrlEncoded
	    @POST("/app/sp/content_list.php")
	    Call<List<Content>> contents(@Field("do") String action, @Field("ID") String id, @Field("cate_no") String cateNo);

		@FormUrlEncoded
		@POST("/app/study_log.php")
		Call<Object> logging(@Field("do") String action, @Field("sw") String siteCode, @Field("id") String id, @Field("status") String status,
				@Field("cate01") String d1, @Field("cate02") String d2, @Field("cate03") String d3, @Field("ip") String address);

		@FormUrlEncoded
		@POST("/app/sp/api/level.php")
		Call<Level> level(@Field("ID") String id, @Field("name") String name);

		@FormUrlEncoded
		@POST("/app/sp/api/lecture_rec.php")
		Call<Recture> lecture(@Field("mb_id") String mbId, @Field("cate_no") String cateNo, @Field("list_no") String listNo, @Field("lecture") String lecture);

		@Multipart
		@POST("/app/sp/api/qa_upload.php")
		Call<ResponseBody> qaUpload(@Part("mb_id") String mbId, @Part("cate_no") String cateNo, @Part("list_no") String listNo, @Part("data_idx") String dataIdx, @Part("wr_date") String date, @Part("mp3") RequestBody file);

	}

	public interface Listener<R> {
		void onResponse(R result, Throwable e);
	}

	/**
	 * 레벨 테스트 확인 API
	 */
	public static Call<Level> level(String id, String name, Callback<Level> callback) {
		// Uses the Callback overload; a null callback makes this fire-and-forget.
		return enqueue(apiInterface.level(id, name), callback);
	}

	/**
	 * 강의 기록 API
	 */
	public static Call<Recture> lecture(String mbId, String category, String content, String type, Callback<Recture> callback) {
		return enqueue(apiInterface.lecture(mbId, category, content, type), callback);
	}

	/**
	 * 콘텐츠Q&A 업로드 API
	 */
	public static Call<ResponseBody> uploadQA(String mbId, String cateNo, String listNo, String dataIdx, File file, Callback<ResponseBody> callback) {
		// The timestamp uses the device's default locale and time zone; a new formatter is made
		// per call.
		String wrDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
		// OkHttp reads the file when the request body is written, so it must still exist when the
		// call runs.
		RequestBody requestBody = RequestBody.create(MediaType.parse("audio/*"), file);
		return enqueue(apiInterface.qaUpload(mbId, cateNo, listNo, dataIdx, wrDate, requestBody), callback);
	}
}
