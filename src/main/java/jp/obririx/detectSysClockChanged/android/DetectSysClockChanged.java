/*
 * Captures wall-clock time and time since boot at each pause and resume, and hands each snapshot
 * to a native callback. The constructor registers the instance with GalneLin as a pause/resume
 * handler, and Term undoes that registration. Every callback builds a fresh SysClock and forwards
 * it, ignoring a missing native binding.
 */
package jp.obririx.detectSysClockChanged.android;

import android.os.SystemClock;

import com.GalneLin.GalneLin;

import jp.obririx.common.PauseResumeHandler;

/**
 * 時刻改ざんを検出するための エポックタイム/ブート時間の取得機構
 */

class DetectSysClockChanged implements PauseResumeHandler {
    /** システム時間情報 */
    public static class SysClock {
        /** 'エポックタイムの取得 '
         * Unix時間
         * - System.currentTimeMillis() の戻り値 Unix Time (GMT エポックタイム 1970年1月1日を0として、ミリ秒単位で、経過している時間) */
        long epoch;

        /** 'ブートからの経過時間取得'
         * - 端末のスタンバイ時間を含めたブートからの経過時間
         * - elapsedRealtime() システムブートからのミリ秒 */
        long elapsed;
    }

    private static final String TAG = "DSCC";

    DetectSysClockChanged() {
        GalneLin.addPauseResumeHandler(this);
    }

	public void Term() {
        GalneLin.removePauseResumeHandler( this );
    }

    /* * * * * * *
     * システム時間の取得
     * */
    public SysClock DSCC_GetSystemClock() {
        SysClock rv = new SysClock();

        // The wall clock can be set by the user while elapsedRealtime cannot, so comparing how
        // much each moved between two snapshots exposes a change, e.g. epoch +60000 ms against
        // elapsed +1000 ms.
        rv.epoch = System.currentTimeMillis();
        rv.elapsed = SystemClock.elapsedRealtime();

        return rv;
    }

    @Override
    public void handleOnPause() {
        safe_CBonPause(DSCC_GetSystemClock());
    }

    @Override
    public void handleOnResume() {
        safe_CBonResume( DSCC_GetSystemClock() );
    }

    /* * * * * * *
     * 安全な （ ネイティブ未登録でも死なない） コール ヘルパー
     * */
    private static void safe_CBonPause(SysClock sc) {
        // Swallowing UnsatisfiedLinkError lets pause and resume proceed when no native
        // implementation of the method is linked.
        try {
            native_ON_PAUSE_CALLBACK(sc);
        } catch (java.lang.UnsatisfiedLinkError e) {
        }
    }
    private static void safe_CBonResume(SysClock sc) {
        try {
            native_ON_RESUME_CALLBACK(sc);
        } catch (java.lang.UnsatisfiedLinkError e) {
        }
    }

    /* * * * * * *
     * JNIコールブリッジ
     * */
    public static native void native_ON_PAUSE_CALLBACK(SysClock sc);
    public static native void native_ON_RESUME_CALLBACK(SysClock sc);

}
