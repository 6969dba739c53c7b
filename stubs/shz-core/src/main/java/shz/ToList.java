// Stand-in for the shz core library: only what shz-spring calls.
package shz;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class ToList {
    private ToList() {}

    public static <T> List<T> collect(Stream<T> stream) {
        return explicitCollect(stream, 16);
    }

    public static <T> List<T> explicitCollect(Stream<T> stream, int size) {
        List<T> list = new ArrayList<>(size);
        stream.forEach(list::add);
        return list;
    }
}
