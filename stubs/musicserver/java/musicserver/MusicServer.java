/*
 * Stand-in for the music service's server; it is not the real one. A small HTTPS server on 127.0.0.1 that answers
 * the endpoints the app's Utility and SongObject call, from the catalogue in stubs/musicserver/catalogue.json and
 * per-user state kept in memory. It also serves the songs' media (short WAV tones it synthesises, at a sample rate
 * for each stream quality) and thumbnails (plain PNGs it draws).
 *
 * Start: java -cp <classes>:<android-all jar> musicserver.MusicServer [port]
 * System properties: musicserver.keystore (PKCS12, password changeit; default target/tls/server.p12) and
 * musicserver.catalogue (default stubs/musicserver/catalogue.json).
 */
package musicserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MusicServer {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern MEDIA = Pattern.compile("/media/(\\d+)(?:_(low|medium|high|auto))?\\.wav");
    /** Sample rate of each stream quality; the plain address (compatibility) is 8 kHz. */
    private static final Map<String, Integer> RATES = Map.of("low", 8000, "medium", 16000, "high", 32000, "auto", 22050);
    private static final Pattern IMAGE = Pattern.compile("/images/(songs|artists|ads)/(\\w+?)(?:_(\\d+))?\\.png");

    private static HttpsServer server;
    private static ExecutorService executor;
    private static Service service;
    private static Catalogue catalogue;
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Starts a fresh server (new state) on 127.0.0.1:port (0 = any free port) and returns the bound port. */
    public static synchronized int start(int port) throws Exception {
        stop();
        catalogue = Catalogue.load(System.getProperty("musicserver.catalogue", "stubs/musicserver/catalogue.json"));
        service = new Service(catalogue);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("musicserver.keystore", "target/tls/server.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        // The default provider: inside Robolectric's sandbox that is Conscrypt, and SunJSSE would break there.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", MusicServer::handle);
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "musicserver");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("musicserver: https://127.0.0.1:" + port + "/service/v1/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher media = MEDIA.matcher(path);
            Matcher image = IMAGE.matcher(path);
            if (media.matches()) {
                int identity = Integer.parseInt(media.group(1));
                if (catalogue.songs.containsKey(identity)) {
                    send(exchange, 200, "audio/wav", files.computeIfAbsent(path, k -> wav(identity, RATES.getOrDefault(String.valueOf(media.group(2)), 8000))));
                    return;
                }
            } else if (image.matches()) {
                int size = image.group(3) == null ? 100 : Math.min(Integer.parseInt(image.group(3)), 1000);
                send(exchange, 200, "image/png", files.computeIfAbsent(path, k -> png(size, path.hashCode())));
                return;
            } else if (path.endsWith(".json.php")) {
                Map<String, String> params = new HashMap<>();
                parseForm(exchange.getRequestURI().getRawQuery(), params);
                parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
                String host = exchange.getRequestHeaders().getFirst("Host");
                if (host == null) {
                    host = "127.0.0.1:" + server.getAddress().getPort();
                }
                JSONObject result = service.call(path.substring(path.lastIndexOf('/') + 1), params, "https://" + host);
                if (result != null) {
                    send(exchange, 200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            send(exchange, 404, "application/json; charset=utf-8",
                    Service.error("No encontrado").toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Two seconds of a sine tone (pitch from the song id), mono 16-bit PCM at the given rate in a WAV file. */
    static byte[] wav(int identity, int rate) {
        int samples = rate * 2;
        double frequency = 220 + (identity % 12) * 30;
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2);
        buffer.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        buffer.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16);
        buffer.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            double fade = Math.min(1.0, Math.min(i, samples - i) / (rate * 0.05));
            buffer.putShort((short) (Math.sin(2 * Math.PI * frequency * i / rate) * 8000 * fade));
        }
        return buffer.array();
    }

    /** A square RGB PNG of one colour (from seed) with a lighter square in its middle. */
    static byte[] png(int size, int seed) {
        int red = 64 + (seed & 0x7f);
        int green = 64 + ((seed >> 8) & 0x7f);
        int blue = 64 + ((seed >> 16) & 0x7f);
        byte[] raw = new byte[size * (1 + size * 3)];
        int index = 0;
        for (int y = 0; y < size; y++) {
            raw[index++] = 0;
            for (int x = 0; x < size; x++) {
                boolean inner = x >= size / 3 && x < size * 2 / 3 && y >= size / 3 && y < size * 2 / 3;
                raw[index++] = (byte) (inner ? (red + 255) / 2 : red);
                raw[index++] = (byte) (inner ? (green + 255) / 2 : green);
                raw[index++] = (byte) (inner ? (blue + 255) / 2 : blue);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        ByteBuffer header = ByteBuffer.allocate(13).putInt(size).putInt(size);
        header.put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(png, "IHDR", header.array());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(name, 0, 4);
        out.write(data, 0, data.length);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }
}
