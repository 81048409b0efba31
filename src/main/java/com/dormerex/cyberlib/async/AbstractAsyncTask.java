/*
 * Wraps AsyncTask so that a subclass only writes doInBackground, while results, progress and
 * cancellation go to one IASyncTaskCallback on the main thread. Progress travels as strings:
 * numeric progress is encoded with a leading "INT" marker and decoded back into two ints in
 * onProgressUpdate, and any other values pass through unchanged. Long loops call checkCancel,
 * which throws CancelException once a cancel has been requested.
 */
package com.dormerex.cyberlib.async;

import android.os.AsyncTask;

import com.dormerex.cyberlib.common.ICancellable;
import com.dormerex.cyberlib.common.IProgress;
import com.dormerex.cyberlib.common.Util;

/**
 * An abstract extension of AsyncTask class for handling task execution,
 * specifically to provide some level of simplicity and uniformity in the
 * usage of AsyncTask; this abstraction of methods provides a vendor neutral
 * style of handling asynchronous tasks.
 *
 */

public abstract class AbstractAsyncTask<TInput, TResult> extends AsyncTask<TInput, String, TResult> implements IProgress {

    protected IASyncTaskCallback<TResult> mCallback;

    public AbstractAsyncTask(IASyncTaskCallback<TResult> callback) {
        super();
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(TResult result) {
        mCallback.onComplete(result);
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);
        // Expects at least one value, and a first value of "INT" must be followed by two integer
        // strings; for example, ("INT", "3", "10") reaches progressUpdate(3, 10).
        if( progress[0].equals("INT") ) {
            int prog = Integer.parseInt(progress[1]);
            int total = Integer.parseInt(progress[2]);
            mCallback.progressUpdate(prog, total);
        } else {
            mCallback.progressUpdate(progress);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mCallback.onCancelled();
    }

    protected abstract TResult doInBackground(TInput... in);

    @Override
    public void updateProgress(int currentProgress, int totalProgress) {
        publishProgress("INT", Integer.toString(currentProgress), Integer.toString(totalProgress));
    }

    public void publishTaskProgress(String ...values) {
        publishProgress(values);
    }

    /**
     * Throws if the task is cancelled and otherwise pauses for delay through Util.sleep, so one
     * call both throttles and checks.
     */
    public void checkCancel(int delay) throws ICancellable.CancelException {
        if (isCancelled()) {
            throw new ICancellable.CancelException();
        } else {
            Util.sleep(delay);
        }
    }

}
