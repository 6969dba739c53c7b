/*
 * checks static access through BeanContainer to the running Spring context: lookups by name and
 * type, creating and registering missing beans, parameter names, and bean definitions for classes
 * found by annotation or by supertype. The second test also checks that existing beans and
 * registrations are not replaced, and that a log.path system property set before initialize wins
 * over the context's own property. It swaps BeanContainer's static context field and restores it
 * in finally so that later tests still see the started context.
 */
package shz.spring;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import app.Article;
import app.ArticleCount;
import app.ArticleService;
import app.TestApplication;
import shz.jdbc.JdbcExecutor;
import shz.jdbc.JdbcRepository;
import shz.spring.jdbc.JdbcRepositoryFactory;

@SpringBootTest(classes = TestApplication.class)
class BeanContainerTest {

    @Test
    void servesTheContextToStaticCallers() throws NoSuchMethodException {
        // the test expects log.path to be target/log after start, and the second test puts this
        // value back.
        assertEquals("target/log", System.getProperty("log.path"));
        Object service = BeanContainer.get("articleService");
        assertSame(service, BeanContainer.get(ArticleService.class));
        assertEquals(ArticleService.class, BeanContainer.getBeanClass(service));
        // an unknown name, or a type that is not a bean, gives null rather than an exception.
        assertNull(BeanContainer.get("absent"));
        assertNull(BeanContainer.get(BeanContainerTest.class));

        // with no StringBuilder bean the supplier runs and its result is registered, so the next
        // lookup by type returns the same object.
        StringBuilder made = BeanContainer.get(StringBuilder.class, StringBuilder::new);
        assertSame(made, BeanContainer.get(StringBuilder.class));
        // name plus class name: the test expects an app.Article bean named article to be created
        // and then found by type.
        Article byClassName = BeanContainer.get("article", "app.Article");
        assertSame(byClassName, BeanContainer.get(Article.class));

        // the test expects the source names, such as id and title for rename and authorId and
        // title for the constructor.
        assertArrayEquals(new String[]{"id", "title"}, BeanContainer.getParameterNames(ArticleService.class.getMethod("rename", Long.class, String.class)));
        assertArrayEquals(new String[]{"authorId", "title"}, BeanContainer.getParameterNames(Article.class.getConstructor(Long.class, String.class)));

        // classes annotated with FunctionalInterface, such as ArticleCount, get a bean that
        // JdbcRepositoryFactory builds from the class and the JdbcExecutor; the bean is found
        // under the simple class name, and the test expects count to give 0.
        BeanContainer.registerBeanDefinitionAnnotatedWith(FunctionalInterface.class, JdbcRepositoryFactory.class, c -> new Object[]{c, BeanContainer.get(JdbcExecutor.class)});
        assertEquals(0L, BeanContainer.<ArticleCount>get("ArticleCount").count());
    }

    @Test
    void existingBeansAndStartValuesWin() {
        // ArticleService already exists, so the supplier must not run.
        assertNotNull(BeanContainer.get(ArticleService.class, () -> fail("supplier called")));
        // repositories are already registered at start, and BadQueryRepository's name is held by
        // TestApplication's String bean, so the function must not be called.
        BeanContainer.registerBeanDefinitionChildes(JdbcRepository.class, JdbcRepositoryFactory.class, c -> fail("registered again: " + c));
        // the first call registers ArticleCount if the other test has not already done so; the
        // second call must then find it and never call its function.
        BeanContainer.registerBeanDefinitionAnnotatedWith(FunctionalInterface.class, JdbcRepositoryFactory.class, c -> new Object[]{c, BeanContainer.get(JdbcExecutor.class)});
        BeanContainer.registerBeanDefinitionAnnotatedWith(FunctionalInterface.class, JdbcRepositoryFactory.class, c -> fail("registered again: " + c));

        ApplicationContext started = BeanContainer.getContext();
        // the started context is saved and the field cleared before initialize runs against a new
        // context.
        ReflectionTestUtils.setField(BeanContainer.class, "context", null);
        System.setProperty("log.path", "set-at-start");
        try {
            GenericApplicationContext other = new GenericApplicationContext();
            // the new context says log.path=configured, yet the test expects the value set before
            // initialize to remain.
            TestPropertyValues.of("log.path=configured").applyTo(other);
            new BeanContainer().initialize(other);
            assertEquals("set-at-start", System.getProperty("log.path"));
        } finally {
            ReflectionTestUtils.setField(BeanContainer.class, "context", started);
            System.setProperty("log.path", "target/log");
        }
    }
}
