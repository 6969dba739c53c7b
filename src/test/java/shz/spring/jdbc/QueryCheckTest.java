/*
 * starts TestApplication with app.bad-query=true, which removes the String bean holding
 * BadQueryRepository's name, and expects the start to fail because that repository's query is not
 * a select. The deepest cause's message must name the class and the method.
 */
package shz.spring.jdbc;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.core.NestedExceptionUtils;

import app.TestApplication;

class QueryCheckTest {

    @Test
    void nonSelectQueryStopsTheStart() {
        Exception e = assertThrows(Exception.class, () -> SpringApplication.run(TestApplication.class, "--app.bad-query=true"));
        assertTrue(NestedExceptionUtils.getMostSpecificCause(e).getMessage().startsWith("Query注解value值不合法,必须为select查询语句,类:app.BadQueryRepository,方法:clear"));
    }
}
