/*
 * spring component that maps a Traced annotation to its Op, which serves as the Trace for that
 * call.
 */
package app;

import org.springframework.stereotype.Component;

import shz.spring.trace.Trace;
import shz.spring.trace.TraceAnnotationHandler;

@Component
public class TracedHandler extends TraceAnnotationHandler<Traced> {

    @Override
    public Trace<?, ?> trace(Traced annotation) {
        return annotation.value();
    }
}
