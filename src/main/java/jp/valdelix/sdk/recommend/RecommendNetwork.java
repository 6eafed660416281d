/*
 * Offers the recommendation ad features as static entry points. Each first passes Utils checks and
 * then delegates to one shared RecommendNetworkCore held in a static field. A failed
 * initialization check is reported through the handler or listener passed in, and calls that pass
 * neither simply return. The singleton from getInstance holds no state of its own; all work goes
 * through the static core.
 */
package jp.valdelix.sdk.recommend;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.io.Serializable;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Utils;

public class RecommendNetwork implements Serializable {

    /**
     * シリアルバージョン
     */
    private static final long serialVersionUID = 1L;

    /**
     * Created eagerly; the private constructor makes it the only instance.
     */
    private static final RecommendNetwork instance = new RecommendNetwork();

    /**
     * Shared by every static method, so all screens and areas opened through this class go through
     * this one core object.
     */
    private static RecommendNetworkCore coreInstance = new RecommendNetworkCore();

    public static RecommendNetwork getInstance() {
        return instance;
    }

    private RecommendNetwork() {
    }

    @Deprecated
    public static void openAppList(Activity activity, final String adLocation,
            final ValdelixWebViewListener webViewListener) {

        // Same as openAdScreen with the LIST model. The null handler means a failure reaches only
        // the listener.
        if (!Utils.initCheck(null, webViewListener)) {
            return;
        }

        coreInstance.openAdScreen(activity, ValdelixConsts.AdModel.LIST, adLocation,
                ValdelixConsts.AdVerticalAlign.MIDDLE, webViewListener);
    }

    /**
     * 指定した広告モデルの広告を表示する
     * 
     * @param activity
     *            アクティビティ
     * @param model
     *            広告モデル
     * @param adLocation
     *            広告設置場所
     * @param webViewListener
     *            表示完了リスナ
     */
    public static void openAdScreen(final Activity activity,
            final ValdelixConsts.AdModel model, final String adLocation,
            final ValdelixWebViewListener webViewListener) {
        if (!Utils.initCheck(null, webViewListener)) {
            return;
        }

        // Full-screen opening always uses MIDDLE vertical alignment; only openAdArea lets the
        // caller choose.
        coreInstance.openAdScreen(activity, model, adLocation, ValdelixConsts.AdVerticalAlign.MIDDLE,
                webViewListener);
    }

    /**
     * 指定した広告モデルの広告を指定した場所に表示する
     * 
     * @param activity
     *            アクティビティ
     * @param parentView
     *            マーケット広告を表示する親ビュー
     * @param margin
     *            マーケット広告の余白
     * @param model
     *            広告モデル
     * @param adLocation
     *            広告設置場所
     * @param vAlign 垂直方向のアラインメント
     * @param webViewListener
     *            表示完了リスナ
     */
    public static void openAdArea(final Activity activity,
    		final ViewGroup parentView, final Rect margin,
    		final ValdelixConsts.AdModel model, final String adLocation,
    		final ValdelixConsts.AdVerticalAlign vAlign,
            final ValdelixWebViewListener webViewListener) {
        // On an unsupported version this returns before initCheck runs, so unlike openAdScreen the
        // listener gets no failure callback.
        if (!Utils.isSupportedAndroidVersion()) {
            return;
        }
        if (!Utils.initCheck(null, webViewListener)) {
            return;
        }
        coreInstance.openAdArea(activity, parentView, margin, model, adLocation, vAlign, webViewListener);
    }

    /**
     * 広告が表示されていれば消す
     * 
     * @param activity
     *            アクティビティ
     * @param parentView
     *            マーケット広告が表示されている親ビュー
     */
    public static void closeAdArea(final Activity activity, final ViewGroup parentView) {
      
        // With neither a handler nor a listener, a failed check returns without notifying the
        // caller.
        if (!Utils.initCheck(null, null)) {
          return;
        }
      
        coreInstance.closeAdArea(activity, parentView);
    }
    
    /**
     * 表示されている広告を非表示/表示にする
     * 
     * @param activity
     *            アクティビティ
     * @param parentView
     *            マーケット広告が表示されている親ビュー
     * @param isVisible
     *            表示フラグ
     */
    public static void setAdAreaVisible(Activity activity, ViewGroup parentView, boolean isVisible){
        // Does nothing before initialization, leaving the area's current visibility unchanged.
        if (!Utils.initCheck(null, null)) {
            return;
        }
      
        coreInstance.setAdAreaVisible(activity, parentView, isVisible);
      
    }

    /**
     * アプリやゲームが切り替わる間に行うインタースティシャル広告を表示する
     * 
     * @param activity
     *            アクティビティ
     * @param adLocation
     *            広告設置場所
     * @param webViewListener
     *            表示完了リスナ
     */
    public static void openInterstitial(final Activity activity, final String adLocation,
            final ValdelixWebViewListener webViewListener) {

        // As in openAdArea, an unsupported version returns with no listener callback.
        if (!Utils.isSupportedAndroidVersion()) {
            return;
        }
        if (!Utils.initCheck(null, webViewListener)) {
            return;
        }
        coreInstance.openInterstitial(activity, adLocation, 
            50, webViewListener);
    }

    /**
     * アプリリストの状況を取得する
     * 
     * @param handler
     *            結果取得用ハンドラ
     */
    public static void getAppListStatus(final ValdelixNetworkHandler handler) {

        if (!Utils.initCheck(handler, null)) {
            return;
        }

        // getAdStatus repeats the same initCheck, so on success the check runs twice. A failure is
        // reported once, because this method returns first.
        getAdStatus(ValdelixConsts.AdModel.LIST, handler);
    }
    
    
    /**
     * 広告の状況を取得する
     * 
     * @param model
     *            広告モデル
     * 
     * @param handler
     *            結果取得用ハンドラ
     */
    public static void getAdStatus(final ValdelixConsts.AdModel model, ValdelixNetworkHandler handler) {

        if (!Utils.initCheck(handler, null)) {
          return;
        }
      
        coreInstance.getAdStatus(model, handler);
    }

    /**
     * 広告状況キャッシュをクリアする
     */
    public static void clearAdStatusCache() {

        // Does nothing when the SDK is not initialized, and the caller gets no signal.
        if ( !Utils.initCheck(null, null) ) {
          return;
        }
      
        coreInstance.clearAdStatusCache();
    }
    
    
    /**
     * アプリがインストールされているかを調べる
     * 
     * @param packageName
     *            パッケージ名
     * @return アプリがインストールされている場合はtrueを、それ以外の場合はfalseを返す
     */
    public static boolean isInstalledAppli(String packageName) {

        // Returns false when the SDK is not initialized, so callers cannot tell that case apart
        // from the app not being installed.
        if ( !Utils.initCheck(null, null) ) {
          return false;
        }
      
        return coreInstance.isInstalledAppli(packageName);
    }
    
    
    /**
     * 未読プログラムの個数の状況を取得する
     * 
     * @param model
     *            広告モデル
     * @param rid
     *            広告設置場所
     * @param handler
     *            結果取得用ハンドラ (ハンドラに未読個数を返す)
     */
    public static void getUnreadCount(ValdelixConsts.AdModel model, String rid, final ValdelixNetworkHandler handler) {
        // A failure goes to the handler that would otherwise receive the unread count.
        if (!Utils.initCheck(handler, null)) {
          return;
        }
      
        coreInstance.getUnreadCount(model, rid, handler);
    }

}
