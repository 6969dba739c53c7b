/*
 * Builds a Spring singleton bean that implements the interface tCls as a proxy backed by JDBC.
 * Each proxied call is matched by name and parameter types against DefaultJdbcRepository. A match
 * is forwarded to the repository created in the constructor, which wraps the same executor. Any
 * other method goes to executor.selectByMethod, together with parameter names that AsmHelp reads.
 */
package shz.spring.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.beans.factory.FactoryBean;

import shz.AccessibleHelp;
import shz.AsmHelp;
import shz.InterfaceProxy;
import shz.PRException;
import shz.jdbc.DefaultJdbcRepository;
import shz.jdbc.JdbcExecutor;
import shz.jdbc.JdbcRepository;

public class JdbcRepositoryFactory<T> implements FactoryBean<T> {
    private final Class<T> tCls;
    private final JdbcExecutor executor;
    private final JdbcRepository repository;

    public JdbcRepositoryFactory(Class<T> tCls, JdbcExecutor executor) {
        this.tCls = tCls;
        this.executor = executor;
        this.repository = new DefaultJdbcRepository(executor);
    }

    @Override
    public final T getObject() {
        return InterfaceProxy.getProxy(tCls, invocation -> {
            Class<?>[] pTypes = invocation.getMethod().getParameterTypes();
            Method method = null;
            try {
                // Any Throwable from the lookup leaves method null, so a call with no match falls
                // through to the query path instead of failing.
                method = AccessibleHelp.getMethod(DefaultJdbcRepository.class, invocation.getMethod().getName(), pTypes);
            } catch (Throwable e) {}

            if (method != null) {
                try {
                    return method.invoke(repository, invocation.getArgs());
                } catch (IllegalAccessException | InvocationTargetException e) {
                    // Reflection failures, including exceptions thrown by the repository method
                    // itself, are rethrown wrapped by PRException.
                    throw PRException.of(e);
                }
            } else {
                return executor.selectByMethod(invocation.getMethod(), AsmHelp::getParameterNames, invocation.getArgs());
            }
        });
    }

    @Override
    public final Class<?> getObjectType() {
        return tCls;
    }

    @Override
    public final boolean isSingleton() {
        return true;
    }
}
