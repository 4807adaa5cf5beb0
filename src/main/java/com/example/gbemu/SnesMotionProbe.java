/*
 * Watches the joypad latch after each frame and, for the states RIGHT only, no direction and LEFT
 * only, snapshots WRAM, the first 8 sprite positions and the BG1/BG2 scroll at the start of a hold
 * and again 40 frames later. report() then compares these snapshots to list 16-bit WRAM words that
 * change in opposite directions under RIGHT and LEFT while barely changing when idle. The idle
 * state is captured only after a RIGHT or LEFT capture has finished.
 */
package com.example.gbemu;

import java.util.Locale;

/**
 * Read-only player-movement differential. Compares WRAM, sprite and BG scroll
 * snapshots taken while RIGHT, IDLE and LEFT are held.
 */
final class SnesMotionProbe {
    private static final int R = 0, I = 1, L = 2, FRAMES = 40, MEM = 128 * 1024;
    private static final String[] LABEL = {"RIGHT", "IDLE", "LEFT"};
    private boolean capturedDirection;

    /**
     * Each state keeps two full WRAM copies, so the three captures hold 3 × 2 × 131072 bytes.
     */
    private static final class Capture {
        final byte[] from = new byte[MEM], to = new byte[MEM];
        final int[] oamFrom = new int[16], oamTo = new int[16];
        int bg1x0, bg1y0, bg1x1, bg1y1, bg2x0, bg2y0, bg2x1, bg2y1;
        boolean ready;
    }

    private final Capture[] samples = {new Capture(), new Capture(), new Capture()};
    /**
     * active is -1 while no capture is running, and finishedKey stops the state that just finished
     * from starting again while it is still held.
     */
    private int active = -1, count = 0, finishedKey = -1;

    void reset() {
        active = -1;
        count = 0;
        finishedKey = -1;
        capturedDirection = false;
        for (Capture s : samples) s.ready = false;
    }

    void afterFrame(SnesBus bus, SnesPPU ppu, long frame) {
        // Only a masked value of exactly 0x0100 selects RIGHT, 0x0200 selects LEFT and 0 selects
        // IDLE; any other value, such as 0x0300, gives -1 and no capture.
        int d = bus.diagnosticJoyLatch() & 0x0f00;
        int key = d == 0x0100 ? R : d == 0x0200 ? L : d == 0 ? I : -1;
        if (key == I && !capturedDirection) key = -1;
        // A change of state drops any capture still running; one shorter than FRAMES ends without
        // setting ready.
        if (key != active) {
            if (active >= 0 && count >= FRAMES) finish(bus, ppu);
            active = -1;
            count = 0;
            // After a capture finishes, active is -1, so the same held key comes back through this
            // branch every frame and is turned away here, which prevents an immediate second
            // capture.
            if (key < 0 || key == finishedKey) return;
            Capture s = samples[key];
            // ready is cleared first, so a hold that breaks off early never reports the end values
            // of an older capture.
            s.ready = false;
            bus.diagnosticCopyWram(s.from);
            copySprites(ppu, s.oamFrom);
            s.bg1x0 = ppu.diagnosticBg1X();
            s.bg1y0 = ppu.diagnosticBg1Y();
            s.bg2x0 = ppu.diagnosticBg2X();
            s.bg2y0 = ppu.diagnosticBg2Y();
            active = key;
        }
        // The starting frame counts as 1, so the end snapshot is taken 39 frames after the start
        // snapshot.
        if (active >= 0 && ++count >= FRAMES) finish(bus, ppu);
    }

    private void finish(SnesBus bus, SnesPPU ppu) {
        if (active < 0) return;
        Capture s = samples[active];
        bus.diagnosticCopyWram(s.to);
        copySprites(ppu, s.oamTo);
        s.bg1x1 = ppu.diagnosticBg1X();
        s.bg1y1 = ppu.diagnosticBg1Y();
        s.bg2x1 = ppu.diagnosticBg2X();
        s.bg2y1 = ppu.diagnosticBg2Y();
        s.ready = true;
        if (active == R || active == L) capturedDirection = true;
        finishedKey = active;
        active = -1;
        count = 0;
    }

    /**
     * Stores sprites 0-7 as interleaved x,y pairs; report reads entries 8-11, which are sprites 4
     * and 5.
     */
    private static void copySprites(SnesPPU ppu, int[] dest) {
        for (int n = 0; n < 8; n++) {
            dest[n * 2] = ppu.diagnosticSpriteX(n);
            dest[n * 2 + 1] = ppu.diagnosticSpriteY(n);
        }
    }

    /**
     * Little-endian read; adr + 1 must stay below MEM, which the loops ensure by stopping before
     * MEM - 1.
     */
    private static int word(byte[] ram, int adr) {
        return (ram[adr] & 0xff) | ((ram[adr + 1] & 0xff) << 8);
    }

    /**
     * The cast to short wraps the difference into -32768..32767; for example, 0xFFFF to 0x0001
     * gives +2.
     */
    private static int diff(Capture s, int adr) {
        return (short) (word(s.to, adr) - word(s.from, adr));
    }

    /**
     * Rejects words whose start or end value is 0x4000 or above.
     */
    private static boolean normalWord(Capture s, int adr) {
        return word(s.from, adr) < 0x4000 && word(s.to, adr) < 0x4000;
    }

    String report() {
        StringBuilder b = new StringBuilder(2300);
        b.append("MOTIONCOMPARE v2.04 (").append(FRAMES).append(" logical frames per state; all data read-only)\n");
        for (int k = 0; k < 3; k++) {
            Capture s = samples[k];
            if (!s.ready) {
                b.append(LABEL[k]).append(": not captured\n");
            } else {
                b.append(String.format(Locale.US,
                        "%s BG1 %d,%d>%d,%d BG2 %d,%d>%d,%d; OBJ #4 %d,%d>%d,%d #5 %d,%d>%d,%d\n",
                        LABEL[k], s.bg1x0, s.bg1y0, s.bg1x1, s.bg1y1,
                        s.bg2x0, s.bg2y0, s.bg2x1, s.bg2y1,
                        s.oamFrom[8], s.oamFrom[9], s.oamTo[8], s.oamTo[9],
                        s.oamFrom[10], s.oamFrom[11], s.oamTo[10], s.oamTo[11]));
            }
        }
        if (!samples[R].ready) {
            b.append("TEST: Hold RIGHT 1 s, release 1 s, hold LEFT 1 s, then Copy Log.");
            return b.toString();
        }
        Capture right = samples[R], idle = samples[I], left = samples[L];
        int changed = 0, show = 0;
        StringBuilder rs = new StringBuilder(950);
        for (int adr = 0; adr < MEM - 1; adr += 2) {
            int dr = diff(right, adr);
            // Keeps non-zero changes of at most 128 in either direction. changed counts every
            // match, but only the first 24 are printed.
            if (dr == 0 || Math.abs(dr) > 128 || !normalWord(right, adr)) continue;
            changed++;
            if (show++ < 24) {
                if (rs.length() > 0) rs.append(' ');
                rs.append(String.format(Locale.US, "%05X:%04X>%04X(%+d)",
                        adr, word(right.from, adr), word(right.to, adr), dr));
            }
        }
        b.append(String.format(Locale.US,
                "RIGHT WRAM candidate words=%d first 24: %s\n", changed, rs));
        if (!left.ready) {
            b.append("NEXT: Release RIGHT for 1 second, then hold LEFT for 1 second.\n");
            return b.toString();
        }
        int matches = 0;
        StringBuilder strong = new StringBuilder(950);
        for (int adr = 0; adr < MEM - 1; adr += 2) {
            int dr = diff(right, adr);
            int dl = diff(left, adr);
            /* Require opposite changes for RIGHT and LEFT while IDLE stays
               nearly unchanged. */
            int di = idle.ready ? diff(idle, adr) : 0;
            // Example: R +12, L -11, I +1 passes, while I +3 is rejected; when IDLE was never
            // captured, di is 0 and that check always passes.
            if (dr == 0 || dl == 0 || (dr > 0) == (dl > 0)) continue;
            if (Math.abs(dr) > 128 || Math.abs(dl) > 128) continue;
            if (Math.abs(di) > 2 || !normalWord(right, adr) || !normalWord(left, adr)) continue;
            if (++matches <= 20) {
                if (strong.length() > 0) strong.append(' ');
                strong.append(String.format(Locale.US, "%05X:R%+d L%+d I%+d", adr, dr, dl, di));
            }
        }
        b.append(String.format(Locale.US,
                "DIRECTION-OPPOSITE RAM candidates=%d first 20: %s\n", matches, strong));
        if (matches == 0) b.append("No confirmed direction-opposite 16-bit coordinate yet.\n");
        return b.toString();
    }
}
