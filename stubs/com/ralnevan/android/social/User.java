/*
 * Stand-in for the Ralnevan platform's player.
 */
package com.ralnevan.android.social;

public class User {

	/** The fields of a player that a caller asks for. */
	public enum Field {
		ID, NICKNAME
	}

	private final String id;
	private final String nickname;

	public User(String id, String nickname) {
		this.id = id;
		this.nickname = nickname;
	}

	public String getId() {
		return id;
	}

	public String getNickname() {
		return nickname;
	}
}
