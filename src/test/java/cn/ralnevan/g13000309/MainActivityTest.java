/*
 * Runs MainActivity twice under Robolectric against an in-process GameServer. The first start must
 * take uid 10001 and nickname captain from the platform and give ShareTool the activity. After a
 * closed paid transaction is saved as the player's tid, a second start must check it, show the
 * check_done toast, and leave no tid in the tool or in the player's preferences.
 */
package cn.ralnevan.g13000309;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.elnetix.piratesfantasy.server.GameServer;
import com.elnetix.piratesfantasy.tools.BusinessTool;
import com.elnetix.piratesfantasy.tools.RalnevanSDKTool;
import com.elnetix.piratesfantasy.tools.ShareTool;
import com.elnetix.piratesfantasy.tools.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startJoinsThePlayerAndResumesAClosedPurchase() throws Exception {
		GameServer server = new GameServer(null);
		try {
			// The platform answers getUser only once the start has initialized it from init.xml.
			MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
			RalnevanSDKTool tool = RalnevanSDKTool.getInstance();
			assertEquals("10001", tool.getUid());
			assertEquals("captain", BusinessTool.getInstance().getUserInfo().getUsername());
			assertSame(first, ShareTool.getInstance().getContext());

			// A purchase stopped once closed; the next start checks it and forgets it.
			tool.saveTid(first, TestSupport.paidTransaction("closed"));
			// Drops the tool singleton, so the second start has to find the tid through the
			// preferences saved under the uid.
			tool.clearInstance();
			final MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
			final String done = second.getString(R.string.check_done);
			TestSupport.idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
			assertNull(RalnevanSDKTool.getInstance().getTid(second));
			// The tool keeps each player's tid in preferences named config_info plus the uid, here
			// config_info10001.
			assertNull(second.getSharedPreferences("config_info10001", 0).getString("tid", null));
		} finally {
			server.stop();
		}
	}
}
