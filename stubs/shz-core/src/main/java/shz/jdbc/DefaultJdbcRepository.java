// Stand-in for the shz core library: only what shz-spring calls.
package shz.jdbc;

public class DefaultJdbcRepository implements JdbcRepository {
    private final JdbcExecutor executor;

    public DefaultJdbcRepository(JdbcExecutor executor) {
        this.executor = executor;
    }

    @Override
    public int insert(Object entity) {
        return executor.insert(entity);
    }

    @Override
    public <T> T selectById(Class<T> cls, Object id) {
        return executor.selectById(cls, id);
    }
}
