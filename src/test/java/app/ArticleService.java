/*
 * article operations, each marked with a Traced operation so that its calls are recorded as OpLog
 * entries. create, rename and delete pass an input to OperationType.get().setIn before changing
 * anything, while the reads make no setIn call. Writes go through the repository or straight
 * through JdbcTemplate.
 */
package app;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import shz.spring.trace.OperationType;
import shz.tuple.Tuple2;

@Service
public class ArticleService {
    private final ArticleRepository repository;
    private final JdbcTemplate jdbcTemplate;

    public ArticleService(ArticleRepository repository, JdbcTemplate jdbcTemplate) {
        this.repository = repository;
        this.jdbcTemplate = jdbcTemplate;
    }

    @Traced(Op.CREATE)
    public Article create(Article article) {
        OperationType.get().setIn(article);
        repository.insert(article);
        return article;
    }

    @Traced(Op.READ)
    public Article read(Long id) {
        return repository.selectById(Article.class, id);
    }

    @Traced(Op.READ)
    public Article[] readAll(Long id) {
        return new Article[]{repository.selectById(Article.class, id)};
    }

    @Traced(Op.UPDATE)
    public void rename(Long id, String title) {
        // the input is Tuple2.apply of the article class and the id; TraceTest expects the entry
        // to list only the changed title.
        OperationType.get().setIn(Tuple2.apply(Article.class, id));
        jdbcTemplate.update("update article set title = ? where id = ?", title, id);
    }

    @Traced(Op.DELETE)
    public void delete(Long id) {
        OperationType.get().setIn(Tuple2.apply(Article.class, id));
        // a missing id deletes zero rows and throws, which TraceTest expects to be recorded as a
        // DELETE error and rethrown; rename makes no such check.
        if (jdbcTemplate.update("delete from article where id = ?", id) == 0)
            throw new IllegalArgumentException("no article " + id);
    }
}
