/*
 * Level-check response; success means the first resultSet entry's member parses as "true".
 */
package kr.calbeza.aiplayer.seed.api;

public class Level {

	private Internal[] resultSet;

	public boolean isSuccess() {
		try {
			return Boolean.parseBoolean(resultSet[0].member);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static class Internal {
		private String member;
	}
}
