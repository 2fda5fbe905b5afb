/*
 * Declares the custom C2D message permission name as a string constant.
 */
package it.weblink.comoli;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "it.weblink.comoli.permission.C2D_MESSAGE";
    }
}
