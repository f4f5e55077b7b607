/*
 * Runs queued sync requests on their own looper thread. queueTask posts a SyncDataModel as a
 * message. The worker handler waits two seconds per message and then, by the message code, posts a
 * TwigmeAPI.fetch call to the response handler's thread. Results come back through the Callback,
 * tagged with the same code. For codes 2 and 1 a failed call is stored with SyncDataDatabaseHelper
 * and the SyncDataAlarmReceiver alarm is cancelled and set again, while code 3 only reports. The
 * thread must be started and prepareHandler called before any queueTask, because that is where the
 * worker handler is created.
 */
package me.twig.twigme.threads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.TimeUnit;

import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.SyncDataDatabaseHelper;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.SyncDataModel;
import me.twig.twigme.receivers.SyncDataAlarmReceiver;

import org.json.JSONObject;

public class SyncWorkerThread extends HandlerThread {

    private static final String TAG = "SyncWorkerThread";

    /**
     * Bound to this thread's looper in prepareHandler and null until then.
     */
    private Handler mWorkerHandler;
    /**
     * Handler whose thread runs the posted fetch calls.
     */
    private Handler mResponseHandler;
    private Context mContext;
    private Callback mCallback;

    /**
     * The context is kept for the API calls, the database helper and alarm scheduling.
     */
    public SyncWorkerThread(Context context, Handler responseHandler, Callback callback)
    {
        super(TAG);

        this.mContext = context;
        this.mResponseHandler = responseHandler;
        this.mCallback = callback;
    }

    /**
     * what picks the branch in handleRequest: 1, 2 or 3. Any other value is taken off the queue
     * and dropped. Calling this before prepareHandler throws a NullPointerException on
     * mWorkerHandler.
     */
    public void queueTask(int what, SyncDataModel model)
    {
        Log.i(TAG, model.getUrl() + " added to the queue");

        mWorkerHandler.obtainMessage(what, model).sendToTarget();
    }

    /**
     * Call only after start(). getLooper() waits for a started thread's looper and returns null if
     * the thread is not alive, so the handler would have no queue to read.
     */
    public void prepareHandler()
    {
        mWorkerHandler = new Handler(getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {

                try {
                    // Each message waits two seconds on the worker thread, so processing is spaced
                    // at least that far apart. An interrupt only ends the wait early, and the
                    // message is still handled.
                    TimeUnit.SECONDS.sleep(2);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // The sender must put a SyncDataModel in obj, which queueTask always does.
                final SyncDataModel model = (SyncDataModel)message.obj;

                Log.i(TAG, String.format("Processing %s", model.getUrl()));

                handleRequest(message.what, model);

                // Returning true marks the message handled, so the Handler's own handleMessage is
                // not called.
                return true;
            }
        });
    }

    /**
     * Each branch only posts work to mResponseHandler and returns, so the worker thread moves to
     * the next message while the fetch runs on the response thread. Every branch hands its what
     * code back to the callback unchanged.
     */
    private void handleRequest(final int what, final SyncDataModel syncDataModel)
    {
        switch (what)
        {
            //Sync without storing failed requests for retry
            case 3:

                // This try covers only the post. Exceptions thrown inside the Runnable are caught
                // by its own try on the response thread.
                try {
                    mResponseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The same false flag is passed in every branch. In this case a
                                // failure is reported and not kept.
                                TwigmeAPI.fetch(mContext, syncDataModel.getUrl(), syncDataModel.getMethod(), syncDataModel.getJsonData(), false, new TwigmeAPI.IAPICallback() {
                                    @Override
                                    public void success(TwigmeAPI.CallResult callResult) {
                                        mCallback.onDataSyncSuccess(what, callResult);
                                    }

                                    @Override
                                    public void failure(TwigmeAPI.CallResult callResult) {
                                        mCallback.onDataSyncFailure(what, callResult);
                                    }
                                });
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

            break;

            //Sync, storing failed requests for a later retry
            case 2:

                try {
                    mResponseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                TwigmeAPI.fetch(mContext, syncDataModel.getUrl(), syncDataModel.getMethod(), syncDataModel.getJsonData(), false, new TwigmeAPI.IAPICallback() {
                                    @Override
                                    public void success(TwigmeAPI.CallResult callResult) {
                                        mCallback.onDataSyncSuccess(what, callResult);
                                    }

                                    @Override
                                    public void failure(TwigmeAPI.CallResult callResult) {
                                        // The callback is told first and the request is stored
                                        // afterwards, so the callback runs before the retry entry
                                        // exists.
                                        mCallback.onDataSyncFailure(what, callResult);

                                        SyncDataDatabaseHelper db = new SyncDataDatabaseHelper(mContext);
                                        db.open();

                                        // The value is in seconds despite the name: 5,123 ms gives
                                        // 5. It is passed for both time arguments, with 0 as the
                                        // last one.
                                        long millis = System.currentTimeMillis() / 1000L;

                                        db.createEntrySyncUrl(
                                                syncDataModel.getUrl(),
                                                syncDataModel.getMethod(),
                                                syncDataModel.getJsonData(),
                                                millis,
                                                millis,
                                                0);

                                        // A new helper is opened for each failure and closed right
                                        // after its single insert.
                                        db.close();

                                        // Cancelling before setting leaves a single alarm, started
                                        // again with the interval from
                                        // R.integer.SYNC_DATA_SERVICE_REPEAT_INTERVAL.
                                        SyncDataAlarmReceiver syncDataAlarmReceiver = new SyncDataAlarmReceiver();

                                        //Cancel any alarm going on
                                        syncDataAlarmReceiver.cancelAlarm(mContext);

                                        //Reschedule with the configured repeat interval
                                        syncDataAlarmReceiver.setAlarm(mContext, mContext.getResources().getInteger(R.integer.SYNC_DATA_SERVICE_REPEAT_INTERVAL));
                                    }
                                });
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

            break;

            //Attendance sync, storing failed requests for a later retry
            case 1:

                try {
                    mResponseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The payload must be a JSON object holding an "attendance" object. If
                            // that object is empty, the call is skipped and no callback fires. A
                            // missing key or unparsable text throws JSONException, which is caught
                            // below, so again nothing is sent, reported or stored.
                            try {
                                //Don't push anything when there is no attendance data
                                if (new JSONObject(syncDataModel.getJsonData()).getJSONObject("attendance").length() != 0) {
                                    TwigmeAPI.fetch(mContext, syncDataModel.getUrl(), syncDataModel.getMethod(), syncDataModel.getJsonData(), false, new TwigmeAPI.IAPICallback() {
                                        @Override
                                        public void success(TwigmeAPI.CallResult callResult) {
                                            mCallback.onDataSyncSuccess(what, callResult);
                                        }

                                        @Override
                                        public void failure(TwigmeAPI.CallResult callResult) {
                                            // Failure handling matches case 2: report, store the
                                            // request with a seconds timestamp, then restart the
                                            // alarm.
                                            mCallback.onDataSyncFailure(what, callResult);

                                            SyncDataDatabaseHelper db = new SyncDataDatabaseHelper(mContext);
                                            db.open();

                                            long millis = System.currentTimeMillis() / 1000L;

                                            db.createEntrySyncUrl(
                                                    syncDataModel.getUrl(),
                                                    syncDataModel.getMethod(),
                                                    syncDataModel.getJsonData(),
                                                    millis,
                                                    millis,
                                                    0);

                                            db.close();

                                            SyncDataAlarmReceiver syncDataAlarmReceiver = new SyncDataAlarmReceiver();

                                            //Cancel any alarm going on
                                            syncDataAlarmReceiver.cancelAlarm(mContext);

                                            //Reschedule with the configured repeat interval
                                            syncDataAlarmReceiver.setAlarm(mContext, mContext.getResources().getInteger(R.integer.SYNC_DATA_SERVICE_REPEAT_INTERVAL));
                                        }
                                    });
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

            break;
        }
    }

    /**
     * Both methods receive the what code of the queued request, so one listener can tell the three
     * kinds of sync apart.
     */
    public interface Callback {
        public void onDataSyncSuccess(int what, TwigmeAPI.CallResult callResult);
        public void onDataSyncFailure(int what, TwigmeAPI.CallResult callResult);
    }
}
