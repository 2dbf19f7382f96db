/*
 * Tests one RocksColumn against a fresh store that is created in a temporary directory before each
 * test and closed after it. One test covers the data operations: put, merge, multi-get, the three
 * delete forms, flush, compaction, properties and clear. The other covers the column lifecycle:
 * its options, its registration with the store, close hooks, reopening and destroy.
 */
package com.zoho.toolkit.rocksdb;

import static com.zoho.toolkit.rocksdb.RocksDBManagerTest.appendColumn;
import static com.zoho.toolkit.rocksdb.RocksDBManagerTest.bytes;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteOptions;

class RocksColumnTest {

	/**
	 * JUnit injects a new temporary directory for each test, so every store starts empty.
	 */
	@TempDir
	Path dir;

	private RocksStore store;

	@BeforeEach
	void open() {
		store = RocksDBManager.getInstance().createRocksStore("columns", dir);
	}

	@AfterEach
	void close() {
		store.close();
	}

	/**
	 * Collects every key of the column in iterator order as UTF-8 strings; try-with-resources
	 * closes the native iterator.
	 */
	private static List<String> keys(RocksColumn column) {
		List<String> keys = new ArrayList<>();
		try (RocksIterator iterator = column.newIterator()) {
			for (iterator.seekToFirst(); iterator.isValid(); iterator.next()) {
				keys.add(new String(iterator.key(), UTF_8));
			}
		}
		return keys;
	}

	@Test
	void readsAndWritesData() {
		RocksColumn column = appendColumn(store, "data");
		for (String key : List.of("a", "b", "c", "d", "e")) {
			column.put(bytes(key), bytes(key + "1"));
		}
		// The append column joins merged values with a comma, so "a1" merged with "2" reads back
		// as "a1,2".
		column.merge(bytes("a"), bytes("2"));
		assertEquals("a1,2", new String(column.get(bytes("a")), UTF_8));
		List<byte[]> values = column.multiGetAsList(List.of(bytes("b"), bytes("missing")));
		assertArrayEquals(bytes("b1"), values.get(0));
		// A missing key yields null at its own position in the result rather than shortening the
		// list.
		assertNull(values.get(1));
		assertTrue(column.keyMayExist(bytes("b")));

		column.delete(bytes("a"));
		column.singleDelete(bytes("b"));
		// The range end is exclusive, so c and d are dropped but e stays; with a and b already
		// gone, only e remains.
		column.deleteRange(bytes("c"), bytes("e"));
		assertEquals(List.of("e"), keys(column));

		column.flush();
		column.compact();
		// After flush and compaction the key estimate counts the single remaining key.
		assertEquals(1, column.getLongProperty("rocksdb.estimate-num-keys"));
		assertTrue(column.getProperty("rocksdb.stats").contains("Compaction Stats"));

		column.put(bytes("f"), bytes("f1"));
		// clear must take the last key as well as the range before it
		column.clear();
		assertEquals(List.of(), keys(column));
	}

	@Test
	void managesColumnLifecycle() {
		try (ReadOptions readOptions = new ReadOptions(); WriteOptions writeOptions = new WriteOptions()) {
			AtomicInteger customized = new AtomicInteger();
			// The customizer runs once, when the family is created, which the counter checks.
			RocksColumn column = store.getOrCreateRocksColumn("life", name -> RocksColumnOptions.builder()
					.columnFamilyCustomizer(cfo -> {
						customized.incrementAndGet();
						return cfo;
					}).readOptions(readOptions).writeOptions(writeOptions).build());
			assertEquals(1, customized.get());
			assertSame(readOptions, column.readOptions());
			assertSame(writeOptions, column.writeOptions());
			// A second request by name returns the open column itself, with no options needed.
			assertSame(column, store.getOrCreateRocksColumn("life"));
			assertTrue(store.rocksColumns().contains(column));

			column.put(bytes("k"), bytes("v"));
			AtomicInteger closed = new AtomicInteger();
			column.onClose(closed::incrementAndGet);
			column.close();
			assertTrue(column.isClosed());
			assertEquals(1, closed.get());
			assertFalse(store.rocksColumns().contains(column));
			// a closed column's family still exists, so asking again reopens it with its data
			assertEquals("v", new String(store.getOrCreateRocksColumn("life").get(bytes("k")), UTF_8));
		}
		RocksColumn doomed = store.getOrCreateRocksColumn("doomed");
		doomed.put(bytes("k"), bytes("v"));
		// Unlike close, destroy drops the family and its data, so the next request builds a new,
		// empty column.
		doomed.destroy();
		assertTrue(doomed.isClosed());
		RocksColumn again = store.getOrCreateRocksColumn("doomed");
		assertNotSame(doomed, again);
		assertNull(again.get(bytes("k")));
	}

}
