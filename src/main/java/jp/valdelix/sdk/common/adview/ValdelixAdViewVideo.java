/*
 * Builds a full-screen video ad overlay inside the host activity and drives its whole lifecycle.
 * The constructor splits the ad query into media URLs, ids and analytics parameters, then
 * prepare() stacks a black background, the video, a poster, controls and an error message in the
 * content root, fetching control images asynchronously. Playback events send analytics posts with
 * status 1 (first play), 2 (completion), 3 (download button) or 4 (store link on the end page),
 * all through one shared response handler. On completion an end-of-video web page is shown, and
 * its "movie"/"repeat", "store" and "close" links are routed back into this view. close() and
 * destroy() are each guarded by a flag so callbacks, scheduler shutdown, receiver removal and view
 * removal happen once.
 */
package jp.valdelix.sdk.common.adview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewClient;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses VideoView so the MediaPlayer prepared, completion and error listeners and
 * start/pause/seekTo act on this view directly; the view inserts itself into the activity's
 * content view during construction.
 */
public class ValdelixAdViewVideo extends VideoView {

	/**
	 * Listener sink for the opened, closed, loaded and sound callbacks; every callBack method
	 * skips silently when this is null.
	 */
	protected ValdelixListenerContainer _container = null;
	protected SdkType _sdkType = null;
	protected Activity _activity;

	// 動画広告のクエリ
	private String _query = null;

	/**
	 * Filled by parseQuery(); prepare() relies on movie_url and poster_url_rect and would fail on
	 * null values.
	 */
	private String movie_url = null;
	private String poster_url_rect = null;
	private String store_url = null;
	/**
	 * Both ad ids must be present for the end page to load after completion; otherwise completion
	 * closes the ad.
	 */
	private String ad_id_to = null;
	private String ad_id_from = null;
	/**
	 * "1" turns sound on: full volume, the sound-use callbacks and the noisy-audio receiver; any
	 * other value, null included, plays muted.
	 */
	private String movie_voice_flg = null;
	/**
	 * Key used by downloadNow() to look up the package and launch class of the advertised app.
	 */
	private String appli_id_to = null;

	/**
	 * Registered only in the sound-on branch of prepare(); destroy() unregisters it when non-null.
	 */
	private BroadcastReceiver audioBecomingNoisy = null;
	/**
	 * Lets callBackOnSoundUseFinished() pair only with a started callback that was actually
	 * delivered.
	 */
	private boolean hasCalledOnSoundUseStarted = false;
	/**
	 * Set only by a successful analytics response; play() skips its status 1 post while it is
	 * true, and repeat() clears it so a replay reports again.
	 */
	private boolean hasSentAN4Status1 = false;

	// Analysis API のパラメータリスト
	private final List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();

	/**
	 * Shared by every analytics post. Any accepted response sets hasSentAN4Status1, whichever
	 * status that post carried.
	 */
	private final ValdelixHttpJsonResponseHandler AN4JsonHandler = new ValdelixHttpJsonResponseHandler() {
		@Override
		protected void onSuccess(JSONObject responseJson) {
			String error_code = null;
			try {
				error_code = responseJson.getString("error_code");
				// Only this exact code counts as accepted; a missing error_code key throws
				// JSONException and lands in the second error branch.
				if ("100000000".equals(error_code)) {
					hasSentAN4Status1 = true;
					LogUtils.debug("########## Success : AN-4 Success. ##########");
					LogUtils.debug(responseJson.toString(4));
				} else {
					LogUtils.debug("########## Error 1 : AN-4 Error. ##########");
					LogUtils.debug(responseJson.toString(4));
				}
			} catch (JSONException e) {
				LogUtils.debug("########## Error 2 : AN-4 Error. ##########");
				LogUtils.printStackTrace(e);
			}
		}

		@Override
		protected void onFailure(Throwable e, JSONObject responseJson) {
			LogUtils.debug("########## Error 3 : AN-4 Error. ##########");
			if (responseJson != null) {
				LogUtils.debug(responseJson.toString());
				LogUtils.printStackTrace(e);
			}
		}
	};

	// 動画コンテナ
	private RelativeLayout UILayout = null; // コントローラー一式
	private ImageView ivPoster = null; // 動画のポスター画像
	private ImageView ivPlay = null; // 再生ボタン
	private ImageView ivStop = null; // 停止ボタン
	private ImageView ivBack = null; // 左上のレコメン戻るボタン
	private ImageView ivDl = null; // ダウンロードボタン
	private ImageView ivSound = null; // 消音ON/OFFアイコン
	private ProgressBar pbar = null; // インジケータ
	private TextView tvTime = null; // 残り時間の表示
	private TextView tvError = null; // 再生エラーメッセージの表示（タップ可）
	/**
	 * Scaled height of the back button, reused as the height of the sound/time row so the two top
	 * corners line up.
	 */
	private int topHeight = 0;
	
	/**
	 * Time of the last tap that toggled the controls; the once-a-second task hides them about 2.9
	 * s later while playing.
	 */
	private long lastTouch = 0; // UIレイアウトを自動で非表示にするためのタッチ時間

	// Web画面
	private ValdelixAdViewCore webView = null;

	// 残り時間更新スレッド
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	// 重複閉じるのを防ぐためのフラグ
	private boolean isClosing = false;
	/**
	 * Kept apart from isClosing because destroy() is public and can be called without close(),
	 * skipping the closed callbacks.
	 */
	private boolean isDestroying = false;

	/**
	 * コンストラクタ
	 * 
	 * @param activity
	 * @param container
	 * @param sdkType
	 * @param query
	 */
	public ValdelixAdViewVideo(Activity activity, ValdelixListenerContainer container, SdkType sdkType, String query) {
		// parseQuery() must run before prepare(), which reads movie_url, poster_url_rect and
		// movie_voice_flg to build the UI and start loading the video.
		super(activity);
		_activity = activity;
		_container = container;
		_sdkType = sdkType;
		_query = query;
		parseQuery();
		prepare();
	}

	private void setUILayoutVisible() {
		setVisibility(UILayout, View.VISIBLE);
	}

	private void setUILayoutInvisible() {
		setVisibility(UILayout, View.INVISIBLE);
	}

	private void setPosterImageInvisible() {
		setVisibility(ivPoster, View.INVISIBLE);
	}

	private void setPlayButtonVisible() {
		setVisibility(ivPlay, View.VISIBLE);
	}

	private void setPlayButtonInvisible() {
		setVisibility(ivPlay, View.INVISIBLE);
	}

	private void setStopButtonVisible() {
		setVisibility(ivStop, View.VISIBLE);
	}

	private void setStopButtonInvisible() {
		setVisibility(ivStop, View.INVISIBLE);
	}

	private void setProgressBarVisible() {
		setVisibility(pbar, View.VISIBLE);
	}

	private void setProgressBarInvisible() {
		setVisibility(pbar, View.INVISIBLE);
	}

	private void setWebViewVisible() {
		setVisibility(webView, View.VISIBLE);
	}

	private void setWebViewInvisible() {
		setVisibility(webView, View.INVISIBLE);
	}

	private void setErrorMessageVisible() {
		setVisibility(tvError, View.VISIBLE);
	}

	private void setErrorMessageInvisible() {
		setVisibility(tvError, View.INVISIBLE);
	}

	/**
	 * Every toggle also calls bringToFront(), so whichever sibling was shown last is drawn on top.
	 * A null view is ignored, which covers images whose download has not finished yet.
	 */
	private void setVisibility(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
			view.bringToFront();
		}
	}

	/**
	 * コールバック呼び出し：開いた
	 */
	protected void callBackOnOpened() {
		if (_container != null) {
			LogUtils.debug("### ValdelixAdViewVideo: call OnOpened()");
			_container.OnOpened();
		}
	}

	/**
	 * コールバック呼び出し：閉じた
	 */
	protected void callBackOnClosed() {
		if (_container != null) {
			LogUtils.debug("### ValdelixAdViewVideo: call OnClosed()");
			_container.OnClosed();
		}
	}

	/**
	 * コールバック呼び出し：読み込み完了
	 */
	protected void callBackOnLoaded() {
		if (_container != null) {
			LogUtils.debug("### ValdelixAdViewVideo: call OnLoaded()");
			_container.OnLoaded();
		}
	}

	/**
	 * コールバック呼び出し：音が鳴り始めた (OnSoundUseStarted)
	 */
	protected void callBackOnSoundUseStarted() {
		if (_container != null) {
			LogUtils.debug("### ValdelixAdViewVideo: call OnSoundUseStarted()");
			_container.OnSoundUseStarted();
			// The flag is set only when a container existed, so no finished callback follows a
			// started call that was skipped.
			hasCalledOnSoundUseStarted = true;
		}
	}

	/**
	 * コールバック呼び出し：音が鳴り終わった (OnSoundUseFinished)
	 */
	protected void callBackOnSoundUseFinished() {
		if (_container != null) {
			if (hasCalledOnSoundUseStarted) {
				LogUtils.debug("### ValdelixAdViewVideo: call OnSoundUseFinished()");
				_container.OnSoundUseFinished();
			}
		}
	}

	/**
	 * Creates the view tree, starts the asynchronous asset downloads, installs the player
	 * listeners, sets the video URI and schedules the per-second UI refresh. The constructor runs
	 * it once; calling it again would add a second overlay.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void prepare() {
		// 画面にがっちりフィットする解像度可変オーバーレイViewの生成
		final ViewGroup root = (ViewGroup) _activity.findViewById(android.R.id.content);
		int alpha = 255;
		RelativeLayout bg = new RelativeLayout(_activity);
		// Opaque black (alpha 255) background covering the whole content view; it is the parent of
		// the video, poster, controls and, later, the web view.
		bg.setBackgroundColor(Color.argb(alpha, 0x00, 0x00, 0x00));
		root.addView(bg, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		bg.setVisibility(View.VISIBLE);
		// Taps on the black margins around the video reach the same toggle logic as taps on the
		// video itself.
		bg.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return onTouchEvent(event);
			}
		});

		final ViewGroup parent = bg;
		// 自画面
		final RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		// Adding this view to bg is what destroy() later reverses by removing bg from the content
		// root.
		parent.addView(this, layoutParam);

		// フォーカスを要求(キータッチモードのフォーカス呼び出し)
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		// Focus is needed so onKeyUp receives the back key; requestFocusFromTouch is tried when
		// the plain request is refused.
		if (!this.requestFocus()) {
			this.requestFocusFromTouch();
		}

		// 画面幅480px基準の倍率
		DisplayMetrics metrics = new DisplayMetrics();
		_activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Images are sized as if for a 480 px wide screen: on a 720 px display scaled is 1.5, so a
		// 64 px bitmap becomes 96 px.
		final float scaled = metrics.widthPixels / (float) 480;
		// No.1.コントローラー
		UILayout = new RelativeLayout(_activity);
		UILayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// UILayoutに「くるくる」を追加
		pbar = new ProgressBar(_activity, null, android.R.attr.progressBarStyleLargeInverse);
		pbar.setLayoutParams(new android.view.ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// パラメータの持ち方が違うのでもっかい上書き
		RelativeLayout.LayoutParams layoutParam2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The ProgressBar is re-added with RelativeLayout params because centering needs a
		// RelativeLayout rule that the plain params set above cannot hold.
		layoutParam2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		UILayout.addView(pbar, layoutParam2);

		// No.4.動画再生エラーメッセージ
		tvError = new TextView(_activity);
		// The error overlay covers the whole screen and any tap on it closes the ad; onError shows
		// it.
		tvError.setText(ValdelixAdViewOwn.VIDEO_AD_UI_ERROR_TEXT);
		tvError.setTextColor(Color.LTGRAY);
		tvError.setBackgroundColor(Color.argb(170, 0, 0, 0));
		tvError.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		tvError.setGravity(Gravity.CENTER);
		tvError.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		tvError.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		setErrorMessageInvisible();
		setProgressBarVisible();

		// 動画終了後のWeb画面
		this.webView = ValdelixWebViewActivity.createWebView(_activity, _sdkType, _container);
		ValdelixWebViewClient wvc = new WebViewClientForAdViewVideo(_activity, _container, this);
		webView.setWebViewClient(wvc);
		final WebSettings webSettings = webView.getSettings();
		// JavaScript, window opening and storage are enabled for the end-of-video page served from
		// the recommend URL.
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		// ## 以下、必要に応じて非同期で処理を追加していく ##

		StorageFileManager.getFile(poster_url_rect, "res/" + poster_url_rect.substring(poster_url_rect.lastIndexOf("/") + 1),
				new StorageFileManager.StorageManagerHandler() {

					// The poster is cached under "res/" plus the last path segment of
					// poster_url_rect, e.g. "a/b/p.png" gives "res/p.png".
					public void onFinished(String url, String filePath) {
						// No.5.ポスター画像の準備
						ivPoster = new ImageView(_activity);
						Bitmap b1 = BitmapFactory.decodeFile(filePath);
						ivPoster.setImageBitmap(b1);
						_activity.runOnUiThread(new Runnable() {
							public void run() {
								// The poster reuses the video's centered full-size params and is
								// added after it, so it covers the video until play() hides it.
								// Controls and the error text are added last so they sit above the
								// poster.
								parent.addView(ivPoster, layoutParam);
								parent.addView(UILayout);
								parent.addView(tvError);
							}
						});
					}

					// Without a poster the controls and error text are still attached, directly
					// above the video.
					public void onFailed(String url, Exception error) {
						LogUtils.printStackTrace(error);
						// ポスター画像が無くてもコントローラーとエラーメッセージは表示する
						_activity.runOnUiThread(new Runnable() {
							public void run() {
								parent.addView(UILayout);
								parent.addView(tvError);
							}
						});
					}
				});
		// Play, stop, back and download images are required; if any download fails, the ad closes.
		StorageFileManager.getFile(ValdelixAdViewOwn.VIDEO_AD_UI_URL_PREFIX + "media_player/play.png", "media_player/play.png",
				new StorageFileManager.StorageManagerHandler() {

					public void onFinished(String url, String filePath) {
						// No.6.再生ボタンの準備
						ivPlay = new ImageView(_activity);
						Bitmap b = BitmapFactory.decodeFile(filePath);
						ivPlay.setImageBitmap(b);
						// Size is the bitmap size times scaled, truncated to int.
						RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams((int) (b.getWidth() * scaled),
								(int) (b.getHeight() * scaled));
						layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						ivPlay.setLayoutParams(layoutParam);
						ivPlay.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								play();
							}
						});
						// Starts hidden; the runnable below shows it only if the player is already
						// prepared.
						setPlayButtonInvisible();
						_activity.runOnUiThread(new Runnable() {
							public void run() {
								// The two ready events can arrive in either order: if onPrepared
								// ran first, the spinner is already hidden and the button is shown
								// here; if not, onPrepared shows it.
								UILayout.addView(ivPlay);
								// 先に再生準備が完了していた（くるくるが消えている）なら再生ボタンを表示
								if (pbar.getVisibility() != View.VISIBLE) {
									setPlayButtonVisible();
								}
							}
						});
					}

					public void onFailed(String url, Exception error) {
						LogUtils.printStackTrace(error);
						close(); // 失敗したら閉じるしかない
					}
				});
		StorageFileManager.getFile(ValdelixAdViewOwn.VIDEO_AD_UI_URL_PREFIX + "media_player/stop.png", "media_player/stop.png",
				new StorageFileManager.StorageManagerHandler() {

					public void onFinished(String url, String filePath) {
						// No.6.停止ボタンの準備
						ivStop = new ImageView(_activity);
						Bitmap b = BitmapFactory.decodeFile(filePath);
						ivStop.setImageBitmap(b);
						RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams((int) (b.getWidth() * scaled),
								(int) (b.getHeight() * scaled));
						layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						ivStop.setLayoutParams(layoutParam);
						ivStop.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								stop();
							}
						});
						// Stop stays hidden until play() shows it.
						setStopButtonInvisible();
						_activity.runOnUiThread(new Runnable() {
							public void run() {
								UILayout.addView(ivStop);
							}
						});
					}

					public void onFailed(String url, Exception error) {
						LogUtils.printStackTrace(error);
						close(); // 失敗したら閉じるしかない
					}
				});
		StorageFileManager.getFile(ValdelixAdViewOwn.VIDEO_AD_UI_URL_PREFIX + ValdelixAdViewOwn.VIDEO_AD_UI_URL_BACK,
				ValdelixAdViewOwn.VIDEO_AD_UI_URL_BACK, new StorageFileManager.StorageManagerHandler() {

					public void onFinished(String url, String filePath) {
						// No.7.戻るボタンの準備
						ivBack = new ImageView(_activity);
						Bitmap b = BitmapFactory.decodeFile(filePath);
						ivBack.setImageBitmap(b);
						// topHeight is recorded here for the sound/time row built in a later
						// callback.
						topHeight = (int) (b.getHeight() * scaled);
						RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams((int) (b.getWidth() * scaled),
								topHeight);
						layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
						layoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
						ivBack.setLayoutParams(layoutParam);
						ivBack.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								close();
							}
						});
						_activity.runOnUiThread(new Runnable() {
							public void run() {
								UILayout.addView(ivBack);
							}
						});
					}

					public void onFailed(String url, Exception error) {
						LogUtils.printStackTrace(error);
						close(); // 失敗したら閉じるしかない
					}
				});

		StorageFileManager.getFile(ValdelixAdViewOwn.VIDEO_AD_UI_URL_PREFIX + ValdelixAdViewOwn.VIDEO_AD_UI_URL_DL,
				ValdelixAdViewOwn.VIDEO_AD_UI_URL_DL, new StorageFileManager.StorageManagerHandler() {

					public void onFinished(String url, String filePath) {
						// No.8.ダウンロードボタンの準備
						ivDl = new ImageView(_activity);
						Bitmap b = BitmapFactory.decodeFile(filePath);
						ivDl.setImageBitmap(b);
						RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams((int) (b.getWidth() * scaled),
								(int) (b.getHeight() * scaled));
						// Download button sits centered at the bottom of the controls layer.
						layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
						ivDl.setLayoutParams(layoutParam);
						ivDl.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// false sends analytics status 3, the on-video button; the end
								// page's store link passes true for status 4.
								downloadNow(false);
							}
						});
						_activity.runOnUiThread(new Runnable() {
							public void run() {
								UILayout.addView(ivDl);
							}
						});
					}

					public void onFailed(String url, Exception error) {
						LogUtils.printStackTrace(error);
						close(); // 失敗したら閉じるしかない
					}
				});

		// 標準効果音を消音設定をする。
		setSoundEffectsEnabled(false);

		String soundPartsUrl;
		// The sound-started callback and the noisy-audio receiver are set up now, before playback,
		// only when sound is on.
		if ("1".equals(movie_voice_flg)) {
			soundPartsUrl = "media_player/sound_on.png";
			callBackOnSoundUseStarted();
			audioBecomingNoisy = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (isPlaying()) {
						stop();
					}
				}
			};
			// ACTION_AUDIO_BECOMING_NOISY is broadcast when audio output is about to switch to the
			// speaker, e.g. headphones unplugged; the receiver pauses a playing video.
			_activity.registerReceiver(audioBecomingNoisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} else {
			soundPartsUrl = "media_player/sound_off.png";
		}
		StorageFileManager.getFile(ValdelixAdViewOwn.VIDEO_AD_UI_URL_PREFIX + soundPartsUrl, soundPartsUrl,
				new StorageFileManager.StorageManagerHandler() {

					public void onFinished(String url, String filePath) {
						// 使い回しのため高さマージンなどを折り込むこと
						// No.9.消音アイコン
						ivSound = new ImageView(_activity);
						Bitmap b = BitmapFactory.decodeFile(filePath);
						ivSound.setImageBitmap(b);
						// The sound icon only shows state; it has no click listener.
						RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams((int) (b.getWidth() * scaled),
								(int) (b.getHeight() * scaled));
						ivSound.setLayoutParams(layoutParam);

						// No.10.時間表示用テキスト
						LinearLayout.LayoutParams layoutParam2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
								LayoutParams.FILL_PARENT);
						// With scaled 1.5 the gap between icon and time text is 24 px.
						layoutParam2.leftMargin = (int) (16 * scaled);
						layoutParam2.topMargin = 0;
						tvTime = new TextView(_activity);
						tvTime.setLayoutParams(layoutParam2);
						// Placeholder until the scheduled task writes the real remaining time.
						tvTime.setText("-00:00");
						tvTime.setGravity(Gravity.CENTER_VERTICAL);
						tvTime.setTextColor(Color.LTGRAY);
						tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

						_activity.runOnUiThread(new Runnable() {
							public void run() {
								// 18.中身
								RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
										topHeight);
								// The row is pinned top right at the back button's height, with
								// the icon and time text vertically centered.
								layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
								layoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
								LinearLayout rightSide = new LinearLayout(_activity);
								rightSide.setOrientation(LinearLayout.HORIZONTAL);
								rightSide.setLayoutParams(layoutParam);
								rightSide.setGravity(Gravity.CENTER_VERTICAL);
								rightSide.addView(ivSound);
								rightSide.addView(tvTime);
								UILayout.addView(rightSide);
							}
						});
					}

					// The sound icon and time display are optional; the ad keeps running without
					// them.
					public void onFailed(String url, Exception error) {
						LogUtils.printStackTrace(error);
						// 失敗しても閉じる必要はない
					}
				});

		// 再生準備完了
		setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
			// Applies the sound flag, swaps the spinner for the play button and reports the ad as
			// opened. Playback itself waits for the user to tap play.
			public void onPrepared(MediaPlayer mp) {
				LogUtils.debug("### VideoView: onPrepared");

				// 消音設定
				if ("1".equals(movie_voice_flg)) {
					mp.setVolume(1.0f, 1.0f);
				} else {
					mp.setVolume(0.0f, 0.0f);
				}
				// Hiding the spinner is also the signal the play-button download callback checks.
				setProgressBarInvisible();
				setPlayButtonVisible();

				callBackOnOpened();
			}
		});
		// 再生完了
		setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			@SuppressLint("SetJavaScriptEnabled")
			public void onCompletion(MediaPlayer mp) {
				// Reports completion, then either shows the end page or closes when the required
				// data is missing.
				LogUtils.debug("### VideoView: onCompletion");
				// レコメンを開く

				// Analysis API の status=2 を送信
				List<BasicNameValuePair> _parameters = new ArrayList<BasicNameValuePair>();
				// Each post copies the shared list so the per-call status pair never ends up in
				// parameters.
				_parameters.addAll(parameters);
				_parameters.add(new BasicNameValuePair("status", "2"));
				ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(SdkType.SDK_RECOMMEND);
				client.post(ValdelixApiUrl.URL.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), _parameters, AN4JsonHandler);

				// ExtApp エンドwebViewを開く
				if (webView.getParent() == null) {
					// The parent check keeps a replayed video from adding the web view a second
					// time.
					parent.addView(webView);
				}
				// parameters is empty only when the query was null, so the ad closes.
				if (parameters.size() != 0) {
					StringBuilder sb = new StringBuilder();
					for (BasicNameValuePair pair : parameters) {
						// Only these six of the ten analytics pairs go into the end-page query, in
						// list order: impression_id, ad_model, ad_location, creative_id,
						// display_number, install_flg.
						if ("creative_id".equals(pair.getName())
								|| "ad_location".equals(pair.getName())
								|| "ad_model".equals(pair.getName())
								|| "impression_id".equals(pair.getName())
								|| "install_flg".equals(pair.getName())
								|| "display_number".equals(pair.getName())) {
							// A missing or empty value for any of the six closes the ad instead of
							// loading the page.
							if (TextUtils.isEmpty(pair.getValue())) {
								close();
								return;
							}
							try {
								if (sb.length() == 0)
									sb.append("?");
								else
									sb.append("&");
								// Builds "?impression_id=…&ad_model=…", each value URL-encoded as
								// UTF-8.
								sb.append(pair.getName()).append("=").append(URLEncoder.encode(pair.getValue(), "utf-8"));
							} catch (UnsupportedEncodingException e) {
								// ignore, never happen.
							}
						}
					}
					// 前の広告のID…from, 次の広告のID…to
					if (ad_id_to != null) {
						// The ad ids are appended without encoding.
						sb.append("&ad_id_to=" + ad_id_to);
						if (ad_id_from != null) {
							sb.append("&ad_id_from=" + ad_id_from);
							// The controls are hidden so the end page is the only visible layer
							// above the video.
							setUILayoutInvisible();
							webView.loadUrl(ValdelixApiUrl.URL.RECOMMEND_L16_APP_MOVIE_END.getUrl() + sb.toString());
							setWebViewVisible();
						} else {
							// Without the previous ad id there is no end page to show, so the ad
							// closes.
							close(); // 閉じるタイミングが無いので閉じる
						}
					} else {
						close(); // 閉じるタイミングが無いので閉じる
					}
				} else {
					close(); // 閉じるタイミングが無いので閉じる
				}
			}
		});
		// 再生エラー
		setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
			// Returning true marks the error as handled, so VideoView shows no dialog and no
			// completion callback follows; the tappable error overlay is the only way out besides
			// back.
			public boolean onError(MediaPlayer mp, int what, int extra) {
				LogUtils.debug("### VideoView: onError");
				showErrorMessage();
				return true;
			}
		});

		// Reported once the UI and listeners are set, before the video starts loading.
		callBackOnLoaded();

		// 動画を設定
		setVideoURI(Uri.parse(movie_url));

		// 秒毎に時間表示を更新
		final Runnable execOnUI = new Runnable() {

			public void run() {
				if (tvTime != null) {
					// Whole seconds left, e.g. duration 95000 ms and position 20000 ms give 75,
					// shown as "-01:15".
					int rem = (getDuration() - getCurrentPosition()) / 1000;
					tvTime.setText(String.format("-%02d:%02d", rem / 60, rem % 60));
				}

				// UILayoutを自動で非表示にする
				if (UILayout != null && UILayout.getVisibility() == View.VISIBLE) {
					if (isPlaying()) {
						// Hides the controls only while playing and once 2900 ms have passed since
						// the last toggle tap; at a one-second tick, that happens roughly 3 to 4 s
						// after the tap.
						if (System.currentTimeMillis() - lastTouch > 2900L) {
							setUILayoutInvisible();
						}
					}
				}
			}
		};
		final Runnable execOnScheduler = new Runnable() {
			public void run() {
				_activity.runOnUiThread(execOnUI);
			};
		};
		// First run after 1 s, then every second; the task hops to the UI thread because views
		// must be touched there. destroy() shuts the scheduler down.
		scheduler.scheduleAtFixedRate(execOnScheduler, 1, 1, TimeUnit.SECONDS);
	}

	/**
	 * Starts or resumes playback, hides poster and controls, and reports status 1 until an
	 * analytics response has been accepted.
	 */
	public void play() {
		super.start();
		setPosterImageInvisible();
		setPlayButtonInvisible();
		setStopButtonVisible();
		setUILayoutInvisible();

		// Analysis API の status=1 を送信
		if (!hasSentAN4Status1) {
			// Until the response handler sets the flag, every play tap sends status 1 again.
			List<BasicNameValuePair> _parameters = new ArrayList<BasicNameValuePair>();
			_parameters.addAll(parameters);
			_parameters.add(new BasicNameValuePair("status", "1"));
			ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(SdkType.SDK_RECOMMEND);
			client.post(ValdelixApiUrl.URL.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), _parameters, AN4JsonHandler);
		}
	}

	/**
	 * Pauses and shows the controls with the play button, which resumes via play().
	 */
	public void stop() {
		super.pause();
		setStopButtonInvisible();
		setPlayButtonVisible();
		setUILayoutVisible();
	}

	/**
	 * Called from the end page: hides the web view, clears the status 1 flag and replays from the
	 * start.
	 */
	public void repeat() {
		if (webView != null) {
			setWebViewInvisible();
		}
		hasSentAN4Status1 = false;
		super.seekTo(0);
		play();
	}

	/**
	 * complete selects status 4 (end-page store link) or 3 (on-video button), then opens the
	 * installed app or the store.
	 */
	private void downloadNow(boolean complete) {
		// Analysis API の status=3 または 4 を送信
		List<BasicNameValuePair> _parameters = new ArrayList<BasicNameValuePair>();
		_parameters.addAll(parameters);
		_parameters.add(new BasicNameValuePair("status", complete ? "4" : "3"));
		ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(SdkType.SDK_RECOMMEND);
		client.post(ValdelixApiUrl.URL.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), _parameters, AN4JsonHandler);

		// インストール済ならアプリを起動し、未インストールならストアへ
		final ValdelixAdViewOwn.OwnParseList app = ValdelixAdViewOwn.getOwnParseList(appli_id_to);
		// The app is launched only when the lookup gives both a package and a launch class and
		// that package is installed.
		if (app != null && !TextUtils.isEmpty(app.getDefaultPackage()) && !TextUtils.isEmpty(app.getLaunchClass())
				&& Utils.isInstalledAppli(app.getDefaultPackage())) {
			openApp(app.getDefaultPackage(), app.getLaunchClass());
		} else {
			goToStore();
		}
	}

	/**
	 * Launches the named activity with ACTION_MAIN in a new task, then closes the ad; if the
	 * launch throws, the error is logged and the ad stays open.
	 */
	private void openApp(String defaultPackage, String launchClass) {
		try {
			LogUtils.debug("### video view: インストール済なので起動します : " + launchClass);
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName(defaultPackage, launchClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			_activity.startActivity(intent);
			close(); // 閉じる
		} catch (ActivityNotFoundException e) {
			LogUtils.printStackTrace(e);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 * Loads the store URL, built in parseQuery() with is_sdk=1 and the ad parameters, into the
	 * hidden web view, then closes the ad.
	 */
	private void goToStore() {
		try {
			LogUtils.debug("### video view: ストアに移動するため閉じます");
			setWebViewInvisible();
			webView.loadUrl(store_url);
			close(); // 閉じる
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 * The controls are hidden so only the error text, which closes on tap, stays in front.
	 */
	private void showErrorMessage() {
		setUILayoutInvisible();
		setErrorMessageVisible();
	}

	/**
	 * Back closes the ad and is consumed; other keys are returned unconsumed.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isConsumed = false;
		// バックキー
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			LogUtils.debug("### VideoView: closed by back-key");
			close(); // 消す
			isConsumed = true;

		} else {
			isConsumed = false;
		}

		return isConsumed;
	}

	/**
	 * Every touch is consumed. Only ACTION_UP toggles the controls, and only while playing, so
	 * paused-state controls stay on screen.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			if (UILayout != null && isPlaying()) {
				if (UILayout.getVisibility() == View.VISIBLE) {
					setUILayoutInvisible();
				} else {
					setUILayoutVisible();
				}
				lastTouch = System.currentTimeMillis();
			}
		}
		return true;
	}

	/**
	 * Logs when the bounds change; the override does no layout work of its own.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) {
			LogUtils.debug("### VideoView: onLayout changed");
		}
	}

	/**
	 * 広告表示を終了し、ビデオ領域のViewを解放する
	 */
	public void close() {
		// Safe to call repeatedly: the flag makes the sound-finished and closed callbacks and
		// destroy() run once.
		LogUtils.debug("### close:" + isClosing);

		if (!isClosing) {
			isClosing = true;
			callBackOnSoundUseFinished();
			callBackOnClosed();
			destroy();
		}
	}

	/**
	 * 残存リソースを破棄する
	 */
	public void destroy() {
		// Stops the player, stops the timer, unregisters the receiver, detaches the overlay and
		// clears the analytics parameters. It runs once per instance.
		LogUtils.debug("### destroy:" + isDestroying);

		if (!isDestroying) {
			isDestroying = true;
			// Playback is stopped before the scheduler shuts down, so no further position reads
			// are requested.
			stopPlayback();

			// 破棄
			if (scheduler != null) {
				scheduler.shutdown();
			}
			if (_activity != null) {
				if (audioBecomingNoisy != null) {
					// Only the sound-on branch registered the receiver, hence the null check.
					_activity.unregisterReceiver(audioBecomingNoisy);
					LogUtils.debug("### unregisterReceiver");
				}
			}

			final ValdelixAdViewVideo video = this;
			// Detaching runs on the UI thread because close() is also reached from download
			// callbacks.
			_activity.runOnUiThread(new Runnable() {
				public void run() {
					// The parent is the black bg; removing it from the content root also removes
					// the poster, controls, error text and web view.
					ViewGroup p = (ViewGroup) video.getParent();
					if (p != null) {
						ViewGroup pp = (ViewGroup) p.getParent();
						if (pp != null) {
							// 親の親から親を外す
							pp.removeView(p);
						}
					}
				}
			});

			// Clearing the list means a later completion call sees no parameters and closes
			// immediately.
			if (this.parameters != null) {
				this.parameters.clear();
			}
		}
	}

	// クエリの分解
	private void parseQuery() {
		// Splits the query on "&" and for each known key takes the text after "key=". A null query
		// leaves every field null and parameters empty.
		if (_query != null) {
			String[] params = _query.split("&");
			if (params != null) {
				String creative_id = null;
				String ad_location = null;
				String ad_model = null;
				String impression_id = null;
				String incentive_type = null;
				String display_number = null;
				String install_flg = null;
				String ad_type = null;
				for (String param : params) {
					if (param.indexOf("movie_url") >= 0) {
						// A key may appear anywhere in the piece; the value starts right after
						// "key=". For "movie_url=abc" indexOf is 0, the offset is 10, and the
						// value is "abc".
						int startIndex = param.indexOf("movie_url") + "movie_url=".length();
						this.movie_url = param.substring(startIndex);
					}
					if (param.indexOf("poster_url_rect") >= 0) {
						int startIndex = param.indexOf("poster_url_rect") + "poster_url_rect=".length();
						this.poster_url_rect = param.substring(startIndex);
					}
					if (param.indexOf("store_url") >= 0) {
						int startIndex = param.indexOf("store_url") + "store_url=".length();
						this.store_url = param.substring(startIndex);
					}
					if (param.indexOf("impression_id") >= 0) {
						int startIndex = param.indexOf("impression_id") + "impression_id=".length();
						impression_id = param.substring(startIndex);
					}
					if (param.indexOf("ad_model") >= 0) {
						int startIndex = param.indexOf("ad_model") + "ad_model=".length();
						ad_model = param.substring(startIndex);
					}
					if (param.indexOf("ad_type") >= 0) {
						int startIndex = param.indexOf("ad_type") + "ad_type=".length();
						ad_type = param.substring(startIndex);
					}
					if (param.indexOf("ad_location") >= 0) {
						int startIndex = param.indexOf("ad_location") + "ad_location=".length();
						ad_location = param.substring(startIndex);
					}
					if (param.indexOf("appli_id_to") >= 0) {
						int startIndex = param.indexOf("appli_id_to") + "appli_id_to=".length();
						this.appli_id_to = param.substring(startIndex);
					}
					if (param.indexOf("creative_id") >= 0) {
						int startIndex = param.indexOf("creative_id") + "creative_id=".length();
						creative_id = param.substring(startIndex);
					}
					if (param.indexOf("display_number") >= 0) {
						int startIndex = param.indexOf("display_number") + "display_number=".length();
						display_number = param.substring(startIndex);
					}
					if (param.indexOf("incentive_type") >= 0) {
						int startIndex = param.indexOf("incentive_type") + "incentive_type=".length();
						incentive_type = param.substring(startIndex);
					}
					if (param.indexOf("install_flg") >= 0) {
						int startIndex = param.indexOf("install_flg") + "install_flg=".length();
						install_flg = param.substring(startIndex);
					}

					if (param.indexOf("ad_id_to") >= 0) {
						int startIndex = param.indexOf("ad_id_to") + "ad_id_to=".length();
						this.ad_id_to = param.substring(startIndex);
					}

					if (param.indexOf("ad_id_from") >= 0) {
						int startIndex = param.indexOf("ad_id_from") + "ad_id_from=".length();
						this.ad_id_from = param.substring(startIndex);
					}
					if (param.indexOf("movie_voice_flg") >= 0) {
						int startIndex = param.indexOf("movie_voice_flg") + "movie_voice_flg=".length();
						this.movie_voice_flg = param.substring(startIndex);
					}
				}

				// is_sdk=1 is added with "?" or "&" depending on whether the URL already has a
				// query; e.g. "s?x=1" becomes "s?x=1&is_sdk=1".
				if (!TextUtils.isEmpty(store_url)) {
					// ストアURLにSDK連携を意味するパラメータを挟み込む
					store_url = store_url + (store_url.indexOf("?") > 0 ? "&" : "?") + "is_sdk=1";

					// ad_id_to, ad_type and ad_model are appended only when non-empty and without
					// encoding.
					if (!TextUtils.isEmpty(ad_id_to)) {
						store_url = store_url + "&ad_id_to=" + ad_id_to;
					}
					if (!TextUtils.isEmpty(ad_type)) {
						store_url = store_url + "&ad_type=" + ad_type;
					}
					if (!TextUtils.isEmpty(ad_model)) {
						store_url = store_url + "&ad_model=" + ad_model;
					}
				}

				LogUtils.debug("### webview client: ext-app/movie URL : " + movie_url);

				// Fixed order of ten pairs shared by every analytics post; keys missing from the
				// query are added with null values.
				parameters.add(new BasicNameValuePair("system", "ad"));
				parameters.add(new BasicNameValuePair("impression_id", impression_id));
				parameters.add(new BasicNameValuePair("ad_model", ad_model));
				parameters.add(new BasicNameValuePair("ad_type", ad_type));
				parameters.add(new BasicNameValuePair("ad_location", ad_location));
				parameters.add(new BasicNameValuePair("appli_id_to", appli_id_to));
				parameters.add(new BasicNameValuePair("creative_id", creative_id));
				parameters.add(new BasicNameValuePair("display_number", display_number));
				parameters.add(new BasicNameValuePair("incentive_type", incentive_type));
				parameters.add(new BasicNameValuePair("install_flg", install_flg));
			}
		}
	}

	// 動画終了画面用のwebviewクライアント
	private static class WebViewClientForAdViewVideo extends ValdelixWebViewClient {

		/**
		 * A weak reference keeps the web view client from holding the video view alive on its own.
		 */
		private WeakReference<ValdelixAdViewVideo> video = null;

		public WebViewClientForAdViewVideo(Activity activity, ValdelixListenerContainer container, ValdelixAdViewVideo _video) {
			super(activity, container);
			video = new WeakReference<ValdelixAdViewVideo>(_video);
		}

		/**
		 * The path of the clicked URL, with its leading slash removed, picks the action: "movie"
		 * or "repeat" replays, "store" opens the app or store as status 4, "close" closes. Other
		 * URLs go to the base client.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean isConsumed = false;

			URI uri = null;
			try {
				uri = new URI(url);
			} catch (URISyntaxException e) {
				LogUtils.printStackTrace(e);
				// Returning false lets the web view load a URL that could not be parsed as a URI.
				return false;
			}
			String op = uri.getPath();
			// "/store" becomes "store"; a null path (e.g. an opaque URI) falls through to the base
			// client.
			if (null != op && op.startsWith("/")) {
				op = op.substring(1, op.length());
			}

			// 動画を最初から再生
			if ("movie".equals(op) || "repeat".equals(op)) {
				// Replays in place and hides the end page, without reloading it.
				video.get().repeat(); // 繰り返す

				isConsumed = true;
			} else if ("store".equals(op)) {
				// true selects analytics status 4 for the end page's store link.
				video.get().downloadNow(true);

				isConsumed = true;
			} else if ("close".equals(op)) {
				// Closing removes the overlay, including this web view.
				video.get().close(); // 閉じる

				isConsumed = true;
			} else {
				// Any other URL is handled by the shared Valdelix client.
				isConsumed = super.shouldOverrideUrlLoading(view, url);
			}

			return isConsumed;
		}

		/**
		 * Only calls the base implementation.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

}
