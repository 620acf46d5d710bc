/*
 * Login response: success when result equals "true" ignoring case; otherwise error holds a code
 * such as ERROR_PAID.
 */
package kr.calbeza.aiplayer.seed.api;

public class Login {

	public static final String ERROR_PAID = "not_paid"; // 미결제
	public static final String ERROR_ID = "id_not_exist"; // 없는 아이디
	public static final String ERROR_PW = "pw_incorrect"; // 비밀번호 틀림

	private String error;
	private String result;

	public boolean isSuccessful() {
		return "true".equalsIgnoreCase(result);
	}

	public String getError() {
		return error;
	}
}
