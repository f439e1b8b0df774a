/*
 * Stand-in for the Weibo SDK's access token; its lifetime is kept by ShareTool.
 */
package com.weibo.sdk.android;

public class Oauth2AccessToken {

	private final String token;

	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
