/*
 * Shows full-screen video from a page by adding the custom view supplied by the WebView to a host
 * parent view and hiding the WebView, then restoring the page when the video ends. setView has to
 * be called first with the WebView and its parent, or showVideo does nothing. Only one custom view
 * is held at a time, and its callback is kept so it can be told when the view is removed.
 */
package jp.valdelix.sdk.common;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.valdelix.sdk.common.util.LogUtils;

/**
 * WebVideoChromeClient<br />
 * WebView用VideoChromeClient
 */
public class ValdelixWebChromeClient extends WebChromeClient {

    private WebChromeClient.CustomViewCallback videoCallback = null;

    private View chromeView = null;

    private View webView = null;

    // 親となるView
    private ViewGroup parent = null;

    @Override
    public void onShowCustomView(View view,
            int requestedOrientation,
            WebChromeClient.CustomViewCallback callback) {
        // The requested orientation is ignored, and handling is delegated to the two-argument
        // overload.
        this.onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view,
            WebChromeClient.CustomViewCallback callback) {
        LogUtils.debug("##### ValdelixWebChromeClient: onShowCustomView");

        // すでにViewが存在する場合は新しいビューのコールバックを止めてしまう
        if (chromeView != null) {
            // A second request while a video is showing is refused by telling its own callback
            // that the view is already hidden.
            callback.onCustomViewHidden();
        }
        else {
            chromeView = view;
            videoCallback = callback;
            // The fields are set before showVideo because it reads them.
            this.showVideo();
            super.onShowCustomView(view, callback);
        }
    }

    @Override
    public void onHideCustomView() {
        LogUtils.debug("##### ValdelixWebChromeClient: onHideCustomView");

        // 動画の再生が完了して消える時に呼ばれる
        // 動画のViewを削除し、Web側のViewに戻す
        super.onHideCustomView();
        // Restores the page after the base class handles the hide.
        this.hideVideo();
    }

    public void setView(WebView _view, ViewGroup _parent) {
        webView = _view;
        parent = _parent;
    }

    public void showVideo() {
        // 親となるViewがない場合や動画のViewがない場合は戻る
        if(chromeView == null || parent == null) {
            return;
        }

        parent.addView(chromeView);
        chromeView.setVisibility(View.VISIBLE);

        if(webView != null){
            webView.setVisibility(View.GONE);
        }
    }

    public void hideVideo() {

        if(webView != null) {
            webView.setVisibility(View.VISIBLE);
        }

        if(chromeView != null) {
            chromeView.setVisibility(View.GONE);
            // The view is removed before its callback is notified. The fields are then cleared so
            // that the next onShowCustomView is accepted.
            parent.removeView(chromeView);

            videoCallback.onCustomViewHidden();

            chromeView = null;
            videoCallback = null;
        }
    }
}
