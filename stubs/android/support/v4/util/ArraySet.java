// Stand-in for the support library's ArraySet: a plain Set of the added elements.
package android.support.v4.util;

import java.util.HashSet;

public final class ArraySet<E> extends HashSet<E> {
}
