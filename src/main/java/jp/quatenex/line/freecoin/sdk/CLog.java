package jp.quatenex.line.freecoin.sdk;

import android.util.Log;

/**
 * Both flags start false, so nothing is logged by default.
 */
public class CLog {
    private static final String TAG = "LineFreeCoinSdk";
    private static boolean isDebug = false;
    private static boolean isTest = false;

    /**
    * debug log out
    */ 
    public static void showLog(boolean flag) {
        isDebug = flag;
    }

    /**
    * test log out
    */ 
    public static void showTestLog(boolean flag) {
        isTest = flag;
    }

    /**
     * i level log
     * 
     * @param text log message
     */    
    public static void i(String text) {
    	// i, e, w and d log only when both showLog and showTestLog are on.
    	if (isDebug && isTest) {
	       	Log.i(TAG, text);
    	}
    }

    /**
     * e level log
     * 
     * @param text log message
     */    
    public static void e(String text) {
		if (isDebug && isTest) {
	    	Log.e(TAG, text);
		}
    }

    /**
     * w level log
     * 
     * @param text log message
     */    
    public static void w(String text) {
		if (isDebug && isTest) {
	    	Log.w(TAG, text);
		}
    }

    /**
     * d level debug log
     * 
     * @param text log message
     */    
    public static void d(String text) {
		if (isDebug && isTest) {
		    Log.d(TAG, text);
		}
    }

    /**
     * ld level debug log
     * 
     * @param text log message
     */    
    public static void ld(String text) {
		// ld and le need only showLog. le writes at debug level, not error.
		if (isDebug) {
		    Log.d(TAG, text);
		}
    }

    /**
     * le level log, written at debug level
     * 
     * @param text log message
     */    
    public static void le(String text) {
		if (isDebug) {
		    Log.d(TAG, text);
		}
    }
}
