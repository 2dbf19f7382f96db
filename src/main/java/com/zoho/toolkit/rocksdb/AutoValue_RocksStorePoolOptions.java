/*
 * Holds an immutable set of settings for a pool of RocksDB stores, built through the nested
 * Builder. The setters collect values into the Builder, and build() checks that every one of the
 * thirteen properties was supplied before it calls the private constructor. Reference-typed
 * setters reject null right away. The seven primitive setters record themselves in a bit mask
 * instead, because a primitive can't be null and so can't show that it was never set. The finished
 * object only answers accessors, and it gets value-based toString, equals and hashCode over all
 * thirteen fields.
 */
package com.zoho.toolkit.rocksdb;

import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.function.IntFunction;

import org.rocksdb.CompressionType;
import org.rocksdb.DBOptions;

/**
 * Every field is final and is assigned once in the constructor, so an instance can't change after
 * build(); the function-typed fields are stored as given, not wrapped.
 */
final class AutoValue_RocksStorePoolOptions extends RocksStorePoolOptions {

  private final Path baseDirectory;

  private final String rocksStoreNamePrefix;

  private final String baseRocksStoreName;

  private final int maxNoOfColumnsPerStore;

  /**
   * Maps an int to a store name; the pool decides which int is passed, this class only stores and
   * compares the function.
   */
  private final IntFunction<String> rocksStoreNameGenerator;

  private final int backgroundThreads;

  private final CompressionType compressionType;

  private final long blockCacheSize;

  private final long writeBufferSize;

  private final long writeBufferCacheSize;

  private final long maxLogFileSize;

  private final long noOfLogFilesToKeepPerStore;

  /**
   * Receives a store name and that store's DBOptions; it is kept as is and only read back through
   * dbOptionsCustomizer().
   */
  private final BiConsumer<String, DBOptions> dbOptionsCustomizer;

  /**
   * Private, so instances come only from Builder.build(); that method has already rejected null
   * references, which lets equals and hashCode dereference every field without null checks.
   */
  private AutoValue_RocksStorePoolOptions(
      Path baseDirectory,
      String rocksStoreNamePrefix,
      String baseRocksStoreName,
      int maxNoOfColumnsPerStore,
      IntFunction<String> rocksStoreNameGenerator,
      int backgroundThreads,
      CompressionType compressionType,
      long blockCacheSize,
      long writeBufferSize,
      long writeBufferCacheSize,
      long maxLogFileSize,
      long noOfLogFilesToKeepPerStore,
      BiConsumer<String, DBOptions> dbOptionsCustomizer) {
    this.baseDirectory = baseDirectory;
    this.rocksStoreNamePrefix = rocksStoreNamePrefix;
    this.baseRocksStoreName = baseRocksStoreName;
    this.maxNoOfColumnsPerStore = maxNoOfColumnsPerStore;
    this.rocksStoreNameGenerator = rocksStoreNameGenerator;
    this.backgroundThreads = backgroundThreads;
    this.compressionType = compressionType;
    this.blockCacheSize = blockCacheSize;
    this.writeBufferSize = writeBufferSize;
    this.writeBufferCacheSize = writeBufferCacheSize;
    this.maxLogFileSize = maxLogFileSize;
    this.noOfLogFilesToKeepPerStore = noOfLogFilesToKeepPerStore;
    this.dbOptionsCustomizer = dbOptionsCustomizer;
  }

  @Override
  public Path baseDirectory() {
    return baseDirectory;
  }

  @Override
  public String rocksStoreNamePrefix() {
    return rocksStoreNamePrefix;
  }

  @Override
  public String baseRocksStoreName() {
    return baseRocksStoreName;
  }

  @Override
  public int maxNoOfColumnsPerStore() {
    return maxNoOfColumnsPerStore;
  }

  @Override
  public IntFunction<String> rocksStoreNameGenerator() {
    return rocksStoreNameGenerator;
  }

  @Override
  public int backgroundThreads() {
    return backgroundThreads;
  }

  @Override
  public CompressionType compressionType() {
    return compressionType;
  }

  @Override
  public long blockCacheSize() {
    return blockCacheSize;
  }

  @Override
  public long writeBufferSize() {
    return writeBufferSize;
  }

  @Override
  public long writeBufferCacheSize() {
    return writeBufferCacheSize;
  }

  @Override
  public long maxLogFileSize() {
    return maxLogFileSize;
  }

  @Override
  public long noOfLogFilesToKeepPerStore() {
    return noOfLogFilesToKeepPerStore;
  }

  @Override
  public BiConsumer<String, DBOptions> dbOptionsCustomizer() {
    return dbOptionsCustomizer;
  }

  @Override
  public String toString() {
    // Function-valued fields print through their own toString, which for a plain lambda is the
    // default class-and-hash form rather than anything readable.
    return "RocksStorePoolOptions{"
        + "baseDirectory=" + baseDirectory + ", "
        + "rocksStoreNamePrefix=" + rocksStoreNamePrefix + ", "
        + "baseRocksStoreName=" + baseRocksStoreName + ", "
        + "maxNoOfColumnsPerStore=" + maxNoOfColumnsPerStore + ", "
        + "rocksStoreNameGenerator=" + rocksStoreNameGenerator + ", "
        + "backgroundThreads=" + backgroundThreads + ", "
        + "compressionType=" + compressionType + ", "
        + "blockCacheSize=" + blockCacheSize + ", "
        + "writeBufferSize=" + writeBufferSize + ", "
        + "writeBufferCacheSize=" + writeBufferCacheSize + ", "
        + "maxLogFileSize=" + maxLogFileSize + ", "
        + "noOfLogFilesToKeepPerStore=" + noOfLogFilesToKeepPerStore + ", "
        + "dbOptionsCustomizer=" + dbOptionsCustomizer
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any RocksStorePoolOptions, not only this class, and reads the other side through its
    // accessors, so a different subclass with the same values compares equal.
    if (o instanceof RocksStorePoolOptions) {
      RocksStorePoolOptions that = (RocksStorePoolOptions) o;
      // Primitives are compared with ==, references with equals; the two function fields rely on
      // their own equals, which for lambdas is identity, so options built with separately created
      // lambdas differ even if the lambdas behave alike.
      return this.baseDirectory.equals(that.baseDirectory())
          && this.rocksStoreNamePrefix.equals(that.rocksStoreNamePrefix())
          && this.baseRocksStoreName.equals(that.baseRocksStoreName())
          && this.maxNoOfColumnsPerStore == that.maxNoOfColumnsPerStore()
          && this.rocksStoreNameGenerator.equals(that.rocksStoreNameGenerator())
          && this.backgroundThreads == that.backgroundThreads()
          && this.compressionType.equals(that.compressionType())
          && this.blockCacheSize == that.blockCacheSize()
          && this.writeBufferSize == that.writeBufferSize()
          && this.writeBufferCacheSize == that.writeBufferCacheSize()
          && this.maxLogFileSize == that.maxLogFileSize()
          && this.noOfLogFilesToKeepPerStore == that.noOfLogFilesToKeepPerStore()
          && this.dbOptionsCustomizer.equals(that.dbOptionsCustomizer());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in declaration order, multiplies by 1000003 and then XORs in
    // the field's hash; int overflow simply wraps around. Fields used by equals all take part, so
    // equal objects get equal hashes.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= baseDirectory.hashCode();
    h$ *= 1000003;
    h$ ^= rocksStoreNamePrefix.hashCode();
    h$ *= 1000003;
    h$ ^= baseRocksStoreName.hashCode();
    h$ *= 1000003;
    h$ ^= maxNoOfColumnsPerStore;
    h$ *= 1000003;
    h$ ^= rocksStoreNameGenerator.hashCode();
    h$ *= 1000003;
    h$ ^= backgroundThreads;
    h$ *= 1000003;
    h$ ^= compressionType.hashCode();
    h$ *= 1000003;
    // Folds a long into an int by XORing its high 32 bits into its low 32 bits, for example
    // 4294967297 (high word 1, low word 1) gives 1 ^ 1 = 0.
    h$ ^= (int) ((blockCacheSize >>> 32) ^ blockCacheSize);
    h$ *= 1000003;
    h$ ^= (int) ((writeBufferSize >>> 32) ^ writeBufferSize);
    h$ *= 1000003;
    h$ ^= (int) ((writeBufferCacheSize >>> 32) ^ writeBufferCacheSize);
    h$ *= 1000003;
    h$ ^= (int) ((maxLogFileSize >>> 32) ^ maxLogFileSize);
    h$ *= 1000003;
    h$ ^= (int) ((noOfLogFilesToKeepPerStore >>> 32) ^ noOfLogFilesToKeepPerStore);
    h$ *= 1000003;
    h$ ^= dbOptionsCustomizer.hashCode();
    return h$;
  }

  /**
   * Mutable and meant for one thread at a time; setters return this for chaining, and setting a
   * property twice keeps the last value.
   */
  static final class Builder extends RocksStorePoolOptions.Builder {
    private Path baseDirectory;
    private String rocksStoreNamePrefix;
    private String baseRocksStoreName;
    private int maxNoOfColumnsPerStore;
    private IntFunction<String> rocksStoreNameGenerator;
    private int backgroundThreads;
    private CompressionType compressionType;
    private long blockCacheSize;
    private long writeBufferSize;
    private long writeBufferCacheSize;
    private long maxLogFileSize;
    private long noOfLogFilesToKeepPerStore;
    private BiConsumer<String, DBOptions> dbOptionsCustomizer;
    /**
     * One bit per primitive property: 1 maxNoOfColumnsPerStore, 2 backgroundThreads, 4
     * blockCacheSize, 8 writeBufferSize, 16 writeBufferCacheSize, 32 maxLogFileSize, 64
     * noOfLogFilesToKeepPerStore; all seven together make 127.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public RocksStorePoolOptions.Builder baseDirectory(Path baseDirectory) {
      // Fails at the setter rather than at build(), so the stack trace points at the caller that
      // passed null.
      if (baseDirectory == null) {
        throw new NullPointerException("Null baseDirectory");
      }
      this.baseDirectory = baseDirectory;
      return this;
    }
    @Override
    public RocksStorePoolOptions.Builder rocksStoreNamePrefix(String rocksStoreNamePrefix) {
      if (rocksStoreNamePrefix == null) {
        throw new NullPointerException("Null rocksStoreNamePrefix");
      }
      this.rocksStoreNamePrefix = rocksStoreNamePrefix;
      return this;
    }
    @Override
    public RocksStorePoolOptions.Builder baseRocksStoreName(String baseRocksStoreName) {
      if (baseRocksStoreName == null) {
        throw new NullPointerException("Null baseRocksStoreName");
      }
      this.baseRocksStoreName = baseRocksStoreName;
      return this;
    }
    @Override
    public RocksStorePoolOptions.Builder maxNoOfColumnsPerStore(int maxNoOfColumnsPerStore) {
      this.maxNoOfColumnsPerStore = maxNoOfColumnsPerStore;
      // Marks this property as supplied; the bit stays set if the setter is called again, and any
      // int, including 0 or a negative value, counts as supplied.
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public RocksStorePoolOptions.Builder rocksStoreNameGenerator(
        IntFunction<String> rocksStoreNameGenerator) {
      if (rocksStoreNameGenerator == null) {
        throw new NullPointerException("Null rocksStoreNameGenerator");
      }
      this.rocksStoreNameGenerator = rocksStoreNameGenerator;
      return this;
    }
    @Override
    public RocksStorePoolOptions.Builder backgroundThreads(int backgroundThreads) {
      this.backgroundThreads = backgroundThreads;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public RocksStorePoolOptions.Builder compressionType(CompressionType compressionType) {
      if (compressionType == null) {
        throw new NullPointerException("Null compressionType");
      }
      this.compressionType = compressionType;
      return this;
    }
    /**
     * Package-private, unlike most setters, so only code in com.zoho.toolkit.rocksdb can set this
     * size; the same holds for writeBufferSize, writeBufferCacheSize and maxLogFileSize.
     */
    @Override
    RocksStorePoolOptions.Builder blockCacheSize(long blockCacheSize) {
      this.blockCacheSize = blockCacheSize;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    RocksStorePoolOptions.Builder writeBufferSize(long writeBufferSize) {
      this.writeBufferSize = writeBufferSize;
      set$0 |= (byte) 8;
      return this;
    }
    @Override
    RocksStorePoolOptions.Builder writeBufferCacheSize(long writeBufferCacheSize) {
      this.writeBufferCacheSize = writeBufferCacheSize;
      set$0 |= (byte) 16;
      return this;
    }
    @Override
    RocksStorePoolOptions.Builder maxLogFileSize(long maxLogFileSize) {
      this.maxLogFileSize = maxLogFileSize;
      set$0 |= (byte) 32;
      return this;
    }
    @Override
    public RocksStorePoolOptions.Builder noOfLogFilesToKeepPerStore(
        long noOfLogFilesToKeepPerStore) {
      this.noOfLogFilesToKeepPerStore = noOfLogFilesToKeepPerStore;
      set$0 |= (byte) 64;
      return this;
    }
    @Override
    public RocksStorePoolOptions.Builder dbOptionsCustomizer(
        BiConsumer<String, DBOptions> dbOptionsCustomizer) {
      if (dbOptionsCustomizer == null) {
        throw new NullPointerException("Null dbOptionsCustomizer");
      }
      this.dbOptionsCustomizer = dbOptionsCustomizer;
      return this;
    }
    @Override
    public RocksStorePoolOptions build() {
      // A missing primitive shows up only in the mask, a missing reference only as null, so both
      // are checked before any message is built.
      if (set$0 != 127
          || this.baseDirectory == null
          || this.rocksStoreNamePrefix == null
          || this.baseRocksStoreName == null
          || this.rocksStoreNameGenerator == null
          || this.compressionType == null
          || this.dbOptionsCustomizer == null) {
        // Each missing name is appended with a leading space; for example, if only the two int
        // properties were set, the mask is 3 and the message lists every reference property and
        // the five long properties.
        StringBuilder missing = new StringBuilder();
        if (this.baseDirectory == null) {
          missing.append(" baseDirectory");
        }
        if (this.rocksStoreNamePrefix == null) {
          missing.append(" rocksStoreNamePrefix");
        }
        if (this.baseRocksStoreName == null) {
          missing.append(" baseRocksStoreName");
        }
        // A clear bit means the setter was never called; the field's value of 0 says nothing here,
        // since 0 can be a value the caller supplied.
        if ((set$0 & 1) == 0) {
          missing.append(" maxNoOfColumnsPerStore");
        }
        if (this.rocksStoreNameGenerator == null) {
          missing.append(" rocksStoreNameGenerator");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" backgroundThreads");
        }
        if (this.compressionType == null) {
          missing.append(" compressionType");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" blockCacheSize");
        }
        if ((set$0 & 8) == 0) {
          missing.append(" writeBufferSize");
        }
        if ((set$0 & 16) == 0) {
          missing.append(" writeBufferCacheSize");
        }
        if ((set$0 & 32) == 0) {
          missing.append(" maxLogFileSize");
        }
        if ((set$0 & 64) == 0) {
          missing.append(" noOfLogFilesToKeepPerStore");
        }
        if (this.dbOptionsCustomizer == null) {
          missing.append(" dbOptionsCustomizer");
        }
        // IllegalStateException rather than NullPointerException, since the fault is an incomplete
        // builder, not a bad argument.
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder is not reset, so calling build() again returns a new, equal instance, and
      // later setter calls do not affect instances already built.
      return new AutoValue_RocksStorePoolOptions(
          this.baseDirectory,
          this.rocksStoreNamePrefix,
          this.baseRocksStoreName,
          this.maxNoOfColumnsPerStore,
          this.rocksStoreNameGenerator,
          this.backgroundThreads,
          this.compressionType,
          this.blockCacheSize,
          this.writeBufferSize,
          this.writeBufferCacheSize,
          this.maxLogFileSize,
          this.noOfLogFilesToKeepPerStore,
          this.dbOptionsCustomizer);
    }
  }

}
