/*
 * While the view is running, ticks it and reposts itself on the view's handler after
 * intervalMillis. The visualizer field must be set first.
 */
package com.zenrelix.voicerecorder.ui;

class VisualizerTickRunnable implements Runnable {
    BarVisualizerView visualizer;

    @Override
    public void run() {
        if (BarVisualizerView.isRunning(this.visualizer)) {
            BarVisualizerView.runTick(this.visualizer);
            BarVisualizerView.handlerOf(this.visualizer).postDelayed(this, BarVisualizerView.intervalMillisOf(this.visualizer));
        }
    }
}
