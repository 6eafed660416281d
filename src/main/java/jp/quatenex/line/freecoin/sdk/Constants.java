/*
 * Package-private keys and settings for the referrer receiver.
 */
package jp.quatenex.line.freecoin.sdk;

/**
 * kind of  constants
 *
 */
public class Constants {
    
    static final String ACTION = "action";
    
    static final String STATUS = "status";
    
    static final String REFERRER = "referrer";
    
    static final String NO_REFERRER = "no_referrer";
    
    static final String REFERRER_PREF_KEY = "referrer_pref";
    
    static final String PREF_KEY = "sdk_pref";
    
    static final String PREFIX = "LINE";
    
    static final String SDK_VERSION = "1.0.4";

    /**
     * A JVM system property can override the request endpoint; the built-in value applies only
     * when it is unset.
     */
    static final String REQUEST_URL = System.getProperty("line.freecoin.url", "https://api.freecoin.line.quatenex.jp/v1/cv");
}
