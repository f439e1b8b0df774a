/*
 * Stand-in for the Ralnevan platform's item: the game's item id.
 */
package com.ralnevan.android.bank;

public class ItemData {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
