/*
 * Links products to MEASURES rows through a table whose rows are soft-deleted with a DELETED flag
 * rather than removed. Product.edit revives or flags these rows, and copy duplicates a product's
 * active links onto another product id.
 */
package org.brivozo.caltr_lite.models;

import android.content.ContentValues;
import android.database.Cursor;

import org.brivozo.caltr_lite.CaltrApp;
import org.brivozo.caltr_lite.database.DbFuncs;

public final class ProductMeasure extends BasicDbClass implements UsersModel
{
    public static final String TABLE_NAME="PRODUCTS_MEASURES";
    public static final String MEASURE_ID="MEASURESFK";
    public static final String PRODUCT_ID="PRODUCTSFK";
    public static final String CREATE_SQL="create table if not exists "+TABLE_NAME+"(_id INTEGER primary key autoincrement, "+
            MEASURE_ID+" INTEGER not null, "+
            "DELETED INTEGER DEFAULT 0, MODIFIED_DATE TEXT, "+
            PRODUCT_ID+" INTEGER not null, "+
            "FOREIGN KEY("+MEASURE_ID+") REFERENCES MEASURES,FOREIGN KEY("+PRODUCT_ID+") REFERENCES "+Product.Database.TABLE_NAME+")";

    /**
     * Only links with DELETED = 0 are copied, so measures removed from the source do not reappear
     * on the target. When the source has no active links, nothing is inserted.
     */
    public static void copy(CaltrApp app,long sourceProdId, long targetProdId){
        Cursor pMeasures = app.getDb().query(ProductMeasure.TABLE_NAME, new String[]{MEASURE_ID}, PRODUCT_ID+" = ? and DELETED = 0", new String[]{String.valueOf(sourceProdId)},null,null,null);

        if(pMeasures.moveToFirst()) {
            do {
                // The measure id is read as text and stored as is; SQLite's INTEGER column
                // affinity converts it back to a number.
                String measureId = pMeasures.getString(0);
                ContentValues cv = new ContentValues();
                cv.put(MEASURE_ID,measureId);
                cv.put(PRODUCT_ID,targetProdId);
                DbFuncs.insert(app.getDb(),ProductMeasure.TABLE_NAME,null,cv);
            } while (pMeasures.moveToNext());
        }
    }

}
