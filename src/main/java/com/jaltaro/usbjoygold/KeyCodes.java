/*
 * Builds the key picker tables when the class loads. For each layout, labels and column append the
 * HOTKEYS rows after the layout's own rows, giving parallel label, key code and meta-state arrays
 * plus pressed flags for each index. indexOf searches the array picked by USBJoyService.keyLayout.
 * pressFilter and releaseFilter share the held map, so a key bound to several mappings goes down
 * on the first press and up on the last release. The VK map, filled in the static block, backs
 * translateKeyCodeVK.
 */
package com.jaltaro.usbjoygold;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The key layouts of the key picker, chosen by USBJoyService.keyLayout: 0 gamepad, 1 keyboard,
 * 2 shifted keyboard symbols, 3 system and media keys. The arrays of one layout are aligned by
 * index. Every layout ends with F1 (shows or hides the touch overlay) and this app's hotkeys
 * 231 to 237. Also the press/release filters of the IME and the key codes of the native virtual
 * device.
 */
public class KeyCodes {
    private static final int SHIFT = KeyEvent.META_SHIFT_ON;

    // Rows of {label, Android key code, meta state}.
    private static final Object[][] HOTKEYS = {
        {"F1", 131, 0}, {"Touch\nMouse", 231, 0}, {"Edit\nMode", 232, 0}, {"Wii\nPointer", 233, 0},
        {"Pointer\nCalibrate", 234, 0}, {"Pointer\nHide", 235, 0}, {"Virtual\nMouse", 236, 0},
        {"Micro-\nphone", 237, 0},
    };
    /**
     * Each row becomes one index in labels0, keyCodes0 and metaStates0, in the order written here.
     */
    private static final Object[][] GAMEPAD = {
        {"A", 96, 0}, {"B", 97, 0}, {"C", 98, 0}, {"X", 99, 0}, {"Y", 100, 0}, {"Z", 101, 0},
        {"L1", 102, 0}, {"R1", 103, 0}, {"L2", 104, 0}, {"R2", 105, 0}, {"L3", 106, 0},
        {"R3", 107, 0}, {"Start", 108, 0}, {"Select", 109, 0}, {"Mode", 110, 0},
        {"Up", 19, 0}, {"Down", 20, 0}, {"Left", 21, 0}, {"Right", 22, 0}, {"Center", 23, 0},
        {"1", 188, 0}, {"2", 189, 0}, {"3", 190, 0}, {"4", 191, 0}, {"5", 192, 0}, {"6", 193, 0},
        {"7", 194, 0}, {"8", 195, 0}, {"9", 196, 0}, {"10", 197, 0}, {"11", 198, 0},
        {"12", 199, 0}, {"13", 200, 0}, {"14", 201, 0}, {"15", 202, 0}, {"16", 203, 0},
    };
    private static final Object[][] KEYBOARD = {
        {"A", 29, 0}, {"B", 30, 0}, {"C", 31, 0}, {"D", 32, 0}, {"E", 33, 0}, {"F", 34, 0},
        {"G", 35, 0}, {"H", 36, 0}, {"I", 37, 0}, {"J", 38, 0}, {"K", 39, 0}, {"L", 40, 0},
        {"M", 41, 0}, {"N", 42, 0}, {"O", 43, 0}, {"P", 44, 0}, {"Q", 45, 0}, {"R", 46, 0},
        {"S", 47, 0}, {"T", 48, 0}, {"U", 49, 0}, {"V", 50, 0}, {"W", 51, 0}, {"X", 52, 0},
        {"Y", 53, 0}, {"Z", 54, 0}, {"0", 7, 0}, {"1", 8, 0}, {"2", 9, 0}, {"3", 10, 0},
        {"4", 11, 0}, {"5", 12, 0}, {"6", 13, 0}, {"7", 14, 0}, {"8", 15, 0}, {"9", 16, 0},
        {"Up", 19, 0}, {"Down", 20, 0}, {"Left", 21, 0}, {"Right", 22, 0}, {"Space", 62, 0},
        {"Enter", 66, 0}, {"Esc", 111, 0}, {"Tab", 61, 0}, {"Back-\nspace", 67, 0},
        {"Del", 112, 0}, {"Shift", 59, 0}, {"Ctrl", 113, 0}, {"Alt", 57, 0}, {",", 55, 0},
        {".", 56, 0}, {"-", 69, 0}, {"=", 70, 0}, {"/", 76, 0}, {";", 74, 0}, {"'", 75, 0},
        {"Page\nUp", 92, 0}, {"Page\nDown", 93, 0}, {"Home", 122, 0}, {"End", 123, 0},
        {"Insert", 124, 0}, {"F2", 132, 0}, {"F3", 133, 0}, {"F4", 134, 0}, {"F5", 135, 0},
        {"F6", 136, 0}, {"F7", 137, 0}, {"F8", 138, 0}, {"F9", 139, 0}, {"F10", 140, 0},
        {"F11", 141, 0}, {"F12", 142, 0},
    };
    /**
     * The shifted rows reuse unshifted key codes with SHIFT as the meta state, so code 8 is "1" in
     * KEYBOARD and "!" here, and "[" and "{" share 71, differing only by meta.
     */
    private static final Object[][] SYMBOLS = {
        {"!", 8, SHIFT}, {"@", 9, SHIFT}, {"#", 10, SHIFT}, {"$", 11, SHIFT}, {"%", 12, SHIFT},
        {"^", 13, SHIFT}, {"&", 14, SHIFT}, {"*", 15, SHIFT}, {"(", 16, SHIFT}, {")", 7, SHIFT},
        {"_", 69, SHIFT}, {"+", 70, SHIFT}, {"<", 55, SHIFT}, {">", 56, SHIFT}, {"?", 76, SHIFT},
        {":", 74, SHIFT}, {"\"", 75, SHIFT}, {"[", 71, 0}, {"]", 72, 0}, {"{", 71, SHIFT},
        {"}", 72, SHIFT}, {"\\", 73, 0}, {"|", 73, SHIFT}, {"`", 68, 0}, {"~", 68, SHIFT},
    };
    private static final Object[][] SYSTEM = {
        {"Back", 4, 0}, {"Home", 3, 0}, {"Menu", 82, 0}, {"Search", 84, 0}, {"Vol +", 24, 0},
        {"Vol -", 25, 0}, {"Mute", 164, 0}, {"Play\nPause", 85, 0}, {"Stop", 86, 0},
        {"Next", 87, 0}, {"Previous", 88, 0}, {"Rewind", 89, 0}, {"Fast\nForward", 90, 0},
        {"Camera", 27, 0}, {"Power", 26, 0},
    };

    /**
     * Every label, code and meta array has the layout's length plus the 8 hotkey rows; GAMEPAD's
     * 36 rows give length 44, with F1 at index 36.
     */
    public static String[] labels0 = labels(GAMEPAD);
    public static int[] keyCodes0 = column(GAMEPAD, 1);
    public static int[] metaStates0 = column(GAMEPAD, 2);
    /**
     * Sized to match labels0; every flag starts false.
     */
    public static boolean[] pressed0 = new boolean[labels0.length];
    public static boolean[] lastPressed0 = new boolean[labels0.length];

    public static String[] labels1 = labels(KEYBOARD);
    public static int[] keyCodes1 = column(KEYBOARD, 1);
    public static int[] metaStates1 = column(KEYBOARD, 2);
    public static boolean[] pressed1 = new boolean[labels1.length];
    public static boolean[] lastPressed1 = new boolean[labels1.length];

    public static String[] labels2 = labels(SYMBOLS);
    public static int[] keyCodes2 = column(SYMBOLS, 1);
    public static int[] metaStates2 = column(SYMBOLS, 2);
    public static boolean[] pressed2 = new boolean[labels2.length];
    public static boolean[] lastPressed2 = new boolean[labels2.length];

    public static String[] labels3 = labels(SYSTEM);
    public static int[] keyCodes3 = column(SYSTEM, 1);
    public static int[] metaStates3 = column(SYSTEM, 2);
    public static boolean[] pressed3 = new boolean[labels3.length];
    public static boolean[] lastPressed3 = new boolean[labels3.length];

    /** For each key code that is down, the mappings holding it. */
    private static final HashMap<Integer, HashSet<ButtonMapping>> held = new HashMap<Integer, HashSet<ButtonMapping>>();

    /**
     * An index below layout.length reads that layout row, and any higher index reads HOTKEYS row i
     * - layout.length, so the hotkeys always come last.
     */
    private static String[] labels(Object[][] layout) {
        String[] out = new String[layout.length + HOTKEYS.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = (String) (i < layout.length ? layout[i] : HOTKEYS[i - layout.length])[0];
        }
        return out;
    }

    /**
     * Column 1 is the key code and column 2 the meta state; each cell is cast to Integer, so a row
     * holding another type would throw ClassCastException while the class loads.
     */
    private static int[] column(Object[][] layout, int col) {
        int[] out = new int[layout.length + HOTKEYS.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = (Integer) (i < layout.length ? layout[i] : HOTKEYS[i - layout.length])[col];
        }
        return out;
    }

    /**
     * The first index of keyCode in the active layout, or -1.
     */
    public static int indexOf(int keyCode) {
        // Any keyLayout other than 1, 2 or 3 falls back to the gamepad layout.
        int[] codes = USBJoyService.keyLayout == 1 ? keyCodes1 : USBJoyService.keyLayout == 2 ? keyCodes2 : USBJoyService.keyLayout == 3 ? keyCodes3 : keyCodes0;
        for (int i = 0; i < codes.length; i++) {
            // Matching is by code alone, so in layout 2 code 71 returns the index of "[" (meta 0)
            // and never that of "{".
            if (codes[i] == keyCode) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Press filter: true when mapping m presses key while no mapping holds it, so the key goes
     * down once however many reports or mappings press it. Key -1 (none) never passes.
     */
    public static synchronized boolean pressFilter(int key, ButtonMapping m) {
        // Checked before touching the map, so key -1 never gets an entry.
        if (key < 0) {
            return false;
        }
        // A holder set is created on a key's first press and stays in the map even after it
        // empties.
        HashSet<ButtonMapping> holders = held.get(key);
        if (holders == null) {
            holders = new HashSet<ButtonMapping>();
            held.put(key, holders);
        }
        // HashSet.add returns false for a mapping already holding the key, so repeated reports
        // from one pressed mapping do not pass, and a second mapping joining makes the size 2.
        // Example: m1 presses 96 gives true, m1 again gives false, and m2 pressing 96 gives false.
        return holders.add(m) && holders.size() == 1;
    }

    /**
     * Release filter: true when m lets go of key and no other mapping still holds it.
     */
    public static synchronized boolean releaseFilter(int key, ButtonMapping m) {
        HashSet<ButtonMapping> holders = held.get(key);
        // A key never pressed, or a mapping that was not holding it, gives false, so an unmatched
        // release sends nothing.
        if (holders == null || !holders.remove(m)) {
            return false;
        }
        // Continuing the example: m1 releasing 96 gives false because m2 still holds it, and m2
        // releasing it then gives true.
        return holders.isEmpty();
    }

    /**
     * The Linux input key code (linux/input-event-codes.h) of an Android key code, as the native
     * virtual device expects it; 0 for keys it has none for, such as the hotkeys.
     */
    public static int translateKeyCodeVK(int androidKeyCode) {
        Integer code = VK.get(androidKeyCode);
        return code == null ? 0 : code;
    }

    /**
     * This must be initialised before the static block below fills it; static initialisers run in
     * text order, so moving this line after the block would leave VK null there.
     */
    private static final HashMap<Integer, Integer> VK = new HashMap<Integer, Integer>();

    static {
        // Android's letter codes run from 29 to 54 in alphabet order, so entry i of letters is the
        // code for Android key 29+i.
        int[] letters = {30, 48, 46, 32, 18, 33, 34, 35, 23, 36, 37, 38, 50, 49, 24, 25, 16, 19, 31, 20, 22, 47, 17, 45, 21, 44};
        for (int i = 0; i < letters.length; i++) {
            VK.put(29 + i, letters[i]);
        }
        // Digit 0 is set apart because Android puts 0 before 1 (code 7), while here it takes the
        // code after 9's; codes 8 to 16 (1-9) map to 2 to 10.
        VK.put(7, 11);
        for (int i = 1; i <= 9; i++) {
            VK.put(7 + i, 1 + i);
        }
        // Android F1-F10 (131-140) map to a run starting at 59; F11 and F12 are not in that run
        // and come from the pairs.
        for (int i = 0; i < 10; i++) {
            VK.put(131 + i, 59 + i);
        }
        // Android's numbered buttons 188-203 map to 0x2c0 through 0x2cf.
        for (int i = 0; i < 16; i++) {
            VK.put(188 + i, 0x2c0 + i);
        }
        // Two Android codes can share a target: Center (23) and Enter (66) both map to 28.
        int[][] pairs = {
            // Gamepad: BUTTON_A..Z, L1, R1, L2, R2, THUMBL, THUMBR, START, SELECT, MODE
            {96, 0x130}, {97, 0x131}, {98, 0x132}, {99, 0x133}, {100, 0x134}, {101, 0x135},
            {102, 0x136}, {103, 0x137}, {104, 0x138}, {105, 0x139}, {106, 0x13d}, {107, 0x13e},
            {108, 0x13b}, {109, 0x13a}, {110, 0x13c},
            // D-pad and editing keys
            {19, 103}, {20, 108}, {21, 105}, {22, 106}, {23, 28}, {62, 57}, {66, 28}, {111, 1},
            {61, 15}, {67, 14}, {112, 111}, {59, 42}, {60, 54}, {113, 29}, {114, 97}, {57, 56},
            {58, 100}, {55, 51}, {56, 52}, {69, 12}, {70, 13}, {71, 26}, {72, 27}, {73, 43},
            {74, 39}, {75, 40}, {76, 53}, {68, 41}, {92, 104}, {93, 109}, {122, 102}, {123, 107},
            {124, 110}, {141, 87}, {142, 88},
            // System and media
            {4, 158}, {3, 172}, {82, 139}, {84, 217}, {24, 115}, {25, 114}, {164, 113},
            {85, 164}, {86, 166}, {87, 163}, {88, 165}, {89, 168}, {90, 208}, {27, 212}, {26, 116},
        };
        // Put after the ranges, so a pair for a code already set would overwrite that entry.
        for (int i = 0; i < pairs.length; i++) {
            VK.put(pairs[i][0], pairs[i][1]);
        }
    }
}
