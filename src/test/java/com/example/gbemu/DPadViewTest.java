/*
 * Checks DPadView's dead zone, sector boundaries, repeated-state suppression, cancel, release and
 * disabled state on a 200×200 layout; each report is recorded as the letters of the pressed
 * directions, with "" for none.
 */
package com.example.gbemu;

import static com.example.gbemu.AppDriver.touch;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DPadViewTest {
    @Test
    public void deadZoneDiagonalsCancelAndDisabled() {
        DPadView pad = new DPadView(RuntimeEnvironment.getApplication(), null);
        pad.layout(0, 0, 200, 200);
        List<String> heard = new ArrayList<>();
        pad.setListener((up, down, left, right) ->
                heard.add((up ? "U" : "") + (down ? "D" : "") + (left ? "L" : "") + (right ? "R" : "")));

        // dx 10 and dy 5 put the touch about 11 px from the centre, inside 25 px, and the pad is
        // already released, so nothing is reported.
        touch(pad, MotionEvent.ACTION_DOWN, 110, 105);  // inside the dead zone
        touch(pad, MotionEvent.ACTION_MOVE, 190, 100);  // right
        // dx 95 and dy 10 give share 36.6, which dy does not reach, so right alone stays pressed.
        touch(pad, MotionEvent.ACTION_MOVE, 195, 110);  // still right: no new state
        touch(pad, MotionEvent.ACTION_MOVE, 180, 20);   // up and right
        touch(pad, MotionEvent.ACTION_MOVE, 20, 180);   // down and left
        touch(pad, MotionEvent.ACTION_CANCEL, 20, 180);
        assertEquals(List.of("R", "UR", "DL", ""), heard);

        heard.clear();
        touch(pad, MotionEvent.ACTION_DOWN, 100, 10);
        touch(pad, MotionEvent.ACTION_UP, 100, 10);
        pad.setEnabled(false);
        // A disabled pad ignores the touch, so no third report appears.
        touch(pad, MotionEvent.ACTION_DOWN, 10, 100);
        assertEquals(List.of("U", ""), heard);
    }
}
