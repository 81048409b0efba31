/*
 * Receiver for an async task's string or numeric progress, its result, an exception and
 * cancellation.
 */
package com.dormerex.cyberlib.async;

public interface IASyncTaskCallback<TResult> {

    void progressUpdate(String ...progress);
    void progressUpdate(int currentValue, int totalValue);
    void onComplete(TResult result);
    void onException(Exception err);
    void onCancelled();

}
