/*
 * Stand-in for the Ralnevan platform's token authorization (not rebuilt here). The verifier it
 * gives is "verified:" and the temp token, which the game server stand-in ties to a temp token it
 * issued.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;

public class Auth {

	public interface OnAuthorizeTokenComplete {
		void onSuccess(String verifier);

		void onError(Error error);
	}

	public static void authorizeToken(String tempToken, OnAuthorizeTokenComplete callback) {
		if (Ralnevan.isInitialized()) {
			callback.onSuccess("verified:" + tempToken);
		} else {
			callback.onError(new Error("Ralnevan is not initialized"));
		}
	}
}
