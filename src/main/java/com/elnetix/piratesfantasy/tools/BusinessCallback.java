/*
 * Reports a business call's outcome: a Bundle on completion, an ErrorInfo on error or failure.
 */
package com.elnetix.piratesfantasy.tools;

import android.os.Bundle;

import com.elnetix.piratesfantasy.model.ErrorInfo;

public interface BusinessCallback {
	
	void complete(Bundle bundle);
	
	void error(ErrorInfo errorInfo);
	
	void fail(ErrorInfo errorInfo);
}
