/*
 * Test helpers that operate MainActivity through its views under Robolectric. Work posted to the
 * main looper runs only when idle() is called, so every action helper idles afterwards, and
 * waitFor keeps idling while background work posts its results. open depends on its order: click,
 * register the display name, then deliver the result.
 */
package com.example.gbemu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Drives MainActivity under Robolectric as a user would: the picker, clicks, touches, the screen. */
final class AppDriver {
    private AppDriver() {}

    static MainActivity start() {
        // setup() takes the activity through create, start and resume; the idle afterwards runs
        // anything those steps posted.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // Measured in real time, since the awaited work runs on other threads; each pass idles the
        // main looper first, so results they posted are applied before the condition is checked.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // A short sleep gives time to the worker threads instead of spinning.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static File write(File dir, String name, byte[] data) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /**
     * Clicks Open ROM and answers the document picker with the file. The system's document
     * provider would give the display name; Robolectric's content resolver gives it here.
     */
    static void open(MainActivity a, File rom) {
        // The click must come first, because it starts the ACTION_OPEN_DOCUMENT request fetched
        // below.
        a.findViewById(R.id.openRomButton).performClick();
        Uri uri = Uri.fromFile(rom);
        // Registered before the result is delivered, since the display name is looked up for this
        // uri.
        shadowOf(a.getContentResolver()).setCursor(uri, new NameCursor(rom.getName()));
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        if (!Intent.ACTION_OPEN_DOCUMENT.equals(request.getAction())) fail("no document picker: " + request);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Clicks Frame or 1 s and waits until the status shows the step's result. */
    static void step(Activity a, int id) {
        click(a, id);
        // The status text of a finished step contains "Execution", so this waits until the
        // background run has ended.
        waitFor("the step's result", () -> text(a, R.id.statusText).contains("Execution"));
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The touch is at (x, y) in the view's own coordinates with no meta state; dispatching
        // straight to the view bypasses the window.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A pixel of what the SnesScreen shows. */
    static int pixel(SnesScreen screen, int x, int y) {
        // Reads the private field named bitmap by reflection, so renaming that field in SnesScreen
        // breaks every pixel check.
        Bitmap bitmap = ReflectionHelpers.getField(screen, "bitmap");
        return bitmap.getPixel(x, y);
    }

    /** The row the document provider answers with. */
    private static final class NameCursor extends BaseCursor {
        private final String name;

        NameCursor(String name) {
            this.name = name;
        }

        @Override public boolean moveToFirst() { return true; }
        /**
         * Only the display-name column exists, at index 0, and getString returns the name whatever
         * index it is given.
         */
        @Override public int getColumnIndex(String column) { return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : -1; }
        @Override public String getString(int column) { return name; }
        @Override public void close() {}
    }
}
