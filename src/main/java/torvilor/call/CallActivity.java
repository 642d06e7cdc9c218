/*
 * Runs one call's signaling over a WebSocket. onCreate reads the room and call kind from the
 * intent, opens a socket to StaticVar.wsUrl, and on open registers in the room under
 * StaticVar.deviceid, sending an offer when StaticVar.initiatorcheck was set. Incoming frames are
 * passed to the main thread. There, received answers an offer, marks the call connected on an
 * offer or answer, and ends the screen on a bye. The socket field is shared by the hang-up
 * handler, received, end and onDestroy.
 */
package torvilor.call;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import torvilor.app.com.R;

/**
 * The call's session: joins the room that ConnectActivity found on the signaling server at
 * StaticVar.wsUrl and trades offer, answer and bye with the other member. The media (camera,
 * microphone and the media engine) are not part of this build.
 */
public class CallActivity extends Activity {

    private TextView status;
    private String kind;
    private WebSocket socket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        status = findViewById(R.id.call_status);
        final String room = getIntent().getStringExtra("org.appspot.apprtc.ROOMID");
        // The extra defaults to true, so an intent without it counts as a video call; kind then
        // starts every status line.
        kind = getIntent().getBooleanExtra("org.appspot.apprtc.VIDEO_CALL", true) ? "Video call" : "Audio call";
        status.setText(kind + ", room " + room);
        // Hanging up first sends a bye, so the other member's received also ends its screen.
        findViewById(R.id.hangup).setOnClickListener(v -> {
            socket.send(signal("bye"));
            setResult(RESULT_OK);
            end();
        });
        // Copied to a final local so the listener, which runs later on OkHttp's thread, uses the
        // value seen at creation even if StaticVar changes meanwhile.
        final boolean initiator = StaticVar.initiatorcheck;
        socket = new OkHttpClient().newWebSocket(new Request.Builder().url(StaticVar.wsUrl).build(),
                new WebSocketListener() {
                    @Override
                    public void onOpen(@NonNull WebSocket webSocket, @NonNull okhttp3.Response response) {
                        // Registration comes first because the relay in AppServer drops a send
                        // from a socket that has no room yet.
                        webSocket.send(message("cmd", "register", "roomid", room, "clientid", StaticVar.deviceid));
                        if (initiator) {
                            // Only the initiator offers; the other side answers when the offer
                            // reaches it, so a room sees one offer and one answer.
                            webSocket.send(signal("offer"));
                        }
                    }

                    @Override
                    public void onMessage(@NonNull WebSocket webSocket, @NonNull String text) {
                        // OkHttp calls the listener off the main thread, and received touches
                        // views, so the frame is posted to the UI thread.
                        runOnUiThread(() -> received(text));
                    }
                });
    }

    private void received(String text) {
        try {
            JSONObject message = new JSONObject(text);
            // optString gives an empty string when error is absent, so only a real error, such as
            // the relay's "room full", is shown, and it stops processing.
            String error = message.optString("error");
            if (!error.isEmpty()) {
                status.setText(error);
                return;
            }
            // msg holds the signal as a JSON string, for example the text {"type":"offer"}, so it
            // is parsed a second time; a missing msg or type throws JSONException and the frame is
            // only logged.
            String type = new JSONObject(message.getString("msg")).getString("type");
            if (type.equals("offer")) {
                // An offer is answered at once and also counts as connected below, so both sides
                // show connected after one round trip.
                socket.send(signal("answer"));
            }
            if (type.equals("offer") || type.equals("answer")) {
                status.setText(kind + " connected");
            } else if (type.equals("bye")) {
                end();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void end() {
        // 1000 is the normal-closure code; end and onDestroy can both close the same socket, and
        // OkHttp ignores a close on a socket that is already closing.
        socket.close(1000, null);
        finish();
    }

    @Override
    protected void onDestroy() {
        socket.close(1000, null);
        super.onDestroy();
    }

    /** A message for the other member of the room. */
    private static String signal(String type) {
        // The inner signal is serialized first and stored as a string, so signal("bye") sends cmd
        // send with msg set to the text {"type":"bye"}.
        return message("cmd", "send", "msg", message("type", type));
    }

    /**
     * Reads the arguments as key, value, key, value, and stores every value as a string.
     */
    private static String message(String... pairs) {
        JSONObject message = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                message.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // The keys passed are literals and never null, so this checked exception is rethrown
            // unchecked rather than declared.
            throw new IllegalStateException(e);
        }
        return message.toString();
    }
}
