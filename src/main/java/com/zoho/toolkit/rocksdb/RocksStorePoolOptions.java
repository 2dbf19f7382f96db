/*
 * Settings for a RocksStorePool: base directory, store naming (a prefix, a base store name and a
 * generator from an int to a name), a cap on columns per store, and shared tuning for compression,
 * threads, block cache, write buffers and log files. A DBOptions hook also receives a store name.
 * The builder presets all fields except baseDirectory and rocksStoreNamePrefix, which must be set
 * before build() succeeds.
 */
package com.zoho.toolkit.rocksdb;

import com.google.auto.value.AutoValue;
import com.zoho.toolkit.commons.byteunits.BinaryByte;
import com.zoho.toolkit.commons.byteunits.BinaryByteUnit;

import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.function.IntFunction;

import org.rocksdb.CompressionType;
import org.rocksdb.DBOptions;

@AutoValue
public abstract class RocksStorePoolOptions {

	public abstract Path baseDirectory();

	public abstract String rocksStoreNamePrefix();

	public abstract String baseRocksStoreName();

	public abstract int maxNoOfColumnsPerStore();

	public abstract IntFunction<String> rocksStoreNameGenerator();

	public abstract int backgroundThreads();

	public abstract CompressionType compressionType();

	public abstract long blockCacheSize();

	public abstract long writeBufferSize();

	public abstract long writeBufferCacheSize();

	public abstract long maxLogFileSize();

	public abstract long noOfLogFilesToKeepPerStore();

	/**
	 * The hook receives a store name alongside the DBOptions, so tuning can differ by store.
	 */
	public abstract BiConsumer<String, DBOptions> dbOptionsCustomizer();

	public static Builder builder() {
		// Defaults: 6 threads, LZ4, 20 columns per store, 128 MiB block cache, 32 MiB write
		// buffer, 128 MiB write-buffer cache, and 16 MiB log files keeping 5 per store.
		return new AutoValue_RocksStorePoolOptions.Builder()
			.baseRocksStoreName("rocks-store-base")
			.rocksStoreNameGenerator(value -> "rocks-store-" + value)
			.backgroundThreads(6)
			.compressionType(CompressionType.LZ4_COMPRESSION)
			.maxNoOfColumnsPerStore(20)
			.blockCacheSize(128L * 1024 * 1024)
			.writeBufferSize(32L * 1024 * 1024)
			.writeBufferCacheSize(128L * 1024 * 1024)
			.maxLogFileSize(16L * 1024 * 1024)
			.noOfLogFilesToKeepPerStore(5)
			.dbOptionsCustomizer((name, dbOptions) -> {});
	}

	@AutoValue.Builder
	public abstract static class Builder {

		public abstract Builder baseDirectory(Path baseDirectory);

		public abstract Builder rocksStoreNamePrefix(String rocksStoreNamePrefix);

		public abstract Builder baseRocksStoreName(String baseRocksStoreName);

		public abstract Builder rocksStoreNameGenerator(IntFunction<String> rocksStoreNameGenerator);

		public abstract Builder compressionType(CompressionType compressionType);

		public abstract Builder maxNoOfColumnsPerStore(int maxNoOfColumnsPerStore);

		/**
		 * Size converters turn a count in the given unit into bytes via BinaryByte.toBytes; the
		 * raw long setters are package-private, so callers outside the package must name a unit.
		 */
		public Builder blockCacheSize(long blockCacheSize, BinaryByteUnit unit) {
			return blockCacheSize(BinaryByte.toBytes(blockCacheSize, unit).longValue());
		}

		abstract Builder blockCacheSize(long blockCacheSize);

		public Builder writeBufferSize(long writeBufferSize, BinaryByteUnit unit) {
			return writeBufferSize(BinaryByte.toBytes(writeBufferSize, unit).longValue());
		}

		abstract Builder writeBufferSize(long writeBufferSize);

		public Builder writeBufferCacheSize(long writeBufferCacheSize, BinaryByteUnit unit) {
			return writeBufferCacheSize(BinaryByte.toBytes(writeBufferCacheSize, unit).longValue());
		}

		abstract Builder writeBufferCacheSize(long writeBufferCacheSize);

		/**
		 * This is the only size converter here that takes an int count; the others accept a long.
		 */
		public Builder maxLogFileSize(int maxLogFileSize, BinaryByteUnit unit) {
			return maxLogFileSize(BinaryByte.toBytes(maxLogFileSize, unit).longValue());
		}

		abstract Builder maxLogFileSize(long maxLogFileSize);

		public abstract Builder noOfLogFilesToKeepPerStore(long noOfLogFilesToKeepPerStore);

		public abstract Builder backgroundThreads(int backgroundThreads);

		public abstract Builder dbOptionsCustomizer(BiConsumer<String, DBOptions> dbOptionsCustomizer);

		public abstract RocksStorePoolOptions build();
	}

}
