package com.example.voiceclient;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the app's STOMP server: a small STOMP 1.1 broker on okhttp's MockWebServer. CONNECT
 * is answered with CONNECTED, each session's SUBSCRIBE is kept, every frame received is kept for a
 * caller to read, a SEND is handed on as MESSAGE to the sessions subscribed to its destination, and
 * a close is answered.
 */
public class StompServerStub extends WebSocketListener {

    /** A STOMP frame as the server received it. */
    public static class Frame {
        public final String command;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final String body;

        Frame(String text) {
            int end = text.indexOf('\u0000');
            String[] headAndBody = (end < 0 ? text : text.substring(0, end)).split("\n\n", 2);
            String[] lines = headAndBody[0].split("\n");
            command = lines[0];
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                headers.putIfAbsent(lines[i].substring(0, colon), lines[i].substring(colon + 1));
            }
            body = headAndBody.length > 1 ? headAndBody[1] : "";
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final BlockingQueue<Frame> received = new LinkedBlockingQueue<>();
    /** Per session: subscription id to destination. */
    private final Map<WebSocket, Map<String, String>> subscriptions = new ConcurrentHashMap<>();
    private int messageId;

    public void start(int port) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(StompServerStub.this);
            }
        });
        server.start(port);
    }

    public int getPort() {
        return server.getPort();
    }

    /** The next WebSocket upgrade request, with the client's headers. */
    public RecordedRequest takeRequest() throws InterruptedException {
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    /** The next frame received from a client, or null after 5 s. */
    public Frame nextFrame() throws InterruptedException {
        return received.poll(5, TimeUnit.SECONDS);
    }

    public boolean isSubscribed(String destination) {
        return subscriptions.values().stream().anyMatch(ids -> ids.containsValue(destination));
    }

    /** Sends a MESSAGE with this body to every session subscribed to the destination. */
    public synchronized void push(String destination, String body) {
        subscriptions.forEach((session, ids) -> ids.forEach((id, subscribed) -> {
            if (subscribed.equals(destination)) {
                session.send("MESSAGE\ndestination:" + destination + "\nsubscription:" + id
                        + "\nmessage-id:" + (++messageId) + "\n\n" + body + "\u0000");
            }
        }));
    }

    /** Sends an ERROR frame to every session. */
    public void sendError(String message) {
        subscriptions.keySet().forEach(session -> session.send("ERROR\nmessage:" + message + "\n\n\u0000"));
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        subscriptions.put(webSocket, new ConcurrentHashMap<>());
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        Frame frame = new Frame(text);
        switch (frame.command) {
            case "CONNECT":
                webSocket.send("CONNECTED\nversion:1.1\nheart-beat:0,0\n\n\u0000");
                break;
            case "SUBSCRIBE":
                subscriptions.get(webSocket).put(frame.headers.get("id"), frame.headers.get("destination"));
                break;
            case "SEND":
                push(frame.headers.get("destination"), frame.body);
                break;
        }
        received.add(frame);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        subscriptions.remove(webSocket);
        webSocket.close(code, null);
    }
}
