/*
 * Chooses an ad loader implementation from the provider string of an AdProfileModel. getAdLoader
 * matches that string against fixed names. For two of them it first uses reflection to check that
 * an SDK class is on the classpath and that its version equals a pinned value; a version mismatch
 * is logged but does not stop the loader being built. The static createLoader makes a separate,
 * smaller choice for loaders that take a listener. Every path that finds no match returns null, so
 * callers must handle a null loader.
 */
package unnamed;

import android.content.Context;

import com.calldorado.ad.data_models.AdProfileModel;

import java.io.IOException;
import java.util.Properties;

public class AdLoaderFactory {
    private static final String TAG = AdLoaderFactory.class.getSimpleName();
    /**
     * Set once by the constructor and read only by getAdLoader; the static createLoader takes its
     * own arguments instead.
     */
    private Context context;
    private AdProfileModel adProfileModel;

    public AdLoaderFactory(Context context, AdProfileModel adProfileModel) {
        this.context = context;
        this.adProfileModel = adProfileModel;
    }


    /**
     * Loads className through this class's loader and reads its public static VERSION_NAME field.
     * Returns null when the class or field is missing or inaccessible, and logs each case. A field
     * holding null comes back as the text "null", because String.valueOf turns a null Object into
     * that string.
     */
    private String getVersionFromClass(String className) {
        Class<?> libraryEndPointClass;
        String versionName = null;
        // Dynamically load the BuildConfig class
        try {
            libraryEndPointClass = getClass().getClassLoader().loadClass(className);
            // get(null) works here only because the field is static, so no instance is needed.
            versionName = String.valueOf(libraryEndPointClass.getField("VERSION_NAME").get(null));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        }

        return versionName;
    }

    /**
     * Reads the "version" key from a classpath properties resource. If the resource is absent,
     * load receives a null stream and throws NullPointerException; a missing key makes toString
     * throw the same exception. Both are caught, so the method returns null in either case.
     */
    private String readPropertiesVersion() {
        String version = null;
        Properties properties = new Properties();
        try {
            properties.load(getClass().getClassLoader().getResourceAsStream("play-services-ads-lite.properties"));
            version = properties.get("version").toString();
            ClogLogger.debug(TAG, "Reading properties file. Version is: " + version);
        } catch (IOException e) {
            ClogLogger.debug(TAG, "Property file read exception: ");
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * "dfp" and "facebook" match in any letter case. Any other value, including a null provider,
     * returns null, because equalsIgnoreCase on the literal is simply false for null. A null
     * adProfileModel throws.
     */
    public static AdLoader2 createLoader(Context context, AdProfileModel adProfileModel, AdEventListener listener) {
        String provider = adProfileModel.w();
        AdLoader2 loader = null;
        if ("dfp".equalsIgnoreCase(provider)) {
            loader = new DfpInterstitialLoader(context, adProfileModel, listener);
        } else if ("facebook".equalsIgnoreCase(provider)) {
            loader = new FacebookAdLoader2(context, adProfileModel, listener);
        }
        return loader;
    }

    // provider: 0 = Google DFP, 1 = Facebook
    private boolean checkProviderVersion(int provider) {
        // Starts true, and each failed check clears it; the combined warning below is logged once
        // whenever it ends false.
        boolean match = true;
        String version;

        if (0 == provider) {
            version = readPropertiesVersion();
            // If the properties version cannot be read, this counts as a mismatch, but only the
            // general warning at the end is logged.
            if (version != null) {
                if (!"22.4.0".equalsIgnoreCase(version)) {
                    match = false;
                    ClogLogger.error(TAG, "DFP google version for Calldorado does not match. "
                            + "Used version is:" + version + " Calldorado needs:22.4.0");
                }
            } else {
                match = false;
            }
        } else if (1 == provider) {
            version = getVersionFromClass("com.facebook.ads.BuildConfig");
            // A null result from reflection fails this comparison, so a missing class or field is
            // logged as a mismatch with "null" as the used version.
            if (!"6.16.0".equalsIgnoreCase(version)) {
                match = false;
                ClogLogger.error(TAG, "Facebook version for Calldorado does not match. "
                        + "Used version is:" + version + " Calldorado needs:6.16.0");
            }

            ClogLogger.info(TAG, "Current facebook version detected is=" + version);
        } else {
            // Any provider code other than 0 or 1 counts as a mismatch.
            match = false;
        }

        if (!match) {
            ClogLogger.error(TAG, "The ad providers(" + provider + ") version does not match the version used in CDO, "
                    + "this can lead to unexpected behaviour");
        }
        return match;
    }

    /**
     * Class.forName uses the caller's loader and initialises the class. It returns false only on
     * ClassNotFoundException.
     */
    private boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.getCause().toString());
        }
        return false;
    }

    /**
     * Only "dfp" and "facebook" ignore letter case; the other three names must match exactly, so
     * "DFPNative" yields null. For the two open-bidding providers, L() must equal
     * "MEDIUM_RECTANGLE" or "NATIVE"; any other value leaves the loader null.
     */
    public com.calldorado.ad.vxY getAdLoader() {
        com.calldorado.ad.vxY adLoader = null;
        if (adProfileModel != null) {
            String provider = adProfileModel.w();
            ClogLogger.debug(TAG, "adProfileModel = " + adProfileModel.toString()
                    + ",     provider = " + provider);
            if ("dfp".equalsIgnoreCase(provider)) {
                ClogLogger.debug(TAG, "AdProfileModel=" + adProfileModel.toString());
                ClogLogger.debug(TAG, "adSize=" + adProfileModel.L());
                ClogLogger.debug(TAG, "config=" + adProfileModel.G());
                // If the SDK class is absent, nothing is built and null is returned. The version
                // check afterwards only warns and never blocks construction.
                if (isClassAvailable("com.google.android.gms.ads.admanager.AdManagerAdView")) {
                    if (!checkProviderVersion(0)) {
                        ClogLogger.error("Calldorado", "Different version of google ads detected, unexpected behavior might occur on ad loading");
                    }
                    ClogLogger.info(TAG, "Using normal DFP");
                    adLoader = new DfpStandardAdLoader(context, adProfileModel);
                }
            } else if ("facebook".equalsIgnoreCase(provider)) {
                // Same guard as the dfp branch: no loader is built without the SDK class, and a
                // version mismatch only produces a warning.
                if (isClassAvailable("com.facebook.ads.Ad")) {
                    if (!checkProviderVersion(1)) {
                        ClogLogger.error("Calldorado", "Different version of facebook ads detected, unexpected behavior might occur on ad loading");
                    }
                    adLoader = new FacebookAdLoader(context, adProfileModel);
                }
            } else if ("dfpnative".equals(provider)) {
                adLoader = new DfpNativeAdLoader(context, adProfileModel);
            } else if ("dfp_open_bidding".equals(provider)) {
                if (adProfileModel.L().equals("MEDIUM_RECTANGLE")) {
                    adLoader = new BiddingBannerAdLoader(context, adProfileModel);
                } else if (adProfileModel.L().equals("NATIVE")) {
                    adLoader = new DfpOpenBiddingNativeLoader(context, adProfileModel);
                }
            } else if ("applovin_open_bidding".equals(provider)) {
                if (adProfileModel.L().equals("MEDIUM_RECTANGLE")) {
                    adLoader = new ApplovinOpenBiddingBannerLoader(context, adProfileModel);
                } else if (adProfileModel.L().equals("NATIVE")) {
                    adLoader = new ApplovinNativeLoader(context, adProfileModel);
                }
            }
        }

        if (adLoader != null) {
            ClogLogger.debug(TAG, "Current adloader instanciated=" + adLoader.toString());
        }

        return adLoader;
    }
}
