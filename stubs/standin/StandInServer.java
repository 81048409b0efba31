/*
 * Stand-in (stubs/) for the access-control web server the app talks to over HTTPS: a small
 * HTTPS/1.1 server on 127.0.0.1 (certificate for localhost in localhost.p12, see StandInTrust)
 * that answers every call of CellnodeWebService (/CyberAuditWeb/services/...,
 * /endpoint/services/wifi/dormerex_time) and FlashAccessWebService
 * (/endpoint/services/flashlock/access) from the data file standin-data.json and from what the app
 * sends. The link "https://localhost/?s=localhost:PORT&a=DEMO&pID=1001&id=K7QX2M9P" registers.
 *
 * It writes its own HTTP because the JDK's HttpServer rewrites header names ("Set-cookie") and the
 * app looks up "Set-Cookie" case-sensitively.
 *
 * Rules it keeps:
 * - issueCyberAccess.do registers a device only for a known account, person id and secret (else
 *   404 with a text the app shows) and mints a random auth token and 32 challenge bytes. A new
 *   registration of a person replaces the earlier device. Every later call must carry that token
 *   and device serial, or gets 555 "ERROR / 3 / ... / CLIENT_ID_NOT_EXIST"; a wrong or removed
 *   account gets code 2, UNKNOWN_ACCOUNT (the app compares the last line). The flash-access endpoint
 *   answers these with 526 {code, message}, or server_error "Wrong Device" in its settings.
 * - Schedules are evaluated in this JVM's time zone like the app: date range, weekday bit
 *   (Monday = 2 ... Sunday = 128), bit 128 also admits holidays, minutes inclusive.
 * - PIN: createPIN / NEW_PIN keep the CRC-32 of the UTF-8 digits on the person ("pinCrc", upper-
 *   case hex); verifyPIN compares, and a right answer marks the JSESSIONID session (from
 *   getServerProperties' Set-Cookie) as verified, which accessLock needs when the person's
 *   "requirePin" is set (403 NEEDS_NEW_PIN / VERIFY_PIN otherwise). Flash-access actions check
 *   param[pin] against the same CRC.
 * - accessLock answers with the Base64 of the device's 8-byte "pass" when the person has the door
 *   and it is in schedule. setKnobClock answers with a message in the app's CryptoMsg form: header
 *   (16-byte AES-CMAC over challenge + rest, content type 8 = SetKnobClock, total size, key id),
 *   then a 24-byte KnobAdjustClock with the server time (UTC), the account guid and person id as
 *   event data and no drift; the MAC key is the lock key whose id the lock lists.
 * - Flash codes are the first 3 bytes of HMAC-SHA256(account guid, "itemId:quarterStart") for the
 *   15-minute quarter that is in schedule; the offline cache (cache_index / door_cache_index
 *   series, cache_codes) holds the same codes for the next cache_expire hours.
 * - saveEvents and UPLOAD_EVENTS / NOTIFY_OWNER are kept: savedEvents(), flashEvents().
 *
 * Start: main(port [data file]); tests: StandInServer.start(0) after StandInTrust.install().
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLServerSocket;

public class StandInServer implements Closeable {
    /** Seconds from the Unix epoch to 1996-01-01T00:00:00Z, the epoch of dormerex_time. */
    public static final long EPOCH_1996 = 820454400L;
    public static final Path DATA = StandInTrust.DIR.resolve("standin-data.json");

    /** One request: headers looked up without regard to case, form = query plus url-encoded body. */
    public static final class Request {
        public final String method, path;
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final Map<String, String> form = new LinkedHashMap<>();
        public byte[] body;

        Request(String method, String target) {
            this.method = method;
            int q = target.indexOf('?');
            path = q < 0 ? target : target.substring(0, q);
            if (q >= 0) parseForm(target.substring(q + 1));
        }

        void parseForm(String s) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        public String header(String name) { return headers.get(name); }

        public String cookie(String name) {
            String c = headers.get("Cookie");
            if (c != null) for (String part : c.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
            return null;
        }
    }

    /** One answer; header names are written exactly as given. */
    public static final class Reply {
        public final int status;
        public final String type;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        public static Reply text(int status, String text) { return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8)); }

        public static Reply json(int status, JsonElement json) { return new Reply(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8)); }

        /** 555 in the app's ERROR form; code is the ErrorCode ordinal, the last line overrides the message. */
        public static Reply error(int code, String message, String override) {
            return text(555, "ERROR\n" + code + "\n" + message + (override == null ? "" : "\n" + override));
        }

        /** 526 with the flash-access error JSON. */
        public static Reply flashError(String code, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("code", code);
            o.addProperty("message", message);
            return json(526, o);
        }

        public Reply header(String name, String value) { headers.put(name, value); return this; }
    }

    public interface Handler { Reply handle(Request request) throws Exception; }

    /** A registered phone: its auth token, challenge bytes and the account/person it belongs to. */
    public static final class Device {
        public final String token, account, personId, serial, user;
        public final byte[] challenge;
        public volatile boolean deviceCookie;

        Device(String token, String account, String personId, String serial, String user, byte[] challenge) {
            this.token = token; this.account = account; this.personId = personId; this.serial = serial; this.user = user; this.challenge = challenge;
        }
    }

    private static final class Refused extends RuntimeException {
        final Reply reply;
        Refused(Reply reply) { super(null, null, false, false); this.reply = reply; }
    }

    private record Item(String id, JsonObject obj, boolean door) {}

    /** The loaded data file; handlers may read and change it while the server runs. */
    public final JsonObject data;
    /** The notebook services (cyberlib), registered like any other handler. */
    public final NotebookHandler notebook;
    /** Registered devices by auth token. */
    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // JSESSIONID -> token, "+" appended once the PIN is verified
    private final List<JsonObject> savedEvents = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> flashEvents = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final SSLServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-server");
        t.setDaemon(true);
        return t;
    });

    public static StandInServer start(int port) throws IOException { return new StandInServer(DATA, port); }

    public StandInServer(Path dataFile, int port) throws IOException {
        try (Reader in = Files.newBufferedReader(dataFile)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        try {
            socket = (SSLServerSocket) StandInTrust.serverContext().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        addHandler("/CyberAuditWeb/services/cellnode/", this::cellnode);
        addHandler("/CyberAuditWeb/services/cyberaccess/", this::cyberaccess);
        addHandler("/endpoint/services/wifi/dormerex_time", this::time);
        addHandler("/endpoint/services/flashlock/access", this::flashAccess);
        notebook = new NotebookHandler(this);
        pool.execute(this::acceptLoop);
    }

    /** Routes every path that starts with pathPrefix (the longest prefix wins) to handler. */
    public void addHandler(String pathPrefix, Handler handler) { handlers.put(pathPrefix, handler); }

    public int port() { return socket.getLocalPort(); }

    /** host:port as the registration link's s= gives it to the app. */
    public String address() { return "localhost:" + port(); }

    /** Events posted to saveEvents, as sent. */
    public List<JsonObject> savedEvents() { synchronized (savedEvents) { return new ArrayList<>(savedEvents); } }

    /** Flash-access UPLOAD_EVENTS entries (fields without the param[events][i] wrapping) and NOTIFY_OWNER calls. */
    public List<Map<String, String>> flashEvents() { synchronized (flashEvents) { return new ArrayList<>(flashEvents); } }

    public JsonObject account(String name) {
        JsonElement a = data.getAsJsonObject("accounts").get(name == null ? "" : name);
        return a == null ? null : a.getAsJsonObject();
    }

    public JsonObject person(String account, String personId) {
        JsonObject a = account(account);
        JsonElement p = a == null ? null : a.getAsJsonObject("persons").get(personId);
        return p == null ? null : p.getAsJsonObject();
    }

    /** Checks the auth token, device serial and account as the app sends them; refuses as the app expects. */
    public Device device(String token, String serial, String account) {
        Device d = token == null ? null : devices.get(token);
        if (d == null || (serial != null && !serial.isEmpty() && !serial.equals(d.serial)))
            throw new Refused(Reply.error(3, "Client id does not exist", "CLIENT_ID_NOT_EXIST"));
        if ((account != null && !account.equals(d.account)) || person(d.account, d.personId) == null)
            throw new Refused(Reply.error(2, "Unknown account", "UNKNOWN_ACCOUNT"));
        return d;
    }

    /** The device of a /CyberAuditWeb request (x-auth-token, x-client-id, x-account headers). */
    public Device device(Request r) { return device(r.header("x-auth-token"), r.header("x-client-id"), r.header("x-account")); }

    @Override
    public void close() {
        try { socket.close(); } catch (IOException ignored) {}
        pool.shutdownNow();
    }

    // ---------------------------------------------------------------- HTTP

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                if (!socket.isClosed()) System.err.println("standin: " + e);
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            s.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            String[] start = line.split(" ");
            Request r = new Request(start[0], start[1]);
            // A header name that appears more than once keeps only its last value, because each
            // put replaces the earlier entry; HTTP instead lets repeated fields be combined into
            // one comma-separated value.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int c = line.indexOf(':');
                if (c > 0) r.headers.put(line.substring(0, c).trim(), line.substring(c + 1).trim());
            }
            // Only a Content-Length body is read, so a request body sent with chunked
            // Transfer-Encoding, which HTTP/1.1 servers are required to accept, arrives here as
            // zero bytes and adds no form fields.
            r.body = in.readNBytes(Integer.parseInt(r.headers.getOrDefault("Content-Length", "0")));
            String ct = r.headers.getOrDefault("Content-Type", "");
            if (ct.startsWith("application/x-www-form-urlencoded")) r.parseForm(new String(r.body, StandardCharsets.UTF_8));
            Reply rep = dispatch(r);
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(rep.status).append(' ').append(reason(rep.status)).append("\r\n");
            rep.headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
            // The socket is closed after this one reply, as Connection: close announces, so a
            // client never gets a second request served on the same connection, unlike the
            // persistent connection HTTP/1.1 uses by default.
            head.append("Content-Type: ").append(rep.type).append("\r\nContent-Length: ").append(rep.body.length)
                .append("\r\nConnection: close\r\n\r\n");
            OutputStream out = s.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(rep.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.err.println("standin: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 526: return "Flash Lock Error";
            case 555: return "Service Error";
            default: return "Status";
        }
    }

    private Reply dispatch(Request r) {
        String best = null;
        for (String p : handlers.keySet())
            if (r.path.startsWith(p) && (best == null || p.length() > best.length())) best = p;
        if (best == null) return Reply.text(404, "Not found: " + r.path);
        try {
            return handlers.get(best).handle(r);
        } catch (Refused e) {
            return e.reply;
        } catch (Exception e) {
            return Reply.error(4, "Server error", e.toString());
        }
    }

    // ---------------------------------------------------------------- CyberAuditWeb

    private Reply cellnode(Request r) {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (name.equals("issueCyberAccess.do")) {
            String account = r.form.get("catalog"), pID = r.form.get("pID");
            JsonObject p = account == null || pID == null ? null : person(account, pID);
            if (p == null || !p.get("secret").getAsString().equals(r.form.get("secret")))
                return Reply.text(404, "This registration link is not valid.");
            byte[] token = new byte[16], challenge = new byte[32];
            random.nextBytes(token);
            random.nextBytes(challenge);
            Device d = new Device(HexFormat.of().formatHex(token), account, pID, r.form.get("deviceSerial"), p.get("user").getAsString(), challenge);
            devices.values().removeIf(o -> o.account.equals(account) && o.personId.equals(pID));
            devices.put(d.token, d);
            JsonObject o = new JsonObject();
            o.addProperty("user", d.user);
            o.addProperty("auth-token", d.token);
            o.addProperty("challenge", Arrays.toString(challenge));
            return Reply.json(200, o);
        }
        if (name.equals("getServerProperties.do")) {
            Device d = device(r);
            JsonObject server = data.getAsJsonObject("server");
            StringBuilder sb = new StringBuilder("caw_version=" + server.get("caw_version").getAsString() + "\n");
            server.getAsJsonObject("properties").entrySet().forEach(e -> sb.append(e.getKey()).append('=').append(e.getValue().getAsString()).append('\n'));
            String session = HexFormat.of().withUpperCase().formatHex(bytes(16));
            sessions.put(session, d.token);
            return Reply.text(200, sb.toString()).header("Set-Cookie", "JSESSIONID=" + session + "; Path=/; Secure; HttpOnly");
        }
        return Reply.text(404, "Not found: " + r.path);
    }

    private Reply cyberaccess(Request r) throws Exception {
        Device d = device(r);
        JsonObject acc = account(d.account), p = person(d.account, d.personId);
        String session = r.cookie("JSESSIONID");
        boolean sessionOk = session != null && sessions.getOrDefault(session, "").startsWith(d.token);
        switch (r.path.substring(r.path.lastIndexOf('/') + 1)) {
            case "checkAuth": {
                JsonObject o = new JsonObject();
                o.addProperty("user", d.user);
                return Reply.json(200, o);
            }
            case "getCyberAccessSettings": {
                JsonObject c = acc.getAsJsonObject("company"), o = new JsonObject();
                o.addProperty("cache_expire", acc.get("cache_expire").getAsInt());
                for (String k : new String[] {"name", "link", "phone", "email", "photo"})
                    if (c.has(k)) o.add("company_" + k, c.get(k));
                o.addProperty("require_pin", requirePin(p));
                o.addProperty("needs_new_pin", requirePin(p) && !p.has("pinCrc"));
                o.addProperty("pin_crc_hex", p.has("pinCrc") ? p.get("pinCrc").getAsString() : "");
                return Reply.json(200, o);
            }
            case "getAccessibleDoors": {
                JsonObject doors = new JsonObject(), o = new JsonObject();
                List<Item> items = items(acc, p, false, "doors");
                for (Item i : items) {
                    JsonObject door = i.obj.deepCopy();
                    door.remove("pass");
                    doors.add(i.id, door);
                }
                o.add("schedules", schedules(acc, items));
                o.add("doors", doors);
                return Reply.json(200, o);
            }
            case "globals": {
                JsonArray hs = new JsonArray();
                for (JsonElement e : acc.getAsJsonArray("holidays")) {
                    JsonObject h = new JsonObject();
                    e.getAsJsonObject().entrySet().forEach(f -> h.addProperty(f.getKey(), f.getValue().getAsString()));
                    hs.add(h);
                }
                JsonObject o = new JsonObject();
                o.add("holidays", hs);
                return Reply.json(200, o);
            }
            case "getCyberLocks": {
                JsonObject locks = new JsonObject(), o = new JsonObject();
                List<Item> items = items(acc, p, false, "locks");
                for (Item i : items) {
                    JsonObject lock = i.obj.deepCopy(), keys = new JsonObject();
                    lock.remove("keys");
                    i.obj.getAsJsonObject("keys").entrySet().forEach(k -> keys.add("I" + k.getKey(), k.getValue()));
                    lock.add("authKeys", keys);
                    locks.add(i.id, lock);
                }
                LocalDateTime exp = LocalDateTime.now(ZoneOffset.UTC).plusHours(acc.get("cache_expire").getAsInt());
                o.addProperty("accountShortGUID", acc.get("guid").getAsString());
                o.add("expires", new Gson().toJsonTree(new int[] {exp.getYear(), exp.getMonthValue(), exp.getDayOfMonth(), exp.getHour(), exp.getMinute(), exp.getSecond()}));
                o.add("schedules", schedules(acc, items));
                o.add("battlocks", locks);
                return Reply.json(200, o);
            }
            case "saveEvents": {
                JsonArray events = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonArray();
                events.forEach(e -> savedEvents.add(e.getAsJsonObject()));
                JsonObject o = new JsonObject();
                o.addProperty("saved", events.size());
                return Reply.json(200, o);
            }
            case "setKnobClock":
                return knobClock(r, d, acc, p);
            case "createPIN": {
                String pin = r.form.getOrDefault("pinDigits", "");
                if (!pin.matches("[0-9]{4,}")) return Reply.error(4, "PIN not accepted", "A PIN needs at least 4 digits.");
                p.addProperty("pinCrc", Long.toHexString(crc(pin)).toUpperCase());
                if (sessionOk) sessions.put(session, d.token + "+");
                return Reply.text(200, "PIN saved");
            }
            case "verifyPIN": {
                String hex = r.form.getOrDefault("pinCRCHex", "");
                boolean correct = p.has("pinCrc") && hex.matches("[0-9a-fA-F]{1,8}")
                        && Long.parseLong(hex, 16) == Long.parseLong(p.get("pinCrc").getAsString(), 16);
                if (correct && sessionOk) sessions.put(session, d.token + "+");
                JsonObject o = new JsonObject();
                o.addProperty("Correct", correct);
                return Reply.json(200, o);
            }
            case "accessLock": {
                String serial = r.form.getOrDefault("serial", "");
                Item dev = items(acc, p, false, "doors").stream().filter(i -> i.id.equalsIgnoreCase(serial) && i.obj.has("pass")).findFirst().orElse(null);
                if (dev == null) return Reply.text(403, "No access to " + serial);
                if (requirePin(p) && !p.has("pinCrc")) return Reply.text(403, "NEEDS_NEW_PIN");
                if (requirePin(p) && !(sessionOk && sessions.get(session).endsWith("+"))) return Reply.text(403, "VERIFY_PIN");
                if (!inSchedule(acc, dev.obj.getAsJsonArray("sch"), ZonedDateTime.now()))
                    return Reply.text(403, "Out of schedule");
                return Reply.text(200, Base64.getEncoder().encodeToString(HexFormat.of().parseHex(dev.obj.get("pass").getAsString())));
            }
            default:
                return Reply.text(404, "Not found: " + r.path);
        }
    }

    private Reply time(Request r) {
        device(r.header("x-auth-token"), r.header("x-comm-serial"), r.header("x-account"));
        byte[] b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (Instant.now().getEpochSecond() - EPOCH_1996)).array();
        return new Reply(200, "application/octet-stream", b);
    }

    private Reply knobClock(Request r, Device d, JsonObject acc, JsonObject p) throws Exception {
        byte[] lock = b64(r.header("X-LockInfo")), challenge = b64(r.header("X-Challenge"));
        if (lock.length < 56 || challenge.length != 16) return Reply.text(400, "X-LockInfo and X-Challenge are needed");
        String serial = "L" + HexFormat.of().formatHex(lock, 3, 7);
        Item item = items(acc, p, false, "locks").stream().filter(i -> i.id.equalsIgnoreCase(serial)).findFirst().orElse(null);
        JsonObject keys = item == null ? new JsonObject() : item.obj.getAsJsonObject("keys");
        ByteBuffer li = ByteBuffer.wrap(lock).order(ByteOrder.LITTLE_ENDIAN);
        long keyId = 0;
        for (int z = 0; z < 5 && keyId == 0; z++) {
            long id = li.getInt(12 + 4 * z) & 0xFFFFFFFFL;
            if (id != 0 && keys.has(Long.toString(id))) keyId = id;
        }
        if (keyId == 0) return Reply.text(404, "No key of lock " + serial + " is issued to this person");
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        ByteBuffer msg = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
        msg.put(challenge).put((byte) 8).put((byte) 0).putShort((short) 48).putInt((int) keyId);
        msg.put(new byte[] {(byte) (now.getYear() - 1996), (byte) now.getMonthValue(), (byte) now.getDayOfMonth(),
                (byte) now.getHour(), (byte) now.getMinute(), (byte) now.getSecond(), 0, 0});
        msg.put(HexFormat.of().parseHex(acc.get("guid").getAsString()), 0, 5).putInt(Integer.parseInt(d.personId));
        byte[] out = msg.array();
        byte[] mac = cmac(HexFormat.of().parseHex(keys.getAsJsonObject(Long.toString(keyId)).get("key").getAsString()), out);
        System.arraycopy(mac, 0, out, 0, 16);
        return new Reply(200, "application/octet-stream", out);
    }

    // ---------------------------------------------------------------- Flash access

    private Reply flashAccess(Request r) throws Exception {
        Map<String, String> f = r.form;
        String action = f.getOrDefault("action", "");
        Device d = devices.get(f.getOrDefault("param[cyberAccessToken]", ""));
        if (d == null) return Reply.flashError("CLIENT_ID_NOT_EXIST", "This device is not registered.");
        JsonObject acc = account(d.account), p = person(d.account, d.personId);
        if (p == null) return Reply.flashError("UNKNOWN_ACCOUNT", "The account does not exist.");
        boolean wrongDevice = !d.serial.equals(f.get("param[cellNodeId]"));
        if (wrongDevice && !action.equals("GET_SETTINGS"))
            return Reply.flashError("Wrong Device", "This person is registered with another device.");
        String pin = f.getOrDefault("param[pin]", "");
        boolean pinMatches = p.has("pinCrc") && Long.toHexString(crc(pin)).equalsIgnoreCase(p.get("pinCrc").getAsString());
        boolean pinOk = !requirePin(p) || pinMatches;
        JsonObject o = new JsonObject();
        switch (action) {
            case "GET_SETTINGS": {
                if (wrongDevice) {
                    o.addProperty("server_error", "Wrong Device");
                    return Reply.json(200, o);
                }
                JsonObject pad = new JsonObject(), newDevice = new JsonObject();
                pad.addProperty("newPinRequired", requirePin(p) && !p.has("pinCrc"));
                newDevice.addProperty("is_token_required", false);
                o.addProperty("url_id", d.serial);
                o.addProperty("user_name", d.user);
                o.addProperty("api_version", data.getAsJsonObject("server").get("flash_api_version").getAsString());
                o.addProperty("pin_required", requirePin(p));
                o.addProperty("has_device_cookie", d.deviceCookie);
                o.add("pin_pad_settings", pad);
                o.add("new_device_settings", newDevice);
                if (pinOk) o.add("lock_list_settings", lockList(acc, p, "true".equals(f.get("param[cache_send]"))));
                return Reply.json(200, o);
            }
            case "ACCESS_LOCK": {
                if (!pinOk) return Reply.flashError("invalid_pin", "Wrong PIN.");
                String id = f.getOrDefault("param[lock_id]", "");
                Item item = items(acc, p, true, "doors", "locks").stream().filter(i -> i.obj.get("itemId").getAsString().equals(id)).findFirst().orElse(null);
                long quarter = Instant.now().getEpochSecond() / 900 * 900;
                boolean in = item != null && inSchedule(acc, item.obj.getAsJsonArray("sch"), ZonedDateTime.ofInstant(Instant.ofEpochSecond(quarter), ZoneId.systemDefault()));
                o.addProperty("access", in ? "GRANTED" : "DENIED");
                o.addProperty("reason", item == null ? "This lock is not assigned to you." : in ? "" : "Out of schedule");
                if (in) o.addProperty("flashcode", HexFormat.of().withUpperCase().formatHex(flashcode(acc, item, quarter)));
                return Reply.json(200, o);
            }
            case "NEW_PIN":
                if (!pin.matches("[0-9]{4,}")) return Reply.flashError("invalid_pin", "A PIN needs at least 4 digits.");
                p.addProperty("pinCrc", Long.toHexString(crc(pin)).toUpperCase());
                o.addProperty("pin_saved", true);
                return Reply.json(200, o);
            case "VERIFY_PIN":
                if (!pinMatches) return Reply.flashError("invalid_pin", "Wrong PIN.");
                o.addProperty("pin_verified", true);
                return Reply.json(200, o);
            case "NOTIFY_OWNER":
                flashEvents.add(Map.of("action", action, "person", d.personId, "lock_id", f.getOrDefault("param[lock_id]", ""), "success", f.getOrDefault("param[success]", "")));
                o.addProperty("notified", true);
                return Reply.json(200, o);
            case "SET_COOKIE":
                d.deviceCookie = "true".equals(f.get("param[set_cookie]"));
                o.addProperty("has_device_cookie", d.deviceCookie);
                return Reply.json(200, o);
            case "UPLOAD_EVENTS": {
                Map<Integer, Map<String, String>> events = new TreeMap<>();
                Pattern key = Pattern.compile("param\\[events]\\[(\\d+)]\\[(\\w+)]");
                f.forEach((k, v) -> {
                    Matcher m = key.matcher(k);
                    if (m.matches()) events.computeIfAbsent(Integer.parseInt(m.group(1)), i -> new LinkedHashMap<>(Map.of("person", d.personId))).put(m.group(2), v);
                });
                flashEvents.addAll(events.values());
                o.addProperty("events_processed", events.size());
                return Reply.json(200, o);
            }
            default:
                return Reply.flashError("unknown_action", "Unknown action " + action);
        }
    }

    /** lock_list_settings: the person's flash-access doors and locks, with the offline cache when asked. */
    private JsonObject lockList(JsonObject acc, JsonObject p, boolean withCache) throws Exception {
        long start = Instant.now().getEpochSecond() / 3600 * 3600, end = start + 3600L * acc.get("cache_expire").getAsInt();
        JsonArray locks = new JsonArray(), cacheIndex = new JsonArray(), doorCacheIndex = new JsonArray();
        Map<String, Integer> seriesIndex = new TreeMap<>();
        CRC32 cacheId = new CRC32();
        cacheId.update(Long.toString(start).getBytes(StandardCharsets.UTF_8));
        for (Item i : items(acc, p, true, "doors", "locks")) {
            JsonObject l = new JsonObject();
            l.addProperty("lock_id", i.obj.get("itemId").getAsInt());
            l.addProperty("group_id", i.obj.has("groupId") ? i.obj.get("groupId").getAsInt() : 0);
            l.addProperty("lock_serial", i.id);
            l.addProperty("tz_index", i.obj.has("tzIndex") ? i.obj.get("tzIndex").getAsInt() : 0);
            l.addProperty("name", i.obj.get("name").getAsString());
            l.addProperty("type", i.door ? "door" : i.obj.has("flashType") ? i.obj.get("flashType").getAsString() : "flashlock");
            cacheId.update(l.toString().getBytes(StandardCharsets.UTF_8));
            if (withCache) {
                // Records per 15-minute quarter: type 0 (code) when in schedule, else merged type 1 (out of schedule).
                List<long[]> recs = new ArrayList<>();
                ByteArrayOutputStream codes = new ByteArrayOutputStream();
                for (long q = start; q < end; q += 900) {
                    boolean in = inSchedule(acc, i.obj.getAsJsonArray("sch"), ZonedDateTime.ofInstant(Instant.ofEpochSecond(q), ZoneId.systemDefault()));
                    long[] prev = recs.isEmpty() ? null : recs.get(recs.size() - 1);
                    if (!in && prev != null && prev[0] == 1) prev[2] = q + 900;
                    else recs.add(new long[] {in ? 0 : 1, q, q + 900});
                    if (in) codes.write(flashcode(acc, i, q));
                }
                ByteBuffer series = ByteBuffer.allocate(16 + 17 * recs.size()).putLong(start).putLong(end);
                for (long[] rec : recs) series.put((byte) rec[0]).putLong(rec[1]).putLong(rec[2]);
                JsonArray index = i.door ? doorCacheIndex : cacheIndex;
                String b64 = Base64.getEncoder().encodeToString(series.array());
                int at = seriesIndex.computeIfAbsent((i.door ? "d" : "l") + b64, k -> { index.add(b64); return index.size() - 1; });
                JsonObject cc = new JsonObject();
                cc.addProperty("index", at);
                cc.addProperty("codes", Base64.getEncoder().encodeToString(codes.toByteArray()));
                l.add("cache_codes", cc);
            }
            locks.add(l);
        }
        JsonObject o = new JsonObject();
        o.addProperty("cache_id", Long.toHexString(cacheId.getValue()));
        o.add("lock_list", locks);
        if (withCache) {
            o.add("cache_index", cacheIndex);
            o.add("door_cache_index", doorCacheIndex);
        }
        return o;
    }

    // ---------------------------------------------------------------- helpers

    /** The person's items of the given kinds ("doors", "locks"), optionally only those with flashAccess. */
    private static List<Item> items(JsonObject acc, JsonObject p, boolean flashOnly, String... kinds) {
        List<Item> out = new ArrayList<>();
        for (String kind : kinds) {
            for (JsonElement id : p.getAsJsonArray(kind)) {
                JsonElement o = acc.getAsJsonObject(kind).get(id.getAsString());
                if (o != null && (!flashOnly || (o.getAsJsonObject().has("flashAccess") && o.getAsJsonObject().get("flashAccess").getAsBoolean())))
                    out.add(new Item(id.getAsString(), o.getAsJsonObject(), kind.equals("doors")));
            }
        }
        return out;
    }

    /** The account's schedules that the items use, each with its id. */
    private static JsonObject schedules(JsonObject acc, List<Item> items) {
        JsonObject out = new JsonObject();
        for (Item i : items)
            for (JsonElement id : i.obj.getAsJsonArray("sch")) {
                JsonElement s = acc.getAsJsonObject("schedules").get(id.getAsString());
                if (s != null) {
                    JsonObject c = s.getAsJsonObject().deepCopy();
                    c.addProperty("id", id.getAsInt());
                    out.add(id.getAsString(), c);
                }
            }
        return out;
    }

    static boolean inSchedule(JsonObject acc, JsonArray sch, ZonedDateTime t) {
        LocalDateTime lt = t.toLocalDateTime();
        boolean holiday = false;
        for (JsonElement e : acc.getAsJsonArray("holidays")) {
            JsonObject h = e.getAsJsonObject();
            int y = h.get("year").getAsInt();
            holiday |= (y == 0 || y == t.getYear()) && h.get("month").getAsInt() == t.getMonthValue() && h.get("day").getAsInt() == t.getDayOfMonth();
        }
        int day = 1 << t.getDayOfWeek().getValue(), minute = t.getHour() * 60 + t.getMinute();
        for (JsonElement id : sch) {
            JsonElement se = acc.getAsJsonObject("schedules").get(id.getAsString());
            if (se == null) continue;
            JsonObject s = se.getAsJsonObject();
            if (lt.isBefore(date(s.getAsJsonArray("start"))) || lt.isAfter(date(s.getAsJsonArray("stop")))) continue;
            for (JsonElement ts : s.getAsJsonArray("timeslots")) {
                JsonArray a = ts.getAsJsonArray();
                int mask = a.get(4).getAsInt();
                if ((mask & day) != 0 && (!holiday || (mask & 128) != 0)
                        && minute >= a.get(0).getAsInt() * 60 + a.get(1).getAsInt() && minute <= a.get(2).getAsInt() * 60 + a.get(3).getAsInt())
                    return true;
            }
        }
        return false;
    }

    private static LocalDateTime date(JsonArray a) {
        return LocalDateTime.of(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt(), a.get(3).getAsInt(), a.get(4).getAsInt());
    }

    private static boolean requirePin(JsonObject p) { return p.has("requirePin") && p.get("requirePin").getAsBoolean(); }

    /** CRC-32 of the UTF-8 PIN, as the app computes it. */
    public static long crc(String pin) {
        CRC32 c = new CRC32();
        c.update(pin.getBytes(StandardCharsets.UTF_8));
        return c.getValue();
    }

    private static byte[] flashcode(JsonObject acc, Item item, long quarter) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(HexFormat.of().parseHex(acc.get("guid").getAsString()), "HmacSHA256"));
        return Arrays.copyOf(mac.doFinal((item.obj.get("itemId").getAsString() + ":" + quarter).getBytes(StandardCharsets.UTF_8)), 3);
    }

    /** AES-CMAC (RFC 4493). */
    static byte[] cmac(byte[] key, byte[] msg) throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] k1 = dbl(aes.doFinal(new byte[16])), k2 = dbl(k1), x = new byte[16];
        int n = Math.max(1, (msg.length + 15) / 16);
        for (int b = 0; b < n; b++) {
            byte[] blk = new byte[16];
            int len = Math.min(16, msg.length - 16 * b);
            System.arraycopy(msg, 16 * b, blk, 0, len);
            if (b == n - 1 && len < 16) blk[len] = (byte) 0x80;
            for (int i = 0; i < 16; i++) x[i] ^= blk[i] ^ (b < n - 1 ? 0 : len == 16 ? k1[i] : k2[i]);
            x = aes.doFinal(x);
        }
        return x;
    }

    private static byte[] dbl(byte[] b) {
        byte[] o = new byte[16];
        for (int i = 0; i < 16; i++) o[i] = (byte) ((b[i] << 1) | (i < 15 ? (b[i + 1] & 0xFF) >>> 7 : 0));
        if ((b[0] & 0x80) != 0) o[15] ^= (byte) 0x87;
        return o;
    }

    private static byte[] b64(String s) { return s == null ? new byte[0] : Base64.getDecoder().decode(s); }

    private byte[] bytes(int n) { byte[] b = new byte[n]; random.nextBytes(b); return b; }

    /** Command line: port [data file]. Prints the registration links of the data file's persons. */
    public static void main(String[] args) throws Exception {
        StandInTrust.install();
        StandInServer s = new StandInServer(args.length > 1 ? Path.of(args[1]) : DATA, args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Stand-in web server on https://" + s.address() + "/");
        s.data.getAsJsonObject("accounts").entrySet().forEach(a -> a.getValue().getAsJsonObject().getAsJsonObject("persons").entrySet().forEach(p ->
                System.out.println("  " + p.getValue().getAsJsonObject().get("user").getAsString() + ": https://localhost/?s=" + s.address()
                        + "&a=" + a.getKey() + "&pID=" + p.getKey() + "&id=" + p.getValue().getAsJsonObject().get("secret").getAsString())));
        Thread.currentThread().join();
    }
}
