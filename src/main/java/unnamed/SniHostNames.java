/*
 * Wraps a host name in an SNIHostName; invalid names make the constructor throw.
 */
package unnamed;

import javax.net.ssl.SNIHostName;

public abstract class SniHostNames {
    public static SNIHostName createSniHostName(String hostname) {
        return new SNIHostName(hostname);
    }
}
