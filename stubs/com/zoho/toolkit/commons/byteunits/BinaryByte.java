/*
 * Stand-in for the BinaryByte of the commons library, which no registry serves: only what this
 * library calls, written from its callers.
 */
package com.zoho.toolkit.commons.byteunits;

import java.math.BigInteger;

public final class BinaryByte {

	private BinaryByte() {
	}

	/**
	 * The byte count of size in the given unit, for example 128 MiB gives 134217728.
	 */
	public static BigInteger toBytes(long size, BinaryByteUnit unit) {
		return BigInteger.valueOf(size).multiply(unit.bytes);
	}

}
