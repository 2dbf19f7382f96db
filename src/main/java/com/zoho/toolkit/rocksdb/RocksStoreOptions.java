/*
 * Settings for opening a single RocksStore: data directory, block cache and write-buffer sizes (or
 * ready-made Cache and WriteBufferManager objects), compression, background threads, log file size
 * and count, and a hook that adjusts DBOptions. The builder presets every required field except
 * dataDirectory, which must be set before build().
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
import org.rocksdb.WriteBufferManager;

@AutoValue
public abstract class RocksStoreOptions {

	public abstract Path dataDirectory();

	public abstract long blockCacheSize();

	@Nullable
	public abstract Cache blockCache();

	public abstract long maxDBWriteBufferSize();

	@Nullable
	public abstract WriteBufferManager writeBufferManager();

	public abstract CompressionType compressionType();

	public abstract int backgroundThreads();

	public abstract long maxLogFileSize();

	public abstract long noOfLogFilesToKeep();

	public abstract Consumer<DBOptions> dbOptionsCustomizer();

	/**
	 * Starts a builder holding these values, so a variant can be derived by changing only a few
	 * fields.
	 */
	public abstract Builder toBuilder();

	public static Builder builder() {
		// Defaults: 64 MiB block cache (64 * 1024 * 1024 = 67,108,864 bytes), 64 MiB write-buffer
		// limit, 16 MiB log files keeping 10, LZ4, 4 background threads and a no-op DBOptions
		// customizer.
		return new AutoValue_RocksStoreOptions.Builder()
			.blockCacheSize(64L * 1024 * 1024)
			.maxDBWriteBufferSize(64L * 1024 * 1024)
			.maxLogFileSize(16L * 1024 * 1024)
			.noOfLogFilesToKeep(10)
			.compressionType(CompressionType.LZ4_COMPRESSION)
			.backgroundThreads(4)
			.dbOptionsCustomizer(ignore -> {});
	}

	@AutoValue.Builder
	public abstract static class Builder {

		public abstract Builder dataDirectory(Path dataDirectory);

		/**
		 * Converts a count in the given unit to bytes with BinaryByte.toBytes; the raw long setter
		 * is package-private, so callers outside the package must name a unit.
		 */
		public Builder blockCacheSize(int blockCacheSize, BinaryByteUnit unit) {
			return blockCacheSize(BinaryByte.toBytes(blockCacheSize, unit).longValue());
		}

		abstract Builder blockCacheSize(long blockCacheSize);

		public abstract Builder blockCache(@Nullable Cache blockCache);

		public Builder maxDBWriteBufferSize(long dbWriteBufferSize, BinaryByteUnit unit) {
			return maxDBWriteBufferSize(BinaryByte.toBytes(dbWriteBufferSize, unit).longValue());
		}

		abstract Builder maxDBWriteBufferSize(long maxDBWriteBufferSize);

		public abstract Builder writeBufferManager(@Nullable WriteBufferManager writeBufferManager);

		public abstract Builder compressionType(CompressionType compressionType);

		public abstract Builder backgroundThreads(int backgroundThreads);

		/**
		 * Unlike the write-buffer converter, this one takes an int count, which limits the value
		 * before unit conversion.
		 */
		public Builder maxLogFileSize(int maxLogFileSize, BinaryByteUnit unit) {
			return maxLogFileSize(BinaryByte.toBytes(maxLogFileSize, unit).longValue());
		}

		abstract Builder maxLogFileSize(long maxLogFileSize);

		public abstract Builder noOfLogFilesToKeep(long noOfLogFilesToKeep);

		public abstract Builder dbOptionsCustomizer(Consumer<DBOptions> dbOptionsCustomizer);

		public abstract RocksStoreOptions build();

	}


}
