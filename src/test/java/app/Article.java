/*
 * article row with id, author id and title; id has no setter, and the two-argument constructor
 * leaves it null until insert fills it, as JdbcRepositoryTest expects.
 */
package app;

public class Article {
    private Long id;
    private Long authorId;
    private String title;

    public Article() {}

    public Article(Long authorId, String title) {
        this.authorId = authorId;
        this.title = title;
    }

    public Long getId() {
        return id;
    }

    public Long getAuthorId() {
        return authorId;
    }

    public String getTitle() {
        return title;
    }
}
