/*
 * Stand-in for the music service's server (part of stubs/musicserver), not the real one: the catalogue it serves.
 * It reads stubs/musicserver/catalogue.json (artists, categories, songs, highlight sections) and writes the song and
 * artist objects that the app's SongObject and ArtistObject read, with media (one address per stream quality) and
 * image URLs on the server's own address.
 */
package musicserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Catalogue {

    public static class Artist {
        public int identity;
        public String title;
    }

    public static class Category {
        public int identity;
        public String title;
        // how the categories list shows its first songs: "collection" (a carousel) or "songs" (rows)
        public String style;
    }

    public static class Song {
        public int identity;
        public String title;
        public String date;
        public List<Artist> artists = new ArrayList<>();
        public List<Category> categories = new ArrayList<>();
        // listened, downloaded, likes, addlist, share counted before the server started
        public int[] counters = new int[5];
    }

    public static class Section {
        public int identity;
        public String title;
        public String style;
        public List<Song> songs = new ArrayList<>();
    }

    public final Map<Integer, Artist> artists = new LinkedHashMap<>();
    public final Map<Integer, Category> categories = new LinkedHashMap<>();
    public final Map<Integer, Song> songs = new LinkedHashMap<>();
    public final List<Section> highlights = new ArrayList<>();

    public static Catalogue load(String path) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        JSONObject root = new JSONObject(text);
        Catalogue catalogue = new Catalogue();

        JSONArray artistArray = root.getJSONArray("artists");
        for (int i = 0; i < artistArray.length(); i++) {
            JSONObject a = artistArray.getJSONObject(i);
            Artist artist = new Artist();
            artist.identity = a.getInt("identity");
            artist.title = a.getString("title");
            catalogue.artists.put(artist.identity, artist);
        }

        JSONArray categoryArray = root.getJSONArray("categories");
        for (int i = 0; i < categoryArray.length(); i++) {
            JSONObject c = categoryArray.getJSONObject(i);
            Category category = new Category();
            category.identity = c.getInt("identity");
            category.title = c.getString("title");
            category.style = c.optString("style", "collection");
            catalogue.categories.put(category.identity, category);
        }

        String[] counterKeys = {"listened", "downloaded", "likes", "addlist", "share"};
        JSONArray songArray = root.getJSONArray("songs");
        for (int i = 0; i < songArray.length(); i++) {
            JSONObject s = songArray.getJSONObject(i);
            Song song = new Song();
            song.identity = s.getInt("identity");
            song.title = s.getString("title");
            song.date = s.getString("date");
            JSONArray ids = s.getJSONArray("artists");
            for (int k = 0; k < ids.length(); k++) {
                song.artists.add(catalogue.artists.get(ids.getInt(k)));
            }
            ids = s.getJSONArray("categories");
            for (int k = 0; k < ids.length(); k++) {
                song.categories.add(catalogue.categories.get(ids.getInt(k)));
            }
            JSONObject interactions = s.optJSONObject("interactions");
            if (interactions != null) {
                for (int k = 0; k < counterKeys.length; k++) {
                    song.counters[k] = interactions.optInt(counterKeys[k], 0);
                }
            }
            catalogue.songs.put(song.identity, song);
        }

        JSONArray sectionArray = root.getJSONArray("highlights");
        for (int i = 0; i < sectionArray.length(); i++) {
            JSONObject h = sectionArray.getJSONObject(i);
            Section section = new Section();
            section.identity = h.getInt("identity");
            section.title = h.getString("title");
            section.style = h.getString("style");
            JSONArray ids = h.getJSONArray("songs");
            for (int k = 0; k < ids.length(); k++) {
                section.songs.add(catalogue.songs.get(ids.getInt(k)));
            }
            catalogue.highlights.add(section);
        }
        return catalogue;
    }

    /** All songs, newest first ("yyyy-MM-dd HH:mm:ss" sorts as text). */
    public List<Song> newest() {
        List<Song> list = new ArrayList<>(songs.values());
        Collections.sort(list, (a, b) -> b.date.compareTo(a.date));
        return list;
    }

    public List<Song> songsOfArtist(int artistId) {
        List<Song> list = new ArrayList<>();
        for (Song song : newest()) {
            for (Artist artist : song.artists) {
                if (artist.identity == artistId) {
                    list.add(song);
                    break;
                }
            }
        }
        return list;
    }

    public List<Song> songsOfCategory(int categoryId) {
        List<Song> list = new ArrayList<>();
        for (Song song : newest()) {
            for (Category category : song.categories) {
                if (category.identity == categoryId) {
                    list.add(song);
                    break;
                }
            }
        }
        return list;
    }

    /** Songs whose title and artist names hold every word of the text (case and accents ignored). */
    public List<Song> searchSongs(String text) {
        List<Song> list = new ArrayList<>();
        String[] words = words(text);
        if (words.length == 0) {
            return list;
        }
        for (Song song : newest()) {
            StringBuilder haystack = new StringBuilder(song.title);
            for (Artist artist : song.artists) {
                haystack.append(' ').append(artist.title);
            }
            if (matches(haystack.toString(), words)) {
                list.add(song);
            }
        }
        return list;
    }

    public List<Artist> searchArtists(String text) {
        List<Artist> list = new ArrayList<>();
        String[] words = words(text);
        if (words.length == 0) {
            return list;
        }
        for (Artist artist : artists.values()) {
            if (matches(artist.title, words)) {
                list.add(artist);
            }
        }
        return list;
    }

    private static String[] words(String text) {
        String plain = normalize(text == null ? "" : text).trim();
        return plain.isEmpty() ? new String[0] : plain.split("\\s+");
    }

    private static boolean matches(String haystack, String[] words) {
        String plain = normalize(haystack);
        for (String word : words) {
            if (!plain.contains(word)) {
                return false;
            }
        }
        return true;
    }

    static String normalize(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** ARTIST shape; base is "https://host:port". */
    public static JSONObject artistJson(Artist artist, String base) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("identity", artist.identity);
        json.put("title", artist.title);
        json.put("images", images(base + "/images/artists/" + artist.identity));
        return json;
    }

    /** SONG shape; counters are listened, downloaded, likes, addlist, share as they stand now. */
    public static JSONObject songJson(Song song, String base, int[] counters) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("identity", song.identity);
        json.put("title", song.title);
        String media = base + "/media/" + song.identity;
        json.put("mediaurl", media + ".wav");
        JSONObject hls = new JSONObject();
        for (String quality : new String[] {"low", "medium", "high"}) {
            hls.put(quality, media + "_" + quality + ".wav");
        }
        hls.put("v3", new JSONObject().put("auto", media + "_auto.wav"));
        hls.put("v4", new JSONObject().put("auto", media + "_auto.wav"));
        json.put("hls", hls);
        json.put("date", song.date);
        json.put("images", images(base + "/images/songs/" + song.identity));
        JSONArray artistArray = new JSONArray();
        for (Artist artist : song.artists) {
            artistArray.put(artistJson(artist, base));
        }
        json.put("artists", artistArray);
        JSONArray categoryArray = new JSONArray();
        for (Category category : song.categories) {
            JSONObject c = new JSONObject();
            c.put("identity", category.identity);
            c.put("title", category.title);
            categoryArray.put(c);
        }
        json.put("categories", categoryArray);
        JSONObject interactions = new JSONObject();
        interactions.put("listened", counters[0]);
        interactions.put("downloaded", counters[1]);
        interactions.put("likes", counters[2]);
        interactions.put("addlist", counters[3]);
        interactions.put("share", counters[4]);
        json.put("interactions", interactions);
        return json;
    }

    private static JSONObject images(String prefix) throws JSONException {
        JSONObject images = new JSONObject();
        images.put("thumbSmall", prefix + "_100.png");
        images.put("thumbMedium", prefix + "_400.png");
        return images;
    }
}
