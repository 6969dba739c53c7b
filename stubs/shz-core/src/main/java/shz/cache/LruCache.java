// Stand-in for the shz core library: only what shz-spring calls.
package shz.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 超出容量时移除最近最少使用的值
 */
public final class LruCache extends Cache {
    public LruCache(int capacity, RefType refType) {
        super(new LinkedHashMap<String, Object>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
                return size() > capacity;
            }
        }, refType);
    }
}
