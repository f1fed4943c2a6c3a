/*
 * Runs SDK operations on the thread of the given looper and owns the thread pool that their
 * network communications share. sendOperation wraps an operation in a Message; handleMessage
 * unwraps it and calls execute, which hands the operation this handler, the session and the pool
 * before running it. The pool's core size follows the connection type, both at construction and on
 * each connectivity broadcast, which also refreshes the static connectivity flag.
 */
package im.getsocial.sdk.operation;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.communication.Cache;
import im.getsocial.sdk.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class OperationHandler extends Handler {
	private Context applicationContext;
	private Session session = Session.getInstance();
	private ThreadPoolExecutor communicator;
	private ConnectivityManager connectivityManager;
	private static final String LOG_TAG = "OperationHandler";
	
	private static OperationHandler singleton;

	/**
	 * Only the first call creates the instance; later calls return it and ignore their arguments.
	 * Until then, the no-argument overload returns null.
	 */
	public static OperationHandler getInstance(Looper looper, Context applicationContext) {

		if (singleton == null) singleton = new OperationHandler(looper, applicationContext);

		return singleton;
	}

	public static OperationHandler getInstance() {
		return singleton;
	}

	/**
	 * Volatile static, so a thread sees the latest value: set from the active network at
	 * construction and from each connectivity broadcast.
	 */
	public static volatile boolean connectivity = false;

	private OperationHandler(Looper looper, Context applicationContext) {
		super(looper);
		this.applicationContext = applicationContext;
		// Cache and Queue are created here with the application context, so later lookups such as
		// Cache.getInstance() with no arguments find an instance.
		Cache.getInstance(this.applicationContext);
		im.getsocial.sdk.operation.Queue.getInstance(this.applicationContext);
		connectivityManager = (ConnectivityManager)applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		communicator = (ThreadPoolExecutor)Executors.newFixedThreadPool(calculateCorePoolSize());
		// The maximum must stay at or above every core size set later (at most 4), or setCorePoolSize throws.
		communicator.setMaximumPoolSize(4);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        connectivity = networkInfo != null && networkInfo.isConnected();
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public void execute(OperationBase operation) {
		operation.prepare(this, session, communicator);
		operation.execute();
	}

	public void sendOperation(OperationBase operation) {
		Message message = new Message();
		message.obj = operation;
		this.sendMessage(message);
	}

	@Override
	public void handleMessage(Message message) {
		execute((OperationBase)message.obj);
	}

	public void handleConnectivityBroadcast(Intent intent) {
        // A broadcast without EXTRA_NO_CONNECTIVITY defaults to false, which counts as connected.
        OperationHandler.connectivity = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		communicator.setCorePoolSize(calculateCorePoolSize());
	}
	
	/**
	 * Connected Wi-Fi gives 4 threads and connected mobile gives 2. Any other network type, or no
	 * connected network, keeps 1.
	 */
	private int calculateCorePoolSize() {
        int corePoolSize = 1;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI: {
                	corePoolSize = 4;
                	break;
                }
                case ConnectivityManager.TYPE_MOBILE: {
                	corePoolSize = 2;
                	break;
                }
            }
        }

        im.getsocial.sdk.util.Log.v(LOG_TAG, "Communication pool size: " + corePoolSize);
		return corePoolSize;
	}
}
