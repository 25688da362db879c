/*
 * Stand-in for the two servers the Drivian Tasks app talks to, which can't be had here: its REST
 * API server (https://backend.example/api, api/APIInterface) and its OAuth sign-in service
 * (https://server.example, oauth/OAuthInterface). One small HTTP server on 127.0.0.1 answers
 * both: the app's API endpoint goes to http://127.0.0.1:<port>/api and its OAuth endpoint to
 * http://127.0.0.1:<port>. Everything is kept in memory, seeded from a JSON file given at start.
 */
package com.zalrafen.driviantasks.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import java.util.regex.*;

/**
 * The stand-in server. Lists, reads, creates (POST, JSON or multipart), merges (PATCH) and deletes
 * records of any collection the seed or the app names, top-level or nested under a record. On top
 * of that generic store it does what the app relies on: bearer tokens from the password grant,
 * /users/me/, per-user metrics counted from the tasks, task status changes, evidence links,
 * checklist counts, product rows filled from the catalogue, and a password reset request.
 */
public final class StandInServer {

    private static final String[] EVIDENCE_KINDS = {"photos", "signature", "barcode", "qrcode", "tag", "cmr"};
    private static final Map<String, String> KEY_FIELDS = Map.of(
            "tasks/materials", "id", "tasks/productrequirements", "product", "tasks/capacities", "capacity");

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final String base;
    private final Gson gson = newGson();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, Media> media = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> clients = new ArrayList<>();

    private record Media(byte[] bytes, String type) { }

    private record Reply(int status, Object body) { }

    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final transient Object body;

        HttpError(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    @SuppressWarnings("unchecked")
    private StandInServer(HttpServer http, Map<String, Object> seed) {
        this.http = http;
        this.base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        this.store = new Store(base + "api/", KEY_FIELDS);
        store.onCreate = this::created;
        Map<String, Object> data = new LinkedHashMap<>(seed);
        Object seededClients = data.remove("oauth_clients");
        if (seededClients instanceof List<?> list) list.forEach(c -> clients.add((Map<String, Object>) c));
        store.load(data);
        store.records("tasks", "").forEach(this::linkTaskUsers);
        this.executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1 at the given port (0 picks a free one), seeded from the JSON file. */
    public static StandInServer start(int port, Path seedJson) throws IOException {
        Map<String, Object> seed = newGson().fromJson(Files.readString(seedJson),
                new TypeToken<Map<String, Object>>() { }.getType());
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        StandInServer server = new StandInServer(http, seed);
        http.start();
        return server;
    }

    /** Starts like start, still knowing the tokens an earlier one gave: a server back after an outage. */
    public static StandInServer start(int port, Path seedJson, StandInServer earlier) throws IOException {
        StandInServer server = start(port, seedJson);
        server.tokens.putAll(earlier.tokens);
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** What is stored in a collection, e.g. "tasks", "taskstatus", "tasks/materials" (all parents). */
    public List<Map<String, Object>> collection(String name) {
        String coll = String.join("/", Arrays.stream(name.split("/")).map(Store::canon).toList());
        synchronized (store) {
            return store.renderAll(store.records(coll, null));
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: StandInServer <port> <seed.json>");
            System.exit(2);
        }
        StandInServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("listening on " + server.port());
    }

    private static Gson newGson() {
        return new GsonBuilder().serializeNulls().disableHtmlEscaping().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] raw = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/media/")) {
                serveMedia(ex, path);
                return;
            }
            synchronized (store) {
                if (path.startsWith("/api/")) reply = api(ex, path.substring(5), raw);
                else if (path.matches("/o/token/?")) reply = token(ex, raw);
                else if (path.matches("/reset_password/?")) reply = resetPassword(ex, raw);
                else reply = new Reply(404, detail("Not found."));
            }
        } catch (HttpError e) {
            reply = new Reply(e.status, e.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, detail(e.toString()));
        }
        send(ex, reply);
    }

    private void send(HttpExchange ex, Reply reply) throws IOException {
        byte[] bytes = reply.body() == null ? new byte[0] : gson.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        if (reply.status() == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"api\"");
        send(ex, reply.status(), bytes, "application/json; charset=utf-8");
    }

    private static void send(HttpExchange ex, int status, byte[] bytes, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Files kept from multipart posts, at unguessable URLs (no token needed, as a signed link). */
    private void serveMedia(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        Media file = parts.length > 2 ? media.get(parts[2]) : null;
        if (file == null) send(ex, new Reply(404, detail("Not found.")));
        else send(ex, 200, file.bytes(), file.type());
    }

    private static Map<String, Object> detail(String text) {
        return Map.of("detail", text);
    }

    /** An ordered JSON object from key, value pairs (values may be null). */
    private static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) out.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return out;
    }

    private static HttpError badField(String field, String message) {
        return new HttpError(400, Map.of(field, List.of(message)));
    }

    /** Query strings and url-encoded forms; the first of repeated keys wins. */
    private static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (!key.isEmpty()) out.putIfAbsent(key, value);
        }
        return out;
    }

    private Object json(byte[] raw) {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new LinkedHashMap<String, Object>();
        try {
            return gson.fromJson(text, Object.class);
        } catch (JsonParseException e) {
            throw new HttpError(400, detail("JSON parse error - " + e.getMessage()));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object body) {
        if (body instanceof Map<?, ?> m) return (Map<String, Object>) m;
        throw new HttpError(400, detail("Expected a JSON object."));
    }

    private static List<Object> listOf(Object v) {
        return v instanceof List<?> l ? new ArrayList<>(l) : new ArrayList<>();
    }

    /** Multipart parts: text as strings, JSON parts parsed, files kept with name, size and a url. */
    private Map<String, Object> multipart(byte[] raw, String contentType) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find()) throw new HttpError(400, detail("Multipart form parse error - no boundary."));
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Object> out = new LinkedHashMap<>();
        int pos = indexOf(raw, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 >= raw.length || (raw[start] == '-' && raw[start + 1] == '-')) break;
            int next = indexOf(raw, delimiter, start);
            int headerEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) break;
            String headers = new String(raw, start, headerEnd - start, StandardCharsets.UTF_8);
            addPart(out, headers, Arrays.copyOfRange(raw, headerEnd + 4, Math.max(headerEnd + 4, next - 2)));
            pos = next;
        }
        return out;
    }

    private void addPart(Map<String, Object> out, String headers, byte[] content) {
        String name = headerValue(headers, ";\\s*name=\"([^\"]*)\"");
        String filename = headerValue(headers, ";\\s*filename=\"([^\"]*)\"");
        String type = Objects.requireNonNullElse(headerValue(headers, "(?im)^content-type:\\s*([^\\r\\n]+)"), "text/plain");
        if (name == null) return;
        String text = new String(content, StandardCharsets.UTF_8);
        if (filename != null) {
            String url = keepFile(content, type, filename);
            out.put(name, object("name", filename, "size", content.length, "content_type", type, "url", url));
            out.putIfAbsent("url_authorization", url);
        } else if (type.startsWith("application/json")) {
            out.put(name, json(content));
        } else {
            out.put(name, text);
        }
    }

    private String keepFile(byte[] content, String type, String filename) {
        String key = UUID.randomUUID().toString();
        media.put(key, new Media(content, type));
        return base + "media/" + key + "/" + URLEncoder.encode(filename, StandardCharsets.UTF_8);
    }

    private static String headerValue(String headers, String regex) {
        Matcher m = Pattern.compile(regex).matcher(headers);
        return m.find() ? m.group(1).trim() : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- OAuth ----

    private Reply token(HttpExchange ex, byte[] raw) {
        if (!ex.getRequestMethod().equalsIgnoreCase("POST")) return new Reply(405, detail("Method not allowed."));
        Map<String, String> f = form(new String(raw, StandardCharsets.UTF_8));
        // With no oauth_clients in the seed, every client_id and secret passes here. An OAuth
        // server would instead answer invalid_client to a client it doesn't know.
        boolean clientOk = clients.isEmpty() || clients.stream().anyMatch(c ->
                Objects.equals(c.get("client_id"), f.get("client_id"))
                        && (c.get("client_secret") == null || Objects.equals(c.get("client_secret"), f.get("client_secret"))));
        if (!clientOk) return new Reply(401, Map.of("error", "invalid_client"));
        if (!"password".equals(f.get("grant_type"))) return new Reply(400, Map.of("error", "unsupported_grant_type"));
        Map<String, Object> user = userBy("login", f.get("username"));
        if (user == null) user = userBy("email", f.get("username"));
        if (user == null || f.get("password") == null || !f.get("password").equals(user.get("password"))) {
            return new Reply(400, Map.of("error", "invalid_grant", "error_description", "Invalid credentials given."));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, (long) Store.num(user.get("id")));
        return new Reply(200, object("access_token", token, "token_type", "Bearer", "expires_in", 36000,
                "refresh_token", UUID.randomUUID().toString().replace("-", ""), "scope", "read write", "id", user.get("id")));
    }

    private Reply resetPassword(HttpExchange ex, byte[] raw) {
        if (!ex.getRequestMethod().equalsIgnoreCase("POST")) return new Reply(405, detail("Method not allowed."));
        String email = form(new String(raw, StandardCharsets.UTF_8)).getOrDefault("email", "").trim();
        if (email.isEmpty()) throw badField("email", "This field is required.");
        Map<String, Object> user = userBy("email", email);
        if (user == null) throw badField("email", "There is no active user associated with this e-mail address.");
        // Only a passwordresets record is stored, and no e-mail goes out here, though the reply
        // says one was sent. A password reset service mails the user a reset link at this point.
        store.create("passwordresets", "", object("email", email, "user", user.get("resource_uri"),
                "timestamp", System.currentTimeMillis() / 1000), false);
        return new Reply(200, detail("Password reset e-mail has been sent."));
    }

    private Map<String, Object> userBy(String field, String value) {
        if (value == null) return null;
        return store.records("users", "").stream()
                .filter(u -> u.get(field) instanceof String s && s.equalsIgnoreCase(value.trim()))
                .findFirst().orElse(null);
    }

    // ---- REST API ----

    private Reply api(HttpExchange ex, String path, byte[] raw) {
        String auth = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Authorization"), "");
        // Entries are never removed from tokens, so any token this server or an earlier one passed
        // to start issued stays valid for as long as the process runs. An OAuth server stops
        // accepting a token once the expires_in lifetime it gave has passed.
        Long uid = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (uid == null) throw new HttpError(401, detail("Authentication credentials were not provided."));
        Store.Target t = Store.Target.parse(path);
        if (t == null) return new Reply(404, detail("Not found."));
        if (t.coll().equals("users") && "me".equals(t.id())) t = new Store.Target("users", "", uid.toString(), "users");
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod().toUpperCase();

        if (t.coll().equals("usermetrics") && t.id() != null && method.equals("GET")) {
            return new Reply(200, Map.of("metrics", metrics(Long.parseLong(t.id()), "true".equalsIgnoreCase(q.get("include_previous_tasks")))));
        }
        switch (method) {
            case "GET":
                return get(t, q, uid);
            case "POST":
                String type = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
                return post(t, type.startsWith("multipart/form-data") ? multipart(raw, type) : json(raw));
            case "PATCH":
                return patch(t, json(raw));
            case "DELETE":
                Map<String, Object> rec = mustFind(t);
                store.delete(rec);
                if (t.coll().equals("evidences")) unlinkEvidence(rec);
                return new Reply(204, null);
            default:
                return new Reply(405, detail("Method not allowed."));
        }
    }

    private Map<String, Object> mustFind(Store.Target t) {
        Map<String, Object> rec = store.find(t);
        if (rec == null) throw new HttpError(404, detail("Not found."));
        return rec;
    }

    @SuppressWarnings("unchecked")
    private Reply get(Store.Target t, Map<String, String> q, long uid) {
        if (t.id() != null) {
            return new Reply(200, Store.project((Map<String, Object>) store.render(mustFind(t)), q.get("fields")));
        }
        if ((t.parent().isEmpty() && !store.exists(t.coll())) || !store.parentExists(t.parent())) {
            return new Reply(404, detail("Not found."));
        }
        List<Map<String, Object>> rows = store.renderAll(store.records(t.coll(), t.parent()));
        return new Reply(200, store.page(rows, q, t.listPath(), listFilter(t, q, uid)));
    }

    /** Filters the generic store can't read off a field: me=True, the day of tasks, and a user's work plan. */
    private Predicate<Map<String, Object>> listFilter(Store.Target t, Map<String, String> q, long uid) {
        String coll = t.coll();
        Predicate<Map<String, Object>> filter = r -> true;
        if (coll.equals("workplans/workplanusers/workplanusertasks")) {
            // Only tasks that are still the plan user's: a refused task (user null) leaves the plan.
            Long owner = store.idOf(store.resolve(t.parent()).get("user"));
            filter = r -> !(r.get("task") instanceof Map<?, ?> task) || Objects.equals(store.idOf(task.get("user")), owner);
        }
        if ("true".equalsIgnoreCase(q.get("me"))) filter = r -> Objects.equals(store.idOf(r.get("user")), uid);
        if (coll.equals("tasks") && ("true".equalsIgnoreCase(q.get("only_today")) || q.containsKey("today"))) {
            boolean withPrevious = "true".equalsIgnoreCase(q.get("today"));
            filter = filter.and(r -> ofToday(r) || (withPrevious && openBefore(r)));
        }
        return filter;
    }

    private Reply post(Store.Target t, Object body) {
        if (t.id() != null) return new Reply(405, detail("Method not allowed."));
        if (!store.parentExists(t.parent())) return new Reply(404, detail("Not found."));
        if (body instanceof List<?> list) {
            // As a list serializer: every item is checked first; one bad item fails the whole post
            // with a list of per-item errors, in the order sent.
            List<Object> errors = new ArrayList<>();
            for (Object item : list) errors.add(itemErrors(t.coll(), asMap(item)));
            if (errors.stream().anyMatch(e -> !((Map<?, ?>) e).isEmpty())) throw new HttpError(400, errors);
            List<Object> out = new ArrayList<>();
            for (Object item : list) out.add(store.render(store.create(t.coll(), t.parent(), asMap(item), false)));
            return new Reply(201, out);
        }
        Map<String, Object> fields = asMap(body);
        if (t.coll().equals("taskattachments")) {
            // Attachments are posted flat with a task id and listed under /tasks/{id}/attachments/.
            Map<String, Object> task = taskOf(fields.get("task"));
            if (task == null) throw badField("task", "Invalid pk - object does not exist.");
            return new Reply(201, store.render(store.create("tasks/attachments", "tasks/" + task.get("id"), fields, false)));
        }
        return new Reply(201, store.render(store.create(t.coll(), t.parent(), fields, false)));
    }

    private Reply patch(Store.Target t, Object body) {
        if (t.id() != null) {
            Map<String, Object> rec = mustFind(t);
            update(t.coll(), rec, asMap(body));
            return new Reply(200, store.render(rec));
        }
        if (!(body instanceof List<?> list)) return new Reply(405, detail("Method not allowed."));
        List<Object> out = new ArrayList<>();
        for (Object item : list) {
            Map<String, Object> fields = asMap(item);
            Map<String, Object> rec = store.find(t.coll(), t.parent(), store.idOf(fields.get("id")));
            if (rec == null) throw badField("id", "Object with id=" + fields.get("id") + " does not exist.");
            update(t.coll(), rec, fields);
            out.add(store.render(rec));
        }
        return new Reply(200, out);
    }

    private void update(String coll, Map<String, Object> rec, Map<String, Object> body) {
        Map<String, Object> fields = new LinkedHashMap<>(body);
        if (coll.equals("users")) changePassword(rec, fields);
        if (coll.equals("tasks") && fields.remove("users") instanceof List<?> users) replaceTaskUsers(rec, users);
        store.merge(rec, fields);
        if (coll.equals("forms")) countForm(rec);
        if (coll.equals("tasks")) recountEvidences(rec);
    }

    // ---- behaviour beyond the generic store ----

    private void created(String coll, Map<String, Object> rec) {
        switch (coll) {
            case "tasks" -> initTask(rec);
            case "forms" -> countForm(rec);
            case "evidences" -> {
                // A seeded photo carries its image in base64; it is served as an uploaded one is.
                if (rec.remove("image_base64") instanceof String image) {
                    rec.put("url_authorization", keepFile(Base64.getDecoder().decode(image), "image/png", "photo.png"));
                }
                linkEvidence(rec);
            }
            case "taskstatus" -> applyStatus(rec);
            case "publictrips" -> refuseRepeatedTrip(rec);
            case "tasks/productrequirements" -> fillProduct(rec);
            case "tasks/capacities" -> fillCapacity(rec);
            case "tasks/attachments" -> {
                if (rec.remove("content") instanceof String text) {
                    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                    rec.put("url_authorization", keepFile(bytes, "text/plain", String.valueOf(rec.get("name"))));
                    rec.put("size", bytes.length);
                }
            }
            default -> { }
        }
    }

    /** A new task: no evidence yet, status from its assignee, its form linked, counters set. */
    private void initTask(Map<String, Object> task) {
        if (!(task.get("evidences") instanceof List)) task.put("evidences", new ArrayList<>());
        Object status = task.get("current_status");
        if (status == null || (Store.num(status) == 0 && Store.num(task.get("end_date")) == 0)) {
            task.put("current_status", task.get("user") != null ? 2L : 1L);
        }
        task.putIfAbsent("on_schedule", true);
        if (task.get("object_id") == null) task.put("object_id", String.valueOf(task.get("id")));
        Map<String, Object> form = task.get("form_id") == null ? null : store.find("forms", "", store.idOf(task.get("form_id")));
        if (form != null && task.get("form") == null) task.put("form", object("resource_uri", form.get("resource_uri")));
        form = task.get("form") == null ? null : store.find("forms", "", store.idOf(task.get("form")));
        if (form != null) listOf(form.get("items")).forEach(i -> asMap(i).put("task_resource_uri", task.get("resource_uri")));
        recountEvidences(task);
    }

    /** Checklist counts: an item is valid when ticked or given a value, invalid otherwise. */
    private void countForm(Map<String, Object> form) {
        List<Object> items = listOf(form.get("items"));
        long valid = 0;
        for (Object o : items) {
            Map<String, Object> item = asMap(o);
            if (Store.num(item.get("id")) == 0) item.put("id", store.nextId("formitems"));
            item.put("form", form.get("id"));
            if (Boolean.TRUE.equals(item.get("checked")) || item.get("value") != null) valid++;
        }
        form.put("items", items);
        form.put("valid_items", valid);
        form.put("invalid_items", items.size() - valid);
    }

    private Map<String, Object> taskOf(Object ref) {
        if (ref instanceof String s && s.contains("/api/")) return store.resolve(s);
        Long id = store.idOf(ref);
        return id == null ? null : store.find("tasks", "", id);
    }

    private void linkEvidence(Map<String, Object> evidence) {
        Map<String, Object> task = taskOf(evidence.get("task"));
        if (task == null) throw badField("task", "Invalid hyperlink - Object does not exist.");
        List<Object> uris = listOf(task.get("evidences"));
        uris.add(evidence.get("resource_uri"));
        task.put("evidences", uris);
        recountEvidences(task);
    }

    private void unlinkEvidence(Map<String, Object> evidence) {
        Map<String, Object> task = taskOf(evidence.get("task"));
        if (task == null) return;
        List<Object> uris = listOf(task.get("evidences"));
        uris.remove(evidence.get("resource_uri"));
        task.put("evidences", uris);
        recountEvidences(task);
    }

    /** left_<kind>_evidences = has_<kind>_evidences minus the linked evidences of that type (0-5). */
    private void recountEvidences(Map<String, Object> task) {
        long[] counts = new long[EVIDENCE_KINDS.length];
        for (Object uri : listOf(task.get("evidences"))) {
            Map<String, Object> evidence = store.resolve(String.valueOf(uri));
            int kind = evidence == null ? -1 : (int) Store.num(evidence.get("type"));
            if (kind >= 0 && kind < counts.length) counts[kind]++;
        }
        for (int i = 0; i < counts.length; i++) {
            long required = (long) Store.num(task.get("has_" + EVIDENCE_KINDS[i] + "_evidences"));
            task.put("left_" + EVIDENCE_KINDS[i] + "_evidences", Math.max(0, required - counts[i]));
        }
    }

    /** A trip of the same user and start as a stored one is refused, as the app expects. */
    private void refuseRepeatedTrip(Map<String, Object> trip) {
        for (Map<String, Object> other : store.records("publictrips", "")) {
            if (other != trip && Objects.equals(other.get("user"), trip.get("user"))
                    && Objects.equals(other.get("start_timestamp"), trip.get("start_timestamp"))) {
                throw new HttpError(400, detail("TRIP_EXISTS"));
            }
        }
    }

    private Map<String, Object> itemErrors(String coll, Map<String, Object> item) {
        try {
            if (coll.equals("taskstatus")) statusTask(item);
            return Map.of();
        } catch (HttpError e) {
            return asMap(e.body);
        }
    }

    /** The task a status names, once the status is found valid. */
    private Map<String, Object> statusTask(Map<String, Object> status) {
        Map<String, Object> task = taskOf(status.get("task"));
        if (task == null) throw badField("task", "Invalid hyperlink - Object does not exist.");
        long code = (long) Store.num(status.get("status"));
        if (code < 0 || code > 4) throw badField("status", "\"" + status.get("status") + "\" is not a valid choice.");
        return task;
    }

    /** A posted status (0 closed, 1 unassigned, 2 assigned, 3 in progress, 4 suspended) moves its task. */
    private void applyStatus(Map<String, Object> status) {
        Map<String, Object> task = statusTask(status);
        long code = (long) Store.num(status.get("status"));
        long when = (long) Store.num(status.get("timestamp"));
        if (when > 100_000_000_000L) when /= 1000; // offline uploads may carry milliseconds
        if (when <= 0) when = System.currentTimeMillis() / 1000;
        task.put("current_status", code);
        task.put("current_status_description", status.get("description"));
        if ((code == 3 || code == 0) && Store.num(task.get("start_date")) == 0) task.put("start_date", when);
        if (code == 0) {
            task.put("end_date", when);
            task.put("is_successfully_completed", Boolean.TRUE.equals(status.get("is_successfully_completed")));
        }
        if (code == 1) {
            task.put("user", null);
            task.put("is_accepted", false);
        }
    }

    /** A product row of a task is keyed by the product and shows the catalogue's name and unit. */
    private void fillProduct(Map<String, Object> row) {
        Object ref = row.get("product") != null ? row.get("product") : row.get("product_id");
        Map<String, Object> product = ref == null ? null : store.find("products", "", store.idOf(ref));
        if (product == null) throw badField("product", "Invalid pk - object does not exist.");
        row.put("product_id", product.get("product_id") != null ? product.get("product_id") : product.get("id"));
        row.putIfAbsent("name", product.get("name"));
        row.putIfAbsent("unit", product.get("unit"));
    }

    /**
     * A capacity row of a task, also posted as {capacity: uri, current_volume}, is shown by the
     * capacity's id with the catalogue's name and its volume.
     */
    private void fillCapacity(Map<String, Object> row) {
        Map<String, Object> capacity = store.find("capacities", "", store.idOf(row.get("capacity")));
        if (capacity == null) return;
        row.put("capacity", capacity.get("id"));
        row.putIfAbsent("capacity_name", capacity.get("name"));
        if (row.containsKey("current_volume")) row.put("volume", row.remove("current_volume"));
    }

    /** The team sent with a task replaces its task users; rows of users already on it keep their id. */
    private void replaceTaskUsers(Map<String, Object> task, List<?> users) {
        Object uri = task.get("resource_uri");
        List<Map<String, Object>> old = store.records("taskusers", "").stream()
                .filter(tu -> uri.equals(tu.get("task_resource_uri"))).toList();
        old.forEach(store::delete);
        for (Object o : users) {
            Map<String, Object> fields = new LinkedHashMap<>(asMap(o));
            fields.put("task_resource_uri", uri);
            fields.put("task_id", task.get("id"));
            Long userId = store.idOf(fields.get("user"));
            old.stream().filter(tu -> Objects.equals(store.idOf(tu.get("user")), userId)).findFirst()
                    .ifPresent(tu -> fields.put("id", tu.get("id")));
            store.create("taskusers", "", fields, true);
        }
        linkTaskUsers(task);
    }

    /** A task shows its task users (kept in their own collection) as its "users". */
    private void linkTaskUsers(Map<String, Object> task) {
        task.put("users", store.records("taskusers", "").stream().filter(tu -> task.get("resource_uri").equals(tu.get("task_resource_uri")))
                .map(tu -> (Object) object("resource_uri", tu.get("resource_uri"))).toList());
    }

    private void changePassword(Map<String, Object> user, Map<String, Object> fields) {
        Object current = fields.remove("current_password");
        Object wanted = fields.remove("password");
        if (wanted == null) return;
        if (!Objects.equals(current, user.get("password"))) throw badField("current_password", "Wrong password.");
        if (wanted.toString().isBlank()) throw badField("password", "This field may not be blank.");
        user.put("password", wanted.toString());
    }

    // ---- days and metrics ----

    private static long todayStart() {
        return LocalDate.now(ZoneOffset.UTC).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
    }

    /** Scheduled to start today, or ended today (UTC, as the app counts days). */
    private static boolean ofToday(Map<String, Object> task) {
        long start = todayStart();
        long end = start + 24 * 60 * 60 - 1;
        double scheduled = Store.num(task.get("scheduled_start_datetime"));
        double ended = Store.num(task.get("end_date"));
        return (scheduled >= start && scheduled <= end) || (ended >= start && ended <= end);
    }

    /** Still open and scheduled before today. */
    private static boolean openBefore(Map<String, Object> task) {
        return Store.num(task.get("current_status")) > 0 && Store.num(task.get("scheduled_start_datetime")) < todayStart();
    }

    /** Today's counters of one user's tasks, in the shape api/user/Metrics reads. */
    private Map<String, Object> metrics(long userId, boolean includePrevious) {
        long total = 0;
        long offSchedule = 0;
        long onSchedule = 0;
        long[] byStatus = new long[5];
        for (Map<String, Object> task : store.records("tasks", "")) {
            if (!Objects.equals(store.idOf(task.get("user")), userId)) continue;
            if (!ofToday(task) && !(includePrevious && openBefore(task))) continue;
            total++;
            int status = (int) Store.num(task.get("current_status"));
            if (status >= 0 && status < byStatus.length) byStatus[status]++;
            if (!Boolean.FALSE.equals(task.get("on_schedule"))) onSchedule++;
            else if (status > 0) offSchedule++;
        }
        return object("total_tasks", total, "completed_tasks", byStatus[0], "remaining_off_schedule_tasks", offSchedule,
                "productivity", total == 0 ? 0 : Math.round(100.0 * byStatus[0] / total), "inprog_tasks", byStatus[3],
                "suspended_tasks", byStatus[4], "assigned_tasks", byStatus[2], "unassigned_tasks", byStatus[1],
                "total_on_schedule_tasks", onSchedule);
    }
}
