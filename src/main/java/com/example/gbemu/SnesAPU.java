/*
 * Emulates a sound subsystem in which an SPC700-style CPU interpreter runs a program uploaded into
 * 64 KiB of RAM, and a DSP mixes eight BRR-sampled voices into a stereo PCM ring buffer. The host
 * loads memory with uploadByte and starts execution with startUploadedProgram. It exchanges bytes
 * through cpuWritePort and cpuReadPort, and drives time either with the per-frame budget methods
 * or with renderPcmBlock, which runs just enough cycles for the requested audio. Every executed
 * cycle passes through advance, which ticks the three timers, arms the start-of-audio snapshot and
 * renders one DSP sample per 32 cycles. Reaching the IPL area while it is mapped stops the program
 * and raises a flag the host collects with consumeIplReentry. Many counters and strings exist only
 * to feed debugState.
 */
package com.example.gbemu;

import java.util.Arrays;
import java.util.Locale;

/** SPC700 + S-DSP emulator. */
public final class SnesAPU {
    /**
     * Matches the DSP clock: advance renders one sample per 32 cycles, and 1,024,000 / 32 =
     * 32,000.
     */
    public static final int SAMPLE_RATE = 32000;
    public static final int CYCLES_PER_SECOND = 1_024_000;
    /**
     * Integer division gives 17,066 cycles per frame, so 60 frames run 1,023,960 cycles and 40
     * cycles per second are never scheduled by the frame methods.
     */
    public static final int CYCLES_PER_FRAME = CYCLES_PER_SECOND / 60;

    private static final boolean TRACE_CLEAN = false;

    /**
     * PSW bit masks for carry, zero, interrupt, half carry, break, direct page, overflow and
     * negative; F_P moves every direct-page access from page 0 to page 1 in dpBase.
     */
    private static final int F_C = 0x01, F_Z = 0x02, F_I = 0x04, F_H = 0x08, F_B = 0x10, F_P = 0x20, F_V = 0x40, F_N = 0x80;
    /**
     * Caps on the two debug event strings, so debugState output stays bounded however long the
     * program runs.
     */
    private static final int AUDIO_CHAIN_MAX_EVENTS = 64;
    private static final int DSP_BEEP_MAX_EVENTS = 96;

    /**
     * Whole SPC address space; addresses $F0-$FF are routed to registers by read and write, so
     * only the other addresses behave as plain RAM.
     */
    private final byte[] ram = new byte[0x10000];
    /**
     * Latched bytes from the main CPU, which the SPC program reads at $F4-$F7; writes to those
     * addresses go to apuOut instead, so the two directions never share storage.
     */
    private final int[] cpuIn = new int[4];
    private final int[] apuOut = new int[4];
    /**
     * Counts SPC reads of each input port, exposed through cpuPortReadCount.
     */
    private final long[] cpuInReadCount = new long[4];
    /**
     * DSP register file reached through $F2/$F3; voice n uses registers (n << 4) + 0 through + 9,
     * and the global registers sit at fixed addresses such as $4C, $5C, $5D and $6C.
     */
    private final int[] dsp = new int[128];
    /**
     * CPU registers; every one but pc is kept in 0-255, pc wraps at 16 bits, and control mirrors
     * the last byte written to $F1.
     */
    private int y, x, a, sp, psw, pc, control, dspAddr;
    /**
     * stopped is set by STOP and cleared only by reset or startUploadedProgram; sleeping is set by
     * SLEEP and cleared by any cpuWritePort; running is false until a program is started and again
     * after an IPL reentry.
     */
    private boolean stopped, sleeping, running;
    private long iplReentryCount, unsupportedOps, cycles, instructions;
    private int lastOpcode = -1, lastPc, startPc;
    /**
     * Sampled operands of MOV Y,abs and CMP Y,abs; -1 in a PC or address field means nothing has
     * been recorded yet, which debugState prints as dashes.
     */
    private int lastMovYAbsPc = -1, lastMovYAbsAddr = -1, lastMovYAbsValue;
    private int lastCmpYAbsPc = -1, lastCmpYAbsAddr = -1, lastCmpYAbsY, lastCmpYAbsMem, lastCmpYAbsPsw;
    private long cmpYAbsHits;
    private long dirWrites, flgWrites, koffWrites, konWrites;
    /**
     * audioStartCapture turns on at the first nonzero KON write and becomes audioStartFrozen once
     * the freeze cycle passes; iplReentryPending stays set until the host consumes it.
     */
    private boolean audioStartCapture, audioStartFrozen, iplReentryPending;
    private long audioStartCycle, audioFreezeCycle, uploadIoWrites, snapKonWrites, snapKoffWrites, snapDspWrites;
    private int snapDir, snapFlg, snapKon, snapKoff;
    private long dspWrites;
    private int lastDspReg = -1, lastDspValue;
    private final long[] dspRegWrites = new long[128];
    /**
     * Per-voice counters and their copies taken when the start-of-audio snapshot freezes.
     */
    private final long[] voiceKeyOns = new long[8], voiceKeyOffs = new long[8], snapVoiceOn = new long[8], snapVoiceOff = new long[8], brrBlocks = new long[8], snapBrrBlocks = new long[8];
    /**
     * Per-voice values captured at the last key-on and the last decoded BRR block, for diagnostics
     * only.
     */
    private final int[] lastKeySrc = new int[8], lastKeyPitch = new int[8], lastKeyBrr = new int[8], lastKeyLoop = new int[8], lastKeyDirEnt = new int[8], lastBrrHeader = new int[8], lastBrrBlockAddr = new int[8], snapSrc = new int[8], snapBrrAddr = new int[8], snapBrrHeader = new int[8];
    private final StringBuilder audioChain = new StringBuilder();
    private int audioChainEvents;

    private final StringBuilder dspBeepTrace = new StringBuilder();
    private int dspBeepEvents;
    /**
     * Eight-slot ring of sampled PC/opcode pairs; tracePos is the next slot to overwrite, and
     * therefore the oldest entry.
     */
    private final int[] tracePc = new int[8], traceOp = new int[8];
    private int tracePos;
    private long callCount, brkCount, tcallCount;
    private int lastVectorAddr = -1, lastVectorTarget;
    /**
     * Per-timer state: the target comes from $FA-$FC, the divider accumulates CPU cycles, the
     * stage counts ticks toward the target, and out is the 4-bit counter read at $FD-$FF.
     */
    private final int[] timerTarget = new int[3], timerDivider = new int[3], timerStage = new int[3], timerOut = new int[3];
    private final boolean[] timerEnabled = new boolean[3];
    /**
     * CPU cycles not yet turned into a DSP sample; advance keeps it below 32 after every call.
     */
    private int dspCycleRemainder;
    /**
     * Cycles of the current video frame already granted to the slice methods, never more than
     * CYCLES_PER_FRAME.
     */
    private int frameCycleCredit;
    private final Voice[] voices = new Voice[8];
    // Global 15-bit noise LFSR shared by every voice selected in NON.
    private int noiseLfsr = 0x4000, noisePhase, noiseSample;
    /**
     * One bit per voice, set when that voice finishes a BRR block with the end flag; a read of DSP
     * register $7C returns it.
     */
    private int endx;
    // ~2 seconds of stereo audio buffered.
    private final short[] pcm = new short[SAMPLE_RATE * 2 * 2];
    /**
     * pcmCount, pcmWrite and pcmRead count individual shorts, not stereo frames, and each frame
     * occupies two adjacent slots.
     */
    private int pcmCount, pcmWrite, pcmRead;
    /**
     * Both counters are in stereo frames: frames discarded because the ring was full, and frames
     * rendered.
     */
    private long pcmDropped, pcmProduced;

    /**
     * Voices must exist before reset runs, because reset calls resetVoice on each one.
     */
    public SnesAPU() { for (int i = 0; i < voices.length; i++) voices[i] = new Voice(); reset(); }

    public synchronized void reset() {
        // reset fills the DSP array directly and bypasses writeDsp, so FLG = $E0 does not trigger
        // the soft-reset path. Bit 6 of that value mutes the mix in renderDspSample, and its low
        // five bits give noise rate 0.
        Arrays.fill(ram, (byte)0); Arrays.fill(cpuIn, 0); Arrays.fill(apuOut, 0); Arrays.fill(cpuInReadCount, 0); Arrays.fill(dsp, 0); dsp[0x6C] = 0xE0;
        Arrays.fill(timerTarget, 0); Arrays.fill(timerDivider, 0); Arrays.fill(timerStage, 0); Arrays.fill(timerOut, 0); Arrays.fill(timerEnabled, false);
        for (Voice v : voices) resetVoice(v);
        // control = $80 marks the IPL area as mapped, so runCycles treats any PC at $FFC0 or above
        // as a return to IPL.
        y = x = a = 0; sp = 0xEF; psw = F_Z; pc = 0; control = 0x80; dspAddr = 0;
        // running stays false after reset, so nothing executes until startUploadedProgram.
        stopped = sleeping = running = false; iplReentryPending = false; iplReentryCount = unsupportedOps = cycles = instructions = 0; lastOpcode = -1; lastPc = lastMovYAbsValue = startPc = 0; lastMovYAbsAddr = lastMovYAbsPc = -1; lastCmpYAbsPc = lastCmpYAbsAddr = -1; lastCmpYAbsY = lastCmpYAbsMem = lastCmpYAbsPsw = 0; cmpYAbsHits = 0; uploadIoWrites = 0; dspWrites = 0; lastDspReg = -1;
        Arrays.fill(dspRegWrites, 0); Arrays.fill(voiceKeyOns, 0); Arrays.fill(voiceKeyOffs, 0); Arrays.fill(lastKeySrc, 0); Arrays.fill(lastKeyPitch, 0); Arrays.fill(lastKeyBrr, 0); Arrays.fill(lastKeyLoop, 0); Arrays.fill(lastKeyDirEnt, 0); Arrays.fill(lastBrrHeader, 0); Arrays.fill(lastBrrBlockAddr, 0); Arrays.fill(brrBlocks, 0);
        dirWrites = flgWrites = koffWrites = konWrites = 0; audioStartCapture = audioStartFrozen = false; audioStartCycle = audioFreezeCycle = 0; snapKonWrites = snapKoffWrites = snapDspWrites = 0; snapDir = snapFlg = snapKon = snapKoff = 0;
        Arrays.fill(snapVoiceOn, 0); Arrays.fill(snapVoiceOff, 0); Arrays.fill(snapBrrBlocks, 0); Arrays.fill(snapSrc, 0); Arrays.fill(snapBrrAddr, 0); Arrays.fill(snapBrrHeader, 0);
        audioChain.setLength(0); audioChainEvents = 0; dspBeepTrace.setLength(0); dspBeepEvents = 0; lastDspValue = 0; Arrays.fill(tracePc, 0); Arrays.fill(traceOp, 0); tracePos = 0; callCount = brkCount = tcallCount = 0; lastVectorAddr = -1; lastVectorTarget = 0;
        dspCycleRemainder = 0;
        frameCycleCredit = 0;
        // The LFSR seed must be nonzero, because with all bits clear the XOR feedback stays 0 and
        // the noise never changes.
        noiseLfsr = 0x4000; noisePhase = noiseSample = 0; endx = 0;
        pcmCount = pcmWrite = pcmRead = 0; pcmDropped = pcmProduced = 0;
    }

    /**
     * Setting blockPos to 16 marks the decode buffer as used up, so the next sample request
     * decodes a fresh block rather than replaying stale data.
     */
    private static void resetVoice(Voice v) { v.active = v.release = false; v.env = v.envCounter = v.phase = v.brrAddr = v.loopAddr = v.prev1 = v.prev2 = v.lastOut = v.currentSample = v.interpB = v.interpA = 0; v.blockPos = 16; v.interpPrimed = false; v.brrEndPending = v.brrLoopPending = false; Arrays.fill(v.block, 0); }

    /**
     * Bytes go through write rather than straight into RAM, so uploads that land in $F0-$FF act on
     * control, DSP and timer registers; such bytes are also counted in uploadIoWrites.
     */
    public synchronized void uploadByte(int address, int value) { int adr = address & 0xFFFF; if (adr >= 0xF0 && adr <= 0xFF) uploadIoWrites++; write(adr, value); }
    public synchronized void startUploadedProgram(int address, int[] cpuPorts, int[] ackPorts) {
        // Only CPU registers and run flags are reset here; RAM, DSP registers, timers and buffered
        // PCM stay as they are. A non-null port array must have at least four entries.
        pc = address & 0xFFFF; startPc = pc; y = x = a = 0; sp = 0xEF; psw = F_Z; stopped = sleeping = false; running = true; iplReentryPending = false;
        // Clears the port-order trace so that apu3OutTraceText shows only traffic from this run.
        apu3OutTraceCount = 0; apu3OutTracePos = 0; apu3OrderSeq = 0;
        for (int i = 0; i < 4; i++) { cpuIn[i] = cpuPorts == null ? 0 : cpuPorts[i] & 0xFF; apuOut[i] = ackPorts == null ? 0 : ackPorts[i] & 0xFF; }
    }
    public boolean isRunning() { return running && !stopped; }
    /**
     * Returns true at most once for each reentry, because the flag is cleared as it is read.
     */
    public synchronized boolean consumeIplReentry() { if (!iplReentryPending) return false; iplReentryPending = false; return true; }
    public synchronized long iplReentryCount() { return iplReentryCount; }
    /**
     * The port index wraps to 0-3, and only a change on port 3 is traced. Any write wakes a
     * sleeping program, which is the only path that clears sleeping apart from restarts.
     */
    public synchronized void cpuWritePort(int port, int value) { int idx = port & 3; int newValue = value & 0xFF; int oldValue = cpuIn[idx] & 0xFF; cpuIn[idx] = newValue; if (idx == 3 && oldValue != newValue) traceApu3Order(String.format(Locale.US,"Q#%d CPU3 %02X>%02X I#%d C#%d PC=%04X OUT=%02X credit=%d", ++apu3OrderSeq, oldValue, newValue, instructions, cycles, pc & 0xFFFF, apuOut[3] & 0xFF, frameCycleCredit)); if (sleeping) sleeping = false; }
    /**
     * Returns the last byte the SPC program stored at $F4 + port; it has no side effects and takes
     * no lock.
     */
    public int cpuReadPort(int port) { return apuOut[port & 3] & 0xFF; }
    public synchronized long cpuPortReadCount(int port) { return cpuInReadCount[port & 3]; }

    /** Starts a new video frame's SPC700 cycle budget. */
    public synchronized void beginCpuVideoFrame() { frameCycleCredit = 0; }

    /** Runs up to 96 cycles of the current frame's budget around CPU port I/O. */
    public void runPortSlice() {
        // Example: with a credit of 17,000, the slice is min(96, 66) = 66, the credit reaches
        // 17,066, and later calls in the same frame return at once.
        if (!running || stopped || frameCycleCredit >= CYCLES_PER_FRAME) return;
        int slice = Math.min(96, CYCLES_PER_FRAME - frameCycleCredit);
        runCycles(slice); frameCycleCredit += slice;
    }

    /** Runs up to 48 cycles of the current frame's budget after a CPU port write. */
    public void runPortWriteSlice() {
        if (!running || stopped || frameCycleCredit >= CYCLES_PER_FRAME) return;
        // Same budget rule as runPortSlice with a 48-cycle cap; both draw on the one
        // frameCycleCredit, so together they never exceed a frame.
        int slice = Math.min(48, CYCLES_PER_FRAME - frameCycleCredit);
        runCycles(slice); frameCycleCredit += slice;
    }

    /** Runs whatever is left of the current frame's budget, then resets the credit. */
    public void runFrame() {
        if (running && !stopped) {
            // The credit counts cycles granted, not cycles run, so an instruction that overshoots
            // a slice is not charged and the remainder is computed from the grants alone.
            int remaining = Math.max(0, CYCLES_PER_FRAME - frameCycleCredit);
            if (remaining != 0) runCycles(remaining);
        }
        // The credit is cleared even when nothing ran, so the next frame always starts with a full
        // budget.
        frameCycleCredit = 0;
    }

    /**
     * Executes instructions until the budget is spent; the last instruction may run past it by a
     * few cycles, and that excess is not carried to the next call. The guard caps the loop at
     * 200,000 iterations.
     */
    public void runCycles(int budget) {
        if (!running || stopped || budget <= 0) return;
        int spent = 0;
        for (int guard = 0; spent < budget && running && !stopped && guard < 200_000; guard++) {
            // Reaching the IPL ROM area while it is mapped means the uploaded program handed control back.
            if ((control & 0x80) != 0 && (pc & 0xFFFF) >= 0xFFC0) {
                // Returning here leaves the rest of the budget unspent, and running is now false,
                // so later calls do nothing until a restart.
                enterIplReentry();
                return;
            }
            int c;
            // While sleeping, time still advances in chunks of up to 32 cycles, so timers and DSP
            // output continue and renderPcmBlock can still obtain samples.
            if (sleeping) { c = Math.min(32, budget - spent); advance(c); spent += c; continue; }
            // Replacing a non-positive count with 2 keeps spent growing, so the loop always makes
            // progress.
            c = step(); if (c <= 0) c = 2; advance(c); spent += c;
        }
    }

    private void enterIplReentry() {
        // Stop the uploaded program and present the IPL ready signature ($AA/$BB) on the ports.
        running = false; sleeping = false; stopped = false; iplReentryPending = true; iplReentryCount++;
        // running is cleared before the ports change, so the SPC cannot overwrite this signature
        // until a program is started again.
        apuOut[0] = 0xAA; apuOut[1] = 0xBB; apuOut[2] = 0x00; apuOut[3] = 0x00;
    }

    private void advance(int c) {
        // The only place cycles increase. The snapshot check comes first, so the freeze captures
        // state before this chunk's DSP samples are rendered.
        cycles += c;
        if (audioStartCapture && !audioStartFrozen && cycles >= audioFreezeCycle) freezeAudioStartSnapshot();
        advanceTimers(c);
        dspCycleRemainder += c;
        // Example: with a remainder of 30 and c = 40, the total is 70, two samples are rendered,
        // and 6 cycles carry over.
        while (dspCycleRemainder >= 32) { dspCycleRemainder -= 32; renderDspSample(); }
    }

    /**
     * Timers 0 and 1 tick every 128 cycles (8 kHz at 1.024 MHz) and timer 2 every 16 cycles (64
     * kHz). Example: timer 0 with target 4 increments its 4-bit output every 512 cycles, wrapping
     * from 15 to 0.
     */
    private void advanceTimers(int c) {
        for (int t = 0; t < 3; t++) {
            if ((!timerEnabled[t])) continue;
            int base = t == 2 ? 16 : 128;
            timerDivider[t] += c;
            while (timerDivider[t] >= base) {
                timerDivider[t] -= base;
                // A target byte of 0 counts as 256 ticks.
                int target = timerTarget[t] == 0 ? 256 : timerTarget[t];
                timerStage[t]++;
                if (timerStage[t] >= target) { timerStage[t] = 0; timerOut[t] = (timerOut[t] + 1) & 0xF; }
            }
        }
    }

    /**
     * Addresses $F0, $F8 and $F9 fall to the default case and read plain RAM.
     */
    private int read(int addr) {
        addr &= 0xFFFF;
        if (addr < 0xF0 || addr > 0xFF) return ram[addr] & 0xFF;
        switch (addr) {
            case 0xF1: return control & 0xFF;
            case 0xF2: return dspAddr & 0xFF;
            // The DSP data port reads whichever register the last $F2 write selected.
            case 0xF3: return readDsp(dspAddr);
            case 0xF4: case 0xF5: case 0xF6: case 0xF7: { int p = addr - 0xF4; cpuInReadCount[p]++; return cpuIn[p] & 0xFF; }
            case 0xFA: case 0xFB: case 0xFC: return timerTarget[addr - 0xFA] & 0xFF;
            // Reading a counter clears it, so each poll returns the overflows since the previous
            // read.
            case 0xFD: case 0xFE: case 0xFF: { int t = addr - 0xFD; int v = timerOut[t] & 0xF; timerOut[t] = 0; return v; }
            default: return ram[addr] & 0xFF;
        }
    }

    /**
     * Values are masked to 8 bits first, so callers may pass wider ints.
     */
    private void write(int addr, int value) {
        addr &= 0xFFFF; value &= 0xFF;
        if (addr < 0xF0 || addr > 0xFF) { ram[addr] = (byte)value; return; }
        switch (addr) {
            case 0xF1: writeControl(value); break;
            case 0xF2: dspAddr = value; break;
            case 0xF3: writeDsp(dspAddr, value); break;
            // Output ports update apuOut immediately, with no delay, and every write is traced,
            // including writes that repeat the current value.
            case 0xF4: case 0xF5: case 0xF6: case 0xF7: { int oldValue = apuOut[addr - 0xF4] & 0xFF; apuOut[addr - 0xF4] = value; traceApu3Order(String.format(Locale.US,"Q#%d SMP%d %02X>%02X I#%d C#%d PC=%04X IN=%02X credit=%d", ++apu3OrderSeq, addr - 0xF4, oldValue, value, instructions, cycles, pc & 0xFFFF, cpuIn[addr - 0xF4] & 0xFF, frameCycleCredit)); } break;
            case 0xFA: case 0xFB: case 0xFC: timerTarget[addr - 0xFA] = value; break;
            case 0xFD: case 0xFE: case 0xFF: break; // timer counters are read-only on SPC700
            default: ram[addr] = (byte)value; break;
        }
    }

    /**
     * Bits 0-2 enable the timers, and only a 0-to-1 transition resets a timer, so rewriting an
     * enabled timer keeps its count. Bits 4 and 5 clear input ports 0/1 and 2/3 as the write
     * happens.
     */
    private void writeControl(int value) {
        int old = control; control = value & 0xFF;
        if ((value & 0x10) != 0) { cpuIn[0] = 0; cpuIn[1] = 0; }
        if ((value & 0x20) != 0) { cpuIn[2] = 0; cpuIn[3] = 0; }
        for (int t = 0; t < 3; t++) {
            boolean enabled = (value & (1 << t)) != 0, was = (old & (1 << t)) != 0;
            if (enabled && !was) { timerDivider[t] = timerStage[t] = timerOut[t] = 0; }
            timerEnabled[t] = enabled;
        }
    }

    /**
     * The register index is masked to 7 bits, so addresses $80-$FF mirror $00-$7F; $7C reads the
     * live endx instead of the array.
     */
    private int readDsp(int address) { int r = address & 0x7F; return r == 0x7C ? endx & 0xFF : dsp[r] & 0xFF; }
    /**
     * Statistics are counted before the register is stored, so every write is counted, including
     * writes to $7C that store nothing.
     */
    private void writeDsp(int address, int value) {
        int r = address & 0x7F;
        value &= 0xFF;
        dspWrites++;
        dspRegWrites[r]++;
        if (r == 0x4C) konWrites++;
        else if (r == 0x5C) koffWrites++;
        else if (r == 0x5D) dirWrites++;
        else if (r == 0x6C) flgWrites++;
        lastDspReg = r; lastDspValue = value;

        // Any write to $7C clears all ENDX bits, whatever the value written.
        if (r == 0x7C) { endx = 0; dsp[r] = 0; return; }
        dsp[r] = value;
        if (r == 0x4C) {
            // The first nonzero KON starts a window of 3,072,000 cycles, which is 3 seconds at
            // 1,024,000 cycles per second, after which advance freezes the snapshot.
            if (value != 0 && !audioStartCapture && !audioStartFrozen) { audioStartCapture = true; audioStartCycle = cycles; audioFreezeCycle = cycles + 3_072_000L; }
            // Voices are keyed from 0 upward, and keyOn reads DIR and SRCN at this moment, so the
            // program must write those before KON.
            for (int v = 0; v < 8; v++) if ((value & (1 << v)) != 0) keyOn(v);
        }
        else if (r == 0x5C) {
            // KOFF only marks release; the voice stays active until updateEnvelope decays its
            // envelope to zero.
            for (int v = 0; v < 8; v++) if ((value & (1 << v)) != 0) { voices[v].release = true; voiceKeyOffs[v]++; }
        }
        else if (r == 0x6C && (value & 0x80) != 0) {
            // FLG.7 soft reset silences every voice and clears ENDX; DSP registers are kept.
            for (Voice v : voices) resetVoice(v);
            endx = 0;
        }
    }

    /**
     * Reads a little-endian word; the high byte address wraps, so $FFFF pairs with $0000.
     */
    private int read16Ram(int addr) { return (ram[addr & 0xFFFF] & 0xFF) | ((ram[(addr + 1) & 0xFFFF] & 0xFF) << 8); }
    private void keyOn(int vi) {
        Voice v = voices[vi];
        int src = dsp[(vi << 4) + 4] & 0xFF; voiceKeyOns[vi]++; lastKeySrc[vi] = src; lastKeyPitch[vi] = ((dsp[(vi << 4) + 2] & 0xFF) | ((dsp[(vi << 4) + 3] & 0x3F) << 8));
        // Directory entry = DIR * 256 + SRCN * 4. Example: DIR $02 and SRCN 3 give $020C, with the
        // start address at $020C-$020D and the loop address at $020E-$020F.
        int dir = (dsp[0x5D] & 0xFF) << 8, ent = (dir + src * 4) & 0xFFFF; lastKeyDirEnt[vi] = ent;
        v.brrAddr = read16Ram(ent); v.loopAddr = read16Ram(ent + 2); lastKeyBrr[vi] = v.brrAddr; lastKeyLoop[vi] = v.loopAddr;
        // blockPos 16 forces a decode on the first sample, and clearing interpPrimed makes
        // renderDspSample load two fresh samples and zero the phase.
        v.blockPos = 16; v.prev1 = v.prev2 = v.currentSample = 0; v.interpB = v.interpA = 0; v.interpPrimed = false;
        // The envelope restarts from 0 and this voice's ENDX bit is cleared, while the other
        // voices' bits are kept.
        v.brrEndPending = v.brrLoopPending = false; v.phase = 0; v.env = 0; v.envCounter = 0; v.release = false; v.active = true; endx &= ~(1 << vi);
    }

    private void chainEvent(String event) {
        if (!audioStartCapture || audioStartFrozen || audioChainEvents >= AUDIO_CHAIN_MAX_EVENTS) return;
        if (audioChain.length() != 0) audioChain.append(" | ");
        audioChain.append(String.format(Locale.US, "%.3fs %s", (cycles - audioStartCycle) / (double)CYCLES_PER_SECOND, event));
        audioChainEvents++;
    }

    private void decodeBlock(int vi, Voice v) {
        // Header layout: range in bits 7-4, filter in bits 3-2, loop in bit 1, end in bit 0. A
        // block is that header byte plus 8 data bytes holding 16 nibbles.
        int addr = v.brrAddr & 0xFFFF; int header = ram[addr] & 0xFF; lastBrrBlockAddr[vi] = addr; lastBrrHeader[vi] = header; brrBlocks[vi]++; int range = (header >>> 4) & 0xF, filter = (header >>> 2) & 3; boolean loop = (header & 2) != 0, end = (header & 1) != 0;
        int p1 = v.prev1, p2 = v.prev2;
        for (int i = 0; i < 16; i++) {
            // Within each data byte the high nibble is decoded before the low nibble.
            int s; int b = ram[(addr + 1 + (i >>> 1)) & 0xFFFF] & 0xFF; s = ((i & 1) == 0) ? (b >>> 4) : (b & 0xF);
            // Example: nibble 9 sign-extends to -7, and range 4 gives (-7 << 4) >> 1 = -56. Ranges
            // 13-15 collapse to -2048 for negative nibbles and 0 otherwise.
            if ((s & 8) != 0) s -= 16; if (range <= 12) s = (s << range) >> 1; else s = s < 0 ? -2048 : 0;
            // Filters add a prediction from the previous two samples; filter 1 adds about 15/16 of
            // p1, and filters 2 and 3 combine p1 and p2 with other fixed weights.
            if (filter == 1) s += p1 + (-p1 >> 4);
            else if (filter == 2) s += (p1 << 1) + (-(p1 * 3) >> 5) - p2 + (p2 >> 4);
            else if (filter == 3) s += (p1 << 1) + (-(p1 * 13) >> 6) - p2 + ((p2 * 3) >> 4);
            // Prediction history keeps the clamped 15-bit value, while the output buffer stores it
            // doubled to a 16-bit scale.
            s = clamp15(s); v.block[i] = s << 1; p2 = p1; p1 = s;
        }
        // The next block starts 9 bytes later, wrapping at 64 KiB; history carries over, so
        // consecutive blocks must decode in order.
        v.prev1 = p1; v.prev2 = p2; v.blockPos = 0; v.brrAddr = (addr + 9) & 0xFFFF;
        // End and loop are only recorded here and acted on once all 16 samples are consumed, so an
        // end block still plays in full.
        v.brrEndPending = end;
        v.brrLoopPending = end && loop;
    }

    /**
     * Called when a block is used up. On an end block it sets the voice's ENDX bit and then either
     * jumps to the loop address or silences the voice.
     */
    private void finishDecodedBlock(int vi, Voice v) {
        if (!v.brrEndPending) return;
        endx |= 1 << vi;
        if (v.brrLoopPending) {
            v.brrAddr = v.loopAddr & 0xFFFF;
        } else {
            v.env = 0; v.release = false; v.active = false;
            v.currentSample = 0; v.lastOut = 0; v.interpB = 0; v.interpA = 0; v.interpPrimed = false;
        }
        v.brrEndPending = false; v.brrLoopPending = false;
    }

    private int nextDecodedSample(int vi, Voice v) {
        // The pending flags of the finished block are applied before decoding, so a looping voice
        // decodes from loopAddr and a stopped voice returns 0 from then on.
        if (v.blockPos >= 16) { finishDecodedBlock(vi, v); if (!v.active) return 0; decodeBlock(vi, v); }
        return v.blockPos < 16 ? v.block[v.blockPos++] : 0;
    }

    /**
     * Runs once per DSP sample and keeps env within 0-$7FF. In release it drops by 8 per sample,
     * so a full envelope ($7FF) reaches 0 in 256 samples, 8 ms at 32 kHz.
     */
    private void updateEnvelope(int vi, Voice v) {
        if (!v.active) return;
        if (v.release) {
            v.env -= 8;
            if (v.env <= 0) { v.env = 0; v.active = false; }
            return;
        }
        int adsr1 = dsp[(vi << 4) + 5] & 0xFF, adsr2 = dsp[(vi << 4) + 6] & 0xFF, gain = dsp[(vi << 4) + 7] & 0xFF;
        // ADSR1 bit 7 clear selects GAIN mode from register $n7.
        if ((adsr1 & 0x80) == 0) {
            // Direct gain: value * 16, so $40 gives $400.
            if ((gain & 0x80) == 0) v.env = Math.min(0x7FF, (gain & 0x7F) << 4);
            else {
                // The rate accumulates each sample and the envelope steps once the sum reaches 32.
                // Rate 32 (low bits 31) steps every sample; rate 1 steps every 32 samples.
                int mode = (gain >>> 5) & 3, rate = (gain & 0x1F) + 1; v.envCounter += rate;
                if (v.envCounter >= 32) {
                    v.envCounter -= 32;
                    // Mode 0 is a linear decrease of 32, mode 1 an exponential decrease of env/256
                    // (at least 1), mode 2 a linear increase of 32, and mode 3 an increase of 32
                    // below $600 and 8 above it.
                    if (mode == 0) v.env = Math.max(0, v.env - 32);
                    else if (mode == 1) v.env = Math.max(0, v.env - Math.max(1, v.env >> 8));
                    else if (mode == 2) v.env = Math.min(0x7FF, v.env + 32);
                    else v.env = Math.min(0x7FF, v.env + (v.env < 0x600 ? 32 : 8));
                }
            }
            return;
        }
        // The sustain target is (SL + 1) * $100, capped at $7FF, so SL 6 gives $700. No phase
        // variable is kept; each sample picks attack, decay or sustain by comparing env with that
        // target.
        int a = adsr1 & 0x0F, d = (adsr1 >>> 4) & 7, sl = ((adsr2 >>> 5) & 7) + 1, sr = adsr2 & 0x1F, sustainTarget = Math.min(0x7FF, sl * 0x100);
        // Attack adds a * 3 + 4 per sample, or 1024 when a is 15. Example: a = 10 adds 34 and
        // reaches a $700 target in 53 samples; any overshoot is pulled back to the target by the
        // decay branch.
        if (v.env < 0x7FF && v.env < sustainTarget) v.env = Math.min(0x7FF, v.env + (a == 15 ? 1024 : a * 3 + 4));
        else if (v.env > sustainTarget) v.env = Math.max(sustainTarget, v.env - Math.max(1, (v.env * (d + 1)) >> 10));
        else if (sr != 0) { v.envCounter += sr; if (v.envCounter >= 64) { v.envCounter -= 64; v.env = Math.max(0, v.env - Math.max(1, v.env >> 9)); } }
    }

    /**
     * Produces one stereo sample: it steps the shared noise generator, renders each active voice
     * (envelope, pitch, interpolation, volume) and applies master volume and mute before queuing
     * the result.
     */
    private void renderDspSample() {
        long left = 0, right = 0;
        // Bit 0 of PMON is masked off because pitch modulation reads the previous voice, and voice
        // 0 has none.
        int non = dsp[0x3D] & 0xFF; int pmon = dsp[0x2D] & 0xFE;
        // The FLG low 5 bits pick a rate, and the phase accumulator steps the LFSR rate / 32,000
        // times per sample. Example: 16,000 Hz steps on every second sample; rate 0 never steps.
        int hz = NOISE_HZ[dsp[0x6C] & 0x1F];
        noisePhase += hz;
        while (noisePhase >= SAMPLE_RATE) {
            noisePhase -= SAMPLE_RATE;
            // Bits 0 and 1 are XORed and fed into bit 14 as the register shifts right.
            int feedback = (noiseLfsr ^ (noiseLfsr >>> 1)) & 1;
            noiseLfsr = ((noiseLfsr >>> 1) | (feedback << 14)) & 0x7FFF;
        }
        int signedNoise = noiseLfsr & 0x7FFF;
        // Sign-extends the 15-bit register and then doubles it, so noise spans the same 16-bit
        // scale as decoded BRR samples.
        if ((signedNoise & 0x4000) != 0) signedNoise -= 0x8000;
        noiseSample = signedNoise << 1;
        for (int vi = 0; vi < 8; vi++) {
            // The envelope is updated before any output, so a voice whose release reaches zero
            // this sample contributes nothing and is skipped.
            Voice v = voices[vi]; if (!v.active) continue; updateEnvelope(vi, v); if (!v.active) continue;
            int pitch = (dsp[(vi << 4) + 2] & 0xFF) | ((dsp[(vi << 4) + 3] & 0x3F) << 8);
            // Voices run in index order, so voice vi-1 has already set lastOut this pass. Pitch
            // gains pitch * (lastOut >> 5) / 1024 and is clamped to 0-$3FFF.
            if (vi > 0 && (pmon & (1 << vi)) != 0) { int mod = voices[vi - 1].lastOut; pitch += (int)(((long)(mod >> 5) * pitch) >> 10); if (pitch < 0) pitch = 0; if (pitch > 0x3FFF) pitch = 0x3FFF; }
            // Priming loads two samples and zeroes the phase, so interpolation after a key-on or
            // loop restart never mixes in old data.
            if (!v.interpPrimed) { v.interpA = nextDecodedSample(vi, v); v.interpB = nextDecodedSample(vi, v); v.interpPrimed = true; v.phase = 0; }
            // Linear interpolation with a 12-bit fraction; a phase of $800 lands halfway between
            // interpA and interpB.
            int interp = v.interpA + (int)(((long)(v.interpB - v.interpA) * v.phase) >> 12);
            v.phase += pitch;
            // Pitch $1000 consumes exactly one decoded sample per output sample and $2000 consumes
            // two; each whole 4096 of phase shifts the pair forward by one.
            while (v.phase >= 4096) { v.phase -= 4096; v.interpA = v.interpB; v.interpB = nextDecodedSample(vi, v); }
            v.currentSample = interp;
            // A voice selected in NON outputs the shared noise instead of its BRR data but still
            // decodes and advances its samples.
            int voiceSample = (non & (1 << vi)) != 0 ? noiseSample : interp;
            // env is 11-bit, so >> 11 scales the sample by env / 2048.
            int outEnv = (voiceSample * v.env) >> 11; v.lastOut = outEnv;
            // Writes ENVX (env >> 4) and OUTX (the output's high byte) back to $n8/$n9 so the SPC
            // program can read them.
            dsp[(vi << 4) + 8] = ((v.env >>> 4) & 0x7F); dsp[(vi << 4) + 9] = ((outEnv >> 8) & 0xFF);
            int vl = (byte)dsp[(vi << 4) + 0], vr = (byte)dsp[(vi << 4) + 1];
            // Volumes are signed bytes, so negative values invert the phase of that channel.
            left += (long)outEnv * vl; right += (long)outEnv * vr;
        }
        left >>= 7; right >>= 7;
        // Each stage shifts right by 7. Example: outEnv 1000 with volume 64 gives 500, and master
        // volume 127 gives 496.
        int ml = (byte)dsp[0x0C], mr = (byte)dsp[0x1C]; left = (left * ml) >> 7; right = (right * mr) >> 7;
        // FLG bit 6 mutes only the final mix; voices and noise keep advancing underneath.
        if ((dsp[0x6C] & 0x40) != 0) { left = right = 0; }
        pushPcm((short)clamp16((int)left), (short)clamp16((int)right));
    }

    private void pushPcm(short l, short r) {
        // When the ring is full, the oldest frame is dropped by moving the read index, so the
        // buffer always holds the newest 2 seconds.
        if (pcmCount + 2 > pcm.length) { pcmRead = (pcmRead + 2) % pcm.length; pcmCount -= 2; pcmDropped++; }
        pcm[pcmWrite] = l; pcmWrite = (pcmWrite + 1) % pcm.length; pcm[pcmWrite] = r; pcmWrite = (pcmWrite + 1) % pcm.length;
        pcmCount += 2; pcmProduced++;
    }
    /** Discards all buffered PCM. */
    public synchronized void clearPcm() { pcmCount = 0; pcmWrite = 0; pcmRead = 0; }

    /** Advances the SPC/DSP far enough to cover the requested frames, then
     * drains the buffered PCM in the same synchronized block. */
    public synchronized int renderPcmBlock(short[] dst, int maxShorts) {
        if (dst == null || maxShorts < 2) return 0;
        // Rounds down to an even count so only whole stereo frames are requested.
        int safe = Math.min(maxShorts, dst.length) & ~1;
        int requestedFrames = safe / 2;
        int availableFrames = pcmCount / 2;
        if (running && !stopped && availableFrames < requestedFrames) {
            int missing = requestedFrames - availableFrames;
            // Each missing frame costs 32 cycles, plus 16 of slack. Example: 512 frames requested
            // with 100 buffered runs 412 * 32 + 16 = 13,200 cycles. This path ignores
            // frameCycleCredit.
            runCycles(missing * 32 + 16);
        }
        // If execution stopped early, for example through an IPL reentry, fewer shorts than
        // requested may be returned.
        return drainPcmInternal(dst, safe);
    }

    public synchronized int drainPcm(short[] dst, int maxShorts) {
        if (dst == null || maxShorts <= 0) return 0;
        return drainPcmInternal(dst, Math.min(maxShorts, dst.length));
    }

    /**
     * Copies min(maxShorts, pcmCount) shorts in buffer order from pcmRead and returns that count.
     */
    private int drainPcmInternal(short[] dst, int maxShorts) {
        int n = Math.min(maxShorts, pcmCount);
        for (int i = 0; i < n; i++) { dst[i] = pcm[pcmRead]; pcmRead = (pcmRead + 1) % pcm.length; }
        pcmCount -= n;
        return n;
    }

    /**
     * Opcode and operand fetches go through read, so code placed in $F0-$FF would fetch register
     * values.
     */
    private int fetch8() { int v = read(pc); pc = (pc + 1) & 0xFFFF; return v; }
    private int fetch16() { int lo = fetch8(); return lo | (fetch8() << 8); }
    private int dpBase() { return (psw & F_P) != 0 ? 0x100 : 0; }
    /**
     * Direct-page offsets stay within the selected page, so wrapping never crosses into the other
     * page.
     */
    private int dp(int d) { return dpBase() | (d & 0xFF); }
    /**
     * Indexing wraps inside the page: d = $F0 with X = $20 reaches offset $10.
     */
    private int dpX(int d) { return dpBase() | ((d + x) & 0xFF); }
    private int dpY(int d) { return dpBase() | ((d + y) & 0xFF); }
    /**
     * The high byte wraps within the page, so d = $FF reads $FF and then $00.
     */
    private int readDp16(int d) { return read(dp(d)) | (read(dp((d + 1) & 0xFF)) << 8); }
    /**
     * indX reads a pointer at d + X; indY reads a pointer at d and then adds Y, wrapping at 64
     * KiB.
     */
    private int indX(int d) { return readDp16((d + x) & 0xFF); }
    private int indY(int d) { return (readDp16(d) + y) & 0xFFFF; }
    /**
     * The stack lives in page 1 and is post-decremented; sp wraps from $00 to $FF.
     */
    private void push(int v) { write(0x100 | sp, v); sp = (sp - 1) & 0xFF; }
    private int pop() { sp = (sp + 1) & 0xFF; return read(0x100 | sp); }
    /**
     * The high byte is pushed first so that pop16, which pops low first, rebuilds the same word.
     */
    private void push16(int v) { push((v >>> 8) & 0xFF); push(v & 0xFF); }
    private int pop16() { int lo = pop(); return lo | (pop() << 8); }
    private void setNZ(int v) { v &= 0xFF; psw = (psw & ~(F_N | F_Z)) | ((v == 0) ? F_Z : 0) | ((v & 0x80) != 0 ? F_N : 0); }
    private void setNZ16(int v) { v &= 0xFFFF; psw = (psw & ~(F_N | F_Z)) | ((v == 0) ? F_Z : 0) | ((v & 0x8000) != 0 ? F_N : 0); }
    private boolean flag(int f) { return (psw & f) != 0; }
    private void setFlag(int f, boolean on) { psw = on ? (psw | f) : (psw & ~f); }
    /**
     * Signed displacement applied to the PC after the operand: $FE means -2, and $7F is the
     * largest forward jump.
     */
    private int rel() { int r = fetch8(); return r < 0x80 ? r : r - 0x100; }
    /**
     * Returns the cycle count: 4 when the branch is taken, 2 when it is not.
     */
    private int branch(boolean cond) { int r = rel(); if (cond) { pc = (pc + r) & 0xFFFF; return 4; } return 2; }
    private int aluOr(int lhs, int rhs) { int r = (lhs | rhs) & 0xFF; setNZ(r); return r; }
    private int aluAnd(int lhs, int rhs) { int r = lhs & rhs & 0xFF; setNZ(r); return r; }
    private int aluEor(int lhs, int rhs) { int r = (lhs ^ rhs) & 0xFF; setNZ(r); return r; }
    /**
     * Carry means no borrow (lhs >= rhs); N and Z come from the low byte of the difference.
     */
    private void cmp(int lhs, int rhs) { int r = (lhs - rhs) & 0x1FF; setFlag(F_C, (lhs & 0xFF) >= (rhs & 0xFF)); setNZ(r); }
    /**
     * V is set when both operands share a sign that the result lacks. Example: $7F + $01 with C
     * clear gives $80 with V = 1, H = 1 and C = 0.
     */
    private int adc(int lhs, int rhs) { int c = flag(F_C) ? 1 : 0; lhs &= 0xFF; rhs &= 0xFF; int r = lhs + rhs + c; setFlag(F_C, r > 0xFF); setFlag(F_H, ((lhs & 0xF) + (rhs & 0xF) + c) > 0xF); setFlag(F_V, ((~(lhs ^ rhs) & (lhs ^ r) & 0x80) != 0)); r &= 0xFF; setNZ(r); return r; }
    /**
     * The borrow is 1 - C. Example: $10 - $01 with C set gives $0F with C = 1 and H = 0, because
     * the low nibble needed a borrow.
     */
    private int sbc(int lhs, int rhs) { int c = flag(F_C) ? 1 : 0; lhs &= 0xFF; rhs &= 0xFF; int r = lhs - rhs - (1 - c); setFlag(F_C, r >= 0); setFlag(F_H, ((lhs & 0xF) - (rhs & 0xF) - (1 - c)) >= 0); setFlag(F_V, (((lhs ^ rhs) & (lhs ^ r) & 0x80) != 0)); r &= 0xFF; setNZ(r); return r; }
    private int asl(int v) { setFlag(F_C, (v & 0x80) != 0); v = (v << 1) & 0xFF; setNZ(v); return v; }
    private int lsr(int v) { setFlag(F_C, (v & 1) != 0); v = (v >>> 1) & 0xFF; setNZ(v); return v; }
    private int rol(int v) { int c = flag(F_C) ? 1 : 0; setFlag(F_C, (v & 0x80) != 0); v = ((v << 1) | c) & 0xFF; setNZ(v); return v; }
    private int ror(int v) { int c = flag(F_C) ? 0x80 : 0; setFlag(F_C, (v & 1) != 0); v = ((v >>> 1) | c) & 0xFF; setNZ(v); return v; }
    private int inc(int v) { v = (v + 1) & 0xFF; setNZ(v); return v; }
    private int dec(int v) { v = (v - 1) & 0xFF; setNZ(v); return v; }
    /**
     * A mem.bit operand packs a 13-bit address and a 3-bit bit index. Example: $A123 means address
     * $0123, bit 5.
     */
    private int memBitAddr(int operand) { return operand & 0x1FFF; }
    private int memBitMask(int operand) { return 1 << ((operand >>> 13) & 7); }
    private int tcall(int n) {
        // TCALL n reads its vector from FFDE - 2n.
        push16(pc);
        // Example: n = 3 reads its vector at $FFC0 + 30 - 6 = $FFD8. The vector comes from RAM
        // through read, and a target at $FFC0 or above triggers IPL reentry in runCycles.
        int vec = (0xFFC0 + 15 * 2 - (n << 1)) & 0xFFFF;
        pc = read(vec) | (read((vec + 1) & 0xFFFF) << 8);
        tcallCount++; lastVectorAddr = vec; lastVectorTarget = pc; return 8;
    }

    /**
     * Decodes one instruction and returns its cycle count. The bit-pattern groups (TCALL,
     * SET1/CLR1, BBS/BBC) are tested before the switch because their bit index is held in opcode
     * bits 7-5.
     */
    private int step() {
        lastPc = pc; int op = fetch8(); lastOpcode = op; instructions++;
        // Records every 1024th instruction into the eight-slot trace ring.
        if ((instructions & 0x3FF) == 0) { tracePc[tracePos] = lastPc & 0xFFFF; traceOp[tracePos] = op & 0xFF; tracePos = (tracePos + 1) & 7; }
        if ((op & 0x0F) == 0x01) return tcall((op >>> 4) & 0x0F);
        // Example: $E2 sets bit 7 and $B2 clears bit 5; opcode bit 4 separates clear from set.
        if ((op & 0x1F) == 0x02) { int d = fetch8(), bit = op >>> 5; int ad = dp(d); write(ad, read(ad) | (1 << bit)); return 4; }
        if ((op & 0x1F) == 0x12) { int d = fetch8(), bit = op >>> 5; int ad = dp(d); write(ad, read(ad) & ~(1 << bit)); return 4; }
        // The displacement is read before the test, so a taken branch is relative to the end of
        // the 3-byte instruction.
        if ((op & 0x1F) == 0x03) { int d = fetch8(), bit = op >>> 5; int r = rel(); if ((read(dp(d)) & (1 << bit)) != 0) { pc = (pc + r) & 0xFFFF; return 7; } return 5; }
        if ((op & 0x1F) == 0x13) { int d = fetch8(), bit = op >>> 5; int r = rel(); if ((read(dp(d)) & (1 << bit)) == 0) { pc = (pc + r) & 0xFFFF; return 7; } return 5; }
        switch (op) {
            case 0x00: return 2; // NOP
            // OR family.
            case 0x04: a = aluOr(a, read(dp(fetch8()))); return 3;
            case 0x05: a = aluOr(a, read(fetch16())); return 4;
            case 0x06: a = aluOr(a, read(dp(x))); return 3;
            case 0x07: a = aluOr(a, read(indX(fetch8()))); return 6;
            case 0x08: a = aluOr(a, fetch8()); return 2;
            case 0x09: { int s = fetch8(), d = fetch8(); int ad = dp(d); write(ad, aluOr(read(ad), read(dp(s)))); return 6; }
            // In the mem.bit group, $0A ORs the bit into C and $2A ORs its inverse, $4A/$6A are
            // the AND forms, $8A XORs, $AA loads C, $CA stores C and $EA toggles the bit.
            case 0x0A: { int m = fetch16(); int ad = memBitAddr(m), mask = memBitMask(m); boolean c = flag(F_C); setFlag(F_C, (read(ad) & mask) != 0 | c); return 5; }
            case 0x0B: { int ad = dp(fetch8()); write(ad, asl(read(ad))); return 4; }
            case 0x0C: { int ad = fetch16(); write(ad, asl(read(ad))); return 5; }
            case 0x0D: push(psw); return 4;
            // N and Z come from A minus the memory byte before it changes; then A's bits are set
            // in memory. $4E clears them instead.
            case 0x0E: { int ad = fetch16(); int m = read(ad); setNZ((a - m) & 0xFF); write(ad, a | m); return 6; }
            // The return address is pushed first and then PSW with B set, the reverse of the order
            // in which $7F pops them.
            case 0x0F: { push16(pc); push(psw | F_B); psw |= F_I; int lo = read(0xFFDE), hi = read(0xFFDF); pc = lo | (hi << 8); brkCount++; lastVectorAddr = 0xFFDE; lastVectorTarget = pc; return 8; }
            case 0x10: return branch(!flag(F_N));
            case 0x14: a = aluOr(a, read(dpX(fetch8()))); return 4;
            case 0x15: a = aluOr(a, read(fetch16() + x & 0xFFFF)); return 5;
            case 0x16: a = aluOr(a, read(fetch16() + y & 0xFFFF)); return 5;
            case 0x17: a = aluOr(a, read(indY(fetch8()))); return 6;
            case 0x18: { int imm = fetch8(), d = fetch8(); int ad = dp(d); write(ad, aluOr(read(ad), imm)); return 5; }
            case 0x19: { int ax = dp(x); write(ax, aluOr(read(ax), read(dp(y)))); return 5; }
            // Decrements the 16-bit word at d and d+1, the second byte wrapping within the page; N
            // reflects bit 15 and Z the whole word.
            case 0x1A: { int d = fetch8(); int v = (readDp16(d) - 1) & 0xFFFF; write(dp(d), v); write(dp((d + 1) & 0xFF), v >>> 8); setNZ16(v); return 6; }
            case 0x1B: { int ad = dpX(fetch8()); write(ad, asl(read(ad))); return 5; }
            case 0x1C: a = asl(a); return 2;
            case 0x1D: x = dec(x); return 2;
            case 0x1E: cmp(x, read(fetch16())); return 4;
            // Indirect jump through a pointer table at abs + X; the pointer's high byte wraps at
            // 64 KiB.
            case 0x1F: { int base = fetch16(), p = (base + x) & 0xFFFF, lo = read(p), hi = read((p + 1) & 0xFFFF); pc = lo | (hi << 8); return 6; }
            case 0x20: psw &= ~F_P; return 2;
            // AND family.
            case 0x24: a = aluAnd(a, read(dp(fetch8()))); return 3;
            case 0x25: a = aluAnd(a, read(fetch16())); return 4;
            case 0x26: a = aluAnd(a, read(dp(x))); return 3;
            case 0x27: a = aluAnd(a, read(indX(fetch8()))); return 6;
            case 0x28: a = aluAnd(a, fetch8()); return 2;
            case 0x29: { int s = fetch8(), d = fetch8(); int ad = dp(d); write(ad, aluAnd(read(ad), read(dp(s)))); return 6; }
            case 0x2A: { int m = fetch16(); int ad = memBitAddr(m), mask = memBitMask(m); boolean c = flag(F_C); setFlag(F_C, (read(ad) & mask) == 0 | c); return 5; }
            case 0x2B: { int ad = dp(fetch8()); write(ad, rol(read(ad))); return 4; }
            case 0x2C: { int ad = fetch16(); write(ad, rol(read(ad))); return 5; }
            case 0x2D: push(a); return 4;
            // Compares A with a direct-page byte and branches when they differ; 7 cycles when
            // taken, 5 when not.
            case 0x2E: { int d = fetch8(); int r = rel(); if (a != read(dp(d))) { pc = (pc + r) & 0xFFFF; return 7; } return 5; }
            case 0x2F: { int r = rel(); pc = (pc + r) & 0xFFFF; return 4; }
            case 0x30: return branch(flag(F_N));
            case 0x34: a = aluAnd(a, read(dpX(fetch8()))); return 4;
            case 0x35: a = aluAnd(a, read(fetch16() + x & 0xFFFF)); return 5;
            case 0x36: a = aluAnd(a, read(fetch16() + y & 0xFFFF)); return 5;
            case 0x37: a = aluAnd(a, read(indY(fetch8()))); return 6;
            case 0x38: { int imm = fetch8(), d = fetch8(); int ad = dp(d); write(ad, aluAnd(read(ad), imm)); return 5; }
            case 0x39: { int ax = dp(x); write(ax, aluAnd(read(ax), read(dp(y)))); return 5; }
            case 0x3A: { int d = fetch8(); int v = (readDp16(d) + 1) & 0xFFFF; write(dp(d), v); write(dp((d + 1) & 0xFF), v >>> 8); setNZ16(v); return 6; }
            case 0x3B: { int ad = dpX(fetch8()); write(ad, rol(read(ad))); return 5; }
            case 0x3C: a = rol(a); return 2;
            case 0x3D: x = inc(x); return 2;
            case 0x3E: cmp(x, read(dp(fetch8()))); return 3;
            case 0x3F: { int ad = fetch16(); push16(pc); callCount++; pc = ad; return 8; }
            case 0x40: psw |= F_P; return 2;
            // EOR family.
            case 0x44: a = aluEor(a, read(dp(fetch8()))); return 3;
            case 0x45: a = aluEor(a, read(fetch16())); return 4;
            case 0x46: a = aluEor(a, read(dp(x))); return 3;
            case 0x47: a = aluEor(a, read(indX(fetch8()))); return 6;
            case 0x48: a = aluEor(a, fetch8()); return 2;
            case 0x49: { int s = fetch8(), d = fetch8(); int ad = dp(d); write(ad, aluEor(read(ad), read(dp(s)))); return 6; }
            case 0x4A: { int m = fetch16(); int ad = memBitAddr(m), mask = memBitMask(m); boolean c = flag(F_C); setFlag(F_C, (read(ad) & mask) != 0 & c); return 4; }
            case 0x4B: { int ad = dp(fetch8()); write(ad, lsr(read(ad))); return 4; }
            case 0x4C: { int ad = fetch16(); write(ad, lsr(read(ad))); return 5; }
            case 0x4D: push(x); return 4;
            case 0x4E: { int ad = fetch16(); int m = read(ad); setNZ((a - m) & 0xFF); write(ad, ~a & m); return 6; }
            // Calls into the top page: the operand byte gives the low byte of $FF00 | u.
            case 0x4F: { int ad = 0xFF00 | fetch8(); push16(pc); callCount++; pc = ad; return 6; }
            case 0x50: return branch(!flag(F_V));
            case 0x54: a = aluEor(a, read(dpX(fetch8()))); return 4;
            case 0x55: a = aluEor(a, read(fetch16() + x & 0xFFFF)); return 5;
            case 0x56: a = aluEor(a, read(fetch16() + y & 0xFFFF)); return 5;
            case 0x57: a = aluEor(a, read(indY(fetch8()))); return 6;
            case 0x58: { int imm = fetch8(), d = fetch8(); int ad = dp(d); write(ad, aluEor(read(ad), imm)); return 5; }
            case 0x59: { int ax = dp(x); write(ax, aluEor(read(ax), read(dp(y)))); return 5; }
            // Compares the YA word with the direct-page word; C means YA >= m, and A and Y are
            // left unchanged.
            case 0x5A: { int d = fetch8(); int m = readDp16(d); int ya = (y << 8) | a; int r = (ya - m) & 0xFFFF; setFlag(F_C, ya >= m); setNZ16(r); return 4; }
            case 0x5B: { int ad = dpX(fetch8()); write(ad, lsr(read(ad))); return 5; }
            case 0x5C: a = lsr(a); return 2;
            case 0x5D: x = a; setNZ(x); return 2;
            case 0x5E: { int ad = fetch16(); int yy = y & 0xFF, mm = read(ad) & 0xFF; cmp(yy, mm); cmpYAbsHits++;
                // Stores this snapshot on each of the first 15 hits and then on every 4096th, so
                // debugState shows early values and periodic later samples.
                if (cmpYAbsHits < 16 || (cmpYAbsHits & 0xFFF) == 0) { lastCmpYAbsPc = lastPc & 0xFFFF; lastCmpYAbsAddr = ad & 0xFFFF; lastCmpYAbsY = yy; lastCmpYAbsMem = mm; lastCmpYAbsPsw = psw & 0xFF; }
                return 4; }
            case 0x5F: pc = fetch16(); return 3;
            case 0x60: psw &= ~F_C; return 2;
            // CMP family.
            case 0x64: cmp(a, read(dp(fetch8()))); return 3;
            case 0x65: cmp(a, read(fetch16())); return 4;
            case 0x66: cmp(a, read(dp(x))); return 3;
            case 0x67: cmp(a, read(indX(fetch8()))); return 6;
            case 0x68: cmp(a, fetch8()); return 2;
            case 0x69: { int s = fetch8(), d = fetch8(); cmp(read(dp(d)), read(dp(s))); return 6; }
            case 0x6A: { int m = fetch16(); int ad = memBitAddr(m), mask = memBitMask(m); boolean c = flag(F_C); setFlag(F_C, (read(ad) & mask) == 0 & c); return 4; }
            case 0x6B: { int ad = dp(fetch8()); write(ad, ror(read(ad))); return 4; }
            case 0x6C: { int ad = fetch16(); write(ad, ror(read(ad))); return 5; }
            case 0x6D: push(y); return 4;
            // Decrements the direct-page byte, writes it back, and branches unless it reached 0.
            case 0x6E: { int d = fetch8(); int r = rel(); int ad = dp(d); int v = dec(read(ad)); write(ad, v); if (v != 0) { pc = (pc + r) & 0xFFFF; return 7; } return 5; }
            case 0x6F: pc = pop16(); return 5;
            case 0x70: return branch(flag(F_V));
            case 0x74: cmp(a, read(dpX(fetch8()))); return 4;
            case 0x75: cmp(a, read(fetch16() + x & 0xFFFF)); return 5;
            case 0x76: cmp(a, read(fetch16() + y & 0xFFFF)); return 5;
            case 0x77: cmp(a, read(indY(fetch8()))); return 6;
            case 0x78: { int imm = fetch8(), d = fetch8(); cmp(read(dp(d)), imm); return 5; }
            case 0x79: cmp(read(dp(x)), read(dp(y))); return 5;
            // 16-bit YA words; Y:A is high:low.
            case 0x7A: { int d = fetch8(); int m = readDp16(d); int ya = a | (y << 8); int r = ya + m; setFlag(F_C, r > 0xFFFF); setFlag(F_H, (ya & 0x0FFF) + (m & 0x0FFF) > 0x0FFF); setFlag(F_V, (~(ya ^ m) & (ya ^ r) & 0x8000) != 0); r &= 0xFFFF; a = r & 0xFF; y = r >>> 8; setNZ16(r); return 5; }
            case 0x7B: { int ad = dpX(fetch8()); write(ad, ror(read(ad))); return 5; }
            case 0x7C: a = ror(a); return 2;
            case 0x7D: a = x; setNZ(a); return 2;
            case 0x7E: cmp(y, read(dp(fetch8()))); return 3;
            // Pops PSW before PC, the reverse of the order BRK pushes them.
            case 0x7F: psw = pop(); pc = pop16(); return 6;
            case 0x80: psw |= F_C; return 2;
            // ADC family.
            case 0x84: a = adc(a, read(dp(fetch8()))); return 3;
            case 0x85: a = adc(a, read(fetch16())); return 4;
            case 0x86: a = adc(a, read(dp(x))); return 3;
            case 0x87: a = adc(a, read(indX(fetch8()))); return 6;
            case 0x88: a = adc(a, fetch8()); return 2;
            case 0x89: { int s = fetch8(), d = fetch8(); int ad = dp(d); write(ad, adc(read(ad), read(dp(s)))); return 6; }
            case 0x8A: { int m = fetch16(); int ad = memBitAddr(m), mask = memBitMask(m); boolean c = flag(F_C); setFlag(F_C, (read(ad) & mask) != 0 ^ c); return 5; }
            case 0x8B: { int ad = dp(fetch8()); write(ad, dec(read(ad))); return 4; }
            case 0x8C: { int ad = fetch16(); write(ad, dec(read(ad))); return 5; }
            case 0x8D: y = fetch8(); setNZ(y); return 2;
            case 0x8E: psw = pop(); return 4;
            case 0x8F: { int imm = fetch8(), d = fetch8(); write(dp(d), imm); return 5; }
            case 0x90: return branch(!flag(F_C));
            case 0x94: a = adc(a, read(dpX(fetch8()))); return 4;
            case 0x95: a = adc(a, read(fetch16() + x & 0xFFFF)); return 5;
            case 0x96: a = adc(a, read(fetch16() + y & 0xFFFF)); return 5;
            case 0x97: a = adc(a, read(indY(fetch8()))); return 6;
            case 0x98: { int imm = fetch8(), d = fetch8(); int ad = dp(d); write(ad, adc(read(ad), imm)); return 5; }
            case 0x99: { int ax = dp(x); write(ax, adc(read(ax), read(dp(y)))); return 5; }
            // Subtracts without borrow in; C set means no borrow, and H reflects bit 11.
            case 0x9A: { int d = fetch8(); int m = readDp16(d); int ya = a | (y << 8); int r = ya - m; setFlag(F_C, r >= 0); setFlag(F_H, ((ya & 0x0FFF) - (m & 0x0FFF)) >= 0); setFlag(F_V, ((ya ^ m) & (ya ^ r) & 0x8000) != 0); r &= 0xFFFF; a = r & 0xFF; y = r >>> 8; setNZ16(r); return 5; }
            case 0x9B: { int ad = dpX(fetch8()); write(ad, dec(read(ad))); return 5; }
            case 0x9C: a = dec(a); return 2;
            case 0x9D: x = sp; setNZ(x); return 2;
            // Y:A divided by X gives the quotient in A and the remainder in Y. Example: $0107 /
            // $10 gives A = $10, Y = $07. A quotient above 255 keeps only its low byte, and X = 0
            // gives A = $FF with V set.
            case 0x9E: { int ya = (y << 8) | a; if (x == 0) { a = 0xFF; y = ya & 0xFF; psw |= F_V; } else { a = (ya / x) & 0xFF; y = (ya % x) & 0xFF; setFlag(F_V, false); } setNZ(a); return 12; }
            // Swaps the nibbles of A: $3C becomes $C3.
            case 0x9F: a = ((a << 4) | (a >>> 4)) & 0xFF; setNZ(a); return 5;
            case 0xA0: psw |= F_I; return 3;
            // SBC family.
            case 0xA4: a = sbc(a, read(dp(fetch8()))); return 3;
            case 0xA5: a = sbc(a, read(fetch16())); return 4;
            case 0xA6: a = sbc(a, read(dp(x))); return 3;
            case 0xA7: a = sbc(a, read(indX(fetch8()))); return 6;
            case 0xA8: a = sbc(a, fetch8()); return 2;
            case 0xA9: { int s = fetch8(), d = fetch8(); int ad = dp(d); write(ad, sbc(read(ad), read(dp(s)))); return 6; }
            case 0xAA: { int m = fetch16(); int ad = memBitAddr(m), mask = memBitMask(m); setFlag(F_C, (read(ad) & mask) != 0); return 4; }
            case 0xAB: { int ad = dp(fetch8()); write(ad, inc(read(ad))); return 4; }
            case 0xAC: { int ad = fetch16(); write(ad, inc(read(ad))); return 5; }
            case 0xAD: cmp(y, fetch8()); return 2;
            case 0xAE: a = pop(); return 4;
            // Stores A at (X) in the direct page, then increments X.
            case 0xAF: write(dp(x), a); x = (x + 1) & 0xFF; return 4;
            case 0xB0: return branch(flag(F_C));
            case 0xB4: a = sbc(a, read(dpX(fetch8()))); return 4;
            case 0xB5: a = sbc(a, read(fetch16() + x & 0xFFFF)); return 5;
            case 0xB6: a = sbc(a, read(fetch16() + y & 0xFFFF)); return 5;
            case 0xB7: a = sbc(a, read(indY(fetch8()))); return 6;
            case 0xB8: { int imm = fetch8(), d = fetch8(); int ad = dp(d); write(ad, sbc(read(ad), imm)); return 5; }
            case 0xB9: { int ax = dp(x); write(ax, sbc(read(ax), read(dp(y)))); return 5; }
            // Loads Y:A from the direct-page word, with N and Z from all 16 bits.
            case 0xBA: { int v = readDp16(fetch8()); a = v & 0xFF; y = v >>> 8; setNZ16(v); return 5; }
            case 0xBB: { int ad = dpX(fetch8()); write(ad, inc(read(ad))); return 5; }
            case 0xBC: a = inc(a); return 2;
            case 0xBD: sp = x; return 2;
            // Decimal adjust after subtraction: it subtracts 6 and/or $60 based on the nibbles and
            // the H and C flags, and clears C when $60 is applied.
            case 0xBE: { int adj = 0; if ((a & 0xF) > 9 || !flag(F_H)) adj |= 6; if (a > 0x99 || !flag(F_C)) { adj |= 0x60; psw &= ~F_C; } a = (a - adj) & 0xFF; setNZ(a); return 3; }
            case 0xBF: a = read(dp(x)); x = (x + 1) & 0xFF; setNZ(a); return 4;
            case 0xC0: psw &= ~F_I; return 3;
            // Stores.
            case 0xC4: write(dp(fetch8()), a); return 4;
            case 0xC5: write(fetch16(), a); return 5;
            case 0xC6: write(dp(x), a); return 4;
            case 0xC7: write(indX(fetch8()), a); return 7;
            case 0xC8: cmp(x, fetch8()); return 2;
            case 0xC9: write(fetch16(), x); return 5;
            case 0xCA: { int m = fetch16(); int ad = memBitAddr(m), mask = memBitMask(m); int v = read(ad); write(ad, flag(F_C) ? v | mask : v & ~mask); return 6; }
            case 0xCB: write(dp(fetch8()), y); return 4;
            case 0xCC: write(fetch16(), y); return 5;
            case 0xCD: x = fetch8(); setNZ(x); return 2;
            case 0xCE: x = pop(); return 4;
            // The product of A and Y fills Y:A, and N and Z follow the high byte. Example: $20 *
            // $10 = $0200 gives Y = $02 and A = $00.
            case 0xCF: { int r = (a & 0xFF) * (y & 0xFF); a = r & 0xFF; y = (r >>> 8) & 0xFF; setNZ(y); return 9; }
            case 0xD0: return branch(!flag(F_Z));
            case 0xD4: write(dpX(fetch8()), a); return 5;
            case 0xD5: write(fetch16() + x & 0xFFFF, a); return 6;
            case 0xD6: write(fetch16() + y & 0xFFFF, a); return 6;
            case 0xD7: write(indY(fetch8()), a); return 7;
            case 0xD8: write(dp(fetch8()), x); return 4;
            case 0xD9: write(dpY(fetch8()), x); return 5;
            // Stores A at d and Y at d+1, the second address wrapping within the page.
            case 0xDA: { int d = fetch8(); write(dp(d), a); write(dp((d + 1) & 0xFF), y); return 5; }
            case 0xDB: write(dpX(fetch8()), y); return 5;
            case 0xDC: y = dec(y); return 2;
            case 0xDD: a = y; setNZ(a); return 2;
            // Like $2E but compares with the byte at d + X and takes one more cycle each way.
            case 0xDE: { int d = fetch8(); int r = rel(); if (a != read(dpX(d))) { pc = (pc + r) & 0xFFFF; return 8; } return 6; }
            // Decimal adjust after addition. Example: A = $1F has a low nibble above 9, so 6 is
            // added to give $25; C is set when $60 is applied.
            case 0xDF: { int adj = 0; if ((a & 0xF) > 9 || flag(F_H)) adj |= 6; if (a > 0x99 || flag(F_C)) { adj |= 0x60; psw |= F_C; } a = (a + adj) & 0xFF; setNZ(a); return 3; }
            case 0xE0: psw &= ~(F_V | F_H); return 2;
            // Loads.
            case 0xE4: a = read(dp(fetch8())); setNZ(a); return 3;
            case 0xE5: a = read(fetch16()); setNZ(a); return 4;
            case 0xE6: a = read(dp(x)); setNZ(a); return 3;
            case 0xE7: a = read(indX(fetch8())); setNZ(a); return 6;
            case 0xE8: a = fetch8(); setNZ(a); return 2;
            case 0xE9: x = read(fetch16()); setNZ(x); return 4;
            case 0xEA: { int m = fetch16(); int ad = memBitAddr(m), mask = memBitMask(m); write(ad, read(ad) ^ mask); return 5; }
            case 0xEB: y = read(dp(fetch8())); setNZ(y); return 3;
            case 0xEC: { int ad = fetch16(); y = read(ad); setNZ(y);
                if ((instructions & 0x3FF) == 0) { lastMovYAbsPc = lastPc & 0xFFFF; lastMovYAbsAddr = ad & 0xFFFF; lastMovYAbsValue = y & 0xFF; }
                return 4; }
            case 0xED: psw ^= F_C; return 3;
            case 0xEE: y = pop(); return 4;
            // SLEEP only sets the flag; runCycles then idles in 32-cycle chunks until cpuWritePort
            // clears it.
            case 0xEF: sleeping = true; return 3;
            case 0xF0: return branch(flag(F_Z));
            case 0xF4: a = read(dpX(fetch8())); setNZ(a); return 4;
            case 0xF5: a = read(fetch16() + x & 0xFFFF); setNZ(a); return 5;
            case 0xF6: a = read(fetch16() + y & 0xFFFF); setNZ(a); return 5;
            case 0xF7: a = read(indY(fetch8())); setNZ(a); return 6;
            case 0xF8: x = read(dp(fetch8())); setNZ(x); return 3;
            case 0xF9: x = read(dpY(fetch8())); setNZ(x); return 4;
            case 0xFA: { int s = fetch8(), d = fetch8(); write(dp(d), read(dp(s))); return 5; }
            case 0xFB: y = read(dpX(fetch8())); setNZ(y); return 4;
            case 0xFC: y = inc(y); return 2;
            case 0xFD: y = a; setNZ(y); return 2;
            // Decrements Y and branches while it is nonzero.
            case 0xFE: { int r = rel(); y = (y - 1) & 0xFF; if (y != 0) { pc = (pc + r) & 0xFFFF; return 6; } return 4; }
            // STOP leaves running set, but isRunning reports false and every run method returns at
            // once until a restart.
            case 0xFF: stopped = true; return 3;
            // Any opcode not matched above is counted and treated as a 2-cycle no-op, with no
            // operand bytes consumed.
            default: unsupportedOps++; return 2;
        }
    }

    /**
     * Limits BRR output to the signed 15-bit range before it is doubled.
     */
    private static int clamp15(int v) { return v < -16384 ? -16384 : (v > 16383 ? 16383 : v); }
    private void beepTraceEvent(int reg, int value) {
        if (dspBeepEvents >= DSP_BEEP_MAX_EVENTS) return;
        int active = 0;
        for (int i = 0; i < 8; i++) if (voices[i].active) active |= 1 << i;
        if (dspBeepTrace.length() != 0) dspBeepTrace.append(" | ");
        dspBeepTrace.append(String.format(Locale.US, "%.3f r%02X=%02X act=%02X flg=%02X non=%02X pmon=%02X",
                cycles / (double) CYCLES_PER_SECOND, reg & 0x7F, value & 0xFF, active,
                dsp[0x6C] & 0xFF, dsp[0x3D] & 0xFF, dsp[0x2D] & 0xFF));
        dspBeepEvents++;
    }
    /**
     * Builds one status entry per voice, showing the live pitch registers and decoder position
     * rather than key-on values.
     */
    private String beepVoiceStateString() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            Voice v = voices[i];
            if (i != 0) b.append(' ');
            int pitch = (dsp[(i << 4) + 2] & 0xFF) | ((dsp[(i << 4) + 3] & 0x3F) << 8);
            b.append(String.format(Locale.US, "V%d:%c env=%03X p=%04X src=%02X b=%04X pos=%02d out=%04X",
                    i, v.active ? 'A' : '-', v.env & 0x7FF, pitch, dsp[(i << 4) + 4] & 0xFF,
                    v.brrAddr & 0xFFFF, v.blockPos, v.lastOut & 0xFFFF));
        }
        return b.toString();
    }
    private String entryBytesString() {
        StringBuilder b = new StringBuilder();
        // Dumps the first 12 bytes at the program's start address.
        for (int i = 0; i < 12; i++) { if (i != 0) b.append(' '); b.append(String.format(Locale.US, "%02X", ram[(startPc + i) & 0xFFFF] & 0xFF)); }
        return b.toString();
    }
    private String traceString() {
        StringBuilder b = new StringBuilder();
        // Starting at tracePos prints the ring from oldest to newest.
        for (int i = 0; i < 8; i++) { int idx = (tracePos + i) & 7; if (i != 0) b.append(' '); b.append(String.format(Locale.US, "%04X:%02X", tracePc[idx] & 0xFFFF, traceOp[idx] & 0xFF)); }
        return b.toString();
    }

    private void freezeAudioStartSnapshot() {
        // Runs once: after this, neither KON writes nor advance can re-arm the capture until
        // reset.
        audioStartCapture = false; audioStartFrozen = true;
        snapKonWrites = konWrites; snapKoffWrites = koffWrites; snapDspWrites = dspWrites;
        snapDir = dsp[0x5D] & 0xFF; snapFlg = dsp[0x6C] & 0xFF; snapKon = dsp[0x4C] & 0xFF; snapKoff = dsp[0x5C] & 0xFF;
        for (int i = 0; i < 8; i++) { snapVoiceOn[i] = voiceKeyOns[i]; snapVoiceOff[i] = voiceKeyOffs[i]; snapBrrBlocks[i] = brrBlocks[i]; snapSrc[i] = lastKeySrc[i]; snapBrrAddr[i] = lastBrrBlockAddr[i]; snapBrrHeader[i] = lastBrrHeader[i]; }
    }

    private String audioStartSnapshotString() {
        // Reports one of three states: not yet armed, capturing, or frozen with saved values.
        if (!audioStartCapture && !audioStartFrozen) return "waiting for first KON";
        if (audioStartCapture) return String.format(Locale.US, "capturing %.2fs/3.00s", (cycles - audioStartCycle) / (double)CYCLES_PER_SECOND);
        StringBuilder b = new StringBuilder();
        b.append(String.format(Locale.US, "FROZEN 3.00s KONw=%,d KOFFw=%,d DSPw=%,d DIR=%02X FLG=%02X KON=%02X KOFF=%02X",
                snapKonWrites, snapKoffWrites, snapDspWrites, snapDir, snapFlg, snapKon, snapKoff));
        for (int i = 0; i < 8; i++) b.append(String.format(Locale.US, " V%d:%d/%d src=%02X blk=%04X h=%02X n=%d", i, snapVoiceOn[i], snapVoiceOff[i], snapSrc[i], snapBrrAddr[i], snapBrrHeader[i], snapBrrBlocks[i]));
        return b.toString();
    }

    private String voiceDiagString() {
        StringBuilder b = new StringBuilder();
        // Shows cumulative key counts together with the last key-on and block values for each
        // voice.
        for (int i = 0; i < 8; i++) { if (i != 0) b.append(' '); b.append(String.format(Locale.US, "V%d:on%,d/off%,d src=%02X p=%04X dir=%04X b=%04X l=%04X blk=%04X h=%02X n=%,d", i, voiceKeyOns[i], voiceKeyOffs[i], lastKeySrc[i], lastKeyPitch[i], lastKeyDirEnt[i], lastKeyBrr[i], lastKeyLoop[i], lastBrrBlockAddr[i], lastBrrHeader[i], brrBlocks[i])); }
        return b.toString();
    }

    /**
     * A 64-entry ring of formatted port events; the sequence number orders events from both sides.
     */
    private final String[] apu3OutTrace = new String[64]; private int apu3OutTracePos, apu3OutTraceCount; private long apu3OrderSeq;
    /**
     * Once full, each new event overwrites the oldest.
     */
    private void traceApu3Order(String event) { apu3OutTrace[apu3OutTracePos] = event; apu3OutTracePos = (apu3OutTracePos + 1) % apu3OutTrace.length; if (apu3OutTraceCount < apu3OutTrace.length) apu3OutTraceCount++; }
    /**
     * The oldest entry sits count slots behind pos. Example: pos 5 with count 64 starts at slot 5;
     * pos 5 with count 3 starts at slot 2.
     */
    public synchronized String apu3OutTraceText() { if (apu3OutTraceCount == 0) return "SMP3OUT waiting"; StringBuilder b = new StringBuilder("APU3ORDER "); int p = (apu3OutTracePos - apu3OutTraceCount + apu3OutTrace.length) % apu3OutTrace.length; for (int i = 0; i < apu3OutTraceCount; i++) { if (i > 0) b.append(" | "); b.append(apu3OutTrace[(p + i) % apu3OutTrace.length]); } return b.toString(); }
    /**
     * Builds a multi-line text report from registers, counters and helper strings; TC0 prints the
     * RAM bytes at $FFDF and $FFDE.
     */
    public String debugState() {
        int active = 0; for (Voice v : voices) if (v.active) active++;
        return String.format(Locale.US,
                "S-SMP %s start=%04X PC=%04X A=%02X X=%02X Y=%02X SP=%02X PSW=%02X op=%02X instr=%,d cyc=%,d unsup=%,d\n"
                        + "DSP voices=%d DIR=%02X KON=%02X KOFF=%02X FLG=%02X wr=%,d last=%s PCM=%d frames produced=%,d drop=%,d uploadIO=%,d TC0=%02X%02X ports=%02X/%02X/%02X/%02X\n"
                        + "AUDDIAG KONw=%,d KOFFw=%,d DIRw=%,d FLGw=%,d MVOL=%02X/%02X NON=%02X PMON=%02X EON=%02X\n"
                        + "VOICE %s\nSTARTSNAP %s\nAUDIOCHAIN events=%d%s %s\nBEEPSTATE %s\nBEEPTRACE events=%d%s %s\n"
                        + "ENTRY %04X: %s\nSPCWAIT ECpc=%s addr=%s val=%02X CPUIN=%02X/%02X/%02X/%02X OUT=%02X/%02X/%02X/%02X\n"
                        + "SPCCMP hits=%,d PC=%s addr=%s Y=%02X mem=%02X PSW=%02X Z=%d C=%d\n"
                        + "TRACE %s calls=%,d tcall=%,d brk=%,d vec=%s",
                isRunning() ? "RUN" : (stopped ? "STOP" : "WAIT"), startPc, pc, a, x, y, sp, psw,
                lastOpcode < 0 ? 0 : lastOpcode, instructions, cycles, unsupportedOps,
                active, dsp[0x5D] & 0xFF, dsp[0x4C] & 0xFF, dsp[0x5C] & 0xFF, dsp[0x6C] & 0xFF, dspWrites, lastDspReg < 0 ? "-" : String.format(Locale.US, "%02X=%02X", lastDspReg, lastDspValue),
                pcmCount / 2, pcmProduced, pcmDropped, uploadIoWrites, ram[0xFFDF] & 0xFF, ram[0xFFDE] & 0xFF,
                apuOut[0], apuOut[1], apuOut[2], apuOut[3], konWrites, koffWrites, dirWrites, flgWrites,
                dsp[0x0C] & 0xFF, dsp[0x1C] & 0xFF, dsp[0x3D] & 0xFF, dsp[0x2D] & 0xFF, dsp[0x4D] & 0xFF, voiceDiagString(), audioStartSnapshotString(),
                audioChainEvents, audioChainEvents >= AUDIO_CHAIN_MAX_EVENTS ? "(CAP)" : "", audioChain.length() == 0 ? "waiting" : audioChain.toString(), beepVoiceStateString(),
                dspBeepEvents, dspBeepEvents >= DSP_BEEP_MAX_EVENTS ? "(CAP)" : "", dspBeepTrace.length() == 0 ? "waiting" : dspBeepTrace.toString(),
                startPc, entryBytesString(), lastMovYAbsPc < 0 ? "--" : String.format(Locale.US, "%04X", lastMovYAbsPc),
                lastMovYAbsAddr < 0 ? "----" : String.format(Locale.US, "%04X", lastMovYAbsAddr), lastMovYAbsValue & 0xFF,
                cpuIn[0] & 0xFF, cpuIn[1] & 0xFF, cpuIn[2] & 0xFF, cpuIn[3] & 0xFF,
                apuOut[0] & 0xFF, apuOut[1] & 0xFF, apuOut[2] & 0xFF, apuOut[3] & 0xFF,
                cmpYAbsHits, lastCmpYAbsPc < 0 ? "--" : String.format(Locale.US, "%04X", lastCmpYAbsPc),
                lastCmpYAbsAddr < 0 ? "----" : String.format(Locale.US, "%04X", lastCmpYAbsAddr),
                lastCmpYAbsY & 0xFF, lastCmpYAbsMem & 0xFF, lastCmpYAbsPsw & 0xFF, (lastCmpYAbsPsw & F_Z) != 0 ? 1 : 0, (lastCmpYAbsPsw & F_C) != 0 ? 1 : 0,
                traceString(), callCount, tcallCount, brkCount, lastVectorAddr < 0 ? "-" : String.format(Locale.US, "%04X->%04X", lastVectorAddr, lastVectorTarget));
    }
    /**
     * Saturates the mixed sample to the signed 16-bit range before it is queued.
     */
    private static int clamp16(int v) { return v < -32768 ? -32768 : (v > 32767 ? 32767 : v); }

    /**
     * Per-voice decoder and envelope state: env is in 0-$7FF, phase is a 12-bit fraction, block
     * holds 16 decoded samples, and blockPos 16 means the block is used up.
     */
    private static final class Voice { boolean active, release; int env, envCounter, phase, brrAddr, loopAddr, blockPos = 16, prev1, prev2, lastOut, currentSample, interpB, interpA; boolean interpPrimed, brrEndPending, brrLoopPending; final int[] block = new int[16]; }

    /**
     * Noise rates in Hz indexed by FLG bits 0-4; index 0 freezes the LFSR, and 32,000 steps it
     * once per sample.
     */
    private static final int[] NOISE_HZ = {0,16,21,25,31,42,50,63,83,100,125,167,200,250,333,400,500,667,800,1000,1300,1600,2000,2700,3200,4000,5300,6400,8000,10700,16000,32000};
}
