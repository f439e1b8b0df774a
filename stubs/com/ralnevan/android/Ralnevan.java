/*
 * Stand-in for the Ralnevan platform's entry point (sign-in and billing are not rebuilt here).
 * It reads the environment from the app's settings and records that the platform was started;
 * until then People, Auth and Debit answer onError.
 */
package com.ralnevan.android;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

public class Ralnevan {

	public enum ServerMode {
		SANDBOX, PRODUCTION
	}

	public enum Region {
		CN
	}

	private static boolean initialized;

	/**
	 * Reads serverMode ("sandbox" or "production") from the root element of the given xml
	 * resource; anything else gives null.
	 */
	public static ServerMode getPlatformEnvironment(Context context, int resId)
			throws PackageManager.NameNotFoundException, ClassNotFoundException,
			XmlPullParserException, IOException {
		XmlResourceParser parser = context.getResources().getXml(resId);
		try {
			while (parser.next() != XmlPullParser.START_TAG) {
				if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
					return null;
				}
			}
			String mode = parser.getAttributeValue(null, "serverMode");
			if ("sandbox".equals(mode)) {
				return ServerMode.SANDBOX;
			}
			if ("production".equals(mode)) {
				return ServerMode.PRODUCTION;
			}
			return null;
		} finally {
			parser.close();
		}
	}

	public static void initialize(Region region, ServerMode mode, String consumerKey,
			String consumerSecret, String appId, Activity activity) {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
