/*
 * runs ArticleService calls under their Traced operations and reads back the op_log rows to check
 * each recorded entry. Every test first empties op_log, and logs() renders the rows in id order as
 * op, then content, then " ! " and the error when one is set.
 */
package shz.spring.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import app.Article;
import app.ArticleService;
import app.TestApplication;

@SpringBootTest(classes = TestApplication.class)
class TraceTest {
    @Autowired
    ArticleService service;
    @Autowired
    JdbcTemplate jdbcTemplate;

    @BeforeEach
    void clearLogs() {
        jdbcTemplate.update("delete from op_log");
    }

    List<String> logs() {
        // a row with op DELETE, content "null" and error "no article 404" renders as "DELETE null
        // ! no article 404".
        return jdbcTemplate.queryForList("select op, content, error from op_log order by id").stream()
                .map(r -> r.get("op") + " " + r.get("content") + (r.get("error") == null ? "" : " ! " + r.get("error")))
                .collect(Collectors.toList());
    }

    @Test
    void recordsCreateReadUpdateDelete() {
        Long id = service.create(new Article(1L, "first")).getId();
        service.read(id);
        service.rename(id, "second");
        service.delete(id);
        // create and delete record the article's fields in braces, read records the id then the
        // article, and update records only the changed title.
        assertEquals(List.of(
                "CREATE {id=" + id + ", authorId=1, title=first}",
                "READ " + id + " -> {id=" + id + ", authorId=1, title=first}",
                "UPDATE title: first -> second",
                "DELETE {id=" + id + ", authorId=1, title=second}"), logs());
    }

    @Test
    void readOfAnArrayIsRecordedAndLeavesTheArray() {
        Long id = service.create(new Article(1L, "first")).getId();
        assertEquals("first", service.readAll(id)[0].getTitle());
        // index 1 because index 0 holds the CREATE entry; readAll must still return its array.
        assertTrue(logs().get(1).startsWith("READ " + id + " -> "));
    }

    @Test
    void failuresAreRecordedAndRethrown() {
        // the entry is recorded with a null out and the message, and the exception still reaches
        // the caller.
        assertEquals("no article 404", assertThrows(RuntimeException.class, () -> service.delete(404L)).getMessage());
        // renaming a missing id returns normally, yet its entry has empty content, because no
        // changes were found, plus an error from the trace support.
        service.rename(404L, "none");
        assertEquals(List.of("DELETE null ! no article 404", "UPDATE  ! 原数据不存在"), logs());
    }
}
