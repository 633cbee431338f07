package com.cyvodor.olamide;

/**
 * Null-safe equality: two nulls are equal, a null and a non-null are not.
 */
public final class EqualsUtils {
    private EqualsUtils() {
    }

    public static boolean equal(Object a, Object b) {
        return a == b || a != null && a.equals(b);
    }
}
