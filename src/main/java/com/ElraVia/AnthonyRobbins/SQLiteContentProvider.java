package com.ElraVia.AnthonyRobbins;

import android.content.ContentProvider;

/**
 * Abstract class that extends ContentProvider.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

  //Per-thread flag for whether a transaction is in progress.
  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
  
}
