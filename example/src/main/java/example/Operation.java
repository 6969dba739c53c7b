/*
 * each constant pairs a readable label, returned by getValue and so stored as the entry's op text,
 * with a nested class returned by type(). The trace support is given that class, and its entity
 * method builds the OpLog from the arguments it receives. The four nested classes differ only in
 * the content text they build.
 */
package example;

import java.util.List;
import java.util.stream.Collectors;

import shz.spring.trace.AbstractCreateType;
import shz.spring.trace.AbstractDeleteType;
import shz.spring.trace.AbstractReadType;
import shz.spring.trace.AbstractUpdateType;
import shz.spring.trace.OperationType;
import shz.spring.trace.Trace;

/**
 * the operations that are logged, each with the type that builds its log entry
 */
public enum Operation implements Trace<String, String> {
    ADD_BOOK("add book", Added.class),
    READ_BOOK("read book", Read.class),
    RENAME_BOOK("rename book", Changed.class),
    REMOVE_BOOK("remove book", Removed.class);

    private final String value;
    private final Class<? extends OperationType> type;

    Operation(String value, Class<? extends OperationType> type) {
        this.value = value;
        this.type = type;
    }

    @Override
    public Class<? extends OperationType> type() {
        return type;
    }

    @Override
    public String getValue() {
        return value;
    }

    static class Added extends AbstractCreateType<OpLog> {
        @Override
        protected OpLog entity(Trace<?, ?> trace, Throwable cause, Object in) {
            return new OpLog(trace, in, cause);
        }
    }

    static class Read extends AbstractReadType<OpLog> {
        @Override
        protected OpLog entity(Trace<?, ?> trace, Throwable cause, Object in, Object out) {
            // content is "id ", the input, a colon and the output, so an input of 5 with output X
            // gives "id 5: X".
            return new OpLog(trace, "id " + in + ": " + out, cause);
        }
    }

    static class Changed extends AbstractUpdateType<OpLog> {
        @Override
        protected OpLog entity(Trace<?, ?> trace, Throwable cause, List<CompareInfo> compareInfos) {
            // each compare info becomes label, old value, arrow and new value, and the entries are
            // joined with "; ", so an empty list gives an empty content.
            return new OpLog(trace, compareInfos.stream().map(c -> c.label + " " + c.oldValue + " -> " + c.newValue).collect(Collectors.joining("; ")), cause);
        }
    }

    static class Removed extends AbstractDeleteType<OpLog> {
        @Override
        protected OpLog entity(Trace<?, ?> trace, Throwable cause, Object out) {
            return new OpLog(trace, out, cause);
        }
    }
}
