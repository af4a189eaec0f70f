/*
 * Exercises a shared EntryCache through add, get, remove, size and list, first from one thread and
 * then from three at once. NAME_ASCENDING runs the tests by method name, so the numeric prefixes
 * fix the order test1, test2, test3, test4, and each test sees the cache as the test before it
 * left it. Every test removes what it adds except test4, so the size assertions in test2 and test4
 * hold only when the tests before them left the cache empty.
 */
package com.norvanix.playback.test;

import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.media.cache.CacheEntry;
import com.norvanix.media.cache.EntryCache;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConcurrentCacheTest {

    /**
     * Created once for the whole class and shared by every test method and by the worker threads
     * of test3.
     */
    public static EntryCache cache;

    @BeforeClass
    public static void setUp() {
        cache = EntryCache.create();
    }

    @Test
    public void test2Remove() {
        String key = UUID.randomUUID().toString();
        cache.add(key);
        assertNotNull(cache.get(key));
        cache.remove(key);
        // Expects zero, not a size relative to before the add, so any entry left over by an
        // earlier test would fail this check.
        assertEquals(0, cache.size());
    }

    @Test
    public void test4AddTwice() {
        String key = UUID.randomUUID().toString();
        cache.add(key);
        // The second add of the same key must not create a second entry; the size check below
        // expects one.
        cache.add(key);
        assertNotNull(cache.get(key));
        assertEquals(1, cache.size());
    }

    @Test
    public void test1RemoveReturnsValue() {
        String key = UUID.randomUUID().toString();
        cache.add(key);
        CacheEntry d = cache.get(key);
        assertNotNull(d);
        // remove hands back the stored entry; a second remove of the same key finds nothing and
        // returns null.
        assertEquals(d, cache.remove(key));
        assertNull(cache.remove(key));
    }


    @Test
    public void test3ConcurrentAccess() throws InterruptedException, ExecutionException {
        ExecutorService executorService = ExecutorFactory.create("concurrent-access");
        CompletableFuture<Boolean> f = new CompletableFuture<>();
        CompletableFuture<Boolean> f1 = new CompletableFuture<>();
        CompletableFuture<Boolean> f2 = new CompletableFuture<>();
        executorService.submit(
                () -> {
                    int t = 1000;
                    try {
                        while (t > 0) {
                            t--;
                            // Keys are distinct per thread and per pass ("p1" plus the counter),
                            // so a non-null return here is treated as a failure.
                            if (cache.add("p1" + t) != null) {
                                throw new RuntimeException("Failed to add to collection");
                            }
                            CacheEntry d;
                            // Removes whatever entry heads the list, which may belong to the other
                            // writer; if another thread removed it first, remove returns null and
                            // the loop reads the list head again. Over 1000 passes each writer
                            // adds and removes one entry per pass, so the cache ends empty.
                            do {
                                d = cache.list().get(0);
                            } while(cache.remove(d.getId()) == null);
                        }
                        f.complete(true);
                    } catch (Exception e) {
                        f.completeExceptionally(e);
                    }
                }
        );

        executorService.submit(
                () -> {
                    int t = 1000;
                    try {
                        while (t > 0) {
                            t--;
                            if (cache.add("p2" + t) != null) {
                                throw new RuntimeException("Failed to add to collection");
                            }
                            CacheEntry d;
                            do {
                                d = cache.list().get(0);
                            } while(cache.remove(d.getId()) == null);
                        }
                        f1.complete(true);
                    } catch (Exception e) {
                        f1.completeExceptionally(e);
                    }
                }
        );

        executorService.submit(
                () -> {
                    int t = 1000;
                    try {
                        while (t > 0) {
                            t--;
                            // Only reads the list while the two writers change it; an exception
                            // thrown by list fails this future.
                            cache.list();
                        }
                        f2.complete(true);
                    } catch (Exception e) {
                        f2.completeExceptionally(e);
                    }
                }
        );
        // shutdown accepts no new tasks but lets the three submitted tasks run to the end.
        executorService.shutdown();

        // get blocks until each task finishes and rethrows a task failure as ExecutionException,
        // which fails the test.
        f.get();
        f1.get();
        f2.get();
    }

}
