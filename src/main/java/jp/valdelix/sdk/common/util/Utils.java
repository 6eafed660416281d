/*
 * Collects static helpers that the SDK uses. They cover checks on Android version and SDK
 * initialization that report failures to a handler or listener, boolean storage in the SDK's
 * private shared preferences, package and storage lookups, date and time formatting, SHA-256 hex
 * hashing and random impression IDs. Several helpers take the application context from
 * ValdelixSettings, and they give false, empty or null results while no context is set.
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

public class Utils {

	/**
	 * 外部記録デバイスが使用可能かどうかを調べる
	 * 
	 * @return true = 使用可能、false = 使用不可
	 */
	public static boolean canUseExternalStorage() {
		// 外部記録デバイスの状態を取得
		String state = Environment.getExternalStorageState();
		// マウントされていれば使用可能
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * アプリがインストールされているかを確認する。
	 * 
	 * @param packageName
	 *            パッケージ名。
	 * @return アプリがインストール済みならtrue。インストールされていないか、パッケージ名が不明ならばfalse。
	 */
	public static boolean isInstalledAppli(final String packageName) {
		boolean installed = false;

		if (packageName != null) {
			// Any exception, including a missing package or an unset context, leaves installed
			// false. Only the success of getPackageInfo matters; its returned info is discarded.
			try {
				final PackageManager pm = ValdelixSettings.getContext()
						.getPackageManager();
				pm.getPackageInfo(packageName,
						PackageManager.GET_META_DATA);
				installed = true;
			} catch (final Exception exception) {
			}
		}

		return installed;
	}

	/**
	 * 外部ストレージ上のパッケージ名のディレクトリを取得する
	 * 
	 * @param pkg
	 *            パッケージ名
	 * @return パッケージ名を含むディレクトリ
	 */
	public static File getExternalStorageDirectoryHandle(final String pkg) {
		return new File(Environment.getExternalStorageDirectory(), pkg);
	}

	/**
	 * アプリバージョンを取得します。
	 * 
	 * @return アプリバージョン
	 */
	public static String getAppVersion() {
		return getAppVersion(ValdelixSettings.getContext());
	}

	/**
	 * アプリバージョンを取得します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @return アプリバージョン
	 */
	public static String getAppVersion(final Context context) {
		// Stays empty when the context is null or the package lookup fails.
		String version = "";
		if (context != null) {
			final PackageManager manager = context.getPackageManager();
			try {
				// versionCode is an int, so a code of 12 becomes "12"; versionName is not used.
				final PackageInfo info = manager.getPackageInfo(
						context.getPackageName(), PackageManager.GET_ACTIVITIES);
				// ここではバージョンコードを使う
				version = String.valueOf(info.versionCode);
			} catch (final PackageManager.NameNotFoundException e) {
				LogUtils.printStackTrace(e);
			}
		}
		return version;
	}

	/**
	 * 現在のAndroidバージョンがサポート対象であることをチェックする
	 * 
	 * @return サポート可能な場合はtrue、サポート対象外の場合false
	 */
	public static boolean isSupportedAndroidVersion() {
		// FROYO itself counts as supported here, whereas GoogleAdvertisingId skips the ad ID fetch
		// on FROYO.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			return true;
		}
		return false;
	}

	/**
	 * SDKの初期化状況をチェックする
	 * 
	 * @return 初期化済みの場合はtrue、未初期化の場合false
	 */
	public static boolean isSDKInitialized() {
		return ValdelixSettings.isInitialized();
	}

	/**
	 * 対応バージョンであり、UDIDが取得できているかをチェックする
	 * 
	 * @param handler
	 *            完了ハンドラ
	 * @return 使用可能な場合はtrue、それ以外はfalse
	 */
	public static boolean initCheckSDK(final ValdelixNetworkHandler handler) {
		// The version check comes first, so on an old device only the version error is sent, even
		// if the UDID is also missing.
		if (!isSupportedAndroidVersion()) {
			// SDK version 8 対応 に対して サポートしない
			ValdelixNetworkHandler
					.sendFailure(
							handler,
							ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED);
		} else if (ValdelixSettings.getUdid() == null) {
			// UDID取得失敗時は初期化に失敗する
			LogUtils.debug("##### initCheckSDK failed (no UDID).");
			ValdelixNetworkHandler
					.sendFailure(
							handler,
							ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE);
		} else {
			return true;
		}

		return false;
	}

	/**
	 * 初期化が行われているかのチェックを行う
	 * 
	 * @param handler
	 *            完了ハンドラ
	 * @return true=初期化済み , false=未初期化
	 */

	public static boolean initCheck(final ValdelixNetworkHandler handler,
			final ValdelixWebViewListener listener) {
		// Unlike initCheckSDK, this tests ValdelixSettings.isInitialized rather than the UDID. It
		// also reports each failure to the listener as a ValdelixException with the same error
		// code that was sent to the handler.
		if (!isSupportedAndroidVersion()) {
			// SDK version 8 対応 に対して サポートしない
			ValdelixNetworkHandler
					.sendFailure(
							handler,
							ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED);
			if (listener != null) {
				listener.OnFailedOpen(new ValdelixException(
						ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
		} else if (!isSDKInitialized()) {
			ValdelixNetworkHandler
					.sendFailure(
							handler,
							ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE);
			if (listener != null) {
				listener.OnFailedOpen(new ValdelixException(
						ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			}
		} else {
			return true;
		}

		return false;
	}

	/**
	 * SDK共通のプリファレンスを取得する
	 * 
	 * @return 共通プリファレンス
	 */
	public static SharedPreferences getSDKSharedPreferences(final ValdelixConstsForSDK.SdkType type) {
		// Returns null while no context is set, and the preference helpers below treat null as a
		// silent no-op or a false result.
		if (ValdelixSettings.getContext() == null) {
			return null;
		} else {
			// MODE_PRIVATE keeps the file to this app. Each SdkType gets its own file named by its
			// type name, while the helpers below always use SDK_VALDELIX.
			return ValdelixSettings.getContext().getSharedPreferences(
					type.getTypeName(), Context.MODE_PRIVATE);
		}
	}

	/**
	 * Boolean値をプリファレンスに格納する
	 * 
	 * @param key
	 *            キー文字列
	 * @param value
	 *            値
	 */
	public static void setSharedPreferenceDataBool(final String key,
			final boolean value) {
		final SharedPreferences prefs = getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean(key, value);
				// commit writes synchronously and blocks the calling thread until the write
				// finishes.
				editor.commit();
			}
		}
	}

	/**
	 * Boolean値をプリファレンスから取得する
	 * 
	 * @param key
	 *            キー文字列
	 * @return 値。キーが存在しない場合は falseを返す。
	 */
	public static boolean getSharedPreferenceDataBool(final String key) {
		final SharedPreferences prefs = getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
		if (prefs != null) {
			// If a key was stored as another type, getBoolean throws ClassCastException instead of
			// returning the default.
			return prefs.getBoolean(key, false);
		}

		return false;
	}

	/**
	 * プリファレンスからキーデータを削除する
	 * 
	 * @param key
	 *            キー文字列
	 */
	public static void removeSharedPreferenceData(final String key) {
		final SharedPreferences prefs = getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.remove(key);
				editor.commit();
			}
		}
	}

	/**
	 * 日付文字列を取得する
	 * 
	 * @return 日付文字列
	 */
	public static String getDateString() {
		// Formats the current moment in the device's default time zone and locale, giving a
		// 10-character string.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(Calendar.getInstance().getTime());
	}

	/**
	 * 時刻文字列を取得する
	 * 
	 * @return 時刻文字列
	 */
	public static String getTimeString() {
		return getTimeStringMills(false);
	}

	/**
	 * 時刻文字列をミリ秒を含む設定で取得する
	 * 
	 * @return 時刻文字列
	 */
	public static String getTimeStringMills(final boolean _isNeedMills) {
		String pattern;
		if (_isNeedMills) {
			// With milliseconds the result has 12 characters, e.g. 09:05:03.007; without them it
			// has 8, e.g. 09:05:03.
			pattern = "HH:mm:ss.SSS";
		} else {
			pattern = "HH:mm:ss";
		}
		final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(Calendar.getInstance().getTime());
	}

	/**
	 * バイトデータを表示する16進数文字に変換する
	 * 
	 * @param b
	 *            バイトデータ
	 * @return 16進数文字
	 */
	public static String toHexString(final byte b) {
		// Masking with 15 after the shift drops the sign extension of negative bytes. For b = -1
		// both nibbles are 15, giving "FF"; for b = 0x3C, hi = 3 and lo = 12, giving "3C".
		final int lo = b & 15;
		final int hi = (b >> 4) & 15;

		final char cs[] = { "0123456789ABCDEF".charAt(hi),
				"0123456789ABCDEF".charAt(lo) };
		return new String(cs);
	}

	private final static String ALGO_USING = "SHA-256";
	private final static String ALGO_SHA256 = "SHA-256";

	/**
	 * SHA-256でHash値をを生成する
	 * 
	 * @param str
	 *            文字列
	 * @return Hash値
	 */
	public static String getHashSHA256(final String str) {
		return getHashString(str, ALGO_SHA256);
	}

	/**
	 * 指定する文字列に対して、アルゴリズムに従ってハッシュ値を計算する
	 * 
	 * @param str
	 *            文字列
	 * @param strAlgo
	 *            アルゴリズム名 SHA-256 または SHA-384 または SHA-512
	 * 
	 * @return 算出したハッシュ値（16進数表記）
	 */
	private static String getHashString(final String str, final String strAlgo) {

		String ret = null;
		// Any exception, such as an unknown algorithm name or a null str, makes the method return
		// null instead of throwing.
		try {
			// ハッシュ生成処理
			final MessageDigest md = MessageDigest.getInstance(strAlgo);
			md.update(str.getBytes(Charset.forName("UTF-8")));
			final byte[] bs = md.digest();
			// 結果をStringで受け取る
			ret = bytesToHex(bs);

		} catch (final Exception e) {
		}
		return ret;
	}

	/**
	 * Unlike toHexString, this emits lowercase digits. A 32-byte SHA-256 digest yields 64
	 * characters.
	 */
	private static String bytesToHex(final byte[] b) {
		final StringBuffer buf = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// & 0xFF turns a negative byte into 0 to 255 (for example -1 becomes 255).
			// Integer.toHexString gives a single digit below 16, so a zero is prepended: 0x0A
			// becomes "0a" and 0xFF stays "ff".
			int d = b[i] & 0xFF;
			if (d < 16) {
				buf.append("0");
			}
			buf.append(Integer.toHexString(d));
		}
		return buf.toString();
	}
	
	
	/**
	 * TypeNameからTypeを取得する
	 * 
	 * @param sdkname
	 *            タイプ名
	 * @return 取得されたType
	 */
	public static ValdelixConstsForSDK.SdkType getSdkType(String sdkname) {

		// Linear search over the enum constants. A name that matches none yields SDK_UNKNOWN
		// rather than null.
		for (ValdelixConstsForSDK.SdkType type : ValdelixConstsForSDK.SdkType.values()) {
			if (type.getTypeName().equals(sdkname)) {
				return type;
			}
		}
		return ValdelixConstsForSDK.SdkType.SDK_UNKNOWN;
	}

	/**
	 * 広告表示ごとの一意なインプレッションIDを生成する
	 * 
	 * @return インプレッションID
	 */
	public static String getImpressionId() {
		// Each call returns a new random (version 4) UUID in its 36-character hyphenated form.
		return UUID.randomUUID().toString();
	}

}
