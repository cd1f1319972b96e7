/*
 * Sets up the single screen of the app. A push-to-talk button drives VoiceRecognitionHelper, and
 * each recognized text is appended to the message view and sent to /app/voice over
 * StompWebSocketClient as the JSON object {"text": ...}. Server messages from the user queues,
 * which are subscribed once the connection is up, are appended to the same view. When the activity
 * is started with ACTION_VIEW and a data URI, that file goes straight to PrintHelper. onDestroy
 * releases the recognizer and the socket.
 */
package com.example.voiceclient;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面 - 按住说话，识别结果经 STOMP 发往服务器，显示服务器消息，打印交给本应用的文件
 */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";

    private TextView messageText;
    private Button talkButton;
    private PrintHelper printHelper;
    private VoiceRecognitionHelper voiceHelper;
    private StompWebSocketClient stompClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        messageText = findViewById(R.id.message_text);
        talkButton = findViewById(R.id.talk_button);

        // The request is asynchronous, so the setup below goes on at once, whether or not the
        // permission is later granted.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }

        printHelper = new PrintHelper(this);

        voiceHelper = new VoiceRecognitionHelper(this, new VoiceRecognitionHelper.RecognitionCallback() {
            @Override
            public void onReady() {
                talkButton.setText("正在聆听...");
            }

            @Override
            public void onResult(String text) {
                talkButton.setText("按住说话");
                messageText.append(text + "\n");
                try {
                    // stompClient is only assigned further down in onCreate. It is set by the time
                    // this runs, because a result can only follow a touch on the button, after
                    // onCreate has finished.
                    stompClient.sendMessage("/app/voice", new JSONObject().put("text", text).toString());
                } catch (JSONException e) {
                    Log.e(TAG, "消息编码失败", e);
                }
            }

            @Override
            public void onError(String message) {
                talkButton.setText("按住说话");
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onEnd() {
                talkButton.setText("识别中...");
            }
        });

        // 按住说话：按下开始识别，松开停止
        talkButton.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                voiceHelper.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                voiceHelper.stopListening();
            }
            // Returning false leaves the event unconsumed, so the button's own touch handling
            // still runs, including its pressed state.
            return false;
        });

        stompClient = new StompWebSocketClient(new StompWebSocketClient.ConnectionListener() {
            @Override
            public void onConnected() {
                // This runs only after the STOMP handshake, so the SUBSCRIBE frames follow
                // CONNECT. The field is already set, because connect is called after the
                // assignment.
                stompClient.subscribeToUserQueues();
            }

            @Override
            public void onMessage(String body) {
                messageText.append(body + "\n");
            }

            @Override
            public void onError(String message) {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDisconnected() {
                Log.d(TAG, "已断开服务器连接");
            }
        });
        // Called after stompClient is assigned, so that the listener callbacks above can use the
        // field.
        stompClient.connect(getString(R.string.server_url));

        // 其他应用交来的文件：直接打印
        Intent intent = getIntent();
        Uri fileUri = intent.getData();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && fileUri != null) {
            String fileName = fileUri.getLastPathSegment();
            printHelper.printFile(fileUri, fileName, fileName);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The recognizer is released before the socket is closed. MainActivityTest checks both
        // after destroy.
        voiceHelper.destroy();
        stompClient.disconnect();
    }
}
