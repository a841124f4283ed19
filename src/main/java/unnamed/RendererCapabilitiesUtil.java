/*
 * Packs and unpacks renderer capability bit fields. Format support sits in bits masked by 7,
 * adaptive by 24, tunneling by 32, hardware acceleration by 64 and decoder by 384. The listener
 * and reset hooks take no action.
 */
package unnamed;

import com.google.android.exoplayer2.RendererCapabilities;

public abstract class RendererCapabilitiesUtil {
    public static void setCapabilitiesListener(RendererCapabilities rendererCapabilities, RendererCapabilities.Listener listener) {
    }

    public static void resetCapabilities(RendererCapabilities rendererCapabilities) {
    }

    public static int getFormatSupport(int capabilities) {
        return capabilities & 7;
    }

    public static int getAdaptiveSupport(int capabilities) {
        return capabilities & 24;
    }

    public static int getTunnelingSupport(int capabilities) {
        return capabilities & 32;
    }

    public static int getDecoderSupport(int capabilities) {
        return capabilities & 384;
    }

    public static int getHardwareAccelerationSupport(int capabilities) {
        return capabilities & 64;
    }

    /**
     * For example, 4 becomes 4 OR 128 = 132, and then getFormatSupport(132) is 4 and
     * getDecoderSupport(132) is 128.
     */
    public static int makeFormatSupport(int formatSupport) {
        return makeCapabilities(formatSupport, 0, 0);
    }

    public static int makeCapabilities(int formatSupport, int adaptiveSupport, int tunnelingSupport) {
        // Hardware acceleration defaults to 0 and decoder support to 128.
        return combineCapabilities(formatSupport, adaptiveSupport, tunnelingSupport, 0, 128);
    }

    public static int combineCapabilities(int formatSupport, int adaptiveSupport, int tunnelingSupport, int hardwareAccelerationSupport, int decoderSupport) {
        return formatSupport | adaptiveSupport | tunnelingSupport | hardwareAccelerationSupport | decoderSupport;
    }
}
