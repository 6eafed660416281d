/*
 * Creates, stores and reads this app's UDID, a random UUID kept encrypted in private preferences
 * named for the SDK_VALDELIX type, so every SDK type in the app shares it. createUdid needs the
 * context in ValdelixSettings. It reuses any UDID it can decrypt, otherwise creates and saves a
 * new one, then publishes it to ValdelixSettings and the handler. loadUdid takes a context
 * directly, so ValdelixProvider can call it. getUdidfromContentProvider reads another app's UDID
 * through that app's provider.
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.util.UUID;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

/**
 * UDIDの発行・保存・取得
 */
public class Udid {

	private static final String udidEncKey = "udid0519";
	/**
	 * The preference key name is itself ciphertext, and it comes out the same on every run because
	 * the encryption is deterministic.
	 */
	private static final String udidPrefKey = EncryptionUtils.encryptAES128(udidEncKey, "udid");

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX.getTypeName(), Context.MODE_PRIVATE);
	}

	/**
	 * 保存済みのUDIDを読み込む
	 *
	 * @return UDID、未発行の場合は null
	 */
	public static String loadUdid(Context context) {
		String enc = getPrefs(context).getString(udidPrefKey, null);
		// When nothing is stored, null goes in and null comes back. A stored value that won't
		// decrypt also reads as null, so createUdid replaces it.
		return EncryptionUtils.decryptAES128(udidEncKey, enc);
	}

	/**
	 * 保存済みのUDIDを読み込むか新たに発行して保存し、handler に渡す
	 */
	public static synchronized void createUdid(ValdelixNetworkHandler handler) {
		Context context = ValdelixSettings.getContext();
		if (context == null) {
			ValdelixNetworkHandler.sendFailure(handler, ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE);
			return;
		}
		String udid = loadUdid(context);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			// The UDID is saved before it is published, so a later loadUdid, including the
			// provider's, returns this same value.
			getPrefs(context).edit().putString(udidPrefKey, EncryptionUtils.encryptAES128(udidEncKey, udid)).commit();
			LogUtils.debug("##### udid created: " + udid);
		}
		ValdelixSettings.setUdid(udid);
		ValdelixNetworkHandler.sendSuccess(handler, udid);
	}

	/**
	 * 他のアプリの ValdelixProvider からそのアプリのUDIDを取得する
	 *
	 * @return UDID、取得できない場合は null
	 */
	public static String getUdidfromContentProvider(String appliId) {
		Cursor cursor = null;
		try {
			// The authority is the fixed prefix plus the app id, the same form ValdelixProvider is
			// reached by.
			Uri uri = Uri.parse("content://jp.valdelix.sdk.provider." + appliId);
			// A null context makes this throw, which is caught and ends in a null result.
			cursor = ValdelixSettings.getContext().getContentResolver().query(uri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				// Only the first row is read.
				return cursor.getString(cursor.getColumnIndex("udid"));
			}
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
