/*
 * spring component that ties the Audited annotation to the trace support by returning the
 * Operation named in it as the Trace to use.
 */
package example;

import org.springframework.stereotype.Component;

import shz.spring.trace.Trace;
import shz.spring.trace.TraceAnnotationHandler;

@Component
public class AuditHandler extends TraceAnnotationHandler<Audited> {

    @Override
    public Trace<?, ?> trace(Audited annotation) {
        return annotation.value();
    }
}
