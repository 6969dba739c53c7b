package app;

import shz.jdbc.annotation.query.Query;

/**
 * found by its annotation through BeanContainer.registerBeanDefinitionAnnotatedWith
 */
@FunctionalInterface
public interface ArticleCount {

    /**
     * On an empty article table this gives 0, which BeanContainerTest expects.
     */
    @Query("select count(*) from article")
    long count();
}
