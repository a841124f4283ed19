/*
 * Empty public class in the ads package, with no fields or methods.
 */
package com.zenrelix.voicerecorder.ads;

public class FacebookNativeAds {
}
