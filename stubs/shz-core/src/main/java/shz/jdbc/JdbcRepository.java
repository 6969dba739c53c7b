// Stand-in for the shz core library: only what shz-spring calls.
package shz.jdbc;

public interface JdbcRepository {
    int insert(Object entity);

    <T> T selectById(Class<T> cls, Object id);
}
