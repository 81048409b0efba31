/*
 * Measures whole milliseconds elapsed since the last restart, using the monotonic System.nanoTime
 * clock.
 */
package com.dormerex.common.should_not_need_edit;

public class Stopwatch {
  private final static long NS_TO_MS = 1000000;

  private long startMs;

  public void restart() {
    long nanoTime = System.nanoTime();
    startMs = nanoTime / NS_TO_MS;
  }

  public int elapsedMillis() {
    long nanoTime = System.nanoTime();
    return (int) ((nanoTime / NS_TO_MS) - startMs );
  }
}
