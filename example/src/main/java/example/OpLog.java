/*
 * Holds one operation log entry built from a trace, its recorded content and an optional failure,
 * stamped with the time it was built.
 */
package example;

import java.time.LocalDateTime;

import shz.spring.trace.Trace;

public class OpLog {
    private Long id;
    private String op;
    private String content;
    private String error;
    private LocalDateTime createdAt;

    public OpLog(Trace<?, ?> trace, Object content, Throwable cause) {
        this.op = trace.getValue().toString();
        // A null content is stored as the text "null", not as null.
        this.content = String.valueOf(content);
        this.error = cause == null ? null : cause.getMessage();
        this.createdAt = LocalDateTime.now();
    }
}
