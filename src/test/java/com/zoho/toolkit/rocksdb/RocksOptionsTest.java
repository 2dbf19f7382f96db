/*
 * Tests the option builders for stores, read-only stores and pools. Sizes given with a binary unit
 * arrive as byte counts, and fields left unset keep their defaults. A pool builder without a store
 * name prefix names that field in its error.
 */
package com.zoho.toolkit.rocksdb;

import static com.zoho.toolkit.commons.byteunits.BinaryByteUnit.GIBIBYTE;
import static com.zoho.toolkit.commons.byteunits.BinaryByteUnit.KIBIBYTE;
import static com.zoho.toolkit.commons.byteunits.BinaryByteUnit.MEBIBYTE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.rocksdb.CompressionType;

class RocksOptionsTest {

	private static final Path DIR = Path.of("unused");

	@Test
	void sizesArriveInBytesAndDefaultsHold() {
		RocksStoreOptions store = RocksStoreOptions.builder().dataDirectory(DIR).blockCacheSize(128, MEBIBYTE)
				.maxDBWriteBufferSize(2, GIBIBYTE).build();
		// 128 MiB is 128 × 1048576 = 134217728 bytes, and 2 GiB is 2 × 1073741824 = 2147483648.
		assertEquals(134217728L, store.blockCacheSize());
		assertEquals(2147483648L, store.maxDBWriteBufferSize());
		assertEquals(16L << 20, store.maxLogFileSize());
		assertEquals(10, store.noOfLogFilesToKeep());
		assertEquals(CompressionType.LZ4_COMPRESSION, store.compressionType());
		assertEquals(4, store.backgroundThreads());

		RORocksStoreOptions readOnly = RORocksStoreOptions.builder().dataDirectory(DIR).secondaryLogsDirectory(DIR)
				.maxLogFileSize(512, KIBIBYTE).build();
		// 512 KiB is 512 × 1024 = 524288 bytes; the block cache is left at its 64 MiB default.
		assertEquals(524288L, readOnly.maxLogFileSize());
		assertEquals(64L << 20, readOnly.blockCacheSize());

		RocksStorePoolOptions pool = RocksStorePoolOptions.builder().baseDirectory(DIR).rocksStoreNamePrefix("p-")
				.writeBufferSize(1, GIBIBYTE).build();
		assertEquals(1L << 30, pool.writeBufferSize());
		assertEquals(128L << 20, pool.blockCacheSize());
		assertEquals("rocks-store-base", pool.baseRocksStoreName());
		// Stores after the base are named by index, so 3 gives rocks-store-3; the prefix is not
		// part of these names.
		assertEquals("rocks-store-3", pool.rocksStoreNameGenerator().apply(3));
		assertEquals(20, pool.maxNoOfColumnsPerStore());
		assertEquals(6, pool.backgroundThreads());
	}

	@Test
	void poolOptionsNameTheMissingPrefix() {
		IllegalStateException missing = assertThrows(IllegalStateException.class,
				() -> RocksStorePoolOptions.builder().baseDirectory(DIR).build());
		assertTrue(missing.getMessage().contains("rocksStoreNamePrefix"));
	}

}
