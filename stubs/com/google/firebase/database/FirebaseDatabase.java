// Stand-in for Firebase Realtime Database (FirebaseDatabase): one in-process JSON tree per database URL, with value listeners.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        Object lastValue;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        return INSTANCES.computeIfAbsent(url, u -> new FirebaseDatabase());
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        // Values come back exactly as stored, so a map keyed "0", "1", "2" stays a map, whereas a
        // real snapshot may turn such integer keys into a list.
        return copy(node);
    }

    /** Writes a value (null removes it), then tells each listener whose value changed. */
    synchronized void write(List<String> path, Object value) {
        root = put(root, path, 0, normalize(value));
        for (Registration r : registrations) notifyIfChanged(r);
    }

    /**
     * No registration ever gets onCancelled here, since there is no server and no security rules;
     * the real database cancels a listener, for example on a permission error.
     */
    synchronized void addListener(List<String> path, ValueEventListener listener) {
        Registration r = new Registration(path, listener);
        registrations.add(r);
        r.lastValue = read(path);
        Object value = r.lastValue;
        post(() -> deliver(r, value));
    }

    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.path.equals(path));
    }

    private void notifyIfChanged(Registration r) {
        Object value = read(r.path);
        if (Objects.equals(value, r.lastValue)) return;
        r.lastValue = value;
        post(() -> deliver(r, value));
    }

    private void deliver(Registration r, Object value) {
        synchronized (this) {
            if (!registrations.contains(r)) return;
        }
        r.listener.onDataChange(new DataSnapshot(copy(value)));
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new HashMap<>();
        Object child = put(map.get(path.get(index)), path, index + 1, value);
        if (child == null) map.remove(path.get(index));
        else map.put(path.get(index), child);
        return map.isEmpty() ? null : map;
    }

    /**
     * Turns a written value into the tree's types: maps, lists, Long for whole numbers, Double,
     * Boolean, String; other objects by their fields. Nulls and empty maps or lists are not kept.
     */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Character || value instanceof Enum) return value.toString();
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = normalize(e.getValue());
                if (v != null) map.put(String.valueOf(e.getKey()), v);
            }
            return map.isEmpty() ? null : map;
        }
        // Arrays are accepted and stored as lists; the real class mapper rejects arrays and asks
        // for lists instead.
        if (value instanceof Collection || value.getClass().isArray()) {
            ArrayList<Object> list = new ArrayList<>();
            if (value instanceof Collection) for (Object o : (Collection<?>) value) list.add(normalize(o));
            else for (int i = 0; i < Array.getLength(value); i++) list.add(normalize(Array.get(value, i)));
            return list.isEmpty() ? null : list;
        }
        HashMap<String, Object> map = new HashMap<>();
        // Every non-static, non-transient, non-synthetic field is read, private ones included, and
        // getters are never called; the real mapper goes by public getters and public fields.
        for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()) || f.isSynthetic()) continue;
                try {
                    f.setAccessible(true);
                    Object v = normalize(f.get(value));
                    if (v != null) map.putIfAbsent(f.getName(), v);
                } catch (IllegalAccessException e) {
                    throw new DatabaseException("Cannot read field " + f.getName() + " of " + c.getName());
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static Object copy(Object node) {
        if (node instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) map.put((String) e.getKey(), copy(e.getValue()));
            return map;
        }
        if (node instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object o : (List<?>) node) list.add(copy(o));
            return list;
        }
        return node;
    }

    private static void post(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }
}
