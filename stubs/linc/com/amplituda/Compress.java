package linc.com.amplituda;

/**
 * Stand-in for Amplituda's compression setting (the library is not served): how many amplitudes
 * to give per second of audio. This stand-in always takes each window's peak, whatever the type.
 */
public final class Compress {

    final int samplesPerSecond;

    private Compress(int samplesPerSecond) {
        this.samplesPerSecond = samplesPerSecond;
    }

    public static Compress withParams(int type, int samplesPerSecond) {
        return new Compress(samplesPerSecond);
    }
}
