// Stand-in for the shz core library: only what shz-spring calls.
package shz.cache;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;
import java.util.StringJoiner;

import shz.AccessibleHelp;

public abstract class Cache {
    final Map<String, Object> map;
    private final RefType refType;

    Cache(Map<String, Object> map, RefType refType) {
        this.map = map;
        this.refType = refType;
    }

    public synchronized Object get(String key) {
        Object value = map.get(key);
        if (map.containsKey(key)) hit(key);
        return value instanceof Reference ? ((Reference<?>) value).get() : value;
    }

    public synchronized void put(String key, Object value) {
        if (!map.containsKey(key)) evict();
        map.put(key, value == null || refType == RefType.STRONG ? value
                : refType == RefType.SOFT ? new SoftReference<>(value) : new WeakReference<>(value));
        hit(key);
    }

    /**
     * 缓存的null值同样为true,已被回收的值为false
     */
    public synchronized boolean containsKey(String key) {
        Object value = map.get(key);
        return value instanceof Reference ? ((Reference<?>) value).get() != null : map.containsKey(key);
    }

    void hit(String key) {}

    void evict() {}

    /**
     * obj中指定字段(未指定时为全部字段,常用类型为其本身)的值以:连接,key不为null时在前
     */
    public static String generateKey(String key, Object obj, String... fields) {
        StringJoiner joiner = new StringJoiner(":");
        if (key != null) joiner.add(key);
        if (obj == null || AccessibleHelp.isCommon(obj.getClass())) return joiner.add(String.valueOf(obj)).toString();
        AccessibleHelp.fields(obj.getClass(), f -> fields.length == 0 || Arrays.asList(fields).contains(f.getName()))
                .forEach(f -> joiner.add(String.valueOf(AccessibleHelp.getField(f, obj))));
        return joiner.toString();
    }
}
