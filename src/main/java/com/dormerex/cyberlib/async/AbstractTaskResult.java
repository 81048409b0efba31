package com.dormerex.cyberlib.async;

/**
 * Outcome of a task: the action it ran, whether it succeeded, and the error if not.
 */
public abstract class AbstractTaskResult {

    protected final TaskActionTypes actionType;
    protected final boolean isSuccess;
    protected final SyncErrors errorType;
    protected final String errorMessage;
    protected final String errorDetails;

    protected AbstractTaskResult(TaskActionTypes actionType, boolean isSuccess, SyncErrors errorType, String errorMessage, String errorDetails) {
        this.actionType = actionType;
        this.isSuccess = isSuccess;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
        this.errorDetails = errorDetails;
    }

}
