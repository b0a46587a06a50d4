/*
 * Connects to a browser's Custom Tabs service and hands its client to callers that create sessions
 * and pre-announce URLs. bind starts the connection once. The service connection's callbacks, a
 * failed bind or an interrupted wait each store the client (possibly null) and release a one-shot
 * latch. getClient waits up to one second on that latch, then returns whatever client is stored.
 * createSession and createTabBuilder build on getClient, while dispose unbinds and clears the
 * client; the latch is never reset, so only waits before its first release can block.
 */
package com.cydara.mmi.launchapp.support;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsService;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import com.cydara.mmi.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Bridge class between {@link android.support.customtabs.CustomTabsServiceConnection} and an Activity.
 * Stores the client and provides methods to create {@link android.support.customtabs.CustomTabsSession} and
 * {@link CustomTabsIntent.Builder}.
 */
public class CuemeCustomTabManager 
{
    private Logger mLogger_ = null;
    /**
     * Held weakly so the manager does not keep the Context alive; if the Context has been
     * collected, bind counts as failed and dispose skips unbinding.
     */
    private final WeakReference<Context> mContextRef;
    private CustomTabsServiceConnection mConnection;
    private final AtomicReference<CustomTabsClient> mClient;
    /**
     * Released by the first connect, disconnect, bind failure or interrupted wait; from then on
     * getClient returns at once.
     */
    private final CountDownLatch mClientLatch;

    /**
     * Seconds getClient waits for the first connection event before returning the stored client,
     * which is null if none arrived.
     */
    private static final long CLIENT_WAIT_TIME = 1L;
    public CuemeCustomTabManager(Context context, Logger logger) 
    {
	mLogger_ = logger;
        mContextRef = new WeakReference<>(context);
        mClient = new AtomicReference<>();
        mClientLatch = new CountDownLatch(1);
    }

    /**
     * Shares the object lock with dispose and isCustomTabRunning; a second call returns early, and
     * because dispose leaves mConnection set, bind also does nothing after dispose.
     */
    public synchronized void bind(String customTabPackage) 
    {
        if (mConnection != null) 
	{
            // Connection already created.
            return;
        }
        mConnection = new CustomTabsServiceConnection() 
	{
            @Override
            public void onServiceDisconnected(ComponentName componentName) 
	    {
                debug("CuemeCustomTabManager :  onServiceDisconnected() : CustomTabsService is disconnected");
                setClient(null);
            }

	    @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) 
	    {
                debug("CuemeCustomTabManager :  onCustomTabsServiceConnected() : CustomTabsService is connected");
                // Asks the browser to warm up before the client is published to waiting callers.
                client.warmup(0L);
                setClient(client);
            }

            private void setClient(CustomTabsClient client) 
	    {
                mClient.set(client);
                mClientLatch.countDown();
            }
        };

        final Context context = mContextRef.get();
        // When the Context is gone or the bind call returns false, the latch is released here so
        // getClient does not wait the full second.
        if (context == null || !CustomTabsClient.bindCustomTabsService(context, customTabPackage, mConnection)) 
	{
            debug("CuemeCustomTabManager :  getClient() : Unable to bind custom tabs service");
            mClientLatch.countDown();
        }
    }

    public synchronized void dispose() 
    {
        if (mConnection != null) 
	{
            Context context = mContextRef.get();
            if (context != null) 
	    {
                context.unbindService(mConnection);
            }
            // Clearing the client makes later createSession calls return null; the latch stays
            // released, so those calls do not wait.
            mClient.set(null);
            debug("CuemeCustomTabManager :  getClient() : CustomTabsService is disconnected");
        }
    }

    /** Creates a {@link CustomTabsIntent.Builder} using a new session. */
    public CustomTabsIntent.Builder createTabBuilder(Uri... possibleUris) 
    {
        // The session is null when no client has arrived within the wait, and it is passed to the
        // builder as is.
        return new CustomTabsIntent.Builder(createSession(null, possibleUris));
    }

    /** Returns true if a service connection has been created. */
    public synchronized boolean isCustomTabRunning() 
    {
        return mConnection != null;
    }

    /** Creates a session and announces the given possible Uris. */
    public CustomTabsSession createSession(CustomTabsCallback callback, Uri... possibleUris) 
    {
        // Not synchronized, so the wait inside getClient blocks only the caller and does not hold
        // the manager's lock.
        CustomTabsClient client = getClient();
        if (client == null) return null;

        CustomTabsSession session = client.newSession(callback);
        if (possibleUris != null && possibleUris.length > 0) 
	{
            // The first URI is passed as the most likely target, and the rest, from index 1, as
            // extra candidates; with a single URI the extra list is empty.
            List<Bundle> possibleUriBundles = toCustomTabUriBundle(possibleUris, 1);
            session.mayLaunchUrl(possibleUris[0], null, possibleUriBundles);
        }
        return session;
    }

    public CustomTabsClient getClient() 
    {
        try 
	{
            mClientLatch.await(CLIENT_WAIT_TIME, TimeUnit.SECONDS);
        } 
	catch (InterruptedException e) 
	{
            debug("CuemeCustomTabManager :  getClient() : Interrupted while waiting for browser connection");
            // Releasing the latch here lets later callers skip the wait; the result is whatever
            // client is stored, possibly null.
            mClientLatch.countDown();
        }
        return mClient.get();
    }

    public void debug(String str)
    {
	if (mLogger_ != null)
	    mLogger_.debug(str);
    }
    /**
     * Wraps each non-null URI from offset onward in a Bundle under KEY_URL; for [a, null, c] with
     * offset 1 the list holds one bundle, for c. A negative offset throws, and an offset at or
     * past the end gives an immutable empty list.
     */
    public List<Bundle> toCustomTabUriBundle(Uri[] uris, int offset) 
    {
        if (offset < 0) throw new IllegalArgumentException("startIndex must be positive");

        List<Bundle> list;
        if (uris != null && uris.length > offset) 
	{
            list = new ArrayList<>(uris.length - offset);
            for (int i = offset; i < uris.length; ++i) 
	    {
                if (uris[i] == null) 
		{
                    if (mLogger_ != null)
                        mLogger_.error("CuemeCustomTabManager :  toCustomTabUriBundle() :  Null URI in possibleUris list - ignoring");
                    continue;
                }
                Bundle bundle = new Bundle();
                bundle.putParcelable(CustomTabsService.KEY_URL, uris[i]);
                list.add(bundle);
            }
        }
	else
                list = Collections.emptyList();

        return list;
    }
}
