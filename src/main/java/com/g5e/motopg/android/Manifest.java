/*
 * Declares the custom push message permission name as a constant.
 */
package com.g5e.motopg.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=  "com.g5e.motopg.android.permission.C2D_MESSAGE";
    }
}
