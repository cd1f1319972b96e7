/*
 * Runs MainActivity under Robolectric against StompServerStub, which is bound to the port of the
 * server_url resource so that the activity's own connect reaches it. One test follows the whole
 * chat path: CONNECT and two SUBSCRIBE frames, a pushed message shown in the text view, and a
 * press-and-release with a recognition result that yields a SEND to /app/voice. On destroy it
 * checks that the recognizer is destroyed and the subscription has gone. The other test launches
 * with a PDF URI and checks the print job recorded by ShadowPrintManager.
 */
package com.example.voiceclient;

import static com.example.voiceclient.StompWebSocketClientTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import java.awt.Color;
import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Starts the app as its launcher does, against the STOMP server stand-in listening at server_url. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final StompServerStub server = new StompServerStub();

    @Before
    public void setUp() throws Exception {
        server.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort());
        // The job list is static and shared by every test, so it is cleared here; otherwise get(0)
        // could see an earlier test's job.
        ShadowPrintManager.jobs.clear();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void startSubscribesShowsMessagesAndSendsWhatTheUserSays() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Waiting for the files subscription, the later of the two, ensures all three frames are
        // queued before they are read in order.
        idleUntil(() -> server.isSubscribed("/user/queue/files"));
        assertEquals("CONNECT", server.nextFrame().command);
        assertEquals("/user/queue/text", server.nextFrame().headers.get("destination"));
        assertEquals("/user/queue/files", server.nextFrame().headers.get("destination"));

        server.push("/user/queue/text", "服务器消息");
        TextView messages = activity.findViewById(R.id.message_text);
        idleUntil(() -> messages.getText().toString().contains("服务器消息"));

        // The latest recognizer is the one VoiceRecognitionHelper created during onCreate.
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        activity.findViewById(R.id.talk_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Runs the work queued on the main looper by the touch, before the recognizer's callbacks
        // are triggered.
        shadowOf(Looper.getMainLooper()).idle();
        recognizer.triggerOnReadyForSpeech(new Bundle());
        activity.findViewById(R.id.talk_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The result is triggered after ACTION_UP. As VoiceRecognitionHelperTest shows, it is
        // therefore delivered at once rather than held until the next stop.
        recognizer.triggerOnResults(VoiceRecognitionHelperTest.results("打印文件"));

        StompServerStub.Frame send = server.nextFrame();
        assertEquals("SEND", send.command);
        assertEquals("/app/voice", send.headers.get("destination"));
        assertEquals("打印文件", new JSONObject(send.body).getString("text"));

        controller.destroy();
        assertTrue(recognizer.isDestroyed());
        // After destroy, the client's disconnect must reach the server, so the subscription
        // disappears there.
        idleUntil(() -> !server.isSubscribed("/user/queue/files"));
    }

    @Test
    public void startedWithAPdfPrintsIt() throws Exception {
        File pdf = PrintHelperTest.pdfOf(folder.newFile("doc.pdf"), Color.RED);
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf))).setup();
        // The job name is the URI's last path segment, taken from the file name.
        assertEquals("doc.pdf", ShadowPrintManager.jobs.get(0).name);
        assertEquals(1, PrintHelperTest.printedPages().length);
    }
}
