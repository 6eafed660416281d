/*
 * When the instance ID token is refreshed, requests a new token through the registration service
 * again.
 */
package jp.obririx.pesm;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMExtendInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        GCMExtend.getDeviceToken();
    }
}
