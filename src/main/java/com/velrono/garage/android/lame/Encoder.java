/*
 * Wraps a native MP3 encoder behind a Java object that owns one int handle. Builder gathers sample
 * rates, channel count, bitrate, quality and tag text, and build() passes them to the native init,
 * whose result becomes the handle. Every later call hands that handle back to native code along
 * with caller-owned arrays, so callers encode buffers, flush once at the end, then release.
 */
package com.velrono.garage.android.lame;

public class Encoder {

    private static native int init(int inSamplerate, int outChannel, int outSamplerate, int outBitrate, int quality, String title, String artist, String album, String year, String comment);
    private static native int encode(int handle, short[] buffer_l, short[] buffer_r, int samples, byte[] mp3buf);
    private static native int flush(int handle, byte[] mp3buf);
    private static native void close(int handle);
    /**
     * Returned by native init and fixed for the object's whole life, including after release().
     */
    private final int handle;

    private Encoder(Builder builder) {
        // Arguments follow init's parameter order; the static Builder getters read the builder's
        // private fields.
        this.handle = init(Builder.getInSampleRate(builder), Builder.getOutChannels(builder), Builder.getOutSampleRate(builder), Builder.getOutBitrate(builder), Builder.getQuality(builder), Builder.getTitle(builder), Builder.getArtist(builder), Builder.getAlbum(builder), Builder.getYear(builder), Builder.getComment(builder));
    }

    public void release() {
        close(this.handle);
    }

    /**
     * Passes both channel arrays and the output buffer to native encode with this handle and
     * returns its result unchanged.
     */
    public int encodeBuffer(short[] leftChannel, short[] rightChannel, int samples, byte[] mp3buf) {
        return encode(this.handle, leftChannel, rightChannel, samples, mp3buf);
    }

    /**
     * Forwards to native flush with the same handle and returns its result unchanged.
     */
    public int flushBuffer(byte[] mp3buf) {
        return flush(this.handle, mp3buf);
    }

    public static class Builder {

        private final int inSampleRate;
        private final int outChannels;
        private final int outSampleRate;
        private final int outBitrate;
        private int quality;
        private String title;
        private String artist;
        private String album;
        private String year;
        private String comment;

        /**
         * Quality starts at 7 and the five tag strings start null, so build() passes null for each
         * tag.
         */
        public Builder(int inSampleRate, int outChannels, int outSampleRate, int outBitrate) {
            this.quality = 7;
            this.title = null;
            this.artist = null;
            this.album = null;
            this.year = null;
            this.comment = null;
            this.inSampleRate = inSampleRate;
            this.outChannels = outChannels;
            this.outSampleRate = outSampleRate;
            this.outBitrate = outBitrate;
        }

        static String getAlbum(Builder builder) {
            return builder.album;
        }

        static String getArtist(Builder builder) {
            return builder.artist;
        }

        static String getComment(Builder builder) {
            return builder.comment;
        }

        static String getTitle(Builder builder) {
            return builder.title;
        }

        static String getYear(Builder builder) {
            return builder.year;
        }

        static int getInSampleRate(Builder builder) {
            return builder.inSampleRate;
        }

        static int getOutBitrate(Builder builder) {
            return builder.outBitrate;
        }

        static int getOutChannels(Builder builder) {
            return builder.outChannels;
        }

        static int getOutSampleRate(Builder builder) {
            return builder.outSampleRate;
        }

        static int getQuality(Builder builder) {
            return builder.quality;
        }

        /**
         * Each call creates a separate native encoder with its own handle.
         */
        public Encoder build() {
            return new Encoder(this);
        }
    }
}
