/*
 * Shows an ad of a caller-chosen model inside a full-size black layer, placed over a given parent
 * or else over the activity's content view. The layer's opacity is a percentage. open checks
 * initialization and the activity, then posts openMain to the UI thread, which adds the layer and
 * hands the caller's rectangle and vertical alignment to openAdArea.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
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

public class ValdelixAdViewScreen extends ValdelixAdViewCore {

	public ValdelixAdViewScreen(Activity activity, final ValdelixConstsForSDK.SdkType sdkType, final ValdelixWebViewListener webViewListener) {
		super(activity, sdkType, webViewListener);
		super.setCloseOnBackKey(true);
		super.setIsFullScreen(true);
	}

	public void open(final ViewGroup parent, final Rect r, final ValdelixConsts.AdModel adModel, final String adLocation,
						final ValdelixConsts.AdVerticalAlign vAlign, final int alpha) {
		// 初期化されていない場合、エラーを返す
		if (!Utils.initCheck(null, _webViewListener)) {
			return;
		}
		if (_activity == null) {
			// A null activity is reported as a parameter error, and nothing is shown.
			callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
		}
		else {
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					openMain(parent, r, adModel, adLocation, vAlign, alpha);
				}
			});
		}
	}

	public void openMain(ViewGroup parent, final Rect r, final ValdelixConsts.AdModel adModel, final String adLocation,
							final ValdelixConsts.AdVerticalAlign vAlign, int alpha) {
		// Main Area
		if (parent == null) {
			// A null parent falls back to the activity's content view.
			parent = (ViewGroup)_activity.findViewById(android.R.id.content);
		}

		// Background
		if (alpha > 100) { alpha = 100; }
		if (alpha < 0) { alpha = 0; }
		// Unlike the interstitial, alpha here is opacity: 0 is clear and 100 is opaque. For
		// example, 40 gives 255*40/100 = 102; multiplying first keeps integer precision.
		alpha = (255 * alpha / 100);
		RelativeLayout bg = new RelativeLayout(_activity);
		bg.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
		// There is no click listener, so taps on the background do not close this ad.
		bg.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
					LogUtils.debug("### ValdelixAdViewAdScreen: closed by back-key");
					_thisInstance.close();
				}
				// Only back-key events are consumed (both down and up), so other keys pass on to
				// the views behind.
				return KeyEvent.KEYCODE_BACK == keyCode;
			}
		});
		parent.addView(bg, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		bg.setVisibility(View.VISIBLE);
		bg.setFocusable(true);
		bg.setFocusableInTouchMode(true);
		// Focus lets the key listener receive the back key; a touch-mode request is tried if the
		// plain request fails.
		boolean bFocus = bg.requestFocus();
		if (! bFocus) {
			bg.requestFocusFromTouch();
		}

		// AdView
		openAdArea(bg, r, adModel, adLocation, vAlign);
	}
}
