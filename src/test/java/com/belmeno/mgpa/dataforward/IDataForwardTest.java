/*
 * Binds DataForwardService through Robolectric's shadow application and calls it through the
 * IDataForward AIDL client interface. The test checks that a registered callback and a game-info
 * string arrive at that service object.
 */
package com.belmeno.mgpa.dataforward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.belmeno.mgpa.dataforwardsdk.DataForwardService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class IDataForwardTest {

    @Test
    public void clientCallsReachTheBoundService() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName("com.belmeno.mgpa.dataforwardsdk", "DataForwardService");
        DataForwardService service = new DataForwardService();
        // Robolectric answers bindService for this component with this exact service instance, so
        // the binder that comes back belongs to it.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service);
        // A one-element array lets the anonymous connection store the binder, because Java only
        // captures effectively final locals.
        IBinder[] bound = new IBinder[1];
        app.bindService(new Intent().setComponent(name), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName n, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName n) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is queued on the main looper; idling runs it, so bound[0] is set
        // before it is used.
        shadowOf(Looper.getMainLooper()).idle();

        IDataForward forward = IDataForward.Stub.asInterface(bound[0]);
        // An empty Stub is enough, since only its binder identity is compared.
        IDataCallback callback = new IDataCallback.Stub() {
        };
        forward.registerCallback(callback);
        forward.updateGameInfo("{\"fps\":60}");
        // assertSame compares identity: the service must hold the callback's own binder.
        assertSame(callback.asBinder(), service.callback());
        assertEquals(Collections.singletonList("{\"fps\":60}"), service.gameInfos());
    }
}
