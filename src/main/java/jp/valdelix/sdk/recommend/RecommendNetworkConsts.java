/*
 * Gives the recommend SDK its SDK type and its preference key names. Each key name is the
 * encryption of a fixed word under a fixed key, so it is the same on every run.
 */
package jp.valdelix.sdk.recommend;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.util.EncryptionUtils;

public class RecommendNetworkConsts extends ValdelixConstsForSDK {

	/**
	 * プリファレンスキー：おすすめ初期化済みフラグ
	 */
	public static final String initializeFlgPrefKey = EncryptionUtils.encryptAES128("RecommendInitializedFlg", "initialize_flg");

	/**
	 * プリファレンスキー：アプリ利用開始の通知済みフラグ（boolean で保存）
	 */
	public static final String installFlgPrefKey = EncryptionUtils.encryptAES128("RecommendInstallFlg", "install_flg");

	public static SdkType sdkType = SdkType.SDK_RECOMMEND;
}
