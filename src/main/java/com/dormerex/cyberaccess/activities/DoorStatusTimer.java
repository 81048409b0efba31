/*
 * A fifteen-second timer that settles a door still marked pending. When it finishes, a pending
 * door with the item's id in MainActivity.nonVisibleDoors is marked out. Failing that, a pending
 * match in MainActivity.visibleDoors is marked in. The timer is only created here, so the caller
 * must call timer.start().
 */
package com.dormerex.cyberaccess.activities;

import android.os.CountDownTimer;

import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.data_classes.doorState;

public class DoorStatusTimer {
    /**
     * Countdown length in milliseconds, i.e. 15 seconds. The 1000 ms ticks do nothing.
     */
    final int MAX_TIME = 15000;

    public final CountDownTimer timer;

    public DoorStatusTimer(ItemData item) {

        timer = new CountDownTimer(MAX_TIME, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // The non-visible list is checked first and returns on a match, so a door pending
                // in both lists is only marked out.
                for (ItemData nonVisible : MainActivity.nonVisibleDoors) {
                    if (nonVisible.id.equals(item.id) && nonVisible.state == doorState.pending) {
                        nonVisible.state = doorState.out;
                        SupportLog.log("Door out of range");
                        return;
                    }
                }
                for (ItemData visible : MainActivity.visibleDoors) {
                    if (visible.id.equals(item.id) && visible.state == doorState.pending) {
                        visible.state = doorState.in;
                        SupportLog.log("Door still in range");
                        break;
                    }
                }
            }
        };
    }
}
