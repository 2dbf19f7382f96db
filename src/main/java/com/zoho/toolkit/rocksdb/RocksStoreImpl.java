/*
 * Wraps an open RocksDB database and hands out one RocksColumn per column-family name, creating
 * the family in the database the first time a name is requested. One Closer owns the database, the
 * default options and each options object made for a new family; its close hook closes live
 * columns, then every handle in the store list. getOrCreateRocksColumn is synchronized and tries
 * an open column, then an existing handle with the same UTF-8 name, before creating a family.
 * RocksDBException is rethrown unchecked.
 */
package com.zoho.toolkit.rocksdb;

import com.zoho.toolkit.commons.Closer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.Options;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.WriteOptions;

@Accessors(fluent = true)
class RocksStoreImpl implements RocksStore {

	@Getter
	private final String rocksStoreName;

	@Getter
	private final RocksDB rocksDB;

	@Getter
	private final ColumnFamilyOptions defaultOptions;

	@Getter
	private final List<ColumnFamilyHandle> columnFamilyHandles;

	@Getter
	private final Closer closer;

	@Getter
	private final List<RocksColumn> rocksColumns;

	RocksStoreImpl(String rocksStoreName, RocksDB rocksDB, List<ColumnFamilyHandle> columnFamilyHandles) {
		// Reads the default family's options from the database itself, so new families start from
		// what the database was opened with.
		this(rocksStoreName, Closer.newInstance(), rocksDB, findDefaultOptions(rocksDB), columnFamilyHandles);
	}

	private static ColumnFamilyOptions findDefaultOptions(RocksDB rocksDB) {
		try {
			return rocksDB.getDefaultColumnFamily().getDescriptor().getOptions();
		} catch (RocksDBException e) {
			throw new RuntimeException(e);
		}
	}

	RocksStoreImpl(String rocksStoreName, Closer closer, RocksDB rocksDB, ColumnFamilyOptions defaultOptions, List<ColumnFamilyHandle> columnFamilyHandles) {
		this.rocksStoreName = rocksStoreName;
		this.closer = closer;
		this.rocksDB = closer.register(rocksDB);
		// Copy-on-write lists let families be added and column close hooks remove entries while
		// the close hook or a lookup is iterating.
		this.columnFamilyHandles = new CopyOnWriteArrayList<>(columnFamilyHandles);
		this.rocksColumns = new CopyOnWriteArrayList<>();
		closer.onClose(() -> {
			// Closes a snapshot, because each column's close hook removes it from rocksColumns
			// during the loop.
			Closer.close(new ArrayList<>(rocksColumns));
			// Closes the live handle list, so handles created later by createColumnFamily are
			// included; columns do not close their handles.
			Closer.close(this.columnFamilyHandles);
		});
		this.defaultOptions = closer.register(defaultOptions);
	}

	@Override
	public RocksColumn getOrCreateRocksColumn(@NonNull String columnName) {
		// Default settings give an identity customizer and null read/write options, so the column
		// gets a copy of the default options, a fresh ReadOptions and a synced WriteOptions.
		return getOrCreateRocksColumn(columnName, name -> RocksColumnOptions.builder().build());
	}

	@Override
	public synchronized RocksColumn getOrCreateRocksColumn(@NonNull String columnName, @NonNull Function<String, RocksColumnOptions> rocksColumnOptionsFunction) {
		// An open column of this name is returned without calling the options function, so options
		// passed on a repeat request are ignored.
		Optional<RocksColumn> rocksColumn = this.rocksColumns.stream().filter(column -> column.columnName().equals(columnName)).findFirst();
		if (rocksColumn.isPresent()) {
			return rocksColumn.get();
		}
		RocksColumnOptions rocksColumnOptions = rocksColumnOptionsFunction.apply(columnName);
		byte[] columnNameBytes = columnName.getBytes(StandardCharsets.UTF_8);
		// A handle that already exists, for example one opened with the database, is reused, so
		// the customizer is not applied to that family.
		Optional<ColumnFamilyHandle> existingHandle = this.columnFamilyHandles.stream().filter(cfh -> Arrays.equals(name(cfh), columnNameBytes)).findFirst();
		ColumnFamilyHandle columnFamilyHandle;
		if (existingHandle.isPresent()) {
			columnFamilyHandle = existingHandle.get();
		} else {
			ColumnFamilyOptions columnFamilyOptions = rocksColumnOptions.columnFamilyCustomizer().apply(this.defaultOptions);
			// Identity returns defaultOptions itself, which is already registered with the closer
			// at construction; copying it keeps each family's options a separate object registered
			// once.
			columnFamilyOptions = columnFamilyOptions == this.defaultOptions ? new ColumnFamilyOptions(columnFamilyOptions) : columnFamilyOptions;
			ColumnFamilyDescriptor columnFamilyDescriptor = new ColumnFamilyDescriptor(columnNameBytes, this.closer.register(columnFamilyOptions));
			try {
				columnFamilyHandle = this.rocksDB.createColumnFamily(columnFamilyDescriptor);
			} catch (RocksDBException e) {
				throw new UncheckedRocksDBException(e);
			}
			// Recorded so the store's close hook closes it and a later request for this name finds
			// it.
			this.columnFamilyHandles.add(columnFamilyHandle);
		}
		// This per-column closer owns only the read/write options created below; options supplied
		// by the caller are not registered here.
		Closer closer = Closer.newInstance();
		ReadOptions readOptions = rocksColumnOptions.readOptions();
		WriteOptions writeOptions = rocksColumnOptions.writeOptions();
		readOptions = readOptions == null ? closer.register(new ReadOptions()) : readOptions;
		// Default writes are synced, so each write waits for the log to reach disk.
		writeOptions = writeOptions == null ? closer.register(new WriteOptions().setSync(true)) : writeOptions;
		RocksColumnImpl column = new RocksColumnImpl(rocksDB, columnName, columnFamilyHandle, readOptions, writeOptions, closer);
		this.rocksColumns.add(column);
		// Destroying a column closes its handle and removes it from the store list, so a later
		// request with the same name creates the column family again; a plain close keeps it.
		column.onClose(() -> {
			this.rocksColumns.remove(column);
			// Matching by identity and !isOwningHandle() drops the handle only once it has
			// actually been closed.
			this.columnFamilyHandles.removeIf(cfh -> cfh == column.columnHandle() && !cfh.isOwningHandle());
		});
		return column;
	}

	@Override
	public long getLongProperty(@NonNull String property) {
		try {
			return this.rocksDB.getLongProperty(property);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
	}

	@Override
	public String getProperty(@NonNull String property) {
		try {
			return this.rocksDB.getProperty(property);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
	}

	@Override
	public void destroy() {
		// The path is read before close(), since the database object is not usable after closing;
		// destroyDB then deletes the files at that path.
		String path = this.rocksDB.getName();
		close();
		try (Options options = new Options();) {
			RocksDB.destroyDB(path, options);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
	}

	@Override
	public void onClose(@NonNull Runnable runnable) {
		// Hooks are added to the store's closer and run when close() or destroy() closes it.
		this.closer.onClose(runnable);
	}

	@Override
	public void close() {
		this.closer.close();
	}

	@Override
	public boolean isClosed() {
		return this.closer.isClosed();
	}

	private static byte[] name(ColumnFamilyHandle columnFamilyHandle) {
		try {
			return columnFamilyHandle.getName();
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
	}

}
