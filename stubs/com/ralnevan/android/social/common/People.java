/*
 * Stand-in for the Ralnevan platform's sign-in (not rebuilt here): one player is signed in.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.User;

public class People {

	public interface OnGetUserComplete {
		void onSuccess(User user);

		void onError(Error error);
	}

	public static void getCurrentUser(User.Field[] fields, OnGetUserComplete callback) {
		if (Ralnevan.isInitialized()) {
			callback.onSuccess(new User("10001", "captain"));
		} else {
			callback.onError(new Error("Ralnevan is not initialized"));
		}
	}
}
