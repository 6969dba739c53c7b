/*
 * Records an update as a list of field changes. setIn loads the stored row for the given input by
 * id and keeps it in the handler's per-thread OUT slot. entity later reloads that row by the same
 * id and compares it with the kept copy field by field. For a real before-state, setIn must run
 * before the operation changes the row.
 */
package shz.spring.trace;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import shz.AccessibleHelp;
import shz.PRException;
import shz.ToList;
import shz.Validator;
import shz.msg.ClientFailureMsg;
import shz.msg.ServerFailureMsg;

/**
 * 更新操作,通过{@link AbstractUpdateType#entity}用于构建需要记录的数据
 *
 * @param <T> 需要记录的数据类型
 */
public abstract class AbstractUpdateType<T> extends AbstractOperationType<T> {

    /**
     * 入参记录类型,根据入参查询出更新前的原数据
     *
     * @param in 用户传入的入参
     */
    @Override
    public final void setIn(Object in) {
        // The before-state goes into OUT rather than IN, because entity reads the old data from
        // getOut.
        annotationHandler().setOut(annotationHandler().getById(in));
    }

    /**
     * 出参记录类型
     */
    @Override
    public final void setOut(Object out) {}

    /**
     * 对比更新前后的数据,构建记录实体
     *
     * @param trace 该注解中拥有{@link AbstractUpdateType}类型的标签
     * @param cause 异常对象
     * @return 返回需要被记录的数据
     */
    @Override
    protected final T entity(Trace<?, ?> trace, Throwable cause) {
        Object oldData, newData;
        // Three failure cases all end in an empty change list. A cause that is passed in is kept
        // as is. A missing before-state becomes a client failure. A row that cannot be reloaded
        // becomes a server failure.
        if (cause != null) {
            newData = oldData = null;
        } else if ((oldData = annotationHandler().getOut()) == null) {
            newData = null;
            cause = PRException.of(ClientFailureMsg.fail("原数据不存在"));
        } else if ((newData = annotationHandler().getById(oldData)) == null) {
            cause = PRException.of(ServerFailureMsg.fail("数据已删除"));
        }
        if (newData == null) {
            return entity(trace, cause, Collections.emptyList());
        }
        Object finalOldData = oldData, finalNewData = newData;
        // The cause is null here, because every failure returned above. Fields come from the
        // reloaded object's class.
        return entity(trace, null, ToList.collect(AccessibleHelp.fields(newData.getClass()).stream()
                .map(f -> {
                    Object oldValue = AccessibleHelp.getField(f, finalOldData), newValue = AccessibleHelp.getField(f, finalNewData);
                    // A field is skipped when both values are blank by Validator.isBlank. It is
                    // also skipped when both are non-blank with equal toString. For example, old 5
                    // and new "5" are skipped, while old "a" and new blank is recorded.
                    if (Validator.isBlank(oldValue)) {
                        if (Validator.isBlank(newValue)) {
                            return null;
                        }
                    } else {
                        if (Validator.nonBlank(newValue) && oldValue.toString().equals(newValue.toString())) {
                            return null;
                        }
                    }

                    CompareInfo compareInfo = new CompareInfo();
                    compareInfo.label = annotationHandler().mappingFieldLabel(f);
                    compareInfo.oldValue = oldValue;
                    compareInfo.newValue = newValue;
                    return compareInfo;
                }).filter(Objects::nonNull)));
    }

    /**
     * 创建记录实体
     *
     * @param trace        该注解中拥有{@link AbstractUpdateType}类型的标签
     * @param cause        异常对象
     * @param compareInfos 更新前后对比信息
     * @return 返回需要被记录的数据
     */
    protected abstract T entity(Trace<?, ?> trace, Throwable cause, List<CompareInfo> compareInfos);

    /**
     * A plain holder for one changed field: its mapped label plus its old and new values.
     */
    protected static final class CompareInfo {

        public String label;

        public Object oldValue;

        public Object newValue;
    }
}
