// Stand-in for Cloud Firestore's client class FirebaseFirestore, part of a small working in-memory
// replacement of Cloud Firestore (server and client API together), used because the real client
// library is not available to this build and its server cannot be reached.
//
// Each FirebaseApp instance gets its own empty store, kept only in memory. Writes apply to the
// store at once (under one lock, so any thread may call in); their Tasks complete, and snapshot
// listeners are called, on the main thread, always through a posted message and never inside the
// call that caused them, as with the real client.
//
// Backend rule: the app relies on a server-side function that it never performs itself. When a
// document is created under chats/{id}/messages (by add(), or by set() on a new document) and the
// document chats/{id} exists, that chat's "last_message" becomes the map {message, image_url,
// date} taken from the new message (values as stored) and the chat's "date" becomes the message's
// date. This store applies that rule as part of the same write, so the chat's listeners see it.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** The store of one FirebaseApp, and the entry point of the API. */
public class FirebaseFirestore {
    /** FirebaseApps (by identity, weakly held) and their stores, at the same positions. */
    private static final List<WeakReference<FirebaseApp>> APPS = new ArrayList<>();
    private static final List<FirebaseFirestore> STORES = new ArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /** Returned by lookup for a field that is absent (a stored null is a value). */
    static final Object MISSING = new Object();

    private final Object lock = new Object();
    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final List<Watch> watches = new ArrayList<>();
    private volatile boolean online = true;

    private FirebaseFirestore() {
    }

    /** The store of FirebaseApp.getInstance(); a new app instance starts with an empty store. */
    public static FirebaseFirestore getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        synchronized (APPS) {
            for (int i = APPS.size() - 1; i >= 0; i--) {
                FirebaseApp known = APPS.get(i).get();
                if (known == app) return STORES.get(i);
                if (known == null) {
                    APPS.remove(i);
                    STORES.remove(i);
                }
            }
            FirebaseFirestore store = new FirebaseFirestore();
            APPS.add(new WeakReference<>(app));
            STORES.add(store);
            return store;
        }
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /**
     * Takes the client offline. This store keeps no offline cache, so until enableNetwork() every
     * get() fails with UNAVAILABLE, as one that has to reach the server does; writes and snapshot
     * listeners go on with the local data, as the real client's pending writes do.
     */
    public Task<Void> disableNetwork() {
        online = false;
        return completed(null, null);
    }

    public Task<Void> enableNetwork() {
        online = true;
        return completed(null, null);
    }

    // ---- store ----

    /** Writes a whole document; the Task gives result. */
    <T> Task<T> set(String path, Map<String, Object> data, T result) {
        synchronized (lock) {
            boolean created = !documents.containsKey(path);
            documents.put(path, data);
            String[] parts = path.split("/");
            String chatPath = parts.length == 4 ? parts[0] + "/" + parts[1] : null;
            if (created && chatPath != null && parts[0].equals("chats") && parts[2].equals("messages")
                    && documents.containsKey(chatPath)) {
                Map<String, Object> lastMessage = new HashMap<>();
                lastMessage.put("message", data.get("message"));
                lastMessage.put("image_url", data.get("image_url"));
                lastMessage.put("date", data.get("date"));
                Map<String, Object> chat = copyMap(documents.get(chatPath));
                chat.put("last_message", lastMessage);
                chat.put("date", data.get("date"));
                documents.put(chatPath, chat);
            }
            changed();
        }
        return completed(result, null);
    }

    /** Sets fields given by (dotted) paths; fails when the document does not exist. */
    Task<Void> update(String path, Map<String, Object> fields) {
        synchronized (lock) {
            Map<String, Object> old = documents.get(path);
            if (old == null) {
                return completed(null, new FirebaseFirestoreException(
                        "NOT_FOUND: No document to update: " + path));
            }
            Map<String, Object> data = copyMap(old);
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                String[] keys = e.getKey().split("\\.");
                Map<String, Object> parent = data;
                for (int i = 0; i < keys.length - 1; i++) {
                    Object child = parent.get(keys[i]);
                    if (!(child instanceof Map)) parent.put(keys[i], child = new HashMap<String, Object>());
                    @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) child;
                    parent = map;
                }
                String key = keys[keys.length - 1];
                Object value = e.getValue();
                parent.put(key, value instanceof FieldValue
                        ? ((FieldValue) value).apply(parent.get(key)) : encode(value));
            }
            documents.put(path, data);
            changed();
        }
        return completed(null, null);
    }

    Task<DocumentSnapshot> read(DocumentReference ref) {
        if (!online) return completed(null, offline());
        synchronized (lock) {
            return completed(new DocumentSnapshot(ref, documents.get(ref.path)), null);
        }
    }

    Task<QuerySnapshot> read(Query query) {
        if (!online) return completed(null, offline());
        synchronized (lock) {
            List<QueryDocumentSnapshot> result = query.run(documents);
            return completed(new QuerySnapshot(result, diff(query, null, result)), null);
        }
    }

    /** A snapshot listener on a document (query == null) or on a query. */
    private final class Watch implements ListenerRegistration {
        final DocumentReference document;
        final Query query;
        final EventListener<Object> listener;
        Object last; // the last delivered data, or list of QueryDocumentSnapshot
        volatile boolean active = true;

        @SuppressWarnings("unchecked")
        Watch(DocumentReference document, Query query, EventListener<?> listener) {
            this.document = document;
            this.query = query;
            this.listener = (EventListener<Object>) listener;
        }

        /** Delivers a snapshot if the watched result differs from the last one (or first is set). */
        @SuppressWarnings("unchecked")
        void refresh(boolean first) {
            Object snapshot;
            if (query == null) {
                Map<String, Object> data = documents.get(document.path);
                if (!first && Objects.equals(data, last)) return;
                last = data;
                snapshot = new DocumentSnapshot(document, data);
            } else {
                List<QueryDocumentSnapshot> result = query.run(documents);
                if (!first && result.equals(last)) return;
                snapshot = new QuerySnapshot(result, diff(query, (List<QueryDocumentSnapshot>) last, result));
                last = result;
            }
            post(() -> {
                if (active) listener.onEvent(snapshot, null);
            });
        }

        @Override
        public void remove() {
            active = false;
            synchronized (lock) {
                watches.remove(this);
            }
        }
    }

    ListenerRegistration listen(DocumentReference document, Query query, EventListener<?> listener) {
        synchronized (lock) {
            Watch watch = new Watch(document, query, listener);
            watches.add(watch);
            watch.refresh(true);
            return watch;
        }
    }

    /** Called under the lock after every write. */
    private void changed() {
        for (Watch watch : new ArrayList<>(watches)) watch.refresh(false);
    }

    /**
     * The changes from old (null: none before) to result. REMOVED come first, then each document
     * of the result that is new or whose data changed, in result order, moved to its sorted place
     * in the working list; each index is taken on the working list as it is at that change.
     */
    private static List<DocumentChange> diff(Query query, List<QueryDocumentSnapshot> old,
                                             List<QueryDocumentSnapshot> result) {
        List<DocumentChange> changes = new ArrayList<>();
        List<QueryDocumentSnapshot> work = old == null ? new ArrayList<>() : new ArrayList<>(old);
        List<String> resultIds = new ArrayList<>();
        for (QueryDocumentSnapshot doc : result) resultIds.add(doc.getId());
        for (int i = 0; i < work.size(); ) {
            if (resultIds.contains(work.get(i).getId())) {
                i++;
            } else {
                changes.add(new DocumentChange(DocumentChange.Type.REMOVED, work.remove(i), i, -1));
            }
        }
        for (QueryDocumentSnapshot doc : result) {
            int oldIndex = -1;
            for (int i = 0; i < work.size() && oldIndex < 0; i++) {
                if (work.get(i).getId().equals(doc.getId())) oldIndex = i;
            }
            if (oldIndex >= 0 && work.get(oldIndex).equals(doc)) continue;
            if (oldIndex >= 0) work.remove(oldIndex);
            int newIndex = 0;
            while (newIndex < work.size() && query.compare(work.get(newIndex), doc) < 0) newIndex++;
            work.add(newIndex, doc);
            changes.add(new DocumentChange(oldIndex < 0 ? DocumentChange.Type.ADDED
                    : DocumentChange.Type.MODIFIED, doc, oldIndex, newIndex));
        }
        return changes;
    }

    // ---- main-thread delivery ----

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A Task that completes with result (or fails with error) in a posted message. */
    private static <T> Task<T> completed(T result, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> {
            if (error == null) source.setResult(result);
            else source.setException(error);
        });
        return source.getTask();
    }

    private static FirebaseFirestoreException offline() {
        return new FirebaseFirestoreException("UNAVAILABLE: Failed to get document because the client is offline.");
    }

    static String newId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        return id.toString();
    }

    // ---- values ----

    /**
     * The stored form of a value: null, String, Boolean, Long (any integral Number), Double,
     * Timestamp (also from a Date), DocumentReference, and HashMap/ArrayList of these.
     */
    static Object encode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double || value instanceof Timestamp
                || value instanceof DocumentReference) return value;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Date) return new Timestamp((Date) value);
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) list.add(encode(element));
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String)) throw new IllegalArgumentException("Map keys must be strings");
                map.put((String) e.getKey(), encode(e.getValue()));
            }
            return map;
        }
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    /** The stored fields of a Map, or of a bean's public getters (unstorable values are left out). */
    static Map<String, Object> encodeDocument(Object data) {
        if (data instanceof Map) {
            Map<String, Object> fields = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                Object value = e.getValue();
                fields.put((String) e.getKey(), value instanceof FieldValue
                        ? ((FieldValue) value).apply(null) : encode(value));
            }
            return fields;
        }
        Map<String, Object> fields = new HashMap<>();
        for (Method m : data.getClass().getMethods()) {
            String name = m.getName();
            boolean getter = name.startsWith("get") && name.length() > 3;
            boolean is = name.startsWith("is") && name.length() > 2
                    && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class);
            if ((!getter && !is) || m.getParameterCount() != 0 || m.getReturnType() == void.class
                    || Modifier.isStatic(m.getModifiers()) || m.isBridge() || name.equals("getClass")) continue;
            String field = property(name.substring(getter ? 3 : 2));
            if (excluded(data.getClass(), m, field)) continue;
            try {
                fields.put(field, encode(m.invoke(data)));
            } catch (IllegalArgumentException unstorable) {
                // not a storable value: left out
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException("Could not read " + name + " of " + data.getClass().getName(), e);
            }
        }
        return fields;
    }

    /** A bean made with the public no-arg constructor, given the data through its setters. */
    static <T> T decodeBean(Map<String, Object> data, Class<T> type) {
        try {
            Constructor<T> constructor = type.getConstructor();
            T bean = constructor.newInstance();
            for (Method m : type.getMethods()) {
                String name = m.getName();
                if (!name.startsWith("set") || name.length() <= 3 || m.getParameterCount() != 1
                        || Modifier.isStatic(m.getModifiers()) || m.isBridge()) continue;
                String field = property(name.substring(3));
                if (!data.containsKey(field) || excluded(type, m, field)) continue;
                Class<?> target = m.getParameterTypes()[0];
                Object value = convert(copy(data.get(field)), target);
                if (value != null || !target.isPrimitive()) m.invoke(bean, value);
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not map a document onto " + type.getName(), e);
        }
    }

    private static Object convert(Object value, Class<?> target) {
        if (value instanceof Number) {
            Number n = (Number) value;
            if (target == int.class || target == Integer.class) return n.intValue();
            if (target == long.class || target == Long.class) return n.longValue();
            if (target == double.class || target == Double.class) return n.doubleValue();
            if (target == float.class || target == Float.class) return n.floatValue();
            if (target == short.class || target == Short.class) return n.shortValue();
        }
        if (value instanceof Timestamp && target == Date.class) return ((Timestamp) value).toDate();
        if (value == null || target.isInstance(value) || (target == boolean.class && value instanceof Boolean)) {
            return value;
        }
        throw new IllegalArgumentException("Cannot give a " + value.getClass().getName() + " to " + target.getName());
    }

    /** "Last_message" -> "last_message", "Online" -> "online". */
    private static String property(String suffix) {
        return Character.toLowerCase(suffix.charAt(0)) + suffix.substring(1);
    }

    /** Whether the method, or a field of that property's name, carries @Exclude. */
    private static boolean excluded(Class<?> type, Method method, String field) {
        if (method.isAnnotationPresent(Exclude.class)) return true;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                if (c.getDeclaredField(field).isAnnotationPresent(Exclude.class)) return true;
            } catch (NoSuchFieldException ignored) {
                // next class up
            }
        }
        return false;
    }

    /** A deep copy of a stored value (maps and lists are copied, the rest is immutable). */
    static Object copy(Object value) {
        if (value instanceof Map) {
            @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) value;
            return copyMap(map);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) list.add(copy(element));
            return list;
        }
        return value;
    }

    static Map<String, Object> copyMap(Map<String, Object> map) {
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) copy.put(e.getKey(), copy(e.getValue()));
        return copy;
    }

    /** The value at a dotted field path of the data, or MISSING. */
    static Object lookup(Map<String, Object> data, String field) {
        Object value = data;
        for (String key : field.split("\\.")) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(key)) return MISSING;
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    /**
     * Firestore's value order: missing, null, booleans, numbers, timestamps, strings, references,
     * arrays, maps; within a type by value.
     */
    static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || a == null || a == MISSING) return c;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) {
            if (a instanceof Long && b instanceof Long) return ((Long) a).compareTo((Long) b);
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof DocumentReference) {
            return ((DocumentReference) a).path.compareTo(((DocumentReference) b).path);
        }
        if (a instanceof List) {
            List<?> x = (List<?>) a, y = (List<?>) b;
            for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
                c = compareValues(x.get(i), y.get(i));
                if (c != 0) return c;
            }
            return Integer.compare(x.size(), y.size());
        }
        List<Map.Entry<?, ?>> x = new ArrayList<>(new TreeMap<>((Map<?, ?>) a).entrySet());
        List<Map.Entry<?, ?>> y = new ArrayList<>(new TreeMap<>((Map<?, ?>) b).entrySet());
        for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
            c = ((String) x.get(i).getKey()).compareTo((String) y.get(i).getKey());
            if (c == 0) c = compareValues(x.get(i).getValue(), y.get(i).getValue());
            if (c != 0) return c;
        }
        return Integer.compare(x.size(), y.size());
    }

    private static int rank(Object v) {
        if (v == MISSING) return 0;
        if (v == null) return 1;
        if (v instanceof Boolean) return 2;
        if (v instanceof Number) return 3;
        if (v instanceof Timestamp) return 4;
        if (v instanceof String) return 5;
        if (v instanceof DocumentReference) return 6;
        if (v instanceof List) return 7;
        return 8;
    }
}
