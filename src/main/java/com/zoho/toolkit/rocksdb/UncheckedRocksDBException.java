/*
 * Runtime wrapper that carries a RocksDBException as its cause, so callers need not declare the
 * checked exception.
 */
package com.zoho.toolkit.rocksdb;

import org.rocksdb.RocksDBException;

public class UncheckedRocksDBException extends RuntimeException {

	public UncheckedRocksDBException(RocksDBException cause) {
		super(cause);
	}

	public UncheckedRocksDBException(String message, RocksDBException cause) {
		super(message, cause);
	}

}
