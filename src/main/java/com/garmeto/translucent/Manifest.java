/*
 * Exposes the app's declared custom permission name as a string constant.
 */
package com.garmeto.translucent;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.garmeto.translucent.permission.C2D_MESSAGE";
    }
}
