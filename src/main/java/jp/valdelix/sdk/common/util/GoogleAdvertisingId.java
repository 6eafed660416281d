/*
 * Fetches the Google Play services advertising ID info once on a background thread and keeps it in
 * static fields for later reads. checkIsGooglePlayServiceAvailable must run first. It records
 * whether Play services is usable and, if so, raises the processing flag and starts a thread that
 * stores the fetched info and then clears the flag. getAdId and isLimitAdTrackingEnabled read the
 * cached info and fall back to null and false until it is present. Callers can poll
 * isProcessingAdId to learn when the fetch has ended.
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

import jp.valdelix.sdk.common.ValdelixSettings;

/**
 * XAID Utility for Google.
 *
 */
public class GoogleAdvertisingId {
  /**
   * The fetch thread writes this and caller threads read it, hence volatile. It stays null if the
   * fetch fails or has not finished.
   */
  private static volatile AdvertisingIdClient.Info adIdInfo = null;

  private static boolean isGooglePlayServiceAvailable = false;
  private static volatile boolean adIdProcessing = false;

  
  /**
   * XAID を取得する
   * 
   * @return 端末IDを返す。取得できなければnullを返す。
   */
  public static String getAdId() {
    return adIdInfo == null ? null
        : adIdInfo.getId();
  }


  /**
   * XAID のオプトアウトフラグを取得する
   * 
   * @return オプトアウトが許可されていれば true を返す。許可されていなければ false を返す。
   */
  public static boolean isLimitAdTrackingEnabled() {
    boolean limitAdTracking = false;
    // Reports false, not the real opt-out setting, both when Play services was found unusable and
    // while the info is still missing.
    if (!GoogleAdvertisingId.isGooglePlayServiceAvailable()) {
      LogUtils.debug("********* isGooglePlayServiceAvailable : false");
    } else if (adIdInfo == null) {
      LogUtils.debug("********* adIdInfo : null");
    } else {
      LogUtils.debug("********* adIdInfo.isLimitAdTrackingEnabled() :" + adIdInfo.isLimitAdTrackingEnabled());
      limitAdTracking = adIdInfo.isLimitAdTrackingEnabled();
    }
    return limitAdTracking;
  }

  
  /**
   * XAIDが使用可能かを調べる
   * 
   * @return 使用できればtrue を返す。エラーならば false を返す。
   */
  public static boolean isGooglePlayServiceAvailable() {
    return isGooglePlayServiceAvailable;
  }
  
  
  /**
   * isGooglePlayServiceAvailable のチェックを行う
   */
  public static void checkIsGooglePlayServiceAvailable() {
    checkIsGooglePlayServiceAvailable(ValdelixSettings.getContext());
  }
  
  /**
   * isGooglePlayServiceAvailable のチェックを行う
   * 
   * @param _context アプリのコンテキスト
   */
  public static void checkIsGooglePlayServiceAvailable(final Context _context) {

    // FROYO (API 8) and below are excluded, so on those versions both flags end false and no fetch
    // starts.
    if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO ) {
      // SDK version 8 対応 に対して サポート外
      isGooglePlayServiceAvailable = false;
      adIdProcessing = false;
    } else {
      try {
        final int ret = GooglePlayServicesUtil
            .isGooglePlayServicesAvailable(_context);
        if (ret == ConnectionResult.SUCCESS) {
          LogUtils.debug("***** check Google Play Service : OK");
          isGooglePlayServiceAvailable = true;
          // Raised before the thread starts, so a caller that checks isProcessingAdId right after
          // this method returns sees the fetch as in progress.
          adIdProcessing = true;

          // AdvertisingIdClient service connect...
          Thread thread = new Thread() {
            public void run() {
              try {
                adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
              } catch (IllegalStateException e1) {
                LogUtils.printStackTrace(e1);
              } catch (GooglePlayServicesRepairableException e2) {
                LogUtils.printStackTrace(e2);
              } catch (IOException e3) {
                LogUtils.printStackTrace(e3);
              } catch (GooglePlayServicesNotAvailableException e4) {
                LogUtils.printStackTrace(e4);
              }
              // Cleared whether or not the fetch succeeded, so the flag marks completion, not
              // success; adIdInfo may still be null here.
              adIdProcessing = false;
              LogUtils.debug("***** check AdvertisingIdClient : "+adIdInfo); 
            }
          };
          thread.start();

        } else {
          LogUtils.debug("***** check Google Play Service : ERR Status="
              + ret + " ( see ConnectionResult )");
          isGooglePlayServiceAvailable = false;
          adIdProcessing = false;
        }

      } catch (Exception e) {
        // Any exception from the availability check is handled like an unavailable service, with
        // both flags set false.
        LogUtils.debug("***** error to check Google Play Service : "); 
        LogUtils.printStackTrace(e);
        isGooglePlayServiceAvailable = false;
        adIdProcessing = false;
      }
    }
  }

  
  /**
   * XAIDの処理が完了しているかを返す
   * 
   * @return 処理中はtrue を返す。処理完了していればfalse を返す。
   */
  public static boolean isProcessingAdId() {
    return adIdProcessing;
  }

  
}
