/*
 * Holds the build timestamp string as a compile-time constant.
 */
package com.g5e;

public final class KDVersion {
	public static final String BUILD_DATE = "Jun 06 2018 23:35:32";
}
