/*
 * Functions for an Adobe AIR native extension that record LTV conversions. Each FREFunction reads
 * its arguments from the FREObject array and goes through ensureManager. ensureManager lazily
 * builds one AdManager and one LtvManager in static fields that all the functions share.
 * Parameters added with AddParamFunction build up on that shared manager until a conversion is
 * sent, and then they are cleared. So the expected order is addParam calls first, then a
 * conversion. Every call catches its exceptions, prints them and returns null.
 */
package jp.peldeVan.android.ane.ltv;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import jp.peldeVan.android.AdManager;
import jp.peldeVan.android.LtvManager;
import jp.peldeVan.android.ane.PeldeVanContext;

public final class LtvBridge  {
    /**
     * Static, so parameters added through one function object are seen by the conversion sent
     * through another.
     */
    public static LtvManager ltvManager;
    
    public final class AddParamFunction implements FREFunction {


        public final FREObject call(FREContext context, FREObject[] args) {
            try {
                ensureManager(context);
                // Expects args[0] as the key and args[1] as the value. Missing arguments throw
                // here, and the error is only printed below.
                String key = args[0].getAsString();
                String value = args[1].getAsString();
                ltvManager.addParam(key, value);
            } catch (Exception e) {
                e.printStackTrace();
                // Prints the cause as well, because the top-level exception alone may hide the
                // real error.
                if (e.getCause() != null) {
                    e.getCause().printStackTrace();
                }
            }
            return null;
        }
    }

    public final class LtvConversionWithKeyFunction implements FREFunction {
        public final FREObject call(FREContext context, FREObject[] args) {
            try {
                // args[0] is the reward price as an int and args[1] is the key; the key-less
                // variant below passes null instead.
                int rewardPrice = args[0].getAsInt();
                String key = args[1].getAsString();
                sendConversion(context, rewardPrice, key);
            } catch (Exception e) {
                e.printStackTrace();
                if (e.getCause() != null) {
                    e.getCause().printStackTrace();
                }
            }
            return null;

        }
    }

    public final class LtvConversionFunction implements FREFunction {
        public final FREObject call(FREContext context, FREObject[] args) {
            try {
                int rewardPrice = args[0].getAsInt();
                sendConversion(context, rewardPrice, null);
            } catch (Exception e) {
                e.printStackTrace();
                if (e.getCause() != null) {
                    e.getCause().printStackTrace();
                }
            }
            return null;

        }

    }
    
    private static void reset () {
        AdManagerHolder.adManager =null;
        ltvManager = null;
    }
    
    private static void ensureManager (FREContext context) {
        if (AdManagerHolder.adManager == null) {
            // The context must be a PeldeVanContext, or the cast throws. AdManager is built first
            // because LtvManager is constructed from it, and each is built only while its field is
            // null.
            AdManagerHolder.adManager = new AdManager(((PeldeVanContext) context).getActivity()); 
        }
        if (ltvManager == null) {
            ltvManager = new LtvManager(AdManagerHolder.adManager);
        }
    }
    private static void sendConversion (FREContext context, int price, String key) {
        ensureManager(context);
        // A null key selects the one-argument send; any other key, even an empty one, uses the
        // keyed overload.
        if (key ==null) { 
            ltvManager.sendLtvConversion(price);
        } else {
            ltvManager.sendLtvConversion(price, key);
        }
        // Clearing after each send stops parameters from this conversion from carrying over to the
        // next one. If the send throws, this step is skipped.
        ltvManager.clearParam();
    }


}
