/*
 * Stand-in for the Weibo SDK's sign-in listener.
 */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {

	/** values holds access_token and expires_in (seconds). */
	void onComplete(Bundle values);
}
