/*
 * Plain holder with a getter and setter per field and no checks; unset fields keep 0 or null.
 * parseData splits share data on "_+_" and fills it. For "winBattle_+_ABC_+_10_+_1_+_2" it gives
 * way 1, type 3, code ABC, 10 reward points, showEnd 1 and reward type 2, and it builds
 * shareContent from string resources, the code and a fixed link.
 */
package com.elnetix.piratesfantasy.model;

/**
 * One share, as ShareTool.parseData reads it from the game's share data.
 */
public class ShareModel {

	// 分享方式: 1 微博, 2 邮件, 3 短信
	private int shareWay;
	// 分享类型
	private int shareType;
	// 分享的code
	private String shareRewardCode;
	// 分享的文字
	private String shareContent;
	// 卡牌图片路径
	private String sharePicPath;
	// 卡牌名称
	private String sharePicName;
	// 等级
	private int shareLevel;
	/**
	 * Fourth field of winBattle data, e.g. 1 in the example above.
	 */
	private int shareShowEnd;
	/**
	 * Fifth field of battle data: 2 for the winBattle example, 1 for
	 * "winBossBattle_+_B0SS_+_5_+_0_+_1".
	 */
	private int shareRewardType;
	/**
	 * Third field of battle data, but the fourth for getUp, whose third is the level:
	 * "getUp_+_UP7_+_30_+_20" gives level 30 and 20 points. Mail data carry none, so it stays 0.
	 */
	private int shareRewardPt;

	public int getShareWay() {
		return shareWay;
	}

	public void setShareWay(int shareWay) {
		this.shareWay = shareWay;
	}

	public int getShareType() {
		return shareType;
	}

	public void setShareType(int shareType) {
		this.shareType = shareType;
	}

	public String getShareRewardCode() {
		return shareRewardCode;
	}

	public void setShareRewardCode(String shareRewardCode) {
		this.shareRewardCode = shareRewardCode;
	}

	public String getShareContent() {
		return shareContent;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public String getSharePicPath() {
		return sharePicPath;
	}

	public void setSharePicPath(String sharePicPath) {
		this.sharePicPath = sharePicPath;
	}

	public String getSharePicName() {
		return sharePicName;
	}

	public void setSharePicName(String sharePicName) {
		this.sharePicName = sharePicName;
	}

	public int getShareLevel() {
		return shareLevel;
	}

	public void setShareLevel(int shareLevel) {
		this.shareLevel = shareLevel;
	}

	public int getShareShowEnd() {
		return shareShowEnd;
	}

	public void setShareShowEnd(int shareShowEnd) {
		this.shareShowEnd = shareShowEnd;
	}

	public int getShareRewardType() {
		return shareRewardType;
	}

	public void setShareRewardType(int shareRewardType) {
		this.shareRewardType = shareRewardType;
	}

	public int getShareRewardPt() {
		return shareRewardPt;
	}

	public void setShareRewardPt(int shareRewardPt) {
		this.shareRewardPt = shareRewardPt;
	}
}
