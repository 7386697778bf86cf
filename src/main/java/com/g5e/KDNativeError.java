/*
 * An unchecked exception that carries a numeric code; its message only repeats that code.
 */
package com.g5e;

/**
 * An error the native game receives as its error code.
 */
public class KDNativeError extends RuntimeException
{
	public final int code;

	public KDNativeError(int code)
	{
		super("KD error " + code);
		this.code = code;
	}
}
