// Stand-in for Firebase Realtime Database's DataSnapshot: a small in-memory working replacement, see README.
// An unchanging view of one node: its key, its value, and (for a query) the order of its children.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    final Object value;
    private final List<String> order;

    /** order lists the children to iterate, as a query sorted them; null means key order. */
    DataSnapshot(String key, Object value, List<String> order) {
        this.key = key;
        this.value = value;
        this.order = order;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return Values.copyOut(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Values.convert(value, valueType);
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        String k = key;
        for (String seg : path.split("/")) {
            if (!seg.isEmpty()) {
                k = seg;
            }
        }
        return new DataSnapshot(k, Values.at(value, path), null);
    }

    public boolean hasChild(String path) {
        return Values.at(value, path) != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            List<String> keys = order;
            if (keys == null) {
                keys = new ArrayList<>();
                for (Object k : map.keySet()) {
                    keys.add((String) k);
                }
                keys.sort(Values::compareKeys);
            }
            for (String k : keys) {
                out.add(new DataSnapshot(k, map.get(k), null));
            }
        }
        return out;
    }
}
