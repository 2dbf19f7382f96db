/*
 * Checks that closing the shared RocksDBManager closes every store it created and runs each
 * store's close hook once. It also checks that later calls on the manager, such as listing names,
 * creating a store or looking one up, throw IllegalStateException.
 */
package com.zoho.toolkit.rocksdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Closing the manager is final for the JVM, so this class runs in a JVM of its own (see the pom).
 */
class RocksDBManagerCloseTest {

	@Test
	void closingTheManagerClosesEveryStoreAndRefusesLaterCalls(@TempDir Path dir) {
		RocksDBManager manager = RocksDBManager.getInstance();
		RocksStore first = manager.createRocksStore("first", dir.resolve("first"));
		RocksStore second = manager.createRocksStore("second", dir.resolve("second"));
		AtomicInteger closed = new AtomicInteger();
		// Both hooks bump one counter, so a count of 2 after the close shows each store's hook ran
		// once.
		first.onClose(closed::incrementAndGet);
		second.onClose(closed::incrementAndGet);

		manager.close();
		assertTrue(first.isClosed());
		assertTrue(second.isClosed());
		assertEquals(2, closed.get());
		assertThrows(IllegalStateException.class, manager::dbNames);
		assertThrows(IllegalStateException.class, () -> manager.createRocksStore("third", dir.resolve("third")));
		assertThrows(IllegalStateException.class, () -> manager.contains("first"));
	}

}
