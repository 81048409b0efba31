/*
 * Checks the colour frames FlashPanel draws for a flash code by recording each setColor call and
 * decoding one 36-frame pattern back into a number. Each pattern starts when the surface is
 * created, and the recording stops when the surface is destroyed. The second test checks that
 * drawing restarts from the beginning when the same panel gets a new surface.
 */
package com.dormerex.common.flash_access.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlashPanelTest {

    /** Records every colour FlashThread sets, in the role of the lock's optical sensor. */
    static class RecordingPanel extends FlashPanel {
        /**
         * Frames arrive from the flashing thread while the test thread polls size(), so the list
         * is synchronized.
         */
        final List<Integer> colors = Collections.synchronizedList(new ArrayList<>());

        RecordingPanel(String flashcode) {
            super(RuntimeEnvironment.getApplication(), new LockAccess("GRANTED", "", flashcode), false);
        }

        @Override
        public void setColor(int color) {
            colors.add(color);
            super.setColor(color);
        }

        /** Shows the surface until one whole pattern (36 frames) has been drawn, then hides it. */
        List<Integer> flashOnce() throws InterruptedException {
            colors.clear();
            surfaceCreated(getHolder());
            // Waits at most 200 × 50 ms = 10 s. If fewer than 36 frames arrive in that time,
            // subList below throws and the test fails.
            for (int i = 0; i < 200 && colors.size() < 36; i++) Thread.sleep(50);
            surfaceDestroyed(getHolder());
            // Copies the first 36 frames because later frames may still be added after the surface
            // is destroyed.
            return new ArrayList<>(colors.subList(0, 36));
        }
    }

    /** Reads one pattern back (B 6.4): white, white, black, then 16 base-3 digits each followed by black. */
    private static int decode(List<Integer> frames) {
        assertEquals(List.of(Color.WHITE, Color.WHITE, Color.BLACK), frames.subList(0, 3));
        assertEquals(Color.BLACK, (int) frames.get(35));
        int[] d = new int[16];
        int ones = 0;
        for (int i = 0; i < 16; i++) {
            int c = frames.get(3 + 2 * i);
            assertEquals(Color.BLACK, (int) frames.get(4 + 2 * i));
            // Gray, light gray and white map to digits 0, 1 and 2. Any other colour gives -1,
            // which the next assert rejects.
            d[i] = c == Color.GRAY ? 0 : c == Color.LTGRAY ? 1 : c == Color.WHITE ? 2 : -1;
            assertTrue(d[i] >= 0);
            if (d[i] == 1) ones++;
        }
        // The pattern must hold an odd number of '1' digits. For example, three ones give 3 % 2 =
        // 1 and pass.
        assertEquals("odd count of '1' digits", 1, ones % 2);
        // A leading 2 selects the high form: the constant is added and digit 1 is skipped. For
        // "FFFFFF" (16777215), digits 2 to 15 must read 16777215 - 14348906 = 2428309. For
        // "0A1B2C" (662316), digits 1 to 15 read 662316 directly.
        boolean high = d[0] == 2;
        int value = high ? 14348906 : 0;
        int digits = 0;
        for (int i = high ? 2 : 1; i < 16; i++) digits = digits * 3 + d[i];
        return value + digits;
    }

    @Test
    public void theColourSequenceEncodesTheFlashCode() throws InterruptedException {
        // 0x0A1B2C fits in fifteen base-3 digits; 0xFFFFFF takes the leading-2 form.
        for (String code : new String[]{"0A1B2C", "FFFFFF"}) {
            assertEquals(Integer.parseInt(code, 16), decode(new RecordingPanel(code).flashOnce()));
        }
    }

    @Test
    public void theFlashStartsAgainWhenTheSurfaceIsRecreated() throws InterruptedException {
        RecordingPanel panel = new RecordingPanel("0A1B2C");
        // The first pattern is drawn and then its surface destroyed. The second call must start
        // over with the full header, not resume midway.
        panel.flashOnce();

        assertEquals(0x0A1B2C, decode(panel.flashOnce()));
    }
}
