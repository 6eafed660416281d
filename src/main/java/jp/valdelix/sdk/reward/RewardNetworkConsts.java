/*
 * Gives the reward SDK its SDK type and its preference key names. Each key name is the encryption
 * of a fixed word under a fixed key, so it is the same on every run.
 */
package jp.valdelix.sdk.reward;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.util.EncryptionUtils;

public class RewardNetworkConsts extends ValdelixConstsForSDK {

	/**
	 * プリファレンスキー：リワード初期化済みフラグ
	 */
	public static final String initializeFlgPrefKey = EncryptionUtils.encryptAES128("RewardInitializedFlg", "initialize_flg");

	/**
	 * プリファレンスキー：キャンペーンフラグ（アプリインストール登録の結果）
	 */
	public static final String campaignFlgPrefKey = EncryptionUtils.encryptAES128("RewardCampaignFlg", "campaign_flg");

	public static SdkType sdkType = SdkType.SDK_REWARD;
}
