/*
 * Fetches a GCM token off the main thread and reports it through setRegistId, or reports failure
 * through safe_CBInit.
 */
package jp.obririx.pesm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.ideaworks3d.ixvitia.LoaderActivity;

import java.io.IOException;

public class GCMExtendRegistrationIntentService extends IntentService {
    public GCMExtendRegistrationIntentService() {
        super(GCMExtendConst.TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token;
        try{
        	Context context = LoaderActivity.m_Activity.getApplicationContext();
            InstanceID instanceID = InstanceID.getInstance(context);

            // This call can block on the network, which is why it runs in an IntentService worker
            // thread.
            token = instanceID.getToken(GCMExtendConst.PRODUCT_NUMBER, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            GCMExtend.setRegistId(token);
        }
        catch(IOException ex) {
            // Both catch blocks report the exception text as errMsg with a null token.
            GCMExtend.safe_CBInit(false, null, ex.toString());
        }
        catch(Exception ex) {
            GCMExtend.safe_CBInit(false, null, ex.toString());
        }
    }
}
