/*
 * Builds an Oauth2AccessToken from the token and expiry in the intent extras, fills the text box
 * with the share content ShareTool holds, and sends both button clicks to onClick. Send posts the
 * edited text with Weibo.update and counts a non-null answer as sent: it toasts, sets RESULT_OK
 * and finishes. A null answer only toasts the failure. Close finishes without setting a result.
 */
package cn.ralnevan.g13000309;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.elnetix.piratesfantasy.tools.ShareTool;

/**
 * Weibo share screen started by ShareTool.shareToWeibo: shows the share text, and Send posts it
 * with the token that came in the extras.
 */
public class ShareActivity extends Activity implements View.OnClickListener {

	private Oauth2AccessToken token;
	private EditText etEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibosdk_share_mblog_view);
		Intent intent = getIntent();
		token = new Oauth2AccessToken(
				intent.getStringExtra("com.weibo.android.accesstoken"),
				intent.getStringExtra("com.weibo.android.token.expires"));
		etEdit = (EditText) findViewById(R.id.weibosdk_etEdit);
		etEdit.setText(ShareTool.getInstance().getShareModel().getShareContent());
		findViewById(R.id.weibosdk_btnSend).setOnClickListener(this);
		findViewById(R.id.weibosdk_btnClose).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any click that is not Close is taken as Send, since only these two buttons get this
		// listener.
		if (v.getId() == R.id.weibosdk_btnClose) {
			finish();
		} else if (Weibo.update(token, etEdit.getText().toString()) != null) {
			Toast.makeText(this, R.string.weibosdk_send_sucess, Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		} else {
			// 发送失败，留在分享界面
			Toast.makeText(this, R.string.weibosdk_send_failed, Toast.LENGTH_SHORT).show();
		}
	}
}
