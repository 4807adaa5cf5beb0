/*
 * Exercises MainActivity end to end through AppDriver: loading good, bad and copier-headed ROMs;
 * run, pause, frame and second steps, and reset; diagnostics and log copy; volume and mute; touch
 * buttons, d-pad, gamepad keys and stick; fullscreen and back; the info dialog; and cover lookup
 * with its cache. Screen checks read the centre pixel after a step, so the ROM has drawn a frame.
 * Every test first points cover lookup at a dead local port, and the cover test replaces that with
 * its own HTTP server.
 */
package com.example.gbemu;

import static com.example.gbemu.AppDriver.click;
import static com.example.gbemu.AppDriver.open;
import static com.example.gbemu.AppDriver.pixel;
import static com.example.gbemu.AppDriver.step;
import static com.example.gbemu.AppDriver.text;
import static com.example.gbemu.AppDriver.touch;
import static com.example.gbemu.AppDriver.waitFor;
import static com.example.gbemu.AppDriver.write;
import static com.example.gbemu.TestRoms.RED;
import static com.example.gbemu.TestRoms.RED_PIXEL;
import static com.example.gbemu.TestRoms.joypadPixel;
import static com.example.gbemu.TestRoms.loRom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.hardware.input.InputManager;
import android.media.AudioTrack;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Box-art lookups go to a closed port on this machine unless a test serves covers itself. */
    @Before
    public void noPublicBoxArtSource() {
        // A refused connection makes every fetch return null, so lookups end as not found without
        // leaving this machine; the property is JVM-wide, hence the clear after each test.
        System.setProperty(CoverArtManager.BASE_URL_PROPERTY, "http://127.0.0.1:9/");
    }

    @After
    public void clearBoxArtSource() {
        System.clearProperty(CoverArtManager.BASE_URL_PROPERTY);
    }

    /**
     * Starts a fresh activity and opens a ROM written to the test's temporary folder under the
     * given name, which becomes the file name the activity shows.
     */
    private MainActivity loaded(String name, byte[] rom) throws Exception {
        MainActivity a = AppDriver.start();
        open(a, write(folder.getRoot(), name, rom));
        return a;
    }

    private static SnesScreen screen(MainActivity a) {
        return a.findViewById(R.id.screen);
    }

    @Test
    public void startsWithGameControlsDisabled() {
        MainActivity a = AppDriver.start();
        int[] controls = {R.id.resetButton, R.id.runPauseButton, R.id.frameStepButton, R.id.secondStepButton,
                R.id.dpadView, R.id.aButton, R.id.startButton, R.id.fullscreenPauseButton};
        // Every game control, including the d-pad and the fullscreen pause, starts disabled; only
        // opening a ROM is offered.
        for (int id : controls) assertFalse(a.findViewById(id).isEnabled());
        assertTrue(a.findViewById(R.id.openRomButton).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.coverCard).getVisibility());
        assertTrue(text(a, R.id.runtimeStatus).startsWith("Running: no"));
    }

    @Test
    public void openRomLoadsGoodImagesAndRefusesBadOnes() throws Exception {
        byte[] rom = loRom("RED SCREEN", RED);
        MainActivity a = loaded("Red.sfc", rom);
        assertTrue(text(a, R.id.statusText).startsWith("ROM loaded: Red.sfc\n\nSNES-ROM: RED SCREEN"));
        // Before any frame runs, the pixel at (10,10) on both screens is opaque black.
        assertEquals(0xFF000000, pixel(screen(a), 10, 10));
        assertEquals(0xFF000000, pixel(a.findViewById(R.id.fullscreenScreen), 10, 10));
        assertTrue(a.findViewById(R.id.runPauseButton).isEnabled());
        assertTrue(a.findViewById(R.id.dpadView).isEnabled());

        // 100 zero bytes are not a valid image: the load fails, the status shows an error, a toast
        // appears, and the game controls go back to disabled even though a good ROM was loaded
        // before.
        open(a, write(folder.getRoot(), "Bad.sfc", new byte[100]));
        assertTrue(text(a, R.id.statusText).startsWith("Error:"));
        assertEquals("ROM could not be loaded.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.findViewById(R.id.runPauseButton).isEnabled());
        assertFalse(a.findViewById(R.id.aButton).isEnabled());

        // The same ROM behind a copier header loads under the same title and draws red after one
        // frame, so the header is skipped.
        open(a, write(folder.getRoot(), "Copier.smc", TestRoms.withCopierHeader(rom)));
        assertTrue(text(a, R.id.statusText).startsWith("ROM loaded: Copier.smc\n\nSNES-ROM: RED SCREEN"));
        step(a, R.id.frameStepButton);
        assertEquals(RED_PIXEL, pixel(screen(a), 128, 112));
    }

    @Test
    public void runAndPauseFromBothButtons() throws Exception {
        MainActivity a = loaded("Red.sfc", loRom("RED", RED));
        // Both buttons toggle the same state, so each press is checked on both labels.
        for (int button : new int[] {R.id.runPauseButton, R.id.fullscreenPauseButton}) {
            click(a, button);
            assertEquals("Ⅱ   Pause", text(a, R.id.runPauseButton));
            assertEquals("Ⅱ   Pause", text(a, R.id.fullscreenPauseButton));
            // Requires a nonzero frame count, so the emulator has really advanced and not only the
            // label has changed.
            waitFor("frames while running", () -> text(a, R.id.runtimeStatus).startsWith("Running: yes")
                    && !text(a, R.id.runtimeStatus).contains("Frames: 0\n"));
            waitFor("the red frame", () -> pixel(screen(a), 128, 112) == RED_PIXEL);
            if (button == R.id.runPauseButton) {
                // The live diagnostics are checked only on the first pass.
                waitFor("LIVE diagnostics", () -> text(a, R.id.statusText).contains("\n\nLIVE:\nCPU $00:"));
            }
            click(a, button);
            // Pausing shows Running: no at once, with no wait.
            assertTrue(text(a, R.id.runtimeStatus).startsWith("Running: no"));
            assertEquals("▶   Run", text(a, R.id.runPauseButton));
        }
    }

    @Test
    public void frameAndSecondStepsAndReset() throws Exception {
        MainActivity a = loaded("Red.sfc", loRom("RED", RED));
        step(a, R.id.frameStepButton);
        // One frame step runs exactly one frame; reset returns the counter to 0, and a one-second
        // step then runs 60 frames.
        assertTrue(text(a, R.id.statusText).contains("Execution completed.\nFrames: 1 "));
        assertEquals(RED_PIXEL, pixel(screen(a), 128, 112));
        click(a, R.id.resetButton);
        assertTrue(text(a, R.id.statusText).startsWith("Reset."));
        assertTrue(text(a, R.id.runtimeStatus).contains("Frames: 0\n"));
        step(a, R.id.secondStepButton);
        assertTrue(text(a, R.id.statusText).contains("Frames: 60 "));
        assertTrue(text(a, R.id.runtimeStatus).contains("Frames: 60\n"));
    }

    @Test
    public void diagnoseShowsFeaturesAndCopyLogCopiesStatus() {
        MainActivity a = AppDriver.start();
        click(a, R.id.diagnoseButton);
        // Diagnose works without a ROM, and Copy log puts the exact status text on the clipboard.
        assertTrue(text(a, R.id.statusText).contains("✓ LoROM/HiROM + basic SRAM"));
        click(a, R.id.copyLogButton);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(a, R.id.statusText), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Diagnostic log copied", ShadowToast.getTextOfLatestToast());
    }

    /** AudioTrack's short[] write is native; this records what reaches it. */
    @Implements(AudioTrack.class)
    public static class PcmRecordingAudioTrack extends ShadowAudioTrack {
        /**
         * volatile because the audio thread writes it while the test thread polls it in waitFor.
         */
        static volatile int loudest;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Keeps the largest absolute sample seen; each sample is widened to int first, so
            // −32768 becomes 32768 without overflow.
            for (int i = offset; i < offset + size; i++) loudest = Math.max(loudest, Math.abs(data[i]));
            // Returns size, so every call reports all of its samples as written.
            return size;
        }
    }

    @Test
    @Config(shadows = PcmRecordingAudioTrack.class)
    public void volumeMuteAndSoundReachTheAudioTrack() throws Exception {
        MainActivity a = loaded("Sound.sfc", TestRoms.soundRom());
        ((SeekBar) a.findViewById(R.id.volumeSeek)).setProgress(30);
        // Progress 30 shows up in both the volume label and the runtime status.
        assertEquals("Volume 30%", text(a, R.id.volumeLabel));
        assertTrue(text(a, R.id.runtimeStatus).endsWith(" 30%"));
        // Mute toggles: the first click shows muted, and the second click unmutes again so the run
        // below is not muted.
        click(a, R.id.muteButton);
        assertTrue(text(a, R.id.runtimeStatus).endsWith("Audio: muted"));
        click(a, R.id.muteButton);

        // Reset before running, so only samples from this run count; a peak above 1000
        // distinguishes real sound from near-silence.
        PcmRecordingAudioTrack.loudest = 0;
        click(a, R.id.runPauseButton);
        waitFor("non-silent PCM", () -> PcmRecordingAudioTrack.loudest > 1000);
        assertTrue(text(a, R.id.runtimeStatus).endsWith("Audio: running 30%"));
        click(a, R.id.runPauseButton);
    }

    @Test
    public void touchButtonsReachTheGame() throws Exception {
        MainActivity a = loaded("Pad.sfc", loRom("PAD", TestRoms.JOYPAD));
        int[] ids = {R.id.aButton, R.id.bButton, R.id.xButton, R.id.yButton, R.id.lButton, R.id.rButton,
                R.id.startButton, R.id.selectButton, R.id.fullscreenAButton};
        // Each value pairs with the button at the same index, and the fullscreen A button expects
        // the same value as A; each button is held across a one-second step so the ROM sees it,
        // then released.
        int[] joy1 = {0x0080, 0x8000, 0x0040, 0x4000, 0x0020, 0x0010, 0x1000, 0x2000, 0x0080};
        for (int i = 0; i < ids.length; i++) {
            View button = a.findViewById(ids[i]);
            touch(button, MotionEvent.ACTION_DOWN, 5, 5);
            step(a, R.id.secondStepButton);
            // The button's own label is the assertion message, so a failure names the button.
            assertEquals(text(a, ids[i]), joypadPixel(joy1[i]), pixel(screen(a), 128, 112));
            touch(button, MotionEvent.ACTION_UP, 5, 5);
        }
        step(a, R.id.secondStepButton);
        // After every button is released, the screen shows the value for no buttons.
        assertEquals(joypadPixel(0), pixel(screen(a), 128, 112));
    }

    @Test
    public void dpadTouchPressesAndReleasesRight() throws Exception {
        MainActivity a = loaded("Pad.sfc", loRom("PAD", TestRoms.JOYPAD));
        DPadView pad = a.findViewById(R.id.dpadView);
        // 95% across on the middle row is far outside the dead zone with dy 0, so only right is
        // pressed; it expects the same value as the stick pushed right below.
        touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() * 0.95f, pad.getHeight() / 2f);
        step(a, R.id.secondStepButton);
        assertEquals(joypadPixel(0x0100), pixel(screen(a), 128, 112));
        touch(pad, MotionEvent.ACTION_UP, pad.getWidth() * 0.95f, pad.getHeight() / 2f);
        step(a, R.id.secondStepButton);
        assertEquals(joypadPixel(0), pixel(screen(a), 128, 112));
    }

    private static MotionEvent stick(float x) {
        // One pointer whose only set axis is X; the joystick source routes it as a generic motion
        // event.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_X, x);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void gamepadKeysStickAndStatus() throws Exception {
        MainActivity a = loaded("Pad.sfc", loRom("PAD", TestRoms.JOYPAD));
        assertEquals("Gamepad: not connected", text(a, R.id.gamepadStatus));
        // A key event from a gamepad source; button A gives the same value as the on-screen A.
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 1, 0, 0,
                InputDevice.SOURCE_GAMEPAD));
        step(a, R.id.secondStepButton);
        assertEquals(joypadPixel(0x0080), pixel(screen(a), 128, 112));
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 1, 0, 0,
                InputDevice.SOURCE_GAMEPAD));
        step(a, R.id.secondStepButton);
        assertEquals(joypadPixel(0), pixel(screen(a), 128, 112));

        // Past 0.55 presses, 0.4 still holds, back inside 0.3 releases.
        for (float x : new float[] {0.6f, 0.4f}) {
            a.dispatchGenericMotionEvent(stick(x));
            step(a, R.id.secondStepButton);
            assertEquals(joypadPixel(0x0100), pixel(screen(a), 128, 112));
        }
        a.dispatchGenericMotionEvent(stick(0.2f));
        step(a, R.id.secondStepButton);
        assertEquals(joypadPixel(0), pixel(screen(a), 128, 112));

        // The device is registered with the input manager before onInputDeviceAdded, so the
        // activity can find its name from id 7.
        InputDevice pad = InputDeviceBuilder.newBuilder().setId(7).setName("Test Pad")
                .setSources(InputDevice.SOURCE_GAMEPAD).build();
        shadowOf((InputManager) a.getSystemService(Context.INPUT_SERVICE)).addInputDevice(pad);
        a.onInputDeviceAdded(7);
        assertEquals("Gamepad: Test Pad connected", text(a, R.id.gamepadStatus));
    }

    @Test
    public void fullscreenShowsTheFrameAndExitOrBackReturns() throws Exception {
        MainActivity a = loaded("Red.sfc", loRom("RED", RED));
        step(a, R.id.frameStepButton);
        View overlay = a.findViewById(R.id.fullscreenOverlay);
        View main = a.findViewById(R.id.mainScroll);
        click(a, R.id.fullscreenButton);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.GONE, main.getVisibility());
        // The fullscreen screen already shows the frame drawn before it opened, without another
        // step.
        assertEquals(RED_PIXEL, pixel(a.findViewById(R.id.fullscreenScreen), 128, 112));
        click(a, R.id.fullscreenExitButton);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.VISIBLE, main.getVisibility());

        click(a, R.id.fullscreenButton);
        // Back is sent as down then up; it closes the overlay, and the activity stays open.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppDriver.idle();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.VISIBLE, main.getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void infoShowsTheDialog() {
        MainActivity a = AppDriver.start();
        click(a, R.id.infoButton);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void coverFoundThenFromCacheAndNotFound() throws Exception {
        // The stub PNG is copied into a temporary folder that the server serves from.
        File boxart = folder.newFolder("boxart");
        Files.write(new File(boxart, "Sample Red Screen (USA).png").toPath(),
                Files.readAllBytes(new File("stubs/boxart/Sample Red Screen (USA).png").toPath()));
        // Port 0 picks a free port, which is read back below for the property.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves an existing file at the decoded request path with 200, and anything else with 404
        // and no body (length −1).
        server.createContext("/", exchange -> {
            File f = new File(boxart, exchange.getRequestURI().getPath().substring(1));
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            exchange.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty(CoverArtManager.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            byte[] rom = loRom("RED", RED);
            // The file stem matches the PNG's name, so the first lookup name is found; the copier
            // header shows that the CRC in the meta line still equals the headerless ROM's CRC.
            MainActivity a = loaded("Sample Red Screen (USA).smc", TestRoms.withCopierHeader(rom));
            assertEquals(View.VISIBLE, a.findViewById(R.id.coverCard).getVisibility());
            assertEquals("Sample Red Screen (USA)", text(a, R.id.coverTitle));
            CRC32 crc = new CRC32();
            crc.update(rom);
            // 32 KiB is the cartridge size without the copier header.
            assertEquals(String.format("USA/Canada  ·  32 KiB  ·  CRC32 %08X", crc.getValue()), text(a, R.id.coverMeta));
            waitFor("the cover", () -> text(a, R.id.coverSource).startsWith("✓"));
            assertEquals("✓ Cover found · saved for offline use", text(a, R.id.coverSource));
            ImageView image = a.findViewById(R.id.coverImage);
            assertEquals(View.VISIBLE, image.getVisibility());
            assertNotNull(image.getDrawable());

            // With the server stopped, only the cache can supply the cover; the ROM is now
            // headerless and named .sfc, yet its CRC is the same, so the cache hits.
            server.stop(0);
            open(a, write(folder.getRoot(), "Sample Red Screen (USA).sfc", rom));
            waitFor("the cached cover", () -> text(a, R.id.coverSource).startsWith("✓"));
            assertEquals("✓ Cover loaded from local cache", text(a, R.id.coverSource));

            // A ROM with another CRC has no cache file and the server is down, so no cover is
            // found and the image is hidden.
            open(a, write(folder.getRoot(), "Pad.sfc", loRom("PAD", TestRoms.JOYPAD)));
            waitFor("no cover", () -> text(a, R.id.coverSource).startsWith("No box art found"));
            assertEquals(View.GONE, image.getVisibility());
        } finally {
            server.stop(0);
        }
    }
}
