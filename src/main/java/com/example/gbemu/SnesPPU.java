/*
 * Models the SNES picture unit: CPU writes and reads in the $2100–$213F register range fill VRAM,
 * CGRAM and OAM and set render state, and renderFrame turns that state into a 256×224 ARGB image.
 * Rendering draws background layers and sprites into separate main-screen and sub-screen buffers
 * of color, priority rank and owning layer, then applies the color window and color math and
 * converts each 15-bit color through a brightness lookup table into frame. Capture is driven from
 * outside: beginVisibleFrame arms it, a write that enters forced blank or finishVisibleFrame
 * renders at most once per cycle, and copyFrame or copyFrameInto read the result. debugState and
 * the diagnostic getters expose register and sprite state as text and numbers.
 */
package com.example.gbemu;

import java.util.Arrays;
import java.util.Locale;

/*
 * SnesPPU.java — PPU with OBJ instrumentation.
 *
 * OBJTRACE/OBJSUM tell the following cases apart:
 *   - OAM parsed but no sprite visible in the screen range (suspect write),
 *   - sprites visible but without an opaque pixel in the 4bpp pattern,
 *   - opaque sprites/pixels but not enabled in TM/TS,
 *   - opaque sprites/pixels but masked by the OBJ window.
 */
public final class SnesPPU {

    /**
     * Every per-pixel buffer below is WIDTH*HEIGHT long and indexed as y*WIDTH+x.
     */
    public static final int WIDTH = 256;
    public static final int HEIGHT = 224;

    /**
     * Byte-addressed VRAM; word addresses are shifted left one bit, and every access masks with
     * 0xffff so addresses wrap inside the 64 KiB.
     */
    private final byte[] vram = new byte[0x10000];
    /**
     * 256 colors of two little-endian bytes each, forming 15-bit colors with red in bits 0-4,
     * green in bits 5-9 and blue in bits 10-14.
     */
    private final byte[] cgram = new byte[0x200];
    /**
     * Bytes 0x000-0x1FF hold four bytes per sprite for 128 sprites; bytes 0x200-0x21F hold two
     * extra bits per sprite, four sprites per byte.
     */
    private final byte[] oam = new byte[0x220];
    private final int[] frame = new int[WIDTH * HEIGHT];
    /**
     * 15-bit colors of each screen before color math; the pixel of the highest-ranked opaque layer
     * wins.
     */
    private final int[] mainColor = new int[WIDTH * HEIGHT];
    private final int[] subColor = new int[WIDTH * HEIGHT];
    /**
     * Rank of the layer currently owning each pixel; Integer.MIN_VALUE marks a pixel where nothing
     * opaque was drawn, so it keeps the backdrop.
     */
    private final int[] mainPriority = new int[WIDTH * HEIGHT];
    private final int[] subPriority = new int[WIDTH * HEIGHT];
    /**
     * Owner id per pixel: 0-3 background layer, 4 sprite, 5 backdrop; renderFrame uses it as the
     * bit index into cgadsub.
     */
    private final byte[] mainLayer = new byte[WIDTH * HEIGHT];
    private final byte[] subLayer = new byte[WIDTH * HEIGHT];
    /**
     * Sprite palette 0-7 of the pixel if a sprite owns it, else -1; renderFrame keeps palettes
     * below 4 out of color math.
     */
    private final byte[] mainObjPal = new byte[WIDTH * HEIGHT];
    private final byte[] subObjPal = new byte[WIDTH * HEIGHT];

    /**
     * ARGB value for every 15-bit color at the current brightness; a brightness of -1 never
     * matches, so the table is rebuilt on the next render.
     */
    private final int[] argbLut = new int[1 << 15];
    private int argbLutBrightness = -1;

    /**
     * Starts with bit 7 set (forced blank), so renderFrame outputs black until the game clears
     * that bit.
     */
    private int inidisp = 0x80;
    private int setini;
    private int ts;
    private int tm;
    private int bg34nba;
    private int bg12nba;
    private int bgMode;
    private int objsel;

    // Captures the last visible image before the return to blanking.
    private boolean visibleFrameCaptured;
    /**
     * Armed by beginVisibleFrame; together with visibleFrameCaptured it allows exactly one render
     * per cycle, either at forced blank or in finishVisibleFrame.
     */
    private boolean captureVisibleFrame;
    /**
     * Counters reported by videoCaptureReport: captures made just before forced blank, and all
     * captures.
     */
    private long videoCaptureBeforeBlankCount;
    private long videoCaptureFrameCount;

    /**
     * Previous byte written to any mode 7 register; it becomes the low byte of the next 16-bit
     * value, so the registers share one latch.
     */
    private int m7Latch;
    private int m7a, m7b, m7c, m7d, m7x, m7y, m7hofs, m7vofs, m7sel;

    private final int[] bgsc = new int[4];
    private final int[] hofs = new int[4];
    private final int[] vofs = new int[4];
    /**
     * Scroll latches shared by all eight BG scroll registers, holding the byte of the previous
     * scroll write.
     */
    private int bghofsLatch;
    private int bgofsLatch;
    /**
     * cgadd is the CGRAM color index, vmadd a 15-bit VRAM word address, and vmain selects
     * increment step, address remapping and which byte triggers the increment.
     */
    private int cgadd, vmadd, vmain;

    /**
     * Selects which byte of the current color the next $2122 write stores; writes and reads keep
     * separate phases.
     */
    private boolean cgHigh;
    /**
     * 9-bit OAM word address, reloaded into oamAddr on $2102/$2103 writes and at vblank when the
     * display is on.
     */
    private int oamBaseAddr;
    private int oamAddr;
    /**
     * Phase of the two-byte OAM write; low-table bytes are held in oamWriteLatch until the second
     * write.
     */
    private boolean oamHigh;
    private int oamWriteLatch;
    private int oamReadByte;
    /**
     * Counts every $2104 write, for debugState only.
     */
    private long oamWriteCount;
    private int cgramReadByte;

    private int cgadsub, cgwsel;
    /**
     * Fixed color components, each 0-31, used as the second math operand unless the sub screen is
     * selected.
     */
    private int fixedR, fixedG, fixedB;
    private int tsw, tmw, wobjlog, wbglog, wh0, wh1, wh2, wh3, wobjsel, w34sel, w12sel;

    /**
     * Starts with a black frame so copyFrame returns a defined image before the first render.
     */
    public SnesPPU() { clearFrame(0xff000000); }

    /**
     * Returns memories and all registers to power-on state; resetting argbLutBrightness forces the
     * lookup table to be rebuilt on the next render.
     */
    public void reset() {
        Arrays.fill(vram, (byte) 0);
        Arrays.fill(cgram, (byte) 0);
        Arrays.fill(oam, (byte) 0);
        inidisp = 0x80; setini = 0; ts = tm = bg34nba = bg12nba = bgMode = objsel = 0;
        visibleFrameCaptured = false; captureVisibleFrame = false;
        videoCaptureBeforeBlankCount = videoCaptureFrameCount = 0L;
        m7Latch = m7vofs = m7hofs = m7y = m7x = m7d = m7c = m7b = m7a = m7sel = 0;
        Arrays.fill(bgsc, 0); Arrays.fill(hofs, 0); Arrays.fill(vofs, 0);
        bghofsLatch = bgofsLatch = cgadd = vmadd = vmain = 0;
        cgHigh = false; oamBaseAddr = oamAddr = 0; oamHigh = false; oamWriteLatch = oamReadByte = 0;
        oamWriteCount = 0L;
        cgramReadByte = cgadsub = cgwsel = fixedR = fixedG = fixedB = 0;
        tsw = tmw = wobjlog = wbglog = wh0 = wh1 = wh2 = wh3 = wobjsel = w34sel = w12sel = 0;
        argbLutBrightness = -1;
        clearFrame(0xff000000);
    }

    /**
     * The OAM address reloads from the base only while the display is on; during forced blank the
     * current address is left as it is.
     */
    public void beginVblank() {
        if ((inidisp & 0x80) == 0) { oamAddr = oamBaseAddr; oamHigh = false; oamReadByte = 0; }
    }

    /**
     * Clearing visibleFrameCaptured allows one new capture in this cycle; renderVideo false
     * disables capture for it.
     */
    public void beginVisibleFrame(boolean renderVideo) {
        captureVisibleFrame = renderVideo;
        visibleFrameCaptured = false;
    }

    /** Renders, once only, the last visible image of the cycle that is ending. */
    public void finishVisibleFrame() {
        // If a forced-blank snapshot already rendered this cycle, nothing is rendered here, so the
        // pre-blank image is kept instead of later register state.
        if (captureVisibleFrame && !visibleFrameCaptured) {
            renderFrame();
            videoCaptureFrameCount++;
            visibleFrameCaptured = true;
        }
        // Disarming stops later forced-blank writes from snapshotting until the next
        // beginVisibleFrame.
        captureVisibleFrame = false;
    }

    /**
     * Saves the visible image immediately before a forced blank. The PPU writes that
     * follow right after are thus kept apart from the final scene the game actually
     * showed.
     */
    private void snapshotBeforeForcedBlank() {
        if (!captureVisibleFrame || visibleFrameCaptured) return;
        renderFrame();
        visibleFrameCaptured = true;
        videoCaptureFrameCount++;
        // Only this capture path counts toward beforeForcedBlank in the report.
        videoCaptureBeforeBlankCount++;
    }

    /**
     * Return the raw 10-bit scroll values stored by writeHofs and writeVofs.
     */
    public int diagnosticBg1X() { return hofs[0]; }
    public int diagnosticBg1Y() { return vofs[0]; }
    public int diagnosticBg2X() { return hofs[1]; }
    public int diagnosticBg2Y() { return vofs[1]; }
    /**
     * Combines the X byte with its 9th bit from the high table and sign-extends it: X byte 0xF0
     * with high bit 1 gives 0x1F0 = 496, returned as -16. Slots outside 0-127 return 0.
     */
    public int diagnosticSpriteX(int slot) {
        if (slot < 0 || slot >= 128) return 0;
        int x = oam[slot * 4] & 0xff;
        // Slot 5 reads high-table byte 0x201 shifted right by 2, since each byte holds two bits
        // for each of four sprites.
        int hi = (oam[0x200 + (slot >>> 2)] & 0xff) >>> ((slot & 3) * 2) & 1;
        x |= hi << 8;
        return x >= 256 ? x - 512 : x;
    }
    /**
     * Returns the raw Y byte without the wrap above 223 that renderSprites applies.
     */
    public int diagnosticSpriteY(int slot) {
        return slot < 0 || slot >= 128 ? 0 : (oam[slot * 4 + 1] & 0xff);
    }

    /**
     * Only the low byte of rawValue is used and the address is masked to 16 bits, so any bank
     * reaches these registers; unlisted addresses are ignored.
     */
    public void write(int address, int rawValue) {
        int value = rawValue & 0xff;
        switch (address & 0xffff) {
            case 0x2100: {
                // Only the change from display on to forced blank snapshots; further writes with
                // bit 7 already set do not render again.
                if ((inidisp & 0x80) == 0 && (value & 0x80) != 0) {
                    snapshotBeforeForcedBlank();
                }
                inidisp = value;
                break;
            }
            case 0x2101: objsel = value; break;
            // Writing either half of the base address also moves the live address there and
            // restarts both the write and read phases.
            case 0x2102: oamBaseAddr = (oamBaseAddr & 0x100) | value; oamAddr = oamBaseAddr; oamHigh = false; oamReadByte = 0; break;
            case 0x2103: oamBaseAddr = (oamBaseAddr & 0xff) | ((value & 1) << 8); oamAddr = oamBaseAddr; oamHigh = false; oamReadByte = 0; break;
            case 0x2104:
                // Low table: the first byte is latched and the second writes both bytes at word
                // oamAddr, for example oamAddr 5 fills bytes 10 and 11.
                if ((oamAddr & 0x100) == 0) {
                    if (!oamHigh) oamWriteLatch = value;
                    else { int base = (oamAddr << 1) & 0x1ff; oam[base] = (byte) oamWriteLatch; oam[base + 1] = (byte) value; }
                } else {
                    // High table: each byte is written at once; index runs from 0x200 for address
                    // 0x100 to 0x21F for 0x10F with phase 1, inside the 0x220-byte array.
                    int index = ((oamAddr & 0x10f) << 1) + (oamHigh ? 1 : 0);
                    oam[index] = (byte) value;
                }
                oamWriteCount++;
                oamHigh = !oamHigh;
                // The address advances only after the second byte of a pair and wraps at 0x1FF.
                if (!oamHigh) oamAddr = (oamAddr + 1) & 0x1ff;
                break;
            case 0x2105: bgMode = value; break;
            case 0x2107: bgsc[0] = value; break;
            case 0x2108: bgsc[1] = value; break;
            case 0x2109: bgsc[2] = value; break;
            case 0x210a: bgsc[3] = value; break;
            case 0x210b: bg12nba = value; break;
            case 0x210c: bg34nba = value; break;
            // The BG1 scroll registers also feed mode 7 scroll, each value built through its own
            // latch from the same byte.
            case 0x210d: writeHofs(0, value); m7hofs = writeM7Word(m7hofs, value); break;
            case 0x210e: writeVofs(0, value); m7vofs = writeM7Word(m7vofs, value); break;
            case 0x210f: writeHofs(1, value); break;
            case 0x2110: writeVofs(1, value); break;
            case 0x2111: writeHofs(2, value); break;
            case 0x2112: writeVofs(2, value); break;
            case 0x2113: writeHofs(3, value); break;
            case 0x2114: writeVofs(3, value); break;
            case 0x2115: vmain = value; break;
            case 0x2116: vmadd = (vmadd & 0x7f00) | value; break;
            // VRAM word addresses are 15 bits, so bit 7 of the high byte is dropped.
            case 0x2117: vmadd = (vmadd & 0x00ff) | ((value & 0x7f) << 8); break;
            case 0x2118: writeVram(false, value); break;
            case 0x2119: writeVram(true, value); break;
            case 0x211a: m7sel = value; break;
            case 0x211b: m7a = writeM7Word(m7a, value); break;
            case 0x211c: m7b = writeM7Word(m7b, value); break;
            case 0x211d: m7c = writeM7Word(m7c, value); break;
            case 0x211e: m7d = writeM7Word(m7d, value); break;
            case 0x211f: m7x = writeM7Word(m7x, value); break;
            case 0x2120: m7y = writeM7Word(m7y, value); break;
            // Setting the color index restarts both the write and read byte phases.
            case 0x2121: cgadd = value; cgHigh = false; cgramReadByte = 0; break;
            case 0x2122: {
                // Index is color*2 plus phase; the second write drops bit 7 and advances the
                // color, wrapping 255 to 0.
                int index = ((cgadd & 0xff) << 1) | (cgHigh ? 1 : 0);
                cgram[index & 0x1ff] = (byte) (cgHigh ? (value & 0x7f) : value);
                if (cgHigh) cgadd = (cgadd + 1) & 0xff;
                cgHigh = !cgHigh;
                break;
            }
            case 0x2123: w12sel = value; break;
            case 0x2124: w34sel = value; break;
            case 0x2125: wobjsel = value; break;
            case 0x2126: wh0 = value; break;
            case 0x2127: wh1 = value; break;
            case 0x2128: wh2 = value; break;
            case 0x2129: wh3 = value; break;
            case 0x212a: wbglog = value; break;
            case 0x212b: wobjlog = value; break;
            case 0x212c: tm = value; break;
            case 0x212d: ts = value; break;
            case 0x212e: tmw = value; break;
            case 0x212f: tsw = value; break;
            case 0x2130: cgwsel = value; break;
            case 0x2131: cgadsub = value; break;
            case 0x2132:
                // Bits 5, 6 and 7 pick which components take the low five bits, so one write can
                // set several, for example 0xE0|10 sets all three to 10.
                if ((value & 0x20) != 0) fixedR = value & 31;
                if ((value & 0x40) != 0) fixedG = value & 31;
                if ((value & 0x80) != 0) fixedB = value & 31;
                break;
            case 0x2133: setini = value; break;
            default: break;
        }
    }

    /**
     * Joins the previous mode 7 byte (low) with this byte (high) and latches this byte for the
     * next call; the short cast sign-extends, so writes 0x00 then 0xFF give -256 and 0x00 then
     * 0x01 give 256.
     */
    private int writeM7Word(int old, int value) {
        int high = (value & 0xff) << 8;
        int low = m7Latch & 0xff;
        m7Latch = value & 0xff;
        return (short) (high | low);
    }

    /**
     * Builds a 10-bit scroll from this byte as the high part plus bits of the previous scroll
     * byte: writes 0x34 then 0x01 give 0x100 | 0x30 | 4 = 0x134 = 308.
     */
    private void writeHofs(int index, int value) {
        hofs[index] = ((value << 8) | (bgofsLatch & ~7) | (bghofsLatch & 7)) & 0x3ff;
        bgofsLatch = value; bghofsLatch = value;
    }

    /**
     * Vertical scroll is this byte shifted up over the previous scroll byte, masked to 10 bits;
     * only the shared latch is updated.
     */
    private void writeVofs(int index, int value) {
        vofs[index] = ((value << 8) | bgofsLatch) & 0x3ff;
        bgofsLatch = value;
    }

    /**
     * Only OAM, VRAM and CGRAM data ports and two fixed status values are readable; every other
     * address returns 0.
     */
    public int read(int address) {
        switch (address & 0xffff) {
            case 0x2138: {
                int value;
                // Uses the same low/high table addressing as writes, but each byte is returned
                // directly with no latch.
                if ((oamAddr & 0x100) == 0) value = oam[((oamAddr << 1) + oamReadByte) & 0x1ff] & 0xff;
                else value = oam[((oamAddr & 0x10f) << 1) + oamReadByte] & 0xff;
                // The address advances after every second byte read, as with writes.
                oamReadByte ^= 1;
                if (oamReadByte == 0) oamAddr = (oamAddr + 1) & 0x1ff;
                return value;
            }
            case 0x2139: return readVram(false);
            case 0x213a: return readVram(true);
            case 0x213b: {
                // Reads use cgramReadByte for the byte phase, independent of the write phase in
                // cgHigh.
                int index = ((cgadd & 0xff) << 1) | (cgramReadByte & 1);
                int value = cgram[index] & 0xff;
                cgramReadByte ^= 1;
                if (cgramReadByte == 0) cgadd = (cgadd + 1) & 0xff;
                return value;
            }
            case 0x213e: return 0x01;
            case 0x213f: return 0x03;
            default: return 0;
        }
    }

    /**
     * Remaps the word address by VMAIN bits 2-3, rotating the low 8, 9 or 10 bits left by three:
     * mode 1 turns 0x0025 into 0x0028 | 1 = 0x0029.
     */
    private int mappedVmadd() {
        int a = vmadd & 0x7fff;
        switch ((vmain >>> 2) & 3) {
            case 1: return (a & 0x7f00) | ((a & 0x1f) << 3) | ((a >>> 5) & 7);
            case 2: return (a & 0x7e00) | ((a & 0x3f) << 3) | ((a >>> 6) & 7);
            case 3: return (a & 0x7c00) | ((a & 0x7f) << 3) | ((a >>> 7) & 7);
            default: return a;
        }
    }

    /**
     * Step of 1, 32 or 128 words for VMAIN bits 0-1 values 0, 1 and 2 or 3.
     */
    private int vramIncrement() { int s = vmain & 3; return s == 0 ? 1 : s == 1 ? 32 : 128; }
    private void incVmadd() { vmadd = (vmadd + vramIncrement()) & 0x7fff; }

    /**
     * With VMAIN bit 7 clear the address advances after the low byte, with it set after the high
     * byte; the increment applies to the unmapped vmadd.
     */
    private void writeVram(boolean high, int value) {
        int wordAddress = mappedVmadd();
        int byteAddress = (wordAddress << 1) | (high ? 1 : 0);
        vram[byteAddress & 0xffff] = (byte) value;
        boolean inc = (vmain & 0x80) != 0;
        if (high == inc) incVmadd();
    }

    /**
     * Returns the byte at the current address directly and advances by the same rule as writes.
     */
    private int readVram(boolean high) {
        int wordAddress = mappedVmadd();
        int byteAddress = (wordAddress << 1) | (high ? 1 : 0);
        int value = vram[byteAddress & 0xffff] & 0xff;
        boolean inc = (vmain & 0x80) != 0;
        if (high == inc) incVmadd();
        return value;
    }

    /**
     * Little-endian word at a byte address, each byte wrapping inside 64 KiB.
     */
    private int u16(byte[] data, int address) {
        return (data[address & 0xffff] & 0xff) | ((data[(address + 1) & 0xffff] & 0xff) << 8);
    }

    /**
     * Index is a color number; the high byte is masked to 7 bits so the result always fits 15
     * bits.
     */
    private int color15(int index) {
        int lo = cgram[(index * 2) & 0x1ff] & 0xff;
        int hi = cgram[(index * 2 + 1) & 0x1ff] & 0x7f;
        return lo | (hi << 8);
    }

    /**
     * Expands each 5-bit component to 8 bits by x*255/31, then scales by brightness/15 below full
     * brightness: component 31 gives 255, and at brightness 7 gives 255*7/15 = 119.
     */
    private void ensureArgbLut() {
        int b = inidisp & 15;
        if (argbLutBrightness == b) return;
        for (int c = 0; c < (1 << 15); c++) {
            int r8 = (c & 31) * 255 / 31;
            int g8 = ((c >>> 5) & 31) * 255 / 31;
            int b8 = ((c >>> 10) & 31) * 255 / 31;
            if (b < 15) { r8 = r8 * b / 15; g8 = g8 * b / 15; b8 = b8 * b / 15; }
            argbLut[c] = 0xff000000 | (r8 << 16) | (g8 << 8) | b8;
        }
        argbLutBrightness = b;
    }

    private int fixedColor() { return (fixedR & 31) | ((fixedG & 31) << 5) | ((fixedB & 31) << 10); }

    /**
     * Bits per pixel of each BG layer in modes 0-6; 0 means the layer is absent in that mode and
     * renderBg skips it.
     */
    private int bppFor(int mode, int layer) {
        switch (mode) {
            case 0: return 2;
            case 1: return layer <= 1 ? 4 : layer == 2 ? 2 : 0;
            case 2: return layer <= 1 ? 4 : 0;
            case 3: return layer == 0 ? 8 : layer == 1 ? 4 : 0;
            case 4: return layer == 0 ? 8 : layer == 1 ? 2 : 0;
            case 5: return layer == 0 ? 4 : layer == 1 ? 2 : 0;
            case 6: return layer == 0 ? 4 : 0;
            default: return 0;
        }
    }

    /**
     * Each 4-bit field counts 8 KiB of byte address: BG12NBA 0x21 puts BG1 tiles at 0x2000 and BG2
     * tiles at 0x4000.
     */
    private int charBase(int layer) {
        if (layer == 0) return (bg12nba & 0x0f) << 13;
        if (layer == 1) return ((bg12nba >>> 4) & 0x0f) << 13;
        if (layer == 2) return (bg34nba & 0x0f) << 13;
        return ((bg34nba >>> 4) & 0x0f) << 13;
    }

    /**
     * BGMODE bits 4-7 select 16×16 tiles for BG1-BG4.
     */
    private boolean bgTile16(int layer) { return (bgMode & (0x10 << layer)) != 0; }

    /**
     * Ranks share one scale with spriteRank values 3, 5, 8 and 12, higher winning; in mode 1 with
     * BGMODE bit 3 set, high-priority BG3 tiles get 13 and cover even priority-3 sprites.
     */
    private int bgRank(int mode, int layer, boolean high) {
        boolean bg3High = (bgMode & 0x08) != 0;
        if (mode == 1) {
            if (bg3High) {
                if (layer == 2) return high ? 13 : 1;
                if (layer == 0) return high ? 10 : 7;
                if (layer == 1) return high ? 9 : 6;
            } else {
                if (layer == 0) return high ? 10 : 7;
                if (layer == 1) return high ? 9 : 6;
                if (layer == 2) return high ? 4 : 1;
            }
        } else if (mode == 0) {
            if (layer == 0) return high ? 11 : 8;
            if (layer == 1) return high ? 10 : 7;
            if (layer == 2) return high ? 5 : 2;
            if (layer == 3) return high ? 4 : 1;
        } else if (mode >= 2 && mode <= 6) {
            if (layer == 0) return high ? 9 : 4;
            if (layer == 1) return high ? 7 : 2;
        }
        return high ? 5 : 2;
    }

    /**
     * Maps sprite priority 0-3 to ranks 3, 5, 8, 12 between the BG ranks.
     */
    private int spriteRank(int priority) {
        return switch (priority & 3) { case 1 -> 5; case 2 -> 8; case 3 -> 12; default -> 3; };
    }

    /**
     * Palettes are 4 colors at 2bpp and 16 at 4bpp, and 8bpp layers index directly; mode 0 gives
     * each layer its own 32-color block, so BG3 palette 2 pixel 1 is 64+8+1 = 73.
     */
    private int bgPaletteIndex(int mode, int layer, int palette, int pixel) {
        if (mode == 0) return layer * 32 + palette * 4 + pixel;
        if (mode == 1) return (layer < 2 ? palette * 16 : palette * 4) + pixel;
        if (mode == 2) return palette * 16 + pixel;
        if (mode == 3) return layer == 0 ? pixel : palette * 16 + pixel;
        if (mode == 4) return layer == 0 ? pixel : palette * 4 + pixel;
        if (mode == 5) return (layer == 0 ? palette * 16 : palette * 4) + pixel;
        if (mode == 6) return palette * 16 + pixel;
        return pixel;
    }

    /**
     * Planar decode: bit planes 0-1 interleave as two bytes per row, planes 2-3 start 16 bytes
     * later and 4-7 at +32 and +48; bit 7 is the leftmost pixel. A 4bpp tile 3 at base 0 starts at
     * byte 96.
     */
    private int tilePixel(int base, int tile, int bpp, int x, int y) {
        int bytesPerTile = bpp == 2 ? 16 : bpp == 4 ? 32 : 64;
        int tileAddr = (base + tile * bytesPerTile) & 0xffff;
        int bit = 7 - x;
        int p0 = vram[(tileAddr + y * 2) & 0xffff] >>> bit & 1;
        int p1 = vram[(tileAddr + y * 2 + 1) & 0xffff] >>> bit & 1;
        int p = p0 | (p1 << 1);
        if (bpp >= 4) {
            p |= ((vram[(tileAddr + 16 + y * 2) & 0xffff] >>> bit & 1) << 2)
                    | ((vram[(tileAddr + 16 + y * 2 + 1) & 0xffff] >>> bit & 1) << 3);
        }
        if (bpp >= 8) {
            p |= ((vram[(tileAddr + 32 + y * 2) & 0xffff] >>> bit & 1) << 4)
                    | ((vram[(tileAddr + 32 + y * 2 + 1) & 0xffff] >>> bit & 1) << 5)
                    | ((vram[(tileAddr + 48 + y * 2) & 0xffff] >>> bit & 1) << 6)
                    | ((vram[(tileAddr + 48 + y * 2 + 1) & 0xffff] >>> bit & 1) << 7);
        }
        return p;
    }

    /**
     * Layers 0-3 are BG1-BG4, 4 is sprites and 5 the color window; each nibble holds enable and
     * invert bits for windows 1 and 2.
     */
    private int windowSel(int layer) {
        if (layer == 0) return w12sel & 15;
        if (layer == 1) return (w12sel >>> 4) & 15;
        if (layer == 2) return w34sel & 15;
        if (layer == 3) return (w34sel >>> 4) & 15;
        if (layer == 4) return wobjsel & 15;
        return (wobjsel >>> 4) & 15;
    }

    /**
     * Two-bit combine rule for the same layer ids as windowSel.
     */
    private int windowLogic(int layer) {
        if (layer < 4) return (wbglog >>> (layer * 2)) & 3;
        if (layer == 4) return wobjlog & 3;
        return (wobjlog >>> 2) & 3;
    }

    /**
     * When left exceeds right the test accepts both ends instead: left 200, right 50 accepts 0-50
     * and 200-255.
     */
    private boolean inRange(int x, int left, int right) {
        if (left <= right) return x >= left && x <= right;
        return x >= left || x <= right;
    }

    /**
     * True means x is inside the combined window; with neither window enabled it is always false,
     * and with both enabled logic 0-3 selects OR, AND, XOR and XNOR.
     */
    private boolean windowResult(int layer, int x) {
        int sel = windowSel(layer);
        boolean w1Enable = (sel & 1) != 0;
        boolean w1Invert = (sel & 2) != 0;
        boolean w2Enable = (sel & 4) != 0;
        boolean w2Invert = (sel & 8) != 0;
        if (!w1Enable && !w2Enable) return false;
        boolean a = inRange(x, wh0, wh1);
        if (w1Invert) a = !a;
        boolean b = inRange(x, wh2, wh3);
        if (w2Invert) b = !b;
        if (w1Enable && !w2Enable) return a;
        if (!w1Enable) return b;
        int logic = windowLogic(layer);
        switch (logic) {
            case 1: return a && b;
            case 2: return a ^ b;
            case 3: return !(a ^ b);
            case 0: default: return a || b;
        }
    }

    private boolean layerMasked(boolean mainScreen, int layer, int x) {
        int enable = mainScreen ? tmw : tsw;
        return (enable & (1 << layer)) != 0 && windowResult(layer, x);
    }

    /**
     * Draws one BG layer into the main or sub buffers; per pixel the scrolled position wraps to
     * the map size, the map entry gives tile, palette, priority and flips, and non-zero pixels
     * replace the current owner when their rank is equal or higher.
     */
    private void renderBg(int mode, int layer, boolean mainScreen) {
        int enable = mainScreen ? tm : ts;
        if ((enable & (1 << layer)) == 0) return;
        int bpp = bppFor(mode, layer);
        if (bpp == 0) return;
        int[] out = mainScreen ? mainColor : subColor;
        int[] prio = mainScreen ? mainPriority : subPriority;
        byte[] owner = mainScreen ? mainLayer : subLayer;
        int sc = bgsc[layer];
        // BGnSC bits 2-7 count 2 KiB units of byte address, so 0x04 places the map at 0x800; bits
        // 0-1 choose 32 or 64 tiles per axis.
        int mapBase = (sc & 0xfc) << 9;
        int scSize = sc & 3;
        int widthTiles = scSize == 1 || scSize == 3 ? 64 : 32;
        int heightTiles = scSize == 2 || scSize == 3 ? 64 : 32;
        int tilePixels = bgTile16(layer) ? 16 : 8;
        int cbase = charBase(layer);
        int worldWidth = widthTiles * tilePixels;
        int worldHeight = heightTiles * tilePixels;
        int worldWMask = worldWidth - 1;
        int worldHMask = worldHeight - 1;
        boolean windowEnabled = ((mainScreen ? tmw : tsw) & (1 << layer)) != 0 && windowSel(layer) != 0;
        for (int y = 0; y < HEIGHT; y++) {
            // The mask wraps because map sizes in pixels are always powers of two (256 to 1024).
            int wy = (vofs[layer] + y) & worldHMask;
            int ty = wy / tilePixels;
            int py = wy % tilePixels;
            for (int x = 0; x < WIDTH; x++) {
                if (windowEnabled && windowResult(layer, x)) continue;
                int wx = (hofs[layer] + x) & worldWMask;
                int tx = wx / tilePixels;
                int px = wx % tilePixels;
                int screenX = tx >>> 5;
                int screenY = ty >>> 5;
                int sx = widthTiles >>> 5;
                int mapOffset = screenY * sx + screenX;
                int localX = tx & 31;
                int localY = ty & 31;
                // The map is built of 32×32-entry screens of 2 KiB each, laid out row by row; in a
                // 64-wide map tile (40,3) is in screen 1 at mapBase+2048+(3*32+8)*2.
                int entryAddress = mapBase + mapOffset * 2048 + (localY * 32 + localX) * 2;
                int entry = u16(vram, entryAddress);
                int tile = entry & 0x03ff;
                int palette = (entry >>> 10) & 7;
                boolean high = (entry & 0x2000) != 0;
                boolean hflip = (entry & 0x4000) != 0;
                boolean vflip = (entry & 0x8000) != 0;
                int fx = hflip ? tilePixels - 1 - px : px;
                int fy = vflip ? tilePixels - 1 - py : py;
                // A 16×16 tile uses the next tile number for its right half and the tile 16
                // numbers on for its bottom half, so fx 9, fy 12 adds 17.
                if (tilePixels == 16) tile = (tile + (fx >>> 3) + (fy >>> 3) * 16) & 0x03ff;
                int p = tilePixel(cbase, tile, bpp, fx & 7, fy & 7);
                if (p == 0) continue;
                int pos = y * WIDTH + x;
                int prank = bgRank(mode, layer, high);
                // Masking with 0xff keeps the palette index inside the 256 colors.
                if (prank >= prio[pos]) { prio[pos] = prank; out[pos] = color15(bgPaletteIndex(mode, layer, palette, p) & 0xff); owner[pos] = (byte) layer; }
            }
        }
    }

    /**
     * Sign-extends a 13-bit value: 0x1FFF becomes -1 and 0x1000 becomes -4096.
     */
    private int sign13(int value) { value &= 0x1fff; return (value & 0x1000) != 0 ? value - 0x2000 : value; }

    /**
     * Applies the 8.8 fixed-point matrix to each screen position relative to the center (cx, cy)
     * to find a point in the 1024×1024 mode 7 map; tile numbers are read from even VRAM bytes and
     * 8-bit direct-color pixels from odd bytes.
     */
    private void renderMode7(boolean mainScreen) {
        int enable = mainScreen ? tm : ts;
        if ((enable & 1) == 0) return;
        int[] out = mainScreen ? mainColor : subColor;
        int[] prio = mainScreen ? mainPriority : subPriority;
        byte[] owner = mainScreen ? mainLayer : subLayer;
        boolean windowEnabled = ((mainScreen ? tmw : tsw) & 1) != 0 && windowSel(0) != 0;
        int a = (short) m7a, b = (short) m7b, c = (short) m7c, d = (short) m7d, cx = sign13(m7x), cy = sign13(m7y);
        int hofs = sign13(m7hofs), vofs = sign13(m7vofs);
        boolean hflip = (m7sel & 1) != 0;
        boolean vflip = (m7sel & 2) != 0;
        // M7SEL bits 6-7: values 0-1 wrap the map, 2 leaves out-of-map points transparent, 3 fills
        // them with tile 0's pixels.
        int repeat = (m7sel >>> 6) & 3;
        for (int y = 0; y < HEIGHT; y++) {
            int sy = vflip ? 255 - y : y;
            for (int x = 0; x < WIDTH; x++) {
                if (windowEnabled && windowResult(0, x)) continue;
                int sx = hflip ? 255 - x : x;
                // Long arithmetic keeps the products from overflowing; with a = d = 0x100 and b =
                // c = 0 the map point is simply the scrolled screen position.
                long vx = sx + hofs - cx, vy = sy + vofs - cy;
                int srcX = (int) ((a * vx + b * vy) >> 8) + cx;
                int srcY = (int) ((c * vx + d * vy) >> 8) + cy;
                boolean outside = srcX < 0 || srcX >= 1024 || srcY < 0 || srcY >= 1024;
                int pixel = 0;
                if (!outside || repeat < 2) {
                    srcX &= 1023; srcY &= 1023;
                    // The map holds one tile-number byte per word in a 128-tile-wide grid; each
                    // tile is 64 one-byte pixels.
                    int tile = vram[(((srcY >>> 3) * 128 + (srcX >>> 3)) << 1) & 0xffff] & 0xff;
                    int pixelAddress = (tile * 64 + ((srcY & 7) << 3) + (srcX & 7)) & 0x3fff;
                    pixel = vram[(pixelAddress << 1 | 1) & 0xffff] & 0xff;
                } else if (repeat == 3) {
                    int px = srcX & 7, py = srcY & 7;
                    pixel = vram[((py * 8 + px) << 1 | 1) & 0xffff] & 0xff;
                }
                if (pixel == 0) continue;
                int pos = y * WIDTH + x;
                // Mode 7 always draws at rank 4 and owns the pixel as layer 0.
                if (4 >= prio[pos]) { prio[pos] = 4; out[pos] = color15(pixel); owner[pos] = 0; }
            }
        }
    }

    /**
     * OBJSEL bits 5-7 choose the small and large sprite sizes; the high-table size bit picks
     * which, returned as {width, height}.
     */
    private int[] objSize(boolean large) {
        int mode = (objsel >>> 5) & 7;
        int[][] small = {{8, 8}, {8, 8}, {8, 8}, {16, 16}, {16, 16}, {32, 32}, {16, 32}, {16, 32}};
        int[][] big = {{16, 16}, {32, 32}, {64, 64}, {32, 32}, {64, 64}, {64, 64}, {32, 64}, {32, 32}};
        return large ? big[mode] : small[mode];
    }

    /**
     * Sprites are drawn from 127 down to 0, so with the equal-or-higher rank test a lower-numbered
     * sprite overwrites a higher one at the same priority.
     */
    private void renderSprites(boolean mainScreen) {
        int enable = mainScreen ? tm : ts;
        if ((enable & 0x10) == 0) return;
        int[] out = mainScreen ? mainColor : subColor;
        int[] prio = mainScreen ? mainPriority : subPriority;
        byte[] owner = mainScreen ? mainLayer : subLayer;
        byte[] objPal = mainScreen ? mainObjPal : subObjPal;
        boolean windowEnabled = ((mainScreen ? tmw : tsw) & 0x10) != 0 && windowSel(4) != 0;
        // nameBase is a word address in 8K-word steps; the second table sits ((OBJSEL bits
        // 3-4)+1)*4K words further and is chosen by attribute bit 0, and both are doubled into
        // byte addresses.
        int nameBase = (objsel & 7) << 13;
        int nameSelect = ((objsel >>> 3) & 3) + 1;
        int nameOffset = nameSelect << 12;
        for (int i = 127; i >= 0; i--) {
            int o = i * 4;
            int x = oam[o] & 0xff;
            int y = oam[o + 1] & 0xff;
            int tile = oam[o + 2] & 0xff;
            int attr = oam[o + 3] & 0xff;
            // Bit 0 is the 9th X bit and bit 1 selects the large size.
            int high = (oam[0x200 + (i >>> 2)] & 0xff) >>> ((i & 3) * 2) & 3;
            x |= (high & 1) << 8;
            if (x >= 256) x -= 512;
            // Y values 224 and above become negative so sprites can enter from the top: 0xF0
            // becomes -16.
            if (y >= 224) y -= 256;
            int[] size = objSize((high & 2) != 0);
            int width = size[0], height = size[1];
            // Sprites entirely off screen are skipped before any pixel work.
            if (x >= WIDTH || x + width <= 0 || y >= HEIGHT || y + height <= 0) continue;
            boolean hflip = (attr & 0x40) != 0;
            boolean vflip = (attr & 0x80) != 0;
            int priority = (attr >>> 4) & 3;
            // Sprite colors come from the upper 128 CGRAM entries: palette 7, pixel 15 uses color
            // 128+112+15 = 255.
            int palette = (attr >>> 1) & 7;
            int table = (attr & 1) != 0 ? nameOffset : 0;
            int baseNameAddress = (nameBase + table) << 1;
            int rank = spriteRank(priority);
            for (int py = 0; py < height; py++) {
                int yy = y + py;
                if (yy < 0 || yy >= HEIGHT) continue;
                int ty = vflip ? height - 1 - py : py;
                for (int px = 0; px < width; px++) {
                    int xx = x + px;
                    if (xx < 0 || xx >= WIDTH) continue;
                    if (windowEnabled && windowResult(4, xx)) continue;
                    int tx = hflip ? width - 1 - px : px;
                    // Sprite tiles form a grid 16 tiles wide; the 0xff mask wraps inside one
                    // 256-tile table.
                    int t = (tile + (tx >>> 3) + (ty >>> 3) * 16) & 0xff;
                    int p = tilePixel(baseNameAddress, t, 4, tx & 7, ty & 7);
                    if (p == 0) continue;
                    int pos = yy * WIDTH + xx;
                    if (rank >= prio[pos]) {
                        prio[pos] = rank;
                        out[pos] = color15(128 + palette * 16 + p);
                        owner[pos] = 4;
                        objPal[pos] = (byte) palette;
                    }
                }
            }
        }
    }

    /**
     * Action 0 never applies, 1 applies outside the color window, 2 inside, 3 always.
     */
    private boolean colorWindowAction(int action, boolean inside) {
        switch (action & 3) {
            case 1: return !inside;
            case 2: return inside;
            case 3: return true;
            case 0:
            default: return false;
        }
    }

    /**
     * Adds with a clamp at 31 or subtracts with a clamp at 0 per component, then halves if CGADSUB
     * bit 6 is set and halving is allowed: red 20+20 clamps to 31 and halves to 15.
     */
    private int mathColor(int a, int b, boolean halfAllowed) {
        int ar = a & 31, ag = (a >>> 5) & 31, ab = (a >>> 10) & 31;
        int br = b & 31, bg = (b >>> 5) & 31, bb = (b >>> 10) & 31;
        boolean subtract = (cgadsub & 0x80) != 0;
        boolean half = (cgadsub & 0x40) != 0 && halfAllowed;
        int r, g, bl;
        if (subtract) {
            r = Math.max(0, ar - br); g = Math.max(0, ag - bg); bl = Math.max(0, ab - bb);
        } else {
            r = Math.min(31, ar + br); g = Math.min(31, ag + bg); bl = Math.min(31, ab + bb);
        }
        if (half) { r >>= 1; g >>= 1; bl >>= 1; }
        return r | (g << 5) | (bl << 10);
    }

    /**
     * Forced blank renders solid black; otherwise buffers start as backdrop color 0 with no owner,
     * BG or mode 7 layers and then sprites are drawn to both screens, and each pixel gets clipping
     * and color math before the lookup into frame.
     */
    public void renderFrame() {
        if ((inidisp & 0x80) != 0) { clearFrame(0xff000000); return; }
        int backdrop = color15(0);
        Arrays.fill(mainColor, backdrop);
        Arrays.fill(subColor, backdrop);
        Arrays.fill(mainPriority, Integer.MIN_VALUE);
        Arrays.fill(subPriority, Integer.MIN_VALUE);
        Arrays.fill(mainLayer, (byte) 5);
        Arrays.fill(subLayer, (byte) 5);
        Arrays.fill(mainObjPal, (byte) -1);
        Arrays.fill(subObjPal, (byte) -1);

        int mode = bgMode & 7;
        if (mode <= 6) {
            // Layers go from BG4 down to BG1, so at equal rank the lower-numbered layer replaces
            // the one drawn earlier.
            for (int layer = 3; layer >= 0; layer--) { renderBg(mode, layer, true); renderBg(mode, layer, false); }
        } else if (mode == 7) {
            renderMode7(true); renderMode7(false);
        }
        renderSprites(true);
        renderSprites(false);
        ensureArgbLut();

        int fixed = fixedColor();
        // CGWSEL bit 1 makes the sub screen the math operand instead of the fixed color; bits 6-7
        // force the main color to black and bits 4-5 block math, each by colorWindowAction.
        boolean useSubForMath = (cgwsel & 0x02) != 0;
        int mathClip = (cgwsel >>> 6) & 3;
        int preventMask = (cgwsel >>> 4) & 3;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int pos = y * WIDTH + x;
                int mc = mainColor[pos];
                int ownerId = mainLayer[pos] & 0xff;
                boolean inColorWindow = windowResult(5, x);
                if (colorWindowAction(mathClip, inColorWindow)) mc = 0;
                boolean prevented = colorWindowAction(preventMask, inColorWindow);
                // CGADSUB bits 0-5 enable math for owners BG1-BG4, sprites and backdrop; Math.min
                // caps the id at the backdrop bit.
                boolean math = (cgadsub & (1 << Math.min(5, ownerId))) != 0;
                // Sprite pixels using palettes 0-3 never take part in color math.
                if (ownerId == 4 && (mainObjPal[pos] & 0xff) < 4) math = false;
                if (!prevented && math) {
                    int second = fixed; boolean halfAllowed = true;
                    if (useSubForMath) {
                        // Where the sub screen has nothing drawn, the fixed color is used and
                        // halving is switched off.
                        if (subPriority[pos] != Integer.MIN_VALUE) second = subColor[pos];
                        else halfAllowed = false;
                    }
                    mc = mathColor(mc, second, halfAllowed);
                }
                // The mask keeps the math result inside the 32768-entry lookup table.
                frame[pos] = argbLut[mc & 0x7fff];
            }
        }
    }

    /**
     * pending is 1 while capture is armed and finishVisibleFrame has not yet run.
     */
    public String videoCaptureReport() {
        return "VIDEO-CAPTURE v2.10 captured=" + videoCaptureFrameCount
                + " beforeForcedBlank=" + videoCaptureBeforeBlankCount
                + " pending=" + (captureVisibleFrame ? 1 : 0);
    }

    /**
     * Formats with Locale.US so numbers always use ASCII digits; the text is several register
     * lines followed by the sprite trace.
     */
    public String debugState() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.US,
                "PPU INIDISP=$%02X blank=%s bright=%d BGMODE=$%02X mode=%d TM=$%02X TS=$%02X TMW=$%02X TSW=$%02X\n",
                inidisp & 0xff, (inidisp & 0x80) != 0 ? "1" : "0", inidisp & 15,
                bgMode & 0xff, bgMode & 7, tm & 0xff, ts & 0xff, tmw & 0xff, tsw & 0xff));
        sb.append(String.format(Locale.US,
                "SC=%02X/%02X/%02X/%02X NBA=%02X/%02X scroll1=%d,%d OBJSEL=$%02X\n",
                bgsc[0] & 0xff, bgsc[1] & 0xff, bgsc[2] & 0xff, bgsc[3] & 0xff,
                bg12nba & 0xff, bg34nba & 0xff, hofs[0], vofs[0], objsel & 0xff));
        sb.append(String.format(Locale.US,
                "WINSEL=%02X/%02X/%02X WH=%02X-%02X/%02X-%02X LOG=%02X/%02X\n",
                w12sel & 0xff, w34sel & 0xff, wobjsel & 0xff, wh0 & 0xff, wh1 & 0xff,
                wh2 & 0xff, wh3 & 0xff, wbglog & 0xff, wobjlog & 0xff));
        sb.append(String.format(Locale.US,
                "VMADD=$%04X VMAIN=$%02X CGADD=$%02X SETINI=$%02X CMATH=%02X/%02X FIX=%02X,%02X,%02X\n",
                vmadd & 0x7fff, vmain & 0xff, cgadd & 0xff, setini & 0xff,
                cgwsel & 0xff, cgadsub & 0xff, fixedR, fixedG, fixedB));
        sb.append(String.format(Locale.US,
                "M7 SEL=%02X A=%04X B=%04X C=%04X D=%04X X=%04X Y=%04X H=%04X V=%04X\n",
                m7sel & 0xff, m7a & 0xffff, m7b & 0xffff, m7c & 0xffff, m7d & 0xffff,
                m7x & 0xffff, m7y & 0xffff, m7hofs & 0xffff, m7vofs & 0xffff));
        // nonzero counts non-zero bytes across all 0x220 OAM bytes, including the high table.
        sb.append(String.format(Locale.US, "OAM writes=%d addr=$%03X base=$%03X phase=%d nonzero=%d\n",
                oamWriteCount, oamAddr & 0x1ff, oamBaseAddr & 0x1ff, oamHigh ? 1 : 0, countNonzeroOam()));
        sb.append(objDebugState());
        return sb.toString();
    }

    /**
     * Parses OAM as renderSprites does, in ascending order, counting on-screen sprites, those with
     * an opaque pixel and those inside the main-screen sprite window, and lists up to 20 sprites
     * that have opaque pixels or any non-zero byte.
     */
    private String objDebugState() {
        StringBuilder sb = new StringBuilder(512);
        int nameBase = (objsel & 7) << 13;
        int nameSelect = ((objsel >>> 3) & 3) + 1;
        int nameOffset = nameSelect << 12;
        int parsedVisible = 0, visibleNonEmpty = 0, visibleWindowBlocked = 0, listed = 0;
        for (int i = 0; i < 128; i++) {
            int o = i * 4;
            int x = oam[o] & 0xff;
            int y = oam[o + 1] & 0xff;
            int tile = oam[o + 2] & 0xff;
            int attr = oam[o + 3] & 0xff;
            int high = (oam[0x200 + (i >>> 2)] & 0xff) >>> ((i & 3) * 2) & 3;
            x |= (high & 1) << 8;
            if (x >= 256) x -= 512;
            if (y >= 224) y -= 256;
            int[] size = objSize((high & 2) != 0);
            int width = size[0], height = size[1];
            if (x >= WIDTH || x + width <= 0 || y >= HEIGHT || y + height <= 0) continue;
            parsedVisible++;
            int table = (attr & 1) != 0 ? nameOffset : 0;
            int baseNameAddress = (nameBase + table) << 1;
            int opaque = 0;
            // Sampling stops after four opaque pixels, so px counts at most 4.
            for (int py = 0; py < height && opaque < 4; py++) {
                int ty = (attr & 0x80) != 0 ? height - 1 - py : py;
                for (int px = 0; px < width && opaque < 4; px++) {
                    int tx = (attr & 0x40) != 0 ? width - 1 - px : px;
                    int t = (tile + (tx >>> 3) + (ty >>> 3) * 16) & 0xff;
                    if (tilePixel(baseNameAddress, t, 4, tx & 7, ty & 7) != 0) opaque++;
                }
            }
            if (opaque > 0) visibleNonEmpty++;
            // Tests a single column, the sprite's X clamped to 0-255, against the main-screen
            // window enable only.
            boolean windowed = (tmw & 0x10) != 0 && windowSel(4) != 0 && windowResult(4, Math.max(0, Math.min(255, x)));
            if (windowed) visibleWindowBlocked++;
            // OR-ing the four bytes is non-zero exactly when any byte of the entry is non-zero.
            if (listed < 20 && (opaque > 0 || (oam[o] | oam[o + 1] | oam[o + 2] | oam[o + 3]) != 0)) {
                if (listed == 0) sb.append("OBJTRACE ");
                else sb.append(" | ");
                sb.append(String.format(Locale.US,
                        "#%d x=%d y=%d t=%02X a=%02X hi=%d sz=%dx%d pal=%d pri=%d pg=%04X px=%d win=%d",
                        i, x, y, tile, attr, high, width, height,
                        (attr >>> 1) & 7, (attr >>> 4) & 3, table,
                        opaque, windowed ? 1 : 0));
                listed++;
            }
        }
        if (listed == 0) sb.append("OBJTRACE none");
        sb.append(String.format(Locale.US,
                "\nOBJSUM visible=%d nonEmpty=%d windowed=%d TM=%02X TS=%02X TMW=%02X TSW=%02X WOBJ=%02X base=%04X nameOff=%04X",
                parsedVisible, visibleNonEmpty, visibleWindowBlocked, tm & 0xff, ts & 0xff,
                tmw & 0xff, tsw & 0xff, wobjsel & 0xff, nameBase, nameOffset));
        return sb.toString();
    }

    private int countNonzeroOam() {
        int count = 0;
        for (byte b : oam) if (b != 0) count++;
        return count;
    }

    private void clearFrame(int argb) { Arrays.fill(frame, argb); }
    /**
     * Returns a new array on each call, so the caller may keep it while rendering continues.
     */
    public int[] copyFrame() { return Arrays.copyOf(frame, frame.length); }
    /**
     * Does nothing when destination is null or shorter than the frame.
     */
    public void copyFrameInto(int[] destination) {
        if (destination == null || destination.length < frame.length) return;
        System.arraycopy(frame, 0, destination, 0, frame.length);
    }
}
