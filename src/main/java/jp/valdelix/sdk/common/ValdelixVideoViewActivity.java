/*
 * Plays a video ad in a ValdelixAdViewVideo, described by the launching intent's "videoQuery"
 * extra. The activity result is preset to RESULT_OK with an "ignoreClose" flag before anything
 * else, so the caller gets it however the activity ends. A local ValdelixWebViewListener3, wrapped
 * in a ValdelixListenerContainer, finishes the activity on any close or failure. It also forwards
 * sound-use events to the listener that ValdelixCore holds under the same request code. Pausing
 * the activity closes the video.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import jp.valdelix.sdk.common.adview.ValdelixAdViewVideo;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * 動画再生を行うクラス
 */
public class ValdelixVideoViewActivity extends Activity {

	/**
	 * Created in onCreate only when a videoQuery is present, and stays null if the activity
	 * finished early.
	 */
	private ValdelixAdViewVideo video = null;
	private Intent resultIntent = null;

	/**
	 * ONPAUSE時を検出するメソッド
	 */
	@Override
	protected void onPause() {
		LogUtils.debug("### VideoView activity: onPause");
		// The null check covers the early-finish path in onCreate, where no video was created.
		if (video != null) {
			video.close();
		}

		super.onPause();
	}

	/**
	 * ONRESUME時を検出するメソッド
	 */
	@Override
	protected void onResume() {
		LogUtils.debug("### VideoView activity: onResume");

		super.onResume();
	}


	/**
	 * クラス生成時にインテントから情報を取得し動画再生を開始する
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		resultIntent = new Intent();
		Bundle bundle = new Bundle();
		// The ignoreClose=true extra is attached before the query check, so even the early finish
		// below returns it to the caller.
		bundle.putBoolean("ignoreClose", true);
		resultIntent.putExtras(bundle);
		this.setResult(RESULT_OK, resultIntent);

		Intent intent = getIntent();
		// The request code defaults to 0 when the extra is absent. The same number keys the
		// ValdelixCore lookup for sound events and becomes the container's request code string.
		final int requestCode = intent.getIntExtra("requestCode", 0);
		String videoQuery = intent.getStringExtra("videoQuery");
		String sdkType = intent.getStringExtra("sdktype");

		// VideoQueryが無い場合は終了
		if (videoQuery == null) {
			// Without a query there is nothing to play, so the activity ends with the preset
			// result.
			finish();
			return;
		}

		// イベントリスナーの生成
		ValdelixWebViewListener3 wl = new ValdelixWebViewListener3(){

			// Each close and failure callback below ends the activity. Opened and loaded events
			// need no action here.
			@Override
			public void onClosed(ValdelixListenerContainer container) {
				LogUtils.debug("### VideoView activity: closed");
				finish();
			}

			@Override
			public void onClosedWithError(ValdelixListenerContainer container
					, int errorCode, String description) {
				LogUtils.debug("### VideoView activity: closed by error");
				finish();
			}

			@Override
			public void onFailedOpen(ValdelixListenerContainer container
					, int errorCode, String description, Throwable e) {
				LogUtils.debug("### VideoView activity: open failed");
				finish();
			}

			@Override
			public void onFailed(ValdelixListenerContainer container
					, int errorCode, String description, Throwable e) {
				finish();
			}

				@Override
			public void onOpened(ValdelixListenerContainer container) {
				// nop
			}

			@Override
			public void onLoaded(ValdelixListenerContainer container) {
				// nop
			}

			@Override
			public void onSoundUseStarted(ValdelixListenerContainer container) {
				// 登録済みのリスナーに音声使用開始を通知
				ValdelixWebViewListener2 webViewListener2 = ValdelixCore.getWebViewListener2(requestCode);
				// The registered listener is looked up when the event happens rather than captured
				// at creation, so one registered or removed in the meantime is honoured.
				if (webViewListener2 != null && webViewListener2 instanceof ValdelixWebViewListener3) {
					((ValdelixWebViewListener3)webViewListener2).onSoundUseStarted(container);
				}
			}

			@Override
			public void onSoundUseFinished(ValdelixListenerContainer container) {
				// 登録済みのリスナーに音声使用終了を通知
				ValdelixWebViewListener2 webViewListener2 = ValdelixCore.getWebViewListener2(requestCode);
				if (webViewListener2 != null && webViewListener2 instanceof ValdelixWebViewListener3) {
					((ValdelixWebViewListener3)webViewListener2).onSoundUseFinished(container);
				}
			}
		};

		// 広告情報のコンテナ生成
		ValdelixListenerContainer container = new ValdelixListenerContainer(String.valueOf(requestCode)
				, null, null, wl);

		// 動画クライアントのViewを取得
		video = new ValdelixAdViewVideo(this, container
				, Utils.getSdkType(sdkType), videoQuery);

		// 背景色を透過に
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void onDestroy() {
		LogUtils.debug("### VideoView activity: onDestroy");
		// Only references are dropped here, because the video itself was already closed in
		// onPause, which runs before onDestroy.
		video = null;
		resultIntent = null;
		super.onDestroy();
	}
}
