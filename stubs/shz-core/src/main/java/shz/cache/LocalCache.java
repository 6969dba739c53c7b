// Stand-in for the shz core library: only what shz-spring calls.
package shz.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalCache {
    private LocalCache() {}

    public static final Map<String, Cache> CACHE = new ConcurrentHashMap<>();
}
