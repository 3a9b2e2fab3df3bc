/*
 * Exposes two package-prefixed permission name strings as compile-time constants in a nested
 * permission class.
 */
package co.telvedor.cotaxi;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "co.telvedor.cotaxi.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "co.telvedor.cotaxi.permission.MAPS_RECEIVE";
    }
}
