/*
 * Holds the identity of one ad request (its request code, location and model) together with up to
 * two listeners: an older ValdelixWebViewListener and a newer ValdelixWebViewListener2. Each On*
 * event method forwards to whichever listeners are set. The new listener is called first and
 * receives this container, so it can read the request data. The old listener gets only plain
 * arguments. The isOpened flag records that an open or load event reached a listener, and the
 * event methods need no particular call order.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.util.LogUtils;

/**
 * 画面の表示の応答をそれぞれの広告画面に渡すためのクラス
 */
public class ValdelixListenerContainer {

	// リスナコンテナの各メンバ
	private String adRequestCode = null;
	private String adLocation = null;
	private ValdelixConsts.AdModel adModel = null;
	/**
	 * Either listener may be null, and each constructor assigns both fields, nulling the one it
	 * does not take, so a container forwards only to the listeners it was built with.
	 */
	private ValdelixWebViewListener webViewListener = null;
	private ValdelixWebViewListener2 webViewListener2 = null;
	/**
	 * Becomes true when OnOpened reaches an old listener or when OnLoaded reaches a new one. Every
	 * constructor starts it at false.
	 */
	private boolean isOpened = false;
	private boolean isCanceled = false;

	/**
	 * 新リスナー用コンストラクタ
	 * @param _adRequestCode　リクエストコード
	 * @param _adModel		広告タイプ
	 * @param _adLocation	広告位置
	 * @param _webViewListener2 リスナー
	 */
	public ValdelixListenerContainer(String _adRequestCode, ValdelixConsts.AdModel _adModel, String _adLocation
			, ValdelixWebViewListener2 _webViewListener2) {

		adRequestCode = _adRequestCode;
		adLocation = _adLocation;
		adModel = _adModel;
		webViewListener = null;
		webViewListener2 = _webViewListener2;
		isOpened = false;
		isCanceled = false;
	}

	/**
	 * 旧リスナー用コンストラクタ
	 * @param _adRequestCode　リクエストコード
	 * @param _adModel		広告タイプ
	 * @param _adLocation	広告位置
	 * @param _webViewListener リスナー
	 */
	public ValdelixListenerContainer(String _adRequestCode, ValdelixConsts.AdModel _adModel, String _adLocation
			, ValdelixWebViewListener _webViewListener) {

		adRequestCode = _adRequestCode;
		adLocation = _adLocation;
		adModel = _adModel;
		webViewListener = _webViewListener;
		webViewListener2 = null;
		isOpened = false;
		isCanceled = false;
	}

	/**
	 * 両リスナー用コンストラクタ
	 * @param _adRequestCode　リクエストコード
	 * @param _adModel		広告タイプ
	 * @param _adLocation	広告位置
	 * @param _webViewListener 旧リスナー
	 * @param _webViewListener2 新リスナー
	 */
	public ValdelixListenerContainer(String _adRequestCode, ValdelixConsts.AdModel _adModel, String _adLocation
			, ValdelixWebViewListener _webViewListener, ValdelixWebViewListener2 _webViewListener2) {

		adRequestCode = _adRequestCode;
		adLocation = _adLocation;
		adModel = _adModel;
		webViewListener = _webViewListener;
		webViewListener2 = _webViewListener2;
		isOpened = false;
		isCanceled = false;
	}

	public String getadRequestCode() {
		return adRequestCode;
	}

	public String getadLocation() {
		return adLocation;
	}

	public ValdelixConsts.AdModel getadModel() {
		return adModel;
	}

	public ValdelixWebViewListener getwebViewListener() {
		return webViewListener;
	}

	public ValdelixWebViewListener2 getwebViewListener2() {
		return webViewListener2;
	}

	/**
	 * Reports the isOpened flag, which is set by whichever of OnOpened or OnLoaded matches the
	 * listener kind present.
	 */
	public boolean isCallOpend() {
		return isOpened;
	}

	public boolean isCanceled() {
		return isCanceled;
	}

	/**
	 * リスナコンテナに含まれるデータの出力
	 */
	public void DebugOut() {

		// Each field is logged, with an explicit "null" when absent. Listeners are logged only as
		// active or null, never by their contents.
		LogUtils.debug("##### Output Container Data Start ####");
		if(adRequestCode != null) {
			LogUtils.debug("adRequestCode => " + adRequestCode);
		}
		else {
			LogUtils.debug("adRequestCode => null");
		}
		if(adLocation != null) {
			LogUtils.debug("adLocation => " + adLocation);
		}
		else {
			LogUtils.debug("adLocation => null");
		}
		if(adModel != null) {
			LogUtils.debug("adModel => " + adModel.getAdModelString());
		}
		else {
			LogUtils.debug("adModel => null");
		}
		if(webViewListener != null) {
			LogUtils.debug("webViewListener => active");
		}
		else {
			LogUtils.debug("webViewListener => null");
		}
		if(webViewListener2 != null) {
			LogUtils.debug("webViewListener2 => active");
		}
		else {
			LogUtils.debug("webViewListener2 => null");
		}
		LogUtils.debug("##### Output Container Data End ####");
	}

	// 表示イベント
	public void OnOpened() {
		// The new listener is told first and gets this container. The old listener follows with no
		// arguments.
		if (webViewListener2  != null) {
			webViewListener2.onOpened(this);
		}

		if (webViewListener!= null) {
			webViewListener.OnOpened();
			// Only the old-listener path marks the container opened here. For a new listener,
			// OnLoaded sets the flag instead.
			isOpened = true;
		}
	}

	// コンテンツ表示イベント
	public void OnLoaded() {
		if (webViewListener2  != null) {
			webViewListener2.onLoaded(this);
			isOpened = true;
		}

		if (webViewListener!= null) {
			;
		}
	}

	// エラー表示イベント
	public void OnFailedOpen(Throwable e) {

		// With no specific code, the new listener is given the generic VALDELIX_UNEXPECTED_ERROR
		// value and message, first through onFailedOpen and then through the catch-all onFailed.
		if (webViewListener2  != null) {
			webViewListener2.onFailedOpen(this, ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR
					.getValue(), ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR.getMessage(), e);
			webViewListener2.onFailed(this, ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR
					.getValue(), ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR.getMessage(), e);
		}

		if (webViewListener!= null) {
			webViewListener.OnFailedOpen(e);
		}
	}

	// エラー表示イベント（新リスナー用）
	public void OnFailedOpen(int errorCode, String description, Throwable e) {

		// A null cause is replaced by a ValdelixException built from the description, so both
		// listeners receive a non-null Throwable.
		if (e == null) {
			e = new ValdelixException(description);
		}

		if (webViewListener2  != null) {
			webViewListener2.onFailedOpen(this, errorCode, description, e);
			webViewListener2.onFailed(this, errorCode, description, e);
		}

		if (webViewListener!= null) {
			webViewListener.OnFailedOpen(e);
		}
	}

	// クローズイベント
	public void OnClosed() {
		if (webViewListener2  != null) {
			webViewListener2.onClosed(this);
		}

		if (webViewListener != null) {
			webViewListener.OnClosed();
		}
	}

	// クローズイベント（エラーイベント）
	public void OnClosedWithError(int errorCode, String errorMessage) {
		// onClosedWithError is followed by onFailed, whose exception is built from the ErrorCode
		// looked up for the given integer code.
		if (webViewListener2  != null) {
			webViewListener2.onClosedWithError(this, errorCode, errorMessage);
			webViewListener2.onFailed(this, errorCode, errorMessage
					,new ValdelixException(ValdelixErrors.ErrorCode.getErrorCode(errorCode)));
		}

		if (webViewListener != null) {
			webViewListener.OnClosedWithError(errorCode, errorMessage);
		}
	}

	// 音声使用開始イベント
	public void OnSoundUseStarted() {
		// Sound events exist only on ValdelixWebViewListener3, so they reach a new listener only
		// when it implements that subinterface. The old listener is never told.
		if (webViewListener2 != null && webViewListener2 instanceof ValdelixWebViewListener3) {
			((ValdelixWebViewListener3)webViewListener2).onSoundUseStarted(this);
		}
	}

	// 音声使用終了イベント
	public void OnSoundUseFinished() {
		if (webViewListener2 != null && webViewListener2 instanceof ValdelixWebViewListener3) {
			((ValdelixWebViewListener3)webViewListener2).onSoundUseFinished(this);
		}
	}
}
