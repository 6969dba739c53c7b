package shz.spring.trace;

/**
 * 删除操作,通过{@link AbstractDeleteType#entity}用于构建需要记录的数据
 *
 * @param <T> 需要记录的数据类型
 */
public abstract class AbstractDeleteType<T> extends AbstractOperationType<T> {

    /**
     * 入参记录类型,根据入参查询出删除前的数据
     *
     * @param in 用户传入的入参
     */
    @Override
    public final void setIn(Object in) {
        annotationHandler().setOut(annotationHandler().getById(in));
    }

    /**
     * 出参记录类型
     */
    @Override
    public final void setOut(Object out) {}

    /**
     * 创建记录实体
     *
     * @param trace 该注解中拥有{@link AbstractDeleteType}类型的标签
     * @param cause 异常对象
     * @return 返回需要被记录的数据
     */
    @Override
    protected final T entity(Trace<?, ?> trace, Throwable cause) {

        return entity(trace, cause, annotationHandler().mappingFieldLabels(annotationHandler().getOut(), this::fieldFilter));
    }

    /**
     * 创建记录实体
     *
     * @param trace 该注解中拥有{@link AbstractDeleteType}类型的标签
     * @param cause 异常对象
     * @param out   通过{@link TraceAnnotationHandler#setOut}传入的出参信息,已格式化
     * @return 返回需要被记录的数据
     */
    protected abstract T entity(Trace<?, ?> trace, Throwable cause, Object out);

}
