/*
 * Shows an ad inside an existing screen rather than full screen. The view is built with back-key
 * closing and full-screen mode off. open checks initialization and the activity, then, on the UI
 * thread, wraps the ad in a new full-size RelativeLayout placed under the given parent or the
 * activity's content view, and hands that layout to openAdArea.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.util.Utils;

public class ValdelixAdViewArea extends ValdelixAdViewCore {
    
    public ValdelixAdViewArea(Activity activity, SdkType sdkType, ValdelixWebViewListener viewListener) {
        super(activity, sdkType, viewListener);
        
        // With back-key closing off, a back key up is not consumed by the ad. Because the view is
        // not full screen, bringAdViewToFront does nothing for it.
        this.setCloseOnBackKey(false);
        this.setIsFullScreen(false);
    }
    
    public void open(final ViewGroup parent, final Rect r, AdModel adModel, final String adLocation, final AdVerticalAlign vAlign) {
        // When initCheck fails, nothing is opened and this method makes no failure callback of its
        // own.
        if (Utils.initCheck(null, _webViewListener)) {
            if (_activity == null) {
                callBackOnFailedOpen( new ValdelixException( ErrorCode.VALDELIX_PARAMETER_ERROR ));
            } else {
                _activity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        openMain(parent, r, adModel, adLocation, vAlign);
                    }
                });
            }
        }
    }
    
    private void openMain(final ViewGroup parent, final Rect r, AdModel adModel, final String adLocation, final AdVerticalAlign vAlign) {
        final int MP = LayoutParams.MATCH_PARENT;
        
        ViewGroup p = parent;
        if ( p == null ) {
            // A null parent falls back to the activity's root content view.
            p = (ViewGroup)_activity.findViewById(android.R.id.content);
        }
        // bg becomes the ad view's parent, so closeWithoutCallback later removes bg from p, taking
        // the ad and its spinner layer with it.
        final RelativeLayout bg = new RelativeLayout(_activity);
        p.addView(bg, new RelativeLayout.LayoutParams(MP,MP));
        openAdArea(bg, r, adModel, adLocation, vAlign);
    }
}
