/*
 * Keeps one shared registry of named RocksDB stores and opens them with common tuning.
 * createRocksStore and createReadOnlyRocksStore build DBOptions, a block cache and a bloom filter
 * into a per-store Closer, open the database read-write or as a secondary, and register it through
 * internalAdd, which also makes a closed store drop its own map entry. Lookup, removal, backup and
 * restore all use the same name-keyed map, and most operations first call checkNotClosed. Closing
 * the manager closes every registered store and empties the map.
 */
package com.zoho.toolkit.rocksdb;

import com.zoho.toolkit.commons.Closer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

import org.rocksdb.BackupEngine;
import org.rocksdb.BackupEngineOptions;
import org.rocksdb.BlockBasedTableConfig;
import org.rocksdb.BloomFilter;
import org.rocksdb.Cache;
import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.CompactionStyle;
import org.rocksdb.CompressionType;
import org.rocksdb.ConfigOptions;
import org.rocksdb.DBOptions;
import org.rocksdb.Env;
import org.rocksdb.Filter;
import org.rocksdb.LRUCache;
import org.rocksdb.Options;
import org.rocksdb.OptionsUtil;
import org.rocksdb.RestoreOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.util.SizeUnit;

@Accessors(fluent = true)
class DefaultRocksDBManager implements RocksDBManager, Closer.CloseableResource {

	/**
	 * The constructor is private, so every caller shares this one registry.
	 */
	static final RocksDBManager INSTANCE = new DefaultRocksDBManager();

	@Getter
	private final Closer closer = Closer.newInstance();

	/**
	 * Maps store name to open store. It is concurrent because only getOrCreateRocksStore is
	 * synchronized, and stores remove themselves through the callbacks set in internalAdd.
	 */
	private final Map<String, RocksStore> map = new ConcurrentHashMap<>();

	private DefaultRocksDBManager() {
		// Hands every registered store to Closer.close and then clears the map, so a closed
		// manager holds no entries.
		closer.onClose(() -> {
			Closer.close(map.values());
			map.clear();
		});
	}

	private IllegalStateException rocksDBAlreadyExists(String dbName) {
		return new IllegalStateException("RocksDB with name [" + dbName + "] already exists");
	}

	private IllegalStateException rocksDBDoesntExists(String dbName) {
		return new IllegalStateException("Provided RocksDB with name [" + dbName + "] doesn't exists");
	}

	/**
	 * Fails with IllegalStateException when the name is taken, before any file is opened or
	 * written.
	 */
	private void checkKeyNotExists(String dbName) {
		checkNotClosed();
		if (map.containsKey(dbName)) {
			throw rocksDBAlreadyExists(dbName);
		}
	}

	private RocksStore internalGet(String dbName) {
		checkNotClosed();
		RocksStore rocksStore = map.get(dbName);
		if (rocksStore == null) {
			throw rocksDBDoesntExists(dbName);
		}
		return rocksStore;
	}

	/**
	 * Throws IllegalStateException for an unknown name, so callers never act on null.
	 */
	private RocksStore internalRemove(String dbName) {
		checkNotClosed();
		RocksStore rocksStore = map.remove(dbName);
		if (rocksStore == null) {
			throw rocksDBDoesntExists(dbName);
		}
		return rocksStore;
	}

	@Override
	public RocksStore createRocksStore(@NonNull String dbName, @NonNull Path dataDirectory) {
		return createRocksStore(dbName, RocksStoreOptions.builder().dataDirectory(dataDirectory).build());
	}

	@Override
	public RocksStore createRocksStore(@NonNull String dbName, @NonNull RocksStoreOptions options) {
		try {
			checkKeyNotExists(dbName);
			// This normalized path string is what RocksDB lists, loads options from and opens.
			String dbPath = options.dataDirectory().normalize().toString();

			// A directory that exists counts as an existing database only if RocksDB lists at
			// least one column family in it. A missing directory is created with its parents and
			// treated as new.
			boolean existingDB = Files.exists(options.dataDirectory());
			if (existingDB) {
				try (Options listOptions = new Options();) {
					List<byte[]> columnFamilies = RocksDB.listColumnFamilies(listOptions, dbPath);
					existingDB = !columnFamilies.isEmpty();
				}
			} else {
				Files.createDirectories(options.dataDirectory());
			}

			// Bytes per sync is 1 MiB; the caller's customizer runs after these
			// defaults, so it can override them.
			DBOptions dbOptions = new DBOptions().setCreateIfMissing(true).setCreateMissingColumnFamilies(true)
					.setBytesPerSync(SizeUnit.MB).setMaxLogFileSize(options.maxLogFileSize())
					.setKeepLogFileNum(options.noOfLogFilesToKeep());
			options.dbOptionsCustomizer().accept(dbOptions);
			// Collects what the store will own: the LRU cache only when it is created here (a
			// supplied cache stays the caller's), the bloom filter and, after open, the DBOptions.
			Closer closer = Closer.newInstance();
			Cache blockCache = options.blockCache() == null
					? closer.register(new LRUCache(options.blockCacheSize()))
					: options.blockCache();
			Filter filter = closer.register(new BloomFilter());
			ColumnFamilyOptions defaultOptions = columnFamilyOptions(blockCache, filter, options.compressionType());
			List<ColumnFamilyDescriptor> columnFamilyDescriptors = new ArrayList<>();
			if (existingDB) {
				try (ConfigOptions configOptions = new ConfigOptions().setIgnoreUnknownOptions(false)
						.setInputStringsEscaped(true).setEnv(Env.getDefault());) {
					// loadLatestOptions fills dbOptions and one descriptor per column family from
					// the newest OPTIONS file, so every existing family is reopened.
					OptionsUtil.loadLatestOptions(configOptions, dbPath, dbOptions, columnFamilyDescriptors);
				}
				// Replaces each loaded table config, so all families use this store's block cache
				// and bloom filter.
				columnFamilyDescriptors.forEach(cfd -> cfd.getOptions().setTableFormatConfig(defaultOptions.tableFormatConfig()));
			} else {
				// A new database starts with only the default family, which the create flags let
				// RocksDB create.
				columnFamilyDescriptors.add(new ColumnFamilyDescriptor(RocksDB.DEFAULT_COLUMN_FAMILY,
						defaultOptions));
			}

			// These are applied after loading, so loaded values do not replace them. A write
			// buffer manager wins. Otherwise a positive maxDBWriteBufferSize caps memtable memory
			// across families, and zero or less keeps the RocksDB default.
			if (options.writeBufferManager() != null) {
				dbOptions.setWriteBufferManager(options.writeBufferManager());
			} else if (options.maxDBWriteBufferSize() > 0) {
				dbOptions.setDbWriteBufferSize(options.maxDBWriteBufferSize());
			}
			if (options.backgroundThreads() > 0) {
				dbOptions.setIncreaseParallelism(options.backgroundThreads());
			}
			List<ColumnFamilyHandle> columnFamilyHandles = new ArrayList<>();
			// RocksDB fills columnFamilyHandles in the same order as the descriptors.
			RocksDB rocksDB = RocksDB.open(dbOptions, dbPath, columnFamilyDescriptors, columnFamilyHandles);
			RocksStoreImpl rocksStore = new RocksStoreImpl(dbName, closer, rocksDB, defaultOptions, columnFamilyHandles);
			closer.register(dbOptions);
			return internalAdd(dbName, rocksStore);
		} catch (RocksDBException e) {
			// The RocksDB failure is rethrown unchecked with the store name. Directory I/O
			// failures become UncheckedIOException.
			throw new UncheckedRocksDBException("Exception during initializing " + dbName, e);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public synchronized RocksStore getOrCreateRocksStore(@NonNull String dbName,
			@NonNull Function<String, RocksStoreOptions> creator) {
		// Synchronized, so two concurrent callers for the same new name do not both reach
		// createRocksStore; one read, so a store removed meanwhile is not returned as null.
		RocksStore rocksStore = map.get(dbName);
		if (rocksStore != null) {
			return rocksStore;
		}
		// The creator runs only when the name is absent, and it receives that name.
		return createRocksStore(dbName, creator.apply(dbName));
	}

	@Override
	public RocksStore createReadOnlyRocksStore(@NonNull String dbName, @NonNull Path dataDirectory, @NonNull Path secondaryLogsDirectory) {
		RORocksStoreOptions options = RORocksStoreOptions.builder().dataDirectory(dataDirectory).secondaryLogsDirectory(secondaryLogsDirectory).build();
		return createReadOnlyRocksStore(dbName, options);
	}

	@Override
	public RocksStore createReadOnlyRocksStore(@NonNull String dbName, RORocksStoreOptions options) {
		try {
			checkKeyNotExists(dbName);
			String dbPath = options.dataDirectory().normalize().toString();
			DBOptions dbOptions = new DBOptions().setCreateIfMissing(true).setCreateMissingColumnFamilies(true)
					.setBytesPerSync(SizeUnit.MB);
			options.dbOptionsCustomizer().accept(dbOptions);

			Closer closer = Closer.newInstance();
			Cache blockCache = options.blockCache() == null
					? closer.register(new LRUCache(options.blockCacheSize()))
					: options.blockCache();
			Filter filter = closer.register(new BloomFilter());
			ColumnFamilyOptions defaultOptions = columnFamilyOptions(blockCache, filter, options.compressionType());
			List<ColumnFamilyDescriptor> columnFamilyDescriptors = new ArrayList<>();
			// There is no existence check here. Options always come from the database on disk.
			try (ConfigOptions configOptions = new ConfigOptions().setIgnoreUnknownOptions(false)
					.setInputStringsEscaped(true).setEnv(Env.getDefault());) {
				OptionsUtil.loadLatestOptions(configOptions, dbPath, dbOptions, columnFamilyDescriptors);
			}
			columnFamilyDescriptors.forEach(cfd -> cfd.getOptions().setTableFormatConfig(defaultOptions.tableFormatConfig()));

			List<ColumnFamilyHandle> columnFamilyHandles = new ArrayList<>();
			// The secondary directory receives this instance's own info logs, separate from the
			// primary's files.
			RocksDB rocksDB = RocksDB.openAsSecondary(dbOptions, dbPath, options.secondaryLogsDirectory().normalize().toString(), columnFamilyDescriptors, columnFamilyHandles);
			RocksStoreImpl rocksStore = new RocksStoreImpl(dbName, closer, rocksDB, defaultOptions, columnFamilyHandles);
			closer.register(dbOptions);
			return internalAdd(dbName, rocksStore);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException("Exception during initializing " + dbName, e);
		}
	}

	/**
	 * Table settings shared by every store opened here: 16 * 1024 = 16,384-byte blocks, index and
	 * filter blocks kept in the block cache with level-0 ones pinned, the given bloom filter,
	 * format version 6, and universal compaction with the requested compression.
	 */
	private static ColumnFamilyOptions columnFamilyOptions(Cache blockCache, Filter filter,
			CompressionType compressionType) {
		BlockBasedTableConfig blockBasedTableConfig = new BlockBasedTableConfig()
				.setBlockSize(16 * 1024)
				.setBlockCache(blockCache)
				.setCacheIndexAndFilterBlocks(true)
				.setPinL0FilterAndIndexBlocksInCache(true)
				.setFilterPolicy(filter)
				.setFormatVersion(6);
		return new ColumnFamilyOptions()
				.setCompressionType(compressionType)
				.setTableFormatConfig(blockBasedTableConfig)
				.setCompactionStyle(CompactionStyle.UNIVERSAL);
	}

	private RocksStore internalAdd(String dbName, RocksStore rocksStore) {
		// remove(key, value) only removes the entry while it still maps to this store. If the name
		// now belongs to another store, closing this one leaves that entry alone.
		rocksStore.onClose(() -> map.remove(dbName, rocksStore));
		map.put(dbName, rocksStore);
		return rocksStore;
	}

	@Override
	public RocksStore addRocksStore(@NonNull String dbName, @NonNull RocksStore rocksStore) {
		// Only the name is checked. The store is registered as given, without being opened or
		// reconfigured.
		checkKeyNotExists(dbName);
		return internalAdd(dbName, rocksStore);
	}

	@Override
	public RocksStore getRocksStore(@NonNull String dbName) {
		return internalGet(dbName);
	}

	@Override
	public boolean contains(@NonNull String dbName) {
		checkNotClosed();
		return map.containsKey(dbName);
	}

	@Override
	public void remove(@NonNull String dbName) {
		checkNotClosed();
		// Drops the entry without closing the store, and unlike closeAndRemove it does not fail on
		// an unknown name.
		map.remove(dbName);
	}

	@Override
	public void closeAndRemove(@NonNull String dbName) {
		RocksStore rocksStore = internalRemove(dbName);
		// Column family handles are closed before the database, the order RocksDB requires.
		rocksStore.columnFamilyHandles().forEach(ColumnFamilyHandle::close);
		rocksStore.rocksDB().close();
	}

	@Override
	public void destroyAndRemove(@NonNull String dbName) {
		internalRemove(dbName).destroy();
	}

	@Override
	public void backupDB(@NonNull String dbName, @NonNull Path destination) {
		checkNotClosed();
		try {
			// The destination is created before the engine opens it, and each call adds a new
			// backup of the live database there.
			Files.createDirectories(destination);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		RocksDB rocksDB = internalGet(dbName).rocksDB();
		try (BackupEngineOptions options = new BackupEngineOptions(destination.normalize().toString());
				BackupEngine backupEngine = BackupEngine.open(Env.getDefault(), options);) {
			backupEngine.createNewBackup(rocksDB);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
	}

	@Override
	public void restoreDB(@NonNull Path backupSource, @NonNull Path newRocksDBDirectory) {
		checkNotClosed();
		try (BackupEngineOptions options = new BackupEngineOptions(backupSource.normalize().toString());
				BackupEngine backupEngine = BackupEngine.open(Env.getDefault(), options);
				RestoreOptions restoreOptions = new RestoreOptions(false);) {
			String destination = newRocksDBDirectory.normalize().toString();
			backupEngine.restoreDbFromLatestBackup(destination, destination, restoreOptions);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
	}

	@Override
	public RocksStore restoreDB(@NonNull String dbName, @NonNull Path backupSource, @NonNull Path newRocksDBDirectory) {
		// Checking the name first makes a taken name fail before any files are written. The
		// restored copy then opens with default options.
		checkKeyNotExists(dbName);
		restoreDB(backupSource, newRocksDBDirectory);
		return createRocksStore(dbName, newRocksDBDirectory);
	}

	@Override
	public Collection<String> dbNames() {
		checkNotClosed();
		// This is an unmodifiable live view, so later additions and removals show through it.
		return Collections.unmodifiableSet(map.keySet());
	}

	@Override
	public void close() {
		Closer.CloseableResource.super.close();
	}

}
