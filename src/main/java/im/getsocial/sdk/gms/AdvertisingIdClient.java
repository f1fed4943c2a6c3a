/*
 * Runs one background fetch of the advertising id and publishes the result through static state
 * guarded by the class monitor. getReady starts the worker, which stores info, sets ready, then
 * drains the queued listeners. callWhenReady either queues a listener or calls it with the stored
 * result. Queued listeners are only called once getReady has been called.
 */
package im.getsocial.sdk.gms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import im.getsocial.sdk.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' advertising-id service over its binder, in
 * the background. It always becomes ready: with a null Info when the service is absent or fails.
 */
public class AdvertisingIdClient {
    private static final String TAG = "AdvertisingIdClient";
    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String PACKAGE = "com.google.android.gms";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int TRANSACTION_GET_ID = IBinder.FIRST_CALL_TRANSACTION;
    /**
     * How long to wait for the service to connect once the bind was accepted.
     */
    private static final long CONNECT_SECONDS = 10;

    public interface OnReadyListener {
        void onReady(Info info);
    }

    public static class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * started prevents a second fetch. ready flips once, after info is written, and is never
     * reset, so info no longer changes after that.
     */
    private static boolean started;
    private static boolean ready;
    private static Info info;
    /**
     * Holds listeners that registered before the fetch ended; the worker empties it under the lock
     * when it drains them.
     */
    private static final List<OnReadyListener> listeners = new ArrayList<OnReadyListener>();

    /**
     * Starts the one fetch; later calls do nothing.
     */
    public static synchronized void getReady(Context context) {
        if (started) {
            return;
        }
        started = true;
        // The application context is kept, so the worker thread and the service binding do not
        // hold on to the caller's activity.
        final Context applicationContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Info fetched = null;
                // Any exception is caught here so that ready is still set and queued listeners are
                // still called, receiving null.
                try {
                    fetched = fetch(applicationContext);
                } catch (Exception e) {
                    Log.w(TAG, e, "Advertising id not read");
                }
                List<OnReadyListener> waiting;
                synchronized (AdvertisingIdClient.class) {
                    info = fetched;
                    ready = true;
                    // The listeners are copied and then called outside the lock, so they run
                    // without the class monitor and the list is not changed while iterated.
                    waiting = new ArrayList<OnReadyListener>(listeners);
                    listeners.clear();
                }
                for (OnReadyListener listener : waiting) {
                    listener.onReady(fetched);
                }
            }
        }, "GetSocial AdvertisingId").start();
    }

    /**
     * Calls the listener once, off the UI thread: when the fetch ends, or at once when it has.
     */
    public static void callWhenReady(final OnReadyListener listener) {
        final Info readyInfo;
        synchronized (AdvertisingIdClient.class) {
            // The check and the add share a lock with the worker's drain, so a listener cannot be
            // added after the drain and then be missed.
            if (!ready) {
                listeners.add(listener);
                return;
            }
            readyInfo = info;
        }
        // A new thread is started per call only from the main looper; from any other thread the
        // listener runs inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listener.onReady(readyInfo);
                }
            }, "GetSocial AdvertisingId").start();
        } else {
            listener.onReady(readyInfo);
        }
    }

    /**
     * The fetched Info; null before the fetch ends or without Play services.
     */
    public static synchronized Info getAdvertisingIdInfo() {
        return info;
    }

    private static Info fetch(Context context) throws Exception {
        Intent intent = new Intent(ACTION);
        intent.setPackage(PACKAGE);
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            return null;
        }
        // offer rejects null, so a null binder is queued as Boolean.FALSE. A capacity of one keeps
        // only the first connect.
        final LinkedBlockingQueue<Object> connected = new LinkedBlockingQueue<Object>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                connected.offer(service != null ? service : Boolean.FALSE);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return null;
        }
        try {
            // Waits up to CONNECT_SECONDS. A timeout yields null, which, like FALSE, ends in a
            // null Info.
            Object service = connected.poll(CONNECT_SECONDS, TimeUnit.SECONDS);
            if (!(service instanceof IBinder)) {
                return null;
            }
            Parcel reply = transact((IBinder) service, TRANSACTION_GET_ID);
            String id = reply.readString();
            reply.recycle();
            return new Info(id);
        } finally {
            // Unbinding in finally releases the connection on every path after an accepted bind,
            // timeout and transaction failure included.
            context.unbindService(connection);
        }
    }

    /**
     * Sends one call and returns the reply (for the caller to recycle), positioned after the
     * exception header.
     */
    private static Parcel transact(IBinder binder, int code) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(code, data, reply, 0);
            // readException rethrows an exception reported by the service. Otherwise it moves past
            // the header, so the caller's readString gets the id.
            reply.readException();
            return reply;
        } catch (Exception e) {
            // The reply is recycled here on failure because the caller never receives it. data is
            // recycled on every path.
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }
}
