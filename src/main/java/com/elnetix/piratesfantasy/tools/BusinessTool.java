package com.elnetix.piratesfantasy.tools;

import com.elnetix.piratesfantasy.model.UserInfo;

/**
 * Singleton that holds the signed-in player's user info for the other tools.
 */
public class BusinessTool {

	private static BusinessTool businessTool;
	private UserInfo userInfo;

	private BusinessTool() {
	}

	public static BusinessTool getInstance() {
		if (businessTool == null) {
			businessTool = new BusinessTool();
		}
		return businessTool;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
}
