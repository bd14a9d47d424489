/*
 * Reads the qualifiers and steps system properties. Qualifiers, when given, are set before steps
 * launches the activity, and with no steps the run only launches and reports.
 */
package com.mellenia.android.crash_test_dummies_lp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the run the README's "Run" section starts. It launches MainActivity through
 * Robolectric's lifecycle, plays the steps given in -Dsteps as Android would deliver them, and
 * after each step prints what the host recorded. Its name keeps it out of surefire's default run.
 */
public class GameRun extends GameHost {
    @Test
    public void run() throws Exception {
        String qualifiers = System.getProperty("qualifiers", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        steps(System.getProperty("steps", ""));
    }
}
