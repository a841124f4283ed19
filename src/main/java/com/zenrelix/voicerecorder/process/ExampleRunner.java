/*
 * Returns true on every call and has no other effect.
 */
package com.zenrelix.voicerecorder.process;

import java.util.concurrent.Callable;

class ExampleRunner implements Callable<Boolean> {
    @Override
    public Boolean call() {
        return true;
    }
}
