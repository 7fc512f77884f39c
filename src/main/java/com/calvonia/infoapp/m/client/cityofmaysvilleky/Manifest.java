/*
 * Holds the C2D_MESSAGE permission name, a package-relative string starting with a dot.
 */
package com.calvonia.infoapp.m.client.cityofmaysvilleky;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=".permission.C2D_MESSAGE";
    }
}
