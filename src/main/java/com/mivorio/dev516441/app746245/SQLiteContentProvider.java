package com.mivorio.dev516441.app746245;

import android.content.ContentProvider;

/**
 * An abstract implementation of ContentProvider that delegates persistence to SQLite.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    // Private members ==========================================================================

    /**
     * A per-thread flag
     */
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
