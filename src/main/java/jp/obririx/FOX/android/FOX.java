/*
 * Forwards install, lifetime-value, re-engagement and analytics events to AdManager, LtvManager
 * and AnalyticsManager, each built on GalneLin.m_Activity. No method keeps state: each call
 * creates fresh managers. A null appName or null optional string selects the shorter SDK overload
 * or becomes an empty string.
 */
package jp.obririx.FOX.android;

import android.content.Intent;
import android.util.Log;

import com.GalneLin.GalneLin;

import jp.peldeVan.android.AdManager;
import jp.peldeVan.android.AnalyticsManager;
import jp.peldeVan.android.LtvManager;

public class FOX {

    private static final String TAG = "FOX";

    
    public void InstallNotify(String conversionId, String appName) {
        AdManager adManager = new AdManager(GalneLin.m_Activity);
        Log.v(TAG, "call install converson " + conversionId);
        // A null appName selects the one-argument sendConversion overload, so the conversion is
        // sent without an app name.
        if (appName != null) {
            adManager.sendConversion(conversionId, appName);
        } else {
            adManager.sendConversion(conversionId);
        }
    }
    
    public void LTVConversion(int ltvValue, String appName, String key, String value) { 
        
        AdManager adManager = new AdManager(GalneLin.m_Activity);
        
        LtvManager ltvManager = new LtvManager(adManager);

        // The extra parameter is added only when both key and value are non-null, so a lone key or
        // a lone value is dropped.
        if (key != null && value != null) {
            ltvManager.addParam(key, value);
        }
        
        if(appName != null) {
            ltvManager.sendLtvConversion(ltvValue, appName);

        } else {
            ltvManager.sendLtvConversion(ltvValue);
        }
    }
    
    public void AnalyticsEvent(String category, String action, String label, int value) {
        // A null action or label becomes an empty string before sending, while category is passed
        // through as given.
        if(action == null) action = "";
        if(label == null) label = "";
        
        AnalyticsManager.sendEvent(GalneLin.m_Activity, category, action, label, value);
    }
    
    public void AnalycsBoot() {
        AnalyticsManager.sendStartSession(GalneLin.m_Activity);
    }
    
    public void NotifyFromUrlScheme(Intent intent)
    {
        AdManager adManager = new AdManager(GalneLin.m_Activity);
        
        adManager.sendReengagementConversion(intent);
    }
    
}
