// Stand-in for the shz core library: only what shz-spring calls.
package shz.jdbc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Function;

public interface JdbcExecutor {
    int insert(Object entity);

    <T> T selectById(Class<T> cls, Object id);

    boolean isIdField(Field field);

    Object selectByMethod(Method method, Function<Method, String[]> parameterNames, Object... args);
}
