// Stand-in for the shz core library: only what shz-spring calls.
package shz.cache;

import java.util.HashMap;

public final class MapCache extends Cache {
    public MapCache(int capacity, RefType refType) {
        super(new HashMap<>(capacity), refType);
    }
}
