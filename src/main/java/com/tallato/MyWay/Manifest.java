/*
 * Permission name strings as constants: one under the app's own package and one Android platform
 * permission.
 */
package com.tallato.MyWay;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.tallato.MyWay.permission.C2D_MESSAGE";

        public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
    }
}
