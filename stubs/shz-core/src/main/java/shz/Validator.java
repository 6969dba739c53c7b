// Stand-in for the shz core library: only what shz-spring calls.
package shz;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public final class Validator {
    private Validator() {}

    /**
     * null、空白字符串、空集合、空Map、空数组
     */
    public static boolean isBlank(Object obj) {
        if (obj == null) return true;
        if (obj instanceof CharSequence) return obj.toString().trim().isEmpty();
        if (obj instanceof Collection) return ((Collection<?>) obj).isEmpty();
        if (obj instanceof Map) return ((Map<?, ?>) obj).isEmpty();
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public static boolean nonBlank(Object obj) {
        return !isBlank(obj);
    }

    /**
     * 缓存方法的返回值
     */
    public static <T> T off(T t) {
        return t;
    }
}
