/*
 * Runs a small command-line client of the store pool. It opens a pool under the given base
 * directory, then handles each column:key or column:key=value argument in turn. For each one it
 * requests the column in the given group, writes the value if there is one, then reads the key
 * back and prints the column, the key, the value (or null) and the store that holds the column. An
 * IllegalStateException from the pool is printed and turns the exit status into 1.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import com.zoho.toolkit.commons.byteunits.BinaryByteUnit;
import com.zoho.toolkit.rocksdb.RocksColumn;
import com.zoho.toolkit.rocksdb.RocksStorePool;
import com.zoho.toolkit.rocksdb.RocksStorePoolOptions;

import java.nio.file.Path;
import java.util.Arrays;

/**
 * A caller of the library: stores (column:key=value) or reads (column:key) keys in the columns of
 * one group of a pool kept under a base directory, and tells which store holds each column.
 */
public class Example {

	public static void main(String[] args) {
		// The column name is cut at the first colon, so every argument after the group must
		// contain one; otherwise print the usage and exit with status 2.
		if (args.length < 3 || !Arrays.stream(args, 2, args.length).allMatch(item -> item.contains(":"))) {
			System.err.println("usage: Example <base directory> <group> <column:key=value | column:key>...");
			System.exit(2);
		}
		RocksStorePoolOptions options = RocksStorePoolOptions.builder()
				.baseDirectory(Path.of(args[0]))
				.rocksStoreNamePrefix("example-")
				.maxNoOfColumnsPerStore(2)
				.blockCacheSize(16, BinaryByteUnit.MEBIBYTE)
				.build();
		String group = args[1];
		int status = 0;
		try (RocksStorePool pool = RocksStorePool.newInstance(options)) {
			for (int i = 2; i < args.length; i++) {
				String columnName = args[i].substring(0, args[i].indexOf(':'));
				// The split limit of 2 keeps any later '=' inside the value, so "a:k=x=y" gives
				// key "k" and value "x=y". With no '=', the array has one element and only a read
				// happens.
				String[] keyValue = args[i].substring(args[i].indexOf(':') + 1).split("=", 2);
				RocksColumn column = pool.requestRocksColumn(columnName, group);
				if (keyValue.length == 2) {
					column.put(keyValue[0].getBytes(UTF_8), keyValue[1].getBytes(UTF_8));
				}
				// The key is read back even after a write, so a put prints the value it just
				// stored.
				byte[] value = column.get(keyValue[0].getBytes(UTF_8));
				System.out.println(columnName + " " + keyValue[0] + " " + (value == null ? null : new String(value, UTF_8))
						+ " " + pool.rocksStoreNameForColumn(columnName));
			}
		} catch (IllegalStateException e) {
			System.err.println(e.getMessage());
			status = 1;
		}
		System.exit(status);
	}

}
