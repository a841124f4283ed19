package linc.com.amplituda;

/**
 * Stand-in for Amplituda's result (the library is not served): the amplitudes, 0 to 1 of full
 * scale.
 */
public final class AmplitudaResult<T> {

    private final double[] amplitudes;

    AmplitudaResult(double[] amplitudes) {
        this.amplitudes = amplitudes;
    }

    public double[] getAmplitudes() {
        return amplitudes;
    }
}
