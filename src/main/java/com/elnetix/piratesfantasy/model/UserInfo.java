package com.elnetix.piratesfantasy.model;

/**
 * The signed-in player as the game knows it.
 */
public class UserInfo {

	private String username;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
