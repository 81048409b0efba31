package com.dormerex.cyberlib.common;

/**
 * Receives numeric progress, e.g. 3 of 10.
 */
public interface IProgress {

    void updateProgress(int currentProgress, int totalProgress);

}
