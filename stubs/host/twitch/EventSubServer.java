// Stands in for Twitch's OAuth, Helix and EventSub endpoints, for local runs and tests.
package host.twitch;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * eventsub.wss.twitch.tv/ws, plain ws:// here. Only /ws is served, with an optional
 * keepalive_timeout_seconds (10 to 600). Anything the
 * client sends closes the socket with 4001, as on Twitch. The sessions themselves are kept by
 * {@link TwitchStandIn}.
 */
final class EventSubServer extends WebSocketServer {

    private final TwitchStandIn t;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    EventSubServer(TwitchStandIn t, InetSocketAddress address) {
        super(address);
        this.t = t;
        setReuseAddr(true);
        setDaemon(true);
    }

    void awaitStart() throws IOException {
        try {
            if (!started.await(10, TimeUnit.SECONDS)) throw new IOException("EventSub server did not start");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting", e);
        }
        if (failure != null) throw new IOException("EventSub server could not start: " + failure, failure);
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
                                                                       ClientHandshake request) throws InvalidDataException {
        URI uri = URI.create(request.getResourceDescriptor());
        if (!"/ws".equals(uri.getPath())) throw new InvalidDataException(404, "no such path");
        String keepalive = query(uri).get("keepalive_timeout_seconds");
        if (keepalive != null) {
            int v;
            try {
                v = Integer.parseInt(keepalive);
            } catch (NumberFormatException e) {
                v = -1;
            }
            if (v < 10 || v > 600) throw new InvalidDataException(400, "keepalive_timeout_seconds must be 10 to 600");
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String keepalive = query(URI.create(handshake.getResourceDescriptor())).get("keepalive_timeout_seconds");
        t.opened(conn, keepalive == null ? null : Integer.valueOf(keepalive));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        t.closed(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        conn.close(4001, "Client sent inbound traffic");
    }

    @Override
    public void onMessage(WebSocket conn, java.nio.ByteBuffer message) {
        conn.close(4001, "Client sent inbound traffic");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            // The server itself failed, most likely while binding.
            failure = ex;
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> out = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }
}
