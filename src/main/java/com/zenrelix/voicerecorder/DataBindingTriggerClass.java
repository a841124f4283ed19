/*
 * Empty class marked with the data binding BindingBuildInfo annotation.
 */
package com.zenrelix.voicerecorder;

import androidx.databinding.BindingBuildInfo;

@BindingBuildInfo
public class DataBindingTriggerClass {
}
