/* Stand-in for the Kyoto Cabinet Java binding (lastcommons-kyoto), whose native library no registry serves. */
package fm.last.commons.kyoto.factory;

import fm.last.commons.kyoto.DbType;
import fm.last.commons.kyoto.KyotoDb;
import fm.last.commons.lang.units.IecByteUnit;

import java.io.File;

/**
 * Builds an in-memory database, or one kept in a file. The tuning settings are taken and have no
 * effect here.
 */
public class KyotoDbBuilder {

    private final File file;

    /**
     * The type is ignored and the result is always memory-only, whereas the library builds the
     * type named.
     */
    public KyotoDbBuilder(DbType type) {
        this.file = null;
    }

    public KyotoDbBuilder(File file) {
        this.file = file;
    }

    public KyotoDbBuilder modes(Mode... modes) {
        return this;
    }

    public KyotoDbBuilder buckets(long buckets) {
        return this;
    }

    public KyotoDbBuilder maximumMemory(long size, IecByteUnit unit) {
        return this;
    }

    public KyotoDbBuilder memoryMapSize(long size, IecByteUnit unit) {
        return this;
    }

    public KyotoDbBuilder options(Option... options) {
        return this;
    }

    public KyotoDbBuilder compressor(Compressor compressor) {
        return this;
    }

    public KyotoDb build() {
        return new KyotoDb(file);
    }
}
