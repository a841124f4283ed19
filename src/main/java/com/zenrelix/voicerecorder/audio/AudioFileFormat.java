package com.zenrelix.voicerecorder.audio;

/**
 * Format codes are 100 MP3, 200 AAC and 300 WAV. Any other code falls back to MP3 in every method
 * here.
 */
public class AudioFileFormat {
    /**
     * @param fileFormat     파일 포멧{100 : mp3, 200 : aac, 300 : wav}
     * @return 파일 확장자 ex : .mp3, .m4a, .wav
     **/
    public static String getExtension(int fileFormat) {
        if (fileFormat == 100) {
            return ".mp3";
        } else if (fileFormat == 200) {
            // AAC maps to .m4a because AACWriter writes an MPEG-4 container.
            return ".m4a";
        } else if (fileFormat == 300) {
            return ".wav";
        }
        return ".mp3";
    }

    /**
     * @param path     음성 파일 주소
     * @return 파일 확장자 ex : .mp3, .aac, .wav
     **/
    public static String getExtensionFromPath(String path) {
        // Takes everything from the last dot, e.g. "a/b.rec.wav" gives ".wav". With no dot the
        // result is empty. A dot only in a directory gives the rest of the path, e.g. "dir.x/file"
        // gives ".x/file".
        String extension = "";
        int index = path.lastIndexOf('.');
        if (index >= 0) {
            extension = path.substring(index);
        }
        return extension;
    }

    /**
     * @param extension     음성 파일 확장자
     * @return 파일 포멧 {100 : mp3, 200 : aac, 300 : wav}
     **/
    public static int getFormatFromExtension(String extension) {
        // Matches with or without the leading dot, ignoring case. Both aac and m4a map to 200.
        // Anything unknown, including an empty string, gives 100, and null throws.
        if ((extension.compareToIgnoreCase(".mp3") == 0) ||
                (extension.compareToIgnoreCase("mp3") == 0)) {
            return 100;
        } else if ((extension.compareToIgnoreCase(".wav") == 0) ||
                (extension.compareToIgnoreCase("wav") == 0)) {
            return 300;
        } else if ((extension.compareToIgnoreCase(".m4a") == 0) ||
                (extension.compareToIgnoreCase("m4a") == 0) ||
                (extension.compareToIgnoreCase(".aac") == 0) ||
                (extension.compareToIgnoreCase("aac") == 0)) {
            return 200;
        }
        return 100;
    }

    /**
     * @param audioType     음성 파일 포멧 {100 : mp3, 200 : aac, 300 : wav}
     * @return               포멧 이름
     **/
    public static String getFormatName(int audioType) {
        if (audioType == 100) {
            return "MP3";
        } else if (audioType == 200) {
            return "AAC";
        } else if (audioType == 300) {
            return "WAV";
        }
        return "MP3";
    }

    /**
     * @param audioType     음성 파일 포멧 {100 : mp3, 200 : aac, 300 : wav}
     * @param sampleRate    음성 파일 샘플링 레이트
     * @param channelCount  음성 파일 채널 카운트
     * @param lamePreset    음성 파일 lame preset 값 (Encode 할 때 사용하는 값)
     * @param bitRate       음성 파일 bit rate
     * @param outputPath    출력 파일 이름
     **/
    public static IAudioFileWriter createWriter(int audioType, int sampleRate, int channelCount, int lamePreset, int bitRate, String outputPath) {
        // WAV is always written at 16 bits per sample. The AAC writer takes no lamePreset.
        if (audioType == 100) {
            return new MP3Writer(sampleRate, channelCount, lamePreset, bitRate, outputPath);
        } else if (audioType == 200) {
            return new AACWriter(sampleRate, channelCount, bitRate, outputPath);
        } else if (audioType == 300) {
            return new WaveWriter(sampleRate, channelCount, 16, outputPath);
        }
        return new MP3Writer(sampleRate, channelCount, lamePreset, bitRate, outputPath);
    }
}
