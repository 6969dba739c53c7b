// Stand-in for the shz core library: only what shz-spring calls.
package shz.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 编译时由CacheAnnotationProcessor改写方法,结果缓存在{@link LocalCache#CACHE}
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface Cacheable {
    String name();

    int capacity() default 1024;

    CacheType cacheType() default CacheType.MAP;

    RefType refType() default RefType.STRONG;

    enum CacheType {MAP, LRU, LFU}
}
