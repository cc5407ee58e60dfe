/*
 * Shows a fixed about page. The layout's back button closes the activity, then initView replaces
 * the whole content view with a new script-enabled WebView that loads the welcome page.
 */
package com.yf;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.yf.ocr.BaseActivity;

@SuppressLint("JavascriptInterface")
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

	public static String TAG = "AboutUsActivity";

	private ImageButton ib_back;
	private TextView title;
	
	private WebView webView;



	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		findViewById();
		initView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;

		default:
			break;
		}

	}

	/**
	 * Must run before initView, because it wires the back button and title on the layout that
	 * initView later swaps out.
	 */
	protected void findViewById() {
		ib_back = (ImageButton) this.findViewById(R.id.ib_back);
		title = (TextView) this.findViewById(R.id.tv_top_title);
		title.setText("关于我们");
		webView = (WebView) this.findViewById(R.id.wb_aboutus);
		ib_back.setOnClickListener(this);
	}

	protected void initView() {
        // The webView field is reassigned here, so afterwards it refers to this new view rather
        // than the layout's wb_aboutus.
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "aboutus");

        String url = "https://portal.example/wxreport/app/welcome.html";
        webView.loadUrl(url);

        setContentView(webView);
	}

}
