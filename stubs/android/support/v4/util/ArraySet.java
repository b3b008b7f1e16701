/*
 * Stand-in for the support library's android.support.v4.util.ArraySet: a plain hash set.
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
