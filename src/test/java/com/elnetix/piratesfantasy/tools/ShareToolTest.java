/*
 * Robolectric tests of ShareTool, each with a fresh singleton whose context is a plain activity.
 * They pin how parseData turns "_+_"-separated share data into a ShareModel and its text, and that
 * a Weibo token outlives a restart until its overtime passes. They also check that Weibo, SMS and
 * mail shares start the expected activities, and that getCardFromUri downloads a card from
 * GameServer once and then serves it from a cache.
 */
package com.elnetix.piratesfantasy.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import cn.ralnevan.g13000309.R;
import cn.ralnevan.g13000309.ShareActivity;

import com.elnetix.piratesfantasy.model.ShareModel;
import com.elnetix.piratesfantasy.server.GameServer;
import com.elnetix.piratesfantasy.utils.UrlUtils;
import com.weibo.sdk.android.WeiboAuthListener;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareToolTest {

	/**
	 * Every share text in these tests ends with share_end followed by this link.
	 */
	private static final String LINK = "http://t.cn/zjX5pA1";

	@Rule
	public TemporaryFolder cards = new TemporaryFolder();

	private Activity activity;
	private ShareTool tool;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShareTool.clearInstance();
		tool = ShareTool.getInstance();
		tool.setContext(activity);
	}

	/**
	 * Expected text for every kind but getCard: head string, code, share_end, then LINK. For
	 * example, share_winbattle_head with "ABC" gives that head, then ABC, share_end and LINK.
	 */
	private String text(int headId, String code) {
		return activity.getString(headId) + code
				+ activity.getString(R.string.share_end) + LINK;
	}

	@Test
	public void parseDataReadsEachKindOfShare() {
		// Data is a kind and its fields joined by "_+_". winBattle reads code, reward points,
		// showEnd and reward type in that order (here ABC, 10, 1 and 2) and is shared by way 1
		// with type 3.
		ShareModel battle = tool.parseData(activity, "winBattle_+_ABC_+_10_+_1_+_2");
		assertEquals(1, battle.getShareWay());
		assertEquals(3, battle.getShareType());
		assertEquals("ABC", battle.getShareRewardCode());
		assertEquals(10, battle.getShareRewardPt());
		assertEquals(1, battle.getShareShowEnd());
		assertEquals(2, battle.getShareRewardType());
		assertEquals(text(R.string.share_winbattle_head, "ABC"), battle.getShareContent());

		ShareModel boss = tool.parseData(activity, "winBossBattle_+_B0SS_+_5_+_0_+_1_+_extra");
		assertEquals(4, boss.getShareType());
		assertEquals(1, boss.getShareRewardType());
		assertEquals(text(R.string.share_winboss_head, "B0SS"), boss.getShareContent());

		// getUp puts the level before the points: 30 is the level and 20 the reward points.
		ShareModel up = tool.parseData(activity, "getUp_+_UP7_+_30_+_20_+_1_+_3");
		assertEquals(5, up.getShareType());
		assertEquals(30, up.getShareLevel());
		assertEquals(20, up.getShareRewardPt());
		assertEquals(text(R.string.share_up_head, "UP7"), up.getShareContent());

		ShareModel id = tool.parseData(activity, "getID_+_ID1_+_1_+_0_+_0");
		assertEquals(1, id.getShareType());
		assertEquals(text(R.string.share_reward_head, "ID1"), id.getShareContent());

		// getCard reads picture path, name and code in that order. The path loses its "?v=3"
		// query, and the name arrives percent-encoded and is stored decoded. The text puts the
		// quoted name between share_getcard_head and share_getcard_middle, then the code.
		ShareModel card = tool.parseData(activity,
				"getCard_+_cards/kidd.png?v=3_+_%E5%9F%BA%E5%BE%B7_+_CARD9_+_8_+_1_+_2");
		assertEquals(2, card.getShareType());
		assertEquals("cards/kidd.png", card.getSharePicPath());
		assertEquals("基德", card.getSharePicName());
		assertEquals("CARD9", card.getShareRewardCode());
		assertEquals(activity.getString(R.string.share_getcard_head) + "“基德”"
				+ activity.getString(R.string.share_getcard_middle) + "CARD9"
				+ activity.getString(R.string.share_end) + LINK, card.getShareContent());

		// showMail and showSMS carry just a code and one number, here 1 and 3, which picks the
		// head the way shareType 1 (getID) and 3 (winBattle) do.
		ShareModel mail = tool.parseData(activity, "showMail_+_M1_+_1");
		assertEquals(2, mail.getShareWay());
		assertEquals(1, mail.getShareType());
		assertEquals(0, mail.getShareRewardPt());
		assertEquals(text(R.string.share_reward_head, "M1"), mail.getShareContent());

		ShareModel sms = tool.parseData(activity, "showSMS_+_S1_+_3");
		assertEquals(3, sms.getShareWay());
		assertEquals(text(R.string.share_winbattle_head, "S1"), sms.getShareContent());
	}

	@Test
	public void parseDataGivesNullForAppStoreLinksAndBrokenData() {
		// null for an app store link, for winBattle with only its code, and for getUp whose level
		// is not a number.
		assertNull(tool.parseData(activity, "linkAppStore_+_X_+_1"));
		assertNull(tool.parseData(activity, "winBattle_+_ABC"));
		assertNull(tool.parseData(activity, "getUp_+_UP7_+_high_+_20_+_1_+_3"));
	}

	@Test
	public void weiboTokenIsKeptUntilItRunsOut() {
		final Bundle[] values = new Bundle[1];
		WeiboAuthListener listener = new WeiboAuthListener() {
			public void onComplete(Bundle bundle) {
				values[0] = bundle;
			}
		};
		tool.authorize(activity, listener);
		String accessToken = values[0].getString("access_token");
		tool.setAccessToken(accessToken);
		tool.setExpiresIn(values[0].getString("expires_in"));
		// Overtime is now plus expires_in seconds, in milliseconds: 86400 would give now +
		// 86,400,000.
		tool.setOvertime(System.currentTimeMillis()
				+ Long.parseLong(values[0].getString("expires_in")) * 1000);

		// A fresh singleton still returns the token, so it is stored beyond the instance.
		ShareTool.clearInstance();
		ShareTool restarted = ShareTool.getInstance();
		restarted.setContext(activity);
		assertEquals(accessToken, restarted.getToken().getToken());

		// There is no setOvertime this time: the overtime stored before still lies ahead, so
		// getToken gives the new token.
		restarted.authorize(activity, listener);
		restarted.setAccessToken(values[0].getString("access_token"));
		restarted.setExpiresIn(values[0].getString("expires_in"));
		assertEquals(values[0].getString("access_token"), restarted.getToken().getToken());

		restarted.setOvertime(System.currentTimeMillis() - 1);
		assertNull(restarted.getToken());
	}

	/**
	 * Sets a token, parses a battle share, and has shareToWeibo start ShareActivity for a result
	 * with request code 130 and the token as an extra. The screen is then built from that very
	 * intent, so the test sees exactly what ShareActivity reads.
	 */
	private ShareActivity openWeiboShare(String accessToken) {
		tool.setAccessToken(accessToken);
		tool.setExpiresIn("86400");
		ShareModel model = tool.parseData(activity, "winBattle_+_ABC_+_10_+_1_+_2");
		tool.shareToWeibo(activity, model);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(130, started.requestCode);
		assertEquals(ShareActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(accessToken, started.intent.getStringExtra("com.weibo.android.accesstoken"));
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, started.intent).setup().get();
		assertEquals(model.getShareContent(),
				((EditText) share.findViewById(R.id.weibosdk_etEdit)).getText().toString());
		return share;
	}

	@Test
	public void shareToWeiboPostsTheTextWithTheToken() {
		ShareActivity share = openWeiboShare("token-1");
		share.findViewById(R.id.weibosdk_btnSend).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		assertTrue(share.isFinishing());
		assertEquals(share.getString(R.string.weibosdk_send_sucess), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void weiboShareWithoutTokenIsRefusedAndStays() {
		// A share opened with a null token fails on Send and stays open until Close.
		ShareActivity share = openWeiboShare(null);
		share.findViewById(R.id.weibosdk_btnSend).performClick();
		assertFalse(share.isFinishing());
		assertEquals(share.getString(R.string.weibosdk_send_failed), ShadowToast.getTextOfLatestToast());

		share.findViewById(R.id.weibosdk_btnClose).performClick();
		assertTrue(share.isFinishing());
	}

	@Test
	public void shareToSmsAndMailStartTheirIntentsWithTheText() {
		// SMS goes out as ACTION_SENDTO to "smsto:" with no recipient and the text in "sms_body".
		// Mail is an ACTION_SEND wrapped in a chooser, with share_mail as subject and the text as
		// body.
		ShareModel model = tool.parseData(activity, "showSMS_+_S1_+_1");
		tool.shareToSMS(activity, model);
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals(model.getShareContent(), sms.getStringExtra("sms_body"));

		tool.shareToMail(activity, model);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(activity.getString(R.string.share_mail), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(model.getShareContent(), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Calls getCardFromUri and waits for its answer: the path, or "fail" and the code. */
	private String getCard(String name) throws InterruptedException {
		final String[] answer = new String[1];
		// The card is fetched from URL_HEAD/cards/ plus the name, where GameServer serves files
		// from the folder it was given.
		tool.getCardFromUri(UrlUtils.URL_HEAD + "/cards/" + name, name,
				new ShareTool.GetCardCallback() {
					public void done(String path) {
						answer[0] = path;
					}

					public void fail(int errorCode) {
						answer[0] = "fail " + errorCode;
					}
				});
		// Either callback may fire later, so the main looper runs until one of them has set the
		// answer.
		TestSupport.idleUntil(() -> answer[0] != null);
		return answer[0];
	}

	@Test
	public void cardIsDownloadedOnceThenServedFromTheCache() throws Exception {
		// Five known bytes are served once. The second call runs with the server stopped, so it
		// can only succeed through the file saved by the first.
		byte[] picture = { 1, 2, 3, 4, 5 };
		Files.write(new File(cards.getRoot(), "kidd.png").toPath(), picture);
		GameServer server = new GameServer(cards.getRoot());
		String path;
		try {
			path = getCard("kidd.png");
		} finally {
			server.stop();
		}
		assertArrayEquals(picture, Files.readAllBytes(new File(path).toPath()));
		assertEquals(path, getCard("kidd.png"));
	}

	@Test
	public void missingCardOrServerFailsWithConFail() throws Exception {
		// An empty folder makes GameServer answer 404, and the second call has no server at all.
		// Both fail with CON_FAIL, and the failed first call leaves nothing cached.
		GameServer server = new GameServer(cards.getRoot());
		try {
			assertEquals("fail " + ShareTool.CON_FAIL, getCard("nobody.png"));
		} finally {
			server.stop();
		}
		assertEquals("fail " + ShareTool.CON_FAIL, getCard("nobody.png"));
	}
}
