package jp.valdelix.sdk.reward;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.io.Serializable;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Utils;

/**
 * Class of Track Reward AD from outside of valdelix
 * 
 */
public class RewardNetwork implements Serializable{
    private static final long serialVersionUID = 1L;

    /** Instanse of own */
    private static final RewardNetwork instance = new RewardNetwork();

    /** Instanse of core */
    private static RewardNetworkCore coreInstance = new RewardNetworkCore();

    /**
     * Return own instance. Singleton
     * 
     * @return own instance
     */
    public static RewardNetwork getInstance() {
        // Every method is static and works on the one shared coreInstance, so this instance holds
        // no state of its own.
        return instance;
    }

    /**
     * Constructor
     */
    private RewardNetwork() {
    }

    /**
     * Return initialize state
     * 
     * @return initialize state
     */
    public static String getInitializeFlg() {
        // Not gated by Utils.initCheck, so it can be queried before any other call here. The value
        // comes from the shared core.
        return coreInstance.getInitializeFlg();
    }

    /**
     * Display Track AD Window
     * 
     * @param act Activity
     * @param adid AD's ID
     * @param listener リスナー
     */
    public static void openAdScreen(Activity act, String adid, ValdelixWebViewListener listener){
        // Every public call goes through Utils.initCheck first. When it returns false, the core is
        // not called and the method returns without doing anything.
        if(Utils.initCheck(null,listener)){
            coreInstance.openAdScreen(act, adid, listener);
        }
    }

    /**
     * Display Track AD Area
     * 
     * @param act Activity
     * @param parent 表示する親レイアウト
     * @param margin 余白
     * @param adid AD's ID
     * @param listener リスナー
     */
    public static void openAdArea(Activity act, ViewGroup parent, Rect margin, String adid, ValdelixWebViewListener listener){
        if(Utils.initCheck(null,listener)){
            coreInstance.openAdArea(act, parent, margin, adid, listener);
        }
    }

    /**
     * Close Track AD Area (Destroy Track AD Area View)
     * 
     * @param act Activity
     * @param parent 表示する親レイアウト
     */
    public static void closeAdArea(Activity act, ViewGroup parent){
        // Neither handler nor listener exists for close, so the check receives two nulls.
        if(Utils.initCheck(null,null)){
            coreInstance.closeAdArea(act, parent);
        }
    }

    /**
     * Hide or Show Track AD Area View
     * 
     * @param act Activity
     * @param parent 表示する親レイアウト
     * @param visible Show/Hide flag(true:Show / false:Hide)
     */
    public static void setAdAreaVisible(Activity act, ViewGroup parent, boolean visible){
        if(Utils.initCheck(null,null)){
            coreInstance.setAdAreaVisible(act, parent, visible);
        }
    }

    /**
     * Call all app installation flag change
     * 
     * @param handler リスナー
     */
    public static void getAllInstallFlg(ValdelixNetworkHandler handler){
        // The handler is handed to the check as well, so the check has the caller's handler when
        // it fails.
        if(Utils.initCheck(handler,null)){
            coreInstance.getAllInstallFlg(handler);
        }
    }

    /**
     * Get Track AD installation status
     * 
     * @param handler リスナー
     */
    public static void getAdStatus(ValdelixNetworkHandler handler){
        if(Utils.initCheck(handler,null)){
            // Fixed to AdModel.REWARDVIEW, the same model clearAdStatusCache clears, so both act
            // on one cached status.
            coreInstance.getAdStatus(ValdelixConsts.AdModel.REWARDVIEW, handler);
        }
    }

    /**
     * Delete Cache(Track status) data 
     */
    public static void clearAdStatusCache(){
        if(Utils.initCheck(null,null)){
            coreInstance.clearAdStatusCache(ValdelixConsts.AdModel.REWARDVIEW);
        }
    }
}
