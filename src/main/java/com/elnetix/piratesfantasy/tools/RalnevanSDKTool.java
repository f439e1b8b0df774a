/*
 * Wraps the Ralnevan platform for purchases: it starts the platform, walks a debit transaction
 * through create, open and close, then has the game server verify the transaction ID. Verification
 * runs on background threads: a temp token is fetched, Ralnevan authorizes it, the result is
 * posted back as a verifier, and only then is the transaction checked. Each step hands off to the
 * next through GetTokenCallBack, and outcomes reach the caller's TransactionCallBack through
 * myHandler. The singleton shares the transaction ID, both current callbacks and one HTTP client
 * as fields, and persists the ID per user so lostTransaction can resume it.
 */
package com.elnetix.piratesfantasy.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;

import cn.ralnevan.g13000309.R;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.Auth;
import com.ralnevan.android.social.common.People;
import com.elnetix.piratesfantasy.utils.UrlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Singleton that starts Ralnevan, runs debit transactions and asks the game server to check a
 * finished transaction ID.
 */
public class RalnevanSDKTool {

	/**
	 * Passed to Ralnevan.initialize in initCN; the app ID is also sent prefixed with
	 * "sdk_app_id:".
	 */
	private final String SDK_APP_ID = "YOUR_SDK_APP_ID";
	private final String SDK_APP_KEY = "YOUR_SDK_APP_KEY";// sit验证key
	private final String SDK_APP_KEY2 = "YOUR_SDK_APP_KEY2";// product验证key
	private final String TAG = "RalnevanSDKTool";

	/**
	 * Built lazily by getInstance; clearInstance drops it so the next getInstance creates a fresh
	 * instance with empty fields.
	 */
	private static RalnevanSDKTool ralnevanSDKTool;
	/**
	 * Receiver of check results in myHandler; each path that sends a check message sets it first,
	 * so a later check replaces an earlier one's receiver.
	 */
	private TransactionCallBack currentCallBack;
	private String uid;
	/**
	 * Token-flow callback stored by getTempToken so myHandler can hand it to getToken on
	 * GET_TEMP_DONE.
	 */
	private GetTokenCallBack currentGetCallBack;
	/**
	 * One client shared by the temp-token, token and check requests, created by whichever request
	 * runs first.
	 */
	private DefaultHttpClient httpClient = null;

	/**
	 * Transaction in progress; each debit callback overwrites it, and getTid prefers it over the
	 * saved value.
	 */
	private String tid;
	private Activity activity;

	/**
	 * Message codes for myHandler.
	 */
	private static final int GET_TEMP_DONE = 0;
	private static final int CHECK_DONE = 1;
	private static final int CHECK_CON_FAIL = 2;
	private static final int CHECK_ERROR = 3;
	private static final int CHECK_FAIL = -1;

	private RalnevanSDKTool() {
	}

	/**
	 * 获取当前的用户ID
	 * 
	 * @return
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * 设置当前的用户ID
	 * 
	 * @param uid
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * 获取Mobage单例子实例
	 * 
	 * @return
	 */
	public static RalnevanSDKTool getInstance() {
		// myHandler is constructed together with the instance, so the first call must come from a
		// thread with a Looper, normally the main thread, which then receives every check result.
		if (ralnevanSDKTool == null)
			ralnevanSDKTool = new RalnevanSDKTool();
		return ralnevanSDKTool;
	}

	/**
	 * 清除单例实例
	 */
	public void clearInstance() {
		// Only the static reference is dropped; callbacks already in flight still act on the old
		// instance.
		ralnevanSDKTool = null;
	}

	/**
	 * 初始化Mobage服务
	 */
	private void initCN() {
		// getPlatformEnvironment reads R.xml.init through activity, so initializeRalnevan must set
		// that field before this runs.
		try {
			// 获取服务器所在的环境（沙盒、正式）
			Ralnevan.ServerMode mode = Ralnevan.getPlatformEnvironment(activity,
					R.xml.init);
			// Sandbox starts with SDK_APP_KEY and production with SDK_APP_KEY2; any other mode
			// leaves Ralnevan not started. Errors are only printed.
			if (mode == Ralnevan.ServerMode.SANDBOX) {
				// 在sit环境初始化，将中文版本键值对applicationId和applicationKey传入
				Ralnevan.initialize(Ralnevan.Region.CN, Ralnevan.ServerMode.SANDBOX,
						"sdk_app_id:" + SDK_APP_ID, SDK_APP_KEY, SDK_APP_ID,
						activity);
			} else {
				if (mode == Ralnevan.ServerMode.PRODUCTION) {
					Ralnevan.initialize(Ralnevan.Region.CN,
							Ralnevan.ServerMode.PRODUCTION, "sdk_app_id:"
									+ SDK_APP_ID, SDK_APP_KEY2, SDK_APP_ID,
							activity);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化Mobage
	 * 
	 * @param activity
	 */
	public void initializeRalnevan(Activity activity) {
		this.activity = activity;
		initCN();
	}

	/*
	 * 保存交易ID
	 */
	public void saveTid(Context activity, String tid) {
		// The preferences file is "config_info" plus the uid, so IDs are stored per user and
		// setUid should come first; a null uid gives "config_infonull". A null tid removes the
		// key, and the field changes only if nothing before it throws.
		try {
			SharedPreferences config = activity.getSharedPreferences(
					"config_info" + getUid(), Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = config.edit();
			if (tid != null) {
				editor.putString("tid", tid);
			} else {
				editor.remove("tid");
			}
			editor.commit();
			this.tid = tid;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取已经保存的Tid
	 * 
	 * @param activity
	 * @return
	 */
	public String getTid(Context activity) {
		// Once the field is set the preferences are not read again, even if the uid changes;
		// otherwise the per-user file is loaded, a missing key gives null, and an exception
		// returns null.
		if (tid != null)
			return tid;
		else {
			try {
				SharedPreferences config = activity.getSharedPreferences(
						"config_info" + getUid(), Activity.MODE_PRIVATE);
				tid = config.getString("tid", null);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return tid;
	}

	/*
	 * 恢复未完成的交易
	 */
	public void lostTransaction(final Context activity, String tId,
			final TransactionCallBack callBack) {
		// A null ID does nothing. Otherwise the transaction is fetched and resumed where its state
		// left off: authorized goes to open, open to close, closed straight to the server check,
		// canceled clears the saved ID, and any other state is left alone.
		if (tId != null) {
			Debit.getTransaction(tId, new Debit.OnProcessTransactionComplete() {

				@Override
				public void onSuccess(Debit.Transaction t) {
					String status = t.getState();// 获取交易当前状态
					tid = t.getId(); // 获取交易ID
					if (status.equals("authorized")) {
						openTransaction(activity, tid, callBack);
					} else if (status.equals("open")) {
						closeTransaction(activity, tid, callBack);
					} else if (status.equals("closed")) {
						checkTransaction(activity, tid, callBack);
					} else if (status.equals("canceled")) {
						saveTid(activity, null);
					}
				}

				@Override
				public void onError(com.ralnevan.android.Error error) {
				}

			});
		}
	}

	/*
	 * 获取当前登录的玩家的用户信息
	 */
	public void getUser(String gameUid, User.Field[] fields,
			People.OnGetUserComplete callback) {
		People.getCurrentUser(fields, callback);
	}

	/*
	 * 创建交易
	 */
	public void createTransaction(final Context activity, String goodId,
			int count, final TransactionCallBack callBack) {
		// A single billing item of count units of goodId; the comment sent with it is fixed.
		final ArrayList<Debit.BillingItem> items = new ArrayList<Debit.BillingItem>();
		Debit.BillingItem item = new Debit.BillingItem();
		ItemData itemData = new ItemData();
		itemData.setId(goodId);
		item.setItem(itemData);
		item.setQuantity(count);
		items.add(item);

		String comment = "no comment";
		Debit.createTransaction(items, comment, new Debit.OnProcessTransactionWithDialogComplete() {
							@Override
							public void onSuccess(final Debit.Transaction t) {
								// The ID is saved before opening so lostTransaction can pick the
								// purchase up if the flow stops between steps.
								callBack.transactionStart();
								tid = t.getId();
								saveTid(activity, tid);
								openTransaction(activity, tid, callBack);
							}

							@Override
							public void onCancel() {
								// User cancellation reports canRepeat false, while an SDK error
								// reports true.
								callBack.transactionFail(false);
							}

							@Override
							public void onError(com.ralnevan.android.Error error) {
								callBack.transactionFail(true);
							}

						});
	}

	/*
	 * 开启交易
	 */
	private void openTransaction(final Context activity, String tId,
			final TransactionCallBack callBack) {
		// On success the returned ID replaces the field and the chain moves to closeTransaction;
		// any error ends it with transactionFail(true).
		Debit.openTransaction(tId, new Debit.OnProcessTransactionComplete() {

			@Override
			public void onSuccess(Debit.Transaction t) {
				tid = t.getId();
				closeTransaction(activity, tid, callBack);
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				callBack.transactionFail(true);
			}

		});
	}

	/*
	 * 关闭交易的方法
	 */
	private void closeTransaction(final Context activity, String tId,
			final TransactionCallBack callBack) {
		// On success the server check follows.
		Debit.closeTransaction(tId, new Debit.OnProcessTransactionComplete() {

			@Override
			public void onSuccess(Debit.Transaction t) {
				tid = t.getId(); // 获取交易ID
				Debit.BillingItem item = t.getItems().get(0);
				item.getItem().getId();
				checkTransaction(activity, tid, callBack);
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				callBack.transactionFail(true);
			}

		});
	}

	/*
	 * 校验Tid
	 */
	public void checkTransaction(final Context activity, final String tId,
			final TransactionCallBack callBack) {
		// The HTTP calls run on a new thread; results reach callBack through myHandler. Order:
		// temp token, handler, getToken, Ralnevan authorization, verifier post, getDone, check post.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// getTempToken runs synchronously on this thread; these callbacks either
					// forward the temp token to myHandler or report failures.
					getTempToken(new GetTokenCallBack() {

						@Override
						public void getTempDone(String tempToken) {
							// The temp token goes back to the handler's thread, where getToken
							// starts Ralnevan authorization.
							Message msg = myHandler.obtainMessage();
							msg.obj = tempToken;
							msg.what = GET_TEMP_DONE;
							myHandler.sendMessage(msg);
						}

						@Override
						public void getFail() {
							Message msg = myHandler.obtainMessage();
							msg.obj = new Exception("获取授权时出错");
							// myHandler reads currentCallBack rather than the message, so it must
							// be set before sending.
							currentCallBack = callBack;
							msg.what = CHECK_ERROR;
							myHandler.sendMessage(msg);
						}

						@Override
						public void getDone() throws Exception {
							// Runs on getToken's worker thread after the server answered "done";
							// posts the transaction ID and current username with the cookie for
							// UrlUtils.URL_HEAD.
							HttpPost httpPost = new HttpPost(
									UrlUtils.URL_CHECK);
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair(
									"transactionId", tId));
							params.add(new BasicNameValuePair("username",
									BusinessTool.getInstance().getUserInfo()
											.getUsername()));
							String cookies = CookieManager.getInstance()
									.getCookie(UrlUtils.URL_HEAD);
							httpPost.setHeader("Cookie", cookies);
							httpPost.setEntity(new UrlEncodedFormEntity(
									params, HTTP.UTF_8));
							if (httpClient == null) {
								httpClient = new DefaultHttpClient();
							}
							HttpResponse response = httpClient
									.execute(httpPost);
							int statusCode = response.getStatusLine()
									.getStatusCode();
							currentCallBack = callBack;
							Message msg = myHandler.obtainMessage();
							// A 200 passes the body to checkDone; any other status drains the body
							// and passes the code in arg1 to checkStatusCodeError.
							if (statusCode == HttpStatus.SC_OK) {
								String content = EntityUtils
										.toString(response.getEntity());
								msg.obj = content;
								msg.what = CHECK_DONE;
								myHandler.sendMessage(msg);
							} else {
								response.getEntity().consumeContent();
								msg.arg1 = statusCode;
								msg.what = CHECK_CON_FAIL;
								myHandler.sendMessage(msg);
							}
						}

						@Override
						public void getConFail(int statusCode) {
							currentCallBack = callBack;
							Message msg = myHandler.obtainMessage();
							msg.arg1 = statusCode;
							msg.what = CHECK_CON_FAIL;
							myHandler.sendMessage(msg);
						}
					});

				} catch (final Exception e) {
					e.printStackTrace();
					Message msg = myHandler.obtainMessage();
					msg.obj = e;
					currentCallBack = callBack;
					msg.what = CHECK_ERROR;
					myHandler.sendMessage(msg);

				}
			}

		}).start();

	}

	/**
	 * Purchase outcomes: transactionStart and transactionFail come from the debit steps, the check
	 * methods come through myHandler from the server check.
	 */
	public interface TransactionCallBack {
		public void checkError(Exception e);

		public void checkStatusCodeError(int statusCode);

		public void checkDone(String content);

		public void transactionStart();

		public void transactionFail(boolean canRepeat);

		public void checkFail();
	}

	/**
	 * Steps of the token flow; getDone may throw, and getToken turns such a throw into getFail.
	 */
	private interface GetTokenCallBack {
		public void getTempDone(String tempToken);

		public void getFail();

		public void getDone() throws Exception;

		public void getConFail(int statusCode);
	}

	/**
	 * 获取临时TOKEN
	 * 
	 * @throws Exception
	 */
	private void getTempToken(GetTokenCallBack getTokenCallBack)
			throws Exception {
		// Stored before the request so myHandler's GET_TEMP_DONE case hands this same callback to
		// getToken.
		currentGetCallBack = getTokenCallBack;
		if (httpClient == null) {
			httpClient = new DefaultHttpClient();
		}
		HttpPost httpPost = new HttpPost(UrlUtils.URL_GET_TEMP_TOKEN);
		String cookies = CookieManager.getInstance().getCookie(
				UrlUtils.URL_GET_TEMP_TOKEN);
		httpPost.setHeader("Cookie", cookies);
		HttpResponse getTempResponse = httpClient.execute(httpPost);
		int statusCode = getTempResponse.getStatusLine().getStatusCode();
		// Only a 200 yields a token, taken as the whole body; other codes drain the entity and
		// report the status, and request exceptions propagate to checkTransaction's catch.
		if (statusCode == HttpStatus.SC_OK) {
			String tempToken = EntityUtils.toString(getTempResponse
					.getEntity());
			getTokenCallBack.getTempDone(tempToken);
		} else {
			getTempResponse.getEntity().consumeContent();
			getTokenCallBack.getConFail(statusCode);
		}

	}

	/**
	 * 获取TOKEN验证
	 * 
	 * @param tempToken
	 */
	private void getToken(String tempToken, final GetTokenCallBack callBack) {
		// Once Ralnevan authorizes the temp token, its result is posted as "verifier" on a
		// background thread.
		Auth.authorizeToken(tempToken, new Auth.OnAuthorizeTokenComplete() {
			public void onSuccess(final String result) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						if (httpClient == null) {
							httpClient = new DefaultHttpClient();
						}
						try {
							HttpPost httpPost = new HttpPost(
									UrlUtils.URL_GET_TOKEN);
							String cookies = CookieManager.getInstance()
									.getCookie(UrlUtils.URL_HEAD);
							httpPost.setHeader("Cookie", cookies);
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("verifier",
									result));
							httpPost.setEntity(new UrlEncodedFormEntity(params,
									HTTP.UTF_8));
							HttpResponse response = httpClient.execute(httpPost);
							if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								String content = EntityUtils.toString(response
										.getEntity());
								// Only the exact body "done" continues to the transaction check;
								// any other body, or an exception from the request or from
								// getDone, ends in getFail with its generic authorization error.
								if (content.equals("done")) {
									callBack.getDone();
								} else {
									callBack.getFail();
								}
							} else {
								response.getEntity().consumeContent();
								callBack.getConFail(response.getStatusLine()
										.getStatusCode());
							}

						} catch (Exception e) {
							e.printStackTrace();
							callBack.getFail();
						}
					}

				}).start();

			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
			}
		});
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that built the singleton, so every
	 * callback below runs there.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GET_TEMP_DONE:
				// currentGetCallBack is the callback stored by the latest getTempToken call.
				getToken((String) msg.obj, currentGetCallBack);
				break;
			case CHECK_DONE:
				currentCallBack.checkDone((String) msg.obj);
				break;
			case CHECK_CON_FAIL:
				currentCallBack.checkStatusCodeError(msg.arg1);
				break;
			case CHECK_FAIL:
				currentCallBack.checkFail();
				break;
			case CHECK_ERROR:
				currentCallBack.checkError((Exception) msg.obj);
				break;
			}
		}
	};
}
