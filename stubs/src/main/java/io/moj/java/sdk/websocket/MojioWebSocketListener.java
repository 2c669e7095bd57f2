// Stand-in for the maker's Java SDK (not available here): written from the app's calls.
package io.moj.java.sdk.websocket;

import java.util.List;
import java.util.Map;

/**
 * Receives the events of one web socket opened through MojioClient.webSocket(); each text message
 * is one JSON object.
 */
public abstract class MojioWebSocketListener {

    public abstract void onConnected(Map<String, List<String>> headers);

    public abstract void onResponse(String text);

    public abstract void onError(Exception exception);

    public abstract void onDisconnected();
}
