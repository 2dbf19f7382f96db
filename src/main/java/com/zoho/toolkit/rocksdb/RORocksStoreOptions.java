/*
 * Immutable options for opening a store as a read-only secondary. AutoValue generates the
 * implementation and its builder, and toBuilder copies a value so it can be changed.
 * createReadOnlyRocksStore takes the directories, cache settings, compression and DBOptions
 * customizer from it.
 */
package com.zoho.toolkit.rocksdb;

import com.google.auto.value.AutoValue;
import com.zoho.toolkit.commons.byteunits.BinaryByte;
import com.zoho.toolkit.commons.byteunits.BinaryByteUnit;
import com.zoho.toolkit.commons.internal.Nullable;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.rocksdb.Cache;
import org.rocksdb.CompressionType;
import org.rocksdb.DBOptions;

@AutoValue
public abstract class RORocksStoreOptions {

    public abstract Path dataDirectory();

    public abstract Path secondaryLogsDirectory();

    public abstract long blockCacheSize();

    /**
     * Null makes the manager create and own an LRU cache of blockCacheSize bytes. A supplied cache
     * stays the caller's to close.
     */
    @Nullable
    public abstract Cache blockCache();

    public abstract CompressionType compressionType();

    public abstract long maxLogFileSize();

    public abstract long noOfLogFilesToKeep();

    public abstract Consumer<DBOptions> dbOptionsCustomizer();

    public abstract Builder toBuilder();

    /**
     * Preset defaults are a 64 MiB block cache (67,108,864 bytes), 16 MiB log files with ten kept,
     * LZ4 and a no-op customizer. Neither directory has a default, so build() fails until both are
     * set.
     */
    public static Builder builder() {
        return new AutoValue_RORocksStoreOptions.Builder()
                .blockCacheSize(64L * 1024 * 1024)
                .maxLogFileSize(16L * 1024 * 1024)
                .noOfLogFilesToKeep(10)
                .compressionType(CompressionType.LZ4_COMPRESSION)
                .dbOptionsCustomizer(ignore -> {
                });
    }

    @AutoValue.Builder
    public static abstract class Builder {

        public abstract Builder dataDirectory(Path dataDirectory);

        public abstract Builder secondaryLogsDirectory(Path secondaryLogsDirectory);

        /**
         * Converts the count and unit to bytes through BinaryByte and calls the package-private
         * long setter, so code outside the package must name a unit.
         */
        public Builder blockCacheSize(int blockCacheSize, BinaryByteUnit unit) {
            return blockCacheSize(BinaryByte.toBytes(blockCacheSize, unit).longValue());
        }

        abstract Builder blockCacheSize(long blockCacheSize);

        public abstract Builder blockCache(@Nullable Cache blockCache);

        public abstract Builder compressionType(CompressionType compressionType);

        public Builder maxLogFileSize(int maxLogFileSize, BinaryByteUnit unit) {
            return maxLogFileSize(BinaryByte.toBytes(maxLogFileSize, unit).longValue());
        }

        abstract Builder maxLogFileSize(long maxLogFileSize);

        public abstract Builder noOfLogFilesToKeep(long noOfLogFilesToKeep);

        public abstract Builder dbOptionsCustomizer(Consumer<DBOptions> dbOptionsCustomizer);

        public abstract RORocksStoreOptions build();
    }
}
