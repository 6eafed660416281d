/*
 * Bridges native code to the Valdelix reward, recommend and analysis SDK calls. Native code calls
 * the public ApplinkReward_* methods, and the SDK answers asynchronously through handler or
 * web-view listener callbacks. Those callbacks update the shared fields mInitialized, mUdid,
 * mApplistState and mRecommendListState, then pass a small result object to a native callback
 * through a safe_CB* helper. ApplinkReward_Initialize must run first. The IsEnable* getters report
 * cached list state only after initialization has succeeded, and that state is known only once the
 * matching Query call has answered.
 */
package jp.obririx.applinkNetwork.android;

import com.ideaworks3d.ixvitia.LoaderActivity;

import jp.valdelix.sdk.analysis.AnalysisNetwork;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.reward.RewardNetwork;

public class ApplinkReward {
	
	static final private String TAG = "ApplinkReward";
	
	/**
	 * Values of mInitialized and of InitResult.state. INITIALIZING is also the state again after
	 * ApplinkReward_Terminate.
	 */
	static final private int INITIALIZING = 0, INIT_SUCCESS = 1, INIT_FAILED = 2;
	static final private int INVALID_CAMPAIGN_ID = -1;
	/**
	 * Codes sent to native code for the all-apps-installed query; UNKNOWN is used when the SDK
	 * result is not a String or the call failed.
	 */
	static final private int REWARD_APP_INSTALL_UNKNOWN = 0, REWARD_APP_INSTALL_NOT_INSTALLED_YET = 1, REWARD_APP_INSTALL_ALL_INSTALLED = 2;
	/**
	 * Close results for the list screens: a normal close reports APPLIST_CLOSE_SUCCESS, while an
	 * error close passes the SDK's own errorCode.
	 */
	static final private int APPLIST_CLOSE_SUCCESS = 0, APPLIST_CLOSE_ERROR = 1, APPLIST_FAILED_OPEN = 2;
	/**
	 * Cached list availability; UNKNOWN is the starting value and is what the getters return until
	 * initialization succeeds.
	 */
	static final private int APPLIST_STATE_OFF=0, APPLIST_STATE_ON=1, APPLIST_STATE_UNKNOWN=-1;
	
	/**
	 * Holds the string form of the object the SDK passes on successful initialization; it stays
	 * null until then and is cleared by ApplinkReward_Terminate.
	 */
	private String  mUdid		= null;

    private int				mInitialized			= INITIALIZING;
    /**
     * Changed only by a successful query that answers with an Integer; a failed query leaves the
     * last known value in place.
     */
    private int				mApplistState			= APPLIST_STATE_UNKNOWN;
    private int				mRecommendListState		= APPLIST_STATE_UNKNOWN;
    /**
     * Stays SANDBOX until ApplinkReward_Initialize is called with release true; initializeCore
     * reads it when it starts the SDK.
     */
    private ValdelixConsts.Environment		mEnv					= ValdelixConsts.Environment.SANDBOX;
    private String			mAppId					= "";
    
    // Native Callback Initialize SDK
    static public class InitResult {
        /**
         * INIT_SUCCESS or INIT_FAILED, as passed by the initialization handler in initializeCore.
         */
        int state;
        String errMsg;
    };
    /**
     * Implemented on the native side and invoked only through safe_CBInit, so a missing native
     * implementation does not throw out of the SDK callback.
     */
    static public native void native_GET_INIT_RESULT_CALLBACK(InitResult res);
    
    // Native Callback Query Applist State
    static public class ApplistState {
        int state;
        String errMsg;
    };
    static public native void native_GET_QUERY_APPLIST_STATE_CALLBACK(ApplistState state);

    // Native Callback QueryAllApps Installed
    static public class InstallInfo {
        /**
         * Install flag parsed from the SDK string, or REWARD_APP_INSTALL_UNKNOWN when no flag
         * could be read.
         */
        int result;
        String errMsg;
    };
    static public native void native_GET_QUERY_ALLAPPS_INSTALLED_CALLBACK(InstallInfo state);

    // Native Callback Close AppList
    static public class CloseList {
        /**
         * APPLIST_CLOSE_SUCCESS, the SDK's errorCode on an error close, or -1 when the screen
         * failed to open.
         */
        int result;
        String errMsg;
    };
    static public native void native_GET_CLOSE_APPLIST_CALLBACK(CloseList state);
    
    // Native Callback Query Recommend List State
    static public native void native_GET_QUERY_RCMDLIST_STATE_CALLBACK(ApplistState state);

    //-------------------------------------------------------------------------
	// Initilaize SDK

	public ApplinkReward() {
		
 	}
	
	/**
	 * Starts the SDK with the current mAppId and mEnv. Each handler sets mInitialized before
	 * firing the native callback, so a native caller polling ApplinkReward_IsInitialized from
	 * inside that callback already sees the final state.
	 */
	private void initializeCore() {

		
		ValdelixNetwork.initialize(LoaderActivity.m_Activity.getApplicationContext(), mAppId, mEnv, new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object object) {
            	// The SDK's success object is stored as text and served later by
            	// ApplinkReward_GetUdid.
            	mUdid = object.toString();
            	mInitialized = INIT_SUCCESS;
            	safe_CBInit(INIT_SUCCESS, "Initialize finished successful.");
            }

            @Override
            public void onFailure(Throwable e) {
            	mInitialized = INIT_FAILED;
            	safe_CBInit(INIT_FAILED, "Initialize failed.");
            }
        });
	}
	
    /**
     * Sets the app id and environment before initializeCore reads them, so this order matters.
     * Returning true only means the request was started; the real outcome arrives later through
     * native_GET_INIT_RESULT_CALLBACK. For example, release false gives SANDBOX with SDK debug
     * output turned on.
     */
    public boolean ApplinkReward_Initialize(String inAppId, boolean release) {
    	mAppId = inAppId;
    	if (release == true) {
			mEnv = ValdelixConsts.Environment.RELEASE;
			ValdelixNetwork.setDebug(false);
    	} else {
			mEnv = ValdelixConsts.Environment.SANDBOX;
			ValdelixNetwork.setDebug(true);
    	}

		initializeCore();
		return true;
    }
	
	
	/**
	 * Resets only the initialization fields. The cached list states keep their values, but the
	 * IsEnable getters hide them because mInitialized is no longer INIT_SUCCESS.
	 */
	public boolean ApplinkReward_Terminate() {
		mUdid = null;
		mAppId = "";
		mInitialized = INITIALIZING;
		
		return true;
	}
	
	//-------------------------------------------------------------------------
	// MISC MANAGEMENT METHODS
	
	public int ApplinkReward_IsInitialized() {
		// Returns 0, 1 or 2 for initializing, succeeded or failed; after ApplinkReward_Terminate
		// it is 0 again.
		return mInitialized;
	}
	
	//-------------------------------------------------------------------------
	public void ApplinkReward_SetUserId(String userId) {
		ValdelixNetwork.setUserId(userId);
		return;
	}
	
	//-------------------------------------------------------------------------
	public void ApplinkReward_Resume() {
		ValdelixNetwork.resume();
	}

	//-------------------------------------------------------------------------
	public boolean ApplinkReward_IsSupported() {
		return true;
    }
    
    //-------------------------------------------------------------------------
    public String ApplinkReward_GetUdid() {
		// Null until initialization succeeds and again after ApplinkReward_Terminate.
		return mUdid;
    }

	 //-------------------------------------------------------------------------
    public String ApplinkReward_GetSDKVer() {
		return ValdelixNetwork.getSdkVersion();
    }

    
    void ApplinkReward_QueryAppListStatus() {

        RewardNetwork.getAdStatus(new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object object) {
            	// Only an Integer result is cached; any other type leaves mApplistState unchanged
            	// and reports APPLIST_STATE_UNKNOWN.
            	if( object instanceof Integer ) {
            		Integer state = (Integer)object;
           			mApplistState = state;
            		safe_CBApplistState( state, "no error" );
            	} else {
            		safe_CBApplistState( APPLIST_STATE_UNKNOWN, "result is not Integer" );
            	}
            }

            @Override
            public void onFailure(Throwable e) {
            	// The throwable's message goes to native code as errMsg and can be null.
            	safe_CBApplistState( APPLIST_STATE_UNKNOWN, e.getMessage() );
            }
        });
    }
    
    //-------------------------------------------------------------------------
    public int ApplinkReward_IsEnableAppliList() {
    	// Example: if a query cached 1 but initialization ended as INIT_FAILED, this returns -1
    	// rather than 1.
    	if (mInitialized == INIT_SUCCESS) {
    		return mApplistState;
    	} else {
    		return APPLIST_STATE_UNKNOWN;
    	}
    }
    
    //-------------------------------------------------------------------------
    public void ApplinkReward_QueryAllAppInstalled() {
        // The result arrives as a String holding the install flag.
        RewardNetwork.getAllInstallFlg(new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object object) {
            	if( object instanceof String ) {
            		String state = (String)object;
            		// Example: the string "2" is reported as REWARD_APP_INSTALL_ALL_INSTALLED and
            		// "1" as REWARD_APP_INSTALL_NOT_INSTALLED_YET.
            		safe_CBQueryAllAppsInstalled( Integer.parseInt(state), "no error" );
            	} else {
            		safe_CBQueryAllAppsInstalled( REWARD_APP_INSTALL_UNKNOWN, "result is not String"  );
            	}
            	
            }

            @Override
            public void onFailure(Throwable e) {
            	safe_CBQueryAllAppsInstalled( REWARD_APP_INSTALL_UNKNOWN, e.getMessage()  );
            }
        });
    }
    
    //-------------------------------------------------------------------------
    public void ApplinkReward_OpenAppList(String flag) {
       
        // Opens the reward list over LoaderActivity.m_Activity. Every way the screen can end is
        // reported through native_GET_CLOSE_APPLIST_CALLBACK, the same callback the recommend list
        // uses.
        RewardNetwork.openAdScreen(LoaderActivity.m_Activity, flag, new ValdelixWebViewListener() {

            public void OnClosed() {
            	safe_CBCloseList( APPLIST_CLOSE_SUCCESS, "error none" );
            }

            public void OnClosedWithError(int errorCode, String description) {
            	safe_CBCloseList( errorCode, description );
            }

            public void OnFailedOpen(Throwable throwable) {
            	safe_CBCloseList( -1, throwable.toString() );
            }

            // Opening is not reported; native code hears only when the screen closes or fails to
            // open.
            public void OnOpened() {
            }
        });
    }
    
    //-------------------------------------------------------------------------
    public void ApplinkReward_QueryEnableRecommendList(){
    	
        // Works like ApplinkReward_QueryAppListStatus but caches into mRecommendListState and
        // reports through the recommend-list native callback.
        RecommendNetwork.getAppListStatus(new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object object) {
            	if( object instanceof Integer ) {
            		Integer state = (Integer)object;
            		mRecommendListState = state;
            		safe_CBRcmdListState( state, "no error" );
            	} else {
            		safe_CBRcmdListState( APPLIST_STATE_UNKNOWN, "result is not Integer" );
            	}
            }

            @Override
            public void onFailure(Throwable e) {
            	safe_CBRcmdListState( APPLIST_STATE_UNKNOWN, e.getMessage() );
            }
        });
    }
    
    //-------------------------------------------------------------------------
    public int ApplinkReward_IsEnableRecommendList() {
    	// Uses the same gating as ApplinkReward_IsEnableAppliList: the cached recommend state is
    	// returned only after INIT_SUCCESS.
    	if (mInitialized == INIT_SUCCESS) {
    		return mRecommendListState;
    	} else {
    		return APPLIST_STATE_UNKNOWN;
    	}
    	
    }
    
    //-------------------------------------------------------------------------
    public void ApplinkReward_OpenRecommendAppList(String flag) {

        // Uses the same close codes and close callback as ApplinkReward_OpenAppList.
        RecommendNetwork.openAppList(LoaderActivity.m_Activity, flag, new ValdelixWebViewListener() {

            public void OnClosed() {
            	safe_CBCloseList( APPLIST_CLOSE_SUCCESS, "error none" );
            }

            public void OnClosedWithError(int errorCode, String description) {
            	safe_CBCloseList( errorCode, description );
            }

            public void OnFailedOpen(Throwable throwable) {
            	safe_CBCloseList( -1, throwable.toString() );
            }

            public void OnOpened() {
            }
        });
    }
    
    //-------------------------------------------------------------------------
    void ApplinkReward_PostAnalysisData(String dataid) { 
        // Posts the data id; no result of this call is forwarded to native code.
        AnalysisNetwork.postReachPointData(dataid, new ValdelixNetworkHandler() {
            public void onSuccess(Object object) {
            	if( object instanceof String ) {
            	}
            }

            public void onFailure(Throwable throwable) {
            }
        });
    }

    // SDK初期化結果のコールバック
    private static void safe_CBInit( int state, String errMsg ) {
		// The JVM throws UnsatisfiedLinkError when the native method has no loaded implementation.
		// Catching it drops the result instead of letting the error escape into the SDK callback
		// that called this.
		try {
	    	InitResult res = new InitResult();
			res.state = state;
			res.errMsg = errMsg;
	    	native_GET_INIT_RESULT_CALLBACK( res );
		} catch (UnsatisfiedLinkError e) {}
    }

    // アドステータス取得コールバック
    private static void safe_CBApplistState( int state, String errMsg ) {
		// Used by the reward-list status query for both success and failure, and a missing native
		// implementation is ignored in the same way as in safe_CBInit.
		try {
	    	ApplistState applistState = new ApplistState();
	    	applistState.state = state;
	    	applistState.errMsg = errMsg;
	    	native_GET_QUERY_APPLIST_STATE_CALLBACK( applistState );
		} catch (UnsatisfiedLinkError e) {}
    }

    
    // 全アプリインストール済み取得コールバック
    private static void safe_CBQueryAllAppsInstalled( int result, String errMsg ) {
		// Sends either the parsed install flag or REWARD_APP_INSTALL_UNKNOWN, and a missing native
		// implementation is ignored.
		try {
	    	InstallInfo info = new InstallInfo();
	    	info.result = result;
	    	info.errMsg = errMsg;
	    	native_GET_QUERY_ALLAPPS_INSTALLED_CALLBACK( info );
		} catch (UnsatisfiedLinkError e) {}
    }
    
    // リストを閉じた結果のコールバック
    private static void safe_CBCloseList( int result, String errMsg ) {
		// Called by the listeners of both list screens; result may be an SDK error code outside
		// the APPLIST_CLOSE_* values.
		try {
	    	CloseList list = new CloseList();
	    	list.result = result;
	    	list.errMsg = errMsg;
	    	native_GET_CLOSE_APPLIST_CALLBACK( list );
		} catch (UnsatisfiedLinkError e) {}
    }
    
    // レコメンドリスト状態の取得コールバック
    private static void safe_CBRcmdListState( int state, String errMsg ) {
		try {
	    	// Reuses the ApplistState holder type but sends it to the recommend-list native
	    	// callback.
	    	ApplistState recommendState = new ApplistState();
	    	recommendState.state = state;
	    	recommendState.errMsg = errMsg;
	    	native_GET_QUERY_RCMDLIST_STATE_CALLBACK( recommendState );
		} catch (UnsatisfiedLinkError e) {}
    }
}
