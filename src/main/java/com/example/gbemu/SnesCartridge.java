/*
 * Parses a SNES ROM image. The constructor strips a 512-byte copier header when one is present,
 * scores the candidate internal headers at the LoROM and HiROM locations, and reads the fields of
 * the winning header. It also sizes a zeroed save RAM from the header's size code. The chosen
 * mapping then decides how readRom, isSramAddress and sramOffset turn a CPU bank and offset into
 * ROM or SRAM indexes, wrapping by modulo.
 */
package com.example.gbemu;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

public final class SnesCartridge {
    public enum Mapping { LOROM, HIROM }

    private final byte[] rom;
    private final byte[] sram;
    private final Mapping mapping;
    private final int headerOffset;
    private final int resetVector;
    private final int cartType;
    private final int mapMode;
    private final int romSizeCode;
    private final int sramSizeCode;
    private final int region;
    private final int complement;
    private final int checksum;
    private final String title;

    public SnesCartridge(byte[] data) {
        if (data == null || data.length < 0x8000) {
            throw new IllegalArgumentException("SNES ROM is too small.");
        }
        // An image whose length exceeds a multiple of 32 KiB by exactly 512 bytes, such as
        // 0x80200, carries a copier header, which is skipped.
        int start = (data.length % 0x8000 == 512) ? 512 : 0;
        rom = Arrays.copyOfRange(data, start, data.length);
        int lo = scoreHeader(0x7FC0, Mapping.LOROM);
        int hi = scoreHeader(0xFFC0, Mapping.HIROM);
        // HiROM wins only with a strictly higher score, so a tie or an unreadable HiROM header
        // falls back to LoROM.
        if (hi > lo) {
            mapping = Mapping.HIROM;
            headerOffset = 0xFFC0;
        } else {
            mapping = Mapping.LOROM;
            headerOffset = 0x7FC0;
        }
        if (headerOffset + 64 > rom.length) {
            throw new IllegalArgumentException("No valid SNES ROM header found.");
        }
        title = readTitle(headerOffset);
        mapMode = u8(headerOffset + 0x15);
        cartType = u8(headerOffset + 0x16);
        romSizeCode = u8(headerOffset + 0x17);
        sramSizeCode = u8(headerOffset + 0x18);
        region = u8(headerOffset + 0x19);
        complement = u16(headerOffset + 0x1C);
        checksum = u16(headerOffset + 0x1E);
        resetVector = u16(headerOffset + 0x3C);
        int sramBytes = 0;
        // Size code n means 1 KiB << n, so code 3 gives 8 KiB. Code 0, and any code whose size
        // exceeds 1 MiB (11 and up), leaves the cartridge without SRAM.
        if (sramSizeCode > 0 && sramSizeCode < 16) {
            long size = 1024L << sramSizeCode;
            if (size <= 0x100000) sramBytes = (int) size;
        }
        sram = new byte[sramBytes];
        Arrays.fill(sram, (byte) 0x00);
    }

    /**
     * Scores out of 15. It adds 4 when the low nibble of the map mode matches the expected
     * mapping, and 5 when checksum and complement are bitwise inverses. It adds 4 when the reset
     * vector lies in 0x8000-0xFFFE, and 2 when at least 18 of the 21 title bytes are NUL, space or
     * printable ASCII.
     */
    private int scoreHeader(int offset, Mapping expectedMapping) {
        // A header that doesn't fit scores far below any readable header, whose score is never
        // negative.
        if (offset < 0 || offset + 64 > rom.length) return Integer.MIN_VALUE / 4;
        int score = 0;
        int map = u8(offset + 0x15) & 0x0F;
        boolean lorom = map == 0x0 || map == 0x2 || map == 0x3;
        boolean hirom = map == 0x1 || map == 0x5 || map == 0xA;
        if (expectedMapping == Mapping.LOROM && lorom) score += 4;
        if (expectedMapping == Mapping.HIROM && hirom) score += 4;
        int chk = u16(offset + 0x1E);
        int cmp = u16(offset + 0x1C);
        if (((chk ^ cmp) & 0xFFFF) == 0xFFFF && (chk != 0 || cmp != 0)) score += 5;
        int reset = u16(offset + 0x3C);
        if (reset >= 0x8000 && reset != 0xFFFF) score += 4;
        int printable = 0;
        for (int i = 0; i < 21; i++) {
            int b = u8(offset + i);
            if (b == 0 || b == 0x20 || (b >= 0x21 && b <= 0x7E)) printable++;
        }
        if (printable >= 18) score += 2;
        return score;
    }

    private String readTitle(int offset) {
        byte[] bytes = Arrays.copyOfRange(rom, offset, offset + 21);
        // NUL padding becomes spaces before trimming, so an all-blank title reads as (untitled).
        String raw = new String(bytes, StandardCharsets.US_ASCII).replace('\0', ' ').trim();
        return raw.isEmpty() ? "(untitled)" : raw;
    }

    /**
     * Out-of-range reads yield 0 instead of throwing; u16 is little-endian.
     */
    private int u8(int address) { return (address < 0 || address >= rom.length) ? 0 : (rom[address] & 0xFF); }
    private int u16(int address) { return u8(address) | (u8(address + 1) << 8); }

    /**
     * In LoROM, SRAM appears below offset 0x8000 in banks 0x70-0x7D and 0xF0-0xFF, and at
     * 0x6000-0x7FFF in banks 0x20-0x3F and 0xA0-0xBF. HiROM uses only the latter window.
     */
    public boolean isSramAddress(int bank, int offsetInBank) {
        if (sram.length == 0) return false;
        int b = bank & 0xFF;
        int off = offsetInBank & 0xFFFF;
        if (mapping == Mapping.LOROM) {
            boolean chipRange = (b >= 0x70 && b <= 0x7D) || b >= 0xF0;
            boolean mirror = ((b >= 0x20 && b <= 0x3F) || (b >= 0xA0 && b <= 0xBF)) && off >= 0x6000 && off < 0x8000;
            return (chipRange && off < 0x8000) || mirror;
        } else {
            return ((b >= 0x20 && b <= 0x3F) || (b >= 0xA0 && b <= 0xBF)) && off >= 0x6000 && off < 0x8000;
        }
    }

    /**
     * LoROM chip banks give 32 KiB each from the bank's low nibble, while the 0x6000 windows give
     * 8 KiB per bank from its low five bits. Bank 0x71 offset 0 maps to 0x8000, and bank 0x21
     * offset 0x6010 maps to 0x2010, before wrapping modulo the SRAM size.
     */
    private int sramOffset(int bank, int offsetInBank) {
        int b = bank & 0xFF;
        int off = offsetInBank & 0xFFFF;
        long pos;
        if (mapping == Mapping.LOROM) {
            if ((b >= 0x70 && b <= 0x7D) || b >= 0xF0) pos = (((long)(b & 0x0F)) << 15) | (off & 0x7FFF);
            else pos = (((long)(b & 0x1F)) << 13) | (off & 0x1FFF);
        } else {
            pos = (((long)(b & 0x1F)) << 13) | (off & 0x1FFF);
        }
        return sram.length == 0 ? 0 : (int) (pos % sram.length);
    }

    /**
     * Without SRAM, reads return 0xFF and writes are ignored.
     */
    public int readSram(int bank, int offsetInBank) {
        if (sram.length == 0) return 0xFF;
        return sram[sramOffset(bank, offsetInBank)] & 0xFF;
    }

    public void writeSram(int bank, int offsetInBank, int value) {
        if (sram.length == 0) return;
        sram[sramOffset(bank, offsetInBank)] = (byte) value;
    }

    /**
     * Bank 0x81 offset 0x8000 maps to LoROM index 0x8000, the same as bank 0x01. HiROM takes 64
     * KiB per bank from the low six bank bits, so bank 0xC0 offset 0x1234 maps to 0x1234.
     */
    public int readRom(int bank, int offsetInBank) {
        int b = bank & 0xFF;
        int off = offsetInBank & 0xFFFF;
        long index;
        if (mapping == Mapping.LOROM) {
            // LoROM uses banks $00-$7D on the CPU bus. Banks $80-$FF are
            // fast-speed mirrors of the same cartridge space, not separate ROM.
            index = (((long)(b & 0x7F)) << 15) | (off & 0x7FFF);
        } else {
            index = (((long)(b & 0x3F)) << 16) | off;
        }
        if (rom.length == 0) return 0xFF;
        // Indexes past the end wrap modulo the ROM size, which mirrors smaller ROMs across the
        // address space.
        index %= rom.length;
        return rom[(int)index] & 0xFF;
    }

    public Mapping getMapping() { return mapping; }
    public String getTitle() { return title; }
    public int getResetVector() { return resetVector; }
    public int getMapMode() { return mapMode; }
    public int getCartType() { return cartType; }
    public int getRegion() { return region; }
    public int getSramSize() { return sram.length; }
    public int size() { return rom.length; }

    /**
     * Cartridge types 0x00-0x02 and 0x05 count as plain; every other type is flagged.
     */
    public boolean likelyUsesSpecialChip() {
        return cartType >= 0x03 && cartType != 0x05;
    }

    public String regionName() {
        switch (region) {
            case 0x00: return "Japan";
            case 0x01: return "USA/Canada";
            case 0x02: return "Europe/Oceania/Asia";
            // Unknown codes print as two hex digits, for example Code 0A for region 10.
            default: return String.format(Locale.US, "Code %02X", region);
        }
    }

    public String info() {
        // The pair is valid when checksum and complement are bitwise inverses, for example 0x1234
        // with 0xEDCB.
        boolean checksumOk = ((checksum ^ complement) & 0xFFFF) == 0xFFFF;
        return "SNES-ROM: " + title + "\n"
                + "Mapping: " + mapping + String.format(Locale.US, "  MapMode: $%02X", mapMode) + "\n"
                + "ROM: " + (rom.length / 1024) + " KiB" + String.format(Locale.US, "  Type: $%02X", cartType) + "\n"
                + "SRAM: " + (sram.length == 0 ? "none" : (sram.length / 1024) + " KiB") + "\n"
                + "Region: " + regionName() + String.format(Locale.US, "\nReset vector: $00:%04X", resetVector) + "\n"
                + "Checksum pair: " + (checksumOk ? "valid" : "unchecked/mismatched")
                + (likelyUsesSpecialChip() ? "\nNote: possible enhancement chip – not supported yet." : "")
                + "\n\nSNES KING Core v1.0.9 APUIO Runtime Bridge Alpha: retains the v1.0.8 timer-IRQ/HVBJOY work and the v1.0.6 audio base. A protected runtime APUIO feedback path allows the running SPC700 driver to return its real port responses to the SNES CPU after the IPL upload, while the stable HLE path remains active during the upload handshake.";
    }
}
