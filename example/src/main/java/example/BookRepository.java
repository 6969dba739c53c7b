/*
 * Declares the book queries on top of JdbcRepository, which supplies the insert and selectById
 * calls that BookService makes.
 */
package example;

import java.time.LocalDate;
import java.util.List;

import shz.jdbc.JdbcRepository;
import shz.jdbc.annotation.Repository;
import shz.jdbc.annotation.query.Query;

@Repository
public interface BookRepository extends JdbcRepository {

    List<Book> byAuthor(String authorName);

    /**
     * This returns books published strictly after the given date, earliest first.
     */
    @Query("select * from book where published > #{#after} order by published")
    List<Book> publishedAfter(LocalDate after);
}
