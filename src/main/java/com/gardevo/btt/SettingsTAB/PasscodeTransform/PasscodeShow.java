/*
 * A password transformation that leaves text readable: the returned sequence hands back the source
 * characters unmasked instead of placeholders.
 */
package com.gardevo.btt.SettingsTAB.PasscodeTransform;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class PasscodeShow extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        // Each call wraps the given source, and every read delegates to it directly.
        return (new PasscodeShow.PasswordCharSequence(source));
    }

    /**
     * Length and subsequences delegate too, so the shown text matches the input exactly.
     */
    private class PasswordCharSequence implements CharSequence {
        private CharSequence mSource;

        public PasswordCharSequence(CharSequence source) {
            mSource = source; // Store char sequence
        }

        public char charAt(int index) {
            return (mSource.charAt(index));    //This is the important part
        }

        public int length() {
            return (mSource.length());        // Return default
        }

        public CharSequence subSequence(int start, int end) {
            return (mSource.subSequence(start, end));    // Return default
        }
    }
}
