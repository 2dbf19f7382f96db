/*
 * Declares the operations on one column family of a RocksDB database: byte-array reads, writes,
 * merges and deletes, iteration, properties, flush and compaction, plus close, destroy and close
 * callbacks.
 */
package com.zoho.toolkit.rocksdb;

import java.util.List;

import lombok.NonNull;

import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteOptions;

public interface RocksColumn extends AutoCloseable {

	String columnName();

	ColumnFamilyHandle columnHandle();

	ReadOptions readOptions();

	WriteOptions writeOptions();

	void put(byte[] key, byte[] value);

	void merge(byte[] key, byte[] value);

	byte[] get(byte[] key);

	List<byte[]> multiGetAsList(List<byte[]> keys);

	void delete(byte[] key);

	void singleDelete(byte[] key);

	void deleteRange(byte[] beginKey, byte[] endKey);

	boolean keyMayExist(byte[] key);

	long getLongProperty(@NonNull String property);

	String getProperty(@NonNull String property);

	RocksIterator newIterator();

	void clear();

	void flush();

	void compact();

	/**
	 * Redeclared without a throws clause, so callers need not catch Exception.
	 */
	void close();

	boolean isClosed();

	void destroy();

	void onClose(@NonNull Runnable runnable);

}
