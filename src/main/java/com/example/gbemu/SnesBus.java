/*
 * Routes every 24-bit CPU address to WRAM, the PPU, the APU ports, joypad serial and auto-read,
 * the $42xx/$43xx CPU registers with DMA, a DSP1 high-level emulation on one HiROM cart type, SRAM
 * or ROM, with read8 and write8 as the single dispatch points that read16, read24, write16 and DMA
 * all go through. APU port traffic first runs a high-level IPL upload handshake in apuToCpu, then
 * hands off to the SPC program started by startUploadedProgram, running short SPC slices on port
 * reads and writes. stateEpoch counts side effects so callers can tell whether bus-visible state
 * changed. setVblank latches NMI and the auto-joypad value that setButtons feeds through
 * pendingJoyBits, and the diagnostic probes only observe this flow.
 */
package com.example.gbemu;

import java.util.Arrays;
import java.util.Locale;

/**
 * SNES bus and I/O.
 *
 * Implements WRAM, the APU ports, a minimal VBlank/HVBJOY response,
 * joypad 1 through $4218/$4219, register DMA through $420B and the internal CPU registers.
 */
public final class SnesBus {
    /** Built-in diagnostic switch: never for normal emulation. */
    private static final boolean TRACE_CLEAN = false;
    /** The APUIO01 trace is disabled. */
    private static final boolean TRACE_APUIO01 = false;

    private final SnesCartridge cart;
    private final SnesPPU ppu;
    private final SnesAPU apu;
    private final SnesVideoProbe videoProbe = new SnesVideoProbe();
    /**
     * CPU used only to tag probe events with the next PC; probePc returns -1 while it is unset.
     */
    private SnesCPU probeCpu;
    private final SnesSsf2WaitProbe ssf2WaitProbe;

    /**
     * 128 KiB covering banks $7E-$7F; the low I/O banks mirror only the first 8 KiB of it.
     */
    private final byte[] wram = new byte[0x20000];
    /**
     * Indexed by the full 16-bit offset, but only $4200-$43FF are stored here, through
     * writeCpuReg.
     */
    private final byte[] regs = new byte[0x10000];
    /**
     * Eight DMA channels of 16 bytes each, indexed as channel * 16 + the low nibble of the $43xN
     * address.
     */
    private final byte[] dma = new byte[0x80];

    /**
     * Latest byte the CPU wrote to each APU port; the upload state machine reads ports 1-3 from
     * here when port 0 is written.
     */
    private final int[] cpuToApu = new int[4];
    /**
     * High-level replies the CPU reads during the handshake, starting at the $AA/$BB ready
     * signature that reset and IPL re-entry restore.
     */
    private final int[] apuToCpu = {0xaa, 0xbb, 0x00, 0x00};

    /**
     * Handshake phases: READY waits for $CC on port 0, WAIT_DATA0 waits for token 0, TRANSFER
     * counts tokens, FINAL_ACK follows a start command, RUNTIME follows the first port-0 read
     * after the SPC program runs.
     */
    private static final int APU_READY = 0;
    private static final int APU_WAIT_DATA0 = 1;
    private static final int APU_TRANSFER = 2;
    private static final int APU_FINAL_ACK = 3;
    private static final int APU_RUNTIME = 4;

    private int apuPhase = APU_READY;
    private int apuExpectedToken;
    private int apuUploadAddr;
    private int apuPendingStart;
    /**
     * Set once startUploadedProgram has been called; only reset clears it, IPL re-entry leaves it
     * set.
     */
    private boolean apuShadowStarted;
    private long apuWord16Writes;
    private long apuShadowStarts;
    /**
     * Bytes uploaded since the last shadow start; startShadowProgramNow skips a restart while this
     * is zero.
     */
    private long apuBytesSinceShadowStart;
    private long apuBoots;
    private long apuBlocks;
    private long apuWrites;
    private long apuReads;
    private long apuRuntimeSlices;
    private long apuRuntimeReads;
    private long apuIplReentries;
    /**
     * Per-port readback hold: after a runtime port-0 write, reads return the SPC value sampled at
     * the write until the SPC changes that port or reads port 0.
     */
    private final boolean[] apuShadowPending = new boolean[4];
    private final int[] apuSpcAtWrite = new int[4];
    private long apu0SpcReadCountAtWrite;

    /**
     * Bumped on every write and on reads with side effects; getStateEpoch folds it with the
     * open-bus byte.
     */
    private long stateEpoch;
    private long dsp1DataWrites;
    private long dsp1DataReads;
    private long dsp1StatusReads;
    private int dsp1LastRead;
    private int dsp1LastWrite;
    private final Dsp1Hle dsp1 = new Dsp1Hle();
    private final StringBuilder dsp1Trace = new StringBuilder();
    private final StringBuilder mkChainTrace = new StringBuilder();
    private long mkChainSeq;

    private final StringBuilder apuHandoffTrace = new StringBuilder();
    private int apuHandoffEvents;
    private int lastApuWritePort = -1;
    private int lastApuReadPort = -1;

    /**
     * Ring buffer of 64 entries indexed by apu01TraceSeq masked with 63.
     */
    private final String[] apu01Trace = new String[64];
    private long apu01TraceSeq;

    private final String[] apu3Trace = new String[64];
    private int apu3TraceCount;
    private int apu3TracePos;
    private long apu3Writes;
    private long apu3Reads;

    /**
     * Fills a 64-entry ring, overwriting the oldest entry once apu3TraceCount reaches the array
     * length.
     */
    private void traceApu3(String s) {
        apu3Trace[apu3TracePos] = s;
        apu3TracePos = (apu3TracePos + 1) % apu3Trace.length;
        if (apu3TraceCount < apu3Trace.length) {
            apu3TraceCount++;
        }
    }

    private String apu3TraceText() {
        if (apu3TraceCount == 0) {
            return "APU3TRACE waiting";
        }
        StringBuilder sb = new StringBuilder("APU3TRACE ");
        // Index of the oldest entry: with pos 3 and count 3 it is 0; once full with pos 5 it is (5
        // - 64 + 64) % 64 = 5.
        int start = (apu3TracePos - apu3TraceCount + apu3Trace.length) % apu3Trace.length;
        for (int i = 0; i < apu3TraceCount; i++) {
            if (i > 0) {
                sb.append(" | ");
            }
            sb.append(apu3Trace[(start + i) % apu3Trace.length]);
        }
        return sb.toString();
    }

    /** The host's current raw 12-bit button bits. */
    private volatile int joyBits;
    /**
     * Bits pressed since the last auto-joypad latch, so a press released before VBlank still
     * reaches $4218/$4219.
     */
    private volatile int pendingJoyBits;
    /**
     * 17-bit WRAM address used by the $2180-$2183 port; reads and writes of $2180 advance it and
     * wrap from $1FFFF to 0.
     */
    private int wramPortAddr;
    /**
     * Position of the next $4016 serial bit; stops counting at 31.
     */
    private int joyShift;
    private boolean joyStrobe;
    private int autoJoy1;
    /**
     * Approximate dot position 0..340 that only $4212 reads advance; values from 274 count as
     * HBlank.
     */
    private int hblankPhase;
    private long autoJoyLatches;
    private boolean nmiLatch;
    private boolean vblank;
    private long joy4200Writes;
    private long joy4219Reads;
    private long joy4218Reads;
    private long joy4016Writes;
    private long joy4016Reads;
    private long joyChanges;
    private long joySetCalls;
    /**
     * Last byte read or written on the bus; $4211 fills its low seven bits from it and
     * getStateEpoch mixes it in.
     */
    private int openBus;

    /** Diagnostic value: the bit last read from $4016. */
    private int joyLastSerial;
    /** Diagnostic buffer of the latest joypad events. */
    private final StringBuilder joyTrace = new StringBuilder();
    private long joyTraceSeq;

    // -- Timer/IRQ ---------------------------------------------------------
    /** IRQ latch, cleared by reading $4211. */
    private boolean irqLatch;
    private long irqReads;
    private long irqEvents;

    public void attachVideoProbeCpu(SnesCPU cpu) {
        this.probeCpu = cpu;
    }

    private int probePc() {
        // Returns -1 when no CPU is attached, so probe events still get a PC field.
        return probeCpu == null ? -1 : probeCpu.diagnosticNextPc();
    }

    /** Begins the per-frame video/DMA diagnostic profile. */
    public void beginVideoProbeFrame(long frame) {
        videoProbe.beginFrame(frame);
        ssf2WaitProbe.frameBegin(frame);
    }

    /** Closes this frame's video diagnostic profile. */
    public void endVideoProbeFrame(boolean framePublished) {
        videoProbe.endFrame(framePublished);
        if (probeCpu != null) {
            ssf2WaitProbe.sampleEndOfFrame(this, probeCpu, videoProbe.isForcedBlank());
        }
    }

    /** Hands CPU samples to the video diagnostics. */
    public void sampleVideoProbeCpu(SnesCPU cpu, long activeInstructions, long vblankInstructions,
                                    long activeIdle, long vblankIdle,
                                    int pcAtNmi) {
        videoProbe.sampleCpu(cpu, this, activeInstructions, vblankInstructions,
                activeIdle, vblankIdle, pcAtNmi);
    }

    public int diagnosticPeek8(int address) {
        // Same bank/offset split as read8, but without touching counters, ports or openBus.
        int a=address&0xFFFFFF, bank=(a>>>16)&0xFF, off=a&0xFFFF;
        if(bank==0x7E||bank==0x7F) return wram[((bank-0x7E)<<16)|off]&0xFF;
        // Low banks mirror the first 8 KiB of WRAM, as in read8.
        if(lowIoBank(bank)&&off<0x2000)return wram[off&0x1FFF]&0xFF;
        // $2000-$5FFF holds registers whose reads have side effects, so -1 is returned instead of
        // calling them.
        if(lowIoBank(bank)&&off>=0x2000&&off<0x6000)return -1;
        // DSP1 reads pop data or count status reads, so they are skipped as well.
        if(dsp1StatusAddress(bank,off)||dsp1DataAddress(bank,off))return -1;
        if(cart.isSramAddress(bank,off))return cart.readSram(bank,off);
        return cart.readRom(bank,off);
    }

    /** Compact video report for the emulator's diagnostic text. */
    public String videoProbeReport() {
        return videoProbe.report();
    }

    /** Report of the SSF2 wait probe. */
    public String ssf2WaitReport() {
        return ssf2WaitProbe.report();
    }

    /** Passes executed instructions on to the SSF2 wait probe. */
    void ssf2ObserveInstruction(int pc, int opcode, int a, int p, int db) {
        ssf2WaitProbe.instruction(pc, opcode, a, p, db);
    }

    /** Passes IRQ events on to the SSF2 wait probe. */
    void ssf2ObserveIrq(int fromPc, int status, boolean masked) {
        ssf2WaitProbe.irq(fromPc, status, masked);
    }

    int diagnosticNmitimen() {
        return nmitimen;
    }

    long diagnosticIrqReadCount() {
        return irqReads;
    }

    long diagnosticHvbReadCount() {
        return hvbjoyReads;
    }

    private long hvbjoyReads;
    /**
     * Last value written to $4200: bit 0 enables auto-joypad, bits 4-5 select the timer IRQ mode,
     * bit 7 enables NMI.
     */
    private int nmitimen;

    /**
     * Does not call reset; apuToCpu starts at $AA/$BB here, but the $4207-$420A timer defaults are
     * only set by reset.
     */
    public SnesBus(SnesCartridge cart, SnesPPU ppu, SnesAPU apu) {
        this.cart = cart;
        this.ppu = ppu;
        this.apu = apu;
        this.ssf2WaitProbe = new SnesSsf2WaitProbe(cart.getTitle());
    }

    /**
     * Returns every counter, buffer, latch and the APU handshake to power-on state and resets the
     * DSP1 emulation and both probes.
     */
    public void reset() {
        videoProbe.reset();
        ssf2WaitProbe.reset();
        Arrays.fill(wram, (byte)0); Arrays.fill(regs,(byte)0); Arrays.fill(dma,(byte)0);
        Arrays.fill(cpuToApu,0); apuToCpu[0]=0xaa; apuToCpu[1]=0xbb; apuToCpu[2]=0; apuToCpu[3]=0;
        apuPhase=APU_READY; apuExpectedToken=0; apuUploadAddr=0; apuPendingStart=0; apuShadowStarted=false;
        apuWord16Writes=0; apuShadowStarts=0; apuBytesSinceShadowStart=0; apuBoots=0; apuBlocks=0; apuWrites=0; apuReads=0;
        apuRuntimeSlices=0; apuRuntimeReads=0; apuIplReentries=0;
        Arrays.fill(apuShadowPending,false); Arrays.fill(apuSpcAtWrite,0); apu0SpcReadCountAtWrite=0;
        apuHandoffTrace.setLength(0); apuHandoffEvents=0; lastApuWritePort=-1; lastApuReadPort=-1;
        Arrays.fill(apu01Trace,null); apu01TraceSeq=0;
        apu3TraceCount=0; apu3TracePos=0; apu3Writes=0; apu3Reads=0;
        wramPortAddr=0; joyShift=0; joyBits=0; autoJoy1=0; pendingJoyBits=0; autoJoyLatches=0;
        nmiLatch=false; vblank=false; joyStrobe=false;
        joy4200Writes=0; joy4219Reads=0; joy4218Reads=0; joy4016Writes=0; joy4016Reads=0; joyChanges=0; joySetCalls=0;
        joyLastSerial=0; joyLast4200=0; joyLast4219=0; joyLast4218=0; joyLastNonZero=0; joyTrace.setLength(0); joyTraceSeq=0;
        irqLatch=false; irqReads=0; irqEvents=0;
        hblankPhase=0;
        hvbjoyReads=0; openBus=0; nmitimen=0;
        // Sets H and V timers to $1FF: hTimer = $FF | (1 << 8) = 511, above both 340 and the
        // largest V, so latchApproxTimerIrq cannot fire before a program sets them.
        regs[0x4207]=(byte)0xff; regs[0x4208]=(byte)0x01;
        regs[0x4209]=(byte)0xff; regs[0x420a]=(byte)0x01;
        stateEpoch=0; dsp1DataWrites=0; dsp1DataReads=0; dsp1StatusReads=0; dsp1LastRead=0; dsp1LastWrite=0; dsp1.reset(); dsp1Trace.setLength(0); mkChainTrace.setLength(0); mkChainSeq=0;
    }

    private boolean lowIoBank(int bank) {
        // Banks $00-$3F and $80-$BF, where WRAM mirror and I/O registers appear below $8000.
        return bank <= 0x3F || (bank >= 0x80 && bank <= 0xBF);
    }

    private boolean dsp1Bank(int bank) {
        // The bank is masked to 8 bits first; DSP1 answers in banks $00-$0F and $80-$8F.
        bank &= 0xff;
        return bank <= 0x0F || (bank >= 0x80 && bank <= 0x8F);
    }

    private boolean dsp1DataAddress(int bank, int off) {
        // DSP1 data sits at $6000-$6FFF only on a HiROM cart whose cart type is 5.
        return cart.getMapping() == SnesCartridge.Mapping.HIROM
                && cart.getCartType() == 5
                && dsp1Bank(bank) && off >= 0x6000 && off <= 0x6FFF;
    }

    private boolean dsp1StatusAddress(int bank, int off) {
        // DSP1 status shares the banks and cart test with the data address but uses $7000-$7FFF.
        return cart.getMapping() == SnesCartridge.Mapping.HIROM
                && cart.getCartType() == 5
                && dsp1Bank(bank) && off >= 0x7000 && off <= 0x7FFF;
    }

    private void traceDsp1(String event) {
        // Drops the first 300 characters once the text passes 900, keeping the trace short at the
        // cost of cutting an entry in half.
        if (dsp1Trace.length() > 900) {
            dsp1Trace.delete(0, Math.min(300, dsp1Trace.length()));
        }
        if (dsp1Trace.length() != 0) {
            dsp1Trace.append(" | ");
        }
        dsp1Trace.append(event);
    }

    private void traceMkChain(String event) {
    }

    /**
     * Checks ranges in a fixed order: WRAM banks, low mirror, B-bus $21xx, $4016/$4017,
     * $4200-$43FF, DSP1, SRAM, then ROM; every result is also stored in openBus.
     */
    public int read8(int address) {
        int a = address & 0x00ffffff;
        int bank = (a >>> 16) & 0xff;
        int off = a & 0xffff;
        int value;

        if (bank == 0x7E || bank == 0x7F) {
            value = wram[((bank - 0x7E) << 16) | off] & 0xff;
        } else if (lowIoBank(bank) && off < 0x2000) {
            value = wram[off & 0x1fff] & 0xff;
        } else if (lowIoBank(bank) && off >= 0x2100 && off <= 0x21ff) {
            if (off >= 0x2140 && off <= 0x217f) {
                // The 64-byte window mirrors the four ports: $2145 gives port 1.
                int port = (off - 0x2140) & 3;
                // An IPL re-entry is detected first; only after that may a read count as a
                // runtime reply.
                syncApuIplReentry();
                apuReads++;
                lastApuReadPort = port;
                int phaseBefore = apuPhase;
                // Decided before the slice so this read follows the phase it started in.
                boolean runtimeReply = useRuntimeApuReply(port);
                int hleBefore = apuToCpu[port] & 0xff;
                // Sampled only for the handoff trace; -1 means no SPC program has been started.
                int spcBefore = apuShadowStarted ? apu.cpuReadPort(port) & 0xff : -1;
                // Readback branch: used after a runtime port-0 write has left this port pending.
                if (apuPhase == APU_RUNTIME && apuShadowStarted && apu.isRunning() && apuShadowPending[port]) {
                    boolean oldPending = apuShadowPending[port];
                    final int spc;
                    final int after;
                    // Sample, slice and re-sample are done under the apu lock so nothing else
                    // holding that lock can run the SPC in between.
                    synchronized (apu) {
                        spc = apu.cpuReadPort(port) & 0xff;
                        apu.runPortSlice();
                        after = apu.cpuReadPort(port) & 0xff;
                    }
                    apuRuntimeSlices++;
                    // A slice that re-entered the IPL returns the restored $AA/$BB reply instead
                    // of the SPC port value.
                    if (syncApuIplReentry()) {
                        value = apuToCpu[port] & 0xff;
                    } else {
                        // The hold ends when the SPC has changed the value since the write or, for
                        // port 0, has read port 0 since then.
                        if (after != apuSpcAtWrite[port] || (port == 0 && apu.cpuPortReadCount(0) != apu0SpcReadCountAtWrite)) {
                            apuShadowPending[port] = false;
                        }
                        // Example: CPU writes $05 to port 0 while the SPC shows $04; reads return
                        // $04 until the SPC writes a new value or reads port 0.
                        value = apuShadowPending[port] ? (apuSpcAtWrite[port] & 0xff) : after;
                        if (!apuShadowPending[port]) apuRuntimeReads++;
                        // A change of port value or of the pending flag counts as a state change.
                        if (after != spc || oldPending != apuShadowPending[port]) stateEpoch++;
                    }
                } else if (runtimeReply) {
                    // Reads that are not readbacks let the SPC run on for one port slice.
                    final int before;
                    final int after;
                    synchronized (apu) {
                        // All four ports are packed into one int so a single comparison detects
                        // any change made by the slice.
                        before = (apu.cpuReadPort(0) & 0xff) | ((apu.cpuReadPort(1) & 0xff) << 8)
                                | ((apu.cpuReadPort(2) & 0xff) << 16) | ((apu.cpuReadPort(3) & 0xff) << 24);
                        apu.runPortSlice();
                        value = apu.cpuReadPort(port);
                        after = (apu.cpuReadPort(0) & 0xff) | ((apu.cpuReadPort(1) & 0xff) << 8)
                                | ((apu.cpuReadPort(2) & 0xff) << 16) | ((apu.cpuReadPort(3) & 0xff) << 24);
                    }
                    apuRuntimeReads++;
                    apuRuntimeSlices++;
                    // An IPL re-entry during the slice overrides the SPC value with the reset
                    // reply.
                    if (syncApuIplReentry()) value = apuToCpu[port] & 0xff;
                    // Only a change of the port values counts as a state change.
                    if (after != before) stateEpoch++;
                } else {
                    // During upload the CPU sees only the high-level echoes held in apuToCpu.
                    value = apuToCpu[port] & 0xff;
                    // The first port-0 read in FINAL_ACK with a running SPC program completes the
                    // handoff to RUNTIME and counts as a boot.
                    if (port == 0 && apuPhase == APU_FINAL_ACK && apuShadowStarted && apu.isRunning()) {
                        apuPhase = APU_RUNTIME;
                        Arrays.fill(apuShadowPending,false);
                        apuBoots++;
                        stateEpoch++;
                    }
                }
                // Traces reads around the handoff, at most 64 events.
                if ((phaseBefore == APU_FINAL_ACK || apuPhase == APU_RUNTIME) && apuHandoffEvents < 64) {
                    traceApuHandoff(String.format(Locale.US,
                        "R%d %s p%d H=%02X S=%s ->%02X %s",
                        apuHandoffEvents + 1, apuPhaseName(phaseBefore), port,
                        hleBefore, spcBefore < 0 ? "--" : String.format(Locale.US, "%02X", spcBefore),
                        value & 0xff, apuPhaseName(apuPhase)));
                }
            } else if (off == 0x2180) {
                // The port reads WRAM at the 17-bit address and then advances it.
                value = wram[wramPortAddr & 0x1ffff] & 0xff;
                wramPortAddr = (wramPortAddr + 1) & 0x1ffff;
                stateEpoch++;
            } else if (off == 0x2181) {
                value = wramPortAddr & 0xff;
            } else if (off == 0x2182) {
                value = (wramPortAddr >>> 8) & 0xff;
            } else if (off == 0x2183) {
                // Only bit 16 of the port address exists.
                value = (wramPortAddr >>> 16) & 0x01;
            } else {
                value = ppu.read(off);
                if (off == 0x213f) {
                    // Region 2, the value latchApproxTimerIrq treats as PAL, sets bit 4 of $213F;
                    // any other region clears it.
                    if (cart.getRegion() == 2) value |= 0x10;
                    else value &= ~0x10;
                }
                // Reads of $2138-$213B are counted as state changes.
                if (off >= 0x2138 && off <= 0x213b) stateEpoch++;
            }
        } else if (lowIoBank(bank) && off == 0x4016) {
            // Returns one serial button bit in bit 0, with bits 2-4 set by readJoySerial.
            value = readJoySerial();
            joy4016Reads++;
            joyLastSerial = value & 1;
            stateEpoch++;
        } else if (lowIoBank(bank) && off == 0x4017) {
            value = 0x1d;
        } else if (lowIoBank(bank) && off >= 0x4200 && off <= 0x43ff) {
            value = readCpuReg(off);
        } else if (dsp1StatusAddress(bank, off)) {
            value = dsp1.status();
            dsp1StatusReads++;
            stateEpoch++;
        } else if (dsp1DataAddress(bank, off)) {
            value = dsp1.read() & 0xff;
            dsp1LastRead = value;
            dsp1DataReads++;
            stateEpoch++;
        } else if (cart.isSramAddress(bank, off)) {
            value = cart.readSram(bank, off);
        } else {
            value = cart.readRom(bank, off);
        }
        // Every read path ends here, so open bus always holds the last byte returned.
        openBus = value & 0xff;
        return openBus;
    }

    /** Little-endian 16-bit read. */
    public int read16(int address) {
        // The high byte wraps within the bank: reading $00FFFF takes its high byte from $000000.
        int lo = read8(address);
        int hi = read8((address & 0xff0000) | ((address + 1) & 0xffff));
        return lo | (hi << 8);
    }

    /** Little-endian 24-bit read for the CPU's indirect long modes. */
    public int read24(int address) {
        // The bank byte also wraps inside the bank: $12FFFE reads $12FFFE, $12FFFF and $120000.
        int lo = read16(address);
        int bank = read8((address & 0xff0000) | ((address + 2) & 0xffff));
        return lo | (bank << 16);
    }

    /**
     * Writes matching no branch, such as ROM, only update openBus and stateEpoch.
     */
    public void write8(int address, int value) {
        int a = address & 0x00ffffff;
        int data = value & 0xff;
        stateEpoch++;
        int bank = (a >>> 16) & 0xff;
        int off = a & 0xffff;
        openBus = data;

        if (bank == 0x7E || bank == 0x7F) {
            int wi = ((bank - 0x7E) << 16) | off;
            // Writes to these two WRAM offsets are reported to the SSF2 wait probe with old value,
            // new value and PC before the store.
            if (wi == 0x185E || wi == 0x1860) ssf2WaitProbe.wramWrite(wi, a, wram[wi] & 0xff, data, probePc());
            wram[wi] = (byte)data;
        } else if (lowIoBank(bank) && off < 0x2000) {
            // off is below $2000 here, so the probe sees the same mirrored byte that the store on
            // the next line changes.
            if (off == 0x185E || off == 0x1860) ssf2WaitProbe.wramWrite(off, a, wram[off] & 0xff, data, probePc());
            wram[off & 0x1fff] = (byte)data;
        } else if (lowIoBank(bank) && off >= 0x2140 && off <= 0x217f) {
            writeApuPort((off - 0x2140) & 3, data);
        } else if (lowIoBank(bank) && off == 0x2180) {
            int wi = wramPortAddr & 0x1ffff;
            // WRAM-port writes to the same two offsets are reported too, so all three WRAM write
            // paths feed the probe.
            if (wi == 0x185E || wi == 0x1860) ssf2WaitProbe.wramWrite(wi, a, wram[wi] & 0xff, data, probePc());
            wram[wi] = (byte)data;
            wramPortAddr = (wramPortAddr + 1) & 0x1ffff;
        } else if (lowIoBank(bank) && off == 0x2181) {
            wramPortAddr = (wramPortAddr & 0x1ff00) | data;
        } else if (lowIoBank(bank) && off == 0x2182) {
            wramPortAddr = (wramPortAddr & 0x100ff) | (data << 8);
        } else if (lowIoBank(bank) && off == 0x2183) {
            wramPortAddr = (wramPortAddr & 0x0ffff) | ((data & 0x01) << 16);
        } else if (lowIoBank(bank) && off >= 0x2100 && off <= 0x21ff) {
            if (off == 0x2100) videoProbe.writeInidisp(data, probePc());
            ppu.write(off, data);
        } else if (lowIoBank(bank) && off == 0x4016) {
            joy4016Writes++;
            boolean strobe = (data & 1) != 0;
            // The serial position restarts while strobe is high and again on the high-to-low edge.
            if (joyStrobe && !strobe) {
                joyShift = 0;
            }
            joyStrobe = strobe;
            if (strobe) {
                joyShift = 0;
            }
        } else if (lowIoBank(bank) && off >= 0x4200 && off <= 0x43ff) {
            writeCpuReg(off, data);
        } else if (dsp1DataAddress(bank, off)) {
            // Only the data range is written; status-range writes fall through to the SRAM check
            // below.
            dsp1LastWrite = data & 0xff;
            dsp1.write(data);
            dsp1DataWrites++;
        } else if (cart.isSramAddress(bank, off)) {
            cart.writeSram(bank, off, data);
        }
    }

    /** Little-endian 16-bit write. For $2140, port 1 is written before port 0. */
    public void write16(int address, int value) {
        int a = address & 0x00ffffff;
        int bank = (a >>> 16) & 0xff;
        int off = a & 0xffff;
        // Port 0 drives the upload state machine, which reads cpuToApu[1] for the byte or start
        // flag, so port 1 must already hold the new value.
        if (lowIoBank(bank) && off == 0x2140) {
            apuWord16Writes++;
            write8((a & 0xff0000) | 0x2141, (value >>> 8) & 0xff); // port 1 first
            write8(a, value & 0xff);                              // port 0 last
            return;
        }
        write8(a, value);
        // The second byte wraps within the bank, as in read16.
        write8((a & 0xff0000) | ((off + 1) & 0xffff), value >>> 8);
    }

    /**
     * DMA registers read back from the dma array; every other register is emulated in the switch
     * or read from regs.
     */
    private int readCpuReg(int off) {
        if (off >= 0x4300 && off <= 0x437f) {
            // Example: $4325 gives channel 2, register 5, so index 2 * 16 + 5 = 37.
            return dma[((off >>> 4) & 7) * 16 + (off & 0x0f)] & 0xff;
        }
        switch (off) {
            case 0x4210: {
                // Reading acknowledges NMI: bit 7 reports the latch once and then clears it.
                int v = (nmiLatch ? 0x80 : 0x00) | 0x02; // NMI-Ack + CPU-Rev
                nmiLatch = false;
                stateEpoch++;
                return v;
            }
            case 0x4211: {
                // Bit 7 reports and clears the timer IRQ latch; the other bits come from open bus.
                int v = (irqLatch ? 0x80 : 0x00) | (openBus & 0x7f);
                irqLatch = false;
                irqReads++;
                stateEpoch++;
                return v;
            }
            case 0x4212: {
                // Example: from phase 260 the read reports no HBlank and moves to 292; the next
                // reports HBlank and moves to 324; the next reports HBlank and wraps 356 to 15.
                boolean hblank = hblankPhase >= 274;
                int v = (vblank ? 0x80 : 0x00) | (hblank ? 0x40 : 0x00);
                // Roughly advance the HBlank phase on each read.
                hblankPhase += 32;
                if (hblankPhase >= 341) hblankPhase -= 341;
                hvbjoyReads++;
                stateEpoch++;
                return v;
            }
            case 0x4214: case 0x4215: case 0x4216: case 0x4217:
                return regs[off] & 0xff;
            // Returns the pad value latched at the start of VBlank, not the live buttons.
            case 0x4218:
                {
                    int r = autoJoy1 & 0xff;
                    joy4218Reads++;
                    joyLast4218 = r;
                    return r;
                }
            case 0x4219:
                {
                    int r = (autoJoy1 >>> 8) & 0xff;
                    joy4219Reads++;
                    joyLast4219 = r;
                    return r;
                }
            case 0x421a: case 0x421b:
            // Joypads 2-4 read as no buttons.
            case 0x421c: case 0x421d: case 0x421e: case 0x421f:
                return 0x00;
            default:
                return regs[off] & 0xff;
        }
    }

    private void writeCpuReg(int off, int data) {
        // Stored in regs first so the default case of readCpuReg returns the value written.
        regs[off] = (byte)data;
        if (off >= 0x4300 && off <= 0x437f) {
            dma[((off >>> 4) & 7) * 16 + (off & 0x0f)] = (byte)data;
        } else {
            switch (off) {
                case 0x4200:
                    videoProbe.writeNmitimen(data, probePc());
                    joy4200Writes++;
                    joyLast4200 = data;
                    nmitimen = data;
                    if ((nmitimen & 0x30) == 0) irqLatch = false; // Disabling acknowledges at once.
                    break;
                case 0x420b:
                    runDma(data);
                    break;
                case 0x420c:
                    videoProbe.writeHdmaen(data, probePc());
                    break;
                // Hardware multiplication and division complete at once.
                case 0x4203:
                    // Example: $4202 = $12 and $4203 = $10 give $0120, so $4216 = $20 and $4217 =
                    // $01; this overwrites any division remainder.
                    int mul = (regs[0x4202] & 0xff) * (data & 0xff);
                    regs[0x4216] = (byte)mul;
                    regs[0x4217] = (byte)(mul >>> 8);
                    break;
                case 0x4206: {
                    // Example: dividend $0100 (256) by 3 gives quotient $55 and remainder 1; a
                    // zero divisor gives $FFFF and the dividend as remainder.
                    int dividend = (regs[0x4204] & 0xff) | ((regs[0x4205] & 0xff) << 8);
                    int divisor = data & 0xff;
                    int q = divisor == 0 ? 0xffff : dividend / divisor;
                    int r = divisor == 0 ? dividend : dividend % divisor;
                    regs[0x4214] = (byte)q; regs[0x4215] = (byte)(q >>> 8);
                    regs[0x4216] = (byte)r; regs[0x4217] = (byte)(r >>> 8);
                    break;
                }
            }
        }
    }

    /**
     * A first pass sums the byte counts for the video probe, a count of 0 meaning 65536; the
     * second pass then runs the channels one after another, lowest first.
     */
    private void runDma(int mask) {
        int launched = 0, firstDest = -1, dmaBytes = 0;
        for (int i = 0; i < 8; i++) {
            if ((mask & (1 << i)) != 0) {
                int p = i * 16;
                if (firstDest < 0) firstDest = dma[p + 1] & 0xff;
                int c = ((dma[p + 5] & 0xff) | ((dma[p + 6] & 0xff) << 8));
                dmaBytes += c == 0 ? 0x10000 : c;
                launched |= 1 << i;
            }
        }
        videoProbe.dmaLaunch(launched, firstDest < 0 ? 0 : firstDest, dmaBytes, probePc());
        for (int i = 0; i < 8; i++) if ((mask & (1 << i)) != 0) runDmaChannel(i);
    }

    /**
     * Transfers run at once through read8 and write8, so every B-bus side effect (APU ports, WRAM
     * port, PPU) happens as for CPU accesses.
     */
    private void runDmaChannel(int ch) {
        int p = ch * 16;
        int dmap = dma[p] & 0xff;
        int bbad = dma[p + 1] & 0xff;
        int a1t = (dma[p + 2] & 0xff) | ((dma[p + 3] & 0xff) << 8);
        int a1b = dma[p + 4] & 0xff;
        int count = (dma[p + 5] & 0xff) | ((dma[p + 6] & 0xff) << 8);
        if (count == 0) count = 0x10000;

        // Direction bit 7 clear means A-bus to B-bus.
        boolean toPpu = (dmap & 0x80) == 0;      // A-Bus -> B-Bus
        boolean fixed = (dmap & 0x08) != 0;
        boolean reverse = (dmap & 0x10) != 0;
        int mode = dmap & 7;
        int[] pattern;
        // Offsets added to the B-bus address per unit; mode 1 with $18 alternates $2118, $2119,
        // $2118.
        switch (mode) {
            case 0: pattern = new int[]{0}; break;
            case 1: pattern = new int[]{0,1}; break;
            case 2: case 6: pattern = new int[]{0,0}; break;
            case 3: case 7: pattern = new int[]{0,0,1,1}; break;
            case 4: pattern = new int[]{0,1,2,3}; break;
            case 5: pattern = new int[]{0,1,0,1}; break;
            default: pattern = new int[]{0}; break;
        }

        int addr = a1t;
        for (int i = 0; i < count; i++) {
            int aBus = (a1b << 16) | (addr & 0xffff);
            // The B-bus address wraps inside $21xx: $FF + 1 gives $2100.
            int bb = 0x2100 | ((bbad + pattern[i % pattern.length]) & 0xff);
            if (toPpu) {
                write8(bb, read8(aBus));
            } else {
                write8(aBus, read8(bb));
            }
            // The A-bus address wraps at 16 bits and never changes bank.
            if (!fixed) addr = (reverse ? addr - 1 : addr + 1) & 0xffff;
        }
        // Afterwards the address registers hold the next address and the size reads 0, which a
        // repeated launch takes as 65536.
        dma[p + 2] = (byte)addr;
        dma[p + 3] = (byte)(addr >>> 8);
        dma[p + 5] = 0;
        dma[p + 6] = 0;
    }

    /** Takes over an IPL re-entry reported by the SPC: the port replies
     * go back to $AA/$BB and the upload state machine is reset.
     * Returns true if there was a re-entry. */
    private boolean syncApuIplReentry() {
        if (!apu.consumeIplReentry()) return false;
        apuToCpu[0] = 0xaa;
        apuToCpu[1] = 0xbb;
        apuToCpu[2] = 0;
        apuToCpu[3] = 0;
        apuPhase = APU_READY;
        apuExpectedToken = 0;
        apuUploadAddr = 0;
        apuPendingStart = 0;
        // apuShadowStarted stays set and apuBoots stays nonzero, so READY still counts as runtime
        // and later reads keep running SPC slices.
        apuBytesSinceShadowStart = 0;
        Arrays.fill(apuShadowPending, false);
        apuIplReentries++;
        stateEpoch++;
        return true;
    }

    /**
     * Chooses whether a port access runs the SPC: never before a program is started or while bytes
     * are uploading, only ports 1-3 in FINAL_ACK, and always in RUNTIME or in READY after a boot.
     */
    private boolean useRuntimeApuReply(int port) {
        if (!apuShadowStarted || !apu.isRunning()) return false;
        if (apuPhase == APU_WAIT_DATA0 || apuPhase == APU_TRANSFER) return false;
        if (apuPhase == APU_FINAL_ACK) return port != 0;
        if (apuPhase == APU_RUNTIME) return true;
        if (apuPhase == APU_READY && apuBoots > 0) return true;
        return false;
    }

    private void startShadowProgramNow() {
        // A repeated start command with no bytes uploaded since the last start does not restart
        // the program.
        if (apuShadowStarted && apuBytesSinceShadowStart == 0) return;
        apu.startUploadedProgram(apuPendingStart, cpuToApu, apuToCpu);
        apuShadowStarted = true;
        apuShadowStarts++;
        apuBytesSinceShadowStart = 0;
    }

    /**
     * Order: take over any IPL re-entry, record the byte, trace, forward it to the SPC, then run
     * the handshake, which only port 0 advances.
     */
    private void writeApuPort(int port, int value) {
        port &= 0x03;
        value &= 0xff;
        syncApuIplReentry();
        cpuToApu[port] = value;
        apuWrites++;
        lastApuWritePort = port;
        if ((apuPhase == APU_FINAL_ACK || apuPhase == APU_RUNTIME) && apuHandoffEvents < 64) {
            traceApuHandoff(String.format(Locale.US,
                "W%d %s p%d <-%02X H=%02X S=%02X",
                apuHandoffEvents + 1, apuPhaseName(apuPhase), port, value,
                apuToCpu[port] & 0xff, apuShadowStarted ? (apu.cpuReadPort(port) & 0xff) : 0));
        }
        if (apuShadowStarted) {
            // CPU port writes are passed on to the running SPC in step.
            synchronized (apu) {
                // The readback hold for port 0 is armed before the SPC sees the new value.
                if (apuPhase == APU_RUNTIME && port == 0) {
                    apuSpcAtWrite[0] = apu.cpuReadPort(0) & 0xff;
                    apu0SpcReadCountAtWrite = apu.cpuPortReadCount(0);
                    apuShadowPending[0] = true;
                }
                apu.cpuWritePort(port, value);
                if (useRuntimeApuReply(port)) {
                    apu.runPortWriteSlice();
                    apuRuntimeSlices++;
                    // The slice can trigger an IPL re-entry; the handshake state machine is then
                    // reset.
                    syncApuIplReentry();
                    stateEpoch++;
                    // If the SPC already read port 0 during the write slice, the hold is released
                    // at once.
                    if (apuPhase == APU_RUNTIME && port == 0 && apuShadowPending[0] && apu.cpuPortReadCount(0) != apu0SpcReadCountAtWrite) {
                        apuShadowPending[0] = false;
                    }
                }
            }
        }
        // Ports 1-3 only update cpuToApu; their values are used when port 0 is next written.
        if (port != 0) { return; }

        switch (apuPhase) {
            case APU_READY:
                // Example: ports 2/3 = $00/$02 and nonzero port 1, then $CC gives upload address
                // $0200 and WAIT_DATA0; port 1 zero instead starts the program at that address.
                if (value == 0xcc) {
                    apuToCpu[0] = 0xcc;
                    apuUploadAddr = (cpuToApu[2] & 0xff) | ((cpuToApu[3] & 0xff) << 8);
                    if ((cpuToApu[1] & 0xff) == 0) {
                        apuPendingStart = apuUploadAddr;
                        apuPhase = APU_FINAL_ACK;
                        startShadowProgramNow();
                    } else {
                        apuPhase = APU_WAIT_DATA0;
                    }
                    apuExpectedToken = 0;
                }
                break;

            case APU_WAIT_DATA0:
                apuToCpu[0] = value & 0xff; // echo the acknowledgement
                // Token 0 stores the byte from port 1 at the upload address and then expects token
                // 1.
                if (value == 0x00) {
                    apu.uploadByte(apuUploadAddr++, cpuToApu[1]);
                    apuBytesSinceShadowStart++;
                    apuPhase = APU_TRANSFER;
                    apuExpectedToken = 1;
                }
                break;

            case APU_TRANSFER:
                // Each matching token stores the port-1 byte and advances the expected token,
                // wrapping from $FF to 0.
                if (value == apuExpectedToken) {
                    apu.uploadByte(apuUploadAddr++, cpuToApu[1]);
                    apuBytesSinceShadowStart++;
                    apuToCpu[0] = value & 0xff; // echo the acknowledgement
                    apuExpectedToken = (apuExpectedToken + 1) & 0xff;
                } else {
                    // Token jump: a new block or a start command.
                    apuBlocks++;
                    apuToCpu[0] = value & 0xff; // echo the acknowledgement
                    apuUploadAddr = (cpuToApu[2] & 0xff) | ((cpuToApu[3] & 0xff) << 8);
                    if ((cpuToApu[1] & 0xff) == 0) {
                        apuPendingStart = apuUploadAddr;
                        apuPhase = APU_FINAL_ACK;
                        startShadowProgramNow();
                    } else {
                        apuPhase = APU_WAIT_DATA0;
                        apuExpectedToken = 0;
                    }
                }
                break;

            case APU_FINAL_ACK:
                // A zero acknowledgement returns to READY with the $AA/$BB reply and counts a
                // boot; other values are just echoed.
                if (value == 0x00) {
                    // Upload complete: restore the IPL reply $AA/$BB.
                    apuToCpu[0] = 0xaa; apuToCpu[1] = 0xbb; apuToCpu[2] = 0; apuToCpu[3] = 0;
                    apuPhase = APU_READY;
                    apuBoots++;
                }
                else apuToCpu[0] = value & 0xff; // echo the acknowledgement
                break;

            default:
                // At runtime the port 0 value is echoed back.
                apuToCpu[0] = value & 0xff;
                break;
        }
    }

    private String apuPhaseName(int phase) {
        switch (phase) {
            case APU_READY: return "READY";
            case APU_WAIT_DATA0: return "WAIT0";
            case APU_TRANSFER: return "XFER";
            case APU_FINAL_ACK: return "FINAL";
            default: return "RUN";
        }
    }

    private void traceApuHandoff(String entry) {
        // Stops at 64 entries so the handoff trace cannot grow without bound.
        if (apuHandoffEvents >= 64) return;
        if (apuHandoffTrace.length() > 0) apuHandoffTrace.append(" | ");
        apuHandoffTrace.append(entry);
        apuHandoffEvents++;
    }

    private void traceApu01(String entry) {
        // The long sequence is masked to a slot 0..63, so the oldest entry is overwritten.
        apu01Trace[(int)(apu01TraceSeq++ & 63)] = entry;
    }

    private String apu01TraceText() {
        return "disabled for v1.86 speed test";
    }

    public boolean timerIrqEnabled() { return (nmitimen & 0x30) != 0; }
    /**
     * 9-bit timer: $4207 gives the low byte and bit 0 of $4208 gives bit 8.
     */
    public int hTimer() { return (regs[0x4207] & 0xff) | ((regs[0x4208] & 0x01) << 8); }
    public int vTimer() { return (regs[0x4209] & 0xff) | ((regs[0x420a] & 0x01) << 8); }
    /**
     * Bits 4-5 of $4200: 0 off, 1 H only, 2 V only, 3 both.
     */
    public int irqMode() { return (nmitimen >>> 4) & 0x03; }

    /** Approximation: latches the timer IRQ as soon as the programmed H/V position
     * can be reached within a frame. */
    public boolean latchApproxTimerIrq() {
        // Fires on each call while the programmed position lies inside the frame; the caller
        // chooses when to call.
        int mode = irqMode();
        if (mode == 0) return false;
        int h = hTimer(), v = vTimer();
        boolean pal = cart.getRegion() == 2;
        int maxV = pal ? 311 : 261;
        boolean fire;
        if (mode == 1) fire = h <= 340;
        else fire = v <= maxV && (mode == 2 || h <= 340);
        if (!fire) return false;
        irqLatch = true;
        irqEvents++;
        stateEpoch++;
        return true;
    }

    public boolean irqLatched() { return irqLatch; }

    public String debugState() {
        String phase;
        switch (apuPhase) {
            case APU_READY: phase = "READY"; break;
            case APU_WAIT_DATA0: phase = "WAIT0"; break;
            case APU_TRANSFER: phase = "XFER"; break;
            case APU_FINAL_ACK: phase = "FINAL"; break;
            default: phase = "RUN"; break;
        }
        // The argument list must stay in step with the format specifiers; a missing or mistyped
        // argument makes String.format throw at run time.
        return String.format(Locale.US,
                "BUS APUout=%02X %02X %02X %02X  CPU->APU=%02X %02X %02X %02X\n" +
                "APU-HLE %s blocks=%,d boots=%,d IPLre=%,d R/W=%,d/%,d lastR=%s lastW=%s upload=$%04X shadow=%s starts=%,d newBytes=%,d word16=%,d runtimeR=%,d slices=%,d\n%s\nAPUIO HANDOFF %s\nAPUIO01 RECENT %s\n" +
                "DSP1 BUS SRr=%,d DRr=%,d DRw=%,d lastW=%02X lastR=%02X TRACE %s\n" +
                "JOY=$%04X WRAMPORT=$%05X VBlank=%s HBlank=%s HVBreads=%,d NMI=%s IRQmode=%d H=%03X V=%03X TIMEUP=%s IRQev=%,d IRQrd=%,d SRAM=%dKiB\n" +
                "JOYTRACE live=$%04X pending=$%03X latched=$%04X latchN=%,d lastNZ=$%04X set=%,d chg=%,d 4016R/W=%,d/%,d 4218R=%,d last=%02X 4219R=%,d last=%02X 4200=%02X auto=%s writes=%,d serial=%d\nJOYEV %s\nMKCHAIN %s\n%s\n%s",
                apuToCpu[0], apuToCpu[1], apuToCpu[2], apuToCpu[3],
                cpuToApu[0], cpuToApu[1], cpuToApu[2], cpuToApu[3],
                phase, apuBlocks, apuBoots, apuIplReentries, apuReads, apuWrites, lastApuReadPort < 0 ? "-" : Integer.toString(lastApuReadPort),
                lastApuWritePort >= 0 ? Integer.toString(lastApuWritePort) : "-", apuUploadAddr & 0xffff,
                apuShadowStarted ? "ON" : "OFF", apuShadowStarts, apuBytesSinceShadowStart, apuWord16Writes, apuRuntimeReads, apuRuntimeSlices, apu.debugState(), apuHandoffTrace.length() == 0 ? "waiting" : apuHandoffTrace.toString(), apu01TraceText(),
                dsp1StatusReads, dsp1DataReads, dsp1DataWrites, dsp1LastWrite & 0xff, dsp1LastRead & 0xff, dsp1Trace.toString(),
                joyRegister() & 0xffff, wramPortAddr & 0x1ffff, vblank ? "1" : "0", (hblankPhase >= 274) ? "1" : "0", hvbjoyReads, nmiEnabled() ? "1" : "0", irqMode(), hTimer(), vTimer(), irqLatch ? "1" : "0", irqEvents, irqReads, cart.getSramSize() / 1024,
                joyRegister() & 0xffff, pendingJoyBits & 0x0fff, autoJoy1 & 0xffff, autoJoyLatches, joyLastNonZero & 0xffff, joySetCalls, joyChanges, joy4016Reads, joy4016Writes, joy4218Reads, joyLast4218 & 0xff, joy4219Reads, joyLast4219 & 0xff, joyLast4200 & 0xff, (joyLast4200 & 1) != 0 ? "ON" : "OFF", joy4200Writes, joyLastSerial, joyTrace.toString(), mkChainTrace.length() != 0 ? mkChainTrace.toString() : "waiting", apu3TraceText(), apu.apu3OutTraceText());
    }

    /**
     * Example: epoch 3 with open bus $41 gives $341, so the same count with a different last bus
     * byte differs.
     */
    public long getStateEpoch() { return (stateEpoch << 8) ^ (openBus & 0xffL); }

    /** Sets the VBlank state; at VBlank start NMI is latched and the auto-joypad is read. */
    public void setVblank(boolean value) {
        // Only the rising edge latches NMI, whether or not NMI is enabled; nmiEnabled is checked
        // separately.
        if (value && !vblank) {
            nmiLatch = true;
            if ((nmitimen & 0x01) != 0) {
                // The pad is latched once per VBlank; buttons pressed since the last latch are
                // kept through pendingJoyBits.
                int capturedJoy = (joyBits | pendingJoyBits) & 0x0fff;
                autoJoy1 = joyRegister(capturedJoy);
                pendingJoyBits = 0;
                autoJoyLatches++;
            }
            stateEpoch++;
        }
        // Any change of state bumps the epoch, so a rising edge bumps it twice.
        if (vblank != value) stateEpoch++;
        vblank = value;
    }

    public int diagnosticJoyLatch() { return autoJoy1 & 0xffff; }
    public void diagnosticCopyWram(byte[] out7E7F) {
        // The buffer must be exactly 128 KiB, the size of both WRAM banks.
        if (out7E7F.length != wram.length) throw new IllegalArgumentException("WRAM snapshot size");
        System.arraycopy(wram, 0, out7E7F, 0, wram.length);
    }

    public boolean nmiEnabled() { return (nmitimen & 0x80) != 0; }

    /** Sets the raw 12-bit joypad bits. */
    public void setButtons(int value) {
        // Only the low 12 bits are kept; the higher bits are dropped.
        int filtered = value & 0x0fff;
        joySetCalls++;
        int merged = joyBits | pendingJoyBits;
        // Adds only bits newly pressed: held 0x001, nothing pending and value 0x003 leave 0x002
        // pending until the next latch.
        pendingJoyBits |= filtered & ~merged;
        if (filtered != joyBits) {
            joyChanges++;
            joyBits = filtered;
            if (filtered != 0) joyLastNonZero = filtered;
            // A button change counts as a state change.
            stateEpoch++;
        }
    }

    private int joyLast4200;
    private int joyLast4219;
    private int joyLast4218;
    private int joyLastNonZero;

    /**
     * Numbers each event and drops whole oldest entries at the " | " separators while the text
     * exceeds 1800 characters, clearing it if no separator remains.
     */
    private void traceJoy(String ev) {
        String e = "#" + (++joyTraceSeq) + " " + ev;
        if (joyTrace.length() > 0) joyTrace.append(" | ");
        joyTrace.append(e);
        while (joyTrace.length() > 1800) {
            int cut = joyTrace.indexOf(" | ");
            if (cut < 0) { joyTrace.setLength(0); break; }
            joyTrace.delete(0, cut + 3);
        }
    }

    private int readJoySerial() {
        int bit;
        // The first 12 reads return raw bits 0 to 11 in order, later reads return 1.
        if (joyShift < 12) {
            bit = (joyBits >>> joyShift) & 1;
        } else {
            bit = 1;
        }
        // While strobe is high the position does not advance, so bit 0 is repeated.
        if (!joyStrobe && joyShift < 31) joyShift++;
        // Bits 2-4 are always set.
        return bit | 0x1c;
    }

    private int joyRegister() { return joyRegister(joyBits); }

    /**
     * Reverses the 12 raw bits into bits 15..4 of the register, leaving the low nibble zero: raw
     * 0x801 gives $8010.
     */
    private int joyRegister(int b) {
        int r = 0;
        if ((b & 0x001) != 0) r |= 0x8000;
        if ((b & 0x002) != 0) r |= 0x4000;
        if ((b & 0x004) != 0) r |= 0x2000;
        if ((b & 0x008) != 0) r |= 0x1000;
        if ((b & 0x010) != 0) r |= 0x0800;
        if ((b & 0x020) != 0) r |= 0x0400;
        if ((b & 0x040) != 0) r |= 0x0200;
        if ((b & 0x080) != 0) r |= 0x0100;
        if ((b & 0x100) != 0) r |= 0x0080;
        if ((b & 0x200) != 0) r |= 0x0040;
        if ((b & 0x400) != 0) r |= 0x0020;
        if ((b & 0x800) != 0) r |= 0x0010;
        return r;
    }
}
