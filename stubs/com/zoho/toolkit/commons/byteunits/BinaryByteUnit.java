/*
 * Stand-in for the BinaryByteUnit of the commons library, which no registry serves: only what this
 * library calls, written from its callers.
 */
package com.zoho.toolkit.commons.byteunits;

import java.math.BigInteger;

/**
 * Binary byte units, each 1024 times the one before.
 */
public enum BinaryByteUnit {

	BYTE(0), KIBIBYTE(1), MEBIBYTE(2), GIBIBYTE(3), TEBIBYTE(4);

	final BigInteger bytes;

	BinaryByteUnit(int power) {
		this.bytes = BigInteger.valueOf(1024).pow(power);
	}

}
