/*
 * Translates Android key codes into the game's key codes (negative numbers for soft keys,
 * directions, menu and back, character codes for the keypad), then into small key indexes, and
 * holds fonts shared as static constants. keyCodeToGameKey is the first step and gameKeyToIndex
 * accepts its output.
 */
package com.mellenia.android.crash_test_dummies_lp;

import android.view.KeyEvent;

import unnamed.TextFont;

public final class KeyMap {
    public static final TextFont defaultFont = TextFont.create(64);
    public static final TextFont unusedFontB = TextFont.create(64);
    public static final TextFont unusedFontC = TextFont.create(64);
    public static final TextFont titleFont = TextFont.create(0);
    public static final TextFont softKeyFont = TextFont.create(0);

    private KeyMap() {}

    /**
     * True only for the codes keyCodeToGameKey gives to DPAD_CENTER (-5), DPAD_LEFT (-3) and
     * SOFT_RIGHT or SLASH (-7).
     */
    public static boolean isSpecialKey(int key) {
        return key == -5 || key == -3 || key == -7;
    }

    /**
     * Direction codes and keypad digits share indexes, so -3 and '4' both give 2; every other
     * code, including '0', '1', '3', -7, -1000 and -1001, gives 0.
     */
    public static int gameKeyToIndex(int key) {
        int keyIndex;
        switch (key) {
        case -6: case -5: case '5': keyIndex = 8; break;
        case -4: case '6': keyIndex = 5; break;
        case -3: case '4': keyIndex = 2; break;
        case -2: case '8': keyIndex = 6; break;
        case -1: case '2': keyIndex = 1; break;
        case '#': keyIndex = 12; break;
        case '*': keyIndex = 11; break;
        case '7': keyIndex = 9; break;
        case '9': keyIndex = 10; break;
        default: keyIndex = 0; break;
        }

        return keyIndex;
    }

    /**
     * Returns 0 for any unlisted key code; MainPanel.doKeyAction treats 0 as unmapped and leaves
     * the event to the system.
     */
    public static int keyCodeToGameKey(int keyCode) {
        int gameKey;
        switch (keyCode) {
        case KeyEvent.KEYCODE_SOFT_LEFT: case KeyEvent.KEYCODE_AT: gameKey = -6; break;
        case KeyEvent.KEYCODE_SOFT_RIGHT: case KeyEvent.KEYCODE_SLASH: gameKey = -7; break;
        case KeyEvent.KEYCODE_BACK: gameKey = -1001; break;
        case KeyEvent.KEYCODE_0: gameKey = '0'; break;
        case KeyEvent.KEYCODE_1: gameKey = '1'; break;
        case KeyEvent.KEYCODE_2: gameKey = '2'; break;
        case KeyEvent.KEYCODE_3: gameKey = '3'; break;
        case KeyEvent.KEYCODE_4: gameKey = '4'; break;
        case KeyEvent.KEYCODE_5: gameKey = '5'; break;
        case KeyEvent.KEYCODE_6: gameKey = '6'; break;
        case KeyEvent.KEYCODE_7: gameKey = '7'; break;
        case KeyEvent.KEYCODE_8: gameKey = '8'; break;
        case KeyEvent.KEYCODE_9: gameKey = '9'; break;
        case KeyEvent.KEYCODE_STAR: gameKey = '*'; break;
        case KeyEvent.KEYCODE_POUND: gameKey = '#'; break;
        case KeyEvent.KEYCODE_DPAD_UP: gameKey = -1; break;
        case KeyEvent.KEYCODE_DPAD_DOWN: gameKey = -2; break;
        case KeyEvent.KEYCODE_DPAD_LEFT: gameKey = -3; break;
        case KeyEvent.KEYCODE_DPAD_RIGHT: gameKey = -4; break;
        case KeyEvent.KEYCODE_DPAD_CENTER: gameKey = -5; break;
        case KeyEvent.KEYCODE_MENU: gameKey = -1000; break;

        default: gameKey = 0; break;
        }

        return gameKey;
    }
}
