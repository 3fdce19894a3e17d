/*
 * Stand-in for the music service's server (part of stubs/musicserver), not the real one: the endpoints that the
 * app's Utility and SongObject call and the per-user state they keep in memory (users, likes, follows, playlists,
 * download history, notifications, options, device tokens, player tokens, stats counts). The catalogue drives the
 * song lists.
 */
package musicserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Service {

    static final String TYPE_FOLLOWSONG = "followsong";
    static final String TYPE_BROADCAST = "broadcast";
    static final int PAGE_SIZE = 4;

    static class User {
        int identity;
        String serviceId;
        String serviceType;
        String name;
        String email;
        String picture;
        final LinkedHashSet<Integer> likes = new LinkedHashSet<>();
        final LinkedHashSet<Integer> follows = new LinkedHashSet<>();
        final Map<String, String> options = new LinkedHashMap<>();
        final Map<String, Playlist> playlists = new LinkedHashMap<>();
        // song id -> download date, oldest first
        final LinkedHashMap<Integer, String> downloads = new LinkedHashMap<>();
    }

    static class Playlist {
        String reference;
        String name;
        List<Integer> tracks = new ArrayList<>();
    }

    static class Notification {
        int identity;
        int userId;
        String type;
        int songId;
        String follows;
        String message;
        String date;
        String status = "";
    }

    static class Device {
        String userId;
        String platform;
        String environment;
    }

    private final Catalogue catalogue;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final List<Notification> notifications = new ArrayList<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    // QR token -> user id that paired it (0 while waiting)
    private final Map<String, Integer> playerTokens = new LinkedHashMap<>();
    // stats type -> object id (or reference) -> count
    private final Map<String, Map<String, Integer>> stats = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 1001;
    private int nextNotificationId = 901;

    public Service(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    /** Runs one endpoint; base is "https://host:port". Returns null for an unknown endpoint name. */
    public synchronized JSONObject call(String name, Map<String, String> p, String base) throws JSONException {
        try {
            switch (name) {
                case "stats.send.json.php": return statsSend(p);
                case "users.download.json.php": return download(p);
                case "users.deletedownload.json.php": return deleteDownload(p);
                case "songs.recents.json.php": return success(recents(base));
                case "songs.highlights.json.php": return success(highlights(base));
                case "categories.list.json.php": return success(categoriesList(base));
                case "categories.songs.json.php": return categorySongs(p, base);
                case "artists.songs.json.php": return artistSongs(p, base);
                case "search.json.php": return search(p, base);
                case "songs.byids.json.php": return songsByIds(p, base);
                case "artists.byids.json.php": return artistsByIds(p, base);
                case "users.history.json.php": return history(p, base);
                case "songs.related.json.php": return related(p, base);
                case "users.notifications.json.php": return notificationsList(p);
                case "users.notificationaction.json.php": return notificationAction(p);
                case "users.like.json.php": return like(p);
                case "users.follow.json.php": return follow(p);
                case "users.likes.json.php": return syncLikes(p);
                case "users.follows.json.php": return syncFollows(p);
                case "users.option.json.php": return option(p);
                case "app.config.json.php": return config(p, base);
                case "users.playlist.json.php": return playlist(p);
                case "users.playlistdelete.json.php": return playlistDelete(p);
                case "devices.register.json.php": return deviceRegister(p);
                case "player.newtoken.json.php": return newPlayerToken();
                case "player.token.json.php": return playerToken(p);
                case "users.login.json.php": return login(p);
                case "users.initialize.json.php": return initialize(p);
                default: return null;
            }
        } catch (NumberFormatException e) {
            return error("Dato no válido: " + e.getMessage());
        }
    }

    // ---- envelope and helpers ----

    static JSONObject success(Object data) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("status", "success");
        if (data != null) {
            json.put("data", data);
        }
        return json;
    }

    static JSONObject error(String message) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("status", "error");
        json.put("message", message);
        return json;
    }

    private static String text(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value.trim();
    }

    private static int number(Map<String, String> p, String key) {
        return Integer.parseInt(text(p, key));
    }

    /** The numbers of a list like ",12,34," or "5,9,12"; empty parts are skipped. */
    private static List<Integer> numbers(String list) {
        List<Integer> result = new ArrayList<>();
        for (String part : list.split(",")) {
            if (!part.trim().isEmpty()) {
                result.add(Integer.parseInt(part.trim()));
            }
        }
        return result;
    }

    private User user(Map<String, String> p) {
        String id = text(p, "userid");
        if (id.isEmpty()) {
            return null;
        }
        return users.get(Integer.parseInt(id));
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    private int count(String type, int objectId) {
        Map<String, Integer> counts = stats.get(type);
        if (counts == null) {
            return 0;
        }
        Integer value = counts.get(String.valueOf(objectId));
        return value == null ? 0 : value;
    }

    /** listened, downloaded, likes, addlist, share: the catalogue's earlier counts plus what this server saw. */
    private int[] counters(Catalogue.Song song) {
        int likes = 0;
        for (User user : users.values()) {
            if (user.likes.contains(song.identity)) {
                likes++;
            }
        }
        return new int[]{
                song.counters[0] + count("listen", song.identity),
                song.counters[1] + count("download", song.identity),
                song.counters[2] + likes,
                song.counters[3] + count("addlist", song.identity),
                song.counters[4] + count("share", song.identity)};
    }

    private JSONObject song(Catalogue.Song song, String base) throws JSONException {
        return Catalogue.songJson(song, base, counters(song));
    }

    private JSONArray songs(List<Catalogue.Song> list, String base) throws JSONException {
        JSONArray array = new JSONArray();
        for (Catalogue.Song s : list) {
            array.put(song(s, base));
        }
        return array;
    }

    private JSONObject songRow(Catalogue.Song s, String base) throws JSONException {
        return song(s, base).put("type", "song");
    }

    private static JSONObject header(int identity, String title, String subtext, int count) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", "header");
        json.put("identity", identity);
        json.put("title", title);
        json.put("subtext", subtext);
        json.put("count", count);
        return json;
    }

    private JSONObject collection(int identity, String title, List<Catalogue.Song> list, String base) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", "collection");
        json.put("identity", identity);
        json.put("title", title);
        json.put("subtext", "");
        json.put("objects", songs(list, base));
        return json;
    }

    private void addCount(String type, String key) {
        Map<String, Integer> counts = stats.get(type);
        if (counts == null) {
            counts = new HashMap<>();
            stats.put(type, counts);
        }
        Integer value = counts.get(key);
        counts.put(key, value == null ? 1 : value + 1);
    }

    // ---- stats and downloads ----

    private JSONObject statsSend(Map<String, String> p) throws JSONException {
        String type = text(p, "type");
        String key = p.containsKey("objectid") ? text(p, "objectid") : text(p, "reference");
        if (type.isEmpty() || key.isEmpty()) {
            return error("Faltan datos");
        }
        addCount(type, key);
        return success(null);
    }

    private JSONObject download(Map<String, String> p) throws JSONException {
        User user = user(p);
        Catalogue.Song song = catalogue.songs.get(number(p, "objectid"));
        if (user == null || song == null) {
            return error("Usuario o canción no válidos");
        }
        user.downloads.remove(song.identity);
        user.downloads.put(song.identity, now("yyyy-MM-dd HH:mm:ss"));
        addCount("download", String.valueOf(song.identity));
        return success(null);
    }

    private JSONObject deleteDownload(Map<String, String> p) throws JSONException {
        User user = user(p);
        if (user == null) {
            return error("Usuario no válido");
        }
        user.downloads.remove(number(p, "objectid"));
        return success(null);
    }

    private JSONObject history(Map<String, String> p, String base) throws JSONException {
        User user = user(p);
        if (user == null) {
            return error("Usuario no válido");
        }
        List<Integer> ids = new ArrayList<>(user.downloads.keySet());
        Collections.reverse(ids);
        JSONArray array = new JSONArray();
        for (int id : ids) {
            array.put(song(catalogue.songs.get(id), base).put("date", user.downloads.get(id)));
        }
        return success(array);
    }

    // ---- lists driven by the catalogue ----

    private JSONArray recents(String base) throws JSONException {
        JSONArray rows = new JSONArray();
        List<Catalogue.Song> newest = catalogue.newest();
        rows.put(header(1, "Lo más nuevo", "Reproducir", 0));
        for (Catalogue.Song s : newest.subList(0, Math.min(8, newest.size()))) {
            rows.put(songRow(s, base));
        }
        List<Catalogue.Song> played = new ArrayList<>(newest);
        Collections.sort(played, (a, b) -> counters(b)[0] - counters(a)[0]);
        rows.put(header(2, "Lo más escuchado", "Reproducir", 0));
        rows.put(collection(2, "Lo más escuchado", played.subList(0, Math.min(6, played.size())), base));
        return rows;
    }

    private JSONArray highlights(String base) throws JSONException {
        JSONArray rows = new JSONArray();
        for (Catalogue.Section section : catalogue.highlights) {
            rows.put(header(section.identity, section.title, "Reproducir", 0));
            if (section.style.equals("collection")) {
                rows.put(collection(section.identity, section.title, section.songs, base));
            } else {
                for (Catalogue.Song s : section.songs) {
                    rows.put(songRow(s, base));
                }
            }
        }
        return rows;
    }

    private JSONArray categoriesList(String base) throws JSONException {
        JSONArray rows = new JSONArray();
        for (Catalogue.Category category : catalogue.categories.values()) {
            List<Catalogue.Song> list = catalogue.songsOfCategory(category.identity);
            rows.put(header(category.identity, category.title, "Ver todo", list.size()));
            if (category.style.equals("songs")) {
                for (Catalogue.Song s : list.subList(0, Math.min(3, list.size()))) {
                    rows.put(songRow(s, base));
                }
            } else {
                rows.put(collection(category.identity, category.title, list.subList(0, Math.min(5, list.size())), base));
            }
        }
        return rows;
    }

    private JSONObject categorySongs(Map<String, String> p, String base) throws JSONException {
        Catalogue.Category category = catalogue.categories.get(number(p, "categoryid"));
        int offset = number(p, "offset");
        if (category == null || offset < 0) {
            return error("Categoría no válida");
        }
        List<Catalogue.Song> list = catalogue.songsOfCategory(category.identity);
        int from = Math.min(offset, list.size());
        return success(songs(list.subList(from, Math.min(from + PAGE_SIZE, list.size())), base));
    }

    private JSONObject artistSongs(Map<String, String> p, String base) throws JSONException {
        Catalogue.Artist artist = catalogue.artists.get(number(p, "artistid"));
        if (artist == null) {
            return error("Artista no válido");
        }
        JSONArray rows = new JSONArray();
        for (Catalogue.Song s : catalogue.songsOfArtist(artist.identity)) {
            rows.put(songRow(s, base));
        }
        return success(rows);
    }

    private JSONObject search(Map<String, String> p, String base) throws JSONException {
        String text = text(p, "text");
        JSONArray artists = new JSONArray();
        for (Catalogue.Artist artist : catalogue.searchArtists(text)) {
            artists.put(Catalogue.artistJson(artist, base));
        }
        JSONObject data = new JSONObject();
        data.put("artists", artists);
        data.put("songs", songs(catalogue.searchSongs(text), base));
        return success(data);
    }

    private JSONObject songsByIds(Map<String, String> p, String base) throws JSONException {
        JSONArray array = new JSONArray();
        for (int id : numbers(text(p, "ids"))) {
            Catalogue.Song s = catalogue.songs.get(id);
            if (s != null) {
                array.put(song(s, base));
            }
        }
        return success(array);
    }

    private JSONObject artistsByIds(Map<String, String> p, String base) throws JSONException {
        JSONArray array = new JSONArray();
        for (int id : numbers(text(p, "ids"))) {
            Catalogue.Artist artist = catalogue.artists.get(id);
            if (artist != null) {
                array.put(Catalogue.artistJson(artist, base));
            }
        }
        return success(array);
    }

    private JSONObject related(Map<String, String> p, String base) throws JSONException {
        Catalogue.Song current = catalogue.songs.get(number(p, "songid"));
        if (current == null) {
            return error("Canción no válida");
        }
        Set<Integer> shown = new LinkedHashSet<>();
        shown.add(current.identity);
        JSONArray sections = new JSONArray();
        Catalogue.Artist artist = catalogue.artists.get(p.containsKey("artistid") ? number(p, "artistid") : 0);
        if (artist != null) {
            addSection(sections, "Más de " + artist.title, catalogue.songsOfArtist(artist.identity), shown, base);
        }
        Catalogue.Category category = catalogue.categories.get(p.containsKey("categoryid") ? number(p, "categoryid") : 0);
        if (category != null) {
            addSection(sections, "Más " + category.title, catalogue.songsOfCategory(category.identity), shown, base);
        }
        JSONObject data = new JSONObject();
        data.put("song", song(current, base));
        data.put("sections", sections);
        return success(data);
    }

    private void addSection(JSONArray sections, String title, List<Catalogue.Song> list, Set<Integer> shown, String base) throws JSONException {
        JSONArray objects = new JSONArray();
        for (Catalogue.Song s : list) {
            if (objects.length() < 6 && shown.add(s.identity)) {
                objects.put(song(s, base));
            }
        }
        if (objects.length() > 0) {
            JSONObject section = new JSONObject();
            section.put("title", title);
            section.put("objects", objects);
            sections.put(section);
        }
    }

    // ---- likes, follows, options, config ----

    private JSONObject likesData(User user) throws JSONException {
        return new JSONObject().put("likes", new JSONArray(user.likes));
    }

    private JSONObject followsData(User user) throws JSONException {
        return new JSONObject().put("follows", new JSONArray(user.follows));
    }

    private JSONObject like(Map<String, String> p) throws JSONException {
        User user = user(p);
        int songId = number(p, "objectid");
        String action = text(p, "action");
        if (user == null || !catalogue.songs.containsKey(songId)) {
            return error("Usuario o canción no válidos");
        }
        if (action.equals("insert")) {
            user.likes.add(songId);
        } else if (action.equals("delete")) {
            user.likes.remove(songId);
        } else {
            return error("Acción no válida");
        }
        return success(likesData(user));
    }

    private JSONObject follow(Map<String, String> p) throws JSONException {
        User user = user(p);
        int artistId = number(p, "objectid");
        String action = text(p, "action");
        if (user == null || !catalogue.artists.containsKey(artistId)) {
            return error("Usuario o artista no válidos");
        }
        if (action.equals("insert")) {
            if (user.follows.add(artistId)) {
                notifyNewestSong(user, artistId);
            }
        } else if (action.equals("delete")) {
            user.follows.remove(artistId);
        } else {
            return error("Acción no válida");
        }
        return success(followsData(user));
    }

    /** A new follower hears of the artist's newest song, once per song. */
    private void notifyNewestSong(User user, int artistId) {
        List<Catalogue.Song> list = catalogue.songsOfArtist(artistId);
        if (list.isEmpty()) {
            return;
        }
        Catalogue.Song newest = list.get(0);
        for (Notification n : notifications) {
            if (n.userId == user.identity && n.type.equals(TYPE_FOLLOWSONG) && n.songId == newest.identity) {
                return;
            }
        }
        StringBuilder follows = new StringBuilder();
        for (Catalogue.Artist artist : newest.artists) {
            if (user.follows.contains(artist.identity)) {
                follows.append(follows.length() > 0 ? ";" : "").append(artist.identity);
            }
        }
        Notification n = newNotification(user, TYPE_FOLLOWSONG);
        n.songId = newest.identity;
        n.follows = follows.toString();
    }

    private Notification newNotification(User user, String type) {
        Notification n = new Notification();
        n.identity = nextNotificationId++;
        n.userId = user.identity;
        n.type = type;
        n.date = now("yyyy-MM-dd HH:mm:ss Z");
        notifications.add(n);
        return n;
    }

    private JSONObject syncLikes(Map<String, String> p) throws JSONException {
        User user = user(p);
        if (user == null) {
            return error("Usuario no válido");
        }
        for (int id : numbers(text(p, "queue"))) {
            if (catalogue.songs.containsKey(id)) {
                user.likes.add(id);
            }
        }
        return success(likesData(user));
    }

    private JSONObject syncFollows(Map<String, String> p) throws JSONException {
        User user = user(p);
        if (user == null) {
            return error("Usuario no válido");
        }
        for (int id : numbers(text(p, "queue"))) {
            if (catalogue.artists.containsKey(id) && user.follows.add(id)) {
                notifyNewestSong(user, id);
            }
        }
        return success(followsData(user));
    }

    private JSONObject option(Map<String, String> p) throws JSONException {
        User user = user(p);
        String key = text(p, "optionkey");
        if (user == null || key.isEmpty()) {
            return error("Usuario u opción no válidos");
        }
        user.options.put(key, text(p, "optionvalue"));
        return success(null);
    }

    private static JSONArray optionsData(User user) throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, String> option : user.options.entrySet()) {
            JSONObject json = new JSONObject();
            json.put("optionkey", option.getKey());
            json.put("optionvalue", option.getValue());
            array.put(json);
        }
        return array;
    }

    private JSONObject config(Map<String, String> p, String base) throws JSONException {
        JSONObject ads = new JSONObject();
        ads.put("enable", "true");
        ads.put("horizontalbanner", "ca-app-pub-3940256099942544/6300978111");
        ads.put("native", "ca-app-pub-3940256099942544/2247696110");
        ads.put("staticfullscreen", "ca-app-pub-3940256099942544/1033173712");
        ads.put("dynamicfullscreen", "ca-app-pub-3940256099942544/8691691433");
        ads.put("horizontalbannerplaceholder", base + "/images/ads/banner_400.png");
        ads.put("nativeplaceholder", "-");
        ads.put("nativeposition", "4");
        JSONObject data = new JSONObject();
        data.put("ads", ads);
        User user = user(p);
        if (user != null) {
            data.put("options", optionsData(user));
        }
        return success(data);
    }

    // ---- playlists ----

    private JSONObject playlist(Map<String, String> p) throws JSONException {
        User user = user(p);
        String reference = text(p, "reference");
        if (user == null || reference.isEmpty()) {
            return error("Usuario o lista no válidos");
        }
        Playlist list = new Playlist();
        list.reference = reference;
        list.name = text(p, "name");
        list.tracks = numbers(text(p, "tracks"));
        user.playlists.put(reference, list);
        return success(new JSONObject().put("reference", reference));
    }

    private JSONObject playlistDelete(Map<String, String> p) throws JSONException {
        User user = user(p);
        if (user == null) {
            return error("Usuario no válido");
        }
        for (String reference : text(p, "references").split(",")) {
            user.playlists.remove(reference.trim());
        }
        return success(null);
    }

    // ---- notifications ----

    private JSONObject notificationsList(Map<String, String> p) throws JSONException {
        User user = user(p);
        if (user == null) {
            return error("Usuario no válido");
        }
        JSONArray array = new JSONArray();
        for (int i = notifications.size() - 1; i >= 0; i--) {
            Notification n = notifications.get(i);
            if (n.userId != user.identity || n.status.equals("deleted")) {
                continue;
            }
            JSONObject json = new JSONObject();
            json.put("notification_id", n.identity);
            json.put("type", n.type);
            if (n.type.equals(TYPE_FOLLOWSONG)) {
                json.put("song-id", n.songId);
                json.put("follows-id", n.follows);
            } else {
                json.put("message", n.message);
            }
            json.put("date", n.date);
            array.put(json);
        }
        return success(array);
    }

    private JSONObject notificationAction(Map<String, String> p) throws JSONException {
        int identity = number(p, "notificationid");
        String status = text(p, "status");
        // "clicked": FragmentNotifications and ActivityMain report a tapped notification
        if (!status.equals("received") && !status.equals("clicked") && !status.equals("deleted")) {
            return error("Estado no válido");
        }
        User user = user(p);
        for (Notification n : notifications) {
            if (n.identity == identity && (user == null || user.identity == n.userId)) {
                // a deleted notification stays deleted
                if (!n.status.equals("deleted")) {
                    n.status = status;
                }
                return success(null);
            }
        }
        return error("Notificación no encontrada");
    }

    // ---- devices, QR pairing, sign-in ----

    private JSONObject deviceRegister(Map<String, String> p) throws JSONException {
        String token = text(p, "token");
        if (token.isEmpty()) {
            return error("Falta el token");
        }
        Device device = new Device();
        device.userId = text(p, "userid");
        device.platform = text(p, "platform");
        device.environment = text(p, "environment");
        devices.put(token, device);
        return success(null);
    }

    /** The web player's half of QR pairing: a new token for it to show in its QR code. */
    private JSONObject newPlayerToken() throws JSONException {
        String token = Long.toString(Math.abs(random.nextLong()), 36);
        playerTokens.put(token, 0);
        return success(new JSONObject().put("token", token));
    }

    private JSONObject playerToken(Map<String, String> p) throws JSONException {
        User user = user(p);
        Integer pairedWith = playerTokens.get(text(p, "token"));
        if (user == null || pairedWith == null || (pairedWith != 0 && pairedWith != user.identity)) {
            return error("Token no autorizado");
        }
        playerTokens.put(text(p, "token"), user.identity);
        return success(null);
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        String serviceId = text(p, "serviceid");
        String serviceType = text(p, "servicetype");
        if (serviceId.isEmpty() || serviceType.isEmpty()) {
            return error("Faltan datos de la cuenta");
        }
        User user = null;
        for (User u : users.values()) {
            if (u.serviceId.equals(serviceId) && u.serviceType.equals(serviceType)) {
                user = u;
            }
        }
        if (user == null) {
            user = new User();
            user.identity = nextUserId++;
            user.serviceId = serviceId;
            user.serviceType = serviceType;
            users.put(user.identity, user);
            newNotification(user, TYPE_BROADCAST).message = "¡Bienvenido! Sigue a tus artistas para saber de sus estrenos.";
        }
        user.name = text(p, "name");
        user.email = text(p, "email");
        user.picture = text(p, "picture");
        String deviceToken = text(p, "devicetoken");
        if (!deviceToken.isEmpty()) {
            Device device = new Device();
            device.userId = String.valueOf(user.identity);
            device.platform = "android";
            device.environment = "production";
            devices.put(deviceToken, device);
        }
        return success(new JSONObject().put("userid", String.valueOf(user.identity)));
    }

    private JSONObject initialize(Map<String, String> p) throws JSONException {
        User user = user(p);
        if (user == null) {
            return error("Usuario no válido");
        }
        JSONObject subscription = new JSONObject();
        subscription.put("active", "false");
        subscription.put("finish", "");
        JSONObject data = new JSONObject();
        data.put("likes", new JSONArray(user.likes));
        data.put("follows", new JSONArray(user.follows));
        data.put("options", optionsData(user));
        data.put("subscription", subscription);
        return success(data);
    }
}
