package com.dormerex.cyberlib.async;

/**
 * Task result that carries a NotebookResult. The first constructor leaves the result null, so
 * getResult can return null.
 */
public class NotebookTaskResult extends AbstractTaskResult {

    /**
     * ResultTypes will define for an async task execution, as to what objects or type of object
     * data is being returned. This is useful to specify since some tasks will return multiple
     * object types (either a success or fail message or other objects).
     */
    public enum ResultTypes {
        GET_NOTES
    }

    private NotebookResult mResult;
    private ResultTypes mResultType;

    public NotebookTaskResult(TaskActionTypes actionType, boolean isSuccess, SyncErrors errorType, String errorMessage, String errorDetails) {
        super(actionType, isSuccess, errorType, errorMessage, errorDetails);
    }

    public NotebookTaskResult(TaskActionTypes actionType, boolean isSuccess, SyncErrors errorType, String errorMessage, String errorDetails, NotebookResult result) {
        super(actionType, isSuccess, errorType, errorMessage, errorDetails);
        setResult(result);
    }

    public void setResult(NotebookResult result) {
        mResult = result;
    }

    public NotebookResult getResult() {
        return mResult;
    }

}
