/*
 * Stand-in for the public hosts that radio/RadioBrowserClient, radio/GlobalRadioPlayer and
 * core/DisasterAlertFeed name (the radio-browser directory mirrors, the stations' https audio streams,
 * the NOAA/NWS alert API and an official RSS alert feed) and for the ntfy-compatible relay that
 * net/GlobalRelayClient uses, none of which a run here may call.
 * One HTTPS server on this machine (JDK com.sun.net.httpserver only), over the data it holds:
 *   GET /json/stations/search  directory station search: name (part, any case), countrycode, hidebroken,
 *                              order (name, clickcount, votes, bitrate, codec, countrycode), reverse, offset, limit
 *   GET /stream/{uuid}.wav     the station's audio: 30 s of 8 kHz 16-bit mono PCM WAV (Range and HEAD served);
 *                              also /stream/{catalog id}.wav for the catalog stations with a fixed stream URL
 *   GET /rss/alerts.xml        RSS 2.0 feed of the held alerts (title, description, link, pubDate, guid)
 *   GET /alerts/active         NWS-style GeoJSON alerts (status, message_type filters)
 *   POST /{topic}              relay: stores the body as a message of the topic, answers its message event as JSON
 *   GET /{t1,t2,..}/json       relay: NDJSON message events of those topics after since (a message id, "all",
 *                              a duration like 30s, or a unix time); poll=1 answers the held ones and ends,
 *                              otherwise an open event, the held ones, then new ones and a keepalive every 15 s
 *   GET /{topics}/ws           404: no WebSocket, so the client stays on the HTTP stream
 * It also stands in for the public STUN servers of p2p/IcePathManager: a UDP socket on 127.0.0.1 ({@link #stunPort()})
 * answers each RFC 5389 binding request with the sender's address as XOR-MAPPED-ADDRESS.
 * Its certificate is made by the JDK's keytool on first start (PKCS12 in the folder -Dstandin.dir, default
 * target/stand-in); a client trusts it through its own settings: the same file as javax.net.ssl.trustStore
 * (type PKCS12, password "stand-in"), or {@link #trustInThisJvm()} in the JVM that started the server.
 * Start alone:  java stubs/localserver/standin/StandInServer.java [port]
 * Tests and the start command start it in their own JVM with {@link #start(int)} (port 0: any free port).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServer implements AutoCloseable {
    public static final String STORE_PASSWORD = "stand-in";

    /** A directory entry, with the fields of the radio-browser station object that clients read. */
    record Station(String uuid, String name, String countrycode, int clickcount, int votes, boolean lastcheckok, int toneHz) {}

    /** A held alert; rss ones go to the RSS feed, the others to the NWS-style API. */
    record Alert(String id, boolean rss, String title, String body, String area, String severity, int minutesAgo) {}

    static final List<Station> STATIONS = List.of(
            new Station("9b3f1c2e-0001-4d6a-9e51-3a1f5b7c0001", "KBS 1Radio", "KR", 5210, 310, true, 440),
            new Station("9b3f1c2e-0002-4d6a-9e51-3a1f5b7c0002", "KBS 1Radio (old relay)", "KR", 7400, 12, false, 330),
            new Station("9b3f1c2e-0003-4d6a-9e51-3a1f5b7c0003", "KBS Happy FM", "KR", 2890, 140, true, 494),
            new Station("9b3f1c2e-0004-4d6a-9e51-3a1f5b7c0004", "KBS Classic FM", "KR", 3120, 220, true, 523),
            new Station("9b3f1c2e-0005-4d6a-9e51-3a1f5b7c0005", "MBC 표준FM", "KR", 2400, 95, true, 587),
            new Station("9b3f1c2e-0006-4d6a-9e51-3a1f5b7c0006", "MBC FM4U", "KR", 2650, 120, true, 622),
            new Station("9b3f1c2e-0007-4d6a-9e51-3a1f5b7c0007", "SBS Love FM", "KR", 1980, 80, true, 659),
            new Station("9b3f1c2e-0008-4d6a-9e51-3a1f5b7c0008", "SBS Power FM", "KR", 2210, 105, true, 698),
            new Station("9b3f1c2e-0009-4d6a-9e51-3a1f5b7c0009", "VOA Global English", "US", 1700, 60, true, 392),
            new Station("9b3f1c2e-0010-4d6a-9e51-3a1f5b7c0010", "Deutsche Welle English", "DE", 1500, 70, true, 370),
            new Station("9b3f1c2e-0011-4d6a-9e51-3a1f5b7c0011", "RFI Monde", "FR", 1300, 50, true, 349),
            new Station("9b3f1c2e-0012-4d6a-9e51-3a1f5b7c0012", "Radio Free Asia Korean", "US", 900, 30, true, 415),
            new Station("9b3f1c2e-0013-4d6a-9e51-3a1f5b7c0013", "ABC Radio Australia", "AU", 1100, 40, true, 466),
            new Station("9b3f1c2e-0014-4d6a-9e51-3a1f5b7c0014", "CBC Radio One Toronto", "CA", 1250, 45, true, 554));

    /** Tones of the catalog stations whose stream URL is fixed in the app (its setting radio_stream_urls). */
    static final Map<String, Integer> FIXED_STREAMS = Map.of("tbs", 440, "ytn", 466, "cbs", 494, "ebs", 523, "gugak", 554,
            "bbc", 587, "nhk", 622, "npr", 659, "noaa-nwr", 698);

    static final List<Alert> ALERTS = List.of(
            new Alert("kr-0001", true, "[행정안전부] 호우경보 발령", "서울 동부 하천 주변 주민은 즉시 대피 바랍니다", "서울", "", 12),
            new Alert("kr-0002", true, "[기상청] 강풍주의보", "해안가 시설물 관리에 유의 바랍니다", "부산", "", 45),
            new Alert("kr-0003", true, "[기상청] 대설경보", "산간 지역 차량 운행 자제", "강원", "", 90),
            new Alert("kr-0004", true, "[기상청] 지진 정보", "규모 2.1 · 피해 없음", "경북", "", 300),
            new Alert("us-0001", false, "Flood Warning", "Flood Warning issued for the Hudson River until 6 PM", "New York, NY", "Severe", 30));

    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        return t;
    });
    private final SSLContext clientContext;
    private final long startedAt = System.currentTimeMillis();
    private final String base;
    private final LinkedList<Message> messages = new LinkedList<>(); // relay messages, lock on it
    private long lastSeq;
    private final DatagramSocket stun;

    private StandInServer(int port) throws Exception {
        KeyStore store = keyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD.toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.setExecutor(pool);
        server.createContext("/json/stations/search", ex -> serve(ex, this::search));
        server.createContext("/stream/", this::stream);
        server.createContext("/rss/alerts.xml", ex -> serve(ex, q -> new Reply("application/rss+xml; charset=utf-8", rss())));
        server.createContext("/alerts/active", ex -> serve(ex, q -> new Reply("application/geo+json", nws(q))));
        server.createContext("/", this::relay);
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort();
        stun = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        pool.execute(this::answerStun);
    }

    public static StandInServer start(int port) throws Exception { return new StandInServer(port); }

    public String baseUrl() { return base; }
    public String rssUrl() { return base + "/rss/alerts.xml"; }
    public String nwsUrl() { return base + "/alerts/active?status=actual&message_type=alert"; }
    public String streamUrl(String uuid) { return base + "/stream/" + uuid + ".wav"; }
    public List<String> streamUrls() {
        return java.util.stream.Stream.concat(STATIONS.stream().map(Station::uuid), FIXED_STREAMS.keySet().stream()).map(this::streamUrl).toList();
    }
    /** The app's radio_stream_urls value that points every fixed catalog stream here. */
    public String fixedStreamsSetting() {
        return String.join(",", FIXED_STREAMS.keySet().stream().map(id -> id + "=" + streamUrl(id)).toList());
    }

    /** An SSLContext that trusts this server's certificate only. */
    public SSLContext clientContext() { return clientContext; }

    /** Makes HttpsURLConnection in this JVM trust this server (the run's own setting; the app's checks stay). */
    public void trustInThisJvm() {
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
        // Plain TLS sockets (the relay client's WebSocket attempt) trust it too, and so learn that /ws is 404.
        SSLContext.setDefault(clientContext);
    }

    /** The UDP port of the STUN binding responder on 127.0.0.1 (RelayProSettings.stunHost/stunPort). */
    public int stunPort() { return stun.getLocalPort(); }

    @Override public void close() { server.stop(0); stun.close(); pool.shutdownNow(); }

    // ---- STUN ----

    /** Binding request (type 1, magic cookie 0x2112A442) in, binding success with XOR-MAPPED-ADDRESS of its sender out. */
    private void answerStun() {
        byte[] buf = new byte[548];
        while (!stun.isClosed()) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                stun.receive(in);
            } catch (IOException e) {
                return;
            }
            byte[] req = in.getData();
            if (in.getLength() < 20 || req[0] != 0 || req[1] != 1 || (req[4] & 0xff) != 0x21 || (req[5] & 0xff) != 0x12
                    || (req[6] & 0xff) != 0xA4 || (req[7] & 0xff) != 0x42) continue;
            byte[] addr = in.getAddress().getAddress();
            if (addr.length != 4) continue;
            byte[] out = new byte[32];
            out[1] = 0x01; out[0] = 0x01; // binding success 0x0101
            out[3] = 12;                  // one 12-byte attribute
            System.arraycopy(req, 4, out, 4, 16); // cookie and transaction id
            out[21] = 0x20; out[23] = 8;  // XOR-MAPPED-ADDRESS, 8 bytes
            out[25] = 0x01;               // IPv4
            int port = in.getPort() ^ 0x2112;
            out[26] = (byte) (port >> 8); out[27] = (byte) port;
            for (int i = 0; i < 4; i++) out[28 + i] = (byte) (addr[i] ^ out[4 + i]);
            try {
                stun.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException ignored) {
                // the asker is gone
            }
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("stand-in on " + s.baseUrl());
        System.out.println("  directory  " + s.baseUrl() + "/json/stations/search");
        System.out.println("  RSS feed   " + s.rssUrl());
        System.out.println("  NWS API    " + s.nwsUrl());
        System.out.println("  relay      " + s.baseUrl() + "  (RelayProSettings.relayBaseUrl)");
        System.out.println("  STUN       udp 127.0.0.1:" + s.stunPort() + "  (RelayProSettings.stunHost/stunPort, exclusive)");
        System.out.println("  trust      -Djavax.net.ssl.trustStore=" + storeFile().getAbsolutePath()
                + " -Djavax.net.ssl.trustStoreType=PKCS12 -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
        Thread.currentThread().join();
    }

    // ---- certificate ----

    static File storeFile() { return new File(System.getProperty("standin.dir", "target/stand-in"), "stand-in.p12"); }

    private static synchronized KeyStore keyStore() throws Exception {
        File file = storeFile();
        if (!file.isFile()) {
            file.getParentFile().mkdirs();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) { ks.load(in, STORE_PASSWORD.toCharArray()); }
        return ks;
    }

    // ---- HTTP plumbing ----

    record Reply(String type, String body) {}

    interface Handler { Reply handle(Map<String, String> query) throws Exception; }

    private static void serve(HttpExchange ex, Handler h) throws IOException {
        try (ex) {
            if (!"GET".equals(ex.getRequestMethod())) { ex.sendResponseHeaders(405, -1); return; }
            Reply r = h.handle(query(ex.getRequestURI().getRawQuery()));
            byte[] bytes = r.body().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    // ---- directory ----

    private Reply search(Map<String, String> q) {
        String name = q.getOrDefault("name", "").toLowerCase(Locale.ROOT);
        String cc = q.getOrDefault("countrycode", "");
        boolean hideBroken = Boolean.parseBoolean(q.getOrDefault("hidebroken", "false"));
        List<Station> hits = new ArrayList<>();
        for (Station s : STATIONS) {
            if (!s.name().toLowerCase(Locale.ROOT).contains(name)) continue;
            if (!cc.isEmpty() && !s.countrycode().equalsIgnoreCase(cc)) continue;
            if (hideBroken && !s.lastcheckok()) continue;
            hits.add(s);
        }
        Comparator<Station> order = switch (q.getOrDefault("order", "name")) {
            case "clickcount" -> Comparator.comparingInt(Station::clickcount);
            case "votes" -> Comparator.comparingInt(Station::votes);
            case "countrycode" -> Comparator.comparing(Station::countrycode);
            case "bitrate", "codec" -> (a, b) -> 0; // every held stream has the same codec and bitrate
            default -> Comparator.comparing(Station::name, String.CASE_INSENSITIVE_ORDER);
        };
        if (Boolean.parseBoolean(q.getOrDefault("reverse", "false"))) order = order.reversed();
        hits.sort(order);
        int offset = Math.min(Integer.parseInt(q.getOrDefault("offset", "0")), hits.size());
        int limit = Integer.parseInt(q.getOrDefault("limit", "100000"));
        StringBuilder json = new StringBuilder("[");
        for (Station s : hits.subList(offset, Math.min(hits.size(), offset + limit))) {
            if (json.length() > 1) json.append(',');
            String url = streamUrl(s.uuid());
            json.append('{').append(field("stationuuid", s.uuid())).append(',').append(field("name", s.name()))
                    .append(',').append(field("url", url)).append(',').append(field("url_resolved", url))
                    .append(',').append(field("homepage", base + "/")).append(',').append(field("codec", "WAV"))
                    .append(",\"bitrate\":128,").append(field("countrycode", s.countrycode()))
                    .append(",\"hls\":0,\"lastcheckok\":").append(s.lastcheckok() ? 1 : 0)
                    .append(",\"clickcount\":").append(s.clickcount()).append(",\"votes\":").append(s.votes()).append('}');
        }
        return new Reply("application/json; charset=utf-8", json.append(']').toString());
    }

    private static String field(String key, String value) { return "\"" + key + "\":\"" + jsonEscape(value) + "\""; }

    private static String jsonEscape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    // ---- audio stream ----

    private static final int RATE = 8000, SECONDS = 30, DATA = RATE * 2 * SECONDS;

    private void stream(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String uuid = path.substring("/stream/".length()).replaceFirst("\\.wav$", "");
            int hz = STATIONS.stream().filter(s -> s.uuid().equals(uuid)).mapToInt(Station::toneHz).findFirst().orElse(FIXED_STREAMS.getOrDefault(uuid, 0));
            if (hz == 0) { ex.sendResponseHeaders(404, -1); return; }
            byte[] wav = wav(hz);
            int from = 0, to = wav.length - 1;
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                String[] ends = range.substring(6).split("-", -1);
                from = Integer.parseInt(ends[0]);
                if (!ends[1].isEmpty()) to = Math.min(to, Integer.parseInt(ends[1]));
                if (from > to) { ex.sendResponseHeaders(416, -1); return; }
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + wav.length);
            }
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            int status = range != null ? 206 : 200;
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(to - from + 1));
                ex.sendResponseHeaders(status, -1);
                return;
            }
            ex.sendResponseHeaders(status, to - from + 1);
            OutputStream out = ex.getResponseBody();
            out.write(wav, from, to - from + 1);
        } catch (IOException closedByPlayer) {
            // the player hung up mid-stream
        }
    }

    /** A tone at hz with a slow swell, as little-endian 16-bit PCM in a RIFF/WAVE file. */
    static byte[] wav(int hz) {
        byte[] b = new byte[44 + DATA];
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buf.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + DATA).put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(DATA);
        for (int i = 0; i < DATA / 2; i++) {
            double t = (double) i / RATE;
            double swell = 0.55 + 0.45 * Math.sin(2 * Math.PI * 0.25 * t);
            buf.putShort((short) (9000 * swell * Math.sin(2 * Math.PI * hz * t)));
        }
        return b;
    }

    // ---- alerts ----

    private String rss() {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>재난 경보 (stand-in)</title><link>" + rssUrl() + "</link><description>local alert feed</description>\n");
        for (Alert a : ALERTS) {
            if (!a.rss()) continue;
            x.append("<item><title>").append(xml(a.title())).append("</title><description>").append(xml(a.body()))
                    .append("</description><link>").append(xml(rssUrl() + "#" + a.id())).append("</link><pubDate>")
                    .append(rfc822.format(new Date(issuedAt(a)))).append("</pubDate><guid>").append(a.id()).append("</guid></item>\n");
        }
        return x.append("</channel></rss>\n").toString();
    }

    private String nws(Map<String, String> q) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        boolean wanted = q.getOrDefault("status", "actual").equals("actual") && q.getOrDefault("message_type", "alert").equals("alert");
        StringBuilder json = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
        for (Alert a : ALERTS) {
            if (a.rss() || !wanted) continue;
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"type\":\"Feature\",\"properties\":{").append(field("id", a.id())).append(',')
                    .append(field("event", a.title())).append(',').append(field("headline", a.body())).append(',')
                    .append(field("severity", a.severity())).append(',').append(field("areaDesc", a.area())).append(',')
                    .append(field("onset", iso.format(new Date(issuedAt(a))))).append(',')
                    .append(field("uri", base + "/alerts/" + a.id())).append(",\"status\":\"Actual\",\"messageType\":\"Alert\"}}");
        }
        return json.append("]}").toString();
    }

    private long issuedAt(Alert a) { return startedAt - a.minutesAgo() * 60_000L; }

    private static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    // ---- relay ----

    /** A held relay message; seq orders them, id (random, as a relay's ids never repeat) is what clients send back as since. */
    record Message(long seq, String id, long time, String topic, String body) {
        String json() {
            return "{" + field("id", id) + ",\"time\":" + time + ",\"event\":\"message\"," + field("topic", topic) + ","
                    + field("message", body) + "}";
        }
    }

    private static final Pattern TOPIC = Pattern.compile("[-_A-Za-z0-9]{1,64}");
    private static final Pattern DURATION = Pattern.compile("(\\d+)([smhd])");
    private static final int MAX_MESSAGES = 5000;
    private static final long KEEPALIVE_MILLIS = 15_000;

    private void relay(HttpExchange ex) throws IOException {
        try (ex) {
            String[] parts = ex.getRequestURI().getPath().substring(1).split("/");
            if (!java.util.Arrays.stream(parts[0].split(",")).allMatch(t -> TOPIC.matcher(t).matches())) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            if (parts.length == 1 && "POST".equals(ex.getRequestMethod())) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                byte[] reply = (publish(parts[0], body).json() + "\n").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(200, reply.length);
                ex.getResponseBody().write(reply);
            } else if (parts.length == 2 && parts[1].equals("json") && "GET".equals(ex.getRequestMethod())) {
                subscribe(ex, List.of(parts[0].split(",")), query(ex.getRequestURI().getRawQuery()));
            } else {
                ex.sendResponseHeaders(404, -1); // also GET /{topics}/ws: no WebSocket here
            }
        } catch (IOException | InterruptedException gone) {
            // the subscriber hung up, or the server stopped
        }
    }

    private Message publish(String topic, String body) {
        synchronized (messages) {
            Message m = new Message(++lastSeq, "m" + java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 11), System.currentTimeMillis() / 1000, topic, body);
            messages.add(m);
            if (messages.size() > MAX_MESSAGES) messages.removeFirst();
            messages.notifyAll();
            return m;
        }
    }

    /** The seq after which since starts: a held id, "all", a duration (30s, 5m, 1h, 1d) or a unix time. */
    private long seqAfter(String since) {
        if (since == null || since.equals("all")) return 0;
        long from;
        java.util.regex.Matcher d = DURATION.matcher(since);
        if (d.matches()) {
            long unit = switch (d.group(2)) { case "m" -> 60; case "h" -> 3600; case "d" -> 86400; default -> 1; };
            from = System.currentTimeMillis() / 1000 - Long.parseLong(d.group(1)) * unit;
        } else if (since.matches("\\d+")) {
            from = Long.parseLong(since);
        } else {
            for (Message m : messages) if (m.id().equals(since)) return m.seq();
            return 0; // an id no longer held: everything held
        }
        for (Message m : messages) if (m.time() >= from) return m.seq() - 1;
        return lastSeq;
    }

    /** NDJSON events of topics after since; without poll=1 it stays open for new messages and keepalives. */
    private void subscribe(HttpExchange ex, List<String> topics, Map<String, String> q) throws IOException, InterruptedException {
        boolean poll = "1".equals(q.get("poll")) || "true".equals(q.get("poll"));
        ex.getResponseHeaders().set("Content-Type", "application/x-ndjson; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        String joined = String.join(",", topics);
        long seq;
        synchronized (messages) { seq = seqAfter(q.get("since")); }
        if (!poll) send(out, event("open", joined));
        while (true) {
            StringBuilder lines = new StringBuilder();
            synchronized (messages) {
                if (!poll && lastSeq <= seq) messages.wait(KEEPALIVE_MILLIS);
                for (Message m : messages) {
                    if (m.seq() > seq && topics.contains(m.topic())) lines.append(m.json()).append('\n');
                }
                seq = lastSeq;
            }
            if (lines.length() == 0 && !poll) lines.append(event("keepalive", joined));
            send(out, lines.toString());
            if (poll) return;
        }
    }

    private static void send(OutputStream out, String lines) throws IOException {
        out.write(lines.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String event(String name, String topic) {
        return "{" + field("id", Long.toString(System.nanoTime(), 36)) + ",\"time\":" + System.currentTimeMillis() / 1000
                + ",\"event\":\"" + name + "\"," + field("topic", topic) + "}\n";
    }
}
