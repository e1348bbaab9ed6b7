package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the live chat server (chat.example, the live state's chat server): GET
 * rooms/{room}/messages?after={id} answers {"messages": [...]}, the room's messages in
 * data/chat/rooms.json that came after the given one (all of them when none is given), oldest
 * first, each {"id", "username", "message", "avatar"}.
 */
public class ChatServer implements Server.Host {

    @Override
    @SuppressWarnings("unchecked")
    public void handle(Server server, HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String[] p = path.split("/");
        Map<String, Object> rooms = (Map<String, Object>) server.data("chat/rooms.json");
        if (p.length != 4 || !p[1].equals("rooms") || !p[3].equals("messages") || !rooms.containsKey(p[2])) {
            Server.send(exchange, 404, "text/plain", "not found");
            return;
        }
        List<Object> room = (List<Object>) rooms.get(p[2]);
        List<Object> after = new ArrayList<>();
        synchronized (room) {
            String last = query.getOrDefault("after", "");
            for (Object message : room) {
                if (last.isEmpty())
                    after.add(message);
                else if (((Map<String, Object>) message).get("id").equals(last))
                    last = "";
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("messages", after);
        Server.json(exchange, answer);
    }
}
