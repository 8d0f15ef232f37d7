/*
 * Compares two references, treating two nulls as equal and null as unequal to any object.
 */
package com.taldenix.ikonsongs2018;

/**
 * Null-safe comparison.
 */
final class ObjectUtils {

    private ObjectUtils() {
    }

    static boolean equal(Object first, Object second) {
        return (first == second) || ((first != null) && first.equals(second));
    }
}
