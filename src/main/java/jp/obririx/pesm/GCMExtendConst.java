/*
 * Shared keys and values for the notification classes. Intent extra keys are built by prefixing
 * PACKAGE to the suffixes below.
 */
package jp.obririx.pesm;

/**
 * 定数クラス
 */
public final class GCMExtendConst {
	
	/**
	 * Googleで設定されたプロダクトナンバー 
	 */
    protected static final String PRODUCT_NUMBER = "YOUR_GCM_SENDER_ID";

	/**
	 * ログ用タグ名 
	 */
    protected static final String TAG = "Push Notifications";
    
	/**
	 * パッケージ名
	 */
    protected static final String PACKAGE = "jp.obririx.pesm";
    
	/**
	 * 実行クラス名
	 */
    protected static final String CLASS_NAME = ".Main";
    
	/**
	 * タイトル名 
	 */
    protected static final String TITLE = "PES COLLECTION";
    
	/**
	 * ссылка на ресурсы 
	 */
    protected static final int NOTIFY_ICON = R.drawable.a0_notify_icon;
	
    protected static final int REQUEST_CODE = 0x80001103;
	/**
	 * BOOT_FROM_MANUAL and NOTIFY_TYPE_INVALID share 0, so an unset boot type reads as a manual
	 * launch.
	 */
	protected static final int BOOT_FROM_MANUAL = 0;
	protected static final int BOOT_FROM_LOCAL = 1;
	protected static final int BOOT_FROM_REMOTE = 2;
    protected static final int NOTIFY_TYPE_INVALID = 0;
    /**
     * Combined with PACKAGE, e.g. ".bootType" becomes "jp.obririx.pesm.bootType".
     */
    protected static final String BOOT_TYPE = ".bootType";
    protected static final String BOOT_NOTIFY_ID = ".bootNotifyId";
    protected static final String NOTIFY_ID = ".notifyId";
    protected static final String NOTIFY_MSG = ".msg";
}
