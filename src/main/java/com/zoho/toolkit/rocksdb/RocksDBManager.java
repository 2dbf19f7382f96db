/*
 * Contract for a registry of RocksStore instances keyed by name. Stores are created from a
 * directory or full options, opened read-only with a secondary directory, or added ready-made.
 * They are then looked up, removed, closed or destroyed by name, and backed up to or restored from
 * a checkpoint path.
 */
package com.zoho.toolkit.rocksdb;

import java.nio.file.Path;
import java.util.Collection;
import java.util.function.Function;

import lombok.NonNull;

public interface RocksDBManager extends AutoCloseable {

	static RocksDBManager getInstance() {
		// Every call returns the same static DefaultRocksDBManager.INSTANCE field, so all callers
		// share one registry.
		return DefaultRocksDBManager.INSTANCE;
	}


	RocksStore createRocksStore(@NonNull String rocksStoreName, @NonNull Path dataDirectory);

	RocksStore createRocksStore(@NonNull String rocksStoreName, @NonNull RocksStoreOptions options);

	RocksStore getOrCreateRocksStore(@NonNull String rocksStoreName, @NonNull Function<String, RocksStoreOptions> optionsFunction);

	RocksStore createReadOnlyRocksStore(@NonNull String rocksStoreName, @NonNull Path dataDirectory, @NonNull Path secondaryDirectory);

	RocksStore createReadOnlyRocksStore(@NonNull String rocksStoreName, @NonNull RORocksStoreOptions options);

	RocksStore addRocksStore(@NonNull String rocksStoreName, @NonNull RocksStore rocksStore);

	RocksStore getRocksStore(@NonNull String rocksStoreName);

	boolean contains(@NonNull String rocksStoreName);

	/**
	 * remove, closeAndRemove and destroyAndRemove are separate operations, so a caller chooses
	 * whether the store is only unregistered, also closed, or also deleted.
	 */
	void remove(@NonNull String rocksStoreName);

	void closeAndRemove(@NonNull String rocksStoreName);

	void destroyAndRemove(@NonNull String rocksStoreName);

	void backupDB(@NonNull String name, @NonNull Path dbCheckpointPath);

	void restoreDB(@NonNull Path dbCheckpointPath, @NonNull Path directory);

	RocksStore restoreDB(@NonNull String rocksStoreName, @NonNull Path dbCheckpointPath, @NonNull Path directory);

	Collection<String> dbNames();

	@Override
	void close();


}
