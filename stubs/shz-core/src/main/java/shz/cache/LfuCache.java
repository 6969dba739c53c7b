// Stand-in for the shz core library: only what shz-spring calls.
package shz.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 超出容量时移除使用次数最少的值
 */
public final class LfuCache extends Cache {
    private final int capacity;
    private final Map<String, Integer> counts = new HashMap<>();

    public LfuCache(int capacity, RefType refType) {
        super(new HashMap<>(), refType);
        this.capacity = capacity;
    }

    @Override
    void hit(String key) {
        counts.merge(key, 1, Integer::sum);
    }

    @Override
    void evict() {
        if (map.size() < capacity) return;
        String key = Collections.min(counts.entrySet(), Map.Entry.comparingByValue()).getKey();
        map.remove(key);
        counts.remove(key);
    }
}
