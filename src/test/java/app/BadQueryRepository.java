/*
 * repository whose query deletes instead of selecting; QueryCheckTest expects it to stop the
 * start.
 */
package app;

import shz.jdbc.JdbcRepository;
import shz.jdbc.annotation.Repository;
import shz.jdbc.annotation.query.Query;

@Repository
public interface BadQueryRepository extends JdbcRepository {

    @Query("delete from article")
    Article clear();
}
