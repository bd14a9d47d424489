/*
 * A queued synthetic key release: which key, and when it is due.
 */
package com.mellenia.android.crash_test_dummies_lp;

final class TimedKey {
    int keyCode;
    long time;
}
