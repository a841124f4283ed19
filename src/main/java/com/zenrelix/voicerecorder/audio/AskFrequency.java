package com.zenrelix.voicerecorder.audio;

/**
 * Choices for how often to ask: every time, or only once.
 */
public enum AskFrequency {
    ALWAYS,
    JUST_ONCE
}
