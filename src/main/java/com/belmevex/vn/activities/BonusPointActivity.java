/*
 * Shows a web page in a WebView, loading it only after a worker thread has copied the saved
 * account, company name and password from default shared preferences into GlobalData. The thread
 * then posts an empty message to clkHandler, which loads the page on the main thread. setLayout
 * turns on JavaScript and DOM storage and turns off zoom. It keeps links on the page's own scheme,
 * host and port inside the WebView, sends tel: links to the dialer and hands other URLs to other
 * apps. Page scripts reach this activity as "Android" for getData and callPhone, and the menu
 * button or back key finishes it.
 */
package com.belmevex.vn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.belmevex.vn.R;
import com.belmevex.vn.data.global.GlobalData;

import org.json.JSONObject;

public class BonusPointActivity extends Activity {
	private static final String BONUS_URL = "https://www.bonus-portal.example/app/service_bonus.html";
	WebView 	webView;
	Context 	context;
	TextView	title;
	String strTitle = "";
	/**
	 * Starts from the "sendBefore" intent extra (false if absent) and is overwritten by the
	 * "sendOK" result extra when request code 1 returns RESULT_OK.
	 */
	boolean sendBefore = false;

	Button	btn_bonus,btn_menu,btn_question;
	SendToJS_BonusPoint sendToJS;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// setToDefaults sets the font scale to 1, so text uses the default size instead of the
		// user's system font size.
		if(GlobalData.isSmallText()){
			Resources resources = super.getResources();
			Configuration configuration = new Configuration();
			configuration.setToDefaults();
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		}
		
		sendBefore = this.getIntent().getBooleanExtra("sendBefore", false);
		setContentView(R.layout.bonus_point);
		context = this;
		this.setLayout();
		// Preferences are read off the UI thread, and the page load waits for the handler message,
		// so the page opens only after the stored values are in GlobalData.
		MyRunnable r = new MyRunnable();
		new Thread(r).start();
		// Remote inspection of WebView contents needs API 19 or higher, and here it is switched on
		// only when the app is built debuggable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}
	}

	private void setLayout() {
		title = findViewById(R.id.driveTitle);
		webView = findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		// Fix zoom
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		// Disable zoom
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(false);
		
		//Utf-8
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		
		// Cache
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.requestFocus();
		// This override replaces MyWebViewClient's version, so every navigation the page starts is
		// routed by the checks below.
		webView.setWebViewClient(new MyWebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView webview, String url) {
		        // ACTION_DIAL only opens the dialer with the number filled in. Returning true
		        // stops the WebView from trying to load the tel: URL itself.
		        if (url.startsWith("tel:")) {
		              Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		              startActivity(intent);
		            return true;
		        }
		        // Returning false lets the WebView load the URL itself, so pages on the same
		        // scheme, host and port stay in the app.
		        if (isBonusPortal(url)) {
		            return false;
		        }
		        // Any other URL goes to another app. If no app can handle it, the error is only
		        // logged, and true is still returned so the WebView stays on the current page.
		        try {
		            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		        } catch (ActivityNotFoundException ex) {
		            Log.d("eupError_openUrl", "Exception:" + ex.toString() + " ");
		        }
		        return true;
		    }
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(BonusPointActivity.this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				})
				.setOnCancelListener(dialog -> result.cancel())
				.show();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(BonusPointActivity.this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				})
				.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				})
				.setOnCancelListener(dialog -> result.cancel())
				.show();
				return true;
			}
		});
		sendToJS = new SendToJS_BonusPoint(this,this);
		// Page scripts see this activity as window.Android. Only its @JavascriptInterface methods,
		// getData and callPhone, can be called from there.
		webView.addJavascriptInterface(this, "Android");

		btn_menu=this.findViewById(R.id.btn_menu);
		btn_bonus=this.findViewById(R.id.btn_bonus);
		btn_question=this.findViewById(R.id.btn_question);

		// All three buttons share one listener, but it acts only on btn_menu.
		btn_menu.setOnTouchListener(btnListener);
		btn_bonus.setOnTouchListener(btnListener);
		btn_question.setOnTouchListener(btnListener);
	}
	
	
	private boolean isBonusPortal(String url) {
		Uri base = Uri.parse(BONUS_URL);
		Uri target = Uri.parse(url);
		return base.getScheme().equalsIgnoreCase(target.getScheme())
				&& base.getHost().equalsIgnoreCase(target.getHost())
				&& base.getPort() == target.getPort();
	}

	/**
	 * Puts strParam inside single quotes in a javascript: URL, so the value must not contain an
	 * unescaped quote or backslash, or the script will not parse.
	 */
	public void SendData(String strParam,WebView web) {
		web.loadUrl("javascript:webView_connect.receiveString('"+strParam+"')");
	}
	
	public void askData(String strParam,WebView web){
		web.loadUrl("javascript:webView_connect.askString('"+strParam+"')");
	}

	/**
	 * Loads every URL in the same WebView. Here it serves only as the base of the anonymous client
	 * in setLayout.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	protected void onDestroy() {
		// Errors from the WebView or the superclass during teardown are caught and logged.
		try {
			webView.loadUrl("");
			super.onDestroy();
		} catch (Exception ex) {
			Log.d("eupError_onDestroy", "Exception:" + ex.toString() + " ");
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
		} catch (Exception ex) {
			Log.d("eupError_onDestroy", "Exception:" + ex.toString() + " ");
		}
	}
	
	/**
	 * Returns false for every event, so the button's own touch handling still runs. For servlet
	 * type "vn", both pressed and released states use the same image. On release, the activity
	 * finishes.
	 */
	private	View.OnTouchListener	btnListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				int action=event.getAction();
				int viewId=v.getId();
					
				//BUTTON ACTION
				if (viewId==R.id.btn_menu){
					if(action==MotionEvent.ACTION_DOWN){
						if(GlobalData.getServletType().equals("vn")){
							btn_menu.setBackgroundResource(R.drawable.menu_vn);
						}else{
						btn_menu.setBackgroundResource(R.drawable.onecar_title_manu_ok);
							
						}
					}else if(action==MotionEvent.ACTION_UP){
						if(GlobalData.getServletType().equals("vn")){
							btn_menu.setBackgroundResource(R.drawable.menu_vn);
						}else{
						btn_menu.setBackgroundResource(R.drawable.onecar_title_manu_no);
						}
						BonusPointActivity.this.finish();
					}
				}
			} catch (Exception ex) {
				Log.d("eupError_btnListener", "Exception:" + ex.toString() + " ");
			}
			return false;
		}
	};
	
	@JavascriptInterface
	public String getData() {
		try {
			JSONObject data = new JSONObject();
			data.put("SESSION_ID", GlobalData.getSessionId());
			data.put("Cust_IMID", GlobalData.getCust_IMID());

			return (data.toString());
		} catch (Exception ex) {
			Log.d("eupError_LoginApp_WS", ex.toString());
		}
		return ("");
	}

	/**
	 * Missing preference keys become "". Any exception is swallowed and the message is still sent,
	 * so the page loads even when reading fails.
	 */
	public class MyRunnable implements Runnable{
		@Override
		public void run(){
	        Message handlerMsg = new Message();
	        try{
        		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        		GlobalData.setAccount(pref.getString("Account",""));
        		GlobalData.setCoName(pref.getString("CoName", ""));
        		GlobalData.setPassword(pref.getString("Password", ""));
	        }catch(Exception ex){
	        }
	        clkHandler.sendMessage(handlerMsg);
		}
	}
    /**
     * The no-argument Handler binds to the looper of the thread that creates it. That is the main
     * thread here, because the field is set up while the activity is built. The message content is
     * ignored.
     */
    Handler clkHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
            	webView.loadUrl(BONUS_URL);
            } catch (Exception ex) {
            	Log.d("eupError_Login_Activity", ex.toString());
            }
        }
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Only request code 1 is handled, and with RESULT_OK the returned Intent is assumed to be
		// non-null.
		case 1:
			if (resultCode == RESULT_OK) {
				sendBefore = data.getBooleanExtra("sendOK", false);
			}
			break;
		}
	}
	
	/** Click call PHONE */
	@JavascriptInterface
	public void callPhone() {
		// Interface methods run off the UI thread, so the activity start is posted to it.
		// ACTION_CALL dials at once and needs the CALL_PHONE permission, or startActivity throws a
		// SecurityException.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent arguments = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+"0800555010"));
				startActivity(arguments);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back resets the menu image and finishes. Returning false leaves every key, back
		// included, marked as not consumed.
		switch( keyCode ) {
		case KeyEvent.KEYCODE_BACK:
			btn_menu.setBackgroundResource(R.drawable.onecar_title_manu_no);
			this.finish();
			break;
		default:
			break;
		}
		
		return false;
	}
}
