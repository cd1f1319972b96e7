/*
 * Tests StompWebSocketClient against StompServerStub on a free port. It covers the handshake and
 * CONNECT headers, the SUBSCRIBE and SEND frames, delivery of messages and server ERROR frames,
 * refused connections, and disconnect. The shared listener records each callback as a string in
 * events, so tests assert on both order and count. idleUntil, which MainActivityTest also uses,
 * pumps the main looper because the client's callbacks are posted there.
 */
package com.example.voiceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StompWebSocketClientTest {

    private final StompServerStub server = new StompServerStub();
    private final List<String> events = new ArrayList<>();
    private final StompWebSocketClient.ConnectionListener listener = new StompWebSocketClient.ConnectionListener() {
        @Override
        public void onConnected() {
            events.add("connected");
        }

        @Override
        public void onMessage(String body) {
            events.add("message:" + body);
        }

        @Override
        public void onError(String message) {
            events.add("error:" + message);
        }

        @Override
        public void onDisconnected() {
            events.add("disconnected");
        }
    };

    /** Runs the main looper until the condition holds, as callbacks are posted there from OkHttp's threads. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds, before the final assertion fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        server.start(0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private StompWebSocketClient connect(String token) throws InterruptedException {
        // A null token means no Authorization header, which the second half of the first test
        // checks.
        StompWebSocketClient client = new StompWebSocketClient(listener, token);
        client.connect("ws://localhost:" + server.getPort() + "/ws");
        // Before the socket opens nothing is sent, so the server's first frame is CONNECT.
        client.sendMessage("/app/voice", "{}");
        // Waits for onConnected, which only follows the STOMP handshake.
        idleUntil(() -> events.contains("connected"));
        return client;
    }

    @Test
    public void connectSendsStompHeadersAndBearerTokenOnlyWhenGiven() throws Exception {
        StompWebSocketClient client = connect("secret");
        RecordedRequest request = server.takeRequest();
        // The client asks for the STOMP 1.0 subprotocol in the WebSocket handshake.
        assertEquals("v10.stomp", request.getHeader("Sec-WebSocket-Protocol"));
        assertEquals("Bearer secret", request.getHeader("Authorization"));
        StompServerStub.Frame frame = server.nextFrame();
        assertEquals("CONNECT", frame.command);
        assertEquals("1.1", frame.headers.get("accept-version"));
        // With "0,0", neither side sends nor expects heartbeats.
        assertEquals("0,0", frame.headers.get("heart-beat"));
        // The sendMessage made before the socket opened produced no event, only the connection
        // itself.
        assertEquals(List.of("connected"), events);
        client.disconnect();

        events.clear();
        connect(null);
        assertNull(server.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void messagesAndErrorsReachTheListener() throws Exception {
        StompWebSocketClient client = connect(null);
        client.subscribe("/topic/news");
        // Discards the CONNECT frame, so the next frame is the SUBSCRIBE.
        server.nextFrame();
        StompServerStub.Frame subscribe = server.nextFrame();
        assertEquals("/topic/news", subscribe.headers.get("destination"));
        // A plain subscribe gets a numbered id starting at sub-0. The user queues get fixed ids
        // instead.
        assertEquals("sub-0", subscribe.headers.get("id"));

        server.push("/topic/news", "hello");
        idleUntil(() -> events.contains("message:hello"));
        server.sendError("bad frame");
        // Three events are expected: connected, the message, and the error.
        idleUntil(() -> events.size() == 3);
        // A server ERROR frame reaches onError as text starting with "STOMP" and carrying the
        // server's message.
        assertTrue(events.get(2).startsWith("error:STOMP"));
        assertTrue(events.get(2).contains("bad frame"));
    }

    @Test
    public void failedConnectionReachesOnError() throws Exception {
        int port;
        // Binding and closing a socket yields a port on which nothing listens, so the connect is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        new StompWebSocketClient(listener).connect("ws://localhost:" + port + "/ws");
        idleUntil(() -> !events.isEmpty());
        // A refused connection gives only onError, with no onConnected or onDisconnected.
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("error:"));
    }

    @Test
    public void sendAndSubscribeFramesCarryTheirHeaders() throws Exception {
        StompWebSocketClient client = connect(null);
        assertEquals("CONNECT", server.nextFrame().command);
        client.subscribeToUserQueues();
        StompServerStub.Frame text = server.nextFrame();
        StompServerStub.Frame files = server.nextFrame();
        assertEquals("SUBSCRIBE", text.command);
        assertEquals("/user/queue/text", text.headers.get("destination"));
        assertEquals("sub-voice", text.headers.get("id"));
        assertEquals("/user/queue/files", files.headers.get("destination"));
        assertEquals("sub-files", files.headers.get("id"));

        String json = "{\"text\":\"你好\"}";
        client.sendMessage("/user/queue/text", json);
        StompServerStub.Frame send = server.nextFrame();
        assertEquals("SEND", send.command);
        assertEquals("/user/queue/text", send.headers.get("destination"));
        // The length counts UTF-8 bytes, not chars. {"text":"你好"} is 13 chars but 17 bytes, since
        // each of the two Chinese characters takes 3 bytes.
        assertEquals(String.valueOf(json.getBytes(StandardCharsets.UTF_8).length), send.headers.get("content-length"));
        assertEquals(json, send.body);
        // Sending to a queue this client subscribed to comes back as a message, so events holds
        // just connected and that message.
        idleUntil(() -> events.contains("message:" + json));
        assertEquals(2, events.size());
    }

    @Test
    public void disconnectReachesOnDisconnected() throws Exception {
        connect(null).disconnect();
        // A client-side disconnect must still reach onDisconnected.
        idleUntil(() -> events.contains("disconnected"));
    }
}
