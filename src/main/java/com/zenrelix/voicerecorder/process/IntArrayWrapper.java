/*
 * Holds the int array passed in and returns that same array reference.
 */
package com.zenrelix.voicerecorder.process;

public class IntArrayWrapper {
    private int[] values;
    public IntArrayWrapper(int[] values) {
        this.values = values;
    }

    public int[] getValues() {
        return values;
    }
}
