/*
 * Shows one web page inside the app. The page address and the title both come from the launching
 * intent's "Address" and "Title" extras. The title bar is sized from the display height as on the
 * other screens, the back image finishes the activity, and the lifecycle overrides only log.
 */
package mellow.cyan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.Tools;

public class WebActivity extends Activity {

	private final String TAG = getClass().getSimpleName();
	private final Context context = this;
	private TextView tvTitle;
	private int disPlayHeight;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogSwitch.v(TAG, "onCreate", null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		setContentView(R.layout.activity_us);
		initWidget();
	}

	@Override
	public void onPause() {
		LogSwitch.v(TAG, "onPause", null);
		super.onPause();
	}

	@Override
	public void onResume() {
		LogSwitch.v(TAG, "onResume", null);
		super.onResume();
	}

	@Override
	public void onStop() {
		LogSwitch.v(TAG, "onStop", null);
		super.onStop();
	}

	private void initWidget() {
		// Index 1 of the returned pair is taken as the usable height in pixels.
		disPlayHeight = new Tools().getDisplayPxWithoutStateBar(context)[1];
		RelativeLayout layoutTitle = (RelativeLayout) findViewById(R.id.activity_us_layout_title);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutTitle.getLayoutParams();
		// The bar is one fifteenth of the height, for example 120 px when the height is 1800.
		linearParams.height = disPlayHeight / 15;
		layoutTitle.setLayoutParams(linearParams);

		ImageView ivBack = (ImageView) findViewById(R.id.activity_us_iv_back);
		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvTitle = (TextView) findViewById(R.id.activity_us_tv_title);
		// The title text is half the bar height, so 60 px in the same example.
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 2);
		// getStringExtra gives null when the launcher sets no "Title".
		tvTitle.setText(getIntent().getStringExtra("Title"));

		WebView webView = (WebView) findViewById(R.id.activity_us_wb);
		// Loading the URL here and returning true keeps every followed link inside this WebView
		// instead of handing it to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// The page loads only once, when the activity is created.
		webView.loadUrl(getIntent().getStringExtra("Address"));
	}
}
