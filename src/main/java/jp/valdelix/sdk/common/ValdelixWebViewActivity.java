/*
 * Shows a full-screen ad page from the intent's "url" extra in a ValdelixAdViewCore web view. It
 * relays the page's events to the app listener that ValdelixCore holds under the intent's request
 * code. A local ValdelixWebViewListener3, inside a ValdelixListenerContainer shared by the view
 * and its ValdelixWebViewClient, receives those events. For each one it looks up the registered
 * listeners, prefers a new ValdelixWebViewListener2 over an old ValdelixWebViewListener, and
 * deletes the registration after an error. A per-request "opened" flag in shared preferences
 * limits the opened notification to one until a close or open-failure path clears it. The static
 * createWebView also loads the session cookies for the configured host.
 */
package jp.valdelix.sdk.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * 広告表示を行うクラス
 */
public class ValdelixWebViewActivity extends Activity {

	/**
	 * Null until onCreate runs. Its state is saved and restored along with the activity.
	 */
	private ValdelixAdViewCore webView;
	private Intent resultIntent;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(webView != null) {
			webView.restoreState(savedInstanceState);
		}
	}

	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The result is set up front so the caller gets RESULT_OK however the activity ends.
		// Unlike the video activity, it carries no extras.
		resultIntent = new Intent();
		this.setResult(RESULT_OK, resultIntent);

		Intent intent = getIntent();
		// The request code defaults to 0 when missing. It serves as the ValdelixCore lookup key
		// and, prefixed with "opened", as the input to the preference key.
		final int requestCode = intent.getIntExtra("requestCode", 0);
		String url = intent.getStringExtra("url");
		String sdkType = intent.getStringExtra("sdktype");
		ValdelixConstsForSDK.SdkType _sdkType = Utils.getSdkType(sdkType);

		// イベントリスナーの生成
		ValdelixWebViewListener2 wl = new ValdelixWebViewListener3(){

			@Override
			public void onClosed(ValdelixListenerContainer container) {
				LogUtils.debug("### webview activity: closed");
				LogUtils.debug("### webview activity: call handleActivityResult (by finish())");
				// The preference key is derived from the request code; for example, request 7
				// encrypts "opened7". Removing the key lets a later display under the same code
				// report onOpened again.
				String openedKey = EncryptionUtils.encryptAES128("opened0519", "opened" + requestCode);
				Utils.removeSharedPreferenceData(openedKey);
				finish();
			}

			@Override
			public void onClosedWithError(ValdelixListenerContainer container
					, int errorCode, String description) {
				// Listeners are fetched at event time from ValdelixCore, so the current
				// registration for this request code is used rather than one captured when the
				// activity started.
				ValdelixWebViewListener webViewListener = ValdelixCore.getWebViewListener(requestCode);
				ValdelixWebViewListener2 webViewListener2 = ValdelixCore.getWebViewListener2(requestCode);
				LogUtils.debug("### webview activity: closed by error");
				// 新リスナーとして実装されたリスナがある場合は新リスナを呼び出す
				if (webViewListener2 != null) {
					LogUtils.debug("### webview activity: call OnClosedWithError()");
					webViewListener2.onClosedWithError(container, errorCode, description);
					// onFailed follows onClosedWithError, with an exception rebuilt from the error
					// code. The registration is then deleted so no later event reaches it.
					webViewListener2.onFailed(container, errorCode, description
							,new ValdelixException(ValdelixErrors.ErrorCode.getErrorCode(errorCode)));
					ValdelixCore.deleteWebViewListener(requestCode);
				}
				else if (webViewListener != null) {
					LogUtils.debug("### webview activity: call OnClosedWithError()");
					webViewListener.OnClosedWithError(errorCode,description);
					ValdelixCore.deleteWebViewListener(requestCode);
				}
				// The opened flag is cleared and the activity finishes whether or not any listener
				// was registered.
				String openedKey = EncryptionUtils.encryptAES128("opened0519", "opened" + requestCode);
				Utils.removeSharedPreferenceData(openedKey);
				finish();
			}

			@Override
			public void onFailedOpen(ValdelixListenerContainer container
					, int errorCode, String description, Throwable e) {
				ValdelixWebViewListener webViewListener = ValdelixCore.getWebViewListener(requestCode);
				ValdelixWebViewListener2 webViewListener2 = ValdelixCore.getWebViewListener2(requestCode);
				LogUtils.debug("### webview activity: open failed");
				// 新リスナーとして実装されたリスナがある場合は新リスナを呼び出す
				if (webViewListener2 != null) {
					LogUtils.debug("### webview activity: call OnFailedOpen()");
					// onFailedOpen receives the original cause e, while onFailed gets a fresh
					// ValdelixException built from the error code.
					webViewListener2.onFailedOpen(container, errorCode, description, e);
					webViewListener2.onFailed(container, errorCode, description
							,new ValdelixException(ValdelixErrors.ErrorCode.getErrorCode(errorCode)));
					ValdelixCore.deleteWebViewListener(requestCode);
				}
				else if (webViewListener != null) {
					LogUtils.debug("### webview activity: call OnFailedOpen()");
					webViewListener.OnFailedOpen(e);
					ValdelixCore.deleteWebViewListener(requestCode);
				}
				String openedKey = EncryptionUtils.encryptAES128("opened0519", "opened" + requestCode);
				Utils.removeSharedPreferenceData(openedKey);
				finish();
			}

			// Left empty because onClosedWithError and onFailedOpen above already forward
			// onFailed. The container calls onFailed right after those, so acting here would
			// notify the app twice.
			@Override
			public void onFailed(ValdelixListenerContainer container
					, int errorCode, String description, Throwable e) {
				//nop
			}

				@Override
			public void onOpened(ValdelixListenerContainer container) {
				ValdelixWebViewListener webViewListener = ValdelixCore.getWebViewListener(requestCode);
				ValdelixWebViewListener2 webViewListener2 = ValdelixCore.getWebViewListener2(requestCode);
				LogUtils.debug("### webview activity: opened");
				String openedKey = EncryptionUtils.encryptAES128("opened0519", "opened" + requestCode);
				// Once the flag is stored as true, repeated opened events for this request code
				// are dropped until a close or open-failure path removes it.
				boolean opened = Utils.getSharedPreferenceDataBool(openedKey);
				// 新リスナーとして実装されたリスナがある場合は新リスナを呼び出す
				if (webViewListener2 != null && !opened) {
					LogUtils.debug("### webview activity: call OnOpened()");
					webViewListener2.onOpened(container);
					Utils.setSharedPreferenceDataBool(openedKey, true);
				}
				else if (webViewListener != null && !opened) {
					LogUtils.debug("### webview activity: call OnOpened()");
					webViewListener.OnOpened();
					Utils.setSharedPreferenceDataBool(openedKey, true);
				}
			}

			@Override
			public void onLoaded(ValdelixListenerContainer container) {
				//画面の読み込み完了時のコール
				ValdelixWebViewListener2 webViewListener2 = ValdelixCore.getWebViewListener2(requestCode);
				// Only the new listener interface has onLoaded, so an old listener is not told.
				if (webViewListener2 != null) {
					LogUtils.debug("### webview activity: onLoaded");
					webViewListener2.onLoaded(container);
				}
			}

			@Override
			public void onSoundUseStarted(ValdelixListenerContainer container) {
				// 登録済みのリスナーに音声使用開始を通知
				ValdelixWebViewListener2 webViewListener2 = ValdelixCore.getWebViewListener2(requestCode);
				// Sound events reach the app only if its registered listener implements
				// ValdelixWebViewListener3.
				if (webViewListener2 != null && webViewListener2 instanceof ValdelixWebViewListener3) {
					((ValdelixWebViewListener3)webViewListener2).onSoundUseStarted(container);
				}
			}

			@Override
			public void onSoundUseFinished(ValdelixListenerContainer container) {
				// 登録済みのリスナーに音声使用終了を通知
				ValdelixWebViewListener2 webViewListener2 = ValdelixCore.getWebViewListener2(requestCode);
				if (webViewListener2 != null && webViewListener2 instanceof ValdelixWebViewListener3) {
					((ValdelixWebViewListener3)webViewListener2).onSoundUseFinished(container);
				}
			}
		};

		// 広告情報のコンテナ生成
		ValdelixListenerContainer container = new ValdelixListenerContainer(String.valueOf(requestCode)
				, null, null, wl);

		// WebViewの生成
		webView = createWebView(this, _sdkType, container);

		// The client is given the same container as the view, so its events also arrive at wl.
		ValdelixWebViewClient client = new ValdelixWebViewClient(this, container);
		client.setIsActivityView();
		webView.setWebViewClient(client);

		// WebViewを設定
		WebSettings webSettings = webView.getSettings();
		// Database and DOM storage and JavaScript are enabled, and scripts may open windows
		// without a user gesture.
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		setContentView(webView);

		// URLを開く
		if(savedInstanceState != null) {
			// On recreation the saved WebView state is restored instead of loading the url again.
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(url);
		}
	}

	/**
	 * WebViewの生成とCookieの設定を行う
	 */
	@SuppressLint("NewApi")
	public static ValdelixAdViewCore createWebView(Activity activity, ValdelixConstsForSDK.SdkType _sdkType
			, ValdelixListenerContainer container) {

		// The view is created with this container and fills its parent.
		ValdelixAdViewCore webView = new ValdelixAdViewCore(activity, _sdkType, container);
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		// ソフトウェアレイヤーで描画する
		if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
			// From API 11 on, the view is drawn on a software layer.
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// Android4.0系でもソフトウェアレイヤーを設定
		if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// Cookieの設定
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(activity);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeExpiredCookie();
		cookieSyncManager.sync();

		String host = ValdelixSettings.getEnvironment().getHost();
		// The cookie string is split on ';' and each piece is set for the host with an explicit
		// domain attribute. For example, "a=1; b=2" yields "a=1" and " b=2", each stored as
		// "<piece>; domain=<host>". Pieces of two characters or fewer, such as a lone space, are
		// skipped.
		String[] cookies = ValdelixHttpClient.getCookieString(_sdkType,host).split(";");
		for (int m = 0; m < cookies.length; m++) {
			if (cookies[m].length() > 2) {
				cookieManager.setCookie(host, cookies[m]+"; domain="+host);
				cookieSyncManager.sync();
			}
		}

		return webView;
	}

	/**
	 * 戻るボタンで広告を閉じる
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key closes the ad view instead of finishing the activity directly. Returning
		// false leaves the event unconsumed.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			LogUtils.debug("### ValdelixWebViewActivity: backkey up");
			webView.close();
		}
		return false;
	}
}
