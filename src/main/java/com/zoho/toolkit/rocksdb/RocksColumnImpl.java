/*
 * Implements a column view by forwarding calls to the shared RocksDB with a fixed handle and fixed
 * read or write options, wrapping RocksDBException in UncheckedRocksDBException. close and the
 * onClose callbacks go to a Closer passed in by the caller, and destroy drops the family before
 * closing.
 */
package com.zoho.toolkit.rocksdb;

import com.zoho.toolkit.commons.Closer;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.FlushOptions;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;

@Accessors(fluent = true)
class RocksColumnImpl implements RocksColumn {

	@Getter
	private final RocksDB rocksDB;
	@Getter
	private final String columnName;
	@Getter
	private final ColumnFamilyHandle columnHandle;
	@Getter
	private final ReadOptions readOptions;
	@Getter
	private final WriteOptions writeOptions;

	@Getter
	private final Closer closer;

	RocksColumnImpl(RocksDB rocksDB, String columnName, ColumnFamilyHandle columnHandle, ReadOptions readOptions,
			WriteOptions writeOptions, Closer closer) {
		this.rocksDB = rocksDB;
		this.columnName = columnName;
		this.closer = closer;
		// The handle is not registered with the closer: after a plain close the family still
		// exists and the store keeps the handle for a later request. destroy closes it.
		this.columnHandle = columnHandle;
		this.readOptions = readOptions;
		this.writeOptions = writeOptions;
	}

	@Override
	public void put(byte[] key, byte[] value) {
		try {
			rocksDB.put(columnHandle, writeOptions, key, value);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
	}

	@Override
	public void merge(byte[] key, byte[] value) {
		try {
			rocksDB.merge(columnHandle, writeOptions, key, value);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
	}

	@Override
	public byte[] get(byte[] key) {
		try {
			return rocksDB.get(columnHandle, readOptions, key);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
	}

	@Override
	public List<byte[]> multiGetAsList(List<byte[]> keys) {
		try {
			// RocksDB takes one handle per key, so the same handle is repeated keys.size() times.
			// Results follow key order, with null for keys not found.
			return rocksDB.multiGetAsList(readOptions, Collections.nCopies(keys.size(), columnHandle), keys);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
	}

	@Override
	public boolean keyMayExist(byte[] key) {
		// With no value holder this only tests presence: false means the key is absent, and true
		// may be a false positive.
		return rocksDB.keyMayExist(columnHandle, readOptions, key, null);
	}

	@Override
	public void delete(byte[] key) {
		try {
			rocksDB.delete(columnHandle, writeOptions, key);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
	}

	@Override
	public void singleDelete(byte[] key) {
		try {
			rocksDB.singleDelete(columnHandle, writeOptions, key);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
	}

	@Override
	public void deleteRange(byte[] beginKey, byte[] endKey) {
		try {
			rocksDB.deleteRange(columnHandle, writeOptions, beginKey, endKey);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
	}

	@Override
	public void clear() {
		byte[] beginKey, endKey;
		try (RocksIterator rocksIterator = newIterator();) {
			rocksIterator.seekToFirst();
			// An empty column returns here, skipping the flush and compaction.
			if (!rocksIterator.isValid()) {
				return;
			}
			beginKey = rocksIterator.key();
			rocksIterator.seekToLast();
			endKey = rocksIterator.key();
		}
		// Both deletes go in one batch, so they apply together. With keys a, b and c, deleteRange
		// removes a and b, and the separate delete removes c.
		try (WriteBatch writeBatch = new WriteBatch();) {
			// the range end is exclusive, so the last key is deleted on its own
			writeBatch.deleteRange(columnHandle, beginKey, endKey);
			writeBatch.delete(columnHandle, endKey);
			rocksDB.write(writeOptions, writeBatch);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
		// The flush writes the tombstones to files, and the compaction then lets the deleted data
		// be dropped from disk.
		flush();
		compact();
	}

	@Override
	public void flush() {
		try (FlushOptions flushOptions = new FlushOptions()) {
			// Waiting makes the call return only after the memtable is written out.
			flushOptions.setWaitForFlush(true);
			rocksDB.flush(flushOptions, columnHandle);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
	}

	@Override
	public void compact() {
		try {
			// Compacts the family's whole key range.
			rocksDB.compactRange(columnHandle);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
	}

	@Override
	public long getLongProperty(@NonNull String property) {
		try {
			return rocksDB.getLongProperty(columnHandle, property);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
	}

	@Override
	public String getProperty(@NonNull String property) {
		try {
			return rocksDB.getProperty(columnHandle, property);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
	}

	@Override
	public RocksIterator newIterator() {
		// The caller must close the returned iterator.
		return rocksDB.newIterator(columnHandle, readOptions);
	}

	@Override
	public boolean isClosed() {
		return closer.isClosed();
	}

	@Override
	public void close() {
		// What this releases depends on what was registered with the supplied closer.
		closer.close();
	}

	@Override
	public void onClose(@NonNull Runnable runnable) {
		closer.onClose(runnable);
	}

	@Override
	public void destroy() {
		try {
			// Drops the family, then closes its handle, then runs close. If the drop fails,
			// neither the handle nor the closer is closed.
			rocksDB.dropColumnFamily(columnHandle);
			columnHandle.close();
			close();
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
	}

}
