// Stand-in for the pharmacy backend and the outside services the app calls (store locator API,
// print submissions, refill system, kill switch, notifications, telemetry, feedback, GeoNames,
// notice/flyer pages and coupon images). Test code only: it serves stubs/server/pharmacy-data.json
// on the loopback address at the port of the settings' addresses (80 for plain http://localhost),
// and checks keys against src/main/res/values/settings.xml.
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class PharmacyServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Map<String, List<String>> KEPT = new ConcurrentHashMap<>();
    private static final Set<String> FAIL_NEXT = ConcurrentHashMap.newKeySet();
    private static final DateTimeFormatter ISO_Z = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneId.of("UTC"));
    private static final Pattern SPAN = Pattern.compile("(\\d{1,2}):(\\d{2})\\s*(AM|PM)\\s*-\\s*(\\d{1,2}):(\\d{2})\\s*(AM|PM)", Pattern.CASE_INSENSITIVE);
    private static final String[] DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    private static PharmacyServer instance;
    private static volatile String killSwitch;

    private final JsonObject data;
    private final Map<String, String> settings = new HashMap<>();
    private final Instant started = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    private final AtomicInteger sequence = new AtomicInteger();
    private final HttpServer http;
    private final ExecutorService pool;

    private PharmacyServer() throws Exception {
        data = JsonParser.parseString(Files.readString(Paths.get("stubs/server/pharmacy-data.json"))).getAsJsonObject();
        NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Paths.get("src/main/res/values/settings.xml").toFile()).getElementsByTagName("string");
        for (int i = 0; i < strings.getLength(); i++) {
            Element e = (Element) strings.item(i);
            settings.put(e.getAttribute("name"), e.getTextContent().trim());
        }
        int port = java.net.URI.create(settings.get("phk_server_url")).getPort();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port < 0 ? 80 : port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts the server once (later calls return the running one); its threads are daemons. */
    public static synchronized PharmacyServer start() {
        if (instance == null) {
            try {
                PharmacyServer server = new PharmacyServer();
                // The dispatcher thread inherits the daemon flag of the thread that starts it.
                Thread starter = new Thread(server.http::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                instance = server;
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.http.stop(0);
            instance.pool.shutdownNow();
            instance = null;
        }
    }

    /** What the server kept: "submissions", "refills", "telemetry", "feedback" or "tokens" (JSON or token strings). */
    public static List<String> kept(String kind) {
        return List.copyOf(KEPT.getOrDefault(kind, List.of()));
    }

    /** The kill-switch answer from now on; null goes back to the data file's answer. */
    public static void setKillSwitch(String json) {
        if (json != null) JsonParser.parseString(json).getAsJsonObject();
        killSwitch = json;
    }

    /** The next request for this exact path (e.g. "/pharmacy/find-a-pharmacy") gets a 500. */
    public static void failNext(String path) {
        FAIL_NEXT.add(path);
    }

    // ---- dispatch ------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
            if (FAIL_NEXT.remove(path)) {
                send(ex, 500, "application/json", "{\"error\":\"Internal server error\"}");
                return;
            }
            String appId = settings.get("fms_appid");
            if (path.startsWith("/pharmacy/")) pharmacy(ex, path.substring(9), q);
            else if (path.equals("/coupons")) coupons(ex, q);
            else if (path.startsWith("/coupons/images/") && path.endsWith(".png")) couponImage(ex, path.substring(16, path.length() - 4));
            else if (path.equals("/print-submission")) printSubmission(ex);
            else if (path.equals("/refill")) refill(ex);
            else if (path.equals("/killswitch")) killSwitch(ex, q);
            else if (path.startsWith("/pages/")) page(ex, path.substring(7));
            else if (path.equals("/prescription-bans")) { if (method(ex, "GET")) json(ex, 200, data.get("bans")); }
            else if (path.equals("/pharmacy-mappings")) { if (method(ex, "GET")) json(ex, 200, data.get("mappings")); }
            else if (path.equals("/notifications/" + appId + "/1/register")) notifications(ex);
            else if (path.equals("/telemetry/" + appId + "/1/submit")) telemetry(ex);
            else if (path.equals("/miscellaneous/feedback/" + appId + "/3/submit")) feedback(ex);
            else if (path.equals("/searchJSON")) geoNames(ex, q);
            else json(ex, 404, obj("error", "Not found"));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        } finally {
            ex.close();
        }
    }

    // ---- store locator API (subscription key and banner) ----------------------------------------

    private void pharmacy(HttpExchange ex, String service, Map<String, List<String>> q) throws IOException {
        if (!keyOk(ex, "phk_services_subscription_key")) return;
        if (!settings.get("phk_services_banner").equals(first(q, "banner"))) {
            json(ex, 400, obj("success", false, "message", "Unknown or missing banner"));
            return;
        }
        switch (service) {
            case "/pharmacy-locations": if (method(ex, "GET")) locations(ex); break;
            case "/pharmacy-services": if (method(ex, "GET")) json(ex, 200, obj("success", true, "services", data.get("services"))); break;
            case "/find-a-pharmacy": if (method(ex, "POST")) findAPharmacy(ex); break;
            case "/pharmacy-details": if (method(ex, "POST")) details(ex); break;
            default: json(ex, 404, obj("success", false, "message", "Unknown service"));
        }
    }

    private void locations(HttpExchange ex) throws IOException {
        JsonObject locations = new JsonObject();
        for (Map.Entry<String, JsonElement> t : data.getAsJsonObject("territories").entrySet()) {
            TreeSet<String> cities = new TreeSet<>();
            for (JsonObject s : stores()) if (!closed(s) && str(s, "territory").equals(t.getKey())) cities.add(str(s, "city"));
            JsonArray list = new JsonArray();
            cities.forEach(list::add);
            locations.add(t.getKey(), obj("name", t.getValue().getAsJsonObject().get("name"), "cities", list));
        }
        json(ex, 200, obj("success", true, "locations", locations));
    }

    private void findAPharmacy(HttpExchange ex) throws IOException {
        JsonObject req = parseObject(body(ex));
        if (req == null) {
            json(ex, 400, obj("success", false, "message", "Malformed JSON body"));
            return;
        }
        JsonObject location = req.has("location") && req.get("location").isJsonObject() ? req.getAsJsonObject("location") : null;
        double radius = req.has("radius") ? req.get("radius").getAsDouble() : 0;
        String city = str(req, "city"), territory = str(req, "territory");
        boolean openOnly = req.has("is-open") && req.get("is-open").getAsBoolean();
        List<String> services = new ArrayList<>();
        if (req.has("services")) req.getAsJsonArray("services").forEach(s -> services.add(s.getAsString()));
        Map<JsonObject, Double> distances = new HashMap<>();
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject s : stores()) {
            if (closed(s)) continue;
            if (location != null) {
                double km = haversineKm(location.get("lat").getAsDouble(), location.get("lng").getAsDouble(), s.get("lat").getAsDouble(), s.get("lng").getAsDouble());
                if (radius > 0 && km > radius) continue;
                distances.put(s, km);
            }
            if (!city.isEmpty() && !city.equalsIgnoreCase(str(s, "city"))) continue;
            if (!territory.isEmpty() && !territory.equalsIgnoreCase(str(s, "territory"))) continue;
            if (openOnly && !openNow(s)) continue;
            List<String> offered = new ArrayList<>();
            s.getAsJsonArray("services").forEach(e -> offered.add(e.getAsString()));
            if (!offered.containsAll(services)) continue;
            hits.add(s);
        }
        hits.sort(location != null ? Comparator.comparing(distances::get) : Comparator.comparing(s -> str(s, "description")));
        JsonArray matches = new JsonArray();
        for (JsonObject s : hits) {
            matches.add(obj("store-id", str(s, "store-id"), "description", str(s, "description"), "address", address(s),
                    "phone", str(s, "phone"), "location", obj("lat", s.get("lat"), "lng", s.get("lng"))));
        }
        json(ex, 200, obj("success", true, "matches", matches));
    }

    private void details(HttpExchange ex) throws IOException {
        JsonObject req = parseObject(body(ex));
        if (req == null || str(req, "store-id").isEmpty()) {
            json(ex, 400, obj("success", false, "message", "store-id is required"));
            return;
        }
        JsonObject s = store(str(req, "store-id"));
        if (s == null || closed(s)) {
            json(ex, 200, obj("success", true, "name", ""));
            return;
        }
        json(ex, 200, obj("success", true, "name", str(s, "description"),
                "address", obj("street1", str(s, "street1"), "street2", str(s, "street2"), "city", str(s, "city"), "territoryCode", str(s, "territory")),
                "managers", s.get("managers"), "contacts", s.get("contacts"), "hours", s.get("hours"), "services", s.get("services")));
    }

    // ---- coupons and pages -----------------------------------------------------------------------

    private void coupons(HttpExchange ex, Map<String, List<String>> q) throws IOException {
        if (!keyOk(ex, "phk_coupons_subscription_key")) return;
        String language = first(q, "language").isEmpty() ? "en" : first(q, "language"), territory = first(q, "territory");
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("coupons")) {
            JsonObject c = e.getAsJsonObject();
            if (!territory.isEmpty() && !str(c, "territory").isEmpty() && !territory.equalsIgnoreCase(str(c, "territory"))) continue;
            JsonObject titles = c.getAsJsonObject("title");
            list.add(obj("id", str(c, "id"), "title", titles.has(language) ? titles.get(language) : titles.get("en"),
                    "image", base(ex) + "/coupons/images/" + str(c, "id") + ".png"));
        }
        json(ex, 200, obj("success", true, "coupons", list));
    }

    private void couponImage(HttpExchange ex, String id) throws IOException {
        for (JsonElement e : data.getAsJsonArray("coupons")) {
            if (str(e.getAsJsonObject(), "id").equals(id)) {
                byte[] png = png(160, 90, Integer.parseInt(str(e.getAsJsonObject(), "color"), 16));
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
                return;
            }
        }
        json(ex, 404, obj("error", "No such image"));
    }

    private void page(HttpExchange ex, String name) throws IOException {
        JsonObject pages = data.getAsJsonObject("pages");
        if (pages.has(name)) send(ex, 200, "text/html; charset=utf-8", str(pages, name));
        else send(ex, 404, "text/html; charset=utf-8", "<html><body><h1>Page not found</h1></body></html>");
    }

    // ---- print submission -----------------------------------------------------------------------

    private void printSubmission(HttpExchange ex) throws IOException {
        if (!method(ex, "POST")) return;
        if (!keyOk(ex, "phk_prescription_print_subscription_key")) return;
        JsonObject req = parseObject(body(ex));
        String missing = req == null ? null : Arrays.stream(new String[] {"storeNumber", "banner", "title", "firstName", "phoneNumber", "contentType", "content"})
                .filter(f -> str(req, f).isEmpty()).findFirst().orElse(req.has("lastName") ? null : "lastName");
        String reason = req == null ? "The submission is not valid JSON." : missing != null ? "Missing field: " + missing
                : !settings.get("phk_services_banner").equals(str(req, "banner")) ? "Unknown banner: " + str(req, "banner")
                : !"application/pdf".equals(str(req, "contentType")) ? "Unsupported content type: " + str(req, "contentType")
                : storeForPharmacy(str(req, "storeNumber")) == null ? "Unknown pharmacy: " + str(req, "storeNumber")
                : digits(str(req, "phoneNumber")).length() < 10 ? "Invalid phone number" : null;
        byte[] pdf = null;
        if (reason == null) {
            try {
                pdf = Base64.getMimeDecoder().decode(str(req, "content"));
            } catch (IllegalArgumentException e) {
                reason = "The content is not valid base64.";
            }
            if (pdf != null && (pdf.length < 5 || !new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-"))) reason = "The content is not a PDF document.";
        }
        if (reason != null) {
            json(ex, 200, obj("statusCode", 400, "statusReason", reason));
            return;
        }
        String id = Instant.now().toEpochMilli() + "-" + sequence.incrementAndGet();
        Path dir = Files.createDirectories(Paths.get("target/stubserver/submissions"));
        Path pdfFile = dir.resolve(id + ".pdf");
        Files.write(pdfFile, pdf);
        req.remove("content");
        req.addProperty("pdf", pdfFile.toString());
        req.addProperty("submissionId", id);
        Files.writeString(dir.resolve(id + ".json"), GSON.toJson(req));
        keep("submissions", GSON.toJson(req));
        json(ex, 200, obj("statusCode", 200, "statusReason", "OK", "submissionId", id));
    }

    // ---- refill lookup and request (signed XML) --------------------------------------------------

    private void refill(HttpExchange ex) throws Exception {
        if (!method(ex, "POST")) return;
        if (!keyOk(ex, "phk_prescription_refill_subscription_key")) return;
        String body = body(ex);
        String root = body.contains("<Refill_Req") ? "Refill_Resp" : "Lookup_Resp";
        String expected = sha1Hex(body + settings.get("phk_prescription_refill_api_key"));
        if (!"1".equals(ex.getRequestHeaders().getFirst("X-CODETYPE"))) { xmlError(ex, root, "E01", "Unsupported checksum type."); return; }
        if (!expected.equalsIgnoreCase(String.valueOf(ex.getRequestHeaders().getFirst("X-CHECKSUM")))) { xmlError(ex, root, "E01", "Checksum validation failed."); return; }
        Element doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
        } catch (Exception e) {
            xmlError(ex, root, "E02", "The request could not be read.");
            return;
        }
        String number = text(doc, "Pharmacy_Number");
        JsonObject store = storeForPharmacy(number);
        if (store == null || closed(store)) { xmlError(ex, root, "E03", "Pharmacy " + number + " does not take online refills."); return; }
        String phone = text(doc, "Customer_Phone_Number");
        List<String> numbers = texts(doc, "Prescription_Number");
        if (numbers.isEmpty()) { xmlError(ex, root, "E04", "No prescription numbers were given."); return; }
        if (doc.getTagName().equals("Lookup_Req")) lookup(ex, store, number, phone, numbers);
        else if (doc.getTagName().equals("Refill_Req")) refillRequest(ex, doc, body, store, number, phone, numbers);
        else xmlError(ex, root, "E02", "Unknown request " + doc.getTagName() + ".");
    }

    private void lookup(HttpExchange ex, JsonObject store, String number, String phone, List<String> numbers) throws IOException {
        StringBuilder x = new StringBuilder("<Lookup_Resp><CsPharmacy>");
        el(x, "Number", pad(number)); el(x, "Nameplate", str(store, "description")); el(x, "Address", str(store, "street1"));
        el(x, "City", str(store, "city")); el(x, "State", str(store, "territory")); el(x, "Zip", str(store, "postal"));
        el(x, "Phone", pharmacyPhone(store)); el(x, "Delivery_Options", str(store, "delivery"));
        String[] monFirst = pharmacyHours(store);
        for (int d = 0; d < 7; d++) { // the refill system's codes: HHMM, "98" open 24 hours, "99" closed
            String h = monFirst[(d + 6) % 7];
            int[] span = span(h);
            boolean allDay = h.trim().equalsIgnoreCase("24 Hours");
            el(x, DAYS[d] + "Open", span == null ? "99" : allDay ? "98" : String.format("%02d%02d", span[0] / 60, span[0] % 60));
            el(x, DAYS[d] + "Close", span == null ? "99" : allDay ? "98" : String.format("%02d%02d", span[1] / 60 % 24, span[1] % 60));
        }
        x.append("</CsPharmacy><Prescriptions>");
        for (String n : numbers) {
            JsonObject rx = prescription(n, number);
            String status = rx == null ? "C" : status(rx, phone);
            boolean show = rx != null && !status.equals("B");
            x.append("<Prescription>");
            el(x, "Prescription_Number", n); el(x, "Prescription_Refill_Ind", status.equals("G") ? "10" : status.equals("N") ? "20" : status.equals("O") ? "30" : "40");
            el(x, "Prescription_Message", message(status)); el(x, "Patient_Id", show ? str(rx, "patientId") : "");
            el(x, "Patient_Name", show ? str(rx, "patientName") : ""); el(x, "Doctor_Name", show ? str(rx, "doctorName") : "");
            el(x, "Doctor_Phone", show ? str(rx, "doctorPhone") : ""); el(x, "Drug_Name", show ? str(rx, "drug") : "");
            el(x, "Last_Fill_Date", show ? str(rx, "lastFill") : ""); el(x, "Prescription_Status", status);
            for (String[] f : new String[][] {{"Refill_Days", "refillDays"}, {"Qty_Remaining", "qtyRemaining"}, {"Orig_Fill_Qty", "origFillQty"}, {"Last_Fill_Qty", "lastFillQty"}}) {
                el(x, f[0], show ? String.valueOf(rx.get(f[1]).getAsInt()) : "0");
            }
            el(x, "Orig_Rx_Number", n); el(x, "Patient_Phone", show ? digits(str(rx, "patientPhone")) : "");
            x.append("</Prescription>");
        }
        send(ex, 200, "text/xml; charset=utf-8", x.append("</Prescriptions></Lookup_Resp>").toString());
    }

    private void refillRequest(HttpExchange ex, Element doc, String body, JsonObject store, String number, String phone, List<String> numbers) throws IOException {
        if (!number.replaceFirst("^0+", "").equals(text(doc, "Pickup_Pharmacy_Number").replaceFirst("^0+", ""))) {
            xmlError(ex, "Refill_Resp", "E05", "Prescriptions must be picked up at the filling pharmacy."); return;
        }
        for (String n : numbers) {
            JsonObject rx = prescription(n, number);
            String status = rx == null ? "C" : status(rx, phone);
            if (!status.equals("G")) { xmlError(ex, "Refill_Resp", "E06", "Prescription " + n + ": " + message(status)); return; }
        }
        if (digits(text(doc, "Customer_Callback_Phone")).length() < 10) { xmlError(ex, "Refill_Resp", "E07", "A callback phone number is required."); return; }
        LocalDateTime pickup;
        try {
            pickup = LocalDateTime.parse(text(doc, "Pickup_Time"), DateTimeFormatter.ofPattern("uuuuMMddHHmm").withResolverStyle(ResolverStyle.STRICT));
        } catch (Exception e) {
            xmlError(ex, "Refill_Resp", "E08", "The pickup time could not be read."); return;
        }
        int[] span = span(pharmacyHours(store)[pickup.getDayOfWeek().getValue() - 1]);
        int minute = pickup.getHour() * 60 + pickup.getMinute();
        if (span == null || minute < span[0] || minute > span[1]) { xmlError(ex, "Refill_Resp", "E09", "The pharmacy is closed at the requested pickup time."); return; }
        JsonArray rxs = new JsonArray();
        numbers.forEach(rxs::add);
        keep("refills", GSON.toJson(obj("pharmacy", pad(number), "prescriptions", rxs, "pickup", pickup.toString(),
                "callback", text(doc, "Customer_Callback_Phone"), "instructions", text(doc, "SpecialInstr"), "xml", body)));
        send(ex, 200, "text/xml; charset=utf-8", "<Refill_Resp><Status>0</Status></Refill_Resp>");
    }

    /** Status code as the refill system gives it: B phone mismatch, N no refills left, O too soon, G refillable. */
    private static String status(JsonObject rx, String phone) {
        String want = digits(str(rx, "patientPhone")), given = digits(phone);
        if (given.length() < 10 || !want.endsWith(given.substring(given.length() - 10))) return "B";
        if (!str(rx, "status").isEmpty()) return str(rx, "status");
        if (rx.get("qtyRemaining").getAsInt() <= 0) return "N";
        LocalDate last = LocalDate.parse(str(rx, "lastFill"), DateTimeFormatter.BASIC_ISO_DATE);
        return last.plusDays(rx.get("refillDays").getAsInt() * 2L / 3).isAfter(LocalDate.now()) ? "O" : "G";
    }

    private static String message(String status) {
        switch (status) {
            case "G": return "This prescription can be refilled.";
            case "N": return "There are no refills left on this prescription. Please contact your doctor.";
            case "O": return "It is too soon to refill this prescription.";
            case "B": return "The phone number does not match our records for this prescription.";
            case "C": return "We could not find this prescription number at this pharmacy.";
            default: return "This prescription cannot be refilled online. Please call the pharmacy.";
        }
    }

    private JsonObject prescription(String n, String pharmacy) {
        JsonObject all = data.getAsJsonObject("prescriptions");
        JsonObject rx = all.has(n) ? all.getAsJsonObject(n) : null;
        return rx != null && str(rx, "pharmacy").replaceFirst("^0+", "").equals(pharmacy.replaceFirst("^0+", "")) ? rx : null;
    }

    private void xmlError(HttpExchange ex, String root, String code, String text) throws IOException {
        StringBuilder x = new StringBuilder("<").append(root).append("><Status>1</Status><ErrorMsg>");
        el(x, "Error_Code", code);
        el(x, "Error_Text", text);
        send(ex, 200, "text/xml; charset=utf-8", x.append("</ErrorMsg></").append(root).append(">").toString());
    }

    // ---- kill switch, notifications, telemetry, feedback, GeoNames -------------------------------

    private void killSwitch(HttpExchange ex, Map<String, List<String>> q) throws IOException {
        if (!method(ex, "GET")) return;
        if (!settings.get("phk_killswitch_key").equals(first(q, "key"))) json(ex, 400, obj("error", "Unknown key"));
        else if (first(q, "version").isEmpty()) json(ex, 400, obj("error", "Missing version"));
        else if (!first(q, "platform").equals("android") && !first(q, "platform").equals("ios")) json(ex, 400, obj("error", "Unknown platform"));
        else send(ex, 200, "application/json", killSwitch != null ? killSwitch : GSON.toJson(data.get("killswitch")));
    }

    private void notifications(HttpExchange ex) throws IOException {
        if (!method(ex, "POST")) return;
        JsonObject req = parseObject(body(ex));
        JsonObject device = req != null && req.has("device") && req.get("device").isJsonObject() ? req.getAsJsonObject("device") : null;
        if (device == null || str(device, "deviceid").isEmpty()) {
            json(ex, 400, obj("success", 0, "error", "device.deviceid is required"));
            return;
        }
        Instant since = Instant.EPOCH;
        if (!str(req, "last_check").isEmpty()) {
            try {
                since = Instant.from(ISO_Z.parse(str(req, "last_check")));
            } catch (Exception e) {
                json(ex, 400, obj("success", 0, "error", "last_check must look like 2025-01-31T12:00:00Z"));
                return;
            }
        }
        String token = str(req, "token");
        if (!token.isEmpty() && !kept("tokens").contains(token)) keep("tokens", token);
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("notifications")) {
            JsonObject n = e.getAsJsonObject();
            Instant sent = started.minus(n.get("minutes_ago").getAsLong(), ChronoUnit.MINUTES);
            if (sent.isAfter(since)) {
                list.add(obj("identifier", str(n, "identifier"), "sent_date", ISO_Z.format(sent), "url", base(ex) + str(n, "url"), "message", str(n, "message")));
            }
        }
        json(ex, 200, obj("success", 1, "notifications", list));
    }

    private void telemetry(HttpExchange ex) throws IOException {
        if (!method(ex, "PUT")) return;
        JsonObject req = parseObject(body(ex));
        if (req == null || !req.has("telemetryEntries") || !req.get("telemetryEntries").isJsonArray()) {
            json(ex, 400, obj("success", false, "error", "telemetryEntries are required"));
            return;
        }
        JsonArray entries = req.getAsJsonArray("telemetryEntries");
        for (JsonElement e : entries) keep("telemetry", GSON.toJson(e));
        json(ex, 200, obj("success", true, "accepted", entries.size(), "uploadIdentifier", str(req, "uploadIdentifier")));
    }

    private void feedback(HttpExchange ex) throws IOException {
        if (!method(ex, "POST")) return;
        String body = body(ex);
        JsonObject req = parseObject(body);
        JsonObject request = req != null && req.has("request") && req.get("request").isJsonObject() ? req.getAsJsonObject("request") : null;
        JsonObject feedback = request != null && request.has("feedback") && request.get("feedback").isJsonObject() ? request.getAsJsonObject("feedback") : null;
        String problem = req == null ? "The request is not valid JSON."
                : request == null || str(request, "session-identifier").isEmpty() ? "The request has no session identifier."
                : feedback == null || (str(feedback, "text").isEmpty() && str(feedback, "like-the-app").isEmpty()) ? "The feedback is empty." : null;
        if (problem != null) {
            json(ex, req == null ? 400 : 200, obj("success", false, "error", obj("type", "Feedback not sent", "description", problem, "details", "")));
            return;
        }
        keep("feedback", body);
        json(ex, 200, obj("success", true));
    }

    private void geoNames(HttpExchange ex, Map<String, List<String>> q) throws IOException {
        // Any non-empty username is accepted here, where the real GeoNames service turns away
        // usernames it has no account for.
        if (first(q, "username").isEmpty()) {
            json(ex, 200, obj("status", obj("message", "Please add a username to each call.", "value", 10)));
            return;
        }
        String mode = q.containsKey("name_startsWith") ? "name_startsWith" : q.containsKey("name_equals") ? "name_equals" : q.containsKey("name") ? "name" : null;
        if (mode == null || first(q, mode).isEmpty()) {
            json(ex, 200, obj("status", obj("message", "invalid parameter: name required", "value", 14)));
            return;
        }
        String needle = fold(first(q, mode));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            String name = fold(str(p, "name"));
            boolean match = mode.equals("name_startsWith") ? name.startsWith(needle) : mode.equals("name_equals") ? name.equals(needle) : name.contains(needle);
            if (match && anyOf(q.get("country"), str(p, "country")) && anyOf(q.get("featureClass"), str(p, "featureClass"))
                    && anyOf(q.get("featureCode"), str(p, "featureCode"))) hits.add(p);
        }
        hits.sort(Comparator.comparing((JsonObject p) -> -p.get("population").getAsLong()));
        int start = Math.max(0, intParam(q, "startRow", 0)), rows = intParam(q, "maxRows", 100);
        JsonArray out = new JsonArray();
        for (JsonObject p : hits.subList(Math.min(start, hits.size()), Math.min(hits.size(), start + (rows > 0 ? rows : 100)))) {
            out.add(obj("name", str(p, "name"), "toponymName", str(p, "name"), "adminName1", str(p, "adminName1"), "lat", str(p, "lat"),
                    "lng", str(p, "lng"), "countryCode", str(p, "country"), "fcl", str(p, "featureClass"), "fcode", str(p, "featureCode"),
                    "population", p.get("population")));
        }
        json(ex, 200, obj("totalResultsCount", hits.size(), "geonames", out));
    }

    // ---- data helpers ----------------------------------------------------------------------------

    private List<JsonObject> stores() {
        List<JsonObject> list = new ArrayList<>();
        data.getAsJsonArray("stores").forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    private JsonObject store(String id) {
        for (JsonObject s : stores()) if (str(s, "store-id").equals(id)) return s;
        return null;
    }

    private JsonObject storeForPharmacy(String number) {
        for (Map.Entry<String, JsonElement> m : data.getAsJsonObject("mappings").entrySet()) {
            if (m.getValue().getAsString().replaceFirst("^0+", "").equals(number.replaceFirst("^0+", "")) && !number.isEmpty()) return store(m.getKey());
        }
        return null;
    }

    private static boolean closed(JsonObject s) {
        return s.has("closed") && s.get("closed").getAsBoolean();
    }

    private static String address(JsonObject s) {
        String street2 = str(s, "street2").isEmpty() ? "" : ", " + str(s, "street2");
        return str(s, "street1") + street2 + ", " + str(s, "city") + ", " + str(s, "territory") + " " + str(s, "postal");
    }

    private static String pharmacyPhone(JsonObject s) {
        for (JsonElement c : s.getAsJsonArray("contacts")) {
            JsonObject o = c.getAsJsonObject();
            if (str(o, "kind").equals("phone") && str(o, "name").toLowerCase(Locale.ROOT).contains("pharmacy")) return str(o, "contact");
        }
        return str(s, "phone");
    }

    /** The pharmacy's hours (Monday first), else the first hours list. */
    private static String[] pharmacyHours(JsonObject s) {
        JsonArray lists = s.getAsJsonArray("hours");
        JsonObject chosen = lists.get(0).getAsJsonObject();
        for (JsonElement l : lists) if (str(l.getAsJsonObject(), "name").toLowerCase(Locale.ROOT).contains("pharmacy")) { chosen = l.getAsJsonObject(); break; }
        String[] out = new String[7];
        for (int i = 0; i < 7; i++) out[i] = chosen.getAsJsonArray("hours").get(i).getAsString();
        return out;
    }

    /** Opening span in minutes of the day ("24 Hours" is 0..1440), or null when closed. */
    private static int[] span(String hours) {
        if (hours.trim().equalsIgnoreCase("24 Hours")) return new int[] {0, 1440};
        Matcher m = SPAN.matcher(hours);
        if (!m.find()) return null;
        int open = minutes(m.group(1), m.group(2), m.group(3)), close = minutes(m.group(4), m.group(5), m.group(6));
        return new int[] {open, close <= open ? close + 1440 : close};
    }

    private static int minutes(String h, String m, String ampm) {
        return (Integer.parseInt(h) % 12 + (ampm.equalsIgnoreCase("PM") ? 12 : 0)) * 60 + Integer.parseInt(m);
    }

    private boolean openNow(JsonObject s) {
        JsonObject territory = data.getAsJsonObject("territories").getAsJsonObject(str(s, "territory"));
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(str(territory, "tz")));
        int[] span = span(pharmacyHours(s)[now.getDayOfWeek().getValue() - 1]);
        int minute = now.getHour() * 60 + now.getMinute();
        return span != null && minute >= span[0] && minute < span[1];
    }

    private static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0088 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- HTTP and format helpers -----------------------------------------------------------------

    private static void keep(String kind, String value) {
        KEPT.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>()).add(value);
    }

    private static boolean method(HttpExchange ex, String method) throws IOException {
        if (ex.getRequestMethod().equalsIgnoreCase(method)) return true;
        ex.getResponseHeaders().set("Allow", method);
        json(ex, 405, obj("error", "Method not allowed"));
        return false;
    }

    /** The gateway's check of the subscription key named by the setting; answers 401 when it fails. */
    private boolean keyOk(HttpExchange ex, String setting) throws IOException {
        // Only the Ocp-Apim-Subscription-Key header is read, and a missing key gets the
        // invalid-key message; an Azure API Management gateway also takes the key from the
        // subscription-key query parameter and answers a missing key with its own message.
        if (settings.get(setting).equals(ex.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key"))) return true;
        json(ex, 401, obj("statusCode", 401, "message", "Access denied due to invalid subscription key. Make sure to provide a valid key for an active subscription."));
        return false;
    }

    private static String body(HttpExchange ex) throws IOException {
        byte[] bytes = ex.getRequestBody().readAllBytes();
        try {
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) bytes = new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
        } catch (IOException e) {
            return ""; // not gzip after all: every caller answers an unreadable body
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static JsonObject parseObject(String s) {
        try {
            JsonElement e = JsonParser.parseString(s);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(body));
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static String base(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            q.computeIfAbsent(k, x -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String first(Map<String, List<String>> q, String key) {
        return q.containsKey(key) ? q.get(key).get(0) : "";
    }

    private static int intParam(Map<String, List<String>> q, String key, int fallback) {
        try {
            return Integer.parseInt(first(q, key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean anyOf(List<String> wanted, String value) {
        return wanted == null || wanted.stream().anyMatch(value::equalsIgnoreCase);
    }

    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static String digits(String s) {
        return s.replaceAll("\\D", "");
    }

    private static String pad(String number) {
        return String.format("%4s", number.replaceFirst("^0+(?=.)", "")).replace(' ', '0');
    }

    private static String text(Element root, String tag) {
        return texts(root, tag).stream().findFirst().orElse("");
    }

    private static List<String> texts(Element root, String tag) {
        List<String> out = new ArrayList<>();
        NodeList l = root.getElementsByTagName(tag);
        for (int i = 0; i < l.getLength(); i++) if (!l.item(i).getTextContent().trim().isEmpty()) out.add(l.item(i).getTextContent().trim());
        return out;
    }

    private static void el(StringBuilder x, String tag, String value) {
        x.append('<').append(tag).append('>')
                .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(tag).append('>');
    }

    private static String sha1Hex(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** A small PNG: a white frame around the coupon's colour. */
    private static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(rgb));
        g.fillRect(4, 4, w - 8, h - 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
