/*
 * checks the JDBC repository support through ArticleRepository. It covers insert filling the
 * generated id, selectById, a query derived from parameters with no SQL, and @Query text with
 * named arguments. It also checks that the compiled interface carries added Where and Param
 * annotations while keeping the ones written by hand.
 */
package shz.spring.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Parameter;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import app.Article;
import app.ArticleRepository;
import app.TestApplication;
import shz.jdbc.annotation.query.Param;
import shz.jdbc.annotation.query.Where;

// without the trace advisor nothing else creates SpringAutoConfiguration before ArticleService, which needs a repository
@SpringBootTest(classes = TestApplication.class, properties = "trace.enabled=false")
class JdbcRepositoryTest {
    @Autowired
    ArticleRepository repository;

    @Test
    void insertSelectAndQuery() {
        Article first = new Article(7L, "spring jdbc"), second = new Article(7L, "spring aop");
        // insert returns the affected row count, 1, and sets the generated id on the object, which
        // the next line checks.
        assertEquals(1, repository.insert(first));
        repository.insert(second);
        repository.insert(new Article(8L, "spring jdbc"));
        assertNotNull(first.getId());
        assertEquals("spring jdbc", repository.selectById(Article.class, first.getId()).getTitle());

        // find matches both author_id and title, so the author-8 row with the same title is not
        // returned.
        assertEquals(first.getId(), repository.find(7L, "spring jdbc").getId());
        // no match gives null rather than an exception.
        assertNull(repository.find(9L, "spring jdbc"));
        // the argument is used as a LIKE pattern, and results are filtered to author 7 because
        // other tests may share the table; order by id puts first before second.
        assertEquals(List.of(first.getId(), second.getId()), repository.search("spring%").stream().filter(a -> a.getAuthorId() == 7L).map(Article::getId).collect(Collectors.toList()));
        assertTrue(repository.search("none%").isEmpty());
    }

    @Test
    void processorAddsAnnotationsAndKeepsWrittenOnes() throws NoSuchMethodException {
        Parameter[] find = ArticleRepository.class.getMethod("find", Long.class, String.class).getParameters();
        // the column for authorId is author_id, so camel case becomes underscores.
        assertEquals("author_id", find[0].getAnnotation(Where.class).column());
        assertEquals("title", find[1].getAnnotation(Where.class).column());
        assertEquals("keyword", ArticleRepository.class.getMethod("search", String.class).getParameters()[0].getAnnotation(Param.class).value());

        repository.insert(new Article(21L, "kept where"));
        // findByTitle keeps the written column title even though the parameter is called name.
        assertEquals(21L, repository.findByTitle("kept where").getAuthorId());
        // the written @Param("author") is kept, matching #{#author} in the query.
        assertEquals("kept where", repository.byAuthor(21L).get(0).getTitle());
    }
}
