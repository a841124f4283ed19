package linc.com.amplituda;

/**
 * Stand-in for Amplituda's cache setting (the library is not served). This stand-in keeps no
 * cache and decodes the file on every call.
 */
public final class Cache {

    public static Cache withParams(int state) {
        return new Cache();
    }
}
