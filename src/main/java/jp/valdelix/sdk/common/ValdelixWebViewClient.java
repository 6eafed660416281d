/*
 * Decides how ad WebViews handle navigation and page events. URLs with scheme "valdelix", host
 * "ext-app" and port 80 are handled by the app instead of loaded: they close the ad, launch an
 * installed app directly, save ad identifiers, or open the decoded path externally. The page
 * lifecycle is tracked with a failure flag that onPageStarted clears and onReceivedError sets.
 * onPageFinished then either reports OnFailedOpen and closes the ad view without a callback, or
 * reports OnOpened and shows the view, bringing full-screen ads to the front when no other
 * full-screen ad blocks it. Listener events go through the container, and view updates are posted
 * to the activity's UI thread.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.List;

import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.util.Adid;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

public class ValdelixWebViewClient extends WebViewClient {
    /**
     * Used to start launch and store intents and to post view updates to the UI thread.
     */
    private Activity _activity;

    // リスナコンテナ（旧リスナーも包む）
    private ValdelixListenerContainer _container;

    // ValdelixWebViewActivity の画面かどうか
    private boolean _isActivityView = false;

    /**
     * Each callBack helper does nothing when the container is null.
     */
    protected void callBackOnOpened() {
        if (_container != null) {
            LogUtils.debug("### ValdelixWebViewClient: call OnOpened()");
            _container.OnOpened();
        }
    }

    protected void callBackOnFailedOpen(Throwable e) {
        if (_container != null) {
            LogUtils.debug("### ValdelixWebViewClient: call OnFailedOpen()");
            _container.OnFailedOpen(e);
        }
    }

    protected void callBackOnClosed() {
        if (_container != null) {
            LogUtils.debug("### ValdelixWebViewClient: call OnClosed()");
            _container.OnClosed();
        }
    }

    protected void callBackOnClosedWithError(int errorCode, String description) {
        if (_container != null) {
            LogUtils.debug("### ValdelixWebViewClient: call OnClosedWithError()");
            _container.OnClosedWithError(errorCode, description);
        }
    }

    /**
     * コンストラクタ
     *
     * @param activity
     * @param listener
     */
    public ValdelixWebViewClient(Activity activity, ValdelixWebViewListener listener) {
        // Wraps the single listener in a container whose other three slots are null.
        this(activity, new ValdelixListenerContainer(null, null, null, listener));
    }

    /**
     * コンストラクタ
     *
     * @param activity
     * @param container リスナコンテナ
     */
    public ValdelixWebViewClient(Activity activity, ValdelixListenerContainer container) {

        //リスナー
        _activity = activity;
        _container = container;
    }

    /**
     * ValdelixWebViewActivity の画面として使う（アプリ起動・ストア遷移の後に画面を閉じる）
     */
    public void setIsActivityView() {
        // No method resets this flag. Once set, a successful app launch or store open closes any
        // ValdelixAdViewCore, not only a ValdelixAdViewScreen.
        _isActivityView = true;
    }

    /**
     * URL に対応するコンテンツをWebView内で表示するか、デバイス上で他のアプリケーションが URL を処理しなければならないことを WebView に通知。<br/>
     * 共通指定のスキーム（ext-app）によるアプリ起動・ストア遷移・終了を制御する。<br/>
     *
     * @param url the URL to be loaded by this WebView
     * @return true the application handles the URL, false the current WebView handles the URL
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        LogUtils.debug("### webview client: shouldOverrideUrlLoading: " + url);
        // Returning false lets the WebView load the URL itself, and this stays false for every URL
        // except the ext-app ones.
        boolean rc = false;
        URI uri;
        try{
            uri = new URI(url);
        }
        catch(URISyntaxException e)
        {
            LogUtils.printStackTrace(e);
            // A URL that cannot be parsed is left to the WebView to load.
            return false;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String query = uri.getQuery();
        String path = uri.getPath();
        //path が / から始まる場合があるので削除する
        if (path != null && path.startsWith("/")) {
            path = path.substring(1, path.length());
        }

        // getPort returns -1 when the URL has no port, so an ext-app URL is handled only when it
        // names port 80 explicitly.
        int port = uri.getPort();

        // アプライリンクの処理をしているかの判断"valdelix"の場合は処理をする
        if ("valdelix".equals(scheme) && "ext-app".equals(host) && port == 80) {
            // Matches "close" or any path under it, for example "close/done".
            if (path.equals("close") || path.startsWith("close/")) {

                // 自アプリ側への終了要求の場合、広告表示自体を終了する
                LogUtils.debug("### webview client: ext-app/close により閉じられます");
                // An ad view runs its own close handling; any other WebView only notifies the
                // listener through OnClosed.
                if (view instanceof ValdelixAdViewCore) {
                    ((ValdelixAdViewCore)view).close(); // Close処理を行う
                }
                else {
                    callBackOnClosed();
                }

                // Returning true stops the WebView from loading the close URL.
                rc = true;
            }
            else {
                // クエリが存在する場合
                if(query != null) {
                    // Each parameter is matched by whether it contains the key name, not by exact
                    // key equality. The value is the text after the key plus "=" and is not
                    // URL-decoded. A later parameter with the same key overwrites an earlier one.
                    String[] params = query.split("&");

                    if(params != null) {
                        String adIdFrom = null;
                        String countryCode = null;
                        String categoryId = null;
                        String adType = null;

                        String default_package = null;
                        String launch_class = null;
                        boolean isInstalled = false;

                        // 各パラメータを取り出す
                        for(String param : params) {
                            // default_package というクエリが付与されている場合、ターゲットアプリがインストールされているか確認
                            // インストールされていれば、直接ターゲットアプリが起動される
                            if(param.indexOf("default_package") >= 0) {
                                // Example: "default_package=com.example.app" has the key at index
                                // 0, so startIndex is 0 + 16 and the value is "com.example.app".
                                int startIndex = param.indexOf("default_package") + "default_package=".length();
                                default_package = param.substring(startIndex);
                                // インストールされているか判断
                                if(Utils.isInstalledAppli(default_package)) {
                                    isInstalled = true;
                                }
                            }

                            if(param.indexOf("ad_id_from") >= 0) {
                                int startIndex = param.indexOf("ad_id_from") + "ad_id_from=".length();
                                adIdFrom = param.substring(startIndex);
                            }

                            if(param.indexOf("country_code") >= 0) {
                                int startIndex = param.indexOf("country_code") + "country_code=".length();
                                countryCode = param.substring(startIndex);
                            }

                            if(param.indexOf("category_id") >= 0) {
                                int startIndex = param.indexOf("category_id") + "category_id=".length();
                                categoryId = param.substring(startIndex);
                            }

                            if(param.indexOf("ad_type") >= 0) {
                                int startIndex = param.indexOf("ad_type") + "ad_type=".length();
                                adType = param.substring(startIndex);
                            }

                            // launch_class というクエリが付与されている場合
                            if(param.indexOf("launch_class") >= 0) {
                                int startIndex = param.indexOf("launch_class") + "launch_class=".length();
                                launch_class = param.substring(startIndex);
                            }

                        }

                        // default_package、launch_classのクエリが存在し、default_package がインストールされている場合
                        if(!TextUtils.isEmpty(default_package) && !TextUtils.isEmpty(launch_class) && isInstalled) {
                            // The direct launch needs both package and class plus an installed
                            // app, and targets that explicit component. If the launch throws, the
                            // exception is only logged and control falls through to saving the ad
                            // id and opening the path.
                            try {
                                LogUtils.debug("### webview client: インストール済なので起動します : " + launch_class);
                                Intent intent = new Intent(Intent.ACTION_MAIN);
                                intent.setClassName(default_package, launch_class);
                                // NEW_TASK starts the target app in its own task rather than on
                                // the current activity's stack.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                _activity.startActivity(intent);

                                // 広告を消す
                                if(view instanceof ValdelixAdViewScreen || (_isActivityView && view instanceof ValdelixAdViewCore)) {
                                    ((ValdelixAdViewCore)view).close();
                                }

                                // Returning here skips both the ad id save and the external open.
                                return true;
                            } catch(ActivityNotFoundException ex) {
                                // launch_classが存在しない場合はストアへ移動する
                                LogUtils.printStackTrace(ex);
                            } catch(Exception ex) {
                                // その他の起動失敗もストアへ移動する
                                LogUtils.printStackTrace(ex);
                            }
                        }

                        // ad_id_from、category_idがパラメータに存在する場合
                        if(!TextUtils.isEmpty(adIdFrom) && !TextUtils.isEmpty(categoryId)) {
                            // 識別子保存処理を行う
                            // SDKの種類を特定できるように、SdkTypeを渡す
                            Adid adid = new Adid(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
                            // Saved under the SDK_RECOMMEND type, and only when both ad_id_from
                            // and category_id are non-empty; country code and ad type may still be
                            // null.
                            adid.writeAdId(adIdFrom, countryCode, categoryId, adType);
                        }
                    }
                }

                // パスのURLを外部で開く
                try {

                    LogUtils.debug("### webview client: ストアに移動します" + path);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(path, "utf-8")));
                    _activity.startActivity(intent);

                    // 広告を消す
                    if(view instanceof ValdelixAdViewScreen || (_isActivityView && view instanceof ValdelixAdViewCore)) {
                        ((ValdelixAdViewCore)view).close();
                    }
                } catch (Exception e) {
                    // A decoding or launch failure is only logged. rc is still set to true, so the
                    // WebView never loads the ext-app URL.
                    LogUtils.printStackTrace(e);
                }

                rc = true;
            }
        }

        return rc;
    }

    /**
     * ページの読み込み開始時に、読み込み完了フラグとエラーフラグを下ろしProgressBarを表示する。
     *
     * @param view
     * @param url
     * @param favicon
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The flag is cleared at each start, so an error from an earlier page does not affect this
        // load.
        mIsFailure = false;
        if(view instanceof ValdelixAdViewCore) {

            // ページ読み込み完了フラグを下ろす
            final ValdelixAdViewCore webView = (ValdelixAdViewCore)view;
            // Stays false until the UI runnable in onPageFinished sets it back to true after a
            // successful load.
            webView.setLoadComplete(false);
            // ProgressBarの表示をしたいので、UIスレッドに切り替え
            _activity.runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    // Runs on the UI thread because it changes view visibility.
                    webView.setProgressBarVisible();
                }
            });
        }
        LogUtils.debug("# onPageStarted: " + url);
    }

    /**
     * ページの読み込みが完了した時の処理を行う。<br/>
     * onReceivedError が呼ばれていた場合は、エラー処理を行う。<br/>
     * @param view
     * @param url
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The flag is true only if onReceivedError fired after the last onPageStarted.
        if (mIsFailure == true) {
            // エラーが発生していたとき
            LogUtils.debug("### webview client: onPageFinished: エラーページ処理をします: " + url);
            // The listener receives only the error description as the exception message; the error
            // code is not passed on.
            callBackOnFailedOpen(new ValdelixException(mErrorDescription));
            LogUtils.debug("### onPageFinished: View を閉じます");
            if (view instanceof ValdelixAdViewCore) {
                ((ValdelixAdViewCore) view).closeWithoutCallback();
            }
        } else {
            // applilinkスキーム以外のページの読み込み完了時のみ通知する
            if(url.startsWith("valdelix:") == false) {
                // A finished load of a "valdelix:" URL does not count as the page opening.
                this.callBackOnOpened();
            }

            // UIスレッドで表示状態を更新し、必要に応じてAdViewを最前面に表示する
            if(view instanceof ValdelixAdViewCore) {
                final ValdelixAdViewCore webView = (ValdelixAdViewCore)view;
                _activity.runOnUiThread(new Runnable(){

                    @Override
                    public void run() {

                        // Marks the load complete and updates visibility before deciding on focus.
                        webView.setLoadComplete(true);
                        webView.setNowVisibility();

                        webView.setProgressBarInvisible();

                        // An interstitial is always brought to the front.
                        if(webView instanceof ValdelixAdViewInterstitial) {
                            webView.bringAdViewToFront();
                        }
                        else if(webView.isFullScreen()) {
                            // InterstitialとScreenは同時にfocusにしない
                            boolean shouldGetFocus = true;
                            // Focus is refused when any full-screen ad is already focused, or when
                            // this view is a Screen and any full-screen interstitial exists. For
                            // example, a Screen that finishes loading while an interstitial is
                            // open stays behind it.
                            List<ValdelixAdViewCore> adViewList = ValdelixAdViewUtils.getAllAdViewStack();
                            for(ValdelixAdViewCore adView : adViewList) {
                                // フルスクリーンのみが対象（バナーは対象外）
                                if(!adView.isFullScreen()) {
                                    continue;
                                }

                                // すでにfocusを持つ AdView が存在する場合はfocus設定しない
                                if(adView.isFocused()) {
                                    shouldGetFocus = false;
                                    break;
                                }
                                else {
                                    if(webView instanceof ValdelixAdViewScreen && adView instanceof ValdelixAdViewInterstitial) {
                                        shouldGetFocus = false;
                                        break;
                                    }
                                }
                            }

                            if(shouldGetFocus) {
                                webView.bringAdViewToFront();
                            }

                            // Nothing follows in the runnable.
                            return;
                        }
                    }
                });
            }

            LogUtils.debug("### webview client: onPageFinished: " + url);
        }
    }

    /*
     * 受信したエラーを処理する。<br/>
     * エラーが通知されたかを示すフラグをたてて、処理内容を変更する。<br/>
     *
     * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
     */
    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {

        super.onReceivedError(view, errorCode, description, failingUrl);
        // Only records the error here; the listener is notified later, in onPageFinished.
        mIsFailure = true;
        mErrorCode = errorCode;
        mErrorDescription = description;
        LogUtils.debug("### webview client: onReceivedError: " + description);
    }

    /**
     * SSLのエラーが発生した場合は、読み込みを中止する。
     *
     * @param view
     * @param handler
     * @param error
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                   SslError error) {
        // Every SSL error cancels the load, so no certificate problem is ever accepted by this
        // client.
        handler.cancel();
    }

    /**
     * エラーの通知を制御する。<br/>
     * エラー処理を受けているかを確認するフラグ。<br/>
     * エラーリスナーを受けていた場合には、エラー処理を行う
     */
    private boolean mIsFailure = false;

    /**
     * エラーコード<br/>
     */
    @SuppressWarnings("unused")
    private int mErrorCode;

    /**
     * エラーの内容
     */
    private String mErrorDescription;

}
