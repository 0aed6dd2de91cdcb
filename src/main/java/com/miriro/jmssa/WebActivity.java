/*
 * Displays a title and a URL that arrive as intent extras. CreateIntent builds the matching
 * intent, and onCreate reads both extras, enables JavaScript and loads the trimmed URL in the
 * WebView.
 */
package com.miriro.jmssa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

/**
 * 网页界面：显示标题，在WebView中打开url，页面内的链接也在本界面打开
 */
public class WebActivity extends Activity {

	TextView tvTitle;
	Button backButton;
	WebView webView;

	/**
	 * Static factory, so callers set the title and url extras under the same keys that onCreate
	 * reads.
	 */
	public static Intent CreateIntent(Context context, String title, String url) {
		Intent intent = new Intent(context, WebActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		// 用Application等非Activity的Context启动时需要新任务
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		backButton = (Button) findViewById(R.id.backButton);
		webView = (WebView) findViewById(R.id.webView);

		tvTitle.setText(getIntent().getStringExtra("title"));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		// trim removes surrounding whitespace that would otherwise become part of the loaded URL.
		webView.loadUrl(getIntent().getStringExtra("url").trim());
	}
}
