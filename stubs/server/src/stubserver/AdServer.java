package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the ad server (ng.virgul.com) and its user service (ads.example); it only lets the
 * app's ad code run. /pageview answers {"zones": {...}} with the zones that data/ads/pageview.json
 * holds for the request's placement (the part of r after ':'), keyed by the app's zone ids; a
 * placement it does not hold gets no zones. /vast/NAME serves data/ads/NAME. ads.example/nuser
 * answers a new user id. Every other address (/app, the trackers, ads.example/mobileApps) answers
 * OK; Server records every hit.
 */
public class AdServer implements Server.Host {

    @Override
    public void handle(Server server, HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (path.equals("/pageview")) {
            String placement = String.valueOf(query.get("r"));
            Object zones = ((Map<?, ?>) server.data("ads/pageview.json")).get(placement.substring(placement.indexOf(':') + 1));
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("zones", zones == null ? new LinkedHashMap<String, Object>() : zones);
            Server.json(exchange, answer);
        } else if (path.startsWith("/vast/")) {
            File file = new File(new File(server.dataDir, "ads"), path.substring(6));
            if (path.contains("..") || !file.isFile()) {
                Server.send(exchange, 404, "text/plain", "not found");
            } else {
                Server.send(exchange, 200, "text/xml; charset=utf-8", Files.readAllBytes(file.toPath()));
            }
        } else if (path.equals("/nuser")) {
            Server.send(exchange, 200, "text/plain", UUID.randomUUID().toString().replace("-", ""));
        } else {
            Server.send(exchange, 200, "text/plain", "OK");
        }
    }
}
