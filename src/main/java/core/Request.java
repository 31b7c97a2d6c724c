/*
 * Collects the fields of one command in insertion order, which is the order Net.send writes them.
 * It also carries the flag that picks the server URL and an optional callback that send runs on
 * result 0.
 */
package core;

import java.util.LinkedHashMap;

import app.screen.WaonScreen;

/**
 * The fields of one server call.
 */
public final class Request
{
    final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
    public int mode;
    /** Sent to SSL_SERVER_URL when true, else to SERVER_URL. */
    public boolean secure;
    public boolean option;
    /** Stores the model change password of a successful reply, when set. */
    public WaonScreen callback;

    public void put(String key, String value) {
        fields.put(key, value);
    }

    public void setOption(boolean option) {
        this.option = option;
    }
}
