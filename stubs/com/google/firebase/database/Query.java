// Stand-in for Firebase Realtime Database's Query: a small in-memory working replacement, see README.
// Orders, filters and limits the children of one location, and attaches listeners to it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each ordering, bound or limit call returns a changed copy, which view and snapshot then apply to
 * a node. Firebase throws when orderBy, a start or end bound, or a limit is set a second time, but
 * here the later call simply replaces the earlier one.
 */
public class Query {
    private static final int BY_KEY = 1;
    private static final int BY_VALUE = 2;
    private static final int BY_CHILD = 3;

    final FirebaseDatabase db;
    final String path;
    private int orderBy;
    private String orderChild;
    private boolean hasStart;
    private boolean hasEnd;
    private Object start;
    private Object end;
    private int limit;

    Query(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderBy = orderBy;
        q.orderChild = orderChild;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.start = start;
        q.end = end;
        q.limit = limit;
        return q;
    }

    private Query ordered(int by, String child) {
        Query q = copy();
        q.orderBy = by;
        q.orderChild = child;
        return q;
    }

    public Query orderByKey() {
        return ordered(BY_KEY, null);
    }

    public Query orderByValue() {
        return ordered(BY_VALUE, null);
    }

    public Query orderByChild(String path) {
        return ordered(BY_CHILD, path);
    }

    private Query bounded(boolean setStart, boolean setEnd, Object value) {
        Query q = copy();
        Object v = Values.normalize(value);
        if (setStart) {
            q.hasStart = true;
            q.start = v;
        }
        if (setEnd) {
            q.hasEnd = true;
            q.end = v;
        }
        return q;
    }

    public Query startAt(double value) {
        return bounded(true, false, value);
    }

    public Query startAt(String value) {
        return bounded(true, false, value);
    }

    public Query endAt(double value) {
        return bounded(false, true, value);
    }

    public Query endAt(String value) {
        return bounded(false, true, value);
    }

    public Query equalTo(String value) {
        return bounded(true, true, value);
    }

    /**
     * A limit of 0 or less keeps every child here (see view), whereas Firebase throws
     * IllegalArgumentException for a limit that is not positive.
     */
    public Query limitToLast(int limit) {
        Query q = copy();
        q.limit = limit;
        return q;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.attach(this, listener, null);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.once(this, listener);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.attach(this, null, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.detach(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.detach(listener);
    }

    private Object sortValue(Object child) {
        return orderBy == BY_VALUE ? child : Values.at(child, orderChild);
    }

    private int compare(String a, Object av, String b, Object bv) {
        if (orderBy == BY_VALUE || orderBy == BY_CHILD) {
            int c = Values.compareValues(sortValue(av), sortValue(bv));
            if (c != 0) {
                return c;
            }
        }
        return Values.compareKeys(a, b);
    }

    /** Where a child stands against a bound: negative before it, 0 on it, positive after it. */
    private int against(String key, Object child, Object bound) {
        if (orderBy == BY_VALUE || orderBy == BY_CHILD) {
            return Values.compareValues(sortValue(child), bound);
        }
        return Values.compareKeys(key, String.valueOf(bound));
    }

    /** The children of node this query keeps, in its order. */
    LinkedHashMap<String, Object> view(Object node) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        // A query with no orderBy call is treated here as ordered by key, while Firebase falls
        // back to priority order.
        boolean byKey = orderBy != BY_VALUE && orderBy != BY_CHILD;
        if (!(node instanceof Map) || byKey && (hasStart && start == null || hasEnd && end == null)) {
            return out;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        List<String> keys = new ArrayList<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String k = (String) e.getKey();
            if ((!hasStart || against(k, e.getValue(), start) >= 0) && (!hasEnd || against(k, e.getValue(), end) <= 0)) {
                keys.add(k);
            }
        }
        keys.sort((a, b) -> compare(a, map.get(a), b, map.get(b)));
        if (limit > 0 && keys.size() > limit) {
            keys = keys.subList(keys.size() - limit, keys.size());
        }
        for (String k : keys) {
            out.put(k, map.get(k));
        }
        return out;
    }

    /** The snapshot a value listener on this query sees when the location holds node. */
    DataSnapshot snapshot(Object node) {
        String key = path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
        if (orderBy == 0 && !hasStart && !hasEnd && limit == 0) {
            return new DataSnapshot(key, node, null);
        }
        LinkedHashMap<String, Object> kids = view(node);
        return new DataSnapshot(key, kids.isEmpty() ? null : kids, new ArrayList<>(kids.keySet()));
    }
}
