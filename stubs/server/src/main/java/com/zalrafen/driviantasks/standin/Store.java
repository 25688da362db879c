package com.zalrafen.driviantasks.standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-memory JSON records of the stand-in server, grouped in collections addressed the way the
 * REST paths address them: "tasks" holds /api/tasks/{id}/, "tasks/materials" holds
 * /api/tasks/{taskId}/materials/{id}/ (each record knows its parent path). Collection names are
 * kept as lowercase letters only, so /vehicle-expenses/ and /vehicleexpenses/ are one collection.
 * An embedded object carrying the resource_uri of a stored record is a reference: it is shown as
 * that record's current state.
 */
final class Store {

    private static final Set<String> NOT_FILTERS =
            Set.of("page", "page_size", "limit", "offset", "ordering", "fields", "search", "format");
    private static final Pattern TODAY = Pattern.compile("TODAY([+-]\\d+)?(?: (\\d{1,2}):(\\d{2}))?");
    private static final int DEFAULT_PAGE_SIZE = 20;

    final String apiBase;
    private final Map<String, List<Map<String, Object>>> collections = new LinkedHashMap<>();
    private final Map<String, Long> lastIds = new HashMap<>();
    /** Sub-collections holding one row per referenced thing take their id from that field. */
    private final Map<String, String> keyFields;
    /** Called for every new record once it is kept; if it throws, the record is dropped again. */
    BiConsumer<String, Map<String, Object>> onCreate = (coll, rec) -> { };

    Store(String apiBase, Map<String, String> keyFields) {
        this.apiBase = apiBase;
        this.keyFields = keyFields;
    }

    /** A path below /api/, e.g. tasks/3/materials/5: collection, parent path and id. */
    record Target(String coll, String parent, String id, String listPath) {
        static Target parse(String path) {
            String[] segs = path.replaceAll("^/+|/+$", "").split("/+");
            if (segs.length == 0 || segs[0].isEmpty()) return null;
            List<String> names = new ArrayList<>();
            StringBuilder parent = new StringBuilder();
            for (int i = 0; i < segs.length; i += 2) {
                String name = canon(segs[i]);
                names.add(name);
                if (i + 2 < segs.length) {
                    parent.append(parent.length() > 0 ? "/" : "").append(name).append('/').append(segs[i + 1]);
                }
            }
            String id = segs.length % 2 == 0 ? segs[segs.length - 1] : null;
            String listPath = String.join("/", Arrays.copyOf(segs, segs.length - (id == null ? 0 : 1)));
            return new Target(String.join("/", names), parent.toString(), id, listPath);
        }
    }

    static String canon(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
    }

    boolean exists(String coll) {
        return collections.containsKey(coll);
    }

    List<Map<String, Object>> records(String coll, String parent) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : collections.getOrDefault(coll, List.of())) {
            if (parent == null || parent.equals(r.get("_parent"))) out.add(r);
        }
        return out;
    }

    Map<String, Object> find(String coll, String parent, Object id) {
        for (Map<String, Object> r : records(coll, parent)) {
            if (String.valueOf(r.get("id")).equals(String.valueOf(id))) return r;
        }
        return null;
    }

    Map<String, Object> find(Target t) {
        return t == null || t.id() == null ? null : find(t.coll(), t.parent(), t.id());
    }

    /** The record a resource_uri (absolute, or a path after /api/) points at, or null. */
    Map<String, Object> resolve(String uri) {
        if (uri == null) return null;
        int at = uri.indexOf("/api/");
        return find(Target.parse(at >= 0 ? uri.substring(at + 5) : uri));
    }

    /** Whether the parent path of a nested collection names an existing record. */
    boolean parentExists(String parent) {
        return parent.isEmpty() || resolve(parent) != null;
    }

    long nextId(String counter) {
        long id = lastIds.getOrDefault(counter, 0L) + 1;
        lastIds.put(counter, id);
        return id;
    }

    /**
     * Adds a record. Its id is kept when keepId is set (seeding), taken from the key field for
     * keyed sub-collections (a second post for the same key updates that row), or assigned.
     */
    Map<String, Object> create(String coll, String parent, Map<String, ?> body, boolean keepId) {
        String keyField = keyFields.get(coll);
        Object key = keyField == null ? null : body.get(keyField);
        Object id = keepId && num(body.get("id")) != 0 ? body.get("id") : null;
        if (id == null && key != null && num(key) != 0) id = (long) num(key);
        if (id != null) {
            Map<String, Object> existing = find(coll, parent, id);
            if (existing != null) {
                merge(existing, body);
                return existing;
            }
            lastIds.merge(coll, (long) num(id), Math::max);
        } else {
            id = nextId(coll);
        }
        Map<String, Object> rec = new LinkedHashMap<>();
        rec.put("id", id instanceof Number n ? n.longValue() : id);
        body.forEach((k, v) -> { if (!k.equals("id") && !k.equals("resource_uri")) rec.put(k, v); });
        String last = coll.substring(coll.lastIndexOf('/') + 1);
        rec.put("resource_uri", apiBase + (parent.isEmpty() ? "" : parent + "/") + last + "/" + rec.get("id") + "/");
        rec.put("_parent", parent);
        rec.put("_coll", coll);
        collections.computeIfAbsent(coll, c -> new ArrayList<>()).add(rec);
        try {
            onCreate.accept(coll, rec);
        } catch (RuntimeException e) {
            delete(rec);
            throw e;
        }
        return rec;
    }

    /** PATCH semantics: given keys replace stored ones; text sent for a number or flag is converted. */
    void merge(Map<String, Object> rec, Map<String, ?> patch) {
        patch.forEach((k, v) -> {
            if (k.equals("id") || k.equals("resource_uri") || k.startsWith("_")) return;
            rec.put(k, coerce(rec.get(k), v));
        });
    }

    private static Object coerce(Object old, Object value) {
        if (!(value instanceof String s)) return value;
        if (old instanceof Boolean && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) {
            return Boolean.parseBoolean(s.toLowerCase(Locale.ROOT));
        }
        if (old instanceof Number) {
            try {
                return s.matches("-?\\d+") ? (Object) Long.parseLong(s) : (Object) Double.parseDouble(s);
            } catch (NumberFormatException e) {
                return s;
            }
        }
        return s;
    }

    boolean delete(Map<String, Object> rec) {
        return collections.getOrDefault((String) rec.get("_coll"), new ArrayList<>()).remove(rec);
    }

    /** The public copy of a value: internal keys and passwords dropped, references resolved. */
    Object render(Object value) {
        return render(value, 0, true);
    }

    private Object render(Object value, int depth, boolean self) {
        if (value instanceof Map<?, ?> m) {
            if (!self && depth < 4 && m.get("resource_uri") instanceof String uri) {
                Map<String, Object> target = resolve(uri);
                if (target != null && target != m) return render(target, depth + 1, true);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, v) -> {
                String key = String.valueOf(k);
                if (!key.startsWith("_") && !key.equals("password")) out.put(key, render(v, depth, false));
            });
            return out;
        }
        if (value instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            for (Object o : l) out.add(render(o, depth, false));
            return out;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> renderAll(List<Map<String, Object>> recs) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : recs) out.add((Map<String, Object>) render(r));
        return out;
    }

    /** The numeric id an embedded object, a resource_uri or a number stands for, or null. */
    Long idOf(Object v) {
        if (v instanceof Map<?, ?> m) {
            if (m.get("id") != null) return (long) num(m.get("id"));
            return m.get("resource_uri") instanceof String uri ? idOf(resolve(uri)) : null;
        }
        if (v instanceof Number n) return n.longValue();
        if (v instanceof String s) {
            Matcher m = Pattern.compile("(\\d+)/?$").matcher(s);
            return m.find() ? Long.parseLong(m.group(1)) : null;
        }
        return null;
    }

    // ---- lists: filter, search, order, page ----

    /**
     * The list envelope {count, next, previous, results}. Query keys naming a field filter on it
     * (comma lists match any; True/False match flags); key_id matches the id of an embedded
     * object or URI; key__neq excludes; min_key/max_key bound numbers or dates; has_key tests
     * presence. Other keys are left to the caller's filter (extra) or ignored.
     */
    Map<String, Object> page(List<Map<String, Object>> rows, Map<String, String> q, String listPath,
                             Predicate<Map<String, Object>> extra) {
        List<Map<String, Object>> hits = new ArrayList<>();
        String search = q.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        for (Map<String, Object> r : rows) {
            boolean ok = extra.test(r) && (search.isEmpty() || searchHit(r, search));
            for (Map.Entry<String, String> e : q.entrySet()) {
                ok = ok && (NOT_FILTERS.contains(e.getKey()) || e.getValue().isEmpty() || matches(r, e.getKey(), e.getValue()));
            }
            if (ok) hits.add(r);
        }
        String ordering = q.getOrDefault("ordering", "");
        if (!ordering.isEmpty()) hits.sort(comparator(ordering));

        boolean offsetStyle = q.containsKey("limit");
        int size = Math.max(1, intParam(q, offsetStyle ? "limit" : "page_size", DEFAULT_PAGE_SIZE));
        int start = offsetStyle ? intParam(q, "offset", 0) : (Math.max(1, intParam(q, "page", 1)) - 1) * size;
        List<Map<String, Object>> results = new ArrayList<>();
        for (int i = start; i < Math.min(hits.size(), start + size); i++) results.add(project(hits.get(i), q.get("fields")));

        Map<String, Object> env = new LinkedHashMap<>();
        env.put("count", hits.size());
        env.put("next", start + size < hits.size() ? link(q, listPath, offsetStyle, start + size, size) : null);
        env.put("previous", start > 0 ? link(q, listPath, offsetStyle, Math.max(0, start - size), size) : null);
        env.put("results", results);
        return env;
    }

    /** Keeps only the fields named in a "fields" parameter, when there is one. */
    static Map<String, Object> project(Map<String, Object> r, String fields) {
        if (fields == null || fields.isEmpty()) return r;
        Map<String, Object> out = new LinkedHashMap<>();
        for (String f : fields.split(",")) if (r.containsKey(f.trim())) out.put(f.trim(), r.get(f.trim()));
        return out;
    }

    /** Page link: same query, new page or offset, on the list's own path. */
    private String link(Map<String, String> q, String listPath, boolean offsetStyle, int start, int size) {
        Map<String, String> p = new LinkedHashMap<>(q);
        if (offsetStyle) p.put("offset", String.valueOf(start));
        else p.put("page", String.valueOf(start / size + 1));
        StringBuilder sb = new StringBuilder(apiBase).append(listPath).append("/?");
        p.forEach((k, v) -> sb.append(sb.charAt(sb.length() - 1) == '?' ? "" : "&")
                .append(URLEncoder.encode(k, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return sb.toString();
    }

    private boolean matches(Map<String, Object> r, String key, String value) {
        if (key.endsWith("__neq")) {
            return !anyEquals(r.get(key.substring(0, key.length() - 5)), value);
        }
        if ((key.startsWith("min_") || key.startsWith("max_")) && r.containsKey(key.substring(4))) {
            Double field = toNumber(r.get(key.substring(4)));
            Double bound = toNumber(value);
            if (field == null || bound == null) return false;
            return key.startsWith("min_") ? field >= bound : field <= bound;
        }
        if (r.containsKey(key)) return anyEquals(r.get(key), value);
        if (key.endsWith("_id") && r.containsKey(key.substring(0, key.length() - 3))) {
            Long id = idOf(r.get(key.substring(0, key.length() - 3)));
            return id != null && anyEquals(id, value);
        }
        if (key.startsWith("has_") && r.containsKey(key.substring(4))) {
            Object f = r.get(key.substring(4));
            boolean present = f != null && !"".equals(f);
            return present == value.equalsIgnoreCase("true");
        }
        return true;
    }

    private boolean anyEquals(Object field, String values) {
        for (String v : values.split(",")) if (same(field, v.trim())) return true;
        return false;
    }

    private boolean same(Object field, String v) {
        if (field == null) return v.equalsIgnoreCase("null") || v.equalsIgnoreCase("none");
        if (field instanceof Boolean b) return v.equalsIgnoreCase(b.toString());
        if (field instanceof Number n) {
            Double d = toNumber(v);
            return d != null && d == n.doubleValue();
        }
        if (field instanceof Map<?, ?>) return Objects.equals(String.valueOf(idOf(field)), v);
        return field.toString().equals(v);
    }

    /** Text search: a record's own text fields (not links), the name of embedded objects, or its id. */
    private static boolean searchHit(Map<String, Object> r, String term) {
        if (String.valueOf(r.get("id")).equals(term)) return true;
        for (Object v : r.values()) {
            Object text = v instanceof Map<?, ?> m ? m.get("name") : v;
            if (text instanceof String s && !s.startsWith("http") && s.toLowerCase(Locale.ROOT).contains(term)) return true;
        }
        return false;
    }

    private static Comparator<Map<String, Object>> comparator(String ordering) {
        Comparator<Map<String, Object>> cmp = (a, b) -> 0;
        for (String raw : ordering.split(",")) {
            String key = raw.trim().replaceFirst("^-", "");
            Comparator<Map<String, Object>> one = (a, b) -> compareValues(a.get(key), b.get(key));
            cmp = cmp.thenComparing(raw.trim().startsWith("-") ? one.reversed() : one);
        }
        return cmp;
    }

    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number x && b instanceof Number y) return Double.compare(x.doubleValue(), y.doubleValue());
        return a.toString().compareToIgnoreCase(b.toString());
    }

    private static int intParam(Map<String, String> q, String key, int fallback) {
        try {
            return Integer.parseInt(q.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static double num(Object v) {
        Double d = toNumber(v);
        return d == null ? 0 : d;
    }

    /** A number from a number, numeric text, or a UTC date "yyyy-MM-dd[ HH:mm[:ss]]" (epoch seconds). */
    static Double toNumber(Object v) {
        if (v instanceof Number n) return n.doubleValue();
        if (!(v instanceof String s) || s.isBlank()) return null;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException ignored) {
            // not a plain number, try a date
        }
        String t = s.trim().replace('T', ' ');
        try {
            if (t.length() == 10) return (double) LocalDate.parse(t).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
            String pattern = t.length() == 16 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss";
            return (double) LocalDateTime.parse(t.substring(0, Math.min(t.length(), 19)), DateTimeFormatter.ofPattern(pattern))
                    .toEpochSecond(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- seed ----

    /**
     * Loads the seed: collection name -> list of records. A key starting with "/" in a record is
     * a sub-collection ("/materials" under a task). Text values "TODAY", "TODAY+1" give a UTC date
     * yyyy-MM-dd; "TODAY 09:30", "TODAY-1 18:00" give epoch seconds; "@users/1" gives the
     * absolute resource_uri of that path.
     */
    @SuppressWarnings("unchecked")
    void load(Map<String, Object> seed) {
        seed.forEach((name, list) -> {
            collections.computeIfAbsent(canon(name), c -> new ArrayList<>());
            for (Object rec : (List<Object>) list) loadRecord(canon(name), "", (Map<String, Object>) rec);
        });
    }

    @SuppressWarnings("unchecked")
    private void loadRecord(String coll, String parent, Map<String, Object> raw) {
        Map<String, Object> body = new LinkedHashMap<>();
        Map<String, List<Object>> subs = new LinkedHashMap<>();
        raw.forEach((k, v) -> {
            if (k.startsWith("/")) subs.put(canon(k), (List<Object>) v);
            else body.put(k, expand(v));
        });
        Map<String, Object> rec = create(coll, parent, body, true);
        String path = (parent.isEmpty() ? "" : parent + "/") + coll.substring(coll.lastIndexOf('/') + 1) + "/" + rec.get("id");
        subs.forEach((name, list) -> {
            collections.computeIfAbsent(coll + "/" + name, c -> new ArrayList<>());
            for (Object o : list) loadRecord(coll + "/" + name, path, (Map<String, Object>) o);
        });
    }

    private Object expand(Object v) {
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, x) -> out.put(String.valueOf(k), expand(x)));
            return out;
        }
        if (v instanceof List<?> l) return new ArrayList<>(l.stream().map(this::expand).toList());
        if (!(v instanceof String s)) return v;
        Matcher m = TODAY.matcher(s);
        if (m.matches()) {
            LocalDate day = LocalDate.now(ZoneOffset.UTC).plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
            if (m.group(2) == null) return day.toString();
            LocalTime time = LocalTime.of(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            return day.atTime(time).toEpochSecond(ZoneOffset.UTC);
        }
        if (s.startsWith("@")) return apiBase + s.substring(1).replaceAll("/?$", "/");
        return s;
    }
}
