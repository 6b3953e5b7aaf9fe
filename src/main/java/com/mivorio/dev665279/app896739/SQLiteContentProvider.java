package com.mivorio.dev665279.app896739;

import android.content.ContentProvider;

/**
 * A content provider for accessing SQLite databases.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
  /**
   * Each thread sees its own value, and a thread that never set one gets null.
   */
  private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
