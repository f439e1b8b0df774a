/*
 * Starts the platform through RalnevanSDKTool, gives ShareTool this activity as its context, then
 * asks the platform for the signed-in user's id and nickname. When the user arrives, its id
 * becomes the tool's uid and its nickname the username of a new UserInfo held by BusinessTool. The
 * tid saved for that uid is then handed to lostTransaction. callBack turns each outcome of that
 * check into a toast, and once the check is done it forgets the saved tid.
 */
package cn.ralnevan.g13000309;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.People;
import com.elnetix.piratesfantasy.model.UserInfo;
import com.elnetix.piratesfantasy.tools.BusinessTool;
import com.elnetix.piratesfantasy.tools.RalnevanSDKTool;
import com.elnetix.piratesfantasy.tools.ShareTool;

/**
 * Launcher: starts Ralnevan, gives the tools their context and the signed-in player, then resumes
 * a purchase that stopped half-way.
 */
public class MainActivity extends Activity {

	private RalnevanSDKTool ralnevanSDKTool;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ralnevanSDKTool = RalnevanSDKTool.getInstance();
		// Needed before getUser, which the platform answers only after it is initialized; this
		// listener's onError does nothing, so without it no player would be set.
		ralnevanSDKTool.initializeRalnevan(this);
		ShareTool.getInstance().setContext(this);
		ralnevanSDKTool.getUser(null, new User.Field[] { User.Field.ID,
				User.Field.NICKNAME }, new People.OnGetUserComplete() {

			@Override
			public void onSuccess(User user) {
				// The uid picks the player's saved tid, so it is set before getTid.
				ralnevanSDKTool.setUid(user.getId());
				UserInfo userInfo = new UserInfo();
				userInfo.setUsername(user.getNickname());
				BusinessTool.getInstance().setUserInfo(userInfo);
				// UserInfo is stored first because the check sends its username; with an empty
				// one, GameServer in the tests answers 400.
				ralnevanSDKTool.lostTransaction(MainActivity.this,
						ralnevanSDKTool.getTid(MainActivity.this), callBack);
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
			}
		});
	}

	private void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	private final RalnevanSDKTool.TransactionCallBack callBack = new RalnevanSDKTool.TransactionCallBack() {

		@Override
		public void checkError(Exception e) {
			showToast(R.string.check_error);
		}

		@Override
		public void checkStatusCodeError(int statusCode) {
			showToast(R.string.check_con_fail);
		}

		@Override
		public void checkDone(String content) {
			// 校验完成，不再恢复这笔交易
			ralnevanSDKTool.saveTid(MainActivity.this, null);
			showToast(R.string.check_done);
		}

		@Override
		public void transactionStart() {
		}

		@Override
		public void transactionFail(boolean canRepeat) {
			showToast(R.string.check_fail);
		}

		@Override
		public void checkFail() {
			showToast(R.string.check_fail);
		}
	};
}
