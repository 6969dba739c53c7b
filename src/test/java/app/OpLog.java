/*
 * log entry built by the trace classes: op is the trace value's text, content is String.valueOf of
 * the given content so null becomes "null", and error is the cause's message or null.
 */
package app;

import shz.spring.trace.Trace;

public class OpLog {
    private Long id;
    private String op;
    private String content;
    private String error;

    public OpLog(Trace<?, ?> trace, Object content, Throwable cause) {
        this.op = trace.getValue().toString();
        this.content = String.valueOf(content);
        this.error = cause == null ? null : cause.getMessage();
    }
}
