package com.android.internal.util;

/**
 * Stands for the hidden platform interface ACRA 4.9 uses (IOUtils, LogCatCollector); android-all 15
 * no longer has it, so ACRA.init fails under Robolectric without it.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
