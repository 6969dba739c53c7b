// Stand-in for the shz core library: only what shz-spring calls.
package shz.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 作为缓存key的参数,keys为参与key的字段
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.PARAMETER)
public @interface CacheKey {
    String[] keys() default {};
}
