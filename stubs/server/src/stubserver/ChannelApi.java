package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the channel API that DataFetcher calls (http://api.example/v1/), over the files of
 * data/api: channel.json (the channel with its settings, tabs, point table and poll; the player
 * event settings; the live state), videos.json (the playlists and their videos), users.json (the
 * leaderboard) and feed.json (the social feed). Searches, pages, rankings, similar videos, votes,
 * likes and sign-ins are worked out from them; votes, likes and new users are kept in memory.
 *
 * GET  channels/{id}                         the channel, poll options with their percentage
 * GET  channels/{id}/events                  player event address and values
 * GET  channels/{id}/live                    live state
 * GET  channels/{id}/videos/weekly           the most watched videos of the week
 * GET  channels/{id}/search?q=               videos whose title holds q
 * GET  channels/{id}/playlists/{pid}?page=   a playlist ("home": every video), whole or one page
 * GET  channels/{id}/leaderboard/{period}?page=&user=   a page of the week, month or all ranking
 * POST channels/{id}/users  token=           finds or makes the user with this sign-in token
 * POST channels/{id}/poll/vote  option=      counts a vote, answers the poll
 * GET  channels/{id}/feed?network=&page=     a page of the feed, all networks or one
 * POST channels/{id}/feed/{item}/like  like=true|false   counts a like, answers the count
 * GET  videos/{vid}                          a video
 * GET  videos/{vid}/similars                 the videos after it in its playlist, wrapping round
 */
public class ChannelApi implements Server.Host {

    static final int VIDEO_PAGE = 4, USER_PAGE = 3, FEED_PAGE = 4, WEEKLY = 5;
    static final Locale TURKISH = new Locale("tr");

    @Override
    public synchronized void handle(Server server, HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        Map<String, Object> files = map(server.data("api/channel.json"));
        Map<String, Object> channel = map(files.get("channel"));
        List<Object> playlists = list(map(server.data("api/videos.json")).get("playlists"));
        if ("POST".equals(exchange.getRequestMethod())) query.putAll(Server.query(Server.body(exchange)));
        String[] p = path.split("/");
        Object answer = null;
        if (p.length >= 4 && p[2].equals("videos")) {
            answer = video(playlists, p[3], p.length == 5 && p[4].equals("similars"));
        } else if (p.length >= 4 && p[2].equals("channels") && p[3].equals(channel.get("id"))) {
            String what = p.length > 4 ? p[4] : "";
            String page = query.get("page");
            if (what.isEmpty()) {
                answer = withPercentages(channel);
            } else if (what.equals("events") || what.equals("live")) {
                answer = files.get(what);
            } else if (what.equals("videos") && p.length == 6 && p[5].equals("weekly")) {
                List<Object> videos = allVideos(playlists);
                sort(videos, "weeklyViews");
                answer = videos(videos.subList(0, Math.min(WEEKLY, videos.size())));
            } else if (what.equals("search")) {
                List<Object> found = new ArrayList<>();
                for (Object video : allVideos(playlists)) {
                    String title = String.valueOf(map(video).get("title")).toLowerCase(TURKISH);
                    if (title.contains(query.getOrDefault("q", "").toLowerCase(TURKISH))) found.add(video);
                }
                answer = videos(found);
            } else if (what.equals("playlists") && p.length == 6) {
                List<Object> videos = p[5].equals("home") ? allVideos(playlists) : null;
                for (Object playlist : playlists) {
                    if (map(playlist).get("id").equals(p[5])) videos = list(map(playlist).get("videos"));
                }
                if (videos != null) answer = videos(page == null ? videos : page(videos, page, VIDEO_PAGE));
            } else if (what.equals("leaderboard") && p.length == 6) {
                answer = leaderboard(server, p[5], page, query.get("user"));
            } else if (what.equals("users")) {
                answer = signIn(server, query.get("token"));
            } else if (what.equals("poll") && p.length == 6 && p[5].equals("vote")) {
                for (Object option : list(map(channel.get("poll")).get("options"))) {
                    if (map(option).get("id").equals(query.get("option"))) add(map(option), "votes", 1);
                }
                answer = withPercentages(channel).get("poll");
            } else if (what.equals("feed")) {
                answer = feed(server, p, query);
            }
        }
        if (answer == null) {
            Server.send(exchange, 404, "application/json", "{\"error\":\"not found\"}");
        } else {
            Server.json(exchange, answer);
        }
    }

    /** The video with this id, or the videos after it in its playlist, wrapping round. */
    static Object video(List<Object> playlists, String id, boolean similars) {
        for (Object playlist : playlists) {
            List<Object> videos = list(map(playlist).get("videos"));
            for (int i = 0; i < videos.size(); i++) {
                if (!map(videos.get(i)).get("id").equals(id)) continue;
                if (!similars) return videos.get(i);
                List<Object> after = new ArrayList<>(videos.subList(i + 1, videos.size()));
                after.addAll(videos.subList(0, i));
                return videos(after);
            }
        }
        return null;
    }

    /** A page (from 1) of the week, month or all-time ranking, and the given user's own row. */
    static Object leaderboard(Server server, String period, String page, String userId) throws IOException {
        if (!period.equals("week") && !period.equals("month") && !period.equals("all")) return null;
        List<Object> ranked = new ArrayList<>();
        Map<String, Object> you = null;
        for (Object user : list(map(server.data("api/users.json")).get("users"))) {
            Map<String, Object> row = row(server, map(user));
            ranked.add(row);
            if (row.get("id").equals(userId)) you = row;
        }
        sort(ranked, "points." + period);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("users", page(ranked, page, USER_PAGE));
        if (you != null) answer.put("user", you);
        return answer;
    }

    /** A user as the leaderboard shows it: no token, and the rank in each period. */
    static Map<String, Object> row(Server server, Map<String, Object> user) throws IOException {
        Map<String, Object> row = new LinkedHashMap<>(user);
        row.remove("token");
        row.remove("accessToken");
        Map<String, Object> position = new LinkedHashMap<>();
        for (String period : new String[]{"week", "month", "all"}) {
            long points = number(map(user.get("points")).get(period));
            int rank = 1;
            for (Object other : list(map(server.data("api/users.json")).get("users"))) {
                if (number(map(map(other).get("points")).get(period)) > points) rank++;
            }
            position.put(period, rank);
        }
        row.put("position", position);
        return row;
    }

    /** Finds the user who signed in with this token, or makes a new one with no points. */
    static Object signIn(Server server, String token) throws IOException {
        if (token == null || token.isEmpty()) return null;
        List<Object> users = list(map(server.data("api/users.json")).get("users"));
        Map<String, Object> found = null;
        for (Object user : users) {
            if (token.equals(map(user).get("token"))) found = map(user);
        }
        if (found == null) {
            found = new LinkedHashMap<>();
            found.put("id", "u" + (users.size() + 1));
            found.put("name", "Yeni Kullanıcı");
            found.put("avatar", "http://static.example/api/user.png");
            found.put("token", token);
            Map<String, Object> points = new LinkedHashMap<>();
            points.put("week", 0L);
            points.put("month", 0L);
            points.put("all", 0L);
            found.put("points", points);
            users.add(found);
        }
        if (!found.containsKey("accessToken")) found.put("accessToken", UUID.randomUUID().toString());
        Map<String, Object> answer = row(server, found);
        answer.put("accessToken", found.get("accessToken"));
        return answer;
    }

    static Object feed(Server server, String[] p, Map<String, String> query) throws IOException {
        List<Object> items = list(map(server.data("api/feed.json")).get("items"));
        if (p.length == 7 && p[6].equals("like")) {
            for (Object item : items) {
                if (map(item).get("id").equals(p[5])) {
                    add(map(item), "likes", "true".equals(query.get("like")) ? 1 : -1);
                    Map<String, Object> answer = new LinkedHashMap<>();
                    answer.put("likes", map(item).get("likes"));
                    return answer;
                }
            }
            return null;
        }
        String network = query.getOrDefault("network", "all");
        List<Object> shown = new ArrayList<>();
        for (Object item : items) {
            if (network.equals("all") || network.equals(map(item).get("platform"))) shown.add(item);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("items", page(shown, query.getOrDefault("page", "1"), FEED_PAGE));
        return answer;
    }

    /** A copy of the channel whose poll options carry their share of the votes. */
    static Map<String, Object> withPercentages(Map<String, Object> channel) {
        Map<String, Object> copy = new LinkedHashMap<>(channel);
        Map<String, Object> poll = new LinkedHashMap<>(map(channel.get("poll")));
        long total = 0;
        for (Object option : list(poll.get("options"))) total += number(map(option).get("votes"));
        List<Object> options = new ArrayList<>();
        for (Object option : list(poll.get("options"))) {
            Map<String, Object> counted = new LinkedHashMap<>(map(option));
            counted.put("percentage", total == 0 ? 0 : Math.round(number(counted.get("votes")) * 100.0 / total));
            options.add(counted);
        }
        poll.put("options", options);
        copy.put("poll", poll);
        return copy;
    }

    static List<Object> allVideos(List<Object> playlists) {
        List<Object> videos = new ArrayList<>();
        for (Object playlist : playlists) videos.addAll(list(map(playlist).get("videos")));
        return videos;
    }

    static Map<String, Object> videos(List<Object> videos) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("videos", videos);
        return answer;
    }

    static List<Object> page(List<Object> all, String page, int size) {
        int from = Math.max(0, (Integer.parseInt(page) - 1) * size);
        return new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(from + size, all.size())));
    }

    /** Sorts maps by a number under a dotted key, highest first. */
    static void sort(List<Object> items, final String key) {
        Collections.sort(items, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return Long.compare(number(get(b, key)), number(get(a, key)));
            }
        });
    }

    static Object get(Object item, String dottedKey) {
        for (String key : dottedKey.split("\\.")) item = map(item).get(key);
        return item;
    }

    static void add(Map<String, Object> item, String key, long amount) {
        item.put(key, number(item.get(key)) + amount);
    }

    static long number(Object value) {
        return value == null ? 0 : Long.parseLong(String.valueOf(value));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object value) {
        return (List<Object>) value;
    }
}
