// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk;

import io.moj.java.sdk.websocket.MojioWebSocketListener;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * Web sockets (MojioClient.webSocket()) at Environment.getWsUrl() + "/ws/{resource}", on the
 * authenticated client. The server sends each changed entity as one JSON text message.
 */
public class MojioWebSocketApi {

    private final OkHttpClient client;
    private final Environment environment;
    private final Map<MojioWebSocketListener, WebSocket> sockets = new ConcurrentHashMap<>();

    MojioWebSocketApi(OkHttpClient client, Environment environment) {
        this.client = client;
        this.environment = environment;
    }

    public WebSocket getVehicles(MojioWebSocketListener listener) throws IOException {
        return open("vehicles", listener);
    }

    public WebSocket getMojios(MojioWebSocketListener listener) throws IOException {
        return open("mojios", listener);
    }

    /**
     * Closes the listener's socket; it is then told onDisconnected.
     */
    public void removeListener(MojioWebSocketListener listener) {
        WebSocket socket = sockets.remove(listener);
        if (socket != null) {
            socket.close(1000, null);
        }
    }

    private WebSocket open(String resource, final MojioWebSocketListener listener) throws IOException {
        removeListener(listener);
        Request request;
        try {
            request = new Request.Builder().url(environment.getWsUrl() + "/ws/" + resource).build();
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        WebSocket socket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                listener.onConnected(response.headers().toMultimap());
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                listener.onResponse(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                listener.onResponse(bytes.utf8());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                sockets.remove(listener, webSocket);
                listener.onDisconnected();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                sockets.remove(listener, webSocket);
                listener.onError(t instanceof Exception ? (Exception) t : new IOException(t));
            }
        });
        sockets.put(listener, socket);
        return socket;
    }
}
