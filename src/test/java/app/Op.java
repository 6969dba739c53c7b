/*
 * trace operations for the test app. Each constant gives, through type(), the nested class whose
 * entity method builds the OpLog. getValue returns the constant's name, such as "CREATE", and
 * OpLog stores it as op. The nested classes differ only in how they turn their arguments into the
 * content text.
 */
package app;

import java.util.List;
import java.util.stream.Collectors;

import shz.spring.trace.AbstractCreateType;
import shz.spring.trace.AbstractDeleteType;
import shz.spring.trace.AbstractReadType;
import shz.spring.trace.AbstractUpdateType;
import shz.spring.trace.OperationType;
import shz.spring.trace.Trace;

public enum Op implements Trace<String, String> {
    CREATE(CreateLog.class), READ(ReadLog.class), UPDATE(UpdateLog.class), DELETE(DeleteLog.class);

    private final Class<? extends OperationType> type;

    Op(Class<? extends OperationType> type) {
        this.type = type;
    }

    @Override
    public Class<? extends OperationType> type() {
        return type;
    }

    @Override
    public String getValue() {
        return name();
    }

    static class CreateLog extends AbstractCreateType<OpLog> {
        @Override
        protected OpLog entity(Trace<?, ?> trace, Throwable cause, Object in) {
            return new OpLog(trace, in, cause);
        }
    }

    static class ReadLog extends AbstractReadType<OpLog> {
        @Override
        protected OpLog entity(Trace<?, ?> trace, Throwable cause, Object in, Object out) {
            // in and out joined by " -> "; for read(5), TraceTest expects content starting "5 -> "
            // followed by the article's fields.
            return new OpLog(trace, in + " -> " + out, cause);
        }
    }

    static class UpdateLog extends AbstractUpdateType<OpLog> {
        @Override
        protected OpLog entity(Trace<?, ?> trace, Throwable cause, List<CompareInfo> compareInfos) {
            // entries are written as "label: old -> new" and joined with ", ", so a title renamed
            // from first to second gives "title: first -> second", and an empty list gives "", as
            // in TraceTest's failed rename.
            return new OpLog(trace, compareInfos.stream().map(c -> c.label + ": " + c.oldValue + " -> " + c.newValue).collect(Collectors.joining(", ")), cause);
        }
    }

    static class DeleteLog extends AbstractDeleteType<OpLog> {
        @Override
        protected OpLog entity(Trace<?, ?> trace, Throwable cause, Object out) {
            // out is null when deleting a missing id, and OpLog then stores the text "null".
            return new OpLog(trace, out, cause);
        }
    }
}
