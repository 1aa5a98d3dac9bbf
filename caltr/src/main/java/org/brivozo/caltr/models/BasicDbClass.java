/*
 * Column names shared by model tables: a soft-delete flag, a sync UUID and a modification date,
 * alongside BaseColumns' _ID.
 */
package org.brivozo.caltr.models;

import android.provider.BaseColumns;

public abstract class BasicDbClass implements BaseColumns {
    public static final String DELETED = "DELETED";
    public static final String SYNC_UUID = "SYNC_UUID";
    public static final String MODIFIED_DATE = "MODIFIED_DATE";
}
