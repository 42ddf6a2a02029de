// Stand-in for Firebase Realtime Database's FirebaseDatabase: a small in-memory working replacement, see README.
// Holds the one tree of values (seeded from seed.json beside this file) and the attached listeners.
// Callbacks are posted to the main looper, so they run after the calling method has returned.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private static Object instanceOwner;

    /** Maps in the tree are never changed once built: a write copies the maps along its path. */
    private Object root;
    private final List<Listener> listeners = new ArrayList<>();
    private boolean closed;

    private FirebaseDatabase() {
        root = Values.normalize(readSeed());
    }

    /** One tree per running Application: a new app process (or a new Robolectric test) starts from the seed. */
    public static synchronized FirebaseDatabase getInstance() {
        Object owner = ActivityThread.currentApplication();
        if (instance == null || (owner != null && owner != instanceOwner)) {
            // Unlike the real getInstance, which keeps one instance for the default app for the
            // whole process, a new Application starts a fresh tree from the seed. Marking the old
            // instance closed and clearing its listeners makes the callbacks it already posted
            // return without running.
            if (instance != null) {
                synchronized (instance) {
                    instance.closed = true;
                    instance.listeners.clear();
                }
            }
            instance = new FirebaseDatabase();
            instanceOwner = owner;
        }
        return instance;
    }


    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, join("", path));
    }

    static String join(String base, String path) {
        StringBuilder out = new StringBuilder(base);
        for (String seg : path.split("/")) {
            if (!seg.isEmpty()) {
                out.append(out.length() == 0 ? "" : "/").append(seg);
            }
        }
        return out.toString();
    }

    private static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    /** Writes each value at base/key (a key may be a path; "" is base itself), then tells the listeners. */
    synchronized void write(String base, Map<String, Object> values) {
        List<String> touched = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String p = join(base, e.getKey());
            root = put(root, p.isEmpty() ? new String[0] : p.split("/"), 0, Values.normalize(e.getValue()));
            touched.add(p);
        }
        for (Listener l : new ArrayList<>(listeners)) {
            for (String p : touched) {
                if (related(l.query.path, p)) {
                    refresh(l, false);
                    break;
                }
            }
        }
    }

    private static Object put(Object node, String[] segs, int i, Object value) {
        if (i == segs.length) {
            return value;
        }
        Map<String, Object> copy = new HashMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                copy.put((String) e.getKey(), e.getValue());
            }
        }
        Object child = put(copy.get(segs[i]), segs, i + 1, value);
        if (child == null) {
            copy.remove(segs[i]);
        } else {
            copy.put(segs[i], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    synchronized void attach(Query query, ValueEventListener value, ChildEventListener child) {
        Listener l = new Listener(query, value, child);
        listeners.add(l);
        refresh(l, true);
    }

    synchronized void detach(Object listener) {
        for (Listener l : new ArrayList<>(listeners)) {
            if (l.value == listener || l.child == listener) {
                l.active = false;
                listeners.remove(l);
            }
        }
    }

    synchronized void once(Query query, ValueEventListener listener) {
        DataSnapshot s = query.snapshot(Values.at(root, query.path));
        List<Runnable> events = new ArrayList<>();
        events.add(() -> listener.onDataChange(s));
        post(null, events);
    }

    /** Compares what the listener sees now with what it saw last, and posts the differences. */
    private void refresh(Listener l, boolean first) {
        Object node = Values.at(root, l.query.path);
        List<Runnable> events = new ArrayList<>();
        if (l.value != null) {
            DataSnapshot s = l.query.snapshot(node);
            if (first || !Objects.equals(s.value, l.lastValue)) {
                l.lastValue = s.value;
                events.add(() -> l.value.onDataChange(s));
            }
        } else {
            LinkedHashMap<String, Object> now = l.query.view(node);
            Map<String, Object> was = l.lastChildren;
            Map<String, String> wasBefore = previousAmong(was, now);
            Map<String, String> nowBefore = previousAmong(now, was);
            List<Runnable> added = new ArrayList<>();
            List<Runnable> moved = new ArrayList<>();
            List<Runnable> changed = new ArrayList<>();
            for (Map.Entry<String, Object> e : was.entrySet()) {
                if (!now.containsKey(e.getKey())) {
                    DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue(), null);
                    events.add(() -> l.child.onChildRemoved(s));
                }
            }
            String prev = null;
            for (Map.Entry<String, Object> e : now.entrySet()) {
                String k = e.getKey();
                String p = prev;
                DataSnapshot s = new DataSnapshot(k, e.getValue(), null);
                if (!was.containsKey(k)) {
                    added.add(() -> l.child.onChildAdded(s, p));
                } else if (!Objects.equals(was.get(k), e.getValue())) {
                    if (!Objects.equals(wasBefore.get(k), nowBefore.get(k))) {
                        moved.add(() -> l.child.onChildMoved(s, p));
                    }
                    changed.add(() -> l.child.onChildChanged(s, p));
                }
                prev = k;
            }
            events.addAll(added);
            events.addAll(moved);
            events.addAll(changed);
            l.lastChildren = now;
        }
        if (!events.isEmpty()) {
            post(l, events);
        }
    }

    /** For each key of order that other also has: the key before it among those keys. */
    private static Map<String, String> previousAmong(Map<String, Object> order, Map<String, Object> other) {
        Map<String, String> out = new HashMap<>();
        String prev = null;
        for (String k : order.keySet()) {
            if (other.containsKey(k)) {
                out.put(k, prev);
                prev = k;
            }
        }
        return out;
    }

    private void post(Listener l, List<Runnable> events) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Runnable r : events) {
                synchronized (this) {
                    if (closed || l != null && !l.active) {
                        return;
                    }
                }
                r.run();
            }
        });
    }

    private static Object readSeed() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("seed.json")) {
            if (in == null) {
                throw new IllegalStateException("seed.json is not on the classpath: stubs/ must also be a resource folder");
            }
            return fromJson(new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("Could not read seed.json", e);
        }
    }

    private static Object fromJson(JsonElement e) {
        if (e.isJsonObject()) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) {
                out.put(c.getKey(), fromJson(c.getValue()));
            }
            return out;
        }
        if (e.isJsonArray()) {
            List<Object> out = new ArrayList<>();
            for (JsonElement c : e.getAsJsonArray()) {
                out.add(fromJson(c));
            }
            return out;
        }
        if (!e.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean() || p.isString()) {
            return p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
        }
        String n = p.getAsString();
        return n.matches("-?[0-9]+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
    }

    private static final class Listener {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        Object lastValue;
        Map<String, Object> lastChildren = new LinkedHashMap<>();
        boolean active = true;

        Listener(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }
    }
}
