/*
 * article queries for the JDBC repository support: find and findByTitle carry no SQL, while search
 * and byAuthor give SQL that names arguments as #{#name}.
 */
package app;

import java.util.List;

import shz.jdbc.JdbcRepository;
import shz.jdbc.annotation.Repository;
import shz.jdbc.annotation.query.Param;
import shz.jdbc.annotation.query.Query;
import shz.jdbc.annotation.query.Where;

@Repository
public interface ArticleRepository extends JdbcRepository {

    /**
     * JdbcRepositoryTest expects these parameters to carry Where annotations for the columns
     * author_id and title.
     */
    Article find(Long authorId, String title);

    @Query("select * from article where title like #{#keyword} order by id")
    List<Article> search(String keyword);

    Article findByTitle(@Where(column = "title") String name);

    @Query("select * from article where author_id = #{#author}")
    List<Article> byAuthor(@Param("author") Long authorId);
}
