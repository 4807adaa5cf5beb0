/*
 * Builds the cartridge images and programs that the core tests boot. Hex strings become bytes
 * through hex and put, image lays out a header, reset vector and code in a zeroed array, and the
 * colour helpers turn 15-bit BGR values into the ARGB pixels the tests expect. Every builder
 * returns a fresh array, so callers may patch it with put before they hand it to a console.
 */
package com.example.gbemu;

/** Tiny ROM images built for the tests; the programs are the ones verified in ../shared/NOTES.md. */
final class TestRoms {
    /** SEI, CLC, XCE, SEP #$20. */
    static final String START = "78 18 FB E2 20 ";
    /** Sets the backdrop to red and turns the display on: every pixel 0xFFFF0000 after one frame. */
    static final String RED = START + "A9 00 8D 21 21 A9 1F 8D 22 21 A9 00 8D 22 21 A9 0F 8D 00 21 80 FE";
    static final int RED_PIXEL = 0xFFFF0000;
    /** Shows JOY1 ($4219 low, $4218 >> 1 high) as the backdrop colour, every frame. */
    static final String JOYPAD = START + "A9 01 8D 00 42 A9 0F 8D 00 21 "
            + "9C 21 21 AD 19 42 8D 22 21 AD 18 42 4A 8D 22 21 80 F1";

    /**
     * Uploads an SPC700 program through the IPL handshake ($CC, then tokens from 0) to $0200 and
     * starts it. The program sets up voice 0 on a looping one-block BRR square wave and keys it on.
     */
    static byte[] soundRom() {
        String spc = "";
        int[][] dsp = {{0x6C, 0x20}, {0x0C, 0x7F}, {0x1C, 0x7F}, {0x00, 0x7F}, {0x01, 0x7F}, {0x02, 0x00}, {0x03, 0x10},
                {0x04, 0x00}, {0x05, 0x00}, {0x07, 0x7F}, {0x5D, 0x03}, {0x4C, 0x01}};
        // Each pair becomes two immediate stores: the register number to $F2, then its value to
        // $F3.
        for (int[] r : dsp) spc += String.format("8F %02X F2 8F %02X F3 ", r[0], r[1]);
        // 0x10D bytes: the SPC program in the first 0x100, then 13 bytes of directory and BRR
        // data; its length also goes into the CPU loop's compare operand, low byte first.
        byte[] upload = new byte[0x10D];
        put(upload, 0, spc + "2F FE");
        put(upload, 0x100, "04 03 04 03 C3 77 77 77 77 99 99 99 99"); // directory at $0300, BRR at $0304
        String cpu = START + "AD 40 21 C9 AA D0 F9 A9 00 8D 42 21 A9 02 8D 43 21 A9 01 8D 41 21 A9 CC 8D 40 21 "
                + "CD 40 21 D0 FB C2 10 A2 00 00 BD 00 81 8D 41 21 8A 8D 40 21 CD 40 21 D0 FB E8 "
                + String.format("E0 %02X %02X ", upload.length & 0xFF, upload.length >> 8)
                + "D0 EB A9 00 8D 42 21 A9 02 8D 43 21 9C 41 21 8A 1A 1A 8D 40 21 CD 40 21 D0 FB 80 FE";
        byte[] rom = loRom("SOUND", cpu);
        // Placed at file offset 0x100, so the CPU program must stay shorter than 0x100 bytes or
        // its tail is overwritten.
        System.arraycopy(upload, 0, rom, 0x100, upload.length);
        return rom;
    }

    private TestRoms() {}

    static byte[] hex(String s) {
        // An empty or blank string yields one empty part, and parseInt throws on it.
        String[] parts = s.trim().split("\\s+");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = (byte) Integer.parseInt(parts[i], 16);
        return out;
    }

    static void put(byte[] rom, int offset, String hexBytes) {
        byte[] b = hex(hexBytes);
        // Throws if the bytes run past the end of rom.
        System.arraycopy(b, 0, rom, offset, b.length);
    }

    /**
     * An image of {@code size} bytes with a valid header at {@code header} (0x7FC0 LoROM, 0xFFC0
     * HiROM), the reset vector at $8000 and {@code code} at file offset {@code codeAt}.
     */
    static byte[] image(int size, int header, int map, int type, int sramCode, int region, String title,
                        int codeAt, String code) {
        byte[] rom = new byte[size];
        // Pads with spaces, or cuts, to exactly 21 title bytes.
        byte[] name = (title + "                     ").substring(0, 21).getBytes();
        System.arraycopy(name, 0, rom, header, 21);
        rom[header + 0x15] = (byte) map;
        rom[header + 0x16] = (byte) type;
        rom[header + 0x18] = (byte) sramCode;
        rom[header + 0x19] = (byte) region;
        // The two little-endian words written here, 0xEDCB and 0x1234, add up to 0xFFFF.
        put(rom, header + 0x1C, "CB ED 34 12");
        // For a LoROM header, 0x7FC0 + 0x3C is file offset 0x7FFC.
        put(rom, header + 0x3C, "00 80");
        // Code written last overwrites any header bytes it overlaps.
        put(rom, codeAt, code);
        return rom;
    }

    /** A 32 KiB LoROM image (USA) whose program starts at file offset 0. */
    static byte[] loRom(String title, String code) {
        return image(0x8000, 0x7FC0, 0x20, 0, 0, 1, title, 0, code);
    }

    /** The image behind a 512-byte copier header. */
    static byte[] withCopierHeader(byte[] rom) {
        byte[] headered = new byte[rom.length + 512];
        // The first 512 bytes stay zero.
        System.arraycopy(rom, 0, headered, 512, rom.length);
        return headered;
    }

    /** The colour a 15-bit BGR value shows at full brightness. */
    static int argb(int bgr15) {
        // Each 5-bit channel scales to 0..255 by rounding down: 0x001F gives r = 31 * 255 / 31 =
        // 255, so argb(0x1F) is RED_PIXEL.
        int r = (bgr15 & 31) * 255 / 31, g = ((bgr15 >> 5) & 31) * 255 / 31, b = ((bgr15 >> 10) & 31) * 255 / 31;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** What the JOYPAD program shows for a JOY1 word ($4219 is its high byte). */
    static int joypadPixel(int joy1) {
        // Mirrors the JOYPAD program: the low byte shifted right once becomes the high colour
        // byte, with bit 15 masked off. For example, B (0x8000) gives colour 0x0080, so green 4
        // becomes 4 * 255 / 31 = 32, which is 0xFF002000.
        return argb((((joy1 & 0xFF) >> 1) << 8 | (joy1 >> 8)) & 0x7FFF);
    }
}
