/*
 * Stores template items, where each row carries its own name, manufacturer, nutrient values and
 * quantity and is tied to a template and a meal. One reader lists a template's items for a single
 * meal. The other returns the whole template joined to MEALS. Both skip rows with DELETED equal to
 * 1.
 */
package org.brivozo.caltr_lite.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.brivozo.caltr_lite.CaltrApp;

public final class TemplateProduct extends BasicProductsClass implements UsersModel
{
    public static final String TABLE_NAME="TEMPLATE_ITEM";
    public static final String TEMPLATE_ID="TEMPLATEFK";
    public static final String MEAL_ID="MEALFK";
    public static final String CREATE_SQL="create table if not exists "+TABLE_NAME+"(_id INTEGER primary key autoincrement, "+
            "NAME TEXT not null,"+
            "NAME_LOW TEXT not null,"+
            "MANUFACTURER TEXT not null,"+
            "MANUFACTURER_LOW TEXT not null,"+
            TEMPLATE_ID+" INTEGER,"+
            "CALLORIES REAL,"+
            "PROTEIN REAL, "+
            "FAT REAL,"+
            "CARBOHYDRATES REAL,"+
            "QUANTITY REAL,"+
            MEAL_ID+" INTEGER, "+
            "DELETED INTEGER DEFAULT 0, MODIFIED_DATE TEXT)";

    /**
     * Returns only undeleted items matching both the template and the meal. The caller closes the
     * cursor.
     */
    public static Cursor getProductsByMealId(CaltrApp app, long templateId, long mealId)
    {
        return app.getDb().rawQuery("select "+TABLE_NAME+"._id,NAME, MANUFACTURER, CALLORIES, PROTEIN, FAT, CARBOHYDRATES, QUANTITY from "+TABLE_NAME+" where "+MEAL_ID+" = "+mealId+" and "+TEMPLATE_ID+" = "+templateId+" and DELETED <> 1", null);
    }

    public static Cursor query(SQLiteDatabase db, long templateId)
    {
        // The left join keeps items whose meal row is missing, with null meal columns. The meal
        // columns are aliased so they do not clash with the item's own _id and NAME.
        Cursor c = db.rawQuery("select "+TABLE_NAME+"._id,"+TABLE_NAME+".NAME, MANUFACTURER, CALLORIES, PROTEIN, FAT, CARBOHYDRATES, QUANTITY, MEALS._id as MEALS__id, MEALS.DELETED as MEALS_DELETED,MEALS.NAME as MEALS_NAME from "+TABLE_NAME+" left join MEALS on MEALS._id = "+MEAL_ID+" where "+TEMPLATE_ID+" = "+templateId+" and "+TABLE_NAME+".DELETED <> 1 order by ORDER_NUMBER desc", null);

        // An empty result yields null rather than an empty cursor, so callers must check for null.
        // A non-null cursor is already positioned on its first row.
        return (c.moveToFirst()) ? c : null;
    }

}
