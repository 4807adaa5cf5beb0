/*
 * Interprets 65C816 instructions against a SnesBus. step() fetches one opcode from the program
 * bank and counter and dispatches it through a switch. The switch calls addressing helpers, which
 * consume operand bytes and build 24-bit addresses, and ALU helpers, whose width depends on the
 * emulation flag and the M/X status bits. run() calls step() in a loop and returns early when the
 * same address, register hash and bus epoch come round twice in one run. nmi() and irq() are
 * called from outside; they release WAI and enter a handler. Several ring buffers record
 * instructions in fixed address windows and format them as diagnostic text.
 */
package com.example.gbemu;

import java.util.Arrays;
import java.util.Locale;

public final class SnesCPU {
    // Processor status register bits.
    private static final int CARRY_FLAG = 0x01;
    private static final int NEGATIVE_FLAG = 0x80;
    private static final int ZERO_FLAG = 0x02;
    private static final int DECIMAL_FLAG = 0x08;
    private static final int IRQ_DISABLE_FLAG = 0x04;
    /**
     * When MEMORY_WIDTH_FLAG is set, the accumulator and memory operands are 8-bit; when
     * INDEX_WIDTH_FLAG is set, X and Y are 8-bit. Emulation mode forces both to 8-bit whatever
     * these bits hold.
     */
    private static final int MEMORY_WIDTH_FLAG = 0x20;
    private static final int INDEX_WIDTH_FLAG = 0x10;
    private static final int OVERFLOW_FLAG = 0x40;

    /**
     * Every memory access, stack access and vector read goes through this bus.
     */
    private final SnesBus bus;

    /**
     * Only 16 bits are kept here; programBank supplies bits 16-23, and instruction fetches wrap
     * inside the bank.
     */
    private int programCounter;
    private int programBank;
    private int accumulator;
    private int indexX;
    private int indexY;
    /**
     * In emulation mode the stack pointer is held on page $01, as $0100-$01FF.
     */
    private int stackPointer;
    private int directPage;
    private int dataBank;
    private int statusFlags;
    /**
     * True after reset. isMemory8Bit and isIndex8Bit then report 8-bit widths whatever P says.
     */
    private boolean emulationMode = true;
    /**
     * Any one of stopped, waiting or a non-empty lastError makes step() return false without
     * fetching. Only reset() clears stopped and lastError; nmi() and irq() clear waiting.
     */
    private boolean stopped;
    private boolean waiting;
    private String lastError = "";

    private long instructions;
    /**
     * Counts how many times run() left its loop early on a repeated state.
     */
    private long idleYields;

    /**
     * A 256-slot direct-mapped table of states run() has already seen. An entry counts only when
     * its idleGen matches the current run generation, so starting a new run invalidates every
     * entry without clearing the arrays.
     */
    private final int[] idleAddr = new int[256];
    private final long[] idleKey = new long[256];
    private final long[] idleEpoch = new long[256];
    private final int[] idleGen = new int[256];
    /**
     * Incremented at the start of each run() call.
     */
    private int idleRunGen = 1;
    /**
     * A 64-entry ring of pre-execution register snapshots, filled only after
     * armBlackScreenTrace().
     */
    private final String[] blackCpuTrace = new String[64];
    private final String[] zombiesTrace = new String[48];
    /**
     * Rebuilt when the CPY at $80:CCD8 executes, and extended when the BNE at $80:CCDB executes.
     */
    private String zombiesLoopDetail = "ZOMBIELOOP waiting for $80:CCD8/$80:CCDB";
    private final String[] zombieYTrace = new String[32];
    private int zombiesTraceCount;
    private int zombiesTracePos;
    private int zombieYTraceCount;
    private int zombieYTracePos;
    private final String[] mkTrace = new String[64];
    private final String[] mkReadTrace = new String[32];
    private int mkTraceCount;
    private int mkTracePos;
    private int mkReadTraceCount;
    private int mkReadTracePos;
    private long mkTraceHits;
    private long mkReadHits;
    /**
     * Counts compares whose effective address has a low word in $2140-$2143.
     */
    private long apuCmpWaitHits;
    private String apuCmpWaitLast = "APUCMP waiting";
    private int blackCpuTraceRemaining;
    private int blackCpuTracePos;
    private int blackCpuTraceCount;
    /**
     * Stays true until reset(), so the black-screen trace can be armed only once per reset.
     */
    private boolean blackCpuTraceArmed;
    private long totalWaiEntries;
    private long totalStpEntries;
    private long totalIrqEntries;
    private long totalNmiEntries;

    public SnesCPU(SnesBus bus) {
        this.bus = bus;
        // reset() reads $00:FFFC through the bus, so the bus must already answer reads when the
        // CPU is constructed.
        reset();
    }

    public void reset() {
        programBank = 0x00;
        dataBank = 0x00;
        directPage = 0x0000;
        indexX = 0x0000;
        indexY = 0x0000;
        accumulator = 0x0000;
        stackPointer = 0x01FF;
        // 0x34 sets MEMORY_WIDTH_FLAG, INDEX_WIDTH_FLAG and IRQ_DISABLE_FLAG: 8-bit widths with
        // interrupts masked.
        statusFlags = 0x34;
        emulationMode = true;
        stopped = false;
        waiting = false;
        lastError = "";
        instructions = 0L;
        idleYields = 0L;
        blackCpuTraceRemaining = 0;
        blackCpuTracePos = 0;
        blackCpuTraceCount = 0;
        blackCpuTraceArmed = false;
        totalWaiEntries = 0L;
        totalStpEntries = 0L;
        totalIrqEntries = 0L;
        totalNmiEntries = 0L;
        zombiesTraceCount = 0;
        zombiesTracePos = 0;
        zombiesLoopDetail = "ZOMBIELOOP waiting for $80:CCD8/$80:CCDB";
        zombieYTraceCount = 0;
        zombieYTracePos = 0;
        mkTraceCount = 0;
        mkTracePos = 0;
        mkTraceHits = 0L;
        mkReadTraceCount = 0;
        mkReadTracePos = 0;
        mkReadHits = 0L;
        apuCmpWaitHits = 0L;
        apuCmpWaitLast = "APUCMP waiting";
        // The counter is loaded last, from the word at $00:FFFC; programBank was already set to
        // $00 above.
        programCounter = bus.read16(0x00FFFC);
    }

    /**
     * Executes one instruction. It returns false with no effect when stopped, waiting or errored,
     * and also returns false after recording an unimplemented opcode. It returns true otherwise,
     * including after WAI or STP. Interrupts are not polled here; callers invoke nmi() or irq().
     */
    public boolean step() {
        if (stopped || waiting || !lastError.isEmpty()) {
            return false;
        }

        // Captured before fetch8 advances the counter, so traces and the error message report the
        // opcode's own address.
        int opcodePc = programCounter;
        int opcodeBank = programBank;
        int opcode = fetch8();
        // The bus's ssf2 hook runs only for the opcode at $C0:00DB. It gets A, P and DB before the
        // instruction changes them.
        if (opcodeBank == 0xC0 && opcodePc == 0x00DB) {
            bus.ssf2ObserveInstruction(opcodePc, opcode, accumulator, statusFlags, dataBank);
        }
        traceZombiesInstruction(opcodeBank, opcodePc, opcode);
        traceMarioKartInstruction(opcodeBank, opcodePc, opcode);
        instructions++;
        // Recorded before the switch, so each line shows the registers as they were before the
        // instruction ran.
        if (blackCpuTraceRemaining > 0) {
            blackCpuTrace[blackCpuTracePos] = String.format(Locale.US,
                    "%02X:%04X op=%02X A=%04X X=%04X Y=%04X S=%04X P=%02X DB=%02X",
                    opcodeBank, opcodePc, opcode,
                    accumulator & 0xFFFF, indexX & 0xFFFF, indexY & 0xFFFF, stackPointer & 0xFFFF, statusFlags & 0xFF, dataBank & 0xFF);
            // The write position wraps at 64 and the count saturates there; readers use both to
            // find the oldest entry.
            blackCpuTracePos = (blackCpuTracePos + 1) % blackCpuTrace.length;
            if (blackCpuTraceCount < blackCpuTrace.length) blackCpuTraceCount++;
            blackCpuTraceRemaining--;
        }

        switch (opcode) {
            case 0x18: clearCarry(); break; // CLC
            case 0x38: setCarry(); break; // SEC
            case 0x58: setIrqDisable(false); break; // CLI
            case 0x78: // SEI
                setIrqDisable(true);
                break;
            case 0xB8: clearOverflow(); break; // CLV
            case 0xD8: clearDecimal(); break; // CLD
            case 0xF8: // SED
                setDecimal();
                break;
            // REP clears the operand's bits in P. In emulation mode, enforceEmulationFlags sets M
            // and X again, so REP #$30 there leaves the widths at 8 bits.
            case 0xC2: { // REP
                int m = fetch8();
                statusFlags &= ~m;
                enforceEmulationFlags();
                break;
            }
            case 0xE2: { // SEP
                int m = fetch8();
                statusFlags |= m;
                // Setting X drops the high bytes of X and Y at once. A later REP #$10 then sees
                // them as zero-extended 8-bit values.
                if ((m & INDEX_WIDTH_FLAG) != 0) {
                    indexX &= 0x00FF;
                    indexY &= 0x00FF;
                }
                enforceEmulationFlags();
                break;
            }

            case 0xEA: // NOP
                break;
            // WDM consumes its operand byte and does nothing else.
            case 0x42: // WDM
                fetch8();
                break;
            case 0xEB: // XBA
                // Swaps the two bytes of A. N and Z always come from the new low byte at 8 bits,
                // whatever M says. Example: A=$12AB becomes $AB12; flags come from $12, so N=0 and
                // Z=0.
                accumulator = ((accumulator & 0x00FF) << 8) | ((accumulator >>> 8) & 0x00FF);
                setNzForWidth(accumulator & 0x00FF, 8);
                break;
            // Exchanges the carry flag and the emulation flag. Entering emulation forces 8-bit
            // widths and a page-1 stack. Leaving it keeps M and X set, so widths stay 8-bit until
            // a REP.
            case 0xFB: { // XCE
                boolean previousEmulation = emulationMode;
                emulationMode = getCarry();
                setCarry(previousEmulation); enforceEmulationFlags(); break;
            }

            // Each load consumes its operand bytes through an addressing helper, then reads 1 or 2
            // bytes depending on M.
            case 0xA9: loadA(fetchM()); break;
            case 0xA5: loadA(readM(addrDp())); break;
            case 0xB5: loadA(readM(addrDpX())); break;
            case 0xAD: loadA(readM(addrAbs())); break;
            case 0xBD: loadA(readM(addrAbsX())); break;
            case 0xB9: loadA(readM(addrAbsY())); break;
            case 0xAF: loadA(readM(addrLong())); break;
            case 0xBF: loadA(readM(addrLongX())); break;
            case 0xA1: loadA(readM(addrDpIndX())); break;
            case 0xB1: loadA(readM(addrDpIndY())); break;
            case 0xB2: loadA(readM(addrDpInd())); break;
            case 0xA3: loadA(readM(addrStackRel())); break;
            case 0xB3: loadA(readM(addrStackRelIndY())); break;
            case 0xA7: loadA(readM(addrDpLong())); break;
            case 0xB7: loadA(readM(addrDpLongY())); break;

            // The operand length follows the X flag: LDX # takes one byte when X is 8-bit and two
            // bytes when it is 16-bit.
            case 0xA2: indexX = fetchX(); setNzForIndex(indexX); break;
            case 0xA6: indexX = readX(addrDp()); setNzForIndex(indexX); break;
            case 0xB6: indexX = readX(addrDpY()); setNzForIndex(indexX); break;
            case 0xAE: indexX = readX(addrAbs()); setNzForIndex(indexX); break;
            case 0xBE: indexX = readX(addrAbsY()); setNzForIndex(indexX); break;

            case 0xA0: indexY = fetchX(); setNzForIndex(indexY); break;
            case 0xA4: indexY = readX(addrDp()); setNzForIndex(indexY); break;
            case 0xB4: indexY = readX(addrDpX()); setNzForIndex(indexY); break;
            case 0xAC: indexY = readX(addrAbs()); setNzForIndex(indexY); break;
            case 0xBC: indexY = readX(addrAbsX()); setNzForIndex(indexY); break;

            // writeM stores only the low byte of A when M is 8-bit and the full word otherwise.
            case 0x85: writeM(addrDp(), accumulator); break;
            case 0x95: writeM(addrDpX(), accumulator); break;
            case 0x8D: writeM(addrAbs(), accumulator); break;
            case 0x9D: writeM(addrAbsX(), accumulator); break;
            case 0x99: writeM(addrAbsY(), accumulator); break;
            case 0x8F: writeM(addrLong(), accumulator); break;
            case 0x9F: writeM(addrLongX(), accumulator); break;
            case 0x81: writeM(addrDpIndX(), accumulator); break;
            case 0x91: writeM(addrDpIndY(), accumulator); break;
            case 0x92: writeM(addrDpInd(), accumulator); break;
            case 0x83: writeM(addrStackRel(), accumulator); break;
            case 0x93: writeM(addrStackRelIndY(), accumulator); break;
            case 0x87: writeM(addrDpLong(), accumulator); break;
            case 0x97: writeM(addrDpLongY(), accumulator); break;

            case 0x86: writeX(addrDp(), indexX); break;
            case 0x96: writeX(addrDpY(), indexX); break;
            case 0x8E: writeX(addrAbs(), indexX); break;
            case 0x84: writeX(addrDp(), indexY); break;
            case 0x94: writeX(addrDpX(), indexY); break;
            case 0x8C: writeX(addrAbs(), indexY); break;

            // STZ stores zero at the current M width.
            case 0x64: writeM(addrDp(), 0); break;
            case 0x74: writeM(addrDpX(), 0); break;
            case 0x9C: writeM(addrAbs(), 0); break;
            case 0x9E: writeM(addrAbsX(), 0); break;

            case 0xAA: // TAX
                // Only the low byte of A is copied when X is 8-bit; with 16-bit X, all 16 bits are
                // copied regardless of M.
                indexX = maskX(accumulator);
                setNzForIndex(indexX);
                break;
            case 0xA8: // TAY
                indexY = maskX(accumulator);
                setNzForIndex(indexY);
                break;
            // With 8-bit M, setAFrom replaces only the low byte of A, so the high byte survives;
            // flags use the M width.
            case 0x8A: setAFrom(indexX); setNzForWidth(accumulator & maskM(), widthM()); break; // TXA
            case 0x98: setAFrom(indexY); setNzForWidth(accumulator & maskM(), widthM()); break; // TYA
            case 0xBA: // TSX
                indexX = maskX(stackPointer);
                setNzForIndex(indexX);
                break;
            case 0x9A: // TXS
                // TXS changes no flags. In emulation mode only the low byte of X is used, and the
                // pointer stays on page $01.
                stackPointer = emulationMode ? (0x0100 | (indexX & 0x00FF)) : (indexX & 0xFFFF);
                break;
            case 0x9B: // TXY
                indexY = maskX(indexX);
                setNzForIndex(indexY);
                break;
            case 0xBB: // TYX
                indexX = maskX(indexY);
                setNzForIndex(indexX);
                break;

            case 0xE8: // INX
                // Wraps at the index width: X=$FF with 8-bit X becomes $00 and sets Z.
                indexX = maskX(indexX + 1);
                setNzForIndex(indexX);
                break;
            case 0xC8: { // INY
                int old = indexY;
                indexY = maskX(indexY + 1);
                setNzForIndex(indexY);
                // Logged only when the INY lies in $80:CC00-$80:CDFF.
                traceZombieY(opcodeBank, opcodePc, "INY", old, indexY);
                break;
            }
            case 0xCA: indexX = maskX(indexX - 1); setNzForIndex(indexX); break; // DEX
            case 0x88: { // DEY
                int old = indexY;
                indexY = maskX(indexY - 1);
                setNzForIndex(indexY);
                traceZombieY(opcodeBank, opcodePc, "DEY", old, indexY);
                break;
            }

            // INC A and DEC A wrap at the M width and keep the high byte when M is 8-bit.
            case 0x1A: setAFrom(accumulator + 1); setNzForWidth(accumulator & maskM(), widthM()); break; // INC A
            case 0x3A: setAFrom(accumulator - 1); setNzForWidth(accumulator & maskM(), widthM()); break; // DEC A
            case 0xE6: incdec(addrDp(), 1); break;
            case 0xF6: incdec(addrDpX(), 1); break;
            case 0xEE: incdec(addrAbs(), 1); break;
            case 0xFE: incdec(addrAbsX(), 1); break;
            case 0xC6: incdec(addrDp(), -1); break;
            case 0xD6: incdec(addrDpX(), -1); break;
            case 0xCE: incdec(addrAbs(), -1); break;
            case 0xDE: incdec(addrAbsX(), -1); break;

            // PHA, PHX and PHY push one or two bytes depending on the current width flags.
            case 0x48: pushM(accumulator); break;
            case 0x68: loadA(pullM()); break;
            case 0xDA: pushX(indexX); break;
            case 0xFA: indexX = pullX(); setNzForIndex(indexX); break;
            case 0x5A: pushX(indexY); break;
            case 0x7A: indexY = pullX(); setNzForIndex(indexY); break;
            // In emulation mode the pushed byte always has bits 0x30 set.
            case 0x08: push8(statusFlags | (emulationMode ? 0x30 : 0x00)); break;
            // enforceEmulationFlags runs after the pull, so M and X stay set in emulation mode
            // whatever byte was pulled.
            case 0x28: statusFlags = pull8(); enforceEmulationFlags(); break;
            case 0xF4: push16(fetch16()); break;
            // PEI pushes the word at a direct-page address. addrDp has no bank bits, so the word
            // comes from bank $00.
            case 0xD4: push16(bus.read16(addrDp())); break;
            // The offset is added after both operand bytes are fetched, so it is relative to the
            // next instruction. Example: the counter is $8003 after the fetch and the offset is
            // $FFFE (-2), so $8001 is pushed.
            case 0x62: { int rel = (short) fetch16(); push16((programCounter + rel) & 0xFFFF); break; }
            case 0x0B: push16(directPage); break;
            // PLD sets N and Z at 16 bits; PLB sets them at 8 bits.
            case 0x2B: directPage = pull16(); setNzForWidth(directPage, 16); break;
            case 0x8B: push8(dataBank); break;
            case 0xAB: dataBank = pull8(); setNzForWidth(dataBank, 8); break;
            case 0x4B: push8(programBank); break;
            // TSC, TCS, TCD and TDC always move 16 bits, whatever M says.
            case 0x3B: accumulator = stackPointer & 0xFFFF; setNzForWidth(accumulator, 16); break;
            // In emulation mode TCS keeps only the low byte and forces the pointer onto page $01.
            case 0x1B: stackPointer = accumulator & 0xFFFF; if (emulationMode) stackPointer = 0x0100 | (stackPointer & 0x00FF); break;
            case 0x5B: directPage = accumulator & 0xFFFF; setNzForWidth(directPage, 16); break;
            case 0x7B: accumulator = directPage & 0xFFFF; setNzForWidth(accumulator, 16); break;

            // ADC variants differ only in how the operand is fetched; adc() does the width, binary
            // and decimal logic.
            case 0x69: adc(fetchM()); break;
            case 0x65: adc(readM(addrDp())); break;
            case 0x75: adc(readM(addrDpX())); break;
            case 0x6D: adc(readM(addrAbs())); break;
            case 0x7D: adc(readM(addrAbsX())); break;
            case 0x79: adc(readM(addrAbsY())); break;
            case 0x6F: adc(readM(addrLong())); break;
            case 0x7F: adc(readM(addrLongX())); break;
            case 0x61: adc(readM(addrDpIndX())); break;
            case 0x71: adc(readM(addrDpIndY())); break;
            case 0x72: adc(readM(addrDpInd())); break;
            case 0x63: adc(readM(addrStackRel())); break;
            case 0x73: adc(readM(addrStackRelIndY())); break;
            case 0x67: adc(readM(addrDpLong())); break;
            case 0x77: adc(readM(addrDpLongY())); break;

            case 0xE9: sbc(fetchM()); break;
            case 0xE5: sbc(readM(addrDp())); break;
            case 0xF5: sbc(readM(addrDpX())); break;
            case 0xED: sbc(readM(addrAbs())); break;
            case 0xFD: sbc(readM(addrAbsX())); break;
            case 0xF9: sbc(readM(addrAbsY())); break;
            case 0xEF: sbc(readM(addrLong())); break;
            case 0xFF: sbc(readM(addrLongX())); break;
            case 0xE1: sbc(readM(addrDpIndX())); break;
            case 0xF1: sbc(readM(addrDpIndY())); break;
            case 0xF2: sbc(readM(addrDpInd())); break;
            case 0xE3: sbc(readM(addrStackRel())); break;
            case 0xF3: sbc(readM(addrStackRelIndY())); break;
            case 0xE7: sbc(readM(addrDpLong())); break;
            case 0xF7: sbc(readM(addrDpLongY())); break;

            case 0x29: logicAnd(fetchM()); break;
            case 0x25: logicAnd(readM(addrDp())); break;
            case 0x35: logicAnd(readM(addrDpX())); break;
            case 0x2D: logicAnd(readM(addrAbs())); break;
            case 0x3D: logicAnd(readM(addrAbsX())); break;
            case 0x39: logicAnd(readM(addrAbsY())); break;
            case 0x2F: logicAnd(readM(addrLong())); break;
            case 0x3F: logicAnd(readM(addrLongX())); break;
            case 0x21: logicAnd(readM(addrDpIndX())); break;
            case 0x31: logicAnd(readM(addrDpIndY())); break;
            case 0x32: logicAnd(readM(addrDpInd())); break;
            case 0x23: logicAnd(readM(addrStackRel())); break;
            case 0x33: logicAnd(readM(addrStackRelIndY())); break;
            case 0x27: logicAnd(readM(addrDpLong())); break;
            case 0x37: logicAnd(readM(addrDpLongY())); break;

            case 0x09: logicOra(fetchM()); break;
            case 0x05: logicOra(readM(addrDp())); break;
            case 0x15: logicOra(readM(addrDpX())); break;
            case 0x0D: logicOra(readM(addrAbs())); break;
            case 0x1D: logicOra(readM(addrAbsX())); break;
            case 0x19: logicOra(readM(addrAbsY())); break;
            case 0x0F: logicOra(readM(addrLong())); break;
            case 0x1F: logicOra(readM(addrLongX())); break;
            case 0x01: logicOra(readM(addrDpIndX())); break;
            case 0x11: logicOra(readM(addrDpIndY())); break;
            case 0x12: logicOra(readM(addrDpInd())); break;
            case 0x03: logicOra(readM(addrStackRel())); break;
            case 0x13: logicOra(readM(addrStackRelIndY())); break;
            case 0x07: logicOra(readM(addrDpLong())); break;
            case 0x17: logicOra(readM(addrDpLongY())); break;

            case 0x49: logicEor(fetchM()); break;
            case 0x45: logicEor(readM(addrDp())); break;
            case 0x55: logicEor(readM(addrDpX())); break;
            case 0x4D: logicEor(readM(addrAbs())); break;
            case 0x5D: logicEor(readM(addrAbsX())); break;
            case 0x59: logicEor(readM(addrAbsY())); break;
            case 0x4F: logicEor(readM(addrLong())); break;
            case 0x5F: logicEor(readM(addrLongX())); break;
            case 0x41: logicEor(readM(addrDpIndX())); break;
            case 0x51: logicEor(readM(addrDpIndY())); break;
            case 0x52: logicEor(readM(addrDpInd())); break;
            case 0x43: logicEor(readM(addrStackRel())); break;
            case 0x53: logicEor(readM(addrStackRelIndY())); break;
            case 0x47: logicEor(readM(addrDpLong())); break;
            case 0x57: logicEor(readM(addrDpLongY())); break;

            case 0xC9: cmpA(fetchM()); break;
            case 0xC5: cmpA(readM(addrDp())); break;
            case 0xD5: cmpA(readM(addrDpX())); break;
            // These three CMP forms also pass the effective address to traceApuCmp. It records
            // only addresses whose low word is in $2140-$2143.
            case 0xCD: { int ea = addrAbs(); int vv = readM(ea); traceApuCmp(opcodeBank, opcodePc, ea, vv, "CMP abs"); cmpA(vv); break; }
            case 0xDD: { int ea = addrAbsX(); int vv = readM(ea); traceApuCmp(opcodeBank, opcodePc, ea, vv, "CMP abs,X"); cmpA(vv); break; }
            case 0xD9: { int ea = addrAbsY(); int vv = readM(ea); traceApuCmp(opcodeBank, opcodePc, ea, vv, "CMP abs,Y"); cmpA(vv); break; }
            case 0xCF: cmpA(readM(addrLong())); break;
            case 0xDF: cmpA(readM(addrLongX())); break;
            case 0xC1: cmpA(readM(addrDpIndX())); break;
            case 0xD1: cmpA(readM(addrDpIndY())); break;
            case 0xD2: cmpA(readM(addrDpInd())); break;
            case 0xC3: cmpA(readM(addrStackRel())); break;
            case 0xD3: cmpA(readM(addrStackRelIndY())); break;
            case 0xC7: cmpA(readM(addrDpLong())); break;
            case 0xD7: cmpA(readM(addrDpLongY())); break;

            case 0xE0: cmpX(indexX, fetchX()); break;
            case 0xE4: cmpX(indexX, readX(addrDp())); break;
            case 0xEC: cmpX(indexX, readX(addrAbs())); break;
            case 0xC0: cmpX(indexY, fetchX()); break;
            case 0xC4: cmpX(indexY, readX(addrDp())); break;
            case 0xCC: { // CPY abs
                // The operand is decoded inline rather than through addrAbs, so its bytes are
                // available for the trace text; the effective address is the same.
                int lo = fetch8();
                int hi = fetch8();
                int ea = (dataBank << 16) | ((hi << 8) | lo);
                int value = readX(ea);
                // Only the CPY at $80:CCD8 rebuilds the detail string. Zafter is 1 when the masked
                // Y equals the masked operand, which is the Z flag that cmpX is about to set.
                if (opcodeBank == 0x80 && opcodePc == 0xCCD8) {
                    int yv = indexY & maskX();
                    int vv = maskX() & value;
                    zombiesLoopDetail = String.format(Locale.US,
                            "ZOMBIELOOP 80:CCD8 CPY $%04X => EA=%02X:%04X value=%04X Y=%04X width=%d Zafter=%d",
                            (hi << 8) | lo, dataBank & 0xFF, ea & 0xFFFF, vv, yv,
                            isIndex8Bit() ? 8 : 16, yv == vv ? 1 : 0);
                }
                cmpX(indexY, value);
                break;
            }

            case 0x24: bitMem(readM(addrDp())); break;
            case 0x2C: bitMem(readM(addrAbs())); break;
            case 0x34: bitMem(readM(addrDpX())); break;
            case 0x3C: bitMem(readM(addrAbsX())); break;
            // BIT immediate changes only Z; N and V are left as they were.
            case 0x89: { int v = fetchM(); setFlag(ZERO_FLAG, (accumulator & maskM() & v) == 0); break; }

            // TSB and TRB both set Z from the bits of A that were already set in memory before the
            // write.
            case 0x04: tsbtrb(addrDp(), true); break;
            case 0x0C: tsbtrb(addrAbs(), true); break;
            case 0x14: tsbtrb(addrDp(), false); break;
            case 0x1C: tsbtrb(addrAbs(), false); break;

            // shiftA and shiftMem take modes 0=ASL, 1=LSR, 2=ROL and 3=ROR.
            case 0x0A: shiftA(0); break;
            case 0x06: shiftMem(addrDp(), 0); break;
            case 0x16: shiftMem(addrDpX(), 0); break;
            case 0x0E: shiftMem(addrAbs(), 0); break;
            case 0x1E: shiftMem(addrAbsX(), 0); break;

            case 0x4A: shiftA(1); break;
            case 0x46: shiftMem(addrDp(), 1); break;
            case 0x56: shiftMem(addrDpX(), 1); break;
            case 0x4E: shiftMem(addrAbs(), 1); break;
            case 0x5E: shiftMem(addrAbsX(), 1); break;

            case 0x2A: shiftA(2); break;
            case 0x26: shiftMem(addrDp(), 2); break;
            case 0x36: shiftMem(addrDpX(), 2); break;
            case 0x2E: shiftMem(addrAbs(), 2); break;
            case 0x3E: shiftMem(addrAbsX(), 2); break;

            case 0x6A: shiftA(3); break;
            case 0x66: shiftMem(addrDp(), 3); break;
            case 0x76: shiftMem(addrDpX(), 3); break;
            case 0x6E: shiftMem(addrAbs(), 3); break;
            case 0x7E: shiftMem(addrAbsX(), 3); break;

            // Jumps inside the current program bank; programBank is not changed.
            case 0x4C: programCounter = fetch16(); break; // JMP abs
            // The pointer address has no bank bits, so the target word is read from bank $00; the
            // jump stays in the current program bank.
            case 0x6C: { int ptr = fetch16(); programCounter = bus.read16(ptr); break; } // JMP (abs), JMP (a)
            case 0x5C: { int v = fetch24(); programCounter = v & 0xFFFF; programBank = (v >>> 16) & 0xFF; break; } // JMP long
            // Reads a 3-byte target from bank $00 and replaces both the bank and the counter.
            case 0xDC: { int ptr = fetch16(); int v = bus.read24(ptr); programCounter = v & 0xFFFF; programBank = (v >>> 16) & 0xFF; break; } // JMP [abs]
            // Here the pointer table is read from the current program bank.
            case 0x7C: { int ptr = (fetch16() + indexX) & 0xFFFF; programCounter = bus.read16((programBank << 16) | ptr); break; } // JMP (abs,X), JMP (a,X)
            case 0x20: { // JSR abs
                int target = fetch16();
                // JSR pushes the address of its own last operand byte, and RTS adds one back.
                // Example: JSR at $8000 leaves the counter at $8003, pushes $8002, and RTS returns
                // to $8003.
                int ret = (programCounter - 1) & 0xFFFF;
                push16(ret);
                programCounter = target;
                break;
            }
            case 0xFC: { // JSR (abs,X)
                int ptr = (fetch16() + idxX()) & 0xFFFF;
                int target = bus.read16((programBank << 16) | ptr);
                push16((programCounter - 1) & 0xFFFF);
                programCounter = target;
                break;
            }
            case 0x22: { // JSL long, pushes PBR then 16-bit PC-1
                int target = fetch24();
                int ret = (programCounter - 1) & 0xFFFF;
                // The bank is pushed before the word, so RTL must pull the word first and the bank
                // second.
                push8(programBank);
                push16(ret);
                programBank = (target >>> 16) & 0xFF;
                programCounter = target & 0xFFFF;
                break;
            }
            case 0x60: programCounter = (pull16() + 1) & 0xFFFF; break; // RTS
            case 0x6B: { int pc = pull16(); programBank = pull8(); programCounter = (pc + 1) & 0xFFFF; break; } // RTL
            case 0x40: rti(); break;
            // Once waiting is set, step() and run() do nothing until nmi() or irq() clears it.
            case 0xCB: waiting = true; totalWaiEntries++; break; // WAI
            case 0x10: branch(!getFlag(NEGATIVE_FLAG)); break; // BPL
            case 0x30: branch(getFlag(NEGATIVE_FLAG)); break; // BMI
            case 0x50: branch(!getFlag(OVERFLOW_FLAG)); break; // BVC
            case 0x70: branch(getFlag(OVERFLOW_FLAG)); break; // BVS
            case 0x90: branch(!getFlag(CARRY_FLAG)); break; // BCC
            case 0xB0: branch(getFlag(CARRY_FLAG)); break; // BCS
            // Behaves like branch(), but is decoded inline so the BNE at $80:CCDB can append its
            // offset, target and decision to the loop detail.
            case 0xD0: { int rel = (byte) fetch8(); int target = (programCounter + rel) & 0xFFFF; boolean notZero = !getFlag(ZERO_FLAG); if (opcodeBank == 0x80 && opcodePc == 0xCCDB) zombiesLoopDetail += String.format(Locale.US, " | 80:CCDB BNE rel=%+d target=80:%04X Z=%d take=%d", rel, target, getFlag(ZERO_FLAG) ? 1 : 0, notZero ? 1 : 0); if (notZero) programCounter = target; break; } // BNE
            case 0xF0: branch(getFlag(ZERO_FLAG)); break; // BEQ
            case 0x80: branch(true); break; // BRA
            // BRL uses a signed 16-bit offset from the next instruction and never changes bank.
            case 0x82: { int rel = (short) fetch16(); programCounter = (programCounter + rel) & 0xFFFF; break; } // BRL
            // MVP steps X and Y down; MVN steps them up.
            case 0x44: blockMove(false); break; // MVP
            case 0x54: blockMove(true); break; // MVN
            // BRK and COP consume the signature byte first, so the pushed counter points past it.
            case 0x00: fetch8(); softwareInterrupt(emulationMode ? 0x00FFFE : 0x00FFE6); return true; // BRK
            case 0x02: fetch8(); softwareInterrupt(emulationMode ? 0x00FFF4 : 0x00FFE4); return true; // COP

            case 0xDB: // STP halts the CPU until reset.
                stopped = true;
                totalStpEntries++;
                break;
            default:
                // A non-empty lastError blocks step() and run() until reset().
                lastError = String.format(Locale.US, "65C816 opcode $%02X not implemented yet at $%02X:%04X (instruction %,d)",
                        opcode, opcodeBank, opcodePc, instructions);
                return false;
        }
        return true;
    }

    /**
     * Executes up to maxInstructions and returns how many were run. It stops early on an error,
     * STP, WAI, or a state already seen in this call.
     */
    public int run(int maxInstructions) {
        int executed = 0;
        int gen = ++idleRunGen;
        // If the generation counter wraps to zero, the table is cleared and counting restarts at
        // 1, so entries from an earlier cycle cannot match.
        if (gen == 0) { Arrays.fill(idleGen, 0); idleRunGen = gen = 1; }
        while (executed < maxInstructions && lastError.isEmpty() && !stopped && !waiting) {
            int addr = (programBank << 16) | programCounter;
            // Example: counter $8123 in bank $80 gives $8123 ^ $1000 = $9123, which is slot $23.
            int slot = ((programCounter ^ (programBank << 5)) & 0xFF);
            long epoch = bus.getStateEpoch();
            long key = stateKey();
            // A hit means this call already reached the same address with the same register hash
            // and the same bus epoch. The loop then yields instead of running the instruction
            // again. The first instruction of every call always runs, because the generation has
            // changed.
            if (idleGen[slot] == gen && idleAddr[slot] == addr
                    && idleKey[slot] == key && idleEpoch[slot] == epoch) {
                idleYields++;
                break;
            }
            idleGen[slot] = gen;
            idleAddr[slot] = addr;
            idleKey[slot] = key;
            idleEpoch[slot] = epoch;
            // The result of step() is ignored; the loop condition re-checks error, stopped and
            // waiting.
            step();
            executed++;
        }
        return executed;
    }

    // Hash of the register state, used together with the bus epoch to detect idle loops.
    private long stateKey() {
        // XORs each register value into the hash and multiplies by a fixed constant after each
        // step. The address is left out because run() compares it separately.
        long h = 0x9E3779B97F4A7C15L;
        h = (h ^ (accumulator & 0xffff)) * 0x100000001b3L;
        h = (h ^ (indexX & 0xffff)) * 0x100000001b3L;
        h = (h ^ (indexY & 0xffff)) * 0x100000001b3L;
        h = (h ^ (stackPointer & 0xffff)) * 0x100000001b3L;
        h = (h ^ (directPage & 0xffff)) * 0x100000001b3L;
        h = (h ^ (dataBank & 0xff)) * 0x100000001b3L;
        h = (h ^ (statusFlags & 0xff)) * 0x100000001b3L;
        h = (h ^ (emulationMode ? 1L : 0L)) * 0x100000001b3L;
        return h;
    }

    public long getIdleYields() { return idleYields; }
    public int diagnosticStackPointer() { return stackPointer & 0xFFFF; }

    /**
     * One-shot: a second call before reset() does nothing. Otherwise the next 64 instructions
     * executed by step() are recorded.
     */
    public void armBlackScreenTrace() {
        if (blackCpuTraceArmed) return;
        blackCpuTraceArmed = true;
        blackCpuTraceRemaining = blackCpuTrace.length;
    }

    public String blackScreenCpuTrace() {
        if (!blackCpuTraceArmed) return "CPU TRACE: waiting for prolonged forced blank";
        StringBuilder b = new StringBuilder();
        b.append("CPU TRACE v2.10 (one-shot, up to 64 instructions; ")
                .append(blackCpuTraceRemaining == 0 ? "complete" : "remaining=" + blackCpuTraceRemaining)
                .append(") NMI=").append(totalNmiEntries)
                .append(" IRQ=").append(totalIrqEntries)
                .append(" WAI=").append(totalWaiEntries)
                .append(" STP=").append(totalStpEntries)
                .append(" waiting=").append(waiting ? 1 : 0)
                .append(" stopped=").append(stopped ? 1 : 0)
                .append('\n');
        // Oldest entry: (pos - count + 64) mod 64. Before the ring wraps, pos equals count, so
        // start is 0; after 64 or more entries, start equals pos.
        int start = (blackCpuTracePos - blackCpuTraceCount + blackCpuTrace.length) % blackCpuTrace.length;
        for (int i = 0; i < blackCpuTraceCount; i++) {
            b.append(blackCpuTrace[(start + i) % blackCpuTrace.length]).append('\n');
        }
        return b.toString();
    }

    /**
     * Records registers for each opcode at $80:CC00-$80:CD40 into a 48-entry ring; older entries
     * are overwritten.
     */
    private void traceZombiesInstruction(int bank, int addr, int op) {
        if (bank != 0x80 || addr < 0xCC00 || addr > 0xCD40) return;
        zombiesTrace[zombiesTracePos] = String.format(Locale.US,
                "%02X:%04X:%02X A=%04X X=%04X Y=%04X P=%02X",
                bank, addr, op, accumulator & 0xFFFF, indexX & 0xFFFF, indexY & 0xFFFF, statusFlags & 0xFF);
        zombiesTracePos = (zombiesTracePos + 1) % zombiesTrace.length;
        if (zombiesTraceCount < zombiesTrace.length) zombiesTraceCount++;
    }

    /**
     * Records each opcode at $81:F9C0-$81:FA60 into a 64-entry ring. mkTraceHits keeps counting
     * after the ring wraps.
     */
    private void traceMarioKartInstruction(int bank, int addr, int op) {
        if (bank != 0x81 || addr < 0xF9C0 || addr > 0xFA60) return;
        mkTrace[mkTracePos] = String.format(Locale.US,
                "%02X:%04X:%02X A=%04X X=%04X Y=%04X S=%04X D=%04X DB=%02X P=%02X",
                bank, addr, op, accumulator & 0xFFFF, indexX & 0xFFFF,
                indexY & 0xFFFF, stackPointer & 0xFFFF, directPage & 0xFFFF,
                dataBank & 0xFF, statusFlags & 0xFF);
        mkTracePos = (mkTracePos + 1) % mkTrace.length;
        if (mkTraceCount < mkTrace.length) mkTraceCount++;
        mkTraceHits++;
    }

    /**
     * Lists the ring oldest first, separated by " | ", after the total hit count.
     */
    public String marioKartWaitTrace() {
        if (mkTraceCount == 0) return "MKWAIT no hits in $81:F9C0-$81:FA60";
        StringBuilder b = new StringBuilder("MKWAIT hits=").append(mkTraceHits)
                .append(" last ").append(mkTraceCount).append(": ");
        int start = (mkTracePos - mkTraceCount + mkTrace.length) % mkTrace.length;
        for (int i = 0; i < mkTraceCount; i++) {
            if (i > 0) b.append(" | ");
            b.append(mkTrace[(start + i) % mkTrace.length]);
        }
        return b.toString();
    }

    /**
     * Formats the read ring the same way as the wait trace.
     */
    public String marioKartReadTrace() {
        if (mkReadTraceCount == 0) return "MKREAD no reads at $81:FA15";
        StringBuilder b = new StringBuilder("MKREAD hits=").append(mkReadHits)
                .append(" last ").append(mkReadTraceCount).append(": ");
        int start = (mkReadTracePos - mkReadTraceCount + mkReadTrace.length)
                % mkReadTrace.length;
        for (int i = 0; i < mkReadTraceCount; i++) {
            if (i > 0) b.append(" | ");
            b.append(mkReadTrace[(start + i) % mkReadTrace.length]);
        }
        return b.toString();
    }

    /**
     * Appends the latest CPY/BNE detail and the Y-change ring after the instruction ring.
     */
    public String zombiesWaitTrace() {
        if (zombiesTraceCount == 0) return "ZOMBIEWAIT no hits in $80:CC00-$80:CD40";
        StringBuilder b = new StringBuilder("ZOMBIEWAIT last ").append(zombiesTraceCount).append(": ");
        int start = (zombiesTracePos - zombiesTraceCount + zombiesTrace.length) % zombiesTrace.length;
        for (int i = 0; i < zombiesTraceCount; i++) {
            if (i > 0) b.append(" | ");
            b.append(zombiesTrace[(start + i) % zombiesTrace.length]);
        }
        b.append("\n").append(zombiesLoopDetail).append("\n").append(zombieYTraceText());
        return b.toString();
    }

    private void traceApuCmp(int opcodeBank, int opcodePc, int ea, int value, String op) {
        int lo = ea & 0xFFFF;
        // Only the low word of the address is tested, so a compare in any bank can match.
        if (lo < 0x2140 || lo > 0x2143) return;
        apuCmpWaitHits++;
        // The text is refreshed for hits 1 through 15, then only on every 4096th hit: 4096, 8192,
        // and so on.
        if (apuCmpWaitHits < 16 || (apuCmpWaitHits & 0x0FFF) == 0) {
            apuCmpWaitLast = String.format(Locale.US,
                    "APUCMP hits=%,d PC=%02X:%04X %s addr=%02X:%04X mem=%04X A=%04X width=%d P=%02X",
                    apuCmpWaitHits, opcodeBank & 0xFF, opcodePc & 0xFFFF, op,
                    ea >>> 16 & 0xFF, lo, value & 0xFFFF, accumulator & 0xFFFF,
                    getFlag(MEMORY_WIDTH_FLAG) ? 8 : 16, statusFlags & 0xFF);
        }
    }

    public String apuCmpWaitTrace() { return apuCmpWaitLast; }

    private String zombieYTraceText() {
        if (zombieYTraceCount == 0) return "CPUYTRACE waiting";
        StringBuilder b = new StringBuilder("CPUYTRACE ");
        int start = (zombieYTracePos - zombieYTraceCount + zombieYTrace.length) % zombieYTrace.length;
        for (int i = 0; i < zombieYTraceCount; i++) {
            if (i > 0) b.append(" | ");
            b.append(zombieYTrace[(start + i) % zombieYTrace.length]);
        }
        return b.toString();
    }

    public void nmi() {
        totalNmiEntries++;
        if (stopped) return;
        waiting = false;
        if (!emulationMode) push8(programBank);
        push16(programCounter);
        push8(statusFlags);
        setIrqDisable(true);
        clearDecimal();
        programBank = 0;
        programCounter = bus.read16(emulationMode ? 0x00FFFA : 0x00FFEA);
    }

    public void irq() {
        if (totalIrqEntries < Long.MAX_VALUE) {
            bus.ssf2ObserveIrq((programBank << 16) | programCounter, statusFlags,
                    getFlag(IRQ_DISABLE_FLAG));
        }
        totalIrqEntries++;
        if (stopped) return;
        boolean resumesFromWai = waiting;
        waiting = false;
        // WAI is released even when I is set; only the vectoring is masked.
        if (getFlag(IRQ_DISABLE_FLAG)) return;
        if (!emulationMode) push8(programBank);
        push16(programCounter);
        push8(statusFlags);
        setIrqDisable(true);
        clearDecimal();
        programBank = 0;
        // The vector is $00:FFFE in emulation mode and $00:FFEE in native mode.
        programCounter = bus.read16(emulationMode ? 0x00FFFE : 0x00FFEE);
    }

    /**
     * Builds the same frame as nmi() and irq(), then loads the counter from the vector word in
     * bank $00.
     */
    private void softwareInterrupt(int vector) {
        if (!emulationMode) push8(programBank);
        push16(programCounter);
        push8(statusFlags);
        setIrqDisable(true);
        clearDecimal();
        programBank = 0;
        programCounter = bus.read16(vector);
    }

    /**
     * Pulls in the reverse of the push order: P, then the counter, then the bank in native mode
     * only. enforceEmulationFlags runs before the pulls that follow.
     */
    private void rti() {
        statusFlags = pull8();
        enforceEmulationFlags();
        programCounter = pull16();
        if (!emulationMode) programBank = pull8();
    }

    private int fetch8() {
        int value = bus.read8((programBank << 16) | programCounter);
        // The counter wraps from $FFFF to $0000 without changing the bank.
        programCounter = (programCounter + 1) & 0xFFFF;
        return value;
    }

    private int fetch16() {
        int lo = fetch8();
        int hi = fetch8();
        return (hi << 8) | lo;
    }

    private int fetch24() {
        int lo = fetch16();
        int bank = fetch8();
        // Little-endian: the bytes $56 $34 $12 give $123456.
        return (bank << 16) | lo;
    }

    /**
     * In 8-bit index mode only the low byte of X or Y is added.
     */
    private int idxX() { return isIndex16Bit() ? indexX : indexX & 0x00FF; }
    private int idxY() { return isIndex16Bit() ? indexY : indexY & 0x00FF; }
    /**
     * Direct-page addresses have no bank bits, so they address bank $00 and wrap at $FFFF.
     */
    private int addrDp() { return (directPage + fetch8()) & 0xFFFF; }
    private int addrDpX() { return (directPage + fetch8() + idxX()) & 0xFFFF; }
    private int addrDpY() { return (directPage + fetch8() + idxY()) & 0xFFFF; }
    /**
     * DB fills bits 16-23. Indexed sums wrap within 16 bits and never carry into the bank: DB=$7E,
     * $FFF0 plus X=$20 gives $7E:0010.
     */
    private int addrAbs() { return (dataBank << 16) | fetch16(); }
    private int addrAbsX() { return (dataBank << 16) | ((fetch16() + idxX()) & 0xFFFF); }
    private int addrAbsY() { return (dataBank << 16) | ((fetch16() + idxY()) & 0xFFFF); }
    private int addrLong() { return fetch24(); }
    /**
     * Unlike the absolute forms, long,X can carry into the next bank and wraps at 24 bits.
     */
    private int addrLongX() { return (fetch24() + idxX()) & 0xFFFFFF; }
    /**
     * The pointer word is read from the direct page in bank $00, then combined with DB.
     */
    private int addrDpInd() { int q = addrDp(); return (dataBank << 16) | bus.read16(q); }
    /**
     * (dp,X) adds X before reading the pointer; (dp),Y below adds Y after reading it.
     */
    private int addrDpIndX() { int q = (directPage + fetch8() + idxX()) & 0xFFFF; return (dataBank << 16) | bus.read16(q); }
    private int addrDpIndY() { int q = addrDp(); return (dataBank << 16) | ((bus.read16(q) + idxY()) & 0xFFFF); }
    /**
     * Reads a full 3-byte pointer, so the result can lie in any bank without DB.
     */
    private int addrDpLong() { int q = addrDp(); return bus.read24(q) & 0xFFFFFF; }
    private int addrDpLongY() { return (addrDpLong() + idxY()) & 0xFFFFFF; }
    /**
     * The offset is added to the whole 16-bit stack pointer, and the result lies in bank $00.
     */
    private int addrStackRel() { return (stackBase() + fetch8()) & 0xFFFF; }
    private int addrStackRelIndY() {
        int q = addrStackRel();
        return (dataBank << 16) | ((bus.read16(q) + idxY()) & 0xFFFF);
    }
    private int stackBase() { return stackPointer & 0xFFFF; }

    /**
     * Emulation mode forces 8-bit widths even if a P value with M or X clear is present.
     */
    private boolean isMemory8Bit() { return emulationMode || getFlag(MEMORY_WIDTH_FLAG); }
    private boolean isIndex8Bit() { return emulationMode || getFlag(INDEX_WIDTH_FLAG); }
    private boolean isIndex16Bit() { return !isIndex8Bit(); }
    private int widthM() { return isMemory8Bit() ? 8 : 16; }
    private int maskM() { return isMemory8Bit() ? 0x00FF : 0xFFFF; }
    private int maskX() { return isIndex8Bit() ? 0x00FF : 0xFFFF; }
    private int maskX(int value) { return maskX() & value; }

    private int fetchM() { return isMemory8Bit() ? fetch8() : fetch16(); }
    private int fetchX() { return isIndex8Bit() ? fetch8() : fetch16(); }
    private int readM(int ad) {
        return isMemory8Bit() ? bus.read8(ad) : bus.read16(ad);
    }
    private int readX(int ad) { return isIndex8Bit() ? bus.read8(ad) : bus.read16(ad); }

    private void writeM(int ad, int value) {
        if (isMemory8Bit()) bus.write8(ad, value); else bus.write16(ad, value);
    }
    private void writeX(int ad, int value) {
        if (isIndex8Bit()) bus.write8(ad, value); else bus.write16(ad, value);
    }

    /**
     * N and Z are computed at the M width; setNzForWidth masks the value first.
     */
    private void loadA(int value) { setAFrom(value); setNzForWidth(value, widthM()); }

    private void setAFrom(int value) {
        // With 8-bit M, the high byte of A is kept: A=$12FF with value $0034 becomes $1234.
        if (isMemory8Bit()) accumulator = (accumulator & 0xFF00) | (value & 0x00FF);
        else accumulator = value & 0xFFFF;
    }

    /**
     * Example at 8 bits: $80 sets N and clears Z; $100 masks to $00 and sets Z.
     */
    private void setNzForWidth(int value, int width) {
        int mask = width == 8 ? 0x00FF : 0xFFFF;
        int sign = width == 8 ? 0x80 : 0x8000;
        value &= mask;
        setFlag(ZERO_FLAG, value == 0);
        setFlag(NEGATIVE_FLAG, (value & sign) != 0);
    }

    private void setNzForIndex(int value) { setNzForWidth(value, isIndex8Bit() ? 8 : 16); }

    private boolean getFlag(int flag) { return (statusFlags & flag) != 0; }
    private boolean getCarry() { return getFlag(CARRY_FLAG); }
    private void setCarry() { setFlag(CARRY_FLAG, true); }
    private void setCarry(boolean enabled) { setFlag(CARRY_FLAG, enabled); }
    private void clearCarry() { setFlag(CARRY_FLAG, false); }
    private void setIrqDisable(boolean enabled) { setFlag(IRQ_DISABLE_FLAG, enabled); }
    private void clearDecimal() { setFlag(DECIMAL_FLAG, false); }
    private void setDecimal() { setFlag(DECIMAL_FLAG, true); }
    private void clearOverflow() { setFlag(OVERFLOW_FLAG, false); }

    private void setFlag(int flag, boolean enabled) {
        statusFlags = enabled ? (statusFlags | flag) : (statusFlags & ~flag);
    }

    /**
     * Restores the width invariants after any change to P or E. In emulation mode, M and X are
     * set, X and Y are cut to 8 bits, and S is kept on page $01. In native mode with X set, only
     * the index high bytes are cleared. REP, SEP, XCE, PLP and RTI depend on it.
     */
    private void enforceEmulationFlags() {
        if (emulationMode) {
            statusFlags |= 0x30;
            indexX &= 0x00FF;
            indexY &= 0x00FF;
            stackPointer = 0x0100 | (stackPointer & 0x00FF);
        } else if (getFlag(INDEX_WIDTH_FLAG)) {
            indexX &= 0x00FF;
            indexY &= 0x00FF;
        }
    }

    /**
     * The operand comes from fetchM or readM, so it already has the M width; setAFrom keeps the
     * high byte in 8-bit mode.
     */
    private void logicAnd(int value) {
        int r = (accumulator & maskM()) & value;
        setAFrom(r);
        setNzForWidth(r, widthM());
    }

    private void logicOra(int value) {
        int r = (accumulator & maskM()) | value;
        setAFrom(r);
        setNzForWidth(r, widthM());
    }

    private void logicEor(int value) {
        int r = (accumulator & maskM()) ^ value;
        setAFrom(r);
        setNzForWidth(r, widthM());
    }

    private void adc(int value) {
        int mask = maskM();
        int sign = isMemory8Bit() ? 0x80 : 0x8000;
        int a = accumulator & mask;
        int m = value & mask;
        int carry = getCarry() ? 1 : 0;
        int sum = a + m + carry;
        int result = sum & mask;
        // V is set when both operands have the same sign and the binary result has the other sign.
        // Example: $50+$50 at 8 bits gives $A0, V=1, C=0. V is taken from the binary sum even in
        // decimal mode.
        setFlag(OVERFLOW_FLAG, ((~(a ^ m)) & (a ^ result) & sign) != 0);
        // Decimal mode adds digit by digit with a +6 correction. Example: $19+$28 with C=0 gives
        // low digit 17, corrected to $17, so digit 7 with carry 1. The high digit is 1+2+1=4, so
        // the result is $47 with C=0.
        if (getFlag(DECIMAL_FLAG)) {
            int digits = isMemory8Bit() ? 2 : 4;
            int c = carry;
            int r = 0;
            for (int i = 0; i < digits; i++) {
                int shift = i * 4;
                int nib = ((a >>> shift) & 0x0F) + ((m >>> shift) & 0x0F) + c;
                if (nib > 0x09) nib += 0x06;
                c = nib > 0x0F ? 1 : 0;
                r |= (nib & 0x0F) << shift;
            }
            result = r;
            setCarry(c != 0);
        } else {
            setCarry(sum > mask);
        }
        result &= mask;
        setAFrom(result);
        setNzForWidth(result, widthM());
    }

    private void sbc(int value) {
        int mask = maskM();
        int sign = isMemory8Bit() ? 0x80 : 0x8000;
        int a = accumulator & mask;
        int m = value & mask;
        // The carry flag acts as an inverted borrow: C=1 means nothing is borrowed.
        int borrow = getCarry() ? 0 : 1;
        int diff = a - m - borrow;
        int result = diff & mask;
        // V is set when the operands' signs differ and the result's sign differs from A. Example:
        // $50-$B0 with C=1 gives $A0, V=1 and C=0.
        setFlag(OVERFLOW_FLAG, (((a ^ m) & (a ^ result) & sign)) != 0);
        // A negative digit has 6 more subtracted and borrows from the next digit. Example: $42-$15
        // with C=1 has low digit 2-5=-3, then -9, which masks to 7 with a borrow. The high digit
        // is 4-1-1=2, so the result is $27 with C=1.
        if (getFlag(DECIMAL_FLAG)) {
            int digits = isMemory8Bit() ? 2 : 4;
            int b = borrow;
            int r = 0;
            for (int i = 0; i < digits; i++) {
                int shift = i * 4;
                int nib = ((a >>> shift) & 0x0F) - ((m >>> shift) & 0x0F) - b;
                if (nib < 0) { nib -= 0x06; b = 1; } else b = 0;
                r |= (nib & 0x0F) << shift;
            }
            result = r;
            setCarry(b == 0);
        } else {
            setCarry(diff >= 0);
        }
        result &= mask;
        setAFrom(result);
        setNzForWidth(result, widthM());
    }

    private void cmpA(int value) { cmpWidth(accumulator & maskM(), value & maskM(), widthM()); }
    private void cmpX(int reg, int value) { cmpWidth(reg & maskX(), value & maskX(), isIndex8Bit() ? 8 : 16); }

    /**
     * C is set when the register is at least the operand, unsigned; N and Z come from the wrapped
     * difference. Example: $10 compared with $20 gives $F0, so C=0, N=1 and Z=0.
     */
    private void cmpWidth(int a, int m, int width) {
        int mask = width == 8 ? 0x00FF : 0xFFFF;
        int result = (a - m) & mask;
        setCarry((a & mask) >= (m & mask));
        setNzForWidth(result, width);
    }

    /**
     * N and V come from the top two bits of the operand at the M width, not from the AND result.
     */
    private void bitMem(int value) {
        int mask = maskM();
        int sign = isMemory8Bit() ? 0x80 : 0x8000;
        int ov = isMemory8Bit() ? 0x40 : 0x4000;
        setFlag(ZERO_FLAG, ((accumulator & mask) & value) == 0);
        setFlag(NEGATIVE_FLAG, (value & sign) != 0);
        setFlag(OVERFLOW_FLAG, (value & ov) != 0);
    }

    private void tsbtrb(int ad, boolean set) {
        // Z is set from the value memory held before it is modified.
        int old = readM(ad);
        int mask = maskM();
        int a = accumulator & mask;
        setFlag(ZERO_FLAG, (old & a) == 0);
        int n = set ? (old | a) : (old & ~a);
        writeM(ad, n);
    }

    private void incdec(int ad, int delta) {
        // The result wraps at the M width, so $FF+1 at 8 bits stores $00 and sets Z.
        int result = (readM(ad) + delta) & maskM();
        writeM(ad, result);
        setNzForWidth(result, widthM());
    }

    /**
     * The carry is read before it is overwritten, so ROL and ROR shift in the old carry. Example:
     * ROR of $01 at 8 bits with C=1 gives $80 with C=1.
     */
    private int shifted(int value, int mode) {
        int width = widthM();
        int mask = maskM();
        int sign = isMemory8Bit() ? 0x80 : 0x8000;
        int result;
        switch (mode) {
            case 0: // ASL
                setCarry((value & sign) != 0);
                result = (value << 1) & mask;
                break;
            case 1: // LSR
                setCarry((value & 0x1) != 0);
                result = (value >>> 1) & mask;
                break;
            case 2: { // ROL
                int in = getCarry() ? 1 : 0;
                setCarry((value & sign) != 0);
                result = ((value << 1) | in) & mask;
                break;
            }
            default: { // ROR
                int in = getCarry() ? sign : 0;
                setCarry((value & 0x1) != 0);
                result = ((value >>> 1) | in) & mask;
                break;
            }
        }
        setNzForWidth(result, width);
        return result;
    }

    /**
     * The high byte of A is preserved in 8-bit mode through setAFrom.
     */
    private void shiftA(int mode) { setAFrom(shifted(accumulator & maskM(), mode)); }
    private void shiftMem(int ad, int mode) { writeM(ad, shifted(readM(ad), mode)); }

    /**
     * The operand bytes are ordered destination bank, then source bank. Each call moves one byte
     * from the address in X to the address in Y, sets DB to the destination bank and counts A
     * down. It then rewinds the counter 3 bytes to the opcode until A wraps to $FFFF. A=$0002
     * therefore moves three bytes over three steps, and interrupts can be taken between them.
     */
    private void blockMove(boolean increment) {
        int dest = fetch8();
        int src = fetch8();
        bus.write8((dest << 16) | (indexY & 0xFFFF), bus.read8((src << 16) | (indexX & 0xFFFF)));
        dataBank = dest;
        indexX = (indexX + (increment ? 1 : -1)) & 0xFFFF;
        indexY = (indexY + (increment ? 1 : -1)) & 0xFFFF;
        accumulator = (accumulator - 1) & 0xFFFF;
        if (accumulator != 0xFFFF) programCounter = (programCounter - 3) & 0xFFFF;
    }

    /**
     * The offset is a signed byte relative to the next instruction: a branch at $8000 with $FE
     * lands back on $8000.
     */
    private void branch(boolean condition) {
        int rel = (byte) fetch8();
        if (condition) programCounter = (programCounter + rel) & 0xFFFF;
    }

    private int stackAddress() {
        return emulationMode ? (0x0100 | (stackPointer & 0x00FF)) : (stackPointer & 0xFFFF);
    }

    /**
     * Writes first and then decrements, so S always points at the next free byte.
     */
    private void push8(int value) {
        bus.write8(stackAddress(), value);
        stackPointer = emulationMode
                ? (0x0100 | ((stackPointer - 1) & 0x00FF))
                : ((stackPointer - 1) & 0xFFFF);
    }

    /**
     * Increments first and then reads, mirroring push8.
     */
    private int pull8() {
        stackPointer = emulationMode
                ? (0x0100 | ((stackPointer + 1) & 0x00FF))
                : ((stackPointer + 1) & 0xFFFF);
        return bus.read8(stackAddress());
    }

    /**
     * The high byte is pushed first, so the low byte ends at the lower address, where pull16 reads
     * it first.
     */
    private void push16(int value) {
        push8(value >>> 8);
        push8(value);
    }

    private int pull16() {
        int lo = pull8();
        int hi = pull8();
        return (hi << 8) | lo;
    }

    /**
     * pushM and pullM move the high byte only when M is 16-bit, in the same order as push16 and
     * pull16.
     */
    private void pushM(int value) {
        if (!isMemory8Bit()) push8(value >>> 8);
        push8(value);
    }

    private int pullM() {
        if (isMemory8Bit()) return pull8();
        int lo = pull8();
        int hi = pull8();
        return (hi << 8) | lo;
    }

    private void pushX(int value) {
        if (!isIndex8Bit()) push8(value >>> 8);
        push8(value);
    }

    private int pullX() {
        if (isIndex8Bit()) return pull8();
        int lo = pull8();
        int hi = pull8();
        return (hi << 8) | lo;
    }

    private void traceZombieY(int bank, int addr, String op, int old, int value) {
        // This window runs up to $80:CDFF, further than the instruction ring's. Only the low bytes
        // of old and new Y are shown, tagged with the instruction count.
        if (bank != 0x80 || addr < 0xCC00 || addr > 0xCDFF) return;
        zombieYTrace[zombieYTracePos] = String.format(Locale.US,
                "I#%d %02X:%04X %s %02X>%02X A=%04X",
                instructions, bank & 0xFF, addr, op, old & 0xFF, value & 0xFF,
                accumulator & 0xFFFF);
        zombieYTracePos = (zombieYTracePos + 1) % zombieYTrace.length;
        if (zombieYTraceCount < zombieYTrace.length) zombieYTraceCount++;
    }

    /**
     * Returns the 24-bit address of the next instruction step() will fetch.
     */
    public int diagnosticNextPc() {
        return ((programBank & 0xFF) << 16) | (programCounter & 0xFFFF);
    }

    public long getInstructions() { return instructions; }
    public String getLastError() { return lastError; }
    public boolean isStopped() { return stopped; }
    public boolean isWaiting() { return waiting; }

    public String state() {
        return String.format(Locale.US,
                "CPU $%02X:%04X  A=%04X X=%04X Y=%04X S=%04X D=%04X DB=%02X P=%02X E=%d  Instr=%,d Idle=%,d",
                programBank, programCounter, accumulator, indexX, indexY, stackPointer,
                directPage, dataBank, statusFlags, emulationMode ? 1 : 0, instructions, idleYields);
    }
}
