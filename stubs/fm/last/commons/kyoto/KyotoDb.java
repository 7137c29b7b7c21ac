/* Stand-in for the Kyoto Cabinet Java binding (lastcommons-kyoto), whose native library no registry serves. */
package fm.last.commons.kyoto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Records of bytes held in memory. A file database reads its file at open and appends each write
 * to it; the file and the snapshots hold records as key length, key, value length (-1 for a
 * removal), value. A transaction keeps a copy of the records to return to on rollback, and its
 * writes reach the file at commit.
 */
public class KyotoDb {

    private final File file;
    private TreeMap<byte[], byte[]> records = new TreeMap<>(Arrays::compare);
    private TreeMap<byte[], byte[]> beforeTransaction = null;
    private DataOutputStream log = null;

    public KyotoDb(File file) {
        this.file = file;
    }

    private static byte[] bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static String string(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    public synchronized void open() throws IOException {
        if (file != null) {
            loadSnapshotFrom(file);
            log = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, true)));
        }
    }

    public synchronized void close() throws IOException {
        if (log != null) {
            log.close();
            log = null;
        }
    }

    private void write(byte[] key, byte[] value) {
        if (value == null) {
            records.remove(key);
        } else {
            records.put(key, value);
        }
        if (log != null && beforeTransaction == null) {
            try {
                writeRecord(log, key, value);
                log.flush();
            } catch (IOException ex) {
                throw new IllegalStateException("can not write " + file, ex);
            }
        }
    }

    private static void writeRecord(DataOutputStream out, byte[] key, byte[] value) throws IOException {
        out.writeInt(key.length);
        out.write(key);
        out.writeInt(value == null ? -1 : value.length);
        if (value != null) {
            out.write(value);
        }
    }

    public synchronized void set(byte[] key, byte[] value) {
        write(key, value);
    }

    public synchronized void set(String key, String value) {
        write(bytes(key), bytes(value));
    }

    /** The number is stored as 8 bytes, big-endian. */
    public synchronized void set(String key, long value) {
        write(bytes(key), ByteBuffer.allocate(8).putLong(value).array());
    }

    /**
     * The atomicity argument is ignored here and in the byte-array form below: records are written
     * one at a time, so a write that throws leaves the earlier ones set. Kyoto Cabinet's bulk set
     * can apply them all as one atomic operation.
     */
    public synchronized void set(Map<String, String> keyValues, Atomicity atomicity) {
        for (Map.Entry<String, String> entry : keyValues.entrySet()) {
            write(bytes(entry.getKey()), bytes(entry.getValue()));
        }
    }

    /** Keys and values alternate: key, value, key, value, ... */
    public synchronized void set(byte[][] keyValues, Atomicity atomicity) {
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            write(keyValues[i], keyValues[i + 1]);
        }
    }

    public synchronized byte[] get(byte[] key) {
        return records.get(key);
    }

    public synchronized String get(String key) {
        return string(records.get(bytes(key)));
    }

    /** The records found, as key, value, key, value, ... */
    public synchronized byte[][] get(byte[][] keys, Atomicity atomicity) {
        byte[][] found = new byte[keys.length * 2][];
        int count = 0;
        for (byte[] key : keys) {
            byte[] value = records.get(key);
            if (value != null) {
                found[count++] = key;
                found[count++] = value;
            }
        }
        return Arrays.copyOf(found, count);
    }

    public synchronized Map<String, String> get(List<String> keys, Atomicity atomicity) {
        Map<String, String> found = new HashMap<>();
        for (String key : keys) {
            String value = get(key);
            if (value != null) {
                found.put(key, value);
            }
        }
        return found;
    }

    public synchronized boolean putIfAbsent(byte[] key, byte[] value) {
        if (records.containsKey(key)) {
            return false;
        }
        write(key, value);
        return true;
    }

    public synchronized boolean putIfAbsent(String key, String value) {
        return putIfAbsent(bytes(key), bytes(value));
    }

    public synchronized void append(byte[] key, byte[] value) {
        byte[] old = records.getOrDefault(key, new byte[0]);
        byte[] joined = Arrays.copyOf(old, old.length + value.length);
        System.arraycopy(value, 0, joined, old.length, value.length);
        write(key, joined);
    }

    public synchronized void append(String key, String value) {
        append(bytes(key), bytes(value));
    }

    public synchronized boolean remove(String key) {
        if (!exists(key)) {
            return false;
        }
        write(bytes(key), null);
        return true;
    }

    public synchronized boolean exists(String key) {
        return records.containsKey(bytes(key));
    }

    /** Adds delta to the number under key, which starts at defaultValue when missing. */
    public synchronized long incrementWithDefault(String key, long delta, long defaultValue) {
        byte[] old = records.get(bytes(key));
        long value = (old == null ? defaultValue : ByteBuffer.wrap(old).getLong()) + delta;
        set(key, value);
        return value;
    }

    /**
     * The synchronization argument is ignored and nothing is forced to the device at commit. In
     * Kyoto Cabinet, a physical transaction synchronizes with the device when it ends.
     */
    public synchronized void begin(Synchronization synchronization) {
        beforeTransaction = new TreeMap<>(records);
    }

    public synchronized void commit() {
        beforeTransaction = null;
        if (log != null) {
            try {
                log.close();
                dumpSnapshotTo(file);
                log = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, true)));
            } catch (IOException ex) {
                throw new IllegalStateException("can not write " + file, ex);
            }
        }
    }

    public synchronized void rollback() {
        if (beforeTransaction != null) {
            records = beforeTransaction;
            beforeTransaction = null;
        }
    }

    public synchronized void dumpSnapshotTo(File target) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(target)))) {
            for (Map.Entry<byte[], byte[]> entry : records.entrySet()) {
                writeRecord(out, entry.getKey(), entry.getValue());
            }
        }
    }

    /** Applies every record of the file over the ones held. */
    public synchronized void loadSnapshotFrom(File source) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(source)))) {
            while (true) {
                byte[] key;
                try {
                    key = new byte[in.readInt()];
                } catch (EOFException end) {
                    return;
                }
                in.readFully(key);
                int length = in.readInt();
                byte[] value = length < 0 ? null : new byte[length];
                if (value != null) {
                    in.readFully(value);
                    records.put(key, value);
                } else {
                    records.remove(key);
                }
            }
        }
    }
}
