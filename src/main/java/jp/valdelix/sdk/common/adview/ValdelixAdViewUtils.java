/*
 * Keeps a static registry of ad views, one Stack per SDK type. Callers can push, pop, remove,
 * search by instance or exact class, and list every view across all types. bringAdViewToFront
 * scans that list for the first full-screen view and posts its bring-to-front call to the main
 * looper.
 */
package jp.valdelix.sdk.common.adview;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;

public class ValdelixAdViewUtils {
	// SDK種別ごとに開いているWebViewをStackで保持する
	private static Map<ValdelixConstsForSDK.SdkType, Stack<ValdelixAdViewCore>> adViewStackHash = new HashMap<ValdelixConstsForSDK.SdkType, Stack<ValdelixAdViewCore>>();

	/**
	 * 現在開いているWebViewを積み上げる
	 */
	public static void adViewStackPush(final ValdelixConstsForSDK.SdkType sdkType, final ValdelixAdViewCore adView) {
		// A stack is created on the first push for a type; put stores it, and for an existing
		// stack it rewrites the same reference.
		Stack<ValdelixAdViewCore> adViewStack = adViewStackHash.get(sdkType);
		if (adViewStack == null) {
			adViewStack = new Stack<ValdelixAdViewCore>();
		}
		adViewStack.push(adView);
		adViewStackHash.put(sdkType, adViewStack);
	}
	/**
	 * 現在開いているWebViewを取り出す
	 */
	public static ValdelixAdViewCore adViewStackPop(final ValdelixConstsForSDK.SdkType sdkType) {
		ValdelixAdViewCore adView = null;
		try {
			Stack<ValdelixAdViewCore> adViewStack = adViewStackHash.get(sdkType);
			if (adViewStack == null) {
				adView = null;
			}
			else {
				// pop on an empty stack throws EmptyStackException, which the catch turns into
				// null, the same result as an unknown type.
				adView = adViewStack.pop();
			}
		}
		catch (Exception ee) {}
		return adView;
	}
	/**
	 * 指定したWebViewをStackから取り除く
	 */
	public static void adViewStackRemove(final ValdelixConstsForSDK.SdkType sdkType, final ValdelixAdViewCore adView) {
		Stack<ValdelixAdViewCore> adViewStack = adViewStackHash.get(sdkType);
		if (adViewStack != null) {
			adViewStack.remove(adView);
			adViewStackHash.put(sdkType, adViewStack);
		}
	}
	/**
	 * 現在開いているWebViewを検索する
	 */
	public static ValdelixAdViewCore adViewStackSearch(final ValdelixConstsForSDK.SdkType sdkType, final ValdelixAdViewCore adView) {
		Stack<ValdelixAdViewCore> adViewStack = adViewStackHash.get(sdkType);
		if (adViewStack == null) {
			return null;
		}
		// search matches by equals and returns -1 when the view is absent.
		if (adViewStack.search(adView) < 0) {
			return null;
		}
		return adView;
	}
	public static ValdelixAdViewCore adViewStackSearch(final ValdelixConstsForSDK.SdkType sdkType, final Class<? extends ValdelixAdViewCore> adViewClass) {
		Stack<ValdelixAdViewCore> adViewStack = adViewStackHash.get(sdkType);
		if (adViewStack != null) {
			for (ValdelixAdViewCore adViewC : adViewStack) {
				// Only an exact class match counts, not subclasses. Stack iteration runs bottom to
				// top, so the earliest pushed match is returned.
				if (adViewC.getClass() == adViewClass) {
					return adViewC;
				}
			}
		}
		return null;
	}
	/**
	 * 現在開いているWebView一覧
	 */
	public static List<ValdelixAdViewCore> getAllAdViewStack() {
		List<ValdelixAdViewCore> adViewList = new ArrayList<ValdelixAdViewCore>();
		// Views are ordered by HashMap iteration over types, then bottom to top within each stack.
		for (Stack<ValdelixAdViewCore> adViewStack : adViewStackHash.values()) {
			adViewList.addAll(adViewStack);
		}
		return adViewList;
	}
	/**
	 * フルスクリーンWebViewがあった場合に最前面に移動させる
	 */
	public static void bringAdViewToFront() {
		List<ValdelixAdViewCore> adViewList = ValdelixAdViewUtils.getAllAdViewStack();
		for (ValdelixAdViewCore adView : adViewList) {
			// Only the first full-screen view found is handled, on the main thread; the loop stops
			// after posting.
			if (adView.isFullScreen()) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						adView.bringAdViewToFront();
					}
				});
				break;
			}
		}
	}
}
