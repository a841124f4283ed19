/*
 * Wraps a RecognitionListener and forwards every callback to it, with two exceptions. An error is
 * reported at most once per listening session, and a no-match error that arrives after partial
 * results becomes a final onResults call carrying those partials. onPartialResults records the
 * latest bundle, onReadyForSpeech clears it and re-arms error handling, and onBeginningOfSpeech
 * clears it again.
 */
package com.zenrelix.voicerecorder.util;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

public class RecognizerListenerWithOfflineWorkaround implements RecognitionListener {
    /**
     * Latest partial results of the current session; stays null until onPartialResults runs.
     */
    private Bundle lastPartialResults = null;
    private RecognitionListener delegate;
    /**
     * Set by the first onError, after which later errors are dropped until onReadyForSpeech clears
     * it.
     */
    private boolean errorHandled = false;

    public RecognizerListenerWithOfflineWorkaround(RecognitionListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onBeginningOfSpeech() {
        // Clearing here means only partials received after speech begins can become final results.
        lastPartialResults = null;
        delegate.onBeginningOfSpeech();
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Log.d(getClass().getName(), "onReadyForSpeech");
        lastPartialResults = null;
        errorHandled = false;
        delegate.onReadyForSpeech(params);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        delegate.onBufferReceived(buffer);
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        delegate.onRmsChanged(rmsdB);
    }

    @Override
    public void onResults(Bundle results) {
        delegate.onResults(results);
    }

    @Override
    public void onError(int error) {

        if(errorHandled) {
            return;
        }
        errorHandled = true;
        // On a no-match error, deliver the last partial results (with UNSTABLE_TEXT merged) as final results
        if (isOfflineError(error, lastPartialResults)) {
            mergeUnstableText(lastPartialResults);
            // The delegate gets onResults instead of onError, so from its side the session ends
            // with a result.
            delegate.onResults(lastPartialResults);
        } else {
            delegate.onError(error);
        }
    }

    /**
     * Example: "hello" and "wor" give "hello wor"; an empty unstable entry gives "hello" after
     * trim, and so does an empty or no unstable list. An empty stable list is left as it is.
     */
    private void mergeUnstableText(Bundle bundle) {
        ArrayList<String> componentOne = bundle
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        ArrayList<String> componentTwo = bundle
                .getStringArrayList("android.speech.extra.UNSTABLE_TEXT");

        if (componentTwo != null && !componentTwo.isEmpty() && !componentOne.isEmpty()) {
            componentOne.set(0, (componentOne.get(0) + " " + componentTwo.get(0)).trim());
        }
    }

    @Override
    public void onEndOfSpeech() {
        delegate.onEndOfSpeech();
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        lastPartialResults = partialResults;
        delegate.onPartialResults(partialResults);
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        delegate.onEvent(eventType, params);
    }

    private boolean isOfflineError(int error,
                                   Bundle lastPartialResults) {
        // Both conditions must hold: the error is ERROR_NO_MATCH and at least one partial-results
        // bundle has been received.
        return error == SpeechRecognizer.ERROR_NO_MATCH && lastPartialResults != null;
    }
}
