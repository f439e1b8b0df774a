/*
 * Checked exception carrying a message, an optional wrapped exception and an error code that stays
 * -1 unless one is given or copied from a wrapped ErrorInfo.
 */
package com.elnetix.piratesfantasy.model;

public class ErrorInfo extends Exception {

	private String mMessage;
	private Exception mException;
	private int mErrorCode = -1;

	public ErrorInfo(Exception e) {
		if (e != null) {
			// Exact class-name comparison means only a plain ErrorInfo passes its code on;
			// subclasses and other exceptions keep -1.
			if (e.getClass().getName().equals(getClass().getName())) {
				mErrorCode = ((ErrorInfo)e).getErrorCode();
			}
			this.mMessage = e.getMessage();
			this.mException = e;
		}
	}

	public ErrorInfo(String msg) {
		mMessage = msg;
	}

	public ErrorInfo(String msg, int errorCode) {
		mMessage = msg;
		mErrorCode = errorCode;
	}

	public String getMessage() {
		return mMessage;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public boolean hasException() {
		return mException != null;
	}

	public Exception getException() {
		return mException;
	}
}
