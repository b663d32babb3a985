/*
 * Replaces the password transformation with a view that shows the source's length but returns the
 * same mask character for every index and every subsequence. The text itself is never read, only
 * its length.
 */
package com.gardevo.btt.SettingsTAB.PasscodeTransform;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

import java.util.Arrays;

/**
 * Masks every character of the passcode with one mask character, without the brief reveal of the
 * last typed character.
 */
public class PasscodeHide extends PasswordTransformationMethod {

    private static final char MASK = '\u2022';

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        // The wrapper reads the source's length on every call, so edits show up without a new
        // transformation.
        return (new PasscodeHide.PasswordCharSequence(source));
    }

    private class PasswordCharSequence implements CharSequence {
        private CharSequence mSource;

        public PasswordCharSequence(CharSequence source) {
            mSource = source;
        }

        public char charAt(int index) {
            // No bounds check: any index gives the mask.
            return MASK;
        }

        public int length() {
            return (mSource.length());
        }

        public CharSequence subSequence(int start, int end) {
            // subSequence(1, 4) gives three mask characters.
            char[] masked = new char[end - start];
            Arrays.fill(masked, MASK);
            return new String(masked);
        }

        @Override
        public String toString() {
            return subSequence(0, length()).toString();
        }
    }
}
