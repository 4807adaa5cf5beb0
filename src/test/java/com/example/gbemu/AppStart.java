/*
 * Runs the app once from the command line as a test. It starts MainActivity, opens the ROM named
 * by the rom property, waits for the cover search, runs the game for the given seconds, and prints
 * the screen texts and the centre pixel. With no rom property it only prints the start screen.
 */
package com.example.gbemu;

import static com.example.gbemu.AppDriver.click;
import static com.example.gbemu.AppDriver.text;
import static com.example.gbemu.AppDriver.waitFor;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The app's start here: Robolectric hosts MainActivity, a ROM is opened through the picker, the
 * game runs for a while, and the screen's texts are printed. Not part of the test run (README):
 * mvn -q test -Dtest=AppStart -Drom=FILE [-Dseconds=N] [-Dgbemu.boxart.url=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        MainActivity a = AppDriver.start();
        String rom = System.getProperty("rom", "");
        if (!rom.isEmpty()) {
            AppDriver.open(a, new File(rom));
            // The cover is waited for only when the card is shown; otherwise the search text would
            // never change.
            if (a.findViewById(R.id.coverCard).getVisibility() == View.VISIBLE) {
                waitFor("the cover", () -> !text(a, R.id.coverSource).contains("Searching"));
            }
            // Run stays disabled when the ROM failed to load, so nothing runs in that case.
            if (a.findViewById(R.id.runPauseButton).isEnabled()) {
                click(a, R.id.runPauseButton);
                // The run lasts 2 seconds unless the seconds property says otherwise.
                long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 2);
                waitFor("the run", () -> System.currentTimeMillis() > end);
                click(a, R.id.runPauseButton);
            }
        }
        System.out.println("== " + a.getString(R.string.app_name));
        int[] lines = {R.id.coverTitle, R.id.coverMeta, R.id.coverSource, R.id.runtimeStatus, R.id.gamepadStatus,
                R.id.statusText};
        for (int id : lines) System.out.println(text(a, id));
        SnesScreen screen = a.findViewById(R.id.screen);
        // (128,112) is the pixel the other tests also read as the screen's centre.
        System.out.printf("Screen centre pixel: #%08X%n", AppDriver.pixel(screen, 128, 112));
    }
}
