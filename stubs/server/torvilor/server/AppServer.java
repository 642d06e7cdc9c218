// Stand-in for the app server at StaticVar.domain, which can't be had here: a MockWebServer on
// 127.0.0.1 that computes each answer from the request. menu_splash_torvilor.php answers with the
// ad units, update level and app link of its own settings below; call_start.php pairs callers of
// one kind (lan) into rooms and hands out the host config as ConnectActivity.getroom() reads it.
// It also stands in for the call-signaling server at the wsUrl it hands out: a WebSocket relay
// between the two members of a room. Anything else is a 404.
package torvilor.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class AppServer extends Dispatcher {

    public final MockWebServer server = new MockWebServer();
    public String bannerUnit = "banner-unit";
    public String interstitialUnit = "interstitial-unit";
    public String appurl = "market://details?id=torvilor.app.com";
    public int updates = 1;

    /** The room that waits for its second caller, by kind. */
    private final Map<String, String> waiting = new HashMap<>();
    private int rooms;
    /** The relay's rooms: their members, and what is sent while a member is alone. */
    private final Map<String, List<WebSocket>> members = new HashMap<>();
    private final Map<String, List<String>> held = new HashMap<>();
    private final Map<WebSocket, String> roomOf = new HashMap<>();

    /** Starts the server and returns the domain to put in StaticVar.domain. */
    public String start() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server.url("/videotalk").toString();
    }

    public String wsUrl() {
        return "ws" + server.url("/ws").toString().substring(4);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        JsonObject answer = new JsonObject();
        if (url.encodedPath().equals("/videotalk/menu_splash_torvilor.php")) {
            answer.addProperty("banner_home_footer", bannerUnit);
            answer.addProperty("interstitial_full_screen", interstitialUnit);
            answer.addProperty("updates", updates);
            answer.addProperty("appurl", appurl);
        } else if (url.encodedPath().equals("/videotalk/call_start.php")) {
            String lan = url.queryParameter("lan");
            String room = waiting.remove(lan);
            boolean offer = room == null;
            if (offer) {
                room = lan + (++rooms);
                waiting.put(lan, room);
            }
            JsonObject config = new JsonObject();
            config.addProperty("id", room);
            config.addProperty("host", url.host() + ":" + url.port());
            config.addProperty("user", url.queryParameter("myid"));
            config.addProperty("pass", "");
            config.addProperty("wsUrl", wsUrl());
            config.addProperty("turn", "");
            config.addProperty("offer", offer);
            config.addProperty("serverme", true);
            config.addProperty("block", "");
            config.addProperty("update", String.valueOf(updates));
            config.addProperty("notice", "");
            config.addProperty("msg", "");
            config.addProperty("video", "");
            config.addProperty("intad", "1");
            config.addProperty("ads", false);
            answer.addProperty("id", encode(config.toString()));
        } else if (url.encodedPath().equals("/ws")) {
            return new MockResponse().withWebSocketUpgrade(relay);
        } else {
            return new MockResponse().setResponseCode(404);
        }
        JsonArray list = new JsonArray();
        list.add(answer);
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(list.toString());
    }

    private final WebSocketListener relay = new WebSocketListener() {
        @Override
        public void onMessage(WebSocket socket, String text) {
            synchronized (AppServer.this) {
                JsonObject message = JsonParser.parseString(text).getAsJsonObject();
                String cmd = message.get("cmd").getAsString();
                if (cmd.equals("register")) {
                    String room = message.get("roomid").getAsString();
                    List<WebSocket> in = members.computeIfAbsent(room, r -> new ArrayList<>());
                    if (in.size() == 2) {
                        socket.send(relayed("", "room full"));
                        return;
                    }
                    in.add(socket);
                    roomOf.put(socket, room);
                    for (String waiting : held.getOrDefault(room, new ArrayList<>())) {
                        socket.send(waiting);
                    }
                    held.remove(room);
                } else if (cmd.equals("send") && roomOf.containsKey(socket)) {
                    String room = roomOf.get(socket);
                    String out = relayed(message.get("msg").getAsString(), "");
                    WebSocket other = members.get(room).stream().filter(s -> s != socket).findFirst().orElse(null);
                    if (other != null) {
                        other.send(out);
                    } else {
                        held.computeIfAbsent(room, r -> new ArrayList<>()).add(out);
                    }
                }
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            leave(socket);
            socket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            leave(socket);
        }
    };

    private synchronized void leave(WebSocket socket) {
        String room = roomOf.remove(socket);
        if (room != null && members.get(room).remove(socket) && members.get(room).isEmpty()) {
            members.remove(room);
            held.remove(room);
        }
    }

    private static String relayed(String msg, String error) {
        JsonObject out = new JsonObject();
        out.addProperty("msg", msg);
        out.addProperty("error", error);
        return out.toString();
    }

    /** The protocol's encoding of the host config: the UTF-8 bytes in hex, the hex reversed. */
    static String encode(String json) {
        StringBuilder hex = new StringBuilder();
        for (byte b : json.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b));
        }
        return hex.reverse().toString();
    }
}
