package com.calldorado.ads.adsapi.ui

import android.app.Activity
import android.os.Bundle

class AdsDebugActivity : Activity() {

    /**
     * Held for logging tags; nothing in this activity reads it yet.
     */
    private val simpleName: String? = AdsDebugActivity::class.simpleName

    /**
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }
}
