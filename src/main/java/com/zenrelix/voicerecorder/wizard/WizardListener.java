/*
 * Marker interface with no methods; WizardActivityNew implements it, and the page fragments hold
 * their host under this type.
 */
package com.zenrelix.voicerecorder.wizard;

public interface WizardListener {
}
