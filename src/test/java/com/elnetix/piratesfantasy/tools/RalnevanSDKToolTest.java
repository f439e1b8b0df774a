/*
 * Drives RalnevanSDKTool against an in-process GameServer and the platform classes, with a
 * callback that records each call as a line in calls. setUp starts a new server, resets the tool
 * singleton, and gives it a plain activity, uid 10001 and username captain. tearDown stops the
 * server, which frees its address for the next setUp. The tests cover paid and unpaid purchases,
 * the token and check steps, resuming a lost tid, tids kept per uid, and getUser.
 */
package com.elnetix.piratesfantasy.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.elnetix.piratesfantasy.model.UserInfo;
import com.elnetix.piratesfantasy.server.GameServer;
import com.ralnevan.android.Error;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.People;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RalnevanSDKToolTest {

	/** Each callback call as a line, e.g. "checkStatusCodeError 400". */
	private final List<String> calls = new ArrayList<String>();
	private final RalnevanSDKTool.TransactionCallBack callBack = new RalnevanSDKTool.TransactionCallBack() {
		public void checkError(Exception e) {
			calls.add("checkError");
		}

		public void checkStatusCodeError(int statusCode) {
			calls.add("checkStatusCodeError " + statusCode);
		}

		public void checkDone(String content) {
			calls.add("checkDone " + content);
		}

		public void transactionStart() {
			calls.add("transactionStart");
		}

		public void transactionFail(boolean canRepeat) {
			calls.add("transactionFail " + canRepeat);
		}

		public void checkFail() {
			calls.add("checkFail");
		}
	};

	private Activity activity;
	private RalnevanSDKTool tool;
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = new GameServer(null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		RalnevanSDKTool.getInstance().clearInstance();
		tool = RalnevanSDKTool.getInstance();
		tool.initializeRalnevan(activity);
		tool.setUid("10001");
		setUsername("captain");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void setUsername(String username) {
		UserInfo userInfo = new UserInfo();
		userInfo.setUsername(username);
		BusinessTool.getInstance().setUserInfo(userInfo);
	}

	private String lastCall() throws InterruptedException {
		// transactionStart comes before any outcome, so the wait lasts until the newest line is
		// something else: for [transactionStart, checkDone …] it returns the checkDone line.
		TestSupport.idleUntil(() -> calls.size() > 0 && !calls.get(calls.size() - 1).equals("transactionStart"));
		return calls.get(calls.size() - 1);
	}

	@Test
	public void paidPurchaseIsCheckedAndItsTidKeptForThePlayer() throws Exception {
		// Debit pays purchases made while this is true, and the flag is cleared as soon as
		// createTransaction returns, so the payment must happen inside that call.
		Debit.setPaying(true);
		try {
			tool.createTransaction(activity, "gold", 3, callBack);
		} finally {
			Debit.setPaying(false);
		}
		String tid = activity.getSharedPreferences("config_info10001", Context.MODE_PRIVATE)
				.getString("tid", null);
		assertEquals("checkDone checked " + tid + " for captain", lastCall());
		assertEquals("transactionStart", calls.get(0));
	}

	@Test
	public void unpaidPurchaseFailsAndMayNotBeRepeated() throws Exception {
		tool.createTransaction(activity, "gold", 1, callBack);
		// With no payment the purchase fails with canRepeat false, and no tid is kept.
		assertEquals("transactionFail false", lastCall());
		assertNull(tool.getTid(activity));
	}

	@Test
	public void tokenStepThatIsNotDoneEndsInCheckError() throws Exception {
		tool.checkTransaction(activity, TestSupport.paidTransaction("closed"), callBack);
		// Once the temp token is back, the server restarts and forgets it before the verifier.
		long end = System.currentTimeMillis() + 10000;
		// Waits, without running the looper, until work is queued on it. Since nothing runs, the
		// tool's next step stays queued while the server is replaced, and only lastCall runs it.
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		server.stop();
		// The new server never issued the old temp token, so it answers "refused" to the verifier
		// instead of "done", and the tool reports that as checkError.
		server = new GameServer(null);
		assertEquals("checkError", lastCall());
	}

	@Test
	public void checkForAPlayerWithoutUsernameGets400() throws Exception {
		setUsername("");
		tool.checkTransaction(activity, TestSupport.paidTransaction("closed"), callBack);
		assertEquals("checkStatusCodeError 400", lastCall());

		// The same tool checks the next purchase: the 400 answer left no connection taken.
		calls.clear();
		// A new name shows that the username is read from BusinessTool at each check.
		setUsername("bosun");
		String tid = TestSupport.paidTransaction("closed");
		tool.checkTransaction(activity, tid, callBack);
		assertEquals("checkDone checked " + tid + " for bosun", lastCall());
	}

	@Test
	public void lostTransactionResumesAuthorizedAndClosed() throws Exception {
		// An authorized transaction is paid but never opened or closed; lostTransaction checks it
		// just as it checks a closed one.
		String authorized = TestSupport.paidTransaction("authorized");
		tool.lostTransaction(activity, authorized, callBack);
		assertEquals("checkDone checked " + authorized + " for captain", lastCall());

		calls.clear();
		String closed = TestSupport.paidTransaction("closed");
		tool.lostTransaction(activity, closed, callBack);
		assertEquals("checkDone checked " + closed + " for captain", lastCall());
	}

	@Test
	public void tidIsKeptPerPlayerAndSaveNullForgetsIt() {
		tool.saveTid(activity, "T42");
		// After clearInstance, a new tool with the same uid still finds T42, so the tid outlives
		// the instance.
		tool.clearInstance();
		RalnevanSDKTool restarted = RalnevanSDKTool.getInstance();
		restarted.setUid("10001");
		assertEquals("T42", restarted.getTid(activity));

		restarted.clearInstance();
		RalnevanSDKTool other = RalnevanSDKTool.getInstance();
		other.setUid("20002");
		assertNull(other.getTid(activity));

		// restarted keeps uid 10001 after clearInstance, so saving null clears that player's
		// stored tid.
		restarted.saveTid(activity, null);
		assertNull(restarted.getTid(activity));
		assertNull(activity.getSharedPreferences("config_info10001", Context.MODE_PRIVATE)
				.getString("tid", null));
	}

	@Test
	public void getUserGivesTheSignedInPlayer() {
		// The asserts follow the call at once, so this relies on getUser answering before it
		// returns.
		final User[] user = new User[1];
		tool.getUser(null, new User.Field[] { User.Field.ID, User.Field.NICKNAME },
				new People.OnGetUserComplete() {
					public void onSuccess(User u) {
						user[0] = u;
					}

					public void onError(Error error) {
					}
				});
		assertEquals("10001", user[0].getId());
		assertEquals("captain", user[0].getNickname());
	}
}
