/*
 * Runs intents one at a time on a background thread and dispatches each one to an Action, looked
 * up by the intent's action string. onCreate starts a HandlerThread named after the service.
 * onStartCommand queues each intent as a message, and IntentHandler calls onHandleIntent on that
 * thread, so actions run in arrival order.
 */
package com.veldenia.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.veldenia.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ActionService extends Service {

    protected volatile IntentHandler _intentHandler;
    protected String _name;
    protected int _startFlag = START_STICKY;
    /**
     * Keyed by intent action string; an intent whose action has no entry is logged and then
     * ignored.
     */
    protected Map<String, Action> _actionMap = new HashMap<String, Action>();
    private Logger _logger = LoggerFactory.getLogger(getClass());

    public Logger getLogger() {
        return _logger;
    }

    protected void setName(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public Handler getHandler() {
        return _intentHandler;
    }

    /**
     * Android creates services through a no-argument constructor, so a subclass needs one that
     * passes its name here; the name later labels the worker thread.
     */
    public ActionService(String name) {
        setName(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = _intentHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        _intentHandler.sendMessage(msg);
        // Returned for every start; with START_STICKY a killed service may be restarted with a
        // null intent, which onHandleIntent skips.
        return _startFlag;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread(_name);
        thread.start();
        _intentHandler = new IntentHandler(thread.getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Looper.quit discards messages still queued, so intents not yet handled are dropped.
        _intentHandler.getLooper().quit();
    }

    protected void onHandleIntent(Intent intent) {
        LogUtils.logIntent(_logger, intent);

        if(intent != null) {
            String action = intent.getAction();
            Action actionRunnable = _actionMap.get(action);
            _logger.debug("action {} => {}", action, actionRunnable);
            if (actionRunnable != null) {
                // Exceptions from an action are logged and swallowed, so the worker thread keeps
                // serving later intents.
                try {
                    actionRunnable.onHandleIntent(intent);
                } catch (Exception e) {
                    _logger.error("{}", e);
                }
            }
        }
    }

    private final class IntentHandler extends Handler {

        public IntentHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent) msg.obj);
        }

    }

    public static interface Action {
        public void onHandleIntent(Intent intent) throws Exception;
    }
}
