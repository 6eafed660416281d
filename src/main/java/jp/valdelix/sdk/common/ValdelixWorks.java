package jp.valdelix.sdk.common;

import android.content.SharedPreferences;

/**
 * SDKごとのプリファレンス操作とリクエストコードの設定
 */
public class ValdelixWorks {

	/** 画面表示に使うリクエストコード（範囲） */
	private static int requestCodeMin = 0;
	private static int requestCodeMax = 0;

	private SharedPreferences sharedPreferences = null;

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
		return (requestCodeMin == 0 && requestCodeMax == 0) || (requestCodeMin <= _rcode && _rcode <= requestCodeMax);
	}

	public void setSharedPreferences(SharedPreferences _sharedPreferences) {
		sharedPreferences = _sharedPreferences;
	}

	public SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}

	/**
	 * @return 値、ない場合（初期化前を含む）は null
	 */
	public String getSharedPrefs(String key) {
		if (sharedPreferences == null) {
			return null;
		}
		return sharedPreferences.getString(key, null);
	}

	public void putSharedPrefs(String key, String value) {
		if (sharedPreferences != null) {
			sharedPreferences.edit().putString(key, value).commit();
		}
	}

	public void putSharedPrefs(String key, Boolean value) {
		if (sharedPreferences != null) {
			sharedPreferences.edit().putBoolean(key, value).commit();
		}
	}

	public void delSharedPrefs(String key) {
		if (sharedPreferences != null) {
			sharedPreferences.edit().remove(key).commit();
		}
	}
}
