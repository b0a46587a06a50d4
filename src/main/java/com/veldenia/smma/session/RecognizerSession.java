/*
 * Runs one recognition pass as a chain of Bolts tasks whose continuations are session state
 * objects: init, then a foreground group (permissions, then starting data providers) alongside a
 * background group (loading the recognizer), then start recognizer, running, stopping data
 * providers, stopping the recognizer, and stopped. States report themselves through enter and
 * exit, which keep the current foreground state in _state and the active background state in
 * _backgroundState. Data provider, timeout, abort and unpause calls are forwarded to the current
 * foreground state, and any exception it throws is posted back to it through
 * reportErrorOnMainThread. The on* methods fan out lifecycle and per-modality events to the two
 * listener lists, and teardown drops all shared references once the session is over.
 */
package com.veldenia.smma.session;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import bolts.Continuation;
import bolts.Task;

import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.result.RecognizerSessionResult;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.session.executors.HandlerExecutor;
import com.veldenia.smma.session.state.GetPermissions;
import com.veldenia.smma.session.state.Inited;
import com.veldenia.smma.session.state.LoadRecognizer;
import com.veldenia.smma.session.state.Paused;
import com.veldenia.smma.session.state.RecognizerSessionState;
import com.veldenia.smma.session.state.Running;
import com.veldenia.smma.session.state.StartDataProviders;
import com.veldenia.smma.session.state.StartRecognizer;
import com.veldenia.smma.session.state.StopDataProviders;
import com.veldenia.smma.session.state.StopRecognizer;
import com.veldenia.smma.session.state.Stopped;
import com.veldenia.smma.session.time.TimeoutProvider;
import com.veldenia.util.BoltsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class encapsulates the process of running a
 * {@link com.veldenia.smma.MultiRecognizer} based on the parameters passed in.
 * It interacts with the various data providers to start data flowing, handle errors,
 * and send audio/video data to the recognizer
 */
public class RecognizerSession<T extends MultiRecognizer, P extends SmmaParams<T>, U extends RecognizerSession.RecognitionSessionListener<T, P>,
    C extends RecognizerSession<T, P, U, C>>
    implements RecognizerDataProvider.RecognitionDataListener, TimeoutProvider.TimeoutListener

{

    public static final String FIELD_NAME = "session" ;
    /**
     * getClass() is used so log lines from a subclass session carry the subclass name rather than
     * this class.
     */
    protected Logger _logger = LoggerFactory.getLogger(getClass()) ;

    protected Activity _context ;
    protected T _recognizer ;
    protected P _params ;
    protected RecognizerSessionResult<T, P> _sessionResult ;
    protected List<U> _listeners ;
    protected List<RecognitionStateListener> _stateListeners;
    /**
     * _executor runs every state continuation and the posted error handling; _backgroundExecutor
     * is only stored and exposed through getBackgroundExecutor here.
     */
    protected Executor _executor, _backgroundExecutor ;

    protected List<RecognizerDataProvider> _dataProviders ;
    protected TimeoutProvider _timeoutProvider ;
    protected TimeoutProvider _silenceTimeoutProvider;

    /**
     * Written by states through setErrorCode and setLastException and only read back through the
     * getters; the session itself never assigns them.
     */
    protected RecognizerDataProvider.DataProviderError _errorCode ;
    protected Exception _lastException ;

    protected File _sessionLogDir;

    /**
     * The foreground state receives all forwarded provider, timeout and abort calls; the
     * background state is only reached by abort and is cleared as soon as it exits.
     */
    protected RecognizerSessionState<T, P, C> _state;
    protected RecognizerSessionState<T, P, C> _backgroundState;

    /**
     * Create a recognition session that will use the specified information to
     * set the options of the recognizer used during the recognition, and to
     * receive the data it needs to process.
     *
     * @param context         Context of the application.
     * @param params          Parameters describing operation of recognizer.
     * @param dataProviders   List of configured data collection components.
     * @param timeoutProvider Timeout provider for max recognition length
     *                        watchdog.
     * @param silenceTimeoutProvider Silence timeout provider for silence timeout watchdog.
     * @param executor        An executor to perform callbacks and regular sdk work on. Specify null to use HandlerExecutor with the main looper
     * @param backgroundExecutor an executor to do non-main thread work on.
     *                                     Specify null to use Task.BACKGROUND_EXECUTOR
     */
    public RecognizerSession(Activity context, P params,
                             final List<RecognizerDataProvider> dataProviders,
                             final TimeoutProvider timeoutProvider,
                             final TimeoutProvider silenceTimeoutProvider,
                             Executor executor, Executor backgroundExecutor)
    {
        _context = context;
        _params = params;

        // The caller's list is copied, so later changes to it do not alter the providers handed to
        // the states; a null list makes addAll throw.
        _dataProviders = new ArrayList<RecognizerDataProvider>() ;
        _dataProviders.addAll(dataProviders);

        // If null is passed in then assume interested in using a handler executor on main thread
        _executor = executor != null ? executor : new HandlerExecutor(new Handler(Looper.getMainLooper()));

        _backgroundExecutor = backgroundExecutor != null ? backgroundExecutor : Task.BACKGROUND_EXECUTOR;

        _listeners = new ArrayList<U>();
        _stateListeners = new ArrayList<RecognitionStateListener>();

        _timeoutProvider = timeoutProvider;
        _silenceTimeoutProvider = silenceTimeoutProvider;

        // Stays null until the first foreground state enters, and every forwarding method checks
        // for null, so callbacks arriving before Init are dropped.
        _state = null;
    }

    public RecognizerSessionResult getSessionResult() {
        return _sessionResult;
    }

    public Activity getContext() {
        return _context;
    }

    public List<RecognizerDataProvider> getDataProviders() { return _dataProviders; }

    /**
     * Start the session given a configured set of data providers and
     * parameters by chaining the session states together.
     */
    public void start() {

        // The whole chain is built on this unresolved task first; nothing runs until setResult at
        // the end of start completes it with None.
        Task<ExitReason>.TaskCompletionSource beginCompletionSource = Task.create() ;
        Task<ExitReason> task = beginCompletionSource.getTask() ;

        RecognizerSessionState<T, P, C> getPermsState = createGetPermissionsState() ;
        RecognizerSessionState<T, P, C> startDataProvidersState = createStartDataProvidersState() ;
        RecognizerSessionState<T, P, C> loadRecognizerState = createLoadRecognizerState() ;

        // Init -> Foreground and Background States -> StartRecognizer -> Running -> StopDataProviders -> StopRecognizer ->
        // Stopped
        task = createInitState(task, getRecognitionSession()) ;
        // Both groups begin from the Init result: the foreground group runs permissions and then
        // provider start-up in sequence, while the background group loads the recognizer at the
        // same time.
        task = createParallelStates(task,
            new RecognizerSessionState[] { getPermsState, startDataProvidersState },
            new RecognizerSessionState[] { loadRecognizerState }) ;
        task = createStartRecognizerState(task, getRecognitionSession()) ;
        task = createRunningState(task, getRecognitionSession()) ;
        // continueWithTask rather than onSuccessTask, so the stop states still run after an
        // earlier state fails or is cancelled and providers and recognizer are released.
        task = task.continueWithTask(createStopDataProvidersState(), getExecutor()) ;
        task = task.continueWithTask(createStopRecognizerState(), getExecutor()) ;
        task = createStoppedState(task, getRecognitionSession()) ;

        beginCompletionSource.setResult(ExitReason.None) ;
    }

    /**
     * After this, forwarding methods see a null _state and return, and any error already posted to
     * the executor is dropped; listeners are no longer notified.
     */
    public void teardown() {
        _listeners.clear() ;
        _stateListeners.clear();
        _context = null ;
        _recognizer = null ;
        _dataProviders = null ;
        _timeoutProvider = null ;
        _silenceTimeoutProvider = null;
        _sessionResult = null ;
        _state = null ;
        _backgroundState = null ;

    }

    public void addListener(U listener) {
        // A null listener is ignored, but duplicates are not: a listener added twice is notified
        // twice.
        if (listener != null) {
            _listeners.add(listener);
        }
    }

    public void removeListener(U listener) {
        _listeners.remove(listener) ;
    }

    public void addStateListener(RecognitionStateListener listener) {
        _stateListeners.add(listener);
    }

    public void removeStateListener(RecognitionStateListener listener)
    {
        _stateListeners.remove(listener);
    }

    public RecognizerDataProvider.DataProviderError getErrorCode()
    {
        return _errorCode;
    }

    /**
     * Generates the enrollment synchronously from the session's parameters.
     * @return the generated enrollment
     */
    public byte[] regenerate() {
        try {
            EnrollParams params = new EnrollParams(getContext());
            params.fromJSON(getParams().toJSON());
            return params.regenerate();
        }
        catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    // RecognizerDataProvider.RecognitionDataListener methods
    public void onRecognitionData(byte[] data, int sampleType) {
        // Only the foreground state gets sample data; an exception from it is not thrown back to
        // the provider but posted to the state on the session executor.
        if (_state != null) {
            try {
                _state.onRecognitionData(data, sampleType);
            } catch (Exception e) {
                reportErrorOnMainThread(e);
            }
        }
    }
    public void onDataProviderReady(RecognizerDataProvider dataProvider) {
        if (_state != null) {
            try {
                _state.onDataProviderReady(dataProvider);
            } catch (Exception e) {
                reportErrorOnMainThread(e);
            }
        }
    }
    public void onDataProviderReleased(RecognizerDataProvider dataProvider) {
        if (_state != null) {
            try {
                _state.onDataProviderReleased(dataProvider);
            } catch (Exception e) {
                reportErrorOnMainThread(e);
            }
        }
    }
    public void onDataProviderErrored(RecognizerDataProvider dataProvider,
                                      RecognizerDataProvider.DataProviderError errorCode) {
        if (_state != null) {
            try {
                _state.onDataProviderErrored(dataProvider, errorCode);
            } catch (Exception e) {
                reportErrorOnMainThread(e);
            }
        }
    }

    // TimeoutProvider.TimeoutListener method
    public void onTimeout() {
        onTimeout(null);
    }

    public void onTimeout(final TimeoutProvider sender) {
        if (_state != null) {
            try {
                // The silence reason is chosen only when sender is the same object as the silence
                // provider; the no-argument onTimeout passes null and so always yields TimedOut,
                // as does the main timeout provider.
                final ExitReason reason =
                    (sender != null && sender == _silenceTimeoutProvider)
                        ? ExitReason.SilenceTimedOut
                        : ExitReason.TimedOut;
                _logger.debug("onTimeout {}", reason);
                _state.exit(reason);
            }
            catch (Exception e) {
                reportErrorOnMainThread(e);
            }
        }
    }

    public void abort() {
        abort(ExitReason.Aborted);
    }

    public void abort(ExitReason abortReason) {
        _logger.debug("abort: {}", abortReason);
        // The reason is stored before the states are told to abort; while the current state is
        // GetPermissions it is stored as Perms whatever was passed, so abort() during permissions
        // records Perms, not Aborted.
        if (_sessionResult != null) {
            _sessionResult.setExitReason(this._state instanceof GetPermissions
                ? ExitReason.Perms
                : abortReason);
        }
        if (_state != null) {
            try {
                _state.abortAuthentication(abortReason);
                // Shares the try block with the foreground abort, so if that call throws, the
                // background state is not told to abort and the error goes to
                // reportErrorOnMainThread.
                if (_backgroundState != null) {
                    _backgroundState.abortAuthentication(abortReason);
                }
            } catch (Exception e) {
                reportErrorOnMainThread(e);
            }
        }
    }

    /**
     * Determines if the session is paused.
     * @return true if paused
     */
    public boolean isPaused() {
        // Also false when no state has entered yet or after teardown, since instanceof on null is
        // false.
        return _state instanceof Paused;
    }

    /**
     * Asks the current state to resume from a pause.
     */
    public void unPause() {
        if (_state != null) {
            try {
                _state.unPause();
            } catch (Exception e) {
                reportErrorOnMainThread(e);
            }
        }
    }

    public Exception getLastException() {
        return _lastException;
    }

    public Logger getLogger() {
        return _logger ;
    }

    public P getParams() {
        return _params;
    }

    public T getRecognizer() {
        return _recognizer ;
    }

    public void setRecognizer(T val) {
        // _sessionResult is set by the subclass constructors (AuthSession, EnrollSession).
        _recognizer = val;
        _sessionResult.setRecognizer(val);
    }

    public Executor getExecutor()
    {
        return _executor;
    }

    public Executor getBackgroundExecutor()
    {
        return _backgroundExecutor;
    }

    public RecognizerSessionState<T, P, C> getCurrentState()
    {
        return _state;
    }

    public TimeoutProvider getTimeoutProvider()
    {
        return _timeoutProvider;
    }

    public TimeoutProvider getSilenceTimeoutProvider()
    {
        return _silenceTimeoutProvider;
    }

    // Internal interface methods - chiefly used by the RecognizerSessionState objects
    // to change and update the RecognizerSession

    public void enter(RecognizerSessionState<T, P, C> state) {
        // A foreground state replaces _state on entry and is never cleared by exit, so it stays
        // current until the next foreground state enters; a background state is tracked
        // separately.
        if (state.isForeground()) {
            _state = state;
        }
        else {
            _backgroundState = state;
        }
    }

    public void exit(RecognizerSessionState<T, P, C> state) {
        if (!state.isForeground()) {
            _backgroundState = null;
        }
    }

    public void setErrorCode(RecognizerDataProvider.DataProviderError errorCode) {
        _errorCode = errorCode;
    }

    public void setLastException(Exception e) {
        _lastException = e;
    }

    public void recognitionFinished(ExitReason reason) {
        _logger.debug("recognitionFinished: {}", reason);
        // Listeners receive the reason read back from the result, not the argument, so they see
        // whatever the result holds after setExitReason.
        _sessionResult.setExitReason(reason);
        for (RecognitionSessionListener<T, P> listener : _listeners) {
            listener.onRecognitionSessionFinished(_sessionResult.getExitReason(), _recognizer) ;
        }
    }

    public void onRunning() {
        // The listener lists are iterated directly, so a listener must not add or remove listeners
        // from inside one of these callbacks or the iteration fails.
        for (RecognitionSessionListener<T, P> listener : _listeners) {
            listener.onRecognitionSessionStarted(_params, _recognizer);
        }
    }

    public void onInit() {
        for (RecognitionSessionListener<T, P> listener : _listeners) {
            listener.onRecognitionSessionInit(_params);
        }
    }

    public void onLoaded() {
        for (RecognitionSessionListener<T, P> listener : _listeners) {
            listener.onRecognitionSessionLoaded(_params, _recognizer);
        }
    }

    public void onPaused() {
        for (RecognitionSessionListener<T, P> listener : _listeners) {
            listener.onRecognitionSessionPaused();
        }
    }

    public void onRegeneration() {
        for (RecognitionSessionListener<T, P> listener : _listeners) {
            listener.onRegeneration();
        }
    }

    public void onFaceStateUpdated(FaceRecognizerState state) {
        // Per-modality face and voice events go only to the state listener list, never to the
        // session listeners.
        for (RecognitionStateListener listener : _stateListeners) {
            listener.onFaceStateUpdated(state);
        }
    }

    public void onVoiceStateUpdated(VoiceRecognizerState state) {
        for (RecognitionStateListener listener : _stateListeners) {
            listener.onVoiceStateUpdated(state);
        }
    }

    public void onFaceUnavailable() {
        for (RecognitionStateListener listener : _stateListeners) {
            listener.onFaceUnavailable();
        }
    }

    public void onVoiceUnavailable() {
        for (RecognitionStateListener listener : _stateListeners) {
            listener.onVoiceUnavailable();
        }
    }

    protected void reportErrorOnMainThread(final Exception e)
    {
        // The exception is handed to the current state on the session executor rather than on the
        // calling thread; after teardown there is none, and the exception is dropped.
        getExecutor().execute(new Runnable() {
            public void run() {
                if (_state != null) _state.exit(e);
            }
        });
    }

    // Session state creation methods + getter to allow subclasses to override behavior
    // of the overall recognition session micro-workflow

    // The getter for this allows subclasses to override the returned type without having to
    // override nearly all the creation methods as well.
    protected C getRecognitionSession() {
        // The unchecked cast is correct because C is declared as this session's own concrete
        // subtype; subclasses can override it to return a narrower type.
        return (C) this;
    }

    protected Task<ExitReason> createInitState(Task<ExitReason> task, C recognitionSession) {
        // onSuccessTask runs Inited only when the begin task succeeded; a fault or cancellation
        // skips it and propagates down the chain.
        return task.onSuccessTask(new Inited<T, P, C>(recognitionSession), getExecutor());
    }

    protected Task<ExitReason> createRunningState(Task<ExitReason> task, C recognitionSession) {
        return task.onSuccessTask(new Running<T, P, C>(recognitionSession), getExecutor());
    }

    protected Task<ExitReason> createParallelStates(Task<ExitReason> task,
                                               Continuation[] fgTasks,
                                               Continuation[] bgTasks)
    {
        List<Task<ExitReason>> ptasks = new ArrayList<Task<ExitReason>>();
        // The background chain is added first and the foreground chain second. Both chains run on
        // getExecutor(), like the other states.
        ptasks.add(BoltsUtils.onSuccessChain(task, Arrays.asList(bgTasks), getExecutor()));
        ptasks.add(BoltsUtils.onSuccessChain(task, Arrays.asList(fgTasks), getExecutor()));
        // Completes when both groups have finished and collapses their two ExitReason results into
        // one for the rest of the chain.
        return BoltsUtils.whenAll(ptasks, new BoltsUtils.ResultAggregator<ExitReason>()
        {
            @Override
            public ExitReason getResult(List<ExitReason> results)
            {
                // Sorting in reverse natural order and taking the first picks the greatest
                // ExitReason of the two groups, so whichever group reports the later-ordered
                // reason determines the result.
                Collections.sort(results, Collections.<ExitReason>reverseOrder());
                return results.get(0);
            }
        });
    }

    /**
     * Each factory passes this session and the shared provider list to a new state; subclasses
     * override them to substitute states without rewriting start.
     */
    protected RecognizerSessionState<T, P, C> createGetPermissionsState() {
        return new GetPermissions<T, P, C>(getRecognitionSession(), _dataProviders);
    }

    protected RecognizerSessionState<T, P, C> createStartDataProvidersState() {
        return new StartDataProviders<T, P, C>(getRecognitionSession(), _dataProviders);
    }

    protected RecognizerSessionState<T, P, C> createLoadRecognizerState() {
        return new LoadRecognizer<T, P, C>(getRecognitionSession());
    }

    protected Task<ExitReason> createStartRecognizerState(Task<ExitReason> task, C recognitionSession) {
        // Uses onSuccessTask, so the recognizer is only started when both parallel groups
        // succeeded.
        return task.onSuccessTask(new StartRecognizer<T, P, C>(getRecognitionSession()), getExecutor());
    }

    /**
     * Returned as a continuation and attached in start with continueWithTask, so it runs whatever
     * the outcome of the running state.
     */
    protected RecognizerSessionState<T, P, C> createStopRecognizerState() {
        return new StopRecognizer<T, P, C>(getRecognitionSession());
    }

    protected RecognizerSessionState<T, P, C> createStopDataProvidersState() {
        return new StopDataProviders<T, P, C>(getRecognitionSession(), _dataProviders);
    }

    protected Task<ExitReason> createStoppedState(Task<ExitReason> task, C recognitionSession) {
        // continueWithTask lets Stopped run after success, failure or cancellation alike, making
        // it the last step of every session.
        return task.continueWithTask(new Stopped<T, P, C>(recognitionSession), getExecutor());
    }

    /**
     * Lifecycle callbacks fired by the session's on* methods and recognitionFinished as states
     * reach each stage.
     */
    public static interface RecognitionSessionListener<T extends MultiRecognizer, P extends SmmaParams<T>> {
        public void onRecognitionSessionStarted(P params, T recognizer) ;
        public void onRecognitionSessionFinished(ExitReason reason, T recognizer) ;
        public void onRecognitionSessionInit(P params);
        public void onRecognitionSessionLoaded(P params, T recognizer);
        public void onRecognitionSessionPaused();
        public void onRegeneration();
    }

    /**
     * Per-modality updates fired by onFaceStateUpdated, onVoiceStateUpdated, onFaceUnavailable and
     * onVoiceUnavailable.
     */
    public static interface RecognitionStateListener {
        public void onFaceStateUpdated(FaceRecognizerState state);

        public void onVoiceStateUpdated(VoiceRecognizerState state);

        public void onFaceUnavailable();

        public void onVoiceUnavailable();
    }

}
