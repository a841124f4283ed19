/*
 * Reports a fixed wizard type; the method always returns 2.
 */
package com.zenrelix.voicerecorder.util;

public class WizardType {
    public static int getWizardType() {
        return 2;
    }
}
