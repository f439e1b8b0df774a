/*
 * Stand-in for the Ralnevan platform's error, handed to the listeners' onError.
 */
package com.ralnevan.android;

public class Error {

	private final String description;

	public Error(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return description;
	}
}
