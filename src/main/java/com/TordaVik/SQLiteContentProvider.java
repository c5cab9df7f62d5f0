/*
 * An abstract ContentProvider base that gives each thread its own Boolean applyingBatch slot.
 */
package com.TordaVik;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> applyingBatch = new ThreadLocal<Boolean>();
}
