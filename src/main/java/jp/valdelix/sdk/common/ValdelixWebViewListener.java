package jp.valdelix.sdk.common;

/**
 * SDKの画面表示の応答を受け取るためのリスナー（旧リスナー）
 */
public interface ValdelixWebViewListener {

	/** 画面が開いた時に呼ばれる */
	void OnOpened();

	/** 画面が正常に閉じられた時に呼ばれる */
	void OnClosed();

	/** 画面がエラーにより閉じられた時に呼ばれる */
	void OnClosedWithError(int errorCode, String description);

	/** 画面が開けなかった時に呼ばれる */
	void OnFailedOpen(Throwable e);
}
