/*
 * Tests the RocksDBManager singleton. The tests cover creating and reopening stores with their
 * column options, and registering, wrapping, removing, closing and destroying named stores. They
 * also cover refusing a taken or unknown name, a read-only secondary that catches up with its
 * primary, and backup and restore. The manager is shared, so each test uses store names of its
 * own, since a taken name is refused. The static helpers bytes and appendColumn are also used by
 * the other tests in the package.
 */
package com.zoho.toolkit.rocksdb;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.toolkit.commons.byteunits.BinaryByteUnit;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.DBOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.StringAppendOperator;

class RocksDBManagerTest {

	private final RocksDBManager manager = RocksDBManager.getInstance();

	@TempDir
	Path dir;

	/**
	 * Encodes a string as UTF-8 bytes for use as a key or value.
	 */
	static byte[] bytes(String value) {
		return value.getBytes(UTF_8);
	}

	/**
	 * Opens or creates a column whose family options copy the given ones and add a string-append
	 * merge operator, so merges join values with commas.
	 */
	static RocksColumn appendColumn(RocksStore store, String name) {
		return store.getOrCreateRocksColumn(name, n -> RocksColumnOptions.builder()
				.columnFamilyCustomizer(cfo -> new ColumnFamilyOptions(cfo).setMergeOperator(new StringAppendOperator()))
				.build());
	}

	@Test
	void opensAStoreAndReopensItsColumnsAndOptions() {
		Path data = dir.resolve("a/b");
		RocksStore store = manager.createRocksStore("open", data);
		// Creating a store makes its data directory, including the missing parent a.
		assertTrue(Files.isDirectory(data));
		appendColumn(store, "log").merge(bytes("k"), bytes("x"));
		store.getOrCreateRocksColumn("plain").put(bytes("k"), bytes("v"));
		store.close();

		RocksStore reopened = manager.createRocksStore("open", RocksStoreOptions.builder().dataDirectory(data)
				.blockCacheSize(8, BinaryByteUnit.MEBIBYTE).build());
		// 8 MiB is 8 × 1024 × 1024 = 8388608 bytes, read back from the store's block cache
		// property.
		assertEquals(8L * 1024 * 1024, reopened.getLongProperty("rocksdb.block-cache-capacity"));
		RocksColumn log = reopened.getOrCreateRocksColumn("log");
		log.merge(bytes("k"), bytes("y"));
		// The log column is requested again without options yet still appends "y" to "x", so its
		// merge operator came back with the reopened store.
		assertEquals("x,y", new String(log.get(bytes("k")), UTF_8));
		assertEquals("v", new String(reopened.getOrCreateRocksColumn("plain").get(bytes("k")), UTF_8));
		reopened.close();
	}

	@Test
	void registersWrapsRemovesAndDestroysStores() throws RocksDBException {
		AtomicInteger built = new AtomicInteger();
		RocksStore first = manager.getOrCreateRocksStore("reg-1", name -> {
			built.incrementAndGet();
			return RocksStoreOptions.builder().dataDirectory(dir.resolve(name)).build();
		});
		// The options function runs only for a name not yet registered; this one would throw if
		// called.
		assertSame(first, manager.getOrCreateRocksStore("reg-1", name -> {
			throw new AssertionError("options built for a registered store");
		}));
		assertEquals(1, built.get());
		assertSame(first, manager.getRocksStore("reg-1"));

		List<ColumnFamilyHandle> handles = new ArrayList<>();
		// Opens a raw RocksDB with only the default family and passes it and its handles to
		// RocksStore.of, so the manager registers a store it did not open itself.
		RocksDB opened = RocksDB.open(new DBOptions().setCreateIfMissing(true), dir.resolve("wrapped").toString(),
				List.of(new ColumnFamilyDescriptor(RocksDB.DEFAULT_COLUMN_FAMILY)), handles);
		RocksStore wrapped = manager.addRocksStore("reg-2", RocksStore.of("reg-2", opened, handles));
		wrapped.getOrCreateRocksColumn("c").put(bytes("k"), bytes("v"));
		assertTrue(manager.dbNames().containsAll(List.of("reg-1", "reg-2")));

		// remove only unregisters the store: it stays open and usable, and can be added back.
		manager.remove("reg-2");
		assertFalse(manager.contains("reg-2"));
		assertEquals("v", new String(wrapped.getOrCreateRocksColumn("c").get(bytes("k")), UTF_8));
		manager.addRocksStore("reg-2", wrapped);
		AtomicInteger closed = new AtomicInteger();
		wrapped.onClose(closed::incrementAndGet);
		// Closing a registered store also takes it out of the manager, after running its hook
		// once.
		wrapped.close();
		assertTrue(wrapped.isClosed());
		assertEquals(1, closed.get());
		assertFalse(manager.contains("reg-2"));

		manager.closeAndRemove("reg-1");
		assertFalse(manager.contains("reg-1"));
		manager.createRocksStore("reg-3", dir.resolve("reg-3"));
		// destroyAndRemove deletes the store's files as well, so the CURRENT file of its directory
		// is gone.
		manager.destroyAndRemove("reg-3");
		assertFalse(manager.contains("reg-3"));
		assertFalse(Files.exists(dir.resolve("reg-3/CURRENT")));
	}

	@Test
	void refusesATakenOrUnknownName() {
		manager.createRocksStore("taken", dir.resolve("taken"));
		// A taken name is refused even when the directory differs.
		assertThrows(IllegalStateException.class, () -> manager.createRocksStore("taken", dir.resolve("other")));
		assertThrows(IllegalStateException.class, () -> manager.getRocksStore("unknown"));
		assertThrows(IllegalStateException.class, () -> manager.closeAndRemove("unknown"));
		manager.closeAndRemove("taken");
	}

	@Test
	void readOnlyStoreFollowsItsPrimary() throws RocksDBException {
		RocksStore primary = manager.createRocksStore("primary", dir.resolve("primary"));
		RocksColumn column = primary.getOrCreateRocksColumn("c");
		column.put(bytes("k1"), bytes("v1"));
		// The secondary opens on the primary's data directory with a directory of its own for
		// logs, and sees data written before it opened.
		RocksStore secondary = manager.createReadOnlyRocksStore("secondary", dir.resolve("primary"), dir.resolve("secondary"));
		assertEquals("v1", new String(secondary.getOrCreateRocksColumn("c").get(bytes("k1")), UTF_8));

		column.put(bytes("k2"), bytes("v2"));
		// A write made after the secondary opened is visible only after it catches up with the
		// primary.
		secondary.rocksDB().tryCatchUpWithPrimary();
		assertEquals("v2", new String(secondary.getOrCreateRocksColumn("c").get(bytes("k2")), UTF_8));

		RORocksStoreOptions empty = RORocksStoreOptions.builder().dataDirectory(dir.resolve("empty"))
				.secondaryLogsDirectory(dir.resolve("empty-secondary")).build();
		// A secondary over a directory holding no database fails to open, and the failed name is
		// not left registered.
		assertThrows(UncheckedRocksDBException.class, () -> manager.createReadOnlyRocksStore("empty", empty));
		assertFalse(manager.contains("empty"));
		secondary.close();
		primary.close();
	}

	@Test
	void backsUpAndRestores() {
		RocksStore store = manager.createRocksStore("backed", dir.resolve("backed"));
		store.getOrCreateRocksColumn("c").put(bytes("k"), bytes("v"));
		// Backs up the registered store, looked up by name, into the backup directory.
		manager.backupDB("backed", dir.resolve("backup"));

		// Without a name, restore only writes the database files into the target and registers
		// nothing.
		manager.restoreDB(dir.resolve("backup"), dir.resolve("plain-restore"));
		assertTrue(Files.exists(dir.resolve("plain-restore/CURRENT")));

		RocksStore restored = manager.restoreDB("restored", dir.resolve("backup"), dir.resolve("restored"));
		assertSame(restored, manager.getRocksStore("restored"));
		assertEquals("v", new String(restored.getOrCreateRocksColumn("c").get(bytes("k")), UTF_8));

		// Restoring under a taken name fails before the target directory is created.
		assertThrows(IllegalStateException.class, () -> manager.restoreDB("backed", dir.resolve("backup"), dir.resolve("never")));
		assertFalse(Files.exists(dir.resolve("never")));
		restored.close();
		store.close();
	}

}
