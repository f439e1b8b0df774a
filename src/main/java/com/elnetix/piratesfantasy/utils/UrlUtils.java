package com.elnetix.piratesfantasy.utils;

/**
 * Addresses on the game server. URL_HEAD is read from the system property
 * "piratesfantasy.server", so that a run or a test can point it at another host.
 */
public class UrlUtils {
	public static final String URL_HEAD = System.getProperty(
			"piratesfantasy.server", "http://www.game-studio.example");
	// 获取临时TOKEN
	public static final String URL_GET_TEMP_TOKEN = URL_HEAD + "/oauth/tempToken";
	// 提交平台授权后的verifier
	public static final String URL_GET_TOKEN = URL_HEAD + "/oauth/token";
	// 校验交易ID
	public static final String URL_CHECK = URL_HEAD + "/bank/check";
}
