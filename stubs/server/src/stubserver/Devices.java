package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the channel API's push registration (api.example/v1/devices): records each
 * registration it is sent (channel, registration id, app version) in data/devices/registrations.json
 * as loaded, and answers it back.
 */
public class Devices implements Server.Host {

    @Override
    @SuppressWarnings("unchecked")
    public void handle(Server server, HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (query.get("regid") == null || query.get("regid").isEmpty()) {
            Server.send(exchange, 400, "text/plain", "regid missing");
            return;
        }
        Map<String, Object> registration = new LinkedHashMap<>();
        registration.put("channel", query.get("channel"));
        registration.put("regid", query.get("regid"));
        registration.put("version", query.get("version"));
        List<Object> registrations = (List<Object>) server.data("devices/registrations.json");
        synchronized (registrations) {
            registrations.add(registration);
        }
        Server.json(exchange, registration);
    }
}
