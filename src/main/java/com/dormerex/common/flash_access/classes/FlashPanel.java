/*
 * A SurfaceView that draws a three-second countdown dial, then a filled rectangle in the colour
 * set by setColor, either full-screen or as a centred 300 dp square. A FlashThread built with this
 * panel and the LockAccess runs while the panel is active. The panel manages that thread's
 * lifecycle: it starts a thread when the surface is created, starts a fresh one in surfaceChanged
 * if the last one stopped while the panel is still marked running, and joins it when the surface
 * is destroyed. start() sets countdownStartTime and isCountingDown, and draw() reads them to
 * choose between countdown and flash.
 */
package com.dormerex.common.flash_access.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dormerex.common.flash_access.utils.UIUtil;

/**
 * View that shows a countdown followed by a color flash
 */
public class FlashPanel extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Replaced in start and surfaceChanged once its run has ended, since a Java Thread cannot be
     * started twice.
     */
    private FlashThread thread;
    /**
     * Set to true by start and never cleared in this class; surfaceChanged reads it to decide
     * whether to restart a stopped thread.
     */
    private boolean isRunning;
    private boolean isCountingDown;
    private final Paint textPaint;
    private final Paint circlePaint;
    private final Paint arcPaint;
    /**
     * Vertical centre of the glyph "1" relative to the baseline. It is negative, and draw
     * subtracts it so the digits sit centred on the circle.
     */
    private final float textCenter;
    private long countdownStartTime;
    private boolean isFullScreen;
    private final boolean isCompatibilityModeEnabled;

    private final Paint paint;
    private final Rect flashRect;
    private int left;
    private int top;
    private int right;
    private int bottom;
    /**
     * 300 dp converted to pixels; width equals height, so the flash is a square when not
     * full-screen.
     */
    private final int minRectHeight;
    private final int minRectWidth;
    private final LockAccess lockAccess;

    public FlashPanel(Context context, LockAccess lockAccess, boolean isCompatibilityModeEnabled) {
        super(context);
        this.lockAccess = lockAccess;
        this.isCompatibilityModeEnabled = isCompatibilityModeEnabled;
        getHolder().addCallback(this); // adding the callback (this) to the surface holder to intercept events
        setFocusable(true); // make the panel focusable so it can handle events

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(UIUtil.convertDpToPixel(getContext(), 72));

        Rect textBounds = new Rect();
        textPaint.getTextBounds("1", 0, 1, textBounds);
        textCenter = textBounds.exactCenterY();

        circlePaint = new Paint();
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.FILL);

        arcPaint = new Paint();
        arcPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.FILL);

        minRectHeight = (int)UIUtil.convertDpToPixel(getContext(), 300);
        minRectWidth = minRectHeight;
        // The bounds are still 0 at this point; draw sets the real values on every frame.
        flashRect = new Rect(left, top, right, bottom);

        thread = new FlashThread(lockAccess, this, isCompatibilityModeEnabled);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        start();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Restarts only when the panel was started and the current thread has stopped, so a size
        // change during a live run does not start a second thread.
        if (isRunning && !thread.isRunning()) {
            thread = new FlashThread(lockAccess, this, isCompatibilityModeEnabled);
            thread.setRunning(true);
            thread.start();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // tell the thread to shut down and wait for it to finish
        // this is a clean shutdown
        boolean retry = true;
        // Retries join after an interruption, so the method returns only once the thread has
        // ended.
        while (retry) {
            try {
                thread.setRunning(false);
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
                // try again shutting down the thread
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (canvas == null) {
            return;
        }

        super.draw(canvas);
        long now = System.currentTimeMillis();
        // The cast applies to the millisecond difference before dividing, e.g. 2500 ms gives
        // secondsPassed 2 and shows the text "1".
        int secondsPassed = (int)(now-countdownStartTime) / 1000;
        long timePassedMillis = now-countdownStartTime;
        boolean isDone = secondsPassed >= 3;

        PointF center = new PointF(getWidth()/2, getHeight()/2);
        float radius = UIUtil.convertDpToPixel(getContext(), 100);

        if (isCountingDown) {
            canvas.drawCircle(center.x, center.y, radius, circlePaint);
            // The arc starts at the top (270°) and sweeps 360° per second, wrapping each second,
            // e.g. 1250 ms gives 90°.
            canvas.drawArc(center.x-radius, center.y-radius, center.x+radius, center.y+radius, 270, ((float)(timePassedMillis/1000.0*360)) % 360, true, arcPaint);
            // Shows 3, then 2, then 1, one per second; when three seconds have passed it still
            // shows 1 for this last countdown frame.
            canvas.drawText(isDone ? "1" : ("" + (3 - secondsPassed)), center.x, center.y-textCenter, textPaint);
            // The first frame at or after three seconds clears the flag, so every later frame
            // draws the flash rectangle.
            isCountingDown = !isDone;
            return;
        }

        if (isFullScreen()) {
            left = 0;
            top = 0;
            right = getWidth();
            bottom = getHeight();
        }
        else {
            // Centres the square, e.g. a 1080 px wide view with a 900 px square gives left 90 and
            // right 990.
            left = (getWidth()/2) - (minRectWidth/2);
            top = (getHeight()/2) - (minRectHeight/2);
            right = left + minRectWidth;
            bottom = top + minRectHeight;
        }

        flashRect.left = left;
        flashRect.top = top;
        flashRect.right = right;
        flashRect.bottom = bottom;
        canvas.drawRect(flashRect, paint);
    }

    public void setColor(int color){
        paint.setColor(color);
    }

    public void start() {
        isRunning = true;
        isCountingDown = true;
        countdownStartTime = System.currentTimeMillis();
        // A Thread can be started only once, so a thread that is no longer NEW is replaced first.
        if (thread.getState() != Thread.State.NEW) thread = new FlashThread(lockAccess, this, isCompatibilityModeEnabled);
        thread.setRunning(true);
        thread.start();
    }

    /**
     * Only clears the thread's running flag; isRunning stays true, so a later surfaceChanged can
     * start a new thread. done() does the same.
     */
    public void stop() {
        thread.setRunning(false);
    }

    public void done() {
        thread.setRunning(false);
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

    public void toggleFullScreen() {
        isFullScreen = !isFullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        isFullScreen = fullScreen;
    }
}
