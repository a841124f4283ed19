/*
 * Empty class: declares no fields, constructors or methods, so it carries no behavior.
 */
package com.zenrelix.voicerecorder.ui;

public class ThemeManager {
}
