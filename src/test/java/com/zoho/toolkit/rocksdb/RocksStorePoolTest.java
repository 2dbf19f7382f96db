/*
 * Tests RocksStorePool, which places named columns of named groups into a base store and numbered
 * stores under one directory. The tests cover filling stores up to a cap of two columns, keeping
 * batches and chosen stores together, and refusing requests that would move a known column to
 * another store or group. They also check that closing and reopening the pool finds the groups,
 * placements and data again. Each test uses its own name prefix and ends by destroying the pool's
 * stores.
 */
package com.zoho.toolkit.rocksdb;

import static com.zoho.toolkit.rocksdb.RocksDBManagerTest.bytes;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.StringAppendOperator;

class RocksStorePoolTest {

	@TempDir
	Path dir;

	/**
	 * Builds a pool in this test's temporary directory that allows two columns per store, so
	 * placements move to a new store after small counts.
	 */
	private RocksStorePool newPool(String prefix) {
		return RocksStorePool.newInstance(RocksStorePoolOptions.builder().baseDirectory(dir).rocksStoreNamePrefix(prefix)
				.maxNoOfColumnsPerStore(2).build());
	}

	@Test
	void placesColumnsAndFillsStoresUpToTheCap() {
		RocksStorePool pool = newPool("place-");
		RocksColumn c1 = pool.requestRocksColumn("c1", "g1");
		pool.requestRocksColumn("c2", "g1");
		pool.requestRocksColumn("c3", "g2");
		// c1 and c2 of g1 fill rocks-store-1, so c3 of g2 goes to rocks-store-2.
		assertEquals("rocks-store-1", pool.rocksStoreNameForColumn("c1"));
		assertEquals("rocks-store-1", pool.rocksStoreNameForColumn("c2"));
		assertEquals("rocks-store-2", pool.rocksStoreNameForColumn("c3"));
		assertEquals(Set.of("rocks-store-base", "rocks-store-1", "rocks-store-2"), Set.copyOf(pool.rocksStoreNames()));
		assertEquals(Set.of("g1", "g2"), Set.copyOf(pool.groups()));
		assertEquals(Set.of("c1", "c2"), Set.copyOf(pool.columnsInGroup("g1")));
		assertEquals(Set.of("c1", "c2"), Set.copyOf(pool.columnsInRocksStore("rocks-store-1")));
		// The base store holds a meta column plus one column per group, while data columns live in
		// the numbered stores.
		assertEquals(Set.of("meta", "g1", "g2"), Set.copyOf(pool.columnsInRocksStore("rocks-store-base")));
		RocksStore store = pool.rocksStoreForColumn("c1");
		assertSame(store, pool.rocksStoreFor("rocks-store-1"));
		// Pool-level names lack the prefix, but the store itself carries it: "place-" plus
		// "rocks-store-1".
		assertEquals("place-rocks-store-1", store.rocksStoreName());
		assertTrue(store.rocksColumns().contains(c1));
		assertEquals("place-rocks-store-base", pool.baseRocksStore().rocksStoreName());
		// Asking again with the same group returns the same column object.
		assertSame(c1, pool.requestRocksColumn("c1", "g1"));

		// A known column asked for under another group is refused, and looking up the store of an
		// unknown column throws IllegalArgumentException.
		assertThrows(IllegalStateException.class, () -> pool.requestRocksColumn("c1", "g2"));
		assertThrows(IllegalArgumentException.class, () -> pool.rocksStoreNameForColumn("unknown"));
		pool.destroy();
	}

	@Test
	void keepsBatchesAndChosenStoresTogether() {
		RocksStorePool pool = newPool("batch-");
		pool.requestRocksColumn("single", "g");
		// rocks-store-1 already holds single and has room for one more column only, so the
		// two-column batch goes together to rocks-store-2.
		List<RocksColumn> batch = pool.requestRocksColumns(List.of("b1", "b2"), "g");
		assertEquals("rocks-store-2", pool.rocksStoreNameForColumn("b1"));
		assertEquals("rocks-store-2", pool.rocksStoreNameForColumn("b2"));
		assertEquals(batch, pool.requestRocksColumns(List.of("b1", "b2"), "g"));
		// A batch of three exceeds the cap of two, and a batch whose known columns sit in two
		// different stores is refused.
		assertThrows(IllegalStateException.class, () -> pool.requestRocksColumns(List.of("x", "y", "z"), "g"));
		assertThrows(IllegalStateException.class, () -> pool.requestRocksColumns(List.of("single", "b1"), "g"));
		// known columns keep their store and group: new ones join them while there is room
		assertThrows(IllegalStateException.class, () -> pool.requestRocksColumns(List.of("b1", "b3"), "g"));
		assertThrows(IllegalStateException.class, () -> pool.requestRocksColumns(List.of("b1", "b2"), "other"));
		assertEquals("rocks-store-2", pool.rocksStoreNameForColumn("b1"));
		// single's store still has room for one, so s2 joins it in rocks-store-1.
		pool.requestRocksColumns(List.of("single", "s2"), "g");
		assertEquals("rocks-store-1", pool.rocksStoreNameForColumn("s2"));

		// The third argument names the store. mine ends up with four columns, so the cap of two
		// does not limit a chosen store.
		pool.requestRocksColumn("chosen", "g", "mine");
		pool.requestRocksColumns(List.of("m1", "m2", "m3"), "g", "mine");
		assertEquals(Set.of("chosen", "m1", "m2", "m3"), Set.copyOf(pool.columnsInRocksStore("mine")));
		assertEquals("batch-mine", pool.rocksStoreForColumn("m3").rocksStoreName());
		// Columns already in mine are refused when asked for in another store or under another
		// group, and they stay in mine.
		assertThrows(IllegalStateException.class, () -> pool.requestRocksColumn("chosen", "g", "rocks-store-1"));
		assertThrows(IllegalStateException.class, () -> pool.requestRocksColumns(List.of("m1", "m2"), "g", "rocks-store-1"));
		assertThrows(IllegalStateException.class, () -> pool.requestRocksColumns(List.of("m1", "m4"), "g", "rocks-store-1"));
		assertThrows(IllegalStateException.class, () -> pool.requestRocksColumns(List.of("m1", "m4"), "other", "mine"));
		assertEquals("mine", pool.rocksStoreNameForColumn("m1"));

		// A column options function gives this pool column a string-append merge operator, so two
		// merges read back as "a,b".
		RocksColumn append = pool.requestRocksColumn("append", "g", name -> RocksColumnOptions.builder()
				.columnFamilyCustomizer(cfo -> new ColumnFamilyOptions(cfo).setMergeOperator(new StringAppendOperator()))
				.build());
		append.merge(bytes("k"), bytes("a"));
		append.merge(bytes("k"), bytes("b"));
		assertEquals("a,b", new String(append.get(bytes("k")), UTF_8));
		pool.destroy();
	}

	@Test
	void findsEverythingAgainAfterReopenAndTearsDown() {
		RocksStorePool pool = newPool("keep-");
		pool.requestRocksColumn("c1", "g1").put(bytes("k1"), bytes("v1"));
		pool.requestRocksColumn("c2", "g1");
		pool.requestRocksColumns(List.of("c3", "c4"), "g2").get(1).put(bytes("k4"), bytes("v4"));
		pool.close();
		// A closed pool refuses further requests with IllegalStateException.
		assertThrows(IllegalStateException.class, () -> pool.requestRocksColumn("c1", "g1"));

		// A new pool with the same prefix and directory reads back the groups, the columns and
		// their stores, and the data.
		RocksStorePool reopened = newPool("keep-");
		assertEquals(Set.of("g1", "g2"), Set.copyOf(reopened.groups()));
		assertEquals(Set.of("c3", "c4"), Set.copyOf(reopened.columnsInGroup("g2")));
		assertEquals("rocks-store-2", reopened.rocksStoreNameForColumn("c4"));
		assertEquals("v1", new String(reopened.requestRocksColumn("c1", "g1").get(bytes("k1")), UTF_8));
		assertEquals("v4", new String(reopened.requestRocksColumn("c4", "g2").get(bytes("k4")), UTF_8));
		reopened.requestRocksColumn("c5", "g3");
		// The next new store is numbered 3, after the two numbered stores found again on reopen.
		assertEquals("rocks-store-3", reopened.rocksStoreNameForColumn("c5"));
		// destroyColumn removes c2 from its group and from its store's columns, and the pool no
		// longer knows where c2 lives.
		reopened.destroyColumn("c2", "g1");
		assertEquals(Set.of("c1"), Set.copyOf(reopened.columnsInGroup("g1")));
		assertThrows(IllegalArgumentException.class, () -> reopened.rocksStoreNameForColumn("c2"));
		assertFalse(reopened.rocksStoreFor("rocks-store-1").rocksColumns().stream().anyMatch(c -> c.columnName().equals("c2")));
		reopened.close();

		RocksStorePool last = newPool("keep-");
		assertEquals(Set.of("g1", "g2", "g3"), Set.copyOf(last.groups()));
		assertEquals(Set.of("c1"), Set.copyOf(last.columnsInGroup("g1")));
		// destroy deletes the files of every store, base included, and unregisters the stores from
		// the shared manager.
		last.destroy();
		assertFalse(Files.exists(dir.resolve("keep-rocks-store-1/CURRENT")));
		assertFalse(Files.exists(dir.resolve("keep-rocks-store-base/CURRENT")));
		assertFalse(RocksDBManager.getInstance().contains("keep-rocks-store-base"));
	}

}
