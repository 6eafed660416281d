/*
 * Stores and reads referral data as a two-line UTF-8 text file on external storage, one file per
 * category ID, in a directory named for the SDK type's package. writeAdId takes the target's
 * category as an argument. getAdId and deleteAdId use this app's own category from
 * ValdelixSettings, so ValdelixCore.getCategoryIdandCountryId must have stored it first.
 */
package jp.valdelix.sdk.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

/**
 * タップされた広告の送客元情報（ad_id_from, ad_type）を、インストールされたアプリが読める外部ストレージに保存する。
 * ファイルはSDKのパッケージ名のディレクトリに、送客先アプリのカテゴリIDの名前で置く。
 */
public class Adid {

	private ValdelixConstsForSDK.SdkType _sdkType;

	public Adid(ValdelixConstsForSDK.SdkType sdkType) {
		_sdkType = sdkType;
	}

	private File getAdIdFile(String categoryId) {
		// Example: category c-lk1-to gives the file adid_c-lk1-to inside the package's directory.
		return new File(Utils.getExternalStorageDirectoryHandle(_sdkType.getPackageName()), "adid_" + categoryId);
	}

	/**
	 * 送客元情報を保存する
	 */
	public void writeAdId(String adIdFrom, String countryCode, String categoryId, String adType) {
		// Without usable external storage nothing is written, and the caller is not told.
		if (!Utils.canUseExternalStorage()) {
			LogUtils.debug("##### writeAdId: external storage not available");
			return;
		}
		try {
			File file = getAdIdFile(categoryId);
			// Creates the package directory if needed. The result of mkdirs is not checked, so a
			// failure shows up as an exception from the stream and is only logged.
			file.getParentFile().mkdirs();
			try (Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
				// Line one holds adIdFrom and line two adType, each ending in a newline. A null
				// adType writes an empty second line.
				w.write(adIdFrom + "\n" + (adType == null ? "" : adType) + "\n");
			}
			LogUtils.debug("##### writeAdId: " + file.getPath());
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 * 自アプリ宛ての送客元情報を取得し、String[]{ad_id_from, ad_type} または null を handler に渡す
	 */
	public void getAdId(ValdelixNetworkHandler handler) {
		String[] adid = null;
		File file = getAdIdFile(ValdelixSettings.getCategoryId());
		// canRead is false for a missing file, so absent data skips the read.
		if (Utils.canUseExternalStorage() && file.canRead()) {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
				String adIdFrom = r.readLine();
				String adType = r.readLine();
				// An empty or missing first line counts as no data. adType can be empty, or null
				// when the file holds only one line.
				if (adIdFrom != null && adIdFrom.length() > 0) {
					adid = new String[] { adIdFrom, adType };
				}
			} catch (Exception e) {
				LogUtils.printStackTrace(e);
			}
		}
		// Reports success in every case, with null when nothing usable was found or reading
		// failed.
		ValdelixNetworkHandler.sendSuccess(handler, adid);
	}

	/**
	 * 自アプリ宛ての送客元情報を削除する
	 */
	public void deleteAdId() {
		if (Utils.canUseExternalStorage()) {
			// Whether the file existed, or was removed, is not reported.
			getAdIdFile(ValdelixSettings.getCategoryId()).delete();
		}
	}
}
