package com.example.voiceclient;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class StompWebSocketClient {

    private static final String TAG = "StompWS";

    private WebSocket webSocket;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private ConnectionListener listener;
    private String token;
    private int nextSubscriptionId = 0;

    public interface ConnectionListener {
        void onConnected();
        void onMessage(String body);
        void onError(String message);
        void onDisconnected();
    }

    public StompWebSocketClient(ConnectionListener listener, String token) {
        this.listener = listener;
        this.token = token;
    }

    public StompWebSocketClient(ConnectionListener listener) {
        this(listener, null);
    }

    public void connect(String url) {
        disconnect();
        OkHttpClient client = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder().url(url)
                .addHeader("Sec-WebSocket-Protocol", "v10.stomp");
        if (token != null && !token.isEmpty()) {
            requestBuilder.addHeader("Authorization", "Bearer " + token);
        }
        Request request = requestBuilder.build();


        client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                StompWebSocketClient.this.webSocket = webSocket;
                Log.d(TAG, "WebSocket ???");

                sendStompFrame("CONNECT", "accept-version:1.1\nheart-beat:0,0", "");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Log.d(TAG, "????: " + text);
                if (text.startsWith("CONNECTED")) {
                    mainHandler.post(() -> {
                        if (listener != null) listener.onConnected();
                    });
                } else if (text.startsWith("MESSAGE")) {
                    int bodyIdx = text.indexOf("\n\n");
                    if (bodyIdx != -1) {
                        String body = text.substring(bodyIdx + 2);
                        if (body.endsWith("\u0000")) {
                            body = body.substring(0, body.length() - 1);
                        }
                        final String finalBody = body;
                        mainHandler.post(() -> {
                            if (listener != null) listener.onMessage(finalBody);
                        });
                    }
                } else if (text.startsWith("ERROR")) {
                    mainHandler.post(() -> {
                        if (listener != null) listener.onError("STOMP ??: " + text);
                    });
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.e(TAG, "WebSocket ??", t);
                mainHandler.post(() -> {
                    if (listener != null) listener.onError(t.getMessage());
                });
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                Log.d(TAG, "WebSocket ??: " + reason);
                mainHandler.post(() -> {
                    if (listener != null) listener.onDisconnected();
                });
            }
        });
    }


    public void sendStompFrame(String command, String headers, String body) {
        if (webSocket == null) {
            Log.w(TAG, "WebSocket ???");
            return;
        }
        StringBuilder frame = new StringBuilder();
        frame.append(command).append("\n");
        if (headers != null && !headers.isEmpty()) {
            frame.append(headers).append("\n");
        }
        frame.append("\n");
        if (body != null) frame.append(body);
        frame.append("\u0000\n");
        webSocket.send(frame.toString());
        Log.d(TAG, "???: " + frame.toString().replace("\n", "\\n"));
    }

    public void sendMessage(String destination, String json) {
        String headers = "destination:" + destination + "\ncontent-length:" + json.getBytes().length;
        sendStompFrame("SEND", headers, json);
    }

    public void subscribe(String destination) {
        sendStompFrame("SUBSCRIBE", "destination:" + destination + "\nid:sub-" + nextSubscriptionId++ + "\nack:auto", "");
    }

    public void subscribeToUserQueues() {
        sendStompFrame("SUBSCRIBE", "destination:/user/queue/text\nid:sub-voice\nack:auto", "");
        sendStompFrame("SUBSCRIBE", "destination:/user/queue/files\nid:sub-files\nack:auto", "");
        Log.d(TAG, "\u5df2\u8ba2\u9605\u70b9\u5bf9\u70b9\u961f\u5217");
    }

    public void disconnect() {
        if (webSocket != null) {
            webSocket.close(1000, "????");
            webSocket = null;
        }
    }
}
