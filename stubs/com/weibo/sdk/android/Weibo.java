/*
 * Stand-in for the Weibo SDK (sign-in and posting are not rebuilt here). authorize signs in at
 * once with a new token; update keeps the post in memory.
 */
package com.weibo.sdk.android;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import android.content.Context;
import android.os.Bundle;

public class Weibo {

	private static final String EXPIRES_IN = "86400";
	private static Weibo weibo;
	private static final List<String> posts = new ArrayList<String>();

	private Weibo() {
	}

	public static Weibo getInstance(String appKey, String redirectUrl) {
		if (weibo == null) {
			weibo = new Weibo();
		}
		return weibo;
	}

	public void authorize(Context context, WeiboAuthListener listener) {
		Bundle values = new Bundle();
		values.putString("access_token", UUID.randomUUID().toString());
		values.putString("expires_in", EXPIRES_IN);
		listener.onComplete(values);
	}

	/**
	 * Posts status with token. Refuses a missing token or an empty status with null; else keeps
	 * the post and answers its id.
	 */
	public static synchronized String update(Oauth2AccessToken token, String status) {
		if (token == null || token.getToken() == null || token.getToken().length() == 0
				|| status == null || status.length() == 0) {
			return null;
		}
		posts.add(status);
		return String.valueOf(posts.size());
	}
}
