/*
 * Handle on one open RocksDB database and its column families, exposing named columns, property
 * queries and a close/destroy lifecycle with close hooks. The static factory wraps an already-open
 * database and its handles.
 */
package com.zoho.toolkit.rocksdb;

import java.util.List;
import java.util.function.Function;

import lombok.NonNull;

import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.RocksDB;

public interface RocksStore extends AutoCloseable {

	<R extends RocksDB> R rocksDB();

	String rocksStoreName();

	RocksColumn getOrCreateRocksColumn(@NonNull String columnName);

	RocksColumn getOrCreateRocksColumn(@NonNull String columnName, @NonNull Function<String, RocksColumnOptions> rocksColumnOptionsFunction);

	List<ColumnFamilyHandle> columnFamilyHandles();

	long getLongProperty(@NonNull String property);

	String getProperty(@NonNull String property);

	List<RocksColumn> rocksColumns();

	@Override
	void close();

	boolean isClosed();

	void destroy();

	void onClose(@NonNull Runnable closeHook);

	/**
	 * RocksStoreImpl copies the handle list, so later changes to the caller's list are not seen by
	 * the store.
	 */
	static RocksStore of(@NonNull String rocksStoreName, @NonNull RocksDB rocksDB, @NonNull List<ColumnFamilyHandle> handles) {
		return new RocksStoreImpl(rocksStoreName, rocksDB, handles);
	}

}
