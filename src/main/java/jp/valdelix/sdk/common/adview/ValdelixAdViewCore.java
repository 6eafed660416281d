/*
 * Hosts one ad as a WebView and drives it from open to close. openAdArea adds the view, a loading
 * spinner and margins to a parent on the UI thread. openWebView then pushes the view onto the ad
 * view stack and waits on an SDK-initialized check. Once that passes, it builds the ad page
 * address for the recommend or reward SDK, URL-encodes it as the rturl of a login request, and
 * loads that request in the WebView. The isClosed flag is checked at each asynchronous step so a
 * closed view stops loading, and the listener container receives the opened, failed-open and
 * closed callbacks.
 */
package jp.valdelix.sdk.common.adview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixApiUrl.URL;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebChromeClient;
import jp.valdelix.sdk.common.ValdelixWebViewClient;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.network.ValdelixConnectionUtils;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.network.ValdelixSession;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;
import jp.valdelix.sdk.reward.RewardNetworkCore;

import org.apache.http.message.BasicNameValuePair;

public class ValdelixAdViewCore extends WebView {
    /**
     * Last visibility requested through setVisibility. It takes effect only once loadComplete is
     * true, through setNowVisibility.
     */
    private int mNowVisible = View.VISIBLE;
    private boolean loadComplete = false;
    
    protected boolean _closeOnBackKey = false;
    protected boolean _isFullScreen = false;
    /**
     * Orientation to restore on close. Null means closing leaves the requested orientation alone.
     */
    protected Integer _orientation = null;
    private ProgressBar pbar = null;
    /**
     * Set to true only by closeWithoutCallback and never reset, so pending init or network
     * callbacks see it and stop.
     */
    private boolean isClosed = false;
    
    protected SdkType _sdkType;
    protected Activity _activity;
    protected ValdelixWebViewListener _webViewListener;
    protected ValdelixListenerContainer _container;
    protected ValdelixAdViewCore _thisInstance;
    
    public ValdelixAdViewCore(Activity activity, SdkType sdkType, ValdelixWebViewListener webViewListener) {
        // Wraps the single listener in a container whose other three slots are null.
        this(activity, sdkType, new ValdelixListenerContainer(null, null, null, webViewListener));
    }

    public ValdelixAdViewCore(Activity activity, SdkType sdkType, ValdelixListenerContainer container) {
        super(activity);
        
        _sdkType = sdkType;
        _activity = activity;
        _container = container;
        _webViewListener = container.getwebViewListener();
        _thisInstance = this;
        // Calls the superclass directly so the view starts hidden; the overridden setVisibility
        // would only record the value before loading completes.
        super.setVisibility(View.GONE);
    }
    
    protected void callBackOnOpened() {
        // Each callback helper is skipped when _container is null.
        if ( _container != null ) {
            LogUtils.debug("### ValdelixAdViewCore: call OnOpened()");
            _container.OnOpened();
        }
    }
    
    protected void callBackOnFailedOpen(Throwable e) {
        if ( _container != null ) {
            LogUtils.debug("### ValdelixAdViewCore: call OnFailedOpen()");
            _container.OnFailedOpen(e);
        }
    }

    protected void callBackOnClosed() {
        if ( _container != null ) {
            LogUtils.debug("### ValdelixAdViewCore: call OnClosed()");
            _container.OnClosed();
        }
    }   
    
    protected void callBackOnClosedWithError(int errorCode, String description) {
        if ( _container != null ) {
            LogUtils.debug("### ValdelixAdViewCore: call OnClosedWithError()");
            _container.OnClosedWithError(errorCode, description);
        }
    }   
    
    protected void setCloseOnBackKey(boolean flag) {
        _closeOnBackKey = flag;
    }
    
    protected boolean getCloseOnBackKey() {
        return _closeOnBackKey;
    }
    
    protected void setIsFullScreen(boolean flag) {
        _isFullScreen = flag;
    }
    public boolean isFullScreen() {
        return( _isFullScreen );
    }
    
    protected void saveOrientation(Integer orientation) {
        _orientation = orientation;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A back key up closes the ad only when _closeOnBackKey is set. Otherwise, as for every
        // other key, false is returned and the event is not marked handled here.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            LogUtils.debug("### ValdelixAdViewCore: backkey up");
            if (getCloseOnBackKey()){
                LogUtils.debug("### ValdelixAdViewCore: closed by backkey up");
                close();

                return true; // comsume here
            } else {
                LogUtils.debug("### ValdelixAdViewCore: backkey up to parent");
                // to super
            }
        }
        
        return false;
    }
    
    /**
     * Every key down is reported as handled without calling WebView's own handling, so only
     * onKeyUp reacts to keys.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // not call super
        return( true ); // comsume all Key
    }
    
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusRect) {
        // Whenever focus is lost it is taken back at once, keeping key events such as back routed
        // to this view. requestFocusFromTouch is the fallback when plain requestFocus is refused,
        // as in touch mode.
        if( !gainFocus ) {
            setFocusable(true);
            setFocusableInTouchMode(true);
            if( !requestFocus() ) {
                requestFocusFromTouch();
            }
        }
    }
    
    @Override
    protected int computeHorizontalScrollRange() {
        // A zero horizontal range means there is no horizontal scroll extent, matching the
        // horizontal scroll bar that loadRequestURL disables.
        return( 0 );
    }

    @Override
    public void setVisibility(int visibility) {
        // Before setLoadComplete(true), a request is only stored in mNowVisible. Example:
        // setVisibility(VISIBLE) while loading keeps the view GONE, and setLoadComplete(true)
        // followed by setNowVisibility() then shows it. The order matters, because
        // setNowVisibility called before loadComplete only stores the value again.
        if (loadComplete) {
            super.setVisibility(visibility);
        }

        mNowVisible = visibility;
    }

    public void setLoadComplete(boolean complete) {
        this.loadComplete = complete;
    }
    
    public void setNowVisibility() {
        this.setVisibility(mNowVisible);
    }
    public void setProgressBar(ProgressBar pb) {
        this.pbar = pb;
    }

    public void setProgressBarVisible() {
        setProgressBarVisibility(View.VISIBLE);
    }

    public void setProgressBarInvisible() {
        setProgressBarVisibility(View.INVISIBLE);
    }

    private void setProgressBarVisibility(int v) {
        if (this.pbar != null) this.pbar.setVisibility(v); // ValdelixWebViewActivity の画面にはない
    }
    
    public void bringAdViewToFront() {
        // Only full-screen views are raised. The view must be attached here, since getParent is
        // cast and used without a check.
        if( isFullScreen() ) {
            ViewGroup parent = (ViewGroup)getParent();
            parent.bringToFront();
            bringToFront();
            setFocusable(true);
            setFocusableInTouchMode(true);
            if( !requestFocus() ) {
                requestFocusFromTouch();
            }
        }
    }

    public void close() {
        LogUtils.debug("### ValdelixAdViewCore: close called");
        // The close bookkeeping runs before OnClosed is sent to the listener.
        this.closeWithoutCallback();
        this.callBackOnClosed();
    }
    
    public void closeWithoutCallback() {
        // Set first so that any openWebView step still pending sees the close and returns.
        isClosed = true;
        
        // Undoes the push made in openWebView.
        ValdelixAdViewUtils.adViewStackRemove(_sdkType, this);
        LogUtils.debug("### ValdelixAdViewCore: closeWithoutCallback called");
        if (_orientation != null) {
            _activity.setRequestedOrientation(_orientation);
        }

        final ValdelixAdViewCore core = this;
        // View tree changes go through runOnUiThread, which runs at once when already on the UI
        // thread and posts otherwise.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removes the parent that openAdAreaMain filled, holding the ad view and its
                // spinner layer, from its own parent so both disappear together. A view never
                // attached, or a parent already detached, is left as is.
                ViewGroup p = (ViewGroup)core.getParent();
                if (p != null) {
                    ViewGroup pp = (ViewGroup)p.getParent();
                    if (pp != null) {
                        pp.removeView(p);
                    }
                }
            }
        });
        
        // Runs after this view has left the stack.
        ValdelixAdViewUtils.bringAdViewToFront();
    }

    public void openWebView(AdModel adModel, String adLocation, AdVerticalAlign vAlign) {
        final ValdelixNetworkHandler appliListHandler = new ValdelixNetworkHandler() {

            @Override
            public void onSuccess(Object result) {
                // In the shown code, onSuccess is reached only from the init check's onFinish, and
                // its result argument is not read.
                if (!isClosed) {
                    String url = null;
                    List<BasicNameValuePair> params = null;
                    AdModel adModelh = adModel;
                    // Recommend keeps the caller's ad model, while reward drops it, so ad_model is
                    // sent for recommend only.
                    if (_sdkType == SdkType.SDK_RECOMMEND) {
                        params = makeRecommendUrl();
                    }
                    if (_sdkType == SdkType.SDK_REWARD) {
                        params = makeRewardUrl();
                        adModelh = null;
                    }
                    // The url entry carries the page address. It is taken out of the list so it
                    // becomes the base of the query string rather than one of its parameters.
                    for (int i = 0; i < params.size(); i++) {
                        BasicNameValuePair param = params.get(i);
                        if (param.getName().equals("url")) {
                            url = param.getValue();
                            params.remove(i);
                            break;
                        }
                    }

                    // A missing url entry fails the open and closes the view without sending
                    // OnClosed.
                    if (url == null) {
                        LogUtils.debug("ValdelixAdViewCore: unset url");
                        callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                        closeWithoutCallback();
                        return;
                    }


                    if (params == null) {
                        params = new ArrayList<BasicNameValuePair>();
                    }

                    if (!TextUtils.isEmpty(adLocation)) {
                        params.add(new BasicNameValuePair("ad_location", adLocation));
                    }
                    if (adModelh != null) {
                        params.add(new BasicNameValuePair("ad_model", adModelh.getAdModelString()));
                    }

                    if (vAlign != null) {
                        params.add(new BasicNameValuePair("vertical_align", String.valueOf(vAlign.getAlign())));
                    }
                    // Checked again just before building the request, in case close ran in the
                    // meantime.
                    if (isClosed) {
                        LogUtils.debug("ValdelixAdViewCore: already closed");
                        return;
                    }
                    LogUtils.debug("-- ValdelixAdViewCore call API --");
                    LogUtils.debug("url      :" + url);
                    LogUtils.debug("params   :" + params.toString());
                    StringBuilder fUrl = new StringBuilder(url);
                    // Builds base?name=value&... with values appended as they are, then drops the
                    // last character. Example: base U with is_sdk=1 and ad_location=top gives
                    // U?is_sdk=1&ad_location=top&, trimmed to U?is_sdk=1&ad_location=top. With no
                    // params, U? trims to U.
                    fUrl.append("?");
                    for (BasicNameValuePair nvp : params) {
                        fUrl.append(nvp.getName());
                        fUrl.append("=");
                        fUrl.append(nvp.getValue());
                        fUrl.append("&");
                    }
                    fUrl.deleteCharAt(fUrl.length() - 1);  
                    LogUtils.debug("rturl    :" + fUrl);
                    String rtUrl = "";

                    try {
                        // The whole page address is percent-encoded once so it travels as the
                        // single rturl value of the login request. If encoding throws, rtUrl stays
                        // empty.
                        rtUrl = URLEncoder.encode(fUrl.toString(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        LogUtils.printStackTrace(e);
                    }
                    
                    LogUtils.debug("rturl-enc:" + rtUrl);
                    String loginUrl;
                    
                    // Each SDK type has its own login endpoint, and any other SDK type fails the
                    // open.
                    if( _sdkType == SdkType.SDK_REWARD) {
                        loginUrl = URL.REWARD_RA1_LOGIN.getUrl();
                    } else if( _sdkType == SdkType.SDK_RECOMMEND ) {
                        loginUrl= URL.RECOMMEND_LA1_LOGIN.getUrl();
                    } else {
                        LogUtils.debug("ValdelixAdViewCore: Unknown SDK" );
                        
                        callBackOnFailedOpen(new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
                        closeWithoutCallback();
                        return;
                    }

                    String udid = ValdelixSettings.getUdid();
                    String userId = ValdelixSettings.getUserId();

                    // rtUrl is passed to makeLoginParams and is also added again as an explicit
                    // rturl entry.
                    List<BasicNameValuePair> parameters = ValdelixSession.makeLoginParams(_sdkType, udid, userId, rtUrl);
                    parameters.add(new BasicNameValuePair("rturl", rtUrl));
                    // WebView setup and loading run on the UI thread.
                    _activity.runOnUiThread( new Runnable() {
                
                        @Override
                        public void run() {
                            loadRequestURL(loginUrl, parameters);
                        }
                    });
                } else {
                    LogUtils.debug("ValdelixAdViewCore: already closed");
                }
            }

            @Override
            public void onFailure(Throwable e) {
                callBackOnFailedOpen(e);
                closeWithoutCallback();
            }
        };
        
        ValdelixMutexCheckHandler initProcessCheckHandler = 
            new ValdelixMutexCheckHandler() {
            
            @Override
            public void onFinish(boolean status) {
                // A false status is reported as VALDELIX_NEED_TO_INITIALIZE and closes the view
                // without sending OnClosed.
                if (status) {
                    if (isClosed) {
                        LogUtils.debug("ValdelixAdViewCore: already closed");
                    } else {
                        appliListHandler.onSuccess(status);
                    }
                } else {
                    callBackOnFailedOpen( new ValdelixException( ErrorCode.VALDELIX_NEED_TO_INITIALIZE ));
                    closeWithoutCallback();
                }
            }
            
            @Override
            public boolean check() {
                return( Utils.isSDKInitialized() );
            }
        };

        // Pushed before waiting, so closeWithoutCallback on every failure path has an entry to
        // remove.
        ValdelixAdViewUtils.adViewStackPush(_sdkType, this);
        

        // Hands the initialization check to ValdelixMutex. The handler's onFinish then continues
        // or fails the open.
        ValdelixMutex.WaitFor(null, initProcessCheckHandler);

    }
    
    /** Load URL requested by Ad to WebView */
    @SuppressLint({ "InlinedApi", "SetJavaScriptEnabled" })
    protected void loadRequestURL(String url, List<BasicNameValuePair> params) {
        final ValdelixWebViewClient client = new ValdelixWebViewClient( _activity, _container );

        this.setWebViewClient(client);
        
        // Transparent so the screen behind shows until the page draws its own background.
        this.setBackgroundColor(Color.TRANSPARENT);         // default transparent
        
        this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        this.setVerticalScrollbarOverlay(true);
        this.setHorizontalScrollBarEnabled(false);

        final ValdelixWebChromeClient chromeClient = new ValdelixWebChromeClient();
        // The chrome client is given the current parent, so this method must run after the view
        // has been added to a parent, as openAdAreaMain does before openWebView.
        chromeClient.setView(this, (ViewGroup)this.getParent());
        this.setWebChromeClient(chromeClient);

        if( Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT ) {
            // Software layer rendering is used from API 11 on.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        WebSettings webSettings = this.getSettings();
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
        // Plugins are switched on through setPluginState on API 8 and later, and through
        // setPluginsEnabled before that.
        if (Build.VERSION_CODES.FROYO <= Build.VERSION.SDK_INT) {
            webSettings.setPluginState(PluginState.ON);
        } else {
            webSettings.setPluginsEnabled(true);            
        }
        
        BasicNameValuePair ad_id_obj = null;
        
        // Keeps the last entry matched by the name check against install_ad_id_list and removes it
        // from the list. Its ';'-separated value is then re-added as one install_ad_id_list[]
        // entry per non-empty id, so a;b; becomes install_ad_id_list[]=a and
        // install_ad_id_list[]=b. When nothing matched, removing null leaves a list without null
        // elements unchanged.
        if(params != null) {
            for(BasicNameValuePair pm: params) {
                if(pm.getName() == "install_ad_id_list") {
                    ad_id_obj = pm;
                }
            }
            params.remove(ad_id_obj);
        }
        if(ad_id_obj != null) {
            String[] ad_id_list = ad_id_obj.getValue().split(";");
            for( String ad_id: ad_id_list ) {
                if(ad_id != null && !ad_id.equals("") && params != null) {
                    params.add( new BasicNameValuePair("install_ad_id_list[]", ad_id) );
                }
            }
        }
        StringBuilder sbUrl = ValdelixConnectionUtils.makeURL(url, false, params);
        LogUtils.debug("webview: " + new String(sbUrl));
        this.loadUrl(new String(sbUrl));
        
    }
    
    /** Open the ad area inside parent @param r Margins of the ad area */
    public void openAdArea(final ViewGroup parent, final Rect r, final AdModel adModel, final String adLocation, final AdVerticalAlign vAlign) {
        _activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                openAdAreaMain(parent, r, adModel, adLocation, vAlign);
            }
        });
    }
    
    private void openAdAreaMain(final ViewGroup parent, Rect r, AdModel adModel, final String adLocation, final AdVerticalAlign vAlign) {
        int marginLeft = 0;
        int marginTop = 0;
        int marginRight = 0;
        int marginBottom = 0;
        
        // A null r means zero margins on every side. Otherwise r's four fields are used as
        // margins, not as a position. Example: Rect(10, 20, 10, 0) insets the ad 10 px left and
        // right, 20 px at the top and 0 at the bottom.
        if(r == null) {
            r = new Rect(marginLeft, marginTop, marginRight, marginBottom);
        }
        
        marginLeft = r.left;
        marginTop = r.top;
        marginRight = r.right;
        marginBottom = r.bottom;

        final int MP = LayoutParams.MATCH_PARENT;
        final int WC = LayoutParams.WRAP_CONTENT;
        
        final RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams( MP,MP );
        layoutParam.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        // Added before openWebView so that loadRequestURL finds this parent and
        // closeWithoutCallback can remove it.
        parent.addView(this, layoutParam);
        parent.bringToFront();
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        if( !this.requestFocus() ) {
            this.requestFocusFromTouch();
        }

        RelativeLayout layout2 = new RelativeLayout(_activity);
        // A second full-size layer with the same margins is added after the WebView, placing it
        // above the ad, to hold the centred spinner.
        parent.addView(layout2, layoutParam);
        
        ProgressBar pbar = new ProgressBar(_activity, null, android.R.attr.progressBarStyle);
        pbar.setLayoutParams(new ViewGroup.LayoutParams(WC, WC));
        RelativeLayout.LayoutParams layoutParam1 = new RelativeLayout.LayoutParams(WC, WC);
        layoutParam1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layout2.addView(pbar, layoutParam1);
        pbar.bringToFront();

        // The spinner is registered and shown now. setProgressBarInvisible hides it later through
        // the same reference.
        this.setProgressBar(pbar);
        this.setProgressBarVisible();

        // Loading starts only after the view tree is in place.
        this.openWebView(adModel, adLocation, vAlign);
    }
    
    private List<BasicNameValuePair> makeRecommendUrl() {
        String install_appli_list = "";
        
        List<String> installedAdidList = RecommendNetworkCore.getInstalledAdidList();

        // Ids are joined with ';', skipping null and empty ones, then split back apart; split
        // drops the trailing empty piece. Example: [a1, "", b2] gives a1;b2;, then entries
        // install_ad_id_list[]=a1 and install_ad_id_list[]=b2, followed by is_sdk=1 and the url
        // entry that openWebView takes out.
        for(String ad_id : installedAdidList) {
            if (ad_id != null && !ad_id.equals("")) {
                install_appli_list = install_appli_list + ad_id + ";";
            }
        }

        String url = URL.RECOMMEND_L2_APP_INDEX.getUrl();
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        
        if (!TextUtils.isEmpty(install_appli_list)) {
            String[] appli_id_list = install_appli_list.split(";");
            for(String appli_id: appli_id_list) {
                if(appli_id != null && !appli_id.equals("")) {
                    params.add( new BasicNameValuePair("install_ad_id_list[]", appli_id) );
                }
            }
        }
        
        params.add( new BasicNameValuePair( "is_sdk", "1"));
        params.add( new BasicNameValuePair( "url", url));
        
        return( params );
    }
    
    public List<BasicNameValuePair> makeRewardUrl() {
        String install_appli_list = "";
        List<String> installedList = RewardNetworkCore.getInstalledAppliIdList();
        
        // Every id is joined with ';', and the split loop below keeps only non-empty pieces.
        // Example: [x, y] gives x;y;, then entries appli_id_list[]=x and appli_id_list[]=y,
        // followed by the url entry.
        for(int i = 0; i < installedList.size(); i++) {
            install_appli_list = install_appli_list + installedList.get(i) +";";
        }
        
        String url = URL.REWARD_R3_APP_INDEX.getUrl();
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        
        if (!TextUtils.isEmpty(install_appli_list)) {
            String[] appli_id_list = install_appli_list.split(";");
            for(String appli_id: appli_id_list) {
                if(appli_id != null && !appli_id.equals("")) {
                    params.add( new BasicNameValuePair("appli_id_list[]", appli_id) );
                }
            }
        }
        params.add( new BasicNameValuePair( "url", url));
        
        return (params);
    }
}
