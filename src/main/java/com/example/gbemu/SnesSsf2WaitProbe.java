/*
 * Watches one wait loop in a ROM whose title contains "STREET FIGHTER2" and collects counters and
 * ring buffers for a text report, without changing emulation state. The caller sets the frame with
 * frameBegin, then feeds executed instructions, WRAM stores and IRQ requests, and calls
 * sampleEndOfFrame at frame end; every recorded event is stamped with the frame last passed to
 * frameBegin. instruction tracks the branch at 0x00DB and its zero flag, wramWrite tracks stores
 * to WRAM indexes 0x1860 and 0x185E, irq logs requests, and report reads everything back oldest
 * first. When the title does not match, every recorder returns at once and report prints a single
 * inactive line.
 */
package com.example.gbemu;

/**
 * Focused Street Fighter II wait-loop diagnostic and read-only observer.
 * It does not patch or alter emulation state.
 */
final class SnesSsf2WaitProbe {
    /**
     * Capacity of the WRAM-write ring; once 24 writes are stored, each new one overwrites the
     * oldest.
     */
    private static final int RING = 24;
    /**
     * Capacity of the forced-blank sample ring, also used as the modulus when reading it back.
     */
    private static final int SAMPLES = 20;
    private final boolean enabled;
    private long frame;
    private long branchHits;
    private long branchZero;
    private long branchNonzero;
    /**
     * Frame stamps start at -1 meaning not seen yet; the first-seen checks test for a negative
     * value, so reset must restore -1 rather than 0.
     */
    private long firstBranchFrame = -1L;
    private long firstZeroFrame = -1L;
    private long lastZeroFrame = -1L;
    private long lastNonzeroFrame = -1L;
    private int lastA;
    private int lastP;
    private int lastDb;
    private int firstA;
    private int firstP;
    private int firstDb;
    private long w1860;
    private long w185e;
    private long zeroW1860;
    private long nonzeroW1860;
    private long changes1860;
    private long firstW1860 = -1L;
    private long lastW1860 = -1L;
    /**
     * Parallel arrays forming one ring: slot wPos is written next and wCount, at most RING, says
     * how many slots hold data.
     */
    private final long[] wFrame = new long[RING];
    private final int[] wAddress = new int[RING];
    private final int[] wIndex = new int[RING];
    private final int[] wOld = new int[RING];
    private final int[] wNew = new int[RING];
    private final int[] wPc = new int[RING];
    private int wPos;
    private int wCount;
    private long irqRequests;
    private long maskedIrqs;
    /**
     * Eight-slot IRQ ring; irqFrame.length drives the index arithmetic for all four arrays.
     */
    private final long[] irqFrame = new long[8];
    private final int[] irqPc = new int[8];
    private final int[] irqP = new int[8];
    private final boolean[] irqMasked = new boolean[8];
    private int irqPos;
    private int irqCount;
    private final String[] samples = new String[SAMPLES];
    private long lastSampleFrame = -1L;
    private int samplePos;
    private int sampleCount;

    SnesSsf2WaitProbe(String title) {
        // The title is uppercased with the US locale, so case is ignored; a null title leaves the
        // probe disabled for its whole life because enabled is final.
        this.enabled = title != null && title.toUpperCase(java.util.Locale.US).contains("STREET FIGHTER2");
    }

    boolean enabled() { return enabled; }

    void reset() {
        // Counters go to zero and frame stamps to -1; enabled is left alone, so a reset probe
        // keeps the decision made from the title.
        frame = maskedIrqs = irqRequests = zeroW1860 = nonzeroW1860 = changes1860 = 0L;
        w185e = w1860 = branchNonzero = branchZero = branchHits = 0L;
        firstBranchFrame = firstZeroFrame = lastZeroFrame = lastNonzeroFrame = lastSampleFrame = -1L;
        firstW1860 = lastW1860 = -1L;
        wPos = wCount = irqPos = irqCount = samplePos = sampleCount = 0;
        lastA = lastP = lastDb = firstA = firstP = firstDb = 0;
        // Only samples is cleared; the other ring arrays keep stale values, but wCount, irqCount
        // and sampleCount at zero stop report from reading them.
        java.util.Arrays.fill(samples, null);
    }

    void frameBegin(long tick) { frame = tick; }

    /**
     * The opcode argument is not used; only the program counter selects the instruction.
     */
    void instruction(int pc, int opcode, int a, int p, int dataBank) {
        if (!enabled || pc != 0x00DB) return;
        branchHits++;
        // First-hit register values are captured only when the counter has just gone from 0 to 1,
        // so later hits update only the last* fields.
        if (branchHits == 1L) {
            firstBranchFrame = frame;
            firstA = a; firstP = p; firstDb = dataBank;
        }
        lastA = a; lastP = p; lastDb = dataBank;
        // Bit 1 of P is the 65816 zero flag; a set flag is counted as a zero branch, a clear one
        // as nonzero.
        boolean zero = (p & 0x02) != 0;
        if (zero) {
            branchZero++;
            if (firstZeroFrame < 0) firstZeroFrame = frame;
            lastZeroFrame = frame;
        } else {
            branchNonzero++;
            lastNonzeroFrame = frame;
        }
    }

    /**
     * Only the two WRAM indexes are kept; 0x1860 gets detailed counters while 0x185E gets a store
     * count only, but both enter the shared ring.
     */
    void wramWrite(int wramIndex, int cpuAddress, int oldValue, int newValue, int nextPc) {
        if (!enabled || (wramIndex != 0x1860 && wramIndex != 0x185E)) return;
        if (wramIndex == 0x1860) {
            w1860++;
            // changes counts stores that alter the byte, while the zero/nonzero counts classify
            // the new value even when it equals the old one; storing 00 over 00 adds to zeroW1860
            // but not changes1860.
            if (oldValue != newValue) changes1860++;
            if (newValue == 0) zeroW1860++; else nonzeroW1860++;
            if (firstW1860 < 0) firstW1860 = frame;
            lastW1860 = frame;
        } else {
            w185e++;
        }
        wFrame[wPos] = frame;
        // The address is masked to 24 bits and values to one byte so the report's hex fields stay
        // 6 and 2 digits wide.
        wAddress[wPos] = cpuAddress & 0xFFFFFF;
        wIndex[wPos] = wramIndex;
        wOld[wPos] = oldValue & 0xFF;
        wNew[wPos] = newValue & 0xFF;
        wPc[wPos] = nextPc;
        // After the 24th write wPos wraps to 0 and wCount stays at 24, so once full the slot at
        // wPos is always the oldest.
        wPos = (wPos + 1) % RING;
        if (wCount < RING) wCount++;
    }

    /**
     * Every request is recorded; masked comes from the caller and is only counted and stored.
     */
    void irq(int nextPc, int p, boolean masked) {
        if (!enabled) return;
        irqRequests++;
        if (masked) maskedIrqs++;
        irqFrame[irqPos] = frame;
        irqPc[irqPos] = nextPc;
        irqP[irqPos] = p & 0xFF;
        irqMasked[irqPos] = masked;
        irqPos = (irqPos + 1) % irqFrame.length;
        if (irqCount < irqFrame.length) irqCount++;
    }

    void sampleEndOfFrame(SnesBus bus, SnesCPU cpu, boolean forcedBlank) {
        // Samples are taken only after the wait branch has been hit at least once, and only on
        // forced-blank frames.
        if (!enabled || firstBranchFrame < 0 || !forcedBlank) return;
        // One sample per 20 frames measured from the last sample: after a sample at frame 100,
        // frames 101 to 119 are skipped and 120 is the next candidate if still blank.
        if (lastSampleFrame >= 0 && frame - lastSampleFrame < 20L) return;
        lastSampleFrame = frame;
        StringBuilder bytes = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            if (i > 0) bytes.append(' ');
            // Peeks the nine bytes from C0:00D8 onward; a negative peek result prints as "??".
            int value = bus.diagnosticPeek8(0xC000D8 + i);
            bytes.append(value < 0 ? "??" : hex(value, 2));
        }
        // Builds the address of $1860 in the data bank last seen at the branch, e.g. DB=7E gives
        // 0x7E1860, so it can be compared with the fixed bank 7E and bank 00 reads.
        int physicalDb = ((lastDb & 0xFF) << 16) | 0x1860;
        int peekDb = bus.diagnosticPeek8(physicalDb);
        int peek7e = bus.diagnosticPeek8(0x7E1860);
        int peek00 = bus.diagnosticPeek8(0x001860);
        int counter = bus.diagnosticPeek8(0x7E185E);
        String text = "f" + frame
                + " CPU=" + hex(cpu.diagnosticNextPc(), 6)
                + " LDA1860/BEQ bytes=[" + bytes + "] A=" + hex(lastA, 4)
                + " P=" + hex(lastP, 2) + " DB=" + hex(lastDb, 2)
                + " Z=" + ((lastP & 2) != 0 ? 1 : 0)
                + " A.low=" + hex(lastA & 0xFF, 2)
                + " WRAM DB:1860=" + hex(peekDb, 2)
                + " 7E:1860=" + hex(peek7e, 2)
                + " 00:1860=" + hex(peek00, 2)
                + " 7E:185E=" + hex(counter, 2)
                + " writes1860=" + w1860 + " lastWriterFrame=" + lastW1860
                + " NMITIMEN=" + hex(bus.diagnosticNmitimen(), 2)
                + " IRQmode=" + bus.irqMode()
                + " HT=" + hex(bus.hTimer(), 3)
                + " VT=" + hex(bus.vTimer(), 3)
                + " irqReq=" + irqRequests + " masked=" + maskedIrqs
                + " IRQread4211=" + bus.diagnosticIrqReadCount();
        // The 21st sample replaces the first in the 20-slot ring.
        samples[samplePos] = text;
        samplePos = (samplePos + 1) % SAMPLES;
        if (sampleCount < SAMPLES) sampleCount++;
    }

    String report() {
        // A disabled probe reports only this line, since its counters were never updated.
        if (!enabled) return "SSF2-FLAG1860 v2.10: inactive (other ROM)";
        StringBuilder b = new StringBuilder();
        b.append("SSF2-FLAG1860 v2.10 (focused, read-only)\n");
        b.append("Confirmed: C0:00D8 LDA $1860; C0:00DB BEQ $00D8; C0:00DD INC $185E\n");
        b.append("Frame=").append(frame).append(" firstBranchFrame=").append(firstBranchFrame)
         .append(" branchHits=").append(branchHits)
         .append(" zeroBranch=").append(branchZero).append(" nonzeroBranch=").append(branchNonzero)
         .append(" firstZeroFrame=").append(firstZeroFrame)
         .append(" lastZeroFrame=").append(lastZeroFrame)
         .append(" lastNonzeroFrame=").append(lastNonzeroFrame).append('\n');
        b.append("First branch A=").append(hex(firstA, 4)).append(" P=").append(hex(firstP, 2))
         .append(" DB=").append(hex(firstDb, 2))
         .append(" | latest A=").append(hex(lastA, 4)).append(" P=").append(hex(lastP, 2))
         .append(" DB=").append(hex(lastDb, 2)).append('\n');
        b.append("WRITE COUNTS physical WRAM $1860=").append(w1860)
         .append(" changes=").append(changes1860)
         .append(" zeroStores=").append(zeroW1860)
         .append(" nonzeroStores=").append(nonzeroW1860)
         .append(" firstWriteFrame=").append(firstW1860)
         .append(" lastWriteFrame=").append(lastW1860)
         .append(" | $185E stores=").append(w185e).append('\n');
        b.append("RECENT WRAM WRITERS $1860 (condition) AND $185E (counter):\n");
        if (wCount == 0) b.append("none\n");
        for (int i = 0; i < wCount; i++) {
            // Reads oldest first: the start is wPos minus wCount, with RING added so the modulus
            // never sees a negative; wPos=3 and wCount=24 give j=3,4,...,23,0,1,2.
            int j = (wPos - wCount + i + RING) % RING;
            b.append('f').append(wFrame[j]).append(" WRAM ").append(hex(wIndex[j], 4))
             .append(" from CPU:").append(hex(wAddress[j], 6))
             .append(' ').append(hex(wOld[j], 2)).append('>').append(hex(wNew[j], 2))
             .append(" nextPC=").append(hex(wPc[j], 6)).append('\n');
        }
        b.append("IRQ REQUESTS (CPU I flag only, not scanline timing): total=")
         .append(irqRequests).append(" masked=").append(maskedIrqs).append('\n');
        for (int i = 0; i < irqCount; i++) {
            // Same oldest-first walk over the eight-slot IRQ ring.
            int j = (irqPos - irqCount + i + irqFrame.length) % irqFrame.length;
            b.append('f').append(irqFrame[j]).append(" from ").append(hex(irqPc[j], 6))
             .append(" P=").append(hex(irqP[j], 2))
             .append(" masked=").append(irqMasked[j] ? 1 : 0).append('\n');
        }
        b.append("LAST 20 FORCED-BLANK SAMPLES (20-frame spacing):\n");
        if (sampleCount == 0) b.append("none\n");
        for (int i = 0; i < sampleCount; i++) {
            int j = (samplePos - sampleCount + i + SAMPLES) % SAMPLES;
            b.append(samples[j]).append('\n');
        }
        return b.toString();
    }

    private static String hex(int value, int digits) {
        // Negative values, such as failed peeks, print as "??" instead of a hex string.
        if (value < 0) return "??";
        return String.format(java.util.Locale.US, "%0" + digits + "X", value);
    }
}
