/*
 * Base class for operation types that record a trace. It builds an entity from the trace and the
 * throwable, then inserts it through a TraceAnnotationHandler bean that is fetched lazily. The
 * insert's row count is passed to ServerFailureMsg.requireNon. Subclasses supply entity and may
 * override fieldFilter.
 */
package shz.spring.trace;

import java.lang.reflect.Field;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shz.msg.ServerFailureMsg;
import shz.spring.BeanContainer;

public abstract class AbstractOperationType<T> implements OperationType {

    private static final Logger log = LoggerFactory.getLogger(AbstractOperationType.class);

    /**
     * Cached handler; it stays null until annotationHandler() is first called.
     */
    private TraceAnnotationHandler<?> annotationHandler;

    @Override
    public final void log(Throwable cause) {
        log.error(cause.getMessage(), cause);
    }

    final TraceAnnotationHandler<?> annotationHandler() {
        // The handler is looked up from BeanContainer on first use and reused afterwards.
        if (this.annotationHandler == null) {

            this.annotationHandler = BeanContainer.get(TraceAnnotationHandler.class);
        }
        return annotationHandler;
    }

    /**
     * 进行记录
     *
     * @param trace 该注解中拥有{@link OperationType}类型的标签
     * @param cause 异常对象
     */
    @Override
    public final void record(Trace<?, ?> trace, Throwable cause) {
        final T entity = entity(trace, cause);
        // A null entity from a subclass stops here with a NullPointerException, before any insert.
        Objects.requireNonNull(entity);
        int row = this.annotationHandler().insert(entity);
        // The field is read directly because the insert call above has already filled it. The
        // message lists the entity's fields that fieldFilter keeps.
        ServerFailureMsg.requireNon(row != 1, "记录【%s】操作失败,记录信息:%s", trace.getValue().toString(), this.annotationHandler.mappingFieldLabels(entity, this::fieldFilter).toString());
    }

    /**
     * 创建记录实体
     *
     * @param trace 该注解中拥有{@link OperationType}类型的标签
     * @param cause 异常对象
     * @return 返回需要被记录的数据
     */
    protected abstract T entity(Trace<?, ?> trace, Throwable cause);

    /**
     * 对数据中需要记录的字段做过滤处理
     *
     * @param field 字段
     * @return true:需要记录;false:不需要记录
     */
    protected boolean fieldFilter(Field field) {
        // The default keeps every field.
        return true;
    }
}
