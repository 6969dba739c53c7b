/*
 * Carries out book operations. Inserts and reads go through BookRepository, while rename and
 * remove run SQL directly through JdbcTemplate. The audited write methods record their input with
 * OperationType.get().setIn before writing. That input is the book itself or a (Book.class, id)
 * pair. countOf results are cached by author name.
 */
package example;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import shz.cache.Cacheable;
import shz.spring.trace.OperationType;
import shz.tuple.Tuple2;

@Service
public class BookService {
    private final BookRepository repository;
    private final JdbcTemplate jdbcTemplate;

    public BookService(BookRepository repository, JdbcTemplate jdbcTemplate) {
        this.repository = repository;
        this.jdbcTemplate = jdbcTemplate;
    }

    @Audited(Operation.ADD_BOOK)
    public Book add(Book book) {
        // The input is recorded before insert, so it is already set if the insert throws.
        OperationType.get().setIn(book);
        repository.insert(book);
        return book;
    }

    @Audited(Operation.READ_BOOK)
    public Book get(Long id) {
        return repository.selectById(Book.class, id);
    }

    @Audited(Operation.RENAME_BOOK)
    public Book rename(Long id, String title) {
        OperationType.get().setIn(Tuple2.apply(Book.class, id));
        // If no row has this id, the update changes nothing and the following select result is
        // returned as is.
        jdbcTemplate.update("update book set title = ? where id = ?", title, id);
        return repository.selectById(Book.class, id);
    }

    @Audited(Operation.REMOVE_BOOK)
    public void remove(Long id) {
        OperationType.get().setIn(Tuple2.apply(Book.class, id));
        jdbcTemplate.update("delete from book where id = ?", id);
    }

    /**
     * kept in LocalCache.CACHE by author: a second call gives the same answer without counting again
     */
    @Cacheable(name = "bookCount", capacity = 100)
    public String countOf(String authorName) {
        List<Book> books = repository.byAuthor(authorName);
        // Because the result is cached, the timestamp shows when the count was computed, not when
        // it is served.
        return books.size() + " books by " + authorName + ", counted at " + LocalDateTime.now();
    }

    public List<Map<String, Object>> logs() {
        // Each row becomes a map keyed by column name, in ascending id order.
        return jdbcTemplate.queryForList("select op, content, error, created_at from op_log order by id");
    }
}
