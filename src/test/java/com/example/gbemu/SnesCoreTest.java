/*
 * Tests the emulator core end to end. Most tests build a small ROM image with TestRoms, boot it in
 * a SnesConsole, run whole frames and read back one pixel; the rest drive SnesPPU or SnesAPU
 * directly. The programs report results by writing a 15-bit colour to CGRAM, so a right or wrong
 * answer becomes an expected ARGB value at the screen centre. Each case gets a fresh console,
 * except in the joypad test, where every check relies on the frames and button changes before it.
 */
package com.example.gbemu;

import static com.example.gbemu.TestRoms.RED;
import static com.example.gbemu.TestRoms.RED_PIXEL;
import static com.example.gbemu.TestRoms.START;
import static com.example.gbemu.TestRoms.argb;
import static com.example.gbemu.TestRoms.image;
import static com.example.gbemu.TestRoms.joypadPixel;
import static com.example.gbemu.TestRoms.loRom;
import static com.example.gbemu.TestRoms.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The core's rules, through SnesConsole and tiny ROM images. */
public class SnesCoreTest {
    private static final int BLACK = 0xFF000000;

    /**
     * Boots a fresh console and runs the given number of frames, each checked by frames.
     */
    private static SnesConsole run(byte[] rom, int frames) {
        SnesConsole console = new SnesConsole(rom);
        frames(console, frames);
        return console;
    }

    private static int pixel(SnesConsole console) {
        // Samples row 112, column 128 of the 256-pixel-wide frame, near the centre, so a backdrop
        // colour shows there whatever the layers draw at the edges.
        return console.copyFrame()[112 * 256 + 128];
    }

    private static void frames(SnesConsole console, int frames) {
        // A false return from runFrameFast fails the test at that frame instead of letting a
        // stalled frame pass with a stale picture.
        for (int i = 0; i < frames; i++) assertTrue(console.runFrameFast(1000000));
    }

    @Test
    public void cartridgeMappingCopierHeaderSramAndSize() {
        // A HiROM header scores above the empty LoROM one, and its code runs from file offset $8000.
        byte[] hi = image(0x10000, 0xFFC0, 0x21, 0, 0, 1, "HI", 0x8000, RED);
        SnesConsole hiConsole = run(hi, 1);
        assertTrue(hiConsole.cartridgeInfo().contains("Mapping: HIROM"));
        assertEquals(RED_PIXEL, pixel(hiConsole));
        // A full LoROM header outscores a HiROM map byte alone.
        byte[] both = image(0x10000, 0x7FC0, 0x20, 0, 0, 1, "LO", 0, RED);
        // Sets only the HiROM map byte in the high header area, leaving the rest of that header
        // empty.
        put(both, 0xFFC0 + 0x15, "31");
        assertTrue(run(both, 1).cartridgeInfo().contains("Mapping: LOROM"));

        // A 512-byte copier header is skipped.
        byte[] plain = loRom("RED", RED);
        SnesConsole copier = run(TestRoms.withCopierHeader(plain), 1);
        // The 512 zero bytes are dropped, so the size reads as the plain 32 KiB image.
        assertTrue(copier.cartridgeInfo().contains("ROM: 32 KiB"));
        assertEquals(RED_PIXEL, pixel(copier));

        // 8 KiB of SRAM at $70:0000, mirrored at $70:2000.
        byte[] sram = image(0x8000, 0x7FC0, 0x20, 2, 3, 1, "SRAM", 0,
                START + "A9 1F 8F 00 00 70 9C 21 21 AF 00 20 70 8D 22 21 9C 22 21 A9 0F 8D 00 21 80 FE");
        // Type 2 with SRAM code 3 is expected to report 8 KiB (2^3 KiB), and the program only
        // turns red if a byte stored at $70:0000 reads back through $70:2000.
        SnesConsole sramConsole = run(sram, 1);
        assertTrue(sramConsole.cartridgeInfo().contains("SRAM: 8 KiB"));
        assertEquals(RED_PIXEL, pixel(sramConsole));

        // One byte short of 32 KiB is rejected at construction.
        assertThrows(IllegalArgumentException.class, () -> new SnesConsole(new byte[0x7FFF]));
    }

    @Test
    public void joypadAutoReadSerialReadAndPressBetweenLatches() {
        SnesConsole pad = run(loRom("PAD", TestRoms.JOYPAD), 1);
        int[] buttons = {SnesInput.BTN_B, SnesInput.BTN_Y, SnesInput.BTN_SELECT, SnesInput.BTN_START,
                SnesInput.BTN_UP, SnesInput.BTN_DOWN, SnesInput.BTN_LEFT, SnesInput.BTN_RIGHT,
                SnesInput.BTN_A, SnesInput.BTN_X, SnesInput.BTN_L, SnesInput.BTN_R};
        // Button i is expected at JOY1 bit 15 - i: B (i = 0) gives 0x8000, A (i = 8) gives 0x0080,
        // R (i = 11) gives 0x0010.
        for (int i = 0; i < buttons.length; i++) {
            pad.setButton(buttons[i], true);
            // Two frames are run so at least one VBlank auto-read latches the new state before the
            // program copies it to the colour.
            frames(pad, 2);
            assertEquals("JOY1 bit of button " + buttons[i], joypadPixel(0x8000 >> i), pixel(pad));
            // Released before the next button so each check sees a single bit.
            pad.setButton(buttons[i], false);
        }
        frames(pad, 2);
        assertEquals(joypadPixel(0), pixel(pad));
        // Pressed and released between two VBlank latches: the next latch still has it.
        pad.setButton(SnesInput.BTN_A, true);
        pad.setButton(SnesInput.BTN_A, false);
        frames(pad, 2);
        // 0x0080 is A's JOY1 bit, so the short press survived until the latch.
        assertEquals(joypadPixel(0x0080), pixel(pad));
        frames(pad, 2);
        // One latch later the released button is gone.
        assertEquals(joypadPixel(0), pixel(pad));

        // Strobe $4016, then eight serial reads rolled into $10: B first, so Y lands in bit 6.
        SnesConsole serial = new SnesConsole(loRom("SERIAL", START + "A9 0F 8D 00 21 A9 01 8D 16 40 9C 16 40 "
                + "A2 08 AD 16 40 4A 26 10 CA D0 F7 9C 21 21 A5 10 8D 22 21 9C 22 21 80 E0"));
        serial.setButton(SnesInput.BTN_Y, true);
        frames(serial, 2);
        // Y alone in bit 6 is the colour 0x40: green 2, shown as 2 * 255 / 31 = 16, so 0xFF001000.
        assertEquals(argb(0x40), pixel(serial));
    }

    @Test
    public void dmaWramPortAndHardwareMath() {
        // DMA channel 0 copies the two bytes at $8100 through the WRAM data port to $7E:0100;
        // channel 1 copies them from there to CGRAM ($2122).
        String dma = START + "9C 81 21 A9 01 8D 82 21 9C 83 21 "
                + "9C 00 43 A9 80 8D 01 43 9C 02 43 A9 81 8D 03 43 9C 04 43 A9 02 8D 05 43 9C 06 43 A9 01 8D 0B 42 "
                + "9C 21 21 9C 10 43 A9 22 8D 11 43 9C 12 43 A9 01 8D 13 43 A9 7E 8D 14 43 A9 02 8D 15 43 9C 16 43 "
                + "A9 02 8D 0B 42 A9 0F 8D 00 21 80 FE";
        byte[] rom = loRom("DMA", dma);
        // The two bytes at file offset 0x100 (CPU $8100) are the little-endian colour 0x001F, so
        // red appears only if both DMA transfers copy them in order.
        put(rom, 0x100, "1F 00");
        assertEquals(RED_PIXEL, pixel(run(rom, 1)));

        // 255 * 255, 1000 / 7 and 1000 / 0. Each check loads its number into X; a wrong result
        // shows that number as the colour.
        String math = START + "A9 0F 8D 00 21 9C 21 21 "
                + "A2 01 A9 FF 8D 02 42 A9 FF 8D 03 42 AD 16 42 C9 01 D0 60 AD 17 42 C9 FE D0 59 "
                + "A2 02 A9 E8 8D 04 42 A9 03 8D 05 42 A9 07 8D 06 42 AD 14 42 C9 8E D0 41 AD 15 42 D0 3C "
                + "AD 16 42 C9 06 D0 35 "
                + "A2 03 A9 E8 8D 04 42 A9 03 8D 05 42 9C 06 42 AD 14 42 C9 FF D0 1F AD 15 42 C9 FF D0 18 "
                + "AD 16 42 C9 E8 D0 11 AD 17 42 C9 03 D0 0A "
                + "A9 1F 8D 22 21 9C 22 21 80 FE 8E 22 21 A9 7C 8D 22 21 80 FE";
        SnesConsole mathConsole = run(loRom("MATH", math), 1);
        assertEquals("check that failed, as the colour", RED_PIXEL, pixel(mathConsole));
    }

    @Test
    public void iplUploadStartsSpcProgramThatRendersSound() {
        short[] pcm = new short[4096];
        SnesConsole silent = run(loRom("RED", RED), 10);
        // A ROM that never touches the APU must render only zero samples.
        assertEquals(0, loudest(pcm, silent.renderAudioPcm(pcm, 2048)));

        SnesConsole sound = run(TestRoms.soundRom(), 10);
        int count = sound.renderAudioPcm(pcm, 2048);
        assertTrue("PCM samples rendered: " + count, count > 0);
        // The square wave must reach an amplitude above 1000, not just render silent samples.
        assertTrue(loudest(pcm, count) > 1000);

        // CLRC, then SUBW YA, $10 with YA = 5 and $10 = 2: the carry is not a borrow, so port 0 gets 3.
        SnesAPU apu = new SnesAPU();
        byte[] spc = TestRoms.hex("E8 05 8D 00 8F 02 10 8F 00 11 60 9A 10 C4 F4 CB F5 2F FE");
        // Program bytes go straight into APU RAM at $0200, with no IPL handshake.
        for (int i = 0; i < spc.length; i++) apu.uploadByte(0x200 + i, spc[i]);
        apu.startUploadedProgram(0x200, null, null);
        apu.runCycles(100);
        assertEquals(3, apu.cpuReadPort(0));
        // The result 3 fits in the low half of YA, so the high half, read through port 1, stays 0.
        assertEquals(0, apu.cpuReadPort(1));
    }

    private static int loudest(short[] pcm, int count) {
        int max = 0;
        // Math.abs works on the value widened to int, so -32768 counts as 32768 rather than
        // overflowing.
        for (int i = 0; i < count; i++) max = Math.max(max, Math.abs(pcm[i]));
        return max;
    }

    @Test
    public void dsp1MultiplyResultReadBackOnHiRomType5() {
        // Command $00 multiplies $4000 (0.5) by $003E in Q15: $001F, red, read back from $00:6000.
        String multiply = "9C 00 60 9C 00 60 A9 40 8D 00 60 A9 3E 8D 00 60 9C 00 60 ";
        String show = "9C 21 21 AD 00 60 8D 22 21 AD 00 60 8D 22 21 A9 0F 8D 00 21 80 FE";
        // $4000 * $003E >> 15 = $3E / 2 = $001F, which the show code writes to CGRAM low byte
        // first.
        assertEquals(RED_PIXEL, pixel(run(dsp1Rom(multiply + show), 1)));
        // A new opcode drops the unread result of $7F7F * $7F7F and starts the next command.
        String unread = "9C 00 60 A9 7F 8D 00 60 8D 00 60 8D 00 60 8D 00 60 ";
        assertEquals(RED_PIXEL, pixel(run(dsp1Rom(unread + multiply + show), 1)));
        // Command $0E takes two words and adds the centre (0, 0): $001F comes back.
        String target = "A9 0E 8D 00 60 A9 1F 8D 00 60 9C 00 60 9C 00 60 9C 00 60 ";
        assertEquals(RED_PIXEL, pixel(run(dsp1Rom(target + show), 1)));
    }

    private static byte[] dsp1Rom(String code) {
        // Cartridge type 5 on a 64 KiB HiROM image; the code sits at file offset $8000, where the
        // header's reset vector points.
        return image(0x10000, 0xFFC0, 0x21, 5, 0, 1, "DSP1", 0x8000, START + code);
    }

    @Test
    public void mode1LayersAndSpritesStackByPriority() {
        // With the BG3 priority bit, BG3's high tiles cover even priority-3 sprites.
        assertEquals(RED_PIXEL, mode1Pixel(true, 2, true, 3));
        // Without it, BG2 and BG3 tiles cover sprites one step below them...
        assertEquals(RED_PIXEL, mode1Pixel(false, 1, true, 2));
        assertEquals(RED_PIXEL, mode1Pixel(false, 1, false, 1));
        assertEquals(RED_PIXEL, mode1Pixel(false, 2, true, 0));
        // ...and sprites one step higher cover them.
        assertEquals(0xFFFFFFFF, mode1Pixel(false, 0, false, 2));
        assertEquals(0xFFFFFFFF, mode1Pixel(false, 2, true, 1));
    }

    /**
     * Pixel (0, 0) of a mode 1 frame where a red tile of {@code layer} overlaps a white sprite of
     * {@code spritePriority}; the tile's priority bit is {@code high}.
     */
    private static int mode1Pixel(boolean bg3High, int layer, boolean high, int spritePriority) {
        SnesPPU ppu = new SnesPPU();
        // Address and value pairs written in order: brightness, mode 1 with or without the BG3
        // priority bit, the map address of the chosen layer, that layer plus sprites on the main
        // screen, red at CGRAM 1, white (0x7FFF) at CGRAM $81, and one sprite at (0, 0) with tile
        // 1 and its priority in attribute bits 4 and 5.
        int[] regs = {0x2100, 0x0F, 0x2105, bg3High ? 0x09 : 0x01, 0x210C, 0x01, 0x2107 + layer, 0x20,
                0x212C, 0x10 | 1 << layer, 0x2115, 0x80, 0x2121, 0x01, 0x2122, 0x1F, 0x2122, 0x00,
                0x2121, 0x81, 0x2122, 0xFF, 0x2122, 0x7F, 0x2104, 0, 0x2104, 0, 0x2104, 1, 0x2104, spritePriority << 4};
        for (int i = 0; i < regs.length; i += 2) ppu.write(regs[i], regs[i + 1]);
        // Tile 1 is pixel 1 throughout: 4bpp at word $0010 (BG1, BG2, sprites), 2bpp at $1008 (BG3).
        for (int tileWord : new int[] {0x0010, 0x1008}) {
            ppu.write(0x2116, tileWord & 0xFF);
            ppu.write(0x2117, tileWord >> 8);
            // Only the first bitplane gets 0xFF, so every pixel has value 1, as long as the other
            // planes of the fresh VRAM are still zero.
            for (int row = 0; row < 8; row++) { ppu.write(0x2118, 0xFF); ppu.write(0x2119, 0); }
        }
        // The map at word $2000 puts tile 1 at the top left.
        ppu.write(0x2116, 0x00);
        ppu.write(0x2117, 0x20);
        ppu.write(0x2118, 1);
        // 0x20 in the high byte sets bit 13 of the map word, the tile's priority bit.
        ppu.write(0x2119, high ? 0x20 : 0);
        ppu.renderFrame();
        return ppu.copyFrame()[0];
    }

    @Test
    public void backdropForcedBlankAndBrightness() {
        assertEquals(RED_PIXEL, pixel(run(loRom("RED", RED), 1)));
        // Setting bit 7 of $2100 (0x8F) is forced blank, so the frame is black despite the red
        // backdrop.
        assertEquals(BLACK, pixel(run(loRom("BLANK", RED.replace("A9 0F 8D 00 21", "A9 8F 8D 00 21")), 1)));
        // Brightness 7 of 15 gives 255 * 7 / 15 = 119 = 0x77 for the red channel.
        assertEquals(0xFF770000, pixel(run(loRom("DIM", RED.replace("A9 0F 8D 00 21", "A9 07 8D 00 21")), 1)));
    }

    @Test
    public void nmiAtVblankRunsNativeHandlerAndWaiResumes() {
        // Main: enable NMI, then WAI; INC $10; show $10 as the colour; loop. Handler at $8100: display
        // on, acknowledge $4210, RTI. The emulation-mode vector points at a blue trap.
        String main = START + "A9 80 8D 00 42 CB E6 10 9C 21 21 A5 10 8D 22 21 9C 22 21 80 F0";
        byte[] rom = loRom("NMI", main);
        // The NMI handler at $8100 is the only code that writes $2100, so the display turns on
        // only if an NMI runs.
        put(rom, 0x100, "A9 0F 8D 00 21 AD 10 42 40");
        put(rom, 0x200, "A9 0F 8D 00 21 9C 21 21 9C 22 21 A9 7C 8D 22 21 80 FE");
        // Native NMI vector to $8100; the emulation-mode one to the blue (0x7C00) trap at $8200.
        put(rom, 0x7FEA, "00 81");
        put(rom, 0x7FFA, "00 82");
        // The frame is drawn before VBlank: after three frames it shows the count of two NMIs.
        assertEquals(argb(2), pixel(run(rom, 3)));

        byte[] off = rom.clone();
        // File offset 5 is right after the five START bytes; storing 0 instead of $80 in $4200
        // leaves NMI off, so the handler never turns the display on.
        put(off, 5, "A9 00");
        assertEquals(BLACK, pixel(run(off, 3)));
    }
}
