package shz.spring.trace;

/**
 * 读取操作,通过{@link AbstractReadType#entity}用于构建需要记录的数据
 *
 * @param <T> 需要记录的数据类型
 */
public abstract class AbstractReadType<T> extends AbstractOperationType<T> {

    /**
     * 入参记录类型,只保留第一次传入的入参
     *
     * @param in 用户传入的入参
     */
    @Override
    public final void setIn(Object in) {
        Object cur = annotationHandler().getIn();
        if (cur == null) {
            annotationHandler().setIn(in);
        }
    }

    /**
     * 出参记录类型
     */
    @Override
    public final void setOut(Object out) {
        annotationHandler().setOut(out);
    }

    /**
     * 创建记录实体
     *
     * @param trace 该注解中拥有{@link AbstractReadType}类型的标签
     * @param cause 异常对象
     * @return 返回需要被记录的数据
     */
    @Override
    protected final T entity(Trace<?, ?> trace, Throwable cause) {
        return entity(trace, cause, annotationHandler().mappingFieldLabels(annotationHandler().getIn(), this::fieldFilter),
                annotationHandler().mappingFieldLabels(annotationHandler().getOut(), this::fieldFilter));
    }

    /**
     * 创建记录实体
     *
     * @param trace 该注解中拥有{@link AbstractReadType}类型的标签
     * @param cause 异常对象
     * @param in    通过{@link TraceAnnotationHandler#setIn}传入的入参信息,已格式化
     * @param out   通过{@link TraceAnnotationHandler#setOut}传入的出参信息,已格式化
     * @return 返回需要被记录的数据
     */
    protected abstract T entity(Trace<?, ?> trace, Throwable cause, Object in, Object out);

}
