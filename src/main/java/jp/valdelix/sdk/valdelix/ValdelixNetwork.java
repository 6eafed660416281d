/*
 * Public entry point of the SDK. initialize runs a chain of asynchronous set-up steps in a fixed
 * order: core, then reward, then recommend, then analysis. Each step's success handler starts the
 * next step, and any failure reports to the caller with the failing step's name as a prefix. A
 * static busy flag keeps a second initialize from starting while one is running. A completed chain
 * marks the SDK as initialised and calls resume; the remaining methods delegate to the settings
 * and network cores.
 */
package jp.valdelix.sdk.valdelix;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import jp.valdelix.sdk.analysis.AnalysisNetworkCore;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;
import jp.valdelix.sdk.reward.RewardNetworkCore;

public class ValdelixNetwork {

	/** 初期化処理中判定フラグ */
	private static Boolean initProcessing = false;

	/**
	 * The caller's _handler receives the UDID on success. On failure it receives either an error
	 * code or a message prefixed with the step that failed.
	 */
	public static void initialize(final Context _context, final String _appliId, final ValdelixConsts.Environment _environment, final ValdelixNetworkHandler _handler) {
		// Checked first, so an unsupported device never touches the busy flag and never starts the
		// chain.
		if (!Utils.isSupportedAndroidVersion()) {
			ValdelixNetworkHandler.sendFailure(_handler, ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED);
			return;
		}

		// Analysis
		ValdelixNetworkHandler analysisHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object result) {
				// Last link in the chain, reached only after core, reward, recommend and analysis
				// have all succeeded.
				ValdelixSettings.setIsInitialized(true);
				LogUtils.debug("########## initialize finished. ##########");
				ValdelixNetworkHandler.sendSuccess(_handler, ValdelixSettings.getUdid());
				// Cleared after success is reported and before resume runs. Every failure path
				// clears it too; otherwise the check below would keep returning false for later
				// calls.
				initProcessing = false; // 処理完了
				resume();
			}

			@Override
			public void onFailure(Throwable e) {
				LogUtils.debug("########## initialize failed (Analysis). ##########");
				ValdelixNetworkHandler.sendFailure(_handler, "Analysis: " + e.getMessage());
				initProcessing = false; // 処理完了
			}
		};

		// Recommend
		ValdelixNetworkHandler recommendHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object result) {
				// Handlers are declared in reverse order so that each one can refer to the next
				// handler it hands off to.
				new AnalysisNetworkCore().initialize(analysisHandler);
			}

			@Override
			public void onFailure(Throwable e) {
				LogUtils.debug("########## initialize failed (Recommend). ##########");
				ValdelixNetworkHandler.sendFailure(_handler, "Recommend: " + e.getMessage());
				initProcessing = false; // 処理完了
			}
		};

		// Reward
		ValdelixNetworkHandler rewardHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object result) {
				new RecommendNetworkCore().initialize(recommendHandler);
			}

			@Override
			public void onFailure(Throwable e) {
				LogUtils.debug("########## initialize failed (Reward). ##########");
				ValdelixNetworkHandler.sendFailure(_handler, "Reward: " + e.getMessage());
				initProcessing = false; // 処理完了
			}
		};

		// Valdelix
		ValdelixNetworkHandler initHandler = new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object result) {
				// First hand-off, made once ValdelixCore.initialize has succeeded.
				new RewardNetworkCore().initialize(rewardHandler);
			}

			@Override
			public void onFailure(Throwable e) {
				LogUtils.debug("########## initialize failed (ValdelixCore). ##########");
				ValdelixNetworkHandler.sendFailure(_handler, "Valdelix: " + e.getMessage());
				initProcessing = false; // 処理完了
			}
		};

		/** 重複初期化チェックハンドラ */
		ValdelixMutexCheckHandler initProcessCheckHandler = new ValdelixMutexCheckHandler() {

			@Override
			public boolean check() {
				// Lets the start proceed only when no initialize is marked as running.
				return !initProcessing;
			}

			@Override
			public void onFinish(boolean status) {
				if (status) {
					LogUtils.debug("########## initialize started. ##########");
					// Set before ValdelixCore.initialize runs, so any call arriving in the
					// meantime sees the SDK as busy.
					initProcessing = true; // 処理中に設定
					ValdelixCore.initialize(_context, _appliId, _environment, initHandler);
				} else {
					LogUtils.debug("########## initialize failed (timeout). ##########");
					// Reached when the wait ends with a false status. The chain is not started and
					// the busy flag is left unchanged.
					ValdelixNetworkHandler.sendFailure(_handler, ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR);
				}
			}
		};

		LogUtils.debug("########## initialize requested. ##########");
		// The flag's value is passed as read at this moment, while check reads the static field
		// again each time it is called.
		ValdelixMutex.WaitFor(initProcessing, initProcessCheckHandler);
	}

	public static void resume() {
		// Does nothing unless Utils.initCheck passes. The success path of initialize calls this
		// method itself.
		if (Utils.initCheck(null, null)) {
			LogUtils.debug("########## resume called. ##########");

			GoogleAdvertisingId.checkIsGooglePlayServiceAvailable();

			// ユーザーIDを作成
			Udid.createUdid(new ValdelixNetworkHandler() {

				@Override
				public void onSuccess(Object result) {
					// リワードネットワーク向けにインストール済みアプリ情報をキャッシュに保存
					RewardNetworkCore rewardNetworkCore = new RewardNetworkCore();
					// Runs only after Udid.createUdid succeeds. It caches installed packages for
					// reward and then recommend, then sends first-boot and DAU data.
					rewardNetworkCore.makeInstalledPackagesCache();

					// おすすめネットワーク向けにインストール済みアプリ情報をキャッシュに保存
					RecommendNetworkCore recommendNetworkCore = new RecommendNetworkCore();
					recommendNetworkCore.makeInstalledPackagesCache();

					// 解析データを送信
					AnalysisNetworkCore analysisNetworkCore = new AnalysisNetworkCore();
					analysisNetworkCore.postFirstBootData();
					analysisNetworkCore.postDAUData();

					// 広告ビューを最前面に表示させる
					ValdelixAdViewUtils.bringAdViewToFront();
				}

				@Override
				public void onFailure(Throwable e) {
					// A failed UDID creation silently skips every step in onSuccess.
					return;
				}
			});
		}
	}

	// ユーザーIDが変更された際の処理
	public static void setUserId(String user_id) {
		if (Utils.initCheck(null, null)) {
			LogUtils.debug("##### set userid = " + user_id);
			// Stores the new id, clears login state and posts user data even when user_id is null
			// or empty.
			ValdelixSettings.setUserId(user_id);
			ValdelixSettings.clearIsLogin();

			// ユーザー情報を送信
			AnalysisNetworkCore analysisNetworkCore = new AnalysisNetworkCore();
			analysisNetworkCore.postUSERData(null);

			// resume runs only for a non-empty id; for null or "" the method stops after posting
			// the user data.
			if (!TextUtils.isEmpty(user_id)) {
				resume();
			}
		}
	}

	@Deprecated
	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the activity result unchanged to ValdelixCore.
		ValdelixCore.handleActivityResult(requestCode, resultCode, data);
	}

	public static void setDebug(boolean debug) {
		ValdelixSettings.setDebug(debug);
	}

	public static boolean isDebug() {
		return ValdelixSettings.isDebug();
	}

	public static String getSdkVersion() {
		return ValdelixSettings.getSDKVersion();
	}

	public static String getSdkRevision() {
		return ValdelixSettings.getSDKRevision();
	}

	public static String getUdid() {
		return ValdelixSettings.getUdid();
	}

	/**
	 * RequestCodeの設定。
	 * 
	 * @param _rcode リクエストコード
	 */
	public static void setRequestCode(int _rcode) {
		ValdelixWorks.setRequestCode(_rcode);
	}

	/**
	 * RequestCodeの範囲設定。
	 * 
	 * @param _rmin リクエストコード最小値
	 * @param _rmax リクエストコード最大値
	 */
	public static void setRequestCodeRange(int _rmin, int _rmax) {
		// Passes min and max to ValdelixWorks as given, with no check here that min is below max.
		ValdelixWorks.setRequestCodeRange(_rmin, _rmax);
	}
}
