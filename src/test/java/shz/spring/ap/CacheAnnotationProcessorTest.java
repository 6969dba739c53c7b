/*
 * checks @Cacheable on plain methods of Calls, an object made with new rather than by Spring,
 * using runs to count how often a body really executes. It covers equal arguments returning the
 * cached result, @CacheKey limiting the key to named fields, cacheType choosing the cache class
 * kept in LocalCache.CACHE under the cache name, and null results being cached.
 */
package shz.spring.ap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.Article;
import shz.cache.CacheKey;
import shz.cache.Cacheable;
import shz.cache.LfuCache;
import shz.cache.LocalCache;
import shz.cache.LruCache;
import shz.cache.MapCache;
import shz.cache.RefType;

class CacheAnnotationProcessorTest {

    static class Calls {
        /**
         * counts the real executions of the cached bodies below.
         */
        int runs;

        @Cacheable(name = "square")
        Integer square(int x) {
            runs++;
            return x * x;
        }

        @Cacheable(name = "length")
        int length(Article article) {
            runs++;
            return article.getTitle().length();
        }

        @Cacheable(name = "title", cacheType = Cacheable.CacheType.LRU, capacity = 8)
        String title(@CacheKey(keys = "title") Article article) {
            runs++;
            return article.getTitle() + article.getAuthorId();
        }

        @Cacheable(name = "sign", cacheType = Cacheable.CacheType.LFU)
        String sign(int x) {
            runs++;
            if (x < 0)
                return "negative";
            return "positive";
        }

        @Cacheable(name = "nothing", refType = RefType.SOFT)
        String nothing(String s) {
            runs++;
            return null;
        }
    }

    @Test
    void sameArgumentsDoNotRunTheBodyAgain() {
        Calls calls = new Calls();
        // square(3) twice runs the body once, so runs is 1; square(4) is a new key and makes runs
        // 2.
        assertEquals(9, calls.square(3));
        assertEquals(9, calls.square(3));
        assertEquals(1, calls.runs);
        assertEquals(16, calls.square(4));
        assertEquals(2, calls.runs);
        // primitive result, key from every field of an unannotated bean
        assertEquals(3, calls.length(new Article(1L, "abc")));
        // a new Article with equal fields hits the cache even though Article has no equals, so the
        // key comes from field values; runs reaches 3.
        assertEquals(3, calls.length(new Article(1L, "abc")));
        assertEquals(3, calls.runs);
    }

    @Test
    void cacheKeyFieldsAndCacheType() {
        Calls calls = new Calls();
        // only title forms the key: (1, "a") runs and gives "a1", (2, "a") hits and still gives
        // "a1", and (2, "b") runs, so runs is 2.
        assertEquals("a1", calls.title(new Article(1L, "a")));
        assertEquals("a1", calls.title(new Article(2L, "a")));
        assertEquals("b2", calls.title(new Article(2L, "b")));
        assertEquals(2, calls.runs);
        // calling these first makes sure the caches named square and sign are present when looked
        // up below.
        calls.square(1);
        calls.sign(1);
        // the default type gives MapCache, while LRU and LFU give LruCache and LfuCache.
        assertTrue(LocalCache.CACHE.get("square") instanceof MapCache);
        assertTrue(LocalCache.CACHE.get("title") instanceof LruCache);
        assertTrue(LocalCache.CACHE.get("sign") instanceof LfuCache);
    }

    @Test
    void everyReturnAndNullAreCached() {
        Calls calls = new Calls();
        // each return branch is cached under its own argument, and nothing's null result is cached
        // too, so only sign(-1), sign(1) and the first nothing("x") run, which makes 3.
        assertEquals("negative", calls.sign(-1));
        assertEquals("positive", calls.sign(1));
        assertEquals("negative", calls.sign(-1));
        assertEquals("positive", calls.sign(1));
        assertNull(calls.nothing("x"));
        assertNull(calls.nothing("x"));
        assertEquals(3, calls.runs);
    }
}
