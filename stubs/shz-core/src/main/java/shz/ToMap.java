// Stand-in for the shz core library: only what shz-spring calls.
package shz;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * 与Collectors.toMap不同,保留null值
 */
public final class ToMap {
    private ToMap() {}

    public static <T, K, V> Map<K, V> collect(Stream<T> stream, Function<? super T, ? extends K> key, Function<? super T, ? extends V> value) {
        return explicitCollect(stream, key, value, 16);
    }

    public static <T, K, V> Map<K, V> explicitCollect(Stream<T> stream, Function<? super T, ? extends K> key, Function<? super T, ? extends V> value, int size) {
        Map<K, V> map = new LinkedHashMap<>((int) (size / 0.75f) + 1);
        stream.forEach(t -> map.put(key.apply(t), value.apply(t)));
        return map;
    }
}
