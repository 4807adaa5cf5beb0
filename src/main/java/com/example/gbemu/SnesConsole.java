/*
 * Builds the cartridge, PPU, APU, bus and CPU from one ROM image and drives them one frame at a
 * time. runFrameFast splits an instruction budget into two visible slices with an approximate
 * timer IRQ between them, then enters vblank, dispatches NMI when the bus allows it, and runs a
 * shorter vblank slice. A CPU error is copied into lastError, and every later frame refuses to run
 * until reset clears it. Held buttons live in an array that is packed into a bitmask and pushed to
 * the bus on each change, and the diagnostic methods wrap CPU, PPU and bus state text in a
 * RunResult.
 */
package com.example.gbemu;

import java.util.Locale;

/** SNES experimental console facade. */
public final class SnesConsole {
    public static final int AUDIO_SAMPLE_RATE = SnesAPU.SAMPLE_RATE;
    public static final boolean AUDIO_AVAILABLE = true;

    private final SnesCartridge cart;
    private final SnesPPU ppu;
    private final SnesAPU apu;
    private final SnesBus bus;
    private final SnesCPU cpu;
    private final SnesMotionProbe motionProbe = new SnesMotionProbe();
    private final boolean[] buttons = new boolean[SnesInput.COUNT];
    private long totalFrames;
    private String lastError = "";

    /**
     * The construction order follows the dependencies: the bus needs the cartridge, PPU and APU,
     * the CPU needs the bus, and the bus can only be given the CPU for its video probe once the
     * CPU exists.
     */
    public SnesConsole(byte[] rom) {
        cart = new SnesCartridge(rom);
        ppu = new SnesPPU();
        apu = new SnesAPU();
        bus = new SnesBus(cart, ppu, apu);
        cpu = new SnesCPU(bus);
        bus.attachVideoProbeCpu(cpu);
        reset();
    }

    /**
     * Clearing lastError here is the only way to let runFrameFast run again after a failure, and
     * updateJoypad pushes the currently held buttons to the bus after its reset.
     */
    public void reset() {
        ppu.reset();
        apu.reset();
        bus.reset();
        cpu.reset();
        totalFrames = 0;
        motionProbe.reset();
        lastError = "";
        updateJoypad();
        ppu.renderFrame();
    }

    public boolean runFrameFast(int instructionBudget) {
        return runFrameFast(instructionBudget, true);
    }

    public boolean runFrameFast(int instructionBudget, boolean renderVideo) {
        // Once an error is latched, the frame returns false at once without running the CPU.
        if (!lastError.isEmpty()) return false;
        long beforeInstr = cpu.getInstructions();
        long beforeIdle = cpu.getIdleYields();
        bus.beginVideoProbeFrame(totalFrames + 1L);
        apu.beginCpuVideoFrame();
        bus.setVblank(false);
        ppu.beginVisibleFrame(renderVideo);
        // Worked example: a budget of 1,000,000 gives active 42000, a first slice of 28000, a
        // second of 14000 and a vblank slice of max(2500, 5250) = 5250. A budget of 0 gives slices
        // of 1, 1 and 2500.
        int active = Math.max(1, Math.min(instructionBudget, 42000));
        int first = Math.max(1, active * 2 / 3);
        cpu.run(first);
        captureCpuError();
        if (!lastError.isEmpty()) return false;

        /* Approximate timer IRQ, raised between the two visible-frame slices. */
        if (bus.latchApproxTimerIrq()) cpu.irq();

        cpu.run(Math.max(1, active - first));
        captureCpuError();
        if (!lastError.isEmpty()) return false;

        ppu.finishVisibleFrame();
        // The counters are taken before vblank so that the probe can split the instructions and
        // idle yields into the visible part and the vblank part.
        long activeInstructions = cpu.getInstructions() - beforeInstr;
        long activeIdle = cpu.getIdleYields() - beforeIdle;
        // The next PC is recorded before any NMI is dispatched, so it shows where the visible
        // frame left the CPU.
        int beforeNmiPc = cpu.diagnosticNextPc();
        ppu.beginVblank();
        bus.setVblank(true);
        boolean dispatchNmi = bus.nmiEnabled();
        if (dispatchNmi) cpu.nmi();
        cpu.run(Math.max(2500, active / 8));
        captureCpuError();
        // The frame is counted even when the vblank slice has just produced an error; the error is
        // then reported through the return value.
        totalFrames++;
        bus.endVideoProbeFrame(dispatchNmi);
        bus.sampleVideoProbeCpu(cpu, activeInstructions,
                cpu.getInstructions() - beforeInstr - activeInstructions,
                activeIdle, cpu.getIdleYields() - beforeIdle - activeIdle,
                beforeNmiPc);
        motionProbe.afterFrame(bus, ppu, totalFrames);
        return lastError.isEmpty();
    }

    /**
     * If an error was already latched, runFrameFast runs nothing and the delta is 0.
     */
    public RunResult runFrame(int budget) {
        long before = cpu.getInstructions();
        boolean ok = runFrameFast(budget);
        return snapshotDiagnostic(ok, cpu.getInstructions() - before);
    }

    /** Runs 60 frames, rendering video only on the last one. */
    public RunResult runApproxSecond() {
        long before = cpu.getInstructions();
        boolean ok = true;
        // Each budget of 1,000,000 is clamped to 42000 inside runFrameFast, and the loop stops at
        // the first failed frame.
        for (int i = 0; i < 60 && ok; i++) ok = runFrameFast(1000000, i == 59);
        return snapshotDiagnostic(ok, cpu.getInstructions() - before);
    }

    /**
     * Runs a diagnostic loop. The PPU is rendered only once when the budget
     * is exhausted, not scanline by scanline.
     */
    public RunResult runTestBudget(long budget) {
        // Worked example: a budget of 8,000,000 gives 100,000 instructions, run as two chunks of
        // 50,000. Any budget below 80 still runs 1. No frame, vblank or NMI is simulated, so
        // totalFrames does not change.
        long left = Math.max(1, budget / 80);
        boolean ok = true;
        while (left > 0 && ok) {
            int n = (int) Math.min(50000, left);
            cpu.run(n);
            left -= n;
            captureCpuError();
            ok = lastError.isEmpty();
            // Stops early once the CPU reports that it is waiting or stopped.
            if (cpu.isWaiting() || cpu.isStopped()) break;
        }
        ppu.renderFrame();
        // Passes -1 so that no per-step instruction count is printed.
        return snapshotDiagnostic(ok, -1L);
    }

    /**
     * Only copies a non-empty CPU error and never clears lastError, so the first stop reason stays
     * until the CPU reports another one.
     */
    private void captureCpuError() {
        if (!cpu.getLastError().isEmpty()) lastError = cpu.getLastError();
    }

    public int[] copyFrame() { return ppu.copyFrame(); }
    public void copyFrameInto(int[] dst) { ppu.copyFrameInto(dst); }
    public long getTotalFrames() { return totalFrames; }
    public String getLastError() { return lastError; }

    /**
     * Out-of-range indices are ignored, and each change is pushed to the bus straight away.
     */
    public void setButton(int index, boolean down) {
        if (index < 0 || index >= buttons.length) return;
        buttons[index] = down;
        updateJoypad();
    }

    /**
     * The bit order here is independent of the SnesInput index order; for example, holding B and
     * RIGHT gives 0x0001 | 0x0080 = 0x0081.
     */
    private void updateJoypad() {
        int bits = 0;
        if (buttons[SnesInput.BTN_B]) bits |= 0x0001;
        if (buttons[SnesInput.BTN_Y]) bits |= 0x0002;
        if (buttons[SnesInput.BTN_SELECT]) bits |= 0x0004;
        if (buttons[SnesInput.BTN_START]) bits |= 0x0008;
        if (buttons[SnesInput.BTN_UP]) bits |= 0x0010;
        if (buttons[SnesInput.BTN_DOWN]) bits |= 0x0020;
        if (buttons[SnesInput.BTN_LEFT]) bits |= 0x0040;
        if (buttons[SnesInput.BTN_RIGHT]) bits |= 0x0080;
        if (buttons[SnesInput.BTN_A]) bits |= 0x0100;
        if (buttons[SnesInput.BTN_X]) bits |= 0x0200;
        if (buttons[SnesInput.BTN_L]) bits |= 0x0400;
        if (buttons[SnesInput.BTN_R]) bits |= 0x0800;
        bus.setButtons(bits);
    }

    public String cartridgeInfo() { return cart.info() + "\n\n" + cpu.state(); }

    public RunResult snapshotDiagnostic(boolean frameOk) {
        return snapshotDiagnostic(frameOk, -1L);
    }

    /**
     * A negative delta leaves out the instruction line. Locale.US keeps the grouping stable; for
     * example, 28000 prints as 28,000.
     */
    private RunResult snapshotDiagnostic(boolean frameOk, long instructionDelta) {
        StringBuilder b = new StringBuilder();
        b.append(frameOk ? "Execution completed." : "Execution stopped.")
         .append("\nFrames: ").append(totalFrames);
        if (instructionDelta >= 0L) {
            b.append("   Instructions in this step: ")
             .append(String.format(Locale.US, "%,d", instructionDelta));
        }
        b.append("\n").append(cpu.state()).append("\n")
         .append(ppu.debugState()).append("\n").append(bus.debugState());
        if (!lastError.isEmpty()) b.append("\n\nSTOP: ").append(lastError);
        return new RunResult(frameOk, b.toString());
    }

    /**
     * Concatenates the full CPU, PPU and bus state with every CPU wait trace and the motion, video
     * and bus probe reports, one section after another.
     */
    public String liveDiagnostic() {
        return cpu.state() + "\n" + ppu.debugState() + "\n" + bus.debugState()
                + "\n" + cpu.apuCmpWaitTrace() + "\n" + cpu.zombiesWaitTrace()
                + "\n" + cpu.marioKartWaitTrace() + "\n" + cpu.marioKartReadTrace()
                + "\n" + motionProbe.report()
                + "\n" + bus.videoProbeReport() + "\n" + ppu.videoCaptureReport()
                + "\n" + cpu.blackScreenCpuTrace()
                + "\n" + bus.ssf2WaitReport();
    }

    public void clearAudioPcm() { apu.clearPcm(); }

    /**
     * Both calls only forward to the APU; the return value comes straight from it.
     */
    public int renderAudioPcm(short[] dst, int maxSamplesPerChannel) {
        return apu.renderPcmBlock(dst, maxSamplesPerChannel);
    }

    public int drainAudioPcm(short[] dst, int maxSamplesPerChannel) {
        return apu.drainPcm(dst, maxSamplesPerChannel);
    }

    public static String internalDiagnostics() {
        return "SNES KING v2.10 SSF2 FLAG1860 DIAGNOSTIC | Core v1.0.9 APUIO Runtime Bridge Alpha (v1.0.8 timer + v1.0.6 audio base)\n"
                + "✓ .sfc/.smc + 512-byte copier header\n"
                + "✓ LoROM/HiROM + basic SRAM\n"
                + "✓ 128 KiB WRAM + MMIO\n"
                + "✓ 65C816 Reset/NMI + all 256 opcode values (early semantics)\n"
                + "✓ deterministic CPU wait loops skip ahead to the next event\n"
                + "✓ DMA to PPU registers + VMAIN address remapping\n"
                + "✓ BG1-BG4, PPU modes 0-6 (basic) + 8/16 px tiles\n"
                + "✓ Main/Sub-Screen + Color Math + Fixed Color\n"
                + "✓ basic windowing (BG/OBJ/Color Window)\n"
                + "✓ corrected BG scroll latches\n"
                + "✓ OBJ/sprites (basic)\n"
                + "✓ serial joypad + corrected JOY1 auto-read bit order\n"
                + "✓ SPC700 IPL multi-block upload + real 64 KiB APU RAM mirroring\n"
                + "✓ WRAM data port $2180-$2183\n"
                + "✓ $4212/HVBJOY with approximated HBlank bit for polling loops\n"
                + "✓ $4200/$4207-$420A/$4211 H/V timer IRQ + TIMEUP (frame-level alpha approximation)\n"
                + "✓ protected runtime APUIO feedback from the running SPC700 after IPL upload\n"
                + "✓ experimental SPC700 instruction set + S-SMP timers + APUIO\n"
                + "✓ experimental S-DSP: 8 voices, BRR, pitch, basic ADSR/GAIN, PCM 32 kHz\n"
                + "— Echo/FIR, Gaussian interpolation, and full DSP cycle accuracy are still incomplete\n"
                + "— Mode 7, scanline-accurate HDMA, and exact cycle timings are planned for later";
    }

    /**
     * frameOk is the success flag passed to snapshotDiagnostic.
     */
    public static final class RunResult {
        /**
         * Immutable pair of the success flag and the report text.
         */
        private final boolean frameOk;
        private final String text;
        RunResult(boolean frameOk, String text) { this.frameOk = frameOk; this.text = text; }
        public boolean frameOk() { return frameOk; }
        public String text() { return text; }
    }
}
