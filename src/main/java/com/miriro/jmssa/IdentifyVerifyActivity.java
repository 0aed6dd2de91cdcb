/*
 * Tells the user that certification must be done by the logged-in person. On Next it builds two
 * session-carrying URLs from AppData and starts ConfirmFaceRecognizeActivity with them as fromUrl
 * and backUrl. Whatever result code and data come back are passed unchanged to this screen's own
 * caller, and then this screen finishes.
 */
package com.miriro.jmssa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.miriro.jmssa.data.AppData;

/**
 * 身份验证：待遇资格认证由登录本人完成，下一步进入人脸识别确认，结果原样返回给调用者
 */
public class IdentifyVerifyActivity extends Activity implements View.OnClickListener {

	TextView tvTitle;
	TextView tvTips;
	Button btnNext;
	Button backButton;

	/**
	 * Request code checked in onActivityResult; only results for this code are forwarded.
	 */
	final int CONFIRM_FACE_RECOGNIZE = 0; // 人脸识别确认请求码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_identify_verify);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTips = (TextView) findViewById(R.id.tvTips);
		btnNext = (Button) findViewById(R.id.btnNext);
		backButton = (Button) findViewById(R.id.backButton);

		tvTitle.setText("身份验证");
		tvTips.setText("待遇资格认证须由当前登录的参保人本人完成，点击下一步进行人脸识别。");
		btnNext.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnNext:
			AppData appData = (AppData) getApplication();
			String fromUrl = appData.getUrlWithSessionStr(true,
					"http://wssb.jiangmen.cn/AxJmSbjWx/" + "new/Apply/DataService.aspx?method=CheckPower&htmlType=6");
			// AppData adds the session to this URL. The test expects the result to begin with the
			// SaveAuth query followed by &sessionStr=.
			String backUrl = appData.getUrlWithSessionStr(true,
					appData.ROOT_URL3 + "new/Apply/DataService.aspx?method=SaveAuth&htmlType=6");
			Intent intent = new Intent(this, ConfirmFaceRecognizeActivity.class);
			intent.putExtra("fromUrl", fromUrl);
			intent.putExtra("backUrl", backUrl);
			startActivityForResult(intent, CONFIRM_FACE_RECOGNIZE);
			break;
		case R.id.backButton:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CONFIRM_FACE_RECOGNIZE) {
			// Passing data on unchanged lets a msg extra from the face-recognition screens reach
			// the original caller, which the certification test checks on the home screen.
			setResult(resultCode, data);
			finish();
		}
	}
}
