/*
 * Holds the request code range shared by every SDK, and, for each instance, where its preferences
 * come from. isRequestCode decides which activity results ValdelixCore.handleActivityResult
 * handles. The get, put and delete helpers all go through getSharedPreferences. They do nothing,
 * or return null, while no preferences are available.
 */
package jp.valdelix.sdk.common;

import android.content.SharedPreferences;

import jp.valdelix.sdk.common.util.Utils;

/**
 * SDKごとのプリファレンス操作とリクエストコードの設定
 */
public class ValdelixWorks {

	/** 画面表示に使うリクエストコード（範囲） */
	private static int requestCodeMin = 0;
	/**
	 * Together with requestCodeMin, a pair of 0 and 0 means no range is set.
	 */
	private static int requestCodeMax = 0;

	private SharedPreferences sharedPreferences = null;

	/** 設定されていれば、使うたびにこのSDK種別のプリファレンスを取得する（初期化前に生成されたインスタンス用） */
	private ValdelixConstsForSDK.SdkType sdkType = null;

	/**
	 * A single code is a range of one, so setRequestCode(0) resets to handling every code.
	 */
	public static void setRequestCode(int _rcode) {
		setRequestCodeRange(_rcode, _rcode);
	}

	public static void setRequestCodeRange(int _rmin, int _rmax) {
		requestCodeMin = _rmin;
		requestCodeMax = _rmax;
	}

	/**
	 * SDKが使うリクエストコードかどうか（範囲の設定がなければすべて）
	 */
	public static boolean isRequestCode(int _rcode) {
		// Example: range 100..110 accepts 105 and rejects 99. The default 0..0 accepts any code.
		return (requestCodeMin == 0 && requestCodeMax == 0) || (requestCodeMin <= _rcode && _rcode <= requestCodeMax);
	}

	public void setSharedPreferences(SharedPreferences _sharedPreferences) {
		sharedPreferences = _sharedPreferences;
	}

	public void setSdkType(ValdelixConstsForSDK.SdkType _sdkType) {
		sdkType = _sdkType;
	}

	public SharedPreferences getSharedPreferences() {
		// A set SDK type takes precedence and is looked up on every call. The stored instance is
		// used only when no type is set.
		return (sdkType != null) ? Utils.getSDKSharedPreferences(sdkType) : sharedPreferences;
	}

	/**
	 * @return 値、ない場合（初期化前を含む）は null
	 */
	public String getSharedPrefs(String key) {
		SharedPreferences prefs = getSharedPreferences();
		return (prefs == null) ? null : prefs.getString(key, null);
	}

	public void putSharedPrefs(String key, String value) {
		SharedPreferences prefs = getSharedPreferences();
		if (prefs != null) {
			// commit writes synchronously before returning.
			prefs.edit().putString(key, value).commit();
		}
	}

	/**
	 * A null Boolean throws NullPointerException when it is unboxed for putBoolean.
	 */
	public void putSharedPrefs(String key, Boolean value) {
		SharedPreferences prefs = getSharedPreferences();
		if (prefs != null) {
			prefs.edit().putBoolean(key, value).commit();
		}
	}

	public void delSharedPrefs(String key) {
		SharedPreferences prefs = getSharedPreferences();
		if (prefs != null) {
			prefs.edit().remove(key).commit();
		}
	}
}
