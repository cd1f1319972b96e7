/*
 * Wraps an Android SpeechRecognizer so recognized text reaches the callback only in connection
 * with a manual stop. The constructor registers a listener that tracks isListening and passes
 * ready, end-of-speech and error events on to the callback. When results arrive, the top match is
 * delivered at once if stopListening already ran; otherwise it is held in pendingResult until the
 * next stopListening call. startListening clears that state and adds silence timeouts to the
 * caller's intent, and destroy releases the recognizer.
 */
package com.example.voiceclient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public class VoiceRecognitionHelper {

    private SpeechRecognizer recognizer;
    private RecognitionCallback callback;
    /**
     * Goes true when the recognizer is ready for speech and false on error, results or destroy;
     * startListening refuses to begin while it is true.
     */
    private boolean isListening = false;


    /**
     * Set when stopListening interrupts an active session, so a result that arrives afterwards is
     * passed on directly from onResults.
     */
    private boolean isManualStop = false;


    /**
     * Top match kept when results arrive before any manual stop; stopListening delivers and clears
     * it.
     */
    private String pendingResult = null;

    public interface RecognitionCallback {
        void onReady();
        void onResult(String text);
        void onError(String message);
        void onEnd();
    }

    public VoiceRecognitionHelper(Context context, RecognitionCallback callback) {
        this.callback = callback;
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                isListening = true;
                if (callback != null)
                    callback.onReady();
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
                if (callback != null)
                    callback.onEnd();
            }

            @Override
            public void onError(int error) {
                isListening = false;
                String errorMsg = "??????: " + error;
                if (callback != null)
                    callback.onError(errorMsg);
            }

            @Override
            public void onResults(Bundle results) {
                isListening = false;
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (matches != null && !matches.isEmpty()) {
                    // Only the first entry of the match list is delivered.
                    String result = matches.get(0);
                    pendingResult = result;
                    // Only deliver right away if the user already stopped manually
                    if (isManualStop) {
                        if (callback != null) callback.onResult(result);
                        isManualStop = false;
                        pendingResult = null;
                    }
                } else {
                    // An empty or missing match list is reported as an error, and nothing is
                    // stored for a later stop.
                    if (callback != null)
                        callback.onError("??????");
                }
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
    }

    public void startListening(Intent intent) {
        if (recognizer != null && !isListening) {
            isManualStop = false;
            pendingResult = null;

            // Both silence lengths get 3000 ms, so the recognizer ends on its own after about
            // three seconds of silence; these extras are written into the caller's own intent.
            long silenceMillis = 3000L;
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, silenceMillis);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, silenceMillis);
            recognizer.startListening(intent);
        }
    }

    public void stopListening() {
        if (recognizer != null && isListening) {
            isManualStop = true;
            recognizer.stopListening();
        }
        // A result held since the recognizer ended by itself is delivered now.
        if (pendingResult != null && callback != null) {
            callback.onResult(pendingResult);
            pendingResult = null;
            isManualStop = false;
        }
    }

    public boolean isListening() {
        return isListening;
    }

    public void destroy() {
        if (recognizer != null) {
            recognizer.destroy();
            isListening = false;
        }
    }
}
