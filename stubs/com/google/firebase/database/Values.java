// Stand-in helper for Firebase Realtime Database's value handling: a small in-memory working replacement, see README.
// Turns written objects into tree values, tree values back into Java objects, and orders them.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Beans are read only through public getX/isX getters and filled only through public one-argument
 * setters, so, unlike Firebase's mapper, public fields and the PropertyName and Exclude
 * annotations have no effect here.
 */
final class Values {
    private Values() {
    }

    /**
     * Tree form of a written value: String, Long (every integral number), Double, Boolean, or a
     * HashMap of these. null, and a map or bean with nothing stored in it, become null.
     */
    static Object normalize(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) {
            return o;
        }
        if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte) {
            return ((Number) o).longValue();
        }
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            boolean whole = d == Math.rint(d) && Math.abs(d) < 9.0e15;
            return whole ? (Object) (long) d : (Object) d;
        }
        if (o instanceof Character || o instanceof Enum) {
            return o instanceof Enum ? ((Enum<?>) o).name() : o.toString();
        }
        Map<String, Object> out = new HashMap<>();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                put(out, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (o instanceof Collection) {
            // A Collection is stored as a map keyed "0", "1" and so on, and copyOut later hands it
            // back as a HashMap, not as the List that Firebase's getValue() returns for such keys.
            int i = 0;
            for (Object item : (Collection<?>) o) {
                put(out, String.valueOf(i++), item);
            }
        } else {
            for (Method m : o.getClass().getMethods()) {
                String name = m.getName();
                int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                if (prefix == 0 || name.length() == prefix || m.getParameterTypes().length != 0
                        || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) {
                    continue;
                }
                try {
                    put(out, propertyName(name.substring(prefix)), m.invoke(o));
                } catch (ReflectiveOperationException e) {
                    throw new DatabaseException("Could not read property " + name + " of " + o.getClass().getName() + ": " + e);
                }
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static void put(Map<String, Object> out, String key, Object value) {
        Object v = normalize(value);
        if (v != null) {
            out.put(key, v);
        }
    }

    /** "PegID" -> "pegID", "Name" -> "name", "URL" -> "url": the leading capitals are lowered. */
    static String propertyName(String stripped) {
        char[] c = stripped.toCharArray();
        for (int i = 0; i < c.length && Character.isUpperCase(c[i]); i++) {
            c[i] = Character.toLowerCase(c[i]);
        }
        return new String(c);
    }

    /** A fresh mutable copy, as getValue() hands out. */
    static Object copyOut(Object v) {
        if (!(v instanceof Map)) {
            return v;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
            out.put((String) e.getKey(), copyOut(e.getValue()));
        }
        return out;
    }

    static Object at(Object node, String path) {
        for (String seg : path.split("/")) {
            if (!seg.isEmpty()) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(seg) : null;
            }
        }
        return node;
    }

    /** Converts a tree value to the class asked for, or throws DatabaseException. */
    static Object convert(Object v, Class<?> c) {
        if (v == null) {
            return null;
        }
        if (c == Object.class) {
            return copyOut(v);
        }
        if (c == String.class) {
            if (v instanceof String) {
                return v;
            }
        } else if (c == Boolean.class || c == boolean.class) {
            if (v instanceof Boolean) {
                return v;
            }
        } else if (c == Long.class || c == long.class) {
            if (v instanceof Long) {
                return v;
            }
            if (v instanceof Double && (Double) v >= Long.MIN_VALUE && (Double) v <= Long.MAX_VALUE) {
                return ((Double) v).longValue();
            }
        } else if (c == Integer.class || c == int.class) {
            if (v instanceof Number && ((Number) v).doubleValue() >= Integer.MIN_VALUE
                    && ((Number) v).doubleValue() <= Integer.MAX_VALUE) {
                return ((Number) v).intValue();
            }
        } else if (c == Double.class || c == double.class) {
            if (v instanceof Number) {
                return ((Number) v).doubleValue();
            }
        } else if (c == Float.class || c == float.class) {
            if (v instanceof Number) {
                return ((Number) v).floatValue();
            }
        } else if (c.isAssignableFrom(HashMap.class)) {
            if (v instanceof Map) {
                return copyOut(v);
            }
        } else if (v instanceof Map && !c.isPrimitive() && !c.isInterface() && !Number.class.isAssignableFrom(c)) {
            return toBean((Map<?, ?>) v, c);
        }
        throw new DatabaseException("Failed to convert value of type " + v.getClass().getName() + " to " + c.getName());
    }

    private static Object toBean(Map<?, ?> v, Class<?> c) {
        Object bean;
        try {
            Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            bean = ctor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not create " + c.getName() + ": " + e);
        }
        Map<String, Method> setters = new HashMap<>();
        for (Method m : c.getMethods()) {
            if (m.getName().startsWith("set") && m.getName().length() > 3 && m.getParameterTypes().length == 1
                    && !Modifier.isStatic(m.getModifiers())) {
                setters.put(propertyName(m.getName().substring(3)), m);
            }
        }
        for (Map.Entry<?, ?> e : v.entrySet()) {
            Method setter = setters.get(e.getKey());
            if (setter != null) {
                Object arg = convert(e.getValue(), setter.getParameterTypes()[0]);
                try {
                    setter.invoke(bean, arg);
                } catch (ReflectiveOperationException ex) {
                    throw new DatabaseException("Could not set property " + e.getKey() + " of " + c.getName() + ": " + ex);
                }
            }
        }
        return bean;
    }

    /** null, false, true, numbers, strings, then objects. */
    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 2 : 1;
        }
        return v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        if (ra == 3) {
            if (a instanceof Long && b instanceof Long) {
                return Long.compare((Long) a, (Long) b);
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ra == 4 ? ((String) a).compareTo((String) b) : 0;
    }

    /** Keys that read as 32-bit integers come first, numerically, then the rest as strings. */
    static int compareKeys(String a, String b) {
        Integer ia = asInt(a);
        Integer ib = asInt(b);
        if (ia != null && ib != null) {
            int c = Integer.compare(ia, ib);
            return c != 0 ? c : a.compareTo(b);
        }
        if (ia != null || ib != null) {
            return ia != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer asInt(String s) {
        if (!s.matches("-?[0-9]{1,10}")) {
            return null;
        }
        long l = Long.parseLong(s);
        return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Integer) (int) l : null;
    }
}
