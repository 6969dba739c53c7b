package shz.spring.trace;

/**
 * 表示本次操作需要记录数据的类型,以及对该类型需要记录防范和日志记录
 */
public interface OperationType {

    static OperationType get() {
        return TraceAnnotationHandler.getType();
    }

    /**
     * 入参记录类型
     *
     * @param in 用户传入的入参
     */
    void setIn(Object in);

    /**
     * 出参记录类型
     */
    void setOut(Object out);

    /**
     * 进行记录
     *
     * @param trace 该注解中拥有{@link OperationType}类型的标签
     * @param cause 异常对象
     */
    void record(Trace<?, ?> trace, Throwable cause);

    /**
     * 进行日志记录
     *
     * @param cause 异常对象
     */
    void log(Throwable cause);
}
