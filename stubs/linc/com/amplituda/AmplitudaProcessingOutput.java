package linc.com.amplituda;

/**
 * Stand-in for Amplituda's processing output (the library is not served): holds the finished
 * result.
 */
public final class AmplitudaProcessingOutput<T> {

    private final AmplitudaResult<T> result;

    AmplitudaProcessingOutput(AmplitudaResult<T> result) {
        this.result = result;
    }

    public AmplitudaResult<T> get() {
        return result;
    }
}
