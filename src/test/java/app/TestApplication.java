package app;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;

/**
 * Component scanning covers package app and everything under it.
 */
@SpringBootApplication
public class TestApplication {

    /**
     * holds the name of BadQueryRepository, so that its non-select query does not stop the start
     */
    @Bean("BadQueryRepository")
    @ConditionalOnProperty(name = "app.bad-query", havingValue = "false", matchIfMissing = true)
    String badQueryRepository() {
        // With app.bad-query=true this bean is absent, and QueryCheckTest expects the start to
        // fail.
        return "defined elsewhere";
    }
}
