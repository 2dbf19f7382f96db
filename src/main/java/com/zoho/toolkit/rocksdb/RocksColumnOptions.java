/*
 * Immutable per-column settings: a function that derives column-family options from a base set,
 * plus optional read and write options that may be left null.
 */
package com.zoho.toolkit.rocksdb;

import com.google.auto.value.AutoValue;

import java.util.function.UnaryOperator;

import org.jetbrains.annotations.Nullable;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.ReadOptions;
import org.rocksdb.WriteOptions;

@AutoValue
public abstract class RocksColumnOptions {

	public abstract UnaryOperator<ColumnFamilyOptions> columnFamilyCustomizer();

	@Nullable
	public abstract WriteOptions writeOptions();

	@Nullable
	public abstract ReadOptions readOptions();

	public static Builder builder() {
		// The customizer is a required property, so it is preset to identity; a builder that never
		// sets it still builds and leaves the base options unchanged.
		return new AutoValue_RocksColumnOptions.Builder().columnFamilyCustomizer(UnaryOperator.identity());
	}

	@AutoValue.Builder
	public abstract static class Builder {

		public abstract Builder columnFamilyCustomizer(UnaryOperator<ColumnFamilyOptions> columnFamilyCustomizer);

		public abstract Builder writeOptions(@Nullable WriteOptions writeOptions);

		public abstract Builder readOptions(@Nullable ReadOptions readOptions);

		public abstract RocksColumnOptions build();
	}

}
