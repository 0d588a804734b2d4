/*
 * Drives PreDownloadService's binder the way another app would: raw Parcels carrying the server's
 * interface token, codes counted from FIRST_CALL_TRANSACTION, and a callback binder that records
 * each event as "name message". The first test registers the receiver, starts a one-file job,
 * queries it, unregisters, then checks that stopping is heard by no one. The second builds the
 * callback from the SDK stub and calls it directly as another process would.
 */
package com.belmeno.mgpa.bgdownload;

import static com.belmeno.mgpa.bgdownload.BgPreDownloadManagerTest.ticks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.belmeno.mgpa.bgdownload.core.DownloadCoreFactory;
import com.belmeno.mgpa.bgdownload.core.PreDownloadService;
import com.belmeno.tgpa.bgdownload.IPreDownloadCallback;
import com.tencent.tmgp.pubgmhd.PreDownload4TGPA;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PreDownloadServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Synchronized because binder calls may arrive on threads other than the test's own.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /** The other app's side of IPreDownloadCallback. */
    private final Binder receiver = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // enforceInterface throws when the token is not the callback's descriptor, so a call
            // meant for another interface is never recorded.
            data.enforceInterface("com.belmeno.tgpa.bgdownload.IPreDownloadCallback");
            events.add(data.readString() + " " + data.readString());
            // Writing the no-exception header lets the caller's readException return normally.
            reply.writeNoException();
            return true;
        }
    };

    /** Calls the server as another app would: its descriptor, then the arguments. */
    private static Parcel call(IBinder server, int n, Consumer<Parcel> args) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token must equal the server's descriptor or the call is rejected.
        data.writeInterfaceToken("com.belmeno.tgpa.bgdownload.IBgPreDownloadServer");
        args.accept(data);
        // AIDL numbers methods from FIRST_CALL_TRANSACTION, so n is the zero-based method index.
        server.transact(IBinder.FIRST_CALL_TRANSACTION + n, data, reply, 0);
        // The reply is rewound so reading starts at the exception header.
        reply.setDataPosition(0);
        return reply;
    }

    @Test
    public void boundAppDrivesThePreDownloadAndHearsItsEvents() throws Exception {
        BgPreDownloadManager.getInstance().setDownloadCore(DownloadCoreFactory.create());
        File dir = tmp.newFolder();
        PreDownload4TGPA.getInstance().setTasks(dir, Collections.singletonMap("a.pak", "abcd".getBytes()));
        ServiceController<PreDownloadService> service = Robolectric.buildService(PreDownloadService.class).create();
        // Creating the service registers it with PreDownload4TGPA; destroy must clear that again.
        assertSame(service.get(), PreDownload4TGPA.getInstance().service);
        IBinder server = service.get().onBind(new Intent());

        // Transaction 0 answers with the service version after the exception header.
        Parcel version = call(server, 0, d -> { });
        version.readException();
        assertEquals(PreDownloadService.VERSION, version.readInt());
        call(server, 5, d -> d.writeStrongBinder(receiver)).readException();
        // Transaction 1 takes the config as JSON and starts the job; its reply is not read.
        call(server, 1, d -> d.writeString("{\"ctrlRole\":\"game\",\"downloadPath\":\"" + dir + "\"}"));
        ticks(3);
        // The last event is passed as the message so a failing run shows what was heard.
        assertTrue(events.get(events.size() - 1), events.get(events.size() - 1).matches("FOLLOW_END .*DOWNLOAD_COMPLETE.*"));
        assertEquals(4, new File(dir, "a.pak").length());

        // Transaction 4 answers through the callback with a FILES_INFO event, not in its reply.
        call(server, 4, d -> { });
        assertTrue(events.get(events.size() - 1).startsWith("FILES_INFO {\"jobStatus\":\"FOLLOW_END\""));
        // After transaction 6 the receiver hears nothing, even though transaction 2 then pauses
        // the job.
        call(server, 6, d -> { }).readException();
        int heard = events.size();
        call(server, 2, d -> { });
        ticks(1);
        assertEquals(PreDownloadJobStatus.DOWNLOAD_PAUSE, BgPreDownloadManager.getInstance().getTasks().getJobStatus());
        assertEquals(heard, events.size());

        service.destroy();
        assertNull(PreDownload4TGPA.getInstance().service);
    }

    @Test
    public void callbackMadeFromTheSdkStubHearsTheEvents() throws Exception {
        IPreDownloadCallback.PreDownloadCallbackStub stub = new IPreDownloadCallback.PreDownloadCallbackStub() {
            @Override
            public void onEvent(String name, String message) {
                events.add(name + " " + message);
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        // asInterface returns the stub itself, since the binder is local.
        assertSame(stub, IPreDownloadCallback.PreDownloadCallbackStub.asInterface(stub));
        ServiceController<PreDownloadService> service = Robolectric.buildService(PreDownloadService.class).create();
        IBinder server = service.get().onBind(new Intent());
        call(server, 5, d -> d.writeStrongBinder(stub)).readException();
        call(server, 4, d -> { });
        call(server, 6, d -> { }).readException();
        // The service is destroyed before the direct call, so the stub must work without it.
        service.destroy();
        // as another process calls it
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.belmeno.tgpa.bgdownload.IPreDownloadCallback");
        data.writeString("X");
        data.writeString("y");
        // transact checks the token, reads the two strings and calls onEvent, so "X y" follows the
        // FILES_INFO event from transaction 4.
        assertTrue(stub.transact(IBinder.FIRST_CALL_TRANSACTION, data, Parcel.obtain(), 0));
        assertTrue(events.get(0), events.get(0).startsWith("FILES_INFO {"));
        assertEquals("X y", events.get(1));
    }
}
