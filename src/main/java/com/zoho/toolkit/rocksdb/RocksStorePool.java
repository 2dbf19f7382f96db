/*
 * Contract for a set of RocksStores that hands out columns by column and group name, optionally in
 * a named store. It reports which store holds a column and which columns belong to each group or
 * store, and exposes a base store separately.
 */
package com.zoho.toolkit.rocksdb;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import lombok.NonNull;

public interface RocksStorePool extends AutoCloseable {

	static RocksStorePool newInstance(@NonNull RocksStorePoolOptions options) {
		// Each call constructs a new DefaultRocksStorePool, unlike the manager's shared instance.
		return new DefaultRocksStorePool(options);
	}

	Collection<String> rocksStoreNames();

	Collection<String> groups();

	Collection<String> columnsInGroup(@NonNull String groupName);

	Collection<String> columnsInRocksStore(@NonNull String rocksStoreName);

	RocksStore baseRocksStore();

	String rocksStoreNameForColumn(@NonNull String columnName);

	RocksStore rocksStoreForColumn(@NonNull String columnName);

	RocksStore rocksStoreFor(@NonNull String rocksStoreName);

	RocksColumn requestRocksColumn(@NonNull String columnName, @NonNull String groupName);

	/**
	 * Batch variants take a list of column names that all go to the same group.
	 */
	List<RocksColumn> requestRocksColumns(@NonNull List<String> columnNames, @NonNull String groupName);

	RocksColumn requestRocksColumn(@NonNull String columnName, @NonNull String groupName, @NonNull String rocksStoreName);

	RocksColumn requestRocksColumn(@NonNull String columnName, @NonNull String groupName, @NonNull Function<String, RocksColumnOptions> columnOptionsFunction);

	List<RocksColumn> requestRocksColumns(@NonNull List<String> columnNames, @NonNull String groupName, @NonNull String rocksStoreName);

	void destroyColumn(@NonNull String columnName, @NonNull String groupName);

	@Override
	void close();

	void destroy();

}
