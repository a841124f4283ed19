/*
 * Loads the per-frame amplitudes of an audio file through Amplituda and rescales each one to an
 * integer level, wrapped in an IntArrayWrapper. It returns null when the result is null or
 * anything is thrown.
 */
package com.zenrelix.voicerecorder.process;

import android.util.Log;

import com.zenrelix.voicerecorder.App;

import java.util.concurrent.Callable;

import linc.com.amplituda.Amplituda;
import linc.com.amplituda.AmplitudaResult;
import linc.com.amplituda.Cache;
import linc.com.amplituda.Compress;

public class AmplitudeLoadCallable implements Callable<IntArrayWrapper> {

    String filePath;

    public AmplitudeLoadCallable(String sourcePath) {
        this.filePath = sourcePath;
    }

    @Override
    public IntArrayWrapper call() {
        try {
            Amplituda amplituda = new Amplituda(App.getInstance());

            AmplitudaResult<String> result = amplituda.processAudio(filePath, Compress.withParams(4, 50), Cache.withParams(2), null).get();
            if (result == null) {
                return null;
            }
            double[] sourceArray = result.getAmplitudes();
            int[] output = new int[sourceArray.length];
            double db;
            for (int i = 0; i < sourceArray.length; i++) {
                // Adds 61 to the dB value. An amplitude of 1 gives 61, 0.1 gives 41, and 0 gives
                // negative infinity, which the clamp below turns into 0.
                db = 20 * Math.log10(sourceArray[i]) + 90 - 29;
                if (db < 0) {
                    db = 0;
                }
                // Scales so that 61 dB maps to 100000. For example, 41 dB gives 41/61*100000,
                // truncated to 67213.
                output[i] = (int) (db / 61.0 * 100000);
            }
            return new IntArrayWrapper(output);
        } catch (Throwable t) {
            Log.e("AmplitudeCall", "AmplitudaResult", t);
        }
        return null;
    }
}
