/*
 * Holds column-name constants inherited by every model table class, on top of BaseColumns' _ID.
 */
package org.brivozo.caltr_lite.models;

import android.provider.BaseColumns;

public abstract class BasicDbClass implements BaseColumns {
    public static final String DELETED = "DELETED";
    public static final String MODIFIED_DATE = "MODIFIED_DATE";
    public static final String SYNC_UUID = "SYNC_UUID";
}
