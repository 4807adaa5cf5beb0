/*
 * Tracks SNES display and DMA register activity frame by frame and renders it as a text report
 * without drawing anything. The caller marks frame start with beginFrame, reports writes to
 * INIDISP, NMITIMEN and HDMAEN and each DMA launch as they happen, calls endFrame with whether an
 * NMI fired, and may call sampleCpu; each event is stamped with the frame passed to beginFrame.
 * Forced blank is bit 7 of the last INIDISP value, and blankSinceFrame, shared by the INIDISP
 * handler, endFrame and sampleCpu, holds the start of the current blank streak or -1. Register
 * changes, DMA launches and CPU samples go into fixed rings that report prints oldest first.
 */
package com.example.gbemu;

// CPU sampling begins only after 100 consecutive forced-blank frames and
// then samples once every 20 frames.
/**
 * Non-rendering SNES display/DMA probe.
 */
public final class SnesVideoProbe {
    private long frame;
    /**
     * Starts at 0x80 so the display counts as force-blanked before any INIDISP write; reset
     * restores the same value.
     */
    private int inidisp = 0x80;
    private int nmitimen;
    private int hdmaMask;
    private long totalInidispWrites;
    private long totalBlankTransitions;
    private long totalNmi;
    private long totalNoNmi;
    private long totalBlankFrames;
    /**
     * -1 while the display is not blanked; otherwise the frame at which the current blank streak
     * began.
     */
    private long blankSinceFrame = -1;
    private long longestBlankFrames;
    private long lastBlankEntry = -1;
    private long lastUnblank = -1;
    private int lastBlankPc = -1;
    private int lastUnblankPc = -1;
    private long totalDmaCalls;
    private long totalDmaBytes;
    private long hdmaEnabledFrames;
    private long totalHdmaWrites;

    /**
     * 24-slot ring of formatted register-change lines, filled by change.
     */
    private final String[] changes = new String[24];
    private int changeCount;
    private int changePos;

    /**
     * Parallel 12-slot DMA ring indexed by dmaPos and sized by dmaFrame.length.
     */
    private final long[] dmaFrame = new long[12];
    private final int[] dmaPc = new int[12];
    private final int[] dmaMask = new int[12];
    private final int[] dmaBbad = new int[12];
    private final int[] dmaBytes = new int[12];
    private int dmaCount;
    private int dmaPos;
    /**
     * DMA launches since the last beginFrame, shown in the report as the current frame's call
     * count.
     */
    private int recentDmaFrameCount;

    private final String[] cpuSamples = new String[12];
    private int cpuSampleCount;
    private int cpuSamplePos;
    /**
     * Set once per reset when sampling first starts, so armBlackScreenTrace reaches the CPU only
     * once even if the streak ends and restarts.
     */
    private boolean cpuTraceArmed;
    /**
     * Later samples are spaced from this frame, not from the start of the streak.
     */
    private long cpuFirstSampleFrame = -1;

    /** True when PPU output is intentionally blanked by INIDISP force-blank. */
    public boolean isForcedBlank() {
        return (inidisp & 0x80) != 0;
    }

    public void reset() {
        frame = 0;
        inidisp = 0x80; nmitimen = 0; hdmaMask = 0;
        totalInidispWrites = totalBlankTransitions = totalNmi = totalNoNmi = 0;
        totalBlankFrames = 0; longestBlankFrames = 0; totalDmaCalls = totalDmaBytes = 0;
        blankSinceFrame = lastBlankEntry = lastUnblank = -1;
        lastBlankPc = lastUnblankPc = -1;
        hdmaEnabledFrames = totalHdmaWrites = 0;
        changeCount = changePos = 0; dmaCount = dmaPos = 0;
        java.util.Arrays.fill(changes, null);
        // Of the DMA arrays only dmaFrame is cleared; dmaCount at zero keeps report from reading
        // the rest.
        java.util.Arrays.fill(dmaFrame, 0);
        recentDmaFrameCount = 0;
        java.util.Arrays.fill(cpuSamples, null);
        cpuSampleCount = cpuSamplePos = 0; cpuTraceArmed = false; cpuFirstSampleFrame = -1;
    }

    private static String hex(int value, int digits) {
        // Pads with leading zeros to the requested width but never truncates, so a wider value
        // prints all its digits.
        String s = Integer.toHexString(value).toUpperCase(java.util.Locale.US);
        while (s.length() < digits) s = "0" + s;
        return s;
    }

    private static String pcText(int pc) {
        // A negative PC, such as the -1 held before any blank or unblank, prints as a placeholder.
        if (pc < 0) return "--:----";
        // Splits a 24-bit address into bank and 16-bit offset, e.g. 0xC000DB prints C0:00DB.
        return hex((pc >>> 16) & 0xFF, 2) + ':' + hex(pc & 0xFFFF, 4);
    }

    private void change(String text) {
        changes[changePos] = text;
        changePos = (changePos + 1) % changes.length;
        if (changeCount < changes.length) changeCount++;
    }

    public void beginFrame(long tick) {
        frame = tick;
        recentDmaFrameCount = 0;
    }

    public void endFrame(boolean nmiFired) {
        if (nmiFired) totalNmi++; else totalNoNmi++;
        // A frame counts as blank if INIDISP bit 7 is set at its end; the streak length is frame
        // minus start plus one, so a streak starting at frame 10 has length 3 at frame 12.
        if ((inidisp & 0x80) != 0) {
            totalBlankFrames++;
            // Blank with no streak start, as in the initial 0x80 state, starts the streak at the
            // first blank frame seen here.
            if (blankSinceFrame < 0) blankSinceFrame = frame;
            longestBlankFrames = Math.max(longestBlankFrames, frame - blankSinceFrame + 1);
        } else {
            blankSinceFrame = -1;
        }
        if (hdmaMask != 0) hdmaEnabledFrames++;
    }

    public void writeInidisp(int value, int pc) {
        value &= 0xFF; totalInidispWrites++;
        // Rewriting the same byte counts as a write but logs nothing; a change in the low bits
        // with bit 7 unchanged logs a change but no transition.
        if (value == inidisp) return;
        int oldState = inidisp & 0x80;
        int newState = value & 0x80;
        change("f" + frame + " $2100 " + hex(inidisp, 2) + ">" + hex(value, 2)
                + " nextPC=" + pcText(pc));
        if (oldState != newState) {
            totalBlankTransitions++;
            // Entering blank restarts the streak at the current frame; leaving clears it so the
            // next endFrame does not extend it.
            if (newState != 0) { lastBlankEntry = frame; lastBlankPc = pc; blankSinceFrame = frame; }
            else { lastUnblank = frame; lastUnblankPc = pc; blankSinceFrame = -1; }
        }
        inidisp = value;
    }

    public void writeNmitimen(int value, int pc) {
        value &= 0xFF;
        // Only differing values are logged, but the new value is stored either way.
        if (value != nmitimen)
            change("f" + frame + " $4200 " + hex(nmitimen, 2) + ">" + hex(value, 2)
                    + " nextPC=" + pcText(pc));
        nmitimen = value;
    }

    public void writeHdmaen(int value, int pc) {
        value &= 0xFF; totalHdmaWrites++;
        if (value != hdmaMask) change("f" + frame + " $420C " + hex(hdmaMask, 2) + ">"
                + hex(value, 2) + " nextPC=" + pcText(pc));
        hdmaMask = value;
    }

    public void dmaLaunch(int mask, int bbad, int bytes, int pc) {
        // Each launch adds to the totals, enters the 12-slot ring and bumps the per-frame counter.
        totalDmaCalls++; totalDmaBytes += bytes;
        dmaFrame[dmaPos] = frame; dmaPc[dmaPos] = pc; dmaMask[dmaPos] = mask & 0xFF;
        dmaBbad[dmaPos] = bbad & 0xFF; dmaBytes[dmaPos] = bytes;
        dmaPos = (dmaPos + 1) % dmaFrame.length;
        if (dmaCount < dmaFrame.length) dmaCount++;
        recentDmaFrameCount++;
    }

    /** Records a CPU sample once the forced-blank streak reaches 100 frames, then every 20 frames. */
    public void sampleCpu(SnesCPU cpu, SnesBus bus, long activeInstructions,
                          long vblankInstructions, long activeIdle, long vblankIdle,
                          int pcAtNmi) {
        // Blank since frame 500 makes frame 599 the 100th blank frame and the first where sampling
        // proceeds.
        long blankStreak = blankSinceFrame < 0 ? 0 : (frame - blankSinceFrame + 1);
        if (blankStreak < 100) return;
        if (!cpuTraceArmed) {
            cpuTraceArmed = true; cpuFirstSampleFrame = frame; cpu.armBlackScreenTrace();
        }
        // Samples the first armed frame, then every frame an exact multiple of 20 later; first at
        // 599 means 619 and 639 follow, and a frame the caller skips is simply missed.
        if (frame != cpuFirstSampleFrame && ((frame - cpuFirstSampleFrame) % 20L) != 0) return;
        int pc = cpu.diagnosticNextPc();
        StringBuilder bytes = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            if (i != 0) bytes.append(' ');
            // Reads ten bytes from the next PC, wrapping within its bank: the offset is masked to
            // 16 bits while the bank bits stay fixed.
            int value = bus.diagnosticPeek8((pc & 0xFF0000) | ((pc + i) & 0xFFFF));
            bytes.append(value < 0 ? "??" : hex(value, 2));
        }
        StringBuilder stack = new StringBuilder();
        int sp = cpu.diagnosticStackPointer();
        for (int i = 1; i <= 6; i++) {
            if (i > 1) stack.append(' ');
            // Reads six bytes above the stack pointer, masked to 16 bits with no bank bits, so
            // from bank 00.
            int value = bus.diagnosticPeek8((sp + i) & 0xFFFF);
            stack.append(value < 0 ? "??" : hex(value, 2));
        }
        String text = "f" + frame + " activeInstr=" + activeInstructions
                + " vblankInstr=" + vblankInstructions
                + " activeIdle=" + activeIdle
                + " vblankIdle=" + vblankIdle
                + " preNmiPC=" + pcText(pcAtNmi)
                + " end=" + cpu.state() + " nextBytes=[" + bytes + "] stack+1=["
                + stack + "]"
                + " WAI=" + (cpu.isWaiting() ? 1 : 0)
                + " STP=" + (cpu.isStopped() ? 1 : 0);
        // The 13th sample overwrites the oldest of the 12 slots.
        cpuSamples[cpuSamplePos] = text; cpuSamplePos = (cpuSamplePos + 1) % cpuSamples.length;
        if (cpuSampleCount < cpuSamples.length) cpuSampleCount++;
    }

    public String report() {
        StringBuilder s = new StringBuilder();
        s.append("VIDEO-PROBE v2.10 (read-only; nextPC is CPU address after operand fetch)\n");
        s.append("FRAME=").append(frame)
                .append(" INIDISP=$").append(hex(inidisp, 2))
                .append(" forcedBlank=").append((inidisp & 0x80) != 0 ? 1 : 0)
                .append(" blankFrames=").append(totalBlankFrames)
                .append(" blankStreak=").append(blankSinceFrame < 0 ? 0 : 1 + frame - blankSinceFrame)
                .append(" longestBlank=").append(longestBlankFrames)
                .append(" blankTransitions=").append(totalBlankTransitions)
                .append(" writes2100=").append(totalInidispWrites).append('\n');
        s.append("LAST BLANK ENTER f").append(lastBlankEntry).append(" nextPC=")
                .append(pcText(lastBlankPc)).append(" | LAST UNBLANK f")
                .append(lastUnblank).append(" nextPC=").append(pcText(lastUnblankPc)).append('\n');
        s.append("NMI dispatched=").append(totalNmi).append(" disabledFrames=").append(totalNoNmi)
                .append(" 4200=$").append(hex(nmitimen, 2))
                .append(" | HDMAEN $420C=$").append(hex(hdmaMask, 2))
                .append(" enabledFrames=").append(hdmaEnabledFrames)
                .append(" writes=").append(totalHdmaWrites)
                .append(" (HDMA scanline engine NOT IMPLEMENTED in this baseline)\n");
        s.append("DMA calls=").append(totalDmaCalls).append(" bytes=").append(totalDmaBytes)
                .append(" currentFrameCalls=").append(recentDmaFrameCount).append('\n');
        s.append("RECENT REGISTER CHANGES (max 24):\n");
        for (int i = 0; i < changeCount; i++) {
            // Adding the length before the modulus keeps the index non-negative, so the walk
            // starts at the oldest entry.
            int idx = (changePos - changeCount + i + changes.length) % changes.length;
            s.append(changes[idx]).append('\n');
        }
        s.append("RECENT DMA (max 12; firstBBAD is first active channel):\n");
        for (int i = 0; i < dmaCount; i++) {
            int idx = (dmaPos - dmaCount + i + dmaFrame.length) % dmaFrame.length;
            s.append("f").append(dmaFrame[idx]).append(" mask=$").append(hex(dmaMask[idx], 2))
                    .append(" firstBBAD=$").append(hex(dmaBbad[idx], 2))
                    .append(" bytes=").append(dmaBytes[idx])
                    .append(" nextPC=").append(pcText(dmaPc[idx])).append('\n');
        }
        s.append("BLACK-SCREEN CPU SAMPLES v2.10 (after >=100 consecutive forced-blank frames; one sample/20f):\n");
        if (cpuSampleCount == 0) s.append("No persistent blank-screen sample yet.\n");
        // Computes the oldest slot once and steps forward from it, wrapping at 12.
        int first = (cpuSamplePos - cpuSampleCount + cpuSamples.length) % cpuSamples.length;
        for (int i = 0; i < cpuSampleCount; i++)
            s.append(cpuSamples[(first + i) % cpuSamples.length]).append('\n');
        return s.toString();
    }
}
