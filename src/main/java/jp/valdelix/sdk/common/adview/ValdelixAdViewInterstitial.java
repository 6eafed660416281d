/*
 * Shows an interstitial ad over the activity's content view. open checks initialization and the
 * activity, then posts openMain to the UI thread. openMain adds a full-size dimmed layer that
 * closes the ad on a tap or a back-key release, and saves the requested orientation before locking
 * the screen to the current one. It then scales a fixed design-size window to fit the content area
 * and passes the centered margins to openAdArea. Closing, orientation saving and failure callbacks
 * go through the ValdelixAdViewCore base class.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

public class ValdelixAdViewInterstitial extends ValdelixAdViewCore {
	/**
	 * Design sizes of the ad window in portrait (P) and landscape (L). openMain scales them
	 * uniformly to the usable area, so their width-to-height ratio sets the window's shape.
	 */
	private static final int INTERSTITIAL_P_WINDOW_WIDTH_ORIGIN = 608;
	private static final int INTERSTITIAL_P_WINDOW_HEIGHT_ORIGIN = 844;
	private static final int INTERSTITIAL_L_WINDOW_WIDTH_ORIGIN = 784;
	private static final int INTERSTITIAL_L_WINDOW_HEIGHT_ORIGIN = 632;
	/**
	 * Portrait reserves horizontal margins only and landscape vertical margins only; openMain
	 * subtracts them from the parent size before scaling.
	 */
	private static final int INTERSTITIAL_P_WINDOW_MARGIN_LEFT = 24;
	private static final int INTERSTITIAL_P_WINDOW_MARGIN_RIGHT = 8;
	private static final int INTERSTITIAL_L_WINDOW_MARGIN_TOP = 4;
	private static final int INTERSTITIAL_L_WINDOW_MARGIN_BOTTOM = 4;

	public ValdelixAdViewInterstitial(Activity activity, final ValdelixConstsForSDK.SdkType sdkType, final ValdelixWebViewListener webViewListener) {
		super(activity, sdkType, webViewListener);
		super.setCloseOnBackKey(true);
		super.setIsFullScreen(true);
	}

	public void open(final int alpha, final String adLocation) {
		// 初期化されていない場合、エラーを返す
		if (!Utils.initCheck(null, _webViewListener)) {
			return;
		}
		// A null activity is reported as a parameter error through callBackOnFailedOpen, and no
		// view is created.
		if (_activity == null) {
			callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
		}
		else {
			// View changes must run on the UI thread, so the layout work is posted there and open
			// returns at once.
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					openMain(alpha, adLocation);
				}
			});
		}
	}

	public void openMain(int alpha, final String adLocation) {
		// Main Area
		ViewGroup parent = (ViewGroup)_activity.findViewById(android.R.id.content);

		// Background
		if (alpha < 0) { alpha = 0; }
		if (alpha > 100) { alpha = 100; }
		// alpha is a transparency percentage, clamped to 0..100 and then inverted: 0 gives an
		// opaque layer (255) and 100 a fully clear one. For example, 30 gives (int)(255*70/100) =
		// 178.
		alpha = (int)(255.0 * (100.0 - alpha) / 100.0);
		RelativeLayout bg = new RelativeLayout(_activity);
		bg.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
		// A tap anywhere on the background closes the ad.
		bg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtils.debug("### Interstitial: closed by click");
				_thisInstance.close();
			}
		});
		bg.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the back-key release closes the ad, but returning true consumes every key
				// event, so no key reaches the views behind.
				if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
					LogUtils.debug("### Interstitial: closed by back-key");
					_thisInstance.close();
				}
				return true;
			}
		});
		parent.addView(bg, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		bg.setVisibility(View.VISIBLE);
		bg.setFocusable(true);
		bg.setFocusableInTouchMode(true);
		// The key listener only gets keys while the layer has focus, so a touch-mode request is
		// tried if the plain request fails.
		boolean bFocus = bg.requestFocus();
		if (! bFocus) {
			bg.requestFocusFromTouch();
		}

		// Rect
		Configuration config = _activity.getResources().getConfiguration();
		int rotate;
		int reqw;
		int reqh;
		Rect reqm;
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            rotate = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            reqw = INTERSTITIAL_P_WINDOW_WIDTH_ORIGIN;
            reqh = INTERSTITIAL_P_WINDOW_HEIGHT_ORIGIN;
            reqm = new Rect(
            		INTERSTITIAL_P_WINDOW_MARGIN_LEFT,
            		0,
            		INTERSTITIAL_P_WINDOW_MARGIN_RIGHT,
            		0);
		}
		else {
            rotate = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            reqw = INTERSTITIAL_L_WINDOW_WIDTH_ORIGIN;
            reqh = INTERSTITIAL_L_WINDOW_HEIGHT_ORIGIN;
            reqm = new Rect(
            		0,
            		INTERSTITIAL_L_WINDOW_MARGIN_TOP,
            		0,
            		INTERSTITIAL_L_WINDOW_MARGIN_BOTTOM);
		}
        // The old requested orientation is saved before being overwritten. The lock keeps the
        // screen in the orientation the rectangle below is computed for.
        saveOrientation(_activity.getRequestedOrientation());
        _activity.setRequestedOrientation(rotate);

        int Rwidth = parent.getWidth() - (reqm.left + reqm.right);  // 有効幅
		int Rheight = parent.getHeight() - (reqm.top + reqm.bottom); // 有効高さ
		double rw = Rwidth / (reqw * 1.0);
		double rh = Rheight / (reqh * 1.0);
		// Both axes use the smaller scale so the window fits while keeping its aspect ratio. On a
		// 1080x1920 portrait content view: Rwidth = 1048, Rheight = 1920, rw ≈ 1.724 and rh ≈
		// 2.275, so both become 1.724.
		if (rw < rh) { rh = rw; }
		else { rw = rh; }
		
		// Leftover space after scaling; h uses rw, which equals rh after the step above. In the
		// example, w is about 0 and h = 1920 - (int)(844*1.724) = 466.
		int w = Rwidth - (int)(reqw * rw);  // 表示領域の余白幅
		int h = Rheight - (int)(reqh * rw);  // 表示領域の余白高さ
		// Each side gets its margin plus half the leftover, which centers the window. The values
		// are margins from each edge, not coordinates; in the example, top = bottom = 233, left is
		// about 24 and right is about 8.
		Rect r = new Rect(
				reqm.left + w / 2,
				reqm.top + h / 2,
				reqm.right + w / 2,
				reqm.bottom + h / 2);

		// AdView
		openAdArea(bg, r, ValdelixConsts.AdModel.INTERSTITIAL, adLocation, ValdelixConsts.AdVerticalAlign.TOP);
	}
}
