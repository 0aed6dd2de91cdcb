/*
 * Shows the about screen. On creation it finds the title, app name, version and back views, fills
 * them from a string resource and from the installed package's version name, and closes when back
 * is pressed.
 */
package com.miriro.jmssa;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.miriro.jmssa.util.AppUtil;

/**
 * 关于我们：应用名称和版本号
 */
public class AboutActivity extends Activity {

	TextView tvTitle;
	TextView tvAppName;
	TextView tvVersion;
	Button backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because a window feature can only be requested
		// before any content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvAppName = (TextView) findViewById(R.id.tvAppName);
		tvVersion = (TextView) findViewById(R.id.tvVersion);
		backButton = (Button) findViewById(R.id.backButton);

		tvTitle.setText("关于我们");
		tvAppName.setText(R.string.app_name);
		tvVersion.setText("版本：" + AppUtil.getAppVersionName(this));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
