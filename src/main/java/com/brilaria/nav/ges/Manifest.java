/*
 * Holds this package's custom C2D_MESSAGE permission name as a constant.
 */
package com.brilaria.nav.ges;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.brilaria.nav.ges.permission.C2D_MESSAGE";
    }
}
