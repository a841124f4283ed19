/*
 * Lets an implementer say whether it accepts a given fragment.
 */
package com.zenrelix.voicerecorder.ui.fragments;

import androidx.fragment.app.Fragment;

public interface IRecFragment {
    boolean accepts(Fragment fragment);
}
