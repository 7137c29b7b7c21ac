/*
 * Wraps a Kyoto Cabinet database behind named, lazily created singletons whose settings (type,
 * max_size, max_item, file_db, load_file_dump) come from Config under the instance name. Type
 * "file" opens an on-disk hash database. Any other type opens an in-memory cache database, which
 * loads a snapshot at startup when one is configured and dumps it back to the same path from a JVM
 * shutdown hook. On top of plain string and byte operations it layers counters and JSON-encoded
 * lists and maps. Their read-modify-write steps are serialised per key through a static spin-lock
 * map, and transaction state is guarded by the same static lock used for instance creation.
 */
package com.cyrarex.framework.cached.kyoto;

import com.cyrarex.framework.common.Config;
import com.cyrarex.framework.common.LogUtil;
import com.cyrarex.framework.util.ConvertUtils;
import com.cyrarex.framework.util.JSONUtil;
import com.cyrarex.framework.util.StringUtils;

import fm.last.commons.kyoto.Atomicity;
import fm.last.commons.kyoto.DbType;
import fm.last.commons.kyoto.KyotoDb;
import fm.last.commons.kyoto.Synchronization;
import fm.last.commons.kyoto.factory.Compressor;
import fm.last.commons.kyoto.factory.KyotoDbBuilder;
import fm.last.commons.kyoto.factory.Mode;
import fm.last.commons.kyoto.factory.Option;
import fm.last.commons.lang.units.IecByteUnit;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class KyotoClient {

    /**
     * String.getBytes and new String both use the platform default charset, so byte keys match
     * their String form only under the same default.
     */
    public static class Utils {

        public static byte[] string2byte(String value) {
            return value.getBytes();
        }

        public static String bytes2string(byte[] bytes) {
            return new String(bytes);
        }

        /**
         * ByteBuffer reads the first eight bytes big-endian, and extra bytes are ignored; null or
         * shorter input throws and yields 0. For example {0,0,0,0,0,0,1,2} gives 258.
         */
        public static long byte2long(byte[] bytes) {
            try {
                ByteBuffer bb = ByteBuffer.wrap(bytes);
                return bb.getLong();
            } catch (Exception ex) {
                return 0;
            }
        }
    }
    final static Logger _logger = LogUtil.getLogger(KyotoClient.class);
    /**
     * Registry of open clients by instance name; only getInstance fills it, and the shutdown hook
     * walks it.
     */
    static Map<String, KyotoClient> instances = new ConcurrentHashMap<>();
    /**
     * Static, so one lock serialises instance creation and every transaction change across all
     * clients.
     */
    final static Lock createLock = new ReentrantLock();
    /**
     * Keys currently claimed by lockKey. Because it is static, the same key name contends across
     * every instance, not only within one client.
     */
    final static Map<String, Boolean> mapLockKey = new ConcurrentHashMap<>();

    static {
        // At JVM exit, each registered non-file instance that has load_file_dump configured is
        // dumped to that path, the same one createInCache loads from, so in-memory contents
        // survive a restart. The type lookup mirrors the constructor and defaults to memory.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                for (Map.Entry<String, KyotoClient> entry : instances.entrySet()) {
                    String type = ConvertUtils.toString(Config.getParam(entry.getKey(), "type"), "memory").trim().toLowerCase();
                    if (!type.equalsIgnoreCase("file")) {
                        String filedump = Config.getParam(entry.getKey(), "load_file_dump");
                        if (!StringUtils.isEmpty(filedump) && entry.getValue().dump(filedump)) {
                            _logger.info("kyoto instance " + entry.getKey() + " dump file to " + filedump + " success");
                        }
                    }

                }
            }
        });
    }

    /**
     * Double-checked creation: the unlocked get serves the common case, and the second get under
     * createLock stops two threads from both constructing the same name. A constructor failure
     * propagates, and nothing is registered.
     */
    public static KyotoClient getInstance(String instanceName) throws Exception {
        KyotoClient instance;
        instance = instances.get(instanceName);
        if (instance == null) {
            try {
                createLock.lock();
                instance = instances.get(instanceName);
                if (instance == null) {
                    instance = new KyotoClient(instanceName);
                    instances.put(instanceName, instance);
                }
            } finally {
                createLock.unlock();
            }
        }
        return instance;
    }
    /**
     * Set once by createInCache or createInFile; the methods that use it directly assume
     * construction succeeded.
     */
    KyotoDb db = null;
    /**
     * Held per instance, but the transaction methods read and write it under the static
     * createLock.
     */
    boolean inTransaction = false;

    /**
     * Any type other than file, including a missing one, selects the in-memory cache.
     */
    KyotoClient(String instanceName) throws Exception {
        String type = ConvertUtils.toString(Config.getParam(instanceName, "type"), "memory").trim().toLowerCase();
        switch (type) {
            case "file":
                createInFile(instanceName);
                break;
            default:
                createInCache(instanceName);
                break;
        }

    }

    /**
     * The bucket count is 1.5 times max_item, truncated to int. With the defaults, 1000000 items
     * give 1500000 buckets and memory is capped at 512 MiB. The snapshot is loaded only after
     * open, and only when load_file_dump is set.
     */
    final void createInCache(String instanceName) throws Exception {
        int max_memory = ConvertUtils.toInt(Config.getParam(instanceName, "max_size"), 512);
        int max_item = ConvertUtils.toInt(Config.getParam(instanceName, "max_item"), 1000000);
        int bucket = (int) (max_item * 1.5);
        db = new KyotoDbBuilder(DbType.CACHE_HASH).modes(Mode.READ_WRITE).buckets(bucket).maximumMemory(max_memory, IecByteUnit.MEBIBYTES).options(Option.COMPRESS).compressor(Compressor.LZO).build();
        db.open();
        _logger.info(String.format("start kyoto incache with max_size: %d, max_item: %d", max_memory, max_item));
        String filedump = Config.getParam(instanceName, "load_file_dump");
        if (!StringUtils.isEmpty(filedump)) {
            load(filedump);
        }
    }

    /**
     * file_db is required, and a missing file is first created empty. Buckets are twice max_item
     * (defaults: 10000000 items, 20000000 buckets), and max_size sets the memory-map size in MiB
     * rather than a memory cap.
     */
    final void createInFile(String instanceName) throws Exception {
        String filename = Config.getParam(instanceName, "file_db");
        if (StringUtils.isEmpty(filename)) {
            throw new RuntimeException("File database does not set.");
        }
        long max_memory = ConvertUtils.toLong(Config.getParam(instanceName, "max_size"), 512L);
        long max_item = ConvertUtils.toLong(Config.getParam(instanceName, "max_item"), 10000000L);
        long bucket = max_item * 2;
        File dbFile = new File(filename);
        if (!dbFile.isFile()) {
            if (!dbFile.createNewFile()) {
                throw new RuntimeException("");
            }
        }
        db = new KyotoDbBuilder(dbFile).modes(Mode.READ_WRITE).buckets(bucket).memoryMapSize(max_memory, IecByteUnit.MEBIBYTES).options(Option.COMPRESS).compressor(Compressor.LZO).build();
        db.open();
        _logger.info(String.format("start kyoto infile: %s with max_size: %d, max_item: %d", filename, max_memory, max_item));
    }

    /**
     * A missing dump file is skipped without logging and IO errors are only logged, so
     * construction still succeeds with an empty cache.
     */
    void load(String filedump) {
        if (null != db) {
            try {
                long start = System.currentTimeMillis();
                File file = new File(filedump);
                if (file.exists()) {
                    db.loadSnapshotFrom(file);
                    _logger.info(String.format("load from filedump: %s in %dms", filedump, System.currentTimeMillis() - start));
                }
            } catch (IOException ex) {
                _logger.error(LogUtil.stackTrace(ex));
            }
        }
    }

    private synchronized void lockKey(String key) {
        // Polls every 10 ms until the key can be claimed in the shared map. Each call must be
        // paired with unlockKey in a finally block, or the key stays taken.
        while (mapLockKey.putIfAbsent(key, true) != null) {
            try {
                Thread.sleep(10);
            } catch (Exception ex) {
                _logger.error(LogUtil.stackTrace(ex));
            }
        }
    }

    /**
     * Removing the entry releases the key for any thread polling in lockKey, whichever thread
     * claimed it.
     */
    private void unlockKey(String key) {
        mapLockKey.remove(key);
    }

    /**
     * Returns true only when the snapshot was written. A null db or an IOException gives false,
     * and the shutdown hook uses that result to decide whether to log success.
     */
    public boolean dump(String filedump) {
        if (null != db) {
            try {
                long start = System.currentTimeMillis();
                db.dumpSnapshotTo(new File(filedump));
                long end = System.currentTimeMillis();
                _logger.info(String.format("dump cache: %s, duration: %d(milisecond)", filedump, end - start));
                return true;
            } catch (IOException ex) {
                _logger.error(LogUtil.stackTrace(ex));
            }
        }
        return false;
    }

    /**
     * Rolling back first discards any uncommitted transaction before the database is closed.
     */
    public void close() {
        try {
            if (null != db) {
                rollback();
                db.close();

            }
        } catch (IOException ex) {
            _logger.error(LogUtil.stackTrace(ex));
        }
    }
    //===================================method normal===============================

    public boolean add(String key, String value) {
        // putIfAbsent returns false and keeps the stored value when the key already exists; ladd
        // and both hadd methods rely on this.
        return db.putIfAbsent(key, value);
    }

    public void set(String key, String value) {
        db.set(key, value);
    }

    public void setMulti(Map<String, String> keyValues) {
        db.set(keyValues, Atomicity.ATOMIC);
    }

    public String get(String key) {
        return db.get(key);
    }

    public Map<String, String> getMulti(List<String> keys) {
        return db.get(keys, Atomicity.ATOMIC);
    }

    public void append(String key, String value) {
        db.append(key, value);
    }

    public boolean delete(String key) {
        return db.remove(key);
    }

    /**
     * The b_ methods convert the String key with Utils.string2byte and pass raw byte values
     * through unchanged.
     */
    public boolean b_add(String key, byte[] value) {
        return db.putIfAbsent(Utils.string2byte(key), value);
    }

    public void b_set(String key, byte[] value) {
        db.set(Utils.string2byte(key), value);
    }

    public void b_setMulti(Map<String, byte[]> keyValues) {
        // The library takes one flat array of alternating keys and values, so a map of two entries
        // becomes {k1, v1, k2, v2}.
        byte[][] bb = new byte[keyValues.size() * 2][];
        int i = 0;
        for (Map.Entry<String, byte[]> entry : keyValues.entrySet()) {
            bb[i] = Utils.string2byte(entry.getKey());
            bb[i + 1] = entry.getValue();
            i += 2;
        }
        db.set(bb, Atomicity.ATOMIC);
    }

    public byte[] b_get(String key) {
        return db.get(Utils.string2byte(key));
    }

    public Map<String, byte[]> b_getMulti(List<String> keys) {
        Map<String, byte[]> result = new HashMap<>();
        try {
            byte[][] arrKey = new byte[keys.size()][];
            for (int i = 0; i < keys.size(); i++) {
                arrKey[i] = Utils.string2byte(keys.get(i));
            }
            // The result is read as alternating key and value pairs, so its length is twice the
            // number of entries. Any failure is logged, and whatever pairs were already collected
            // are returned.
            byte[][] bb = db.get(arrKey, Atomicity.ATOMIC);
            for (int i = 0; i < bb.length; i += 2) {
                result.put(new String(bb[i]), bb[i + 1]);
            }
        } catch (Exception ex) {
            _logger.error(LogUtil.stackTrace(ex));
        }
        return result;
    }

    public void b_append(String key, byte[] value) {
        db.append(Utils.string2byte(key), value);
    }

    //===================================method client counter========================
    public synchronized boolean addCounter(String key, long value) {
        // synchronized keeps the exists check and the set together only against other synchronized
        // calls on this client. It returns false without writing when the key exists.
        if (!db.exists(key)) {
            db.set(key, value);
            return true;
        }
        return false;
    }

    public void setCounter(String key, long value) {
        db.set(key, value);
    }

    public long getCounter(String key) {
        try {
            // Missing keys read as 0, and so do stored values shorter than eight bytes, because
            // byte2long returns 0 for them.
            byte[] bytes = db.get(Utils.string2byte(key));
            if (bytes == null) {
                return 0;
            }
            return Utils.byte2long(bytes);
        } catch (Exception ex) {
            _logger.error(LogUtil.stackTrace(ex));
            return 0;
        }
    }

    public Map<String, Long> getCounterMulti(List<String> keys) {
        Map<String, Long> result = new HashMap<>();
        try {
            byte[][] arrKey = new byte[keys.size()][];
            for (int i = 0; i < keys.size(); i++) {
                arrKey[i] = Utils.string2byte(keys.get(i));
            }
            // Pairs are decoded as in b_getMulti, with each value passed through byte2long.
            byte[][] bb = db.get(arrKey, Atomicity.ATOMIC);
            for (int i = 0; i < bb.length; i += 2) {
                result.put(new String(bb[i]), Utils.byte2long(bb[i + 1]));
            }
        } catch (Exception ex) {
            _logger.error(LogUtil.stackTrace(ex));
        }
        return result;
    }

    public double incr(String key) {
        // 0 is passed as the default for a key not yet stored; the result is returned as a double.
        return db.incrementWithDefault(key, 1, 0);
    }

    public double incr(String key, long value) {
        return db.incrementWithDefault(key, value, 0);
    }

    public double decr(String key) {
        return db.incrementWithDefault(key, -1, 0);
    }

    public double decr(String key, long value) {
        // Negating value turns the increment into a decrement, so decr(k, 3) passes -3.
        return db.incrementWithDefault(key, -value, 0);
    }
//===================================method list=================================

    // Stored as JSON array items without brackets, each followed by a comma, so items can be appended.
    String list2string(List<String> ls) {
        if (ls != null && ls.size() > 0) {
            String json = JSONUtil.Serialize(ls);
            return json.substring(1, json.length() - 1) + ",";
        }
        return "";
    }

    /**
     * Reverses list2string by dropping the trailing comma and wrapping the rest in brackets, so
     * "a","b", becomes ["a","b"]. Null or empty input gives a new, modifiable empty list.
     */
    List<String> string2list(String value) {
        if (value == null || value.length() == 0) {//empty array
            return new ArrayList<String>();
        }
        return (List<String>) JSONUtil.DeSerialize("[" + value.substring(0, value.length() - 1) + "]", List.class);
    }

    /**
     * A null or empty list is stored as the empty string, which string2list reads back as an empty
     * list.
     */
    public void lset(String key, List<String> value) {
        lockKey(key);
        try {
            set(key, list2string(value));
        } finally {
            unlockKey(key);
        }
    }

    public void lset(String key, String... value) {
        lockKey(key);
        try {
            set(key, list2string(Arrays.asList(value)));
        } finally {
            unlockKey(key);
        }
    }

    /**
     * Fails and writes nothing when the key already holds any value, even an empty string.
     */
    public boolean ladd(String key, List<String> value) {
        lockKey(key);
        try {
            return add(key, list2string(value));
        } finally {
            unlockKey(key);
        }
    }

    public boolean ladd(String key, String... value) {
        lockKey(key);
        try {
            return add(key, list2string(Arrays.asList(value)));
        } finally {
            unlockKey(key);
        }
    }

    /**
     * Appending one encoded item plus a comma keeps the stored string in list2string's format. A
     * key holding "a", after lappend of b, holds "a","b",.
     */
    public void lappend(String key, String item) {
        lockKey(key);
        try {
            append(key, JSONUtil.Serialize(item) + ",");
        } finally {
            unlockKey(key);
        }
    }

    public void lrem(String key, String item) {
        lockKey(key);
        try {
            // Every occurrence is removed by looping until remove finds none. If the last item
            // goes, the empty string is stored.
            List<String> ls = lget(key);
            while (ls.remove(item));
            set(key, list2string(ls));
        } finally {
            unlockKey(key);
        }
    }

    public List<String> lget(String key) {
        return string2list(get(key));
    }

    /**
     * Each fetched value is decoded separately, with the same format rules as lget.
     */
    public Map<String, List<String>> lgetMulti(List<String> keys) {
        Map<String, String> mapTmp = db.get(keys, Atomicity.ATOMIC);
        Map<String, List<String>> result = new HashMap<>();
        for (Map.Entry<String, String> entry : mapTmp.entrySet()) {
            result.put(entry.getKey(), string2list(entry.getValue()));
        }
        return result;
    }
//===================================method map====================================

    String map2string(Map<String, String> map) {
        // A null or empty map is stored as the empty string rather than {}, matching string2map's
        // empty case.
        if (map != null && map.size() > 0) {
            return JSONUtil.Serialize(map);
        }
        return "";
    }

    /**
     * Null or empty input gives a new HashMap, so hput and hadd can add fields to it.
     */
    Map<String, String> string2map(String value) {
        if (value == null || value.length() == 0) {
            return new HashMap<String, String>();
        }
        return (Map<String, String>) JSONUtil.DeSerialize(value, Map.class);
    }

    public void hset(String key, Map<String, String> value) {
        lockKey(key);
        try {
            set(key, map2string(value));
        } finally {
            unlockKey(key);
        }
    }

    public boolean hadd(String key, Map<String, String> value) {
        lockKey(key);
        try {
            return add(key, map2string(value));
        } finally {
            unlockKey(key);
        }
    }

    /**
     * Read-modify-write of one field: the whole map is decoded, changed and re-encoded under the
     * key lock, so concurrent hput, hadd and hrem on the same key do not lose each other's fields.
     */
    public synchronized void hput(String key, String field, String value) {
        lockKey(key);
        try {
            Map<String, String> map = hget(key);
            map.put(field, value);
            set(key, map2string(map));
        } finally {
            unlockKey(key);
        }
    }

    /**
     * Returns false without writing when the field already exists. The early return still runs
     * finally and releases the key.
     */
    public boolean hadd(String key, String field, String value) {
        lockKey(key);
        try {
            Map<String, String> map = hget(key);
            if (map.containsKey(field)) {
                return false;
            }
            map.put(field, value);
            set(key, map2string(map));
        } finally {
            unlockKey(key);
        }
        return true;
    }

    /**
     * Always returns true, whether or not the field was present, and rewrites the map even when it
     * is unchanged.
     */
    public synchronized boolean hrem(String key, String field) {
        lockKey(key);
        try {
            Map<String, String> map = hget(key);
            map.remove(field);
            set(key, map2string(map));
        } finally {
            unlockKey(key);
        }
        return true;
    }

    public Map<String, String> hget(String key) {
        return string2map(get(key));
    }

    /**
     * Uses getMulti, so the batch is fetched in one atomic call before each value is decoded.
     */
    public Map<String, Map<String, String>> hgetMulti(List<String> keys) {
        Map<String, String> mapTmp = getMulti(keys);
        Map<String, Map<String, String>> result = new HashMap<>();
        for (Map.Entry<String, String> entry : mapTmp.entrySet()) {
            result.put(entry.getKey(), string2map(entry.getValue()));
        }
        return result;
    }
//===================================function transaction=========================

    public void beginTransaction() {
        // The flag is checked outside and again inside createLock, so only one caller starts the
        // transaction and further calls while it is open do nothing. Physical synchronization is
        // requested for the transaction.
        if (!inTransaction) {
            try {
                createLock.lock();
                if (!inTransaction) {
                    db.begin(Synchronization.PHYSICAL);
                    inTransaction = true;
                }
            } finally {
                createLock.unlock();
            }
        }
    }

    public void commit() {
        // Does nothing unless a transaction was begun. The flag is cleared only after db.commit
        // returns, so a commit that throws leaves it set.
        if (inTransaction) {
            try {
                createLock.lock();
                if (inTransaction) {
                    db.commit();
                    inTransaction = false;
                }
            } finally {
                createLock.unlock();
            }
        }
    }

    public void rollback() {
        // Also called by close; the same double check under createLock applies.
        if (inTransaction) {
            try {
                createLock.lock();
                if (inTransaction) {
                    db.rollback();
                    inTransaction = false;
                }
            } finally {
                createLock.unlock();
            }
        }
    }
}
