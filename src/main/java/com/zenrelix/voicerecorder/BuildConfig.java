package com.zenrelix.voicerecorder;

public final class BuildConfig {
}
