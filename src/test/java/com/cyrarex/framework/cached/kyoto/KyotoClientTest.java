/*
 * Exercises KyotoClient through instances fetched by name: plain and byte values, counters, lists,
 * maps, transactions, a file database across close, and a dump reloaded by a new instance. Several
 * tests share "kyoto_test" and keep apart by key prefix. The add assertions hold only when the
 * store starts without these keys.
 */
package com.cyrarex.framework.cached.kyoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class KyotoClientTest {

    /**
     * Builds a map from alternating keys and values; an odd count throws. Map equality ignores
     * order.
     */
    static Map<String, String> map(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void stringsAndBytes() throws Exception {
        KyotoClient cache = KyotoClient.getInstance("kyoto_test");
        assertTrue(cache.add("s:1", "one"));
        // add keeps the existing value, which the later "one+" shows.
        assertFalse(cache.add("s:1", "uno"));
        cache.append("s:1", "+");
        // Appending to a missing key creates it.
        cache.append("s:new", "fresh");
        assertEquals("one+", cache.get("s:1"));
        assertEquals("fresh", cache.get("s:new"));
        cache.setMulti(map("s:2", "two", "s:3", "three"));
        // Missing keys are left out of getMulti rather than mapped to null.
        assertEquals(map("s:1", "one+", "s:3", "three"), cache.getMulti(Arrays.asList("s:1", "s:3", "s:missing")));
        assertTrue(cache.delete("s:2"));
        assertFalse(cache.delete("s:2"));
        assertNull(cache.get("s:2"));

        assertTrue(cache.b_add("b:1", new byte[]{1, 2}));
        assertFalse(cache.b_add("b:1", new byte[]{9}));
        cache.b_append("b:1", new byte[]{3});
        assertArrayEquals(new byte[]{1, 2, 3}, cache.b_get("b:1"));
        Map<String, byte[]> bytes = new HashMap<>();
        bytes.put("b:2", new byte[]{4});
        bytes.put("b:3", new byte[]{5, 6});
        cache.b_setMulti(bytes);
        // b_set replaces the value b_setMulti wrote, so "b:2" reads {7}.
        cache.b_set("b:2", new byte[]{7});
        Map<String, byte[]> found = cache.b_getMulti(Arrays.asList("b:2", "b:3", "b:missing"));
        assertEquals(2, found.size());
        assertArrayEquals(new byte[]{7}, found.get("b:2"));
        assertArrayEquals(new byte[]{5, 6}, found.get("b:3"));
    }

    @Test
    public void counters() throws Exception {
        KyotoClient cache = KyotoClient.getInstance("kyoto_test");
        assertTrue(cache.addCounter("c:1", 10));
        assertFalse(cache.addCounter("c:1", 99));
        // Counters come back as doubles: 10 + 1 = 11, then + 5 = 16, - 1 = 15 and - 3 = 12.
        assertEquals(11.0, cache.incr("c:1"), 0);
        assertEquals(16.0, cache.incr("c:1", 5), 0);
        assertEquals(15.0, cache.decr("c:1"), 0);
        assertEquals(12.0, cache.decr("c:1", 3), 0);
        assertEquals(12, cache.getCounter("c:1"));
        // A missing counter starts at 0, so decr gives -1 and creates it.
        assertEquals(-1.0, cache.decr("c:new"), 0);
        cache.setCounter("c:2", 7);
        // A missing counter reads as 0 but is left out of getCounterMulti, hence three entries for
        // four keys.
        assertEquals(0, cache.getCounter("c:missing"));
        Map<String, Long> counters = cache.getCounterMulti(Arrays.asList("c:1", "c:2", "c:new", "c:missing"));
        assertEquals(3, counters.size());
        assertEquals(Long.valueOf(12), counters.get("c:1"));
        assertEquals(Long.valueOf(7), counters.get("c:2"));
        assertEquals(Long.valueOf(-1), counters.get("c:new"));
    }

    @Test
    public void lists() throws Exception {
        KyotoClient cache = KyotoClient.getInstance("kyoto_test");
        cache.lset("l:1", "a", "b");
        cache.lappend("l:1", "c");
        cache.lappend("l:1", "a");
        assertEquals(Arrays.asList("a", "b", "c", "a"), cache.lget("l:1"));
        // lrem removes every equal element: [a, b, c, a] becomes [b, c].
        cache.lrem("l:1", "a");
        assertEquals(Arrays.asList("b", "c"), cache.lget("l:1"));
        assertTrue(cache.ladd("l:2", Arrays.asList("x")));
        // ladd fails once the list exists, whatever its contents.
        assertFalse(cache.ladd("l:2", "y"));
        cache.lappend("l:3", "only");
        // A missing list reads as an empty list, not null, and is left out of lgetMulti.
        assertTrue(cache.lget("l:missing").isEmpty());
        Map<String, ?> lists = cache.lgetMulti(Arrays.asList("l:1", "l:2", "l:3", "l:missing"));
        assertEquals(3, lists.size());
        assertEquals(Arrays.asList("x"), lists.get("l:2"));
        assertEquals(Arrays.asList("only"), lists.get("l:3"));
    }

    @Test
    public void maps() throws Exception {
        KyotoClient cache = KyotoClient.getInstance("kyoto_test");
        cache.hset("h:1", map("name", "song"));
        // Adding a whole map fails when the key exists; adding one field fails only when that
        // field exists.
        assertFalse(cache.hadd("h:1", map("name", "other")));
        assertTrue(cache.hadd("h:1", "artist", "someone"));
        assertFalse(cache.hadd("h:1", "artist", "nobody"));
        // hput replaces a field's value and keeps the other fields.
        cache.hput("h:1", "name", "new song");
        assertEquals(map("name", "new song", "artist", "someone"), cache.hget("h:1"));
        assertTrue(cache.hrem("h:1", "artist"));
        assertEquals(map("name", "new song"), cache.hget("h:1"));
        assertTrue(cache.hadd("h:2", map("k", "v")));
        assertTrue(cache.hget("h:missing").isEmpty());
        Map<String, Map<String, String>> maps = cache.hgetMulti(Arrays.asList("h:1", "h:2", "h:missing"));
        assertEquals(2, maps.size());
        assertEquals(map("k", "v"), maps.get("h:2"));
    }

    @Test
    public void rollbackBringsBackTheRecordsOfBegin() throws Exception {
        KyotoClient cache = KyotoClient.getInstance("kyoto_test");
        cache.set("t:1", "before");
        cache.beginTransaction();
        cache.set("t:1", "during");
        cache.set("t:2", "new");
        cache.incr("t:counter");
        cache.rollback();
        assertEquals("before", cache.get("t:1"));
        assertNull(cache.get("t:2"));
        assertEquals(0, cache.getCounter("t:counter"));
        cache.beginTransaction();
        cache.set("t:1", "committed");
        cache.commit();
        cache.rollback();
        assertEquals("committed", cache.get("t:1"));
    }

    @Test
    public void aFileDatabaseKeepsItsRecordsAcrossCloseAndReopen() throws Exception {
        // Deleting the file first makes the first instance start empty.
        new File("target/kyoto_file_test.kch").delete();
        KyotoClient db = KyotoClient.getInstance("kyoto_file_test");
        db.set("f:1", "kept");
        db.set("f:2", "deleted");
        db.delete("f:2");
        db.incr("f:counter", 3);
        db.beginTransaction();
        db.set("f:3", "committed");
        db.commit();
        db.beginTransaction();
        db.set("f:4", "rolled back");
        // Closed with a transaction still open. The reopened instance is expected to lack "f:4",
        // so the unfinished transaction is not kept, while the commit and the earlier writes are.
        db.close();

        KyotoClient reopened = KyotoClient.getInstance("kyoto_file_reopen_test");
        assertEquals("kept", reopened.get("f:1"));
        assertNull(reopened.get("f:2"));
        // incr by 3 on a missing counter stored 3.
        assertEquals(3, reopened.getCounter("f:counter"));
        assertEquals("committed", reopened.get("f:3"));
        assertNull(reopened.get("f:4"));
        reopened.close();
    }

    @Test
    public void aDumpIsLoadedByTheNextInMemoryInstance() throws Exception {
        // The dump of one in-memory instance is expected to be loaded when the other instance name
        // starts.
        new File("target/kyoto_dump_test.dump").delete();
        KyotoClient cache = KyotoClient.getInstance("kyoto_dump_test");
        cache.set("d:1", "dumped");
        cache.setCounter("d:counter", 42);
        cache.dump("target/kyoto_dump_test.dump");

        KyotoClient restarted = KyotoClient.getInstance("kyoto_dump_reload_test");
        assertEquals("dumped", restarted.get("d:1"));
        assertEquals(42, restarted.getCounter("d:counter"));
    }
}
