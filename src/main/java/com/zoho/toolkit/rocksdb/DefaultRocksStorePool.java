/*
 * Spreads named columns over several RocksDB stores under one base directory, filling pool-chosen
 * stores up to a configured column count, and keeps each placement durable in a base store. The
 * base store holds a merge-enabled meta column with the group list and the name of the latest data
 * store, plus one column per group mapping each column name to the store that holds it. The
 * constructor opens the base store, then either starts a first data store or rebuilds the
 * in-memory maps from those group columns. Each request method first looks a column up in those
 * maps; otherwise it picks or creates a store, writes the placement to the base store in one
 * batch, and only then updates the column-to-store maps. All stores share one block cache and one
 * write buffer manager, which the closer releases after the stores are closed.
 */
package com.zoho.toolkit.rocksdb;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.zoho.toolkit.commons.Closer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NonNull;

import org.rocksdb.Cache;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.CompressionType;
import org.rocksdb.Env;
import org.rocksdb.LRUCache;
import org.rocksdb.Priority;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.StringAppendOperator;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteBufferManager;

class DefaultRocksStorePool implements RocksStorePool {

	/**
	 * Keys in the meta column: the first holds the name of the most recently started data store,
	 * and the second holds the comma-joined group list built up by merges.
	 */
	private final static byte[] CURRENT_ROCKS_STORE_NAME;
	private final static byte[] GROUPS;
	static {
		// Loads the native RocksDB library once per class load, before any cache, option or store
		// object is built.
		RocksDB.loadLibrary();
		CURRENT_ROCKS_STORE_NAME = "current-rocks-store-name".getBytes(UTF_8);
		GROUPS = "groups".getBytes(UTF_8);
	}

	/**
	 * Owns the shared caches and the write buffer manager, and its closed flag gates every public
	 * method through checkClosed.
	 */
	private final Closer closer = Closer.newInstance();

	private final Path baseDirectory;
	private final String rocksStoreNamePrefix;
	/**
	 * Cap applied when the pool chooses the store itself; the single-column and list requests that
	 * take an explicit store name never compare against it.
	 */
	private final int maxNoOfColumnsPerStore;
	/**
	 * Turns a store index into a store name; nextRocksStoreName passes the count of names already
	 * known.
	 */
	private final IntFunction<String> rocksStoreNameGenerator;

	private final int backgroundThreads;

	private final CompressionType compressionType;
	private final Cache blockCache;
	private final WriteBufferManager writeBufferManager;

	/**
	 * Unprefixed names of every store opened through getOrCreateRocksStore, base store included;
	 * it also grows when a caller merely asks for a store by name, which makes that store a
	 * placement candidate.
	 */
	private final Set<String> rocksStoreNames;
	@Getter
	private final RocksStore baseRocksStore;
	/**
	 * Base-store column with a string-append merge operator; it holds the current store name and
	 * the group list.
	 */
	private final RocksColumn metaColumn;
	/**
	 * Maps a group name to its column in the base store, whose entries map column-name bytes to
	 * store-name bytes.
	 */
	private final Map<String, RocksColumn> groupVsColumn;
	/**
	 * Reverse index rebuilt from the group columns at start; every request method treats a column
	 * found here as already placed.
	 */
	private final Map<String, String> columnNameVsRocksStoreName;
	/**
	 * Maps a store name to its column names as concurrent key sets; the size of each set is what
	 * placement compares with maxNoOfColumnsPerStore.
	 */
	private final Map<String, Set<String>> rocksStoreNameVsColumnNames;
	private final Map<String, Set<String>> groupVsColumnNames;
	/**
	 * Store that last received a column chosen by the pool; it is saved to the meta column only
	 * when a new store is started.
	 */
	private String currentRocksName;
	@Getter
	private RocksStore currentRocksStore;

	// creator
	private final Function<String, RocksStoreOptions> creator;

	/**
	 * Order matters here: the creator must exist before the first getOrCreateRocksStore call, and
	 * the meta column must be open before the current name and groups are read. On an empty base
	 * store the first data store is named from index 1, because the base name is already in
	 * rocksStoreNames.
	 */
	DefaultRocksStorePool(RocksStorePoolOptions options) {
		this.baseDirectory = options.baseDirectory();
		try {
			Files.createDirectories(baseDirectory);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		this.rocksStoreNamePrefix = options.rocksStoreNamePrefix();
		this.maxNoOfColumnsPerStore = options.maxNoOfColumnsPerStore();
		this.rocksStoreNameGenerator = options.rocksStoreNameGenerator();
		this.backgroundThreads = options.backgroundThreads();
		this.compressionType = options.compressionType();
		// cache
		this.blockCache = new LRUCache(options.blockCacheSize());
		Cache writeBufferCache = new LRUCache(options.writeBufferCacheSize());
		this.writeBufferManager = new WriteBufferManager(options.writeBufferSize(), writeBufferCache);
		// Thread counts are set on the process-wide default Env. With backgroundThreads = 5 the
		// low pool gets 5 threads and the high pool 5 / 2 = 2; with 1, the high pool still gets
		// max(1, 0) = 1.
		Env env = Env.getDefault();
		// low priority
		env.setBackgroundThreads(backgroundThreads, Priority.LOW);
		// high priority
		env.setBackgroundThreads(Math.max(1, backgroundThreads / 2), Priority.HIGH);
		// Registered so that close and destroy release these native objects after the stores that
		// share them.
		closer.register(blockCache, writeBufferCache, writeBufferManager);

		this.rocksStoreNames = new HashSet<>();
		this.columnNameVsRocksStoreName = new HashMap<>();
		this.rocksStoreNameVsColumnNames = new HashMap<>();

		// creator
		creator = rocksStoreName -> {
			// Each store gets a data directory named after it under baseDirectory and shares the
			// same block cache and write buffer manager; the customizer receives the store name
			// along with the DB options.
			return RocksStoreOptions.builder()
					.dataDirectory(baseDirectory.resolve(rocksStoreName))
					.blockCache(blockCache)
					.writeBufferManager(writeBufferManager)
					.backgroundThreads(backgroundThreads)
					.compressionType(compressionType)
					.maxLogFileSize(options.maxLogFileSize())
					.noOfLogFilesToKeep(options.noOfLogFilesToKeepPerStore())
					.dbOptionsCustomizer(d -> options.dbOptionsCustomizer().accept(rocksStoreName, d))
					.build();
		};

		String baseRocksStoreName = options.baseRocksStoreName();

		// getOrCreateRocksStore adds the base store's name to rocksStoreNames. The loops below
		// rely on that name to skip the base store when placing columns.
		this.baseRocksStore = getOrCreateRocksStore(baseRocksStoreName);
		// The string-append merge operator lets trackRocksColumn add a group to the GROUPS value
		// with a merge instead of reading and rewriting it.
		this.metaColumn = baseRocksStore.getOrCreateRocksColumn("meta", name -> {
			return RocksColumnOptions.builder()
					.columnFamilyCustomizer(cfo -> new ColumnFamilyOptions(cfo).setMergeOperator(new StringAppendOperator()))
					.build();
		});
		this.groupVsColumn = new ConcurrentHashMap<>();
		// A missing current name means this base store has never been set up, so a first data
		// store is created and its name recorded.
		byte[] currentRocksStoreBytes = metaColumn.get(CURRENT_ROCKS_STORE_NAME);
		if (currentRocksStoreBytes == null) {
			currentRocksName = nextRocksStoreName();
			currentRocksStore = getOrCreateRocksStore(currentRocksName);
			this.groupVsColumnNames = new ConcurrentHashMap<>();
			metaColumn.put(CURRENT_ROCKS_STORE_NAME, currentRocksName.getBytes(UTF_8));
		} else {
			// The recorded current store is reopened first; initGroupVsColumn then records every
			// store name found in the group columns.
			currentRocksName = new String(currentRocksStoreBytes);
			currentRocksStore = getOrCreateRocksStore(currentRocksName);
			this.groupVsColumnNames = new ConcurrentHashMap<>();
			byte[] groupBytes = metaColumn.get(GROUPS);
			// No GROUPS value means no column has been placed yet, so the maps stay empty.
			if (groupBytes != null) {
				initGroupVsColumn(new String(groupBytes));
			}
		}
	}

	// NOTE: Only to be called in the initialization
	private void initGroupVsColumn(String availableGroups) {
		// The group list comes from merges and is comma separated, so empty pieces, such as the
		// one between two adjacent commas, are skipped. For each group, every pair in its column
		// (column name to store name) is loaded into all three lookup maps, and the store name is
		// added to rocksStoreNames without opening the store.
		String[] groups = availableGroups.split(",");
		for (String group : groups) {
			if (!group.isEmpty()) {
				RocksColumn groupRocksColumn = baseRocksStore.getOrCreateRocksColumn(group);
				Set<String> columns = new HashSet<>();
				try (RocksIterator iterator = groupRocksColumn.newIterator()) {
					iterator.seekToFirst();
					while (iterator.isValid()) {
						String columnName = new String(iterator.key());
						String rocksStoreName = new String(iterator.value());
						columns.add(columnName);
						rocksStoreNames.add(rocksStoreName);
						columnNameVsRocksStoreName.put(columnName, rocksStoreName);
						rocksStoreNameVsColumnNames.computeIfAbsent(rocksStoreName, k -> ConcurrentHashMap.newKeySet()).add(columnName);
						iterator.next();
					}
				}
				groupVsColumnNames.put(group, columns);
				groupVsColumn.put(group, groupRocksColumn);
			}
		}
	}

	/**
	 * With rocksStoreNames = {base, s1}, this asks the generator for index 2.
	 */
	private String nextRocksStoreName() {
		return rocksStoreNameGenerator.apply(rocksStoreNames.size());
	}

	/**
	 * Stores are registered with the shared RocksDBManager under the prefixed name, while the pool
	 * records the unprefixed name on every call.
	 */
	private RocksStore getOrCreateRocksStore(String rocksStoreName) {
		RocksStore rocksStore = RocksDBManager.getInstance()
				.getOrCreateRocksStore(rocksStoreNamePrefix + rocksStoreName, creator);
		rocksStoreNames.add(rocksStoreName);
		return rocksStore;
	}

	@Override
	public Collection<String> rocksStoreNames() {
		// Returns a read-only view rather than a copy, so it reflects stores opened later.
		closer.checkClosed();
		return Collections.unmodifiableSet(rocksStoreNames);
	}

	@Override
	public Collection<String> groups() {
		closer.checkClosed();
		// Groups are those owning a base-store column, either loaded at start or added by
		// trackRocksColumn.
		return Collections.unmodifiableSet(groupVsColumn.keySet());
	}

	@Override
	public Collection<String> columnsInGroup(@NonNull String group) {
		closer.checkClosed();
		// A group with no placed columns has no entry here, so it is reported as unknown rather
		// than as empty.
		Set<String> columnNames = groupVsColumnNames.get(group);
		if (columnNames == null) {
			throw new IllegalArgumentException("Group [" + group + "] was not initialized or doesn't exist");
		}
		return Collections.unmodifiableSet(columnNames);
	}

	@Override
	public Collection<String> columnsInRocksStore(@NonNull String rocksStoreName) {
		closer.checkClosed();
		// NOTE: If it's base-rocks-store
		if (baseRocksStore.rocksStoreName().endsWith(rocksStoreName)) {
			// The base store is matched by suffix because it reports its prefixed name, and the
			// answer lists its live columns, such as meta and the group columns, rather than
			// tracked placements.
			return baseRocksStore.rocksColumns().stream().map(RocksColumn::columnName).collect(Collectors.toUnmodifiableList());
		}

		// A store gets an entry here once a column is placed in it or a placement loop visits it;
		// any other store is refused.
		Set<String> columnNames = rocksStoreNameVsColumnNames.get(rocksStoreName);
		if (columnNames == null) {
			throw new IllegalArgumentException("Given rocksStoreName [" + rocksStoreName + "] is not initialized or doesn't belong to this Pool");
		}
		return Collections.unmodifiableSet(columnNames);
	}

	/**
	 * Returns the column, placing it first if no store holds it yet. A known column goes back to
	 * its own store after its group is checked; a new one goes into the first non-base store with
	 * fewer than maxNoOfColumnsPerStore columns; if none has room, a new store is started. The
	 * loop runs over a HashSet, so which store with room gets picked does not follow insertion
	 * order.
	 */
	@Override
	public RocksColumn requestRocksColumn(@NonNull String columnName, @NonNull String group) {
		closer.checkClosed();

		// NOTE: If the given column exists already in some rocksStore, fetch that name
		String rocksStoreName = columnNameVsRocksStoreName.get(columnName);
		if (rocksStoreName != null) {
			RocksStore rocksStore = getOrCreateRocksStore(rocksStoreName);
			validateCorrectGroup(columnName, group);
			return rocksStore.getOrCreateRocksColumn(columnName);
		}

		for (String name : rocksStoreNames) {
			// Visiting a store gives it an entry even if it is then skipped. The | operator
			// evaluates both tests. The base store is skipped because the pool never places
			// columns there, and with a cap of 2 a store holding 2 columns counts as full.
			Set<String> columnsInRocksStore = rocksStoreNameVsColumnNames.computeIfAbsent(name, k -> ConcurrentHashMap.newKeySet());
			if (rocksStoreNamePrefix.concat(name).equals(baseRocksStore().rocksStoreName())
					| columnsInRocksStore.size() >= maxNoOfColumnsPerStore) {
				continue;
			}

			currentRocksName = name;
			currentRocksStore = getOrCreateRocksStore(currentRocksName); // for column tracking map
			// NOTE: Write Atomically
			try (WriteBatch writeBatch = new WriteBatch()) {
				// trackRocksColumn also adds the column to the group's in-memory set, and for a
				// group seen for the first time it queues the GROUPS merge in this same batch.
				RocksColumn trackGroupRocksColumn = trackRocksColumn(group, columnName, writeBatch);
				writeBatch.put(trackGroupRocksColumn.columnHandle(), columnName.getBytes(UTF_8), currentRocksName.getBytes(UTF_8));
				// The batch goes to the base store with the meta column's write options, so the
				// group list and the column's placement commit together.
				baseRocksStore.rocksDB().write(metaColumn.writeOptions(), writeBatch);
			} catch (RocksDBException e) {
				throw new UncheckedRocksDBException(e);
			}
			// NOTE: If Batch-write was successful then update in-memory map
			columnNameVsRocksStoreName.put(columnName, currentRocksName);
			columnsInRocksStore.add(columnName);
			return currentRocksStore.getOrCreateRocksColumn(columnName);
		}

		// NOTE: All stores are full. So create new store
		currentRocksName = nextRocksStoreName();
		// The new store's set is registered empty before the store is opened, and the batch also
		// records it as the current store so the constructor reopens it on the next start.
		Set<String> columnsInRocksStore = ConcurrentHashMap.newKeySet();
		rocksStoreNameVsColumnNames.put(currentRocksName, columnsInRocksStore);
		byte[] currentRocksNameBytes = currentRocksName.getBytes(UTF_8);
		currentRocksStore = getOrCreateRocksStore(currentRocksName); // for column tracking map
		// NOTE: Write Atomically
		try (WriteBatch writeBatch = new WriteBatch()) {
			RocksColumn trackGroupRocksColumn = trackRocksColumn(group, columnName, writeBatch);
			writeBatch.put(metaColumn.columnHandle(), CURRENT_ROCKS_STORE_NAME, currentRocksNameBytes);
			writeBatch.put(trackGroupRocksColumn.columnHandle(), columnName.getBytes(UTF_8), currentRocksNameBytes);
			baseRocksStore.rocksDB().write(metaColumn.writeOptions(), writeBatch);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
		// NOTE: If Batch-write was successful then update in-memory map
		columnNameVsRocksStoreName.put(columnName, currentRocksName);
		columnsInRocksStore.add(columnName);
		return currentRocksStore.getOrCreateRocksColumn(columnName);
	}

	/**
	 * Raises IllegalStateException both for a group with no recorded columns and for a column
	 * recorded under a different group, so a column is reachable only through the group it was
	 * first placed under.
	 */
	private void validateCorrectGroup(String columnName, String group) {
		Set<String> columns = groupVsColumnNames.get(group);
		if (columns == null) {
			throw new IllegalStateException("Group [" + group + "] is not initialized in `groupVsColumnNames` but column [" + columnName
					+ "] is present in `columnNameVsRocksStoreName`. This should not occur.");
		}
		if (!columns.contains(columnName)) {
			throw new IllegalStateException("Given column [" + columnName + "] does not belong to the group [" + group + "].");
		}
	}

	/**
	 * Places a new column in the named store, creating the store if needed, without any cap check.
	 * A known column must already live in that store, or an IllegalStateException names both
	 * stores.
	 */
	@Override
	public RocksColumn requestRocksColumn(@NonNull String columnName, @NonNull String group, @NonNull String rocksStoreName) {
		closer.checkClosed();

		// NOTE: If the given column exists already in some rocksStore, fetch that name
		String obtainedRocksStoreName = columnNameVsRocksStoreName.get(columnName);
		if (obtainedRocksStoreName != null) {
			validateRocksNameMatches(obtainedRocksStoreName, rocksStoreName, () -> "[" + columnName + "]");
			// Opening the given store is the same as opening the found one, since
			// validateRocksNameMatches has just shown the names are equal.
			RocksStore rocksStore = getOrCreateRocksStore(rocksStoreName);
			validateCorrectGroup(columnName, group);
			return rocksStore.getOrCreateRocksColumn(columnName);
		}

		// The map entry is created before the write, but the store itself is opened only after the
		// batch commits.
		Set<String> columnsInRocksStore = rocksStoreNameVsColumnNames.computeIfAbsent(rocksStoreName, k -> ConcurrentHashMap.newKeySet());
		// NOTE: Write Atomically
		try (WriteBatch writeBatch = new WriteBatch()) {
			RocksColumn trackGroupRocksColumn = trackRocksColumn(group, columnName, writeBatch);
			writeBatch.put(trackGroupRocksColumn.columnHandle(), columnName.getBytes(UTF_8), rocksStoreName.getBytes(UTF_8));
			baseRocksStore.rocksDB().write(metaColumn.writeOptions(), writeBatch);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
		// NOTE: If Batch-write was successful then update in-memory map
		columnsInRocksStore.add(columnName);
		columnNameVsRocksStoreName.put(columnName, rocksStoreName);
		RocksStore rocksStore = getOrCreateRocksStore(rocksStoreName);
		return rocksStore.getOrCreateRocksColumn(columnName);
	}

	/**
	 * Uses the same placement as the two-argument overload; the function supplying column options
	 * is passed to getOrCreateRocksColumn on every path.
	 */
	@Override
	public RocksColumn requestRocksColumn(@NonNull String columnName, @NonNull String group, @NonNull Function<String, RocksColumnOptions> function) {
		closer.checkClosed();

		// NOTE: If the given column exists already in some rocksStore, fetch that name
		String rocksStoreName = columnNameVsRocksStoreName.get(columnName);
		if (rocksStoreName != null) {
			RocksStore rocksStore = getOrCreateRocksStore(rocksStoreName);
			validateCorrectGroup(columnName, group);
			return rocksStore.getOrCreateRocksColumn(columnName, function);
		}

		for (String name : rocksStoreNames) {
			Set<String> columnsInRocksStore = rocksStoreNameVsColumnNames.computeIfAbsent(name, k -> ConcurrentHashMap.newKeySet());
			if (rocksStoreNamePrefix.concat(name).equals(baseRocksStore().rocksStoreName())
					| columnsInRocksStore.size() >= maxNoOfColumnsPerStore) {
				continue;
			}

			currentRocksName = name;
			currentRocksStore = getOrCreateRocksStore(currentRocksName); // for column tracking map
			// NOTE: Write Atomically
			try (WriteBatch writeBatch = new WriteBatch()) {
				RocksColumn trackGroupRocksColumn = trackRocksColumn(group, columnName, writeBatch);
				writeBatch.put(trackGroupRocksColumn.columnHandle(), columnName.getBytes(UTF_8), currentRocksName.getBytes(UTF_8));
				baseRocksStore.rocksDB().write(metaColumn.writeOptions(), writeBatch);
			} catch (RocksDBException e) {
				throw new UncheckedRocksDBException(e);
			}
			// NOTE: If Batch-write was successful then update in-memory map
			columnNameVsRocksStoreName.put(columnName, currentRocksName);
			columnsInRocksStore.add(columnName);
			return currentRocksStore.getOrCreateRocksColumn(columnName, function);
		}

		// NOTE: All stores are full. So create new store
		currentRocksName = nextRocksStoreName();
		Set<String> columnsInRocksStore = ConcurrentHashMap.newKeySet();
		rocksStoreNameVsColumnNames.put(currentRocksName, columnsInRocksStore);
		byte[] currentRocksNameBytes = currentRocksName.getBytes(UTF_8);
		currentRocksStore = getOrCreateRocksStore(currentRocksName); // for column tracking map
		// NOTE: Write Atomically
		try (WriteBatch writeBatch = new WriteBatch()) {
			RocksColumn trackGroupRocksColumn = trackRocksColumn(group, columnName, writeBatch);
			writeBatch.put(metaColumn.columnHandle(), CURRENT_ROCKS_STORE_NAME, currentRocksNameBytes);
			writeBatch.put(trackGroupRocksColumn.columnHandle(), columnName.getBytes(UTF_8), currentRocksNameBytes);
			baseRocksStore.rocksDB().write(metaColumn.writeOptions(), writeBatch);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
		// NOTE: If Batch-write was successful then update in-memory map
		columnNameVsRocksStoreName.put(columnName, currentRocksName);
		columnsInRocksStore.add(columnName);
		return currentRocksStore.getOrCreateRocksColumn(columnName, function);
	}

	/**
	 * The column text is a supplier so the list version can pass columnNames::toString, and the
	 * text is built only when the names differ.
	 */
	private void validateRocksNameMatches(String obtainedRocksStoreName, String givenRocksStoreName, Supplier<String> columnName) {
		if (!obtainedRocksStoreName.equals(givenRocksStoreName)) {
			throw new IllegalStateException(
					"Given column " + columnName.get() + " is already present in rocksStore [" + obtainedRocksStoreName + "] but given rocksStoreName is [" + givenRocksStoreName + "]");
		}
	}

	/**
	 * Changes only in-memory group state and the batch. For a new group, its base-store column is
	 * opened here and the group name is appended to GROUPS by a merge, so the persisted list gains
	 * the group in the same commit as the placement.
	 */
	private RocksColumn trackRocksColumn(String group, String columnName, WriteBatch writeBatch) throws RocksDBException {
		Set<String> columns = groupVsColumnNames.computeIfAbsent(group, k -> new HashSet<>());
		columns.add(columnName);
		RocksColumn rocksColumn = groupVsColumn.get(group);
		if (rocksColumn == null) {
			rocksColumn = baseRocksStore.getOrCreateRocksColumn(group);
			groupVsColumn.put(group, rocksColumn);
			writeBatch.merge(metaColumn.columnHandle(), GROUPS, group.getBytes(UTF_8));
		}
		return rocksColumn;
	}

	/**
	 * Places a list of columns together in one store. If some are already placed, they must all
	 * share one store. With a cap of 4 and store s1 holding {a, b}, a request for [a, c, d] makes
	 * {a, b, c, d} and is forwarded to the store-named version, while [a, c, d, e] would make five
	 * and is refused. A list with no placed columns must fit a single store whole.
	 */
	@Override
	public List<RocksColumn> requestRocksColumns(@NonNull List<String> columnNames, @NonNull String group) {
		closer.checkClosed();

		// NOTE: If the given columnNames exists already in [one] rocksStore, fetch that name and return
		boolean containsColumns = groupVsColumnNames.getOrDefault(group, Collections.emptySet()).containsAll(columnNames);
		// Collects the distinct stores of names already placed; unplaced names are dropped, so an
		// all-new list yields an empty set.
		Set<String> rocksStores = columnNames.stream().map(columnNameVsRocksStoreName::get).filter(Objects::nonNull).collect(Collectors.toSet());
		if (rocksStores.size() > 1) {
			throw new IllegalStateException(
					"The given set of column " + columnNames + " should not be split across multiple RocksStore instances " + rocksStores + ".");
		}
		if (rocksStores.size() == 1) {
			String rocksStoreName = rocksStores.iterator().next();
			// Known columns keep their store, so new ones in the batch join it while it has room.
			if (!containsColumns) {
				Set<String> columnsAfter = new HashSet<>(rocksStoreNameVsColumnNames.get(rocksStoreName));
				columnsAfter.addAll(columnNames);
				validateColumnsWithMax(new ArrayList<>(columnsAfter));
				return requestRocksColumns(columnNames, group, rocksStoreName);
			}
			RocksStore rocksStore = getOrCreateRocksStore(rocksStoreName);
			// Every name is known here, so each is checked against the group before its column is
			// opened, and the result keeps the request order.
			return columnNames.stream().peek(c -> validateCorrectGroup(c, group)).map(rocksStore::getOrCreateRocksColumn).collect(Collectors.toList());
		}
		// An all-new list larger than the cap can fit no store, so it is refused before any store
		// is chosen or created.
		validateColumnsWithMax(columnNames);

		for (String name : rocksStoreNames) {
			Set<String> columnsInRocksStore = rocksStoreNameVsColumnNames.computeIfAbsent(name, k -> ConcurrentHashMap.newKeySet());
			// A store is skipped when its columns plus the whole list would exceed the cap: with a
			// cap of 4, a store holding 2 columns takes a list of 2 but not 3. The base store is
			// matched by name suffix.
			if (baseRocksStore.rocksStoreName().endsWith(name)
					| columnsInRocksStore.size() + columnNames.size() > maxNoOfColumnsPerStore) {
				continue;
			}

			currentRocksName = name;
			currentRocksStore = getOrCreateRocksStore(currentRocksName); // for column tracking map
			// NOTE: Write Atomically
			try (WriteBatch writeBatch = new WriteBatch()) {
				byte[] currentRocksNameBytes = currentRocksName.getBytes(UTF_8);
				// Group tracking and every column's placement go into one batch, so either all
				// names in the list are placed or none are.
				RocksColumn trackGroupRocksColumn = trackRocksColumn(group, columnNames, writeBatch);
				for (String columnName : columnNames) {
					writeBatch.put(trackGroupRocksColumn.columnHandle(), columnName.getBytes(UTF_8), currentRocksNameBytes);
				}
				baseRocksStore.rocksDB().write(metaColumn.writeOptions(), writeBatch);
			} catch (RocksDBException e) {
				throw new UncheckedRocksDBException(e);
			}
			// NOTE: If Batch-write was successful then update in-memory map
			columnNames.forEach(columnName -> columnNameVsRocksStoreName.put(columnName, currentRocksName));
			columnsInRocksStore.addAll(columnNames);
			// The maps now hold every name, so each call takes the already-placed path of
			// requestRocksColumn, which checks the group and opens the column in the chosen store.
			return columnNames.stream().map(columnName -> requestRocksColumn(columnName, group)).collect(Collectors.toList());
		}

		// NOTE: All stores are full. So create new store
		currentRocksName = nextRocksStoreName();
		// A list that fits no existing store starts a new one; the cap was already checked, so the
		// list fits in it.
		Set<String> columnsInRocksStore = ConcurrentHashMap.newKeySet();
		rocksStoreNameVsColumnNames.put(currentRocksName, columnsInRocksStore);
		byte[] currentRocksNameBytes = currentRocksName.getBytes(UTF_8);
		currentRocksStore = getOrCreateRocksStore(currentRocksName); // for column tracking map
		// NOTE: Write Atomically
		try (WriteBatch writeBatch = new WriteBatch()) {
			RocksColumn rocksColumn = trackRocksColumn(group, columnNames, writeBatch);
			for (String columnName : columnNames) {
				writeBatch.put(rocksColumn.columnHandle(), columnName.getBytes(UTF_8), currentRocksNameBytes);
			}
			writeBatch.put(metaColumn.columnHandle(), CURRENT_ROCKS_STORE_NAME, currentRocksNameBytes);
			baseRocksStore.rocksDB().write(metaColumn.writeOptions(), writeBatch);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
		// NOTE: If Batch-write was successful then update in-memory map
		columnNames.forEach(columnName -> columnNameVsRocksStoreName.put(columnName, currentRocksName));
		columnsInRocksStore.addAll(columnNames);
		return columnNames.stream().map(columnName -> requestRocksColumn(columnName, group)).collect(Collectors.toList());
	}

	/**
	 * A count equal to the cap is allowed; only a larger count is refused.
	 */
	private void validateColumnsWithMax(List<String> columnNames) {
		if (columnNames.size() > maxNoOfColumnsPerStore) {
			throw new IllegalStateException(
					"Given columnNames [" + columnNames + "] exceeds the maxNoOfColumnsPerStore [" + maxNoOfColumnsPerStore + "]");
		}
	}

	/**
	 * Places the list in the named store with no cap check. Already-placed names must all be in
	 * that store and in this group. When every name is already in the group, the columns are
	 * simply opened; otherwise every name, old and new, is written again with the same store in
	 * one batch.
	 */
	@Override
	public List<RocksColumn> requestRocksColumns(@NonNull List<String> columnNames, @NonNull String group, @NonNull String rocksStoreName) {
		closer.checkClosed();

		// NOTE: If the given columnNames exists already in [one] rocksStore, fetch that name and return
		boolean containsColumns = groupVsColumnNames.getOrDefault(group, Collections.emptySet()).containsAll(columnNames);
		// Performs the same store check as the other list version, kept as an ordered distinct
		// list so the single store can be read with get(0).
		List<String> rocksStores = columnNames.stream().map(columnNameVsRocksStoreName::get).filter(Objects::nonNull).distinct().collect(Collectors.toList());
		if (rocksStores.size() > 1) {
			throw new IllegalStateException(
					"The given set of column " + columnNames + " should not be split across multiple RocksStore instances " + rocksStores + ".");
		}
		if (rocksStores.size() == 1) {
			validateRocksNameMatches(rocksStores.get(0), rocksStoreName, columnNames::toString);
			// Known columns of another group are refused before the new ones are tracked.
			columnNames.stream().filter(columnNameVsRocksStoreName::containsKey).forEach(c -> validateCorrectGroup(c, group));
			if (containsColumns) {
				RocksStore rocksStore = getOrCreateRocksStore(rocksStores.get(0));
				return columnNames.stream().map(rocksStore::getOrCreateRocksColumn).collect(Collectors.toList());
			}
		}

		// NOTE: Track the new rocksStore
		Set<String> columnsInRocksStore = rocksStoreNameVsColumnNames.computeIfAbsent(rocksStoreName, k -> ConcurrentHashMap.newKeySet());
		// NOTE: Write Atomically
		try (WriteBatch writeBatch = new WriteBatch()) {
			byte[] rocksStoreNameBytes = rocksStoreName.getBytes(UTF_8);
			RocksColumn trackGroupRocksColumn = trackRocksColumn(group, columnNames, writeBatch);
			for (String columnName : columnNames) {
				writeBatch.put(trackGroupRocksColumn.columnHandle(), columnName.getBytes(UTF_8), rocksStoreNameBytes);
			}
			baseRocksStore.rocksDB().write(metaColumn.writeOptions(), writeBatch);
		} catch (RocksDBException e) {
			throw new UncheckedRocksDBException(e);
		}
		// NOTE: If Batch-write was successful then update in-memory map
		columnNames.forEach(columnName -> columnNameVsRocksStoreName.put(columnName, rocksStoreName));
		columnsInRocksStore.addAll(columnNames);
		RocksStore rocksStore = getOrCreateRocksStore(rocksStoreName);
		// Unlike the other list version, this returns an unmodifiable list.
		return columnNames.stream().map(rocksStore::getOrCreateRocksColumn).collect(Collectors.toUnmodifiableList());
	}

	/**
	 * List form of trackRocksColumn: all names join the group's set, and at most one GROUPS merge
	 * is queued regardless of how many names are given.
	 */
	private RocksColumn trackRocksColumn(String group, List<String> columnNames, WriteBatch writeBatch) throws RocksDBException {
		Set<String> columns = groupVsColumnNames.computeIfAbsent(group, k -> new HashSet<>());
		columns.addAll(columnNames);
		RocksColumn rocksColumn = groupVsColumn.get(group);
		if (rocksColumn == null) {
			rocksColumn = baseRocksStore.getOrCreateRocksColumn(group);
			groupVsColumn.put(group, rocksColumn);
			writeBatch.merge(metaColumn.columnHandle(), GROUPS, group.getBytes(UTF_8));
		}
		return rocksColumn;
	}

	/**
	 * Returns the unprefixed name of the column's store, or throws IllegalArgumentException when
	 * the column was never placed or has been destroyed.
	 */
	@Override
	public String rocksStoreNameForColumn(@NonNull String columnName) {
		closer.checkClosed();
		String rocksStoreName = columnNameVsRocksStoreName.get(columnName);
		if (rocksStoreName == null) {
			throw new IllegalArgumentException("No RocksStore exists for the column [" + columnName + "]");
		}
		return rocksStoreName;
	}

	@Override
	public RocksStore rocksStoreForColumn(@NonNull String columnName) {
		closer.checkClosed();
		// Fails through rocksStoreNameForColumn for an unplaced column instead of creating a
		// store.
		String rocksStoreName = rocksStoreNameForColumn(columnName);
		return getOrCreateRocksStore(rocksStoreName);
	}

	@Override
	public RocksStore rocksStoreFor(@NonNull String rocksStoreName) {
		closer.checkClosed();
		// Accepts any name; an unknown one opens a new store and adds it to rocksStoreNames, which
		// also makes it a candidate in later placement loops.
		return getOrCreateRocksStore(rocksStoreName);
	}

	@Override
	public void destroyColumn(@NonNull String columnName, @NonNull String group) {
		closer.checkClosed();

		// Checked first so that a wrong group or unknown column changes nothing. The column is
		// then dropped from its store, its placement entry is removed from the group's base-store
		// column, and the in-memory maps forget it, freeing a slot in that store for later
		// placements.
		validateCorrectGroup(columnName, group);
		RocksStore rocksStore = rocksStoreForColumn(columnName);
		rocksStore.getOrCreateRocksColumn(columnName).destroy();
		groupVsColumnNames.get(group).remove(columnName);
		groupVsColumn.get(group).singleDelete(columnName.getBytes(UTF_8));
		String rocksStoreName = columnNameVsRocksStoreName.remove(columnName);
		rocksStoreNameVsColumnNames.get(rocksStoreName).remove(columnName);
	}

	@Override
	public void close() {
		// A second close returns at once.
		if (closer.isClosed()) {
			return;
		}
		RocksDBManager rocksDBManager = RocksDBManager.getInstance();
		// Only stores the manager still holds are closed, so stores already removed, for example
		// by destroy, are skipped; the stores are closed before the closer releases the caches
		// they share.
		rocksStoreNames.stream().map(s -> rocksStoreNamePrefix + s)
				.filter(rocksDBManager::contains).forEach(rocksDBManager::closeAndRemove);
		closer.close();
	}

	@Override
	public void destroy() {
		// Unlike close, this throws through checkClosed on a closed pool, and it asks the manager
		// to destroy and remove each store, base store included, before the caches are released.
		closer.checkClosed();

		RocksDBManager rocksDBManager = RocksDBManager.getInstance();
		// The name set is copied because getOrCreateRocksStore adds to rocksStoreNames while the
		// loop runs. Each store is opened first so the manager has an entry to destroy.
		for (String rocksStoreName : new ArrayList<>(rocksStoreNames)) {
			getOrCreateRocksStore(rocksStoreName);
			rocksDBManager.destroyAndRemove(rocksStoreNamePrefix + rocksStoreName);
		}
		closer.close();
	}
}
