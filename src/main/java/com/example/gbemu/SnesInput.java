/*
 * Maps each of the 12 button slots to an index in SnesConsole's button array; these indices differ
 * from the bit order that updateJoypad packs, so the two must change together.
 */
package com.example.gbemu;

/** Button indices accepted by SnesConsole.setButton. */
public final class SnesInput {
    public static final int COUNT = 12;
    public static final int BTN_B = 5;
    public static final int BTN_Y = 9;
    public static final int BTN_SELECT = 6;
    public static final int BTN_START = 7;
    public static final int BTN_UP = 2;
    public static final int BTN_DOWN = 3;
    public static final int BTN_LEFT = 1;
    public static final int BTN_RIGHT = 0;
    public static final int BTN_A = 4;
    public static final int BTN_X = 8;
    public static final int BTN_L = 10;
    public static final int BTN_R = 11;

    private SnesInput() {}
}
