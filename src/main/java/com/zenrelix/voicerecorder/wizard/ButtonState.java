/*
 * Empty class with no fields or methods.
 */
package com.zenrelix.voicerecorder.wizard;

public class ButtonState {
}
