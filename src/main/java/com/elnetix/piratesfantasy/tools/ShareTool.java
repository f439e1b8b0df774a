/*
 * Turns the game's share strings into ShareModel objects, hands them to Weibo, SMS or mail, and
 * caches card images from the network on external storage. One process-wide instance, reached
 * through getInstance, holds the Context, the pending ShareModel and the Weibo credentials. The
 * credential getters read the SharedPreferences file "config_info" lazily and the setters write
 * through to it, so setContext must be called before any of them. getCardFromUri downloads an
 * image on a worker thread and reports back through a Handler to a GetCardCallback.
 */
package com.elnetix.piratesfantasy.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import cn.ralnevan.g13000309.R;
import cn.ralnevan.g13000309.ShareActivity;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.elnetix.piratesfantasy.model.ShareModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class ShareTool {
	/**
	 * Error codes that getCardFromUri passes to GetCardCallback.fail: CON_FAIL when the connection
	 * cannot be opened, DOWNLOAD_ERROR when reading or writing fails, CARD_NOT_EXIST when no input
	 * stream comes back, and SD_ERROR when the cache folder or temporary file cannot be made.
	 */
	public final static int CARD_NOT_EXIST = 102;
	public final static int DOWNLOAD_ERROR = 101;
	public final static int CON_FAIL = 100;
	public final static int SD_ERROR = 103;
	
	/**
	 * The shared instance; clearInstance drops it, so the next getInstance builds a fresh one with
	 * no context, model or cached credentials.
	 */
	private static ShareTool shareTool;
	/**
	 * Needed by every credential getter and setter; if it is unset, they log the exception and
	 * leave the cached value unchanged.
	 */
	private Context context;
	private final String TAG = "ShareTool";
	private Oauth2AccessToken token;
	private String accessToken;
	private String expiresIn;
	/**
	 * Zero doubles as "not loaded yet", so getOvertime rereads preferences for as long as the
	 * value stays zero.
	 */
	private long overtime = 0;
	/**
	 * Created on the first authorize call and reused after that.
	 */
	private Weibo mWeibo;

	private static final String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String REDIRECT_URL = "http://www.game-studio.example";

	private ShareModel shareModel;

	/**
	 * Cache folder for card images; getCardFromUri creates it with mkdir, which makes only this
	 * last level.
	 */
	private final String ROOT_PATH = Environment.getExternalStorageDirectory()
	+ "/.piratesCard";

	/**
	 * Message.what values that the download thread posts to its Handler; FAIL carries an error
	 * code in arg1 and DONE carries the saved path in obj.
	 */
	private final int DONE = 1;
	private final int FAIL = 2;

	public ShareModel getShareModel() {
		return shareModel;
	}

	public void setShareModel(ShareModel shareModel) {
		this.shareModel = shareModel;
	}

	/**
	 * Created on the first call; later calls return the same object until clearInstance.
	 */
	public static ShareTool getInstance() {
		if (shareTool == null) {
			shareTool = new ShareTool();
		}
		return shareTool;
	}

	public static void clearInstance() {
		shareTool = null;
	}

	

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * overtime is an epoch time in milliseconds. The token is built lazily from the stored values,
	 * again after either of them is set, and null is returned once that time has passed, even if a
	 * token was cached.
	 */
	public Oauth2AccessToken getToken() {
		if (token == null) {
			if (getAccessToken() != null
					&& getOvertime() > System.currentTimeMillis()) {
				token = new Oauth2AccessToken(getAccessToken(),
						getExpiresIn());
			}
		}
		return getOvertime() > System.currentTimeMillis() ? token : null;
	}

	/**
	 * Reads "access_token" only while the field is null, so a missing key is looked up again on
	 * every call.
	 */
	public String getAccessToken() {
		if (accessToken == null) {
			try {
				SharedPreferences sharedPre = context
						.getSharedPreferences("config_info",
								Context.MODE_PRIVATE);
				accessToken = sharedPre.getString("access_token", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return accessToken;
	}

	/**
	 * Writes through to preferences, updates the field only if no exception was thrown, and drops
	 * the cached token so getToken rebuilds it from the new value; null removes the key.
	 */
	public void setAccessToken(String accessToken) {
		try {
			SharedPreferences sharedPre = context
					.getSharedPreferences("config_info",
							Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPre.edit();
			if (accessToken == null) {
				editor.remove("access_token");
			} else {
				editor.putString("access_token", accessToken);
			}
			editor.commit();
			this.accessToken = accessToken;
			token = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getExpiresIn() {
		if (expiresIn == null) {
			try {
				SharedPreferences sharedPre = context
						.getSharedPreferences("config_info",
								Context.MODE_PRIVATE);
				expiresIn = sharedPre.getString("expires_in", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return expiresIn;
	}

	/**
	 * Same write-through as setAccessToken, for the "expires_in" key.
	 */
	public void setExpiresIn(String expiresIn) {
		try {
			SharedPreferences sharedPre = context
					.getSharedPreferences("config_info",
							Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPre.edit();
			if (expiresIn == null) {
				editor.remove("expires_in");
			} else {
				editor.putString("expires_in", expiresIn);
			}
			editor.commit();
			this.expiresIn = expiresIn;
			token = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing key yields 0, which getToken treats as already expired.
	 */
	public long getOvertime() {
		if (overtime == 0) {
			try {
				SharedPreferences sharedPre = context
						.getSharedPreferences("config_info",
								Context.MODE_PRIVATE);
				overtime = sharedPre.getLong("overtime", 0);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return overtime;
	}

	/**
	 * Zero removes the key instead of storing it. The token is not reset here, because getToken
	 * compares overtime with the clock on every call anyway.
	 */
	public void setOvertime(long overtime) {
		try {
			SharedPreferences sharedPre = context
					.getSharedPreferences("config_info",
							Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPre.edit();
			if (overtime == 0) {
				editor.remove("overtime");
			} else {
				editor.putLong("overtime", overtime);
			}
			editor.commit();
			this.overtime = overtime;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * 发起微博授权，结果通过 listener 回调
	 */
	public void authorize(Context context,WeiboAuthListener listener) {
		// The SDK instance is fetched once with the app key and redirect URL, then reused for
		// later authorizations.
		if (mWeibo == null) {
			mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
		}
		mWeibo.authorize(context, listener);
	}

	/**
	 * 解析分享的原始数据，字段之间以 "_+_" 分隔
	 * 
	 * @param context
	 * @param shareData
	 * @return
	 */
	public ShareModel parseData(Context context, String shareData) {
		// App store links return null without parsing, which is also what a malformed string
		// returns, so callers cannot tell the two apart.
		if (shareData.startsWith("linkAppStore")) {
			return null;
		}

		String separator = "_+_";
		ShareModel model = new ShareModel();
		try {
			int shareWay = 1;
			int shareType = 0;
			String picPath = null;
			String picName = null;
			//分享方式
			if (shareData.startsWith("showMail")) {
				shareWay = 2;
			} else if (shareData.startsWith("showSMS")) {
				shareWay = 3;
			} else {
				shareWay = 1;
				//分享类型
				if (shareData.startsWith("winBattle")) {
					shareType = 3;
				} else if (shareData.startsWith("winBossBattle")) {
					shareType = 4;
				} else if (shareData.startsWith("getUp")) {
					shareType = 5;
				} else if (shareData.startsWith("getID")) {
					shareType = 1;
				} else if (shareData.startsWith("getCard")) {
					shareType = 2;
					// getCard carries two extra fields: an image URL whose part before the first
					// "?" becomes picPath, and a URL-encoded card name. If the "?" is missing,
					// substring(0, -1) throws and the method returns null.
					shareData = shareData.substring(shareData.indexOf(separator)
							+ separator.length());
					picPath = shareData.substring(0, shareData.indexOf("?"));
					shareData = shareData.substring(shareData.indexOf(separator)
							+ separator.length());
					picName = URLDecoder.decode(shareData.substring(0, shareData.indexOf(separator)));
				}
			}

			// Drops the leading field, which for getCard is the name already read. Example:
			// "getID_+_ABC_+_10_+_1_+_2" becomes "ABC_+_10_+_1_+_2", so rewardCode is "ABC", then
			// rewardPt is 10, showEnd is 1 and rewardType is 2.
			shareData = shareData.substring(shareData.indexOf(separator)
					+ separator.length());
			//分享的code
			String rewardCode = shareData.substring(0, shareData.indexOf(separator));
			
			shareData = shareData.substring(shareData.indexOf(separator)
					+ separator.length());
			int level = 0;
			int showEnd = 0;
			int rewardType = 0;
			int rewardPt = 0;
			// Way 1 expects rewardPt, showEnd and rewardType, with getUp putting a level before
			// them; anything after rewardType is ignored. Mail and SMS hold only the share type as
			// their last field, e.g. "showMail_+_ABC_+_1" gives rewardCode "ABC" and shareType 1.
			// A non-numeric field throws and yields null.
			if (shareWay == 1) {
				if (shareType == 5) {
					level = Integer.valueOf(shareData.substring(0,
							shareData.indexOf(separator)));
					shareData = shareData.substring(shareData.indexOf(separator)
							+ separator.length());
				}
				 rewardPt = Integer.valueOf(shareData.substring(0,
						shareData.indexOf(separator)));
				shareData = shareData.substring(shareData.indexOf(separator)
						+ separator.length());
				showEnd = Integer.valueOf(shareData.substring(0, shareData.indexOf(separator)));
				shareData = shareData.substring(shareData.indexOf(separator)
						+ separator.length());
				if (shareData.contains(separator)) {
					rewardType = Integer.valueOf(shareData.substring(0,
							shareData.indexOf(separator)));
				} else {
					rewardType = Integer.valueOf(shareData);
				}
				
			} else {
				shareType = Integer.valueOf(shareData);
			}

			String shareContent = null;
			// Each case appends the reward code, the common ending text and a fixed short link;
			// case 2 also puts the decoded card name in quotes between the head and middle
			// strings.
			switch (shareType) {
			case 1:
				shareContent = context.getString(R.string.share_reward_head)
						+ rewardCode + context.getString(R.string.share_end)
						+ "http://t.cn/zjX5pA1";
				break;
			case 3:
				shareContent = context.getString(R.string.share_winbattle_head)
						+ rewardCode + context.getString(R.string.share_end)
						+ "http://t.cn/zjX5pA1";
				break;
			case 4:
				shareContent = context.getString(R.string.share_winboss_head)
						+ rewardCode + context.getString(R.string.share_end)
						+ "http://t.cn/zjX5pA1";
				break;
			case 5:
				shareContent = context.getString(R.string.share_up_head)
						+ rewardCode + context.getString(R.string.share_end)
						+ "http://t.cn/zjX5pA1";
				break;
			case 2:
				shareContent = context.getString(R.string.share_getcard_head)
						+ "“" + picName + "”" + context.getString(R.string.share_getcard_middle) + rewardCode + context.getString(R.string.share_end) + 
						"http://t.cn/zjX5pA1";
				break;
			}

			model.setShareWay(shareWay);
			model.setShareType(shareType);
			model.setShareRewardCode(rewardCode);
			model.setShareContent(shareContent);
			model.setSharePicPath(picPath);
			model.setSharePicName(picName);
			model.setShareLevel(level);
			model.setShareShowEnd(showEnd);
			model.setShareRewardType(rewardType);
			model.setShareRewardPt(rewardPt);

		} catch (Exception e) {
			e.printStackTrace();
			model = null;
		}

		return model;
	}

	/**
	 * 分享到微博
	 * 
	 * @param activity
	 * @param model
	 */
	public void shareToWeibo(Activity activity, ShareModel model) {
		// Keeps the model on the singleton, where getShareModel can read it, then launches
		// ShareActivity. The Intent is built from the stored context rather than from activity and
		// carries the cached credentials; the result comes back to activity under request code
		// 130.
		this.shareModel = model;
		Intent intent = new Intent(context, ShareActivity.class);
		intent.putExtra("com.weibo.android.accesstoken", getAccessToken());
		intent.putExtra("com.weibo.android.token.expires", getExpiresIn());
		activity.startActivityForResult(intent, 130);
	}

	/**
	 * 分享到短信
	 * 
	 * @param context
	 * @param model
	 */
	public void shareToSMS(Context context,ShareModel model) {
		// The bare smsto: URI leaves the recipient empty; only the message text is filled in.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", model.getShareContent());
		context.startActivity(intent);
	}

	/**
	 * 分享到邮件
	 * 
	 * @param activity
	 * @param model
	 */
	public void shareToMail(Activity activity,ShareModel model) {
		// The mail is given an address list holding one empty string, a subject taken from
		// resources, and a chooser titled with the activity's title.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
		intent.putExtra(Intent.EXTRA_SUBJECT,
				activity.getString(R.string.share_mail));
		intent.putExtra(Intent.EXTRA_TEXT, model.getShareContent());
		activity.startActivity(Intent.createChooser(intent, activity
				.getTitle()));
	}
	
	/**
	 * 从网络抓取图片
	 * 
	 * @param stringUrl
	 *            图片路径
	 * @param fileName
	 *            保存文件的文件名
	 */
	@SuppressLint("HandlerLeak")
	public void getCardFromUri(final String stringUrl,
			final String fileName, final GetCardCallback callback) {
	
		// The Handler is tied to the looper of the calling thread, so callbacks run on that
		// thread, and it must have a looper. Each call has its own, with its own callback.
		final Handler myHandler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case DONE:
						callback.done((String) msg.obj);
						break;
					case FAIL:
						callback.fail(msg.arg1);
						break;
					}
				}

			};

		// A new thread does the disk and network work on each call; each outcome below posts a
		// single DONE or FAIL message to this call's handler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				File file = null;
				FileOutputStream fos = null;
				InputStream is = null;
				Message msg;
				try {
					file = new File(ROOT_PATH);

					if (!file.exists()) {
						file.mkdir();
					}

					file = new File(ROOT_PATH + "/" + fileName);
					// A file already under the final name counts as cached and is reported at
					// once, with no network access.
					if (file.exists()) {
						msg = myHandler.obtainMessage();
						msg.what = DONE;
						msg.obj = ROOT_PATH + "/" + fileName;
						myHandler.sendMessage(msg);
						return;
					}

					// The download goes to a temporary file of its own, renamed to fileName once it
					// is complete, so a download still running is never taken as cached. Every
					// failure path below deletes the temporary file.
					file = File.createTempFile("card", ".part", new File(ROOT_PATH));
					// If this open fails, file already points at the new temporary file, so the
					// catch below deletes it.
					fos = new FileOutputStream(file, true);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						if (file != null && file.exists()) {
							file.delete();
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					msg = myHandler.obtainMessage();
					msg.arg1 = SD_ERROR;
					msg.what = FAIL;
					myHandler.sendMessage(msg);
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
					return;
				}

				try {
					// Connection and HTTP failures surface while opening the stream and are
					// reported as CON_FAIL; fos is non-null here, because the first block returns
					// if it cannot be created.
					URL url = new URL(stringUrl);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					is = conn.getInputStream();
				} catch (Exception e) {
					e.printStackTrace();
					if (file.exists()) {
						file.delete();
					}
					msg = myHandler.obtainMessage();
					msg.arg1 = CON_FAIL;
					msg.what = FAIL;
					myHandler.sendMessage(msg);
					try {
						fos.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					return;
				}

				try {
					if (is != null) {
						// Copies the stream in 512-byte chunks until read returns -1, writing only
						// positive counts; a 1300-byte image might arrive as reads of 512, 512 and
						// 276 bytes, then -1.
						byte[] buffer = new byte[512];
						int i = 0;
						while (i != -1) {
							i = is.read(buffer);
							if (i > 0) {
								fos.write(buffer, 0, i);
							}
						}
						// Renames only after the whole stream has been copied, so the path
						// reported is the final name and never the temporary one.
						file.renameTo(new File(ROOT_PATH + "/" + fileName));
						msg = myHandler.obtainMessage();
						msg.what = DONE;
						msg.obj = ROOT_PATH + "/" + fileName;
						myHandler.sendMessage(msg);
					} else {

						// 图片不存在
						if (file != null && file.exists()) {
							file.delete();
						}
						msg = myHandler.obtainMessage();
						msg.arg1 = CARD_NOT_EXIST;
						msg.what = FAIL;
						myHandler.sendMessage(msg);
					}

				} catch (Exception e) {
					e.printStackTrace();
					if (file != null && file.exists()) {
						file.delete();
					}
					msg = myHandler.obtainMessage();
					msg.arg1 = DOWNLOAD_ERROR;
					msg.what = FAIL;
					myHandler.sendMessage(msg);
				} finally {
					// Closes both streams on every outcome of this block, including the
					// CARD_NOT_EXIST branch.
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception e) {
							e.printStackTrace();

						}
					}
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
							e.printStackTrace();

						}
					}
				}

			}

			
		}).start();
	}
	
	/**
	 * Implemented by the caller of getCardFromUri; fail receives one of the four public error
	 * codes, and done receives the cached file's path.
	 */
	public interface GetCardCallback {
		/**
		 *抓取完成
		 * @param path  卡片存储路径
		 */
		public void done(String path);

		/**
		 * 抓取失败
		 * @param errorCode  错误的code
		 */
		public void fail(int errorCode);

	}
}
