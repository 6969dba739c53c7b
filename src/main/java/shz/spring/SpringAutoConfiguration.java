/*
 * Spring Boot auto-configuration that registers optional beans, each switched by a property and
 * most skipped when the application already defines its own. The beans are string-to-date
 * converters, a Jackson customizer built on them, a request filter, method validation, an
 * IdProducer, a JdbcExecutor over the DataSource, and a trace advice with its advisor. At startup,
 * init() registers a bean for each JdbcRepository subtype, built by JdbcRepositoryFactory with the
 * JdbcExecutor, after checking that their @Query values are select statements. The advisor applies
 * the advice to methods carrying the trace handler's annotation, and the advice records each call
 * through an OperationType.
 */
package shz.spring;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ser.std.DateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.servlet.DispatcherType;
import javax.sql.DataSource;

import org.aopalliance.aop.Advice;
import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;

import shz.AccessibleHelp;
import shz.IdProducer;
import shz.PRException;
import shz.SFIdProducer;
import shz.TimeHelp;
import shz.Validator;
import shz.jdbc.DefaultJdbcExecutor;
import shz.jdbc.JdbcExecutor;
import shz.jdbc.JdbcRepository;
import shz.jdbc.annotation.query.Query;
import shz.msg.ServerFailureMsg;
import shz.spring.converter.LogConverter;
import shz.spring.converter.StringToDateConverter;
import shz.spring.converter.StringToLocalDateConverter;
import shz.spring.converter.StringToLocalDateTimeConverter;
import shz.spring.filter.ReusableRequestFilter;
import shz.spring.jdbc.JdbcRepositoryFactory;
import shz.spring.trace.AbstractReadType;
import shz.spring.trace.OperationType;
import shz.spring.trace.Trace;
import shz.spring.trace.TraceAnnotationHandler;

// 作为BeanPostProcessor在应用的bean之前创建,init()注册的JdbcRepository才能被它们注入
@Configuration(proxyBeanMethods = false)
class SpringAutoConfiguration implements BeanPostProcessor {

    @PostConstruct
    void init() {
        // Relies on BeanContainer already holding the application context when this callback runs.
        ApplicationContext context = BeanContainer.getContext();
        Environment environment = context.getEnvironment();

        JdbcExecutor jdbcExecutor = BeanContainer.get(JdbcExecutor.class);
        // Only the exact text "false", in any case, turns the check off, so a missing property
        // (null) leaves it on; the enabled flag on the next line follows the same rule.
        boolean check = !"false".equalsIgnoreCase(environment.getProperty("jdbc.repository.check"));
        // Repository registration also needs a JdbcExecutor bean; with none, no repository beans
        // are registered.
        if (jdbcExecutor != null && !"false".equalsIgnoreCase(environment.getProperty("jdbc.repository.enabled")))
            BeanContainer.registerBeanDefinitionChildes(JdbcRepository.class, JdbcRepositoryFactory.class, c -> {
                if (check) {
                    // Selects offending methods: annotated with @Query and either blank or not
                    // starting with the word select. For "  UPDATE t SET a=1" the trimmed text
                    // splits into ["UPDATE", "t SET a=1"] and is flagged; "select * from t"
                    // passes.
                    List<Method> methods = AccessibleHelp.methods(c, method -> {
                        Query query = method.getAnnotation(Query.class);
                        if (query == null)
                            return false;
                        String value = query.value();
                        if (Validator.isBlank(value))
                            return true;
                        String[] split = value.trim().split("\\s+", 2);
                        return !"select".equalsIgnoreCase(split[0]);
                    }, 1);
                    // When any offending method was found, startup fails with a message naming the
                    // first one's class and method, so a bad repository stops the context rather
                    // than failing at query time.
                    PRException.requireNon(!methods.isEmpty(), () -> ServerFailureMsg.fail("Query注解value值不合法,必须为select查询语句,类:%s,方法:%s", methods.get(0).getDeclaringClass().getTypeName(), methods.get(0).getName()));
                }
                return new Object[]{c, jdbcExecutor};
            });
    }

    /**
     * Like the other converters, it is created when its property is missing and only disabled by a
     * value other than "true".
     */
    @Bean
    @ConditionalOnProperty(name = "spring.auto.converter.log", havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean(LogConverter.class)
    LogConverter logConverter() {
        return new LogConverter();
    }

    @Bean
    @ConditionalOnProperty(name = "spring.auto.converter.string-date", havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean(StringToDateConverter.class)
    public StringToDateConverter stringToDateConverter() {
        return new StringToDateConverter();
    }

    @Bean
    @ConditionalOnProperty(name = "spring.auto.converter.string-local-date", havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean(StringToLocalDateConverter.class)
    public StringToLocalDateConverter stringToLocalDateConverter() {
        return new StringToLocalDateConverter();
    }

    @Bean
    @ConditionalOnProperty(name = "spring.auto.converter.string-local-date-time", havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean(StringToLocalDateTimeConverter.class)
    public StringToLocalDateTimeConverter stringToLocalDateTimeConverter() {
        return new StringToLocalDateTimeConverter();
    }

    /**
     * Needs all three converter beans, so disabling any one converter also drops this customizer.
     */
    @Bean
    @ConditionalOnProperty(name = "spring.auto.converter.json-mapper", havingValue = "true", matchIfMissing = true)
    @ConditionalOnBean({StringToDateConverter.class, StringToLocalDateConverter.class, StringToLocalDateTimeConverter.class})
    @ConditionalOnMissingBean(name = "jackson2ObjectMapperBuilderCustomizer")
    Jackson2ObjectMapperBuilderCustomizer jackson2ObjectMapperBuilderCustomizer(StringToDateConverter stringToDateConverter, StringToLocalDateConverter stringToLocalDateConverter, StringToLocalDateTimeConverter stringToLocalDateTimeConverter) {
        // Deserializers pass the raw JSON text to the same converters used elsewhere, so JSON
        // bodies accept the same date formats; serializers write fixed patterns instead of
        // timestamps.
        return builder -> builder
                .deserializerByType(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                        return stringToDateConverter.convert(p.getText());
                    }
                })
                .deserializerByType(LocalDate.class, new JsonDeserializer<LocalDate>() {
                    @Override
                    public LocalDate deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                        return stringToLocalDateConverter.convert(p.getText());
                    }
                })
                .deserializerByType(LocalDateTime.class, new JsonDeserializer<LocalDateTime>() {
                    @Override
                    public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                        return stringToLocalDateTimeConverter.convert(p.getText());
                    }
                })
                .serializerByType(Date.class, new DateSerializer(Boolean.FALSE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")))
                .serializerByType(LocalDate.class, new LocalDateSerializer(TimeHelp.DATE_PATTERN))
                .serializerByType(LocalDateTime.class, new LocalDateTimeSerializer(TimeHelp.DATE_TIME_PATTERN));
    }

    /**
     * Unlike most beans here, this filter is off unless the property is explicitly "true".
     */
    @Bean("reusableRequestFilter")
    @ConditionalOnProperty(name = "spring.auto.filter.reusable", havingValue = "true")
    @ConditionalOnMissingBean(name = "reusableRequestFilter")
    FilterRegistrationBean<ReusableRequestFilter> reusableRequestFilter() {
        // Applied at order 1 to every URL, only on the initial REQUEST dispatch, with async
        // requests allowed.
        FilterRegistrationBean<ReusableRequestFilter> frb = new FilterRegistrationBean<>();
        frb.setAsyncSupported(true);
        frb.setDispatcherTypes(DispatcherType.REQUEST);
        frb.setEnabled(true);
        frb.setFilter(new ReusableRequestFilter());
        frb.setName("reusableRequestFilter");
        frb.setOrder(1);
        frb.addUrlPatterns("/*");
        return frb;
    }

    @Bean
    @ConditionalOnProperty(name = "spring.auto.validated", havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean(MethodValidationPostProcessor.class)
    MethodValidationPostProcessor methodValidationPostProcessor() {
        return new MethodValidationPostProcessor();
    }


    /**
     * Worker and datacenter ids both default to 1 when not configured.
     */
    @Bean
    @ConditionalOnMissingBean(IdProducer.class)
    IdProducer<?, ?> idProducer(@Value("${id-config.worker-id:1}") long workerId, @Value("${id-config.datacenter-id:1}") long datacenterId) {
        return new SFIdProducer(new SFIdProducer.IdInfo(workerId, datacenterId));
    }

    /**
     * Needs both a DataSource and an IdProducer bean; the id producer is handed to the executor.
     */
    @Bean
    @ConditionalOnProperty(name = "jdbc.executor.enabled", havingValue = "true", matchIfMissing = true)
    @ConditionalOnBean({DataSource.class, IdProducer.class})
    @ConditionalOnMissingBean(JdbcExecutor.class)
    JdbcExecutor jdbcExecutor(DataSource dataSource, IdProducer<?, ?> idProducer) {
        DefaultJdbcExecutor jdbcExecutor = new DefaultJdbcExecutor(dataSource);
        jdbcExecutor.setIdProducer(idProducer);
        return jdbcExecutor;
    }

    /**
     * Created only when a TraceAnnotationHandler bean exists and tracing is not disabled.
     */
    @Bean("traceAdvice")
    @ConditionalOnProperty(name = "trace.enabled", havingValue = "true", matchIfMissing = true)
    @ConditionalOnBean(TraceAnnotationHandler.class)
    <A extends Annotation> Advice traceAdvice(TraceAnnotationHandler<A> traceHandler) {
        // Each call looks up the trace annotation on the invoked method, turns it into a Trace
        // through the handler, and resolves its OperationType from the container or by creating a
        // new instance.
        return (MethodInterceptor) invocation -> {
            A annotation = invocation.getMethod().getAnnotation(traceHandler.annotationType());
            Trace<?, ?> trace = traceHandler.trace(annotation);
            Class<? extends OperationType> type = trace.type();
            OperationType operationType = BeanContainer.get(type, () -> AccessibleHelp.newObject(type));
            Objects.requireNonNull(operationType);
            // The operation type stays set on the handler for the whole invocation and is cleared
            // in the finally block below.
            traceHandler.setType(operationType);

            // Read types capture their input: a single argument is stored as itself, otherwise the
            // whole array (or null) is stored.
            if (operationType instanceof AbstractReadType) {
                Object[] args = invocation.getArguments();
                if (args != null && args.length == 1)
                    operationType.setIn(args[0]);
                else
                    operationType.setIn(args);
            }
            Object proceed = null;
            PRException cause = null;
            try {
                proceed = invocation.proceed();
            } catch (Throwable t) {
                cause = PRException.of(t);
            } finally {
                // On failure proceed is still null, so read types record a null output.
                if (operationType instanceof AbstractReadType)
                    operationType.setOut(proceed);
                try {
                    operationType.record(trace, cause);
                } catch (Throwable t) {//  记录失败,记录在日志
                    operationType.log(t);
                }
                traceHandler.remove();
            }
            // The caller sees the PRException wrapper rather than the original Throwable.
            if (cause != null)
                throw cause;
            return proceed;
        };
    }

    /**
     * Exists only with the traceAdvice bean, so disabling tracing removes both.
     */
    @Bean("traceAdvisor")
    @ConditionalOnBean(name = "traceAdvice")
    Advisor traceAdvisor(TraceAnnotationHandler<?> traceHandler, @Qualifier("traceAdvice") Advice traceAdvice) {
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // Matches methods annotated with the handler's annotation type, e.g.
        // "@annotation(a.b.Log)" for an annotation class a.b.Log.
        pointcut.setExpression("@annotation(" + traceHandler.annotationType().getTypeName() + ")");
        return new DefaultPointcutAdvisor(pointcut, traceAdvice);
    }
}
