/*
 * Drives VoiceRecognitionHelper through Robolectric's ShadowSpeechRecognizer and records each
 * callback as a string. The tests pin down the timing rule: a result arriving after stopListening
 * is delivered at once, while one arriving before it is held until the next stopListening and
 * delivered only once. Empty results and recognizer errors both become onError. startListening
 * while already listening is ignored, and the first intent carries 3000 ms silence extras.
 */
package com.example.voiceclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecognitionHelperTest {

    private final List<String> events = new ArrayList<>();
    private VoiceRecognitionHelper helper;
    private ShadowSpeechRecognizer recognizer;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new VoiceRecognitionHelper(activity, new VoiceRecognitionHelper.RecognitionCallback() {
            @Override
            public void onReady() {
                events.add("ready");
            }

            @Override
            public void onResult(String text) {
                events.add("result:" + text);
            }

            @Override
            public void onError(String message) {
                events.add("error");
            }

            @Override
            public void onEnd() {
                events.add("end");
            }
        });
        // The latest recognizer is the one the helper created in its constructor.
        recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private void start() {
        helper.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
        // Idling lets the start reach the shadow before the ready callback is triggered.
        shadowOf(Looper.getMainLooper()).idle();
        recognizer.triggerOnReadyForSpeech(new Bundle());
    }

    /**
     * Also used by MainActivityTest. Only the first match is delivered, as the first test shows
     * with "你好" over "你号".
     */
    static Bundle results(String... matches) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(matches)));
        return bundle;
    }

    @Test
    public void resultAfterStopIsDeliveredAtOnce() {
        start();
        helper.stopListening();
        recognizer.triggerOnResults(results("你好", "你号"));
        // A second stop finds nothing held, so no duplicate result appears.
        helper.stopListening();
        assertEquals(List.of("ready", "result:你好"), events);
    }

    @Test
    public void resultBeforeStopIsHeldUntilTheUserStops() {
        start();
        recognizer.triggerOnEndOfSpeech();
        recognizer.triggerOnResults(results("你好"));
        // onEndOfSpeech maps to onEnd. The result is withheld until the user stops.
        assertEquals(List.of("ready", "end"), events);
        helper.stopListening();
        helper.stopListening();
        // Two stops deliver the held result only once.
        assertEquals(List.of("ready", "end", "result:你好"), events);
    }

    @Test
    public void emptyResultsAndRecognizerErrorsReachOnError() {
        start();
        // An empty match list is reported as an error.
        recognizer.triggerOnResults(results());
        // Starting again after an error works, so the helper no longer counts as listening.
        start();
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(List.of("ready", "error", "ready", "error"), events);
    }

    @Test
    public void startPassesSilenceExtrasAndIsIgnoredWhileListening() {
        start();
        // This second start is ignored. The recognizer's last intent is still the first one's.
        helper.startListening(new Intent(RecognizerIntent.ACTION_WEB_SEARCH));
        Intent intent = recognizer.getLastRecognizerIntent();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, intent.getAction());
        // Both silence lengths are set to 3000 ms.
        assertEquals(3000L, intent.getLongExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 0));
        assertEquals(3000L, intent.getLongExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 0));
    }
}
