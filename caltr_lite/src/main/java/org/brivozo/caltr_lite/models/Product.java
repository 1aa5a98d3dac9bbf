/*
 * Maps one food product to the PRODUCTS table and its companion tables: PRODUCTS_MEASURES for unit
 * links, USER_PRODUCTS for user 1's favorite, frequency and hidden state, and EATEN_LIST for
 * consumption records. Instance methods reach the database through app, so app must be set before
 * they are called; after deserialization it is null until reassigned. The static search helpers
 * treat a query under three characters as "list everything". A longer query is split on spaces
 * into AND-ed LIKE groups over name, manufacturer and tags, OR-ed with barcode matches. Results
 * are ordered by the FREQUENCY that eat raises through increaseFrequency. The nested Database
 * class supplies the column names and the create statement used throughout.
 */
package org.brivozo.caltr_lite.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.brivozo.caltr_lite.CaltrApp;
import org.brivozo.caltr_lite.database.DbFuncs;
import org.brivozo.caltr_lite.util.Etc;

public final class Product implements Serializable
{
	private static final long serialVersionUID=6016827282380663888l;
	/** The application is not serializable; a restored product gets it back from its activity. */
	public transient CaltrApp app;
	public Float calories;
	public Float protein;
	public Float fat;
	public Float carbohydrates;
	public String manufacturer;
	/**
	 * Lowercase copy read by the search LIKE clauses; create and edit recompute it from
	 * manufacturer, so only copy and eat write this field's own value.
	 */
	public String manufacturer_low;
	public String name;
	/**
	 * Lowercase copy of name; create and edit derive it with toLowerCase, while copy and eat pass
	 * this field through unchanged.
	 */
	public String name_low;
	public String barcode;
	/**
	 * -1 is the constructor's default, and getNetto also returns -1 when the product row is
	 * absent.
	 */
	public Float netto;
	/**
	 * In the search SQL a value of 0 means no single list: results are restricted to lists user 1
	 * belongs to instead of LIST_ID equality.
	 */
	public long listId;
	/**
	 * Filled by get and compared by canBeEdited; create and edit do not write it.
	 */
	public long userId;
    public String tags;
	/**
	 * MEASURES ids to link to this product. edit consumes it: ids matched to existing links are
	 * removed, so afterwards it holds only the ids it inserted.
	 */
	public ArrayList<Integer> measuresID;
	/**
	 * -1 until loaded; create writes this value as the explicit _id, so it must hold the intended
	 * id before create is called.
	 */
	public long id;
	/**
	 * Stored as MEALFK by eat; -1 by default.
	 */
	public long mealId;
	public String uuid;
	/**
	 * Day-only pattern, so EATEN_DATETIME in eat records the current date without a time part.
	 */
	public final SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");


	/**
	 * Strings start empty rather than null so create and edit can call toLowerCase on them
	 * directly. Nutrients start at 0, and id, mealId and netto start at -1.
	 */
	public Product(CaltrApp application)
	{
		app=application;
		id=-1;
		name="";
		name_low="";
		manufacturer="";
		manufacturer_low="";
		calories=0f;
		protein=0f;
		fat=0f;
		carbohydrates=0f;
		barcode="";
		measuresID=new ArrayList<Integer>();
		netto=-1f;
		tags="";
		mealId=-1;
		uuid="";
		listId=0;
		userId=0;
	}

	/**
	 * Returns only links not marked deleted. The CASE expression sorts the measure whose _id is 11
	 * first and everything else after it. The caller owns and must close the cursor.
	 */
	public Cursor getMeasures()
	{
		return app.getDb().rawQuery("select _id, NAME, VALUE from MEASURES where _id in (select MEASURESFK from PRODUCTS_MEASURES where PRODUCTSFK="+id+" and DELETED <> 1) order by (case MEASURES._id when 11 then 0 else 1 end)", null);
	}

	/**
	 * Reads a single column by primary key; r stays -1 when no row matches, and the cursor is
	 * closed in both cases.
	 */
	public static float getNetto(SQLiteDatabase db, long id)
	{
		Cursor c=db.rawQuery("select NETTO from PRODUCTS where _id="+id, null);
		float r=-1;
		if(c.moveToFirst())
			r=c.getFloat(0);
		c.close();

		return r;
	}

	/**
	 * onlyFavorites and listId only shape the query when the text has three or more characters;
	 * see makeSQLQuerySearchString.
	 */
	public static Cursor lookFor(SQLiteDatabase db, String query, boolean onlyFavorites,long listId)
	{

		return db.rawQuery(makeSQLQuerySearchString(query, onlyFavorites,listId), null);
	}

	/**
	 * With a query of three or more characters this searches within the list, with favorites not
	 * required. Otherwise the text is ignored and up to limit non-deleted rows of the list come
	 * back in random order. For example, "ap" with limit 20 returns 20 random products of that
	 * list.
	 */
	public static Cursor getByList(SQLiteDatabase db, long listId, String query, int limit)
	{
		return query!=null&&query.length()>=3 ?
			lookFor(db,query,false,listId):
			db.query(Database.TABLE_NAME,null, "DELETED= 0 and "+Database.LIST_ID+"="+listId, null, null, null,
				 "RANDOM()", String.valueOf(limit));
	}

	/**
	 * With onlyFavorites, the inner join keeps only products that have a user 1 USER_PRODUCTS row
	 * with FAVORITED 1. Without it, the left join keeps every product, with null user columns
	 * where no row exists. Both variants require the product's list to be undeleted and treat a
	 * NULL DELETED as not deleted.
	 */
	private static String makeQueryAllItems(boolean onlyFavorites)
	{
		String where="";
		// The favorites fragment ends in "and " and the default one ends in "where ", so either
		// can be followed by the same list condition appended below.
		if (onlyFavorites)
			where=" join USER_PRODUCTS on "+Database.TABLE_NAME+"._ID = USER_PRODUCTS.PRODUCT_ID and USER_PRODUCTS.USER_ID = 1 where  USER_PRODUCTS.FAVORITED  = 1 and ";
		return new StringBuilder().append("select ")
				.append(Database.TABLE_NAME+"._id as _id" + ", ")
				.append(Database.PRODUCT_NAME+", ")
				.append(Database.PRODUCT_NAME_LOWER_CASE+", ")
				.append(Database.MANUFACTURER+", ")
				.append(Database.MANUFACTURER_LOWER_CASE+", ")
				.append(Database.CALORIES+", ")
				.append(Database.PROTEIN+", ")
				.append(Database.FAT+", ")
				.append(Database.CARBS+", ")
				.append(Database.NETTO+", ")
				.append(Database.DATABASEFK+", ")
				.append("USER_PRODUCTS.FAVORITED, ")
				.append(Database.TAGS+", ")
				.append(Database.BARCODE+", ")
				.append("USER_PRODUCTS.FREQUENCY")
				.append(" from ").append(Database.TABLE_NAME)
				.append(where.length() != 0 ? where : " left join USER_PRODUCTS on USER_PRODUCTS.PRODUCT_ID = "+Database.TABLE_NAME+"._ID and USER_PRODUCTS.USER_ID = 1 where ")
				.append(" (").append(Database.TABLE_NAME+"."+Database.LIST_ID).append(" in (select _ID from LISTS where DELETED = 0))").append(" and ")
				.append("(USER_PRODUCTS.DELETED <> 1 or USER_PRODUCTS.DELETED is null) ")
				.append("and ("+ Database.TABLE_NAME+".DELETED <> 1 or "+ Database.TABLE_NAME+".DELETED is null) order by ")
				.append("USER_PRODUCTS.FREQUENCY").append(" desc, ")
				.append(Database.MANUFACTURER).append(", ")
				.append(Database.PRODUCT_NAME)
				.append(" desc")
				.toString();
		}

	/**
	 * Returns makeQueryAllItems unchanged for text under three characters, ignoring listId.
	 * Otherwise each space-separated term must match name, manufacturer or tags. For "red apple"
	 * the condition becomes ((terms for red) and (terms for apple) or barcode matches), and AND
	 * binds tighter than OR. The barcode part matches an exact barcode or the query as one element
	 * of a hyphen-joined list: "111-222-333" matches a query of "222".
	 */
	private static String makeSQLQuerySearchString(String query, boolean onlyFavorites,long listId)
	{
		String sql="";
		String lists="";

		if(query.length()<3)
			sql=makeQueryAllItems(onlyFavorites);
		else
		{
			// quotes are doubled so the search text stays inside the SQL literals
			String safeQuery=query.replace("'", "''");
			// Splitting on single spaces means consecutive spaces yield an empty term, and its
			// '%%' pattern matches any non-null value.
			List<String> args=Arrays.asList(safeQuery.split(" "));
			for(String arg:args)
			{
				if(sql.length()==0)
				{
					// These prefixes come before the opening "((", so with SQL precedence the
					// favorite and list filters apply to the whole grouped condition, barcode
					// matches included.
					if(onlyFavorites)
						sql+=
							"USER_PRODUCTS.FAVORITED = 1 and ";
					if(listId!=0)
					sql+=Database.LIST_ID+"="+listId+" and ";
					sql+="((";
				}
				else
					sql+=") and (";
				sql+=Database.PRODUCT_NAME_LOWER_CASE+" like '%"+arg+"%'";
				sql+=" or "+Database.MANUFACTURER_LOWER_CASE+" like '%"+arg+"%'";
				sql+=" or "+Database.TAGS+" like '%"+arg+"%'";
			}
			// Closes the last term group; the closing parenthesis after the final barcode clause
			// closes the outer group opened by "((".
			sql+=")";
			sql+=" or "+Database.BARCODE+"='"+safeQuery+"'";
			sql+=" or "+Database.BARCODE+" like '%-"+safeQuery+"-%'";
			sql+=" or "+Database.BARCODE+" like '"+safeQuery+"-%'";
			sql+=" or "+Database.BARCODE+" like '%-"+safeQuery+"')";
			// With no specific list, results are limited to lists where list_users links user 1
			// and the link is not deleted.
			if(listId==0)
				lists+=" and ("+Database.TABLE_NAME+"."+Database.LIST_ID+
						" in (select LIST_ID from list_users where DELETED = 0 and USER_ID = 1)) ";
			sql=new StringBuilder().append("select ").append(Database.TABLE_NAME+"._id as _id" + ", ")
					.append(Database.PRODUCT_NAME).append(", ")
					.append(Database.PRODUCT_NAME_LOWER_CASE).append(", ")
					.append(Database.MANUFACTURER).append(", ")
					.append(Database.MANUFACTURER_LOWER_CASE).append(", ")
					.append(Database.CALORIES).append(", ")
					.append(Database.PROTEIN).append(", ")
					.append(Database.FAT).append(", ")
					.append(Database.CARBS).append(", ")
					.append(Database.NETTO).append(", ")
					.append(Database.DATABASEFK).append(", ")
					.append("USER_PRODUCTS.FAVORITED").append(", ")
					.append(Database.TAGS).append(", ")
					.append(Database.BARCODE).append(", ")
					.append("USER_PRODUCTS.FREQUENCY")
					.append(" from ").append(Database.TABLE_NAME)
					.append(" left join USER_PRODUCTS on USER_PRODUCTS.PRODUCT_ID = " + Database.TABLE_NAME + "._ID  and USER_PRODUCTS.USER_ID = 1")
					.append(" where (")
					.append(sql).append(") ").append(lists).append(" and (USER_PRODUCTS.DELETED <> 1 or USER_PRODUCTS.DELETED is null) and (" + Database.TABLE_NAME+".DELETED <> 1 or " +Database.TABLE_NAME+".DELETED is null)")
					.append(" order by ")
					.append("USER_PRODUCTS.FREQUENCY").append(" desc, ")
					.append(Database.MANUFACTURER).append(", ")
					.append(Database.PRODUCT_NAME)
					.toString();
			Log.d("SANDWICH",sql);
		}
		return sql;
	}

	/**
	 * Inner join, so only products with a user 1 USER_PRODUCTS row and FREQUENCY above 0 qualify.
	 * Here "DELETED <> 1" also excludes rows whose DELETED is NULL, because the comparison yields
	 * NULL. count is bound to the LIMIT placeholder.
	 */
	public static Cursor getFirstNItemsByFreq(SQLiteDatabase db, int count)
	{
		return db.rawQuery(
				new StringBuilder().append("select ")
						.append(Database.TABLE_NAME+"._id as _id" + ", ")
						.append(Database.PRODUCT_NAME).append(", ")
						.append(Database.PRODUCT_NAME_LOWER_CASE).append(", ")
						.append(Database.MANUFACTURER).append(", ")
						.append(Database.MANUFACTURER_LOWER_CASE).append(", ")
						.append(Database.CALORIES).append(", ")
						.append(Database.PROTEIN).append(", ")
						.append(Database.FAT).append(", ")
						.append(Database.CARBS).append(", ")
						.append(Database.NETTO).append(", ")
						.append(Database.DATABASEFK).append(", ")
						.append("USER_PRODUCTS.FAVORITED").append(", ")
						.append(Database.TAGS).append(", ")
						.append(Database.BARCODE).append(", ")
						.append("USER_PRODUCTS.FREQUENCY")
						.append(" from ").append(Database.TABLE_NAME)
						.append(" join USER_PRODUCTS on PRODUCT_ID = Products._ID and USER_PRODUCTS.USER_ID = 1")
						.append(" where USER_PRODUCTS.DELETED <> 1 and USER_PRODUCTS.FREQUENCY > 0 and Products.DELETED <> 1")
						.append(" order by ").append("USER_PRODUCTS.FREQUENCY").append(" desc, ")
						.append(Database.MANUFACTURER).append(", ")
						.append(Database.PRODUCT_NAME).append(" limit ?")
						.toString(),
        new String[] {String.valueOf(count)}
		);
	}

	/**
	 * Updates the existing user 1 row, stamping MODIFIED_DATE, or inserts a new USER_PRODUCTS row
	 * when none exists. The flag is written as the text "1" or "0".
	 */
	public static void favorite(SQLiteDatabase db, long prodId, boolean value)
	{
		String val = (value) ? "1" : "0";

		if (isUserProductsRowExist(db, prodId, 1l))
		{
			db.execSQL("update USER_PRODUCTS set FAVORITED = ?, MODIFIED_DATE = ?  where PRODUCT_ID = ? and USER_ID = 1", new String[] {val, Etc.getCurrentTimestamp(), String.valueOf(prodId)});
		}
		else
		{
			ContentValues cv = new ContentValues();

			cv.put("FAVORITED", val);
			cv.put("PRODUCT_ID", prodId);
			DbFuncs.insert(db, "USER_PRODUCTS", null, cv);
		}
	}

	/**
	 * Loads the source through get, inserts a copy under listId owned by user 1, then duplicates
	 * the source's active measure links and user-product state onto the new id. It returns the id
	 * reported by DbFuncs.insert.
	 */
	public static long copy(CaltrApp app, long prodId, long listId)
	{
		Product prod = get(app, prodId);
		ContentValues cv = new ContentValues();

		cv.put(Database.PRODUCT_NAME, prod.name);
		cv.put(Database.PRODUCT_NAME_LOWER_CASE, prod.name_low);
		cv.put(Database.MANUFACTURER, prod.manufacturer);
		cv.put(Database.MANUFACTURER_LOWER_CASE, prod.manufacturer_low);
		cv.put(Database.CALORIES, prod.calories);
		cv.put(Database.PROTEIN, prod.protein);
		cv.put(Database.FAT, prod.fat);
		cv.put(Database.CARBS, prod.carbohydrates);
		cv.put(Database.TAGS, prod.tags);
		cv.put(Database.BARCODE, prod.barcode);
		cv.put(Database.NETTO, prod.netto);
		cv.put(Database.LIST_ID, listId);
		cv.put(Database.USER_ID, 1l);
		long newProdId = DbFuncs.insert(app.getDb(), Database.TABLE_NAME, null, cv);

		ProductMeasure.copy(app, prodId, newProdId);
		UserProducts.copy(app, prodId, newProdId);

		return newProdId;
	}

	/**
	 * The first call for a product creates a row with FREQUENCY 1, and each later call adds 1.
	 * Search results sort by this count.
	 */
	public void increaseFrequency(long userId)
	{
		if (isUserProductsRowExist(app.getDb(), id, userId))
		{
			app.getDb().execSQL("update USER_PRODUCTS set FREQUENCY = FREQUENCY + 1, MODIFIED_DATE = ?  WHERE PRODUCT_ID = ? AND USER_ID = ?", new Object[]{Etc.getCurrentTimestamp(), id, userId});
		}
		else
		{
			ContentValues cvUserProducts = new ContentValues();

			cvUserProducts.put("FREQUENCY", 1);
			cvUserProducts.put("PRODUCT_ID", id);

			DbFuncs.insert(app.getDb(), "USER_PRODUCTS", null, cvUserProducts);
		}
	}

	/**
	 * True when at least one row matches the pair; the cursor is closed before returning.
	 */
	public static boolean isUserProductsRowExist(SQLiteDatabase db, long prodId, long userId)
	{
		Cursor c = db.rawQuery("select * from USER_PRODUCTS where PRODUCT_ID = ? and USER_ID = ?", new String[] {String.valueOf(prodId), String.valueOf(userId)});
		boolean r = c.moveToFirst();

		c.close();

		return r;
	}

	/**
	 * Inserts the product under its current id, then one PRODUCTS_MEASURES row per entry of
	 * measuresID. Returns id unchanged.
	 */
	public long create()
	{
		SQLiteDatabase db=app.getDb();
		ContentValues cv=new ContentValues();

		cv.put(Database.PRODUCT_NAME, name);
		cv.put(Database.PRODUCT_NAME_LOWER_CASE, name.toLowerCase());
		cv.put(Database.MANUFACTURER, manufacturer);
		cv.put(Database.MANUFACTURER_LOWER_CASE, manufacturer.toLowerCase());
		cv.put(Database.CALORIES, calories);
		cv.put(Database.PROTEIN, protein);
		cv.put(Database.FAT, fat);
		cv.put(Database.CARBS, carbohydrates);
		cv.put(Database.BARCODE, barcode);
		cv.put(Database.NETTO, netto);
		cv.put(Database.TAGS, tags);
		cv.put(Database.UUID,uuid);
		cv.put(Database.LIST_ID, listId);
		cv.put("_id", id);
		DbFuncs.insert(db, Database.TABLE_NAME, null, cv);
		// Without clearing, the product columns would be carried into every link insert below.
		// Inside the loop both keys are overwritten on each pass.
		cv.clear();
		for(Integer i: measuresID)
		{
			cv.put(ProductMeasure.PRODUCT_ID, id);
			cv.put(ProductMeasure.MEASURE_ID, i);
			DbFuncs.insert(db, ProductMeasure.TABLE_NAME, null, cv);
		}
		return id;
	}

	/**
	 * Updates the product row, then reconciles its measure links against measuresID. Example: with
	 * existing links to measures 3 and 5 and measuresID [5, 7], link 5 is set DELETED 0, link 3 is
	 * set DELETED 1, and 7 is inserted as a new link.
	 */
	public long edit()
	{
		ContentValues cv=new ContentValues();

		cv.put(Database.PRODUCT_NAME, name);
		cv.put(Database.PRODUCT_NAME_LOWER_CASE, name.toLowerCase());
		cv.put(Database.MANUFACTURER, manufacturer);
		cv.put(Database.MANUFACTURER_LOWER_CASE, manufacturer.toLowerCase());
		cv.put(Database.CALORIES, calories);
		cv.put(Database.PROTEIN, protein);
		cv.put(Database.FAT, fat);
		cv.put(Database.CARBS, carbohydrates);
		cv.put(Database.BARCODE, barcode);
		cv.put(Database.NETTO, netto);
		cv.put(Database.TAGS, tags);
		cv.put(Database.LIST_ID, listId);

		Log.d("SANDWICH","Updating...PRODUCT: "+name);
		DbFuncs.update(app.getDb(), Database.TABLE_NAME, cv, "_id="+id, null);
		long rowID=id;

		//mark measures as deleted or kept
		cv.clear();
		// All links of the product are read, including ones already marked deleted, so a
		// re-selected measure revives its old row instead of gaining a duplicate.
		Cursor oldProdMeas=app.getDb().query(ProductMeasure.TABLE_NAME, new String[]{"_id",ProductMeasure.MEASURE_ID}, ProductMeasure.PRODUCT_ID+"="+id, null, null, null, null);
		if(oldProdMeas.moveToFirst())
		{
			ContentValues updCV = new ContentValues();
			do
			{
				int oldProdMeasure = oldProdMeas.getInt(oldProdMeas.getColumnIndex(ProductMeasure.MEASURE_ID));
				Log.i("SANDWICH","OLD PROD ID = "+oldProdMeasure);
				int index = measuresID.indexOf((Integer) oldProdMeasure);
				Log.i("SANDWICH","Index = "+index);
				if (index>-1)
				{
					updCV.put("DELETED", 0);
					DbFuncs.update(app.getDb(), ProductMeasure.TABLE_NAME, updCV, "_id= "+oldProdMeas.getInt(oldProdMeas.getColumnIndex("_id")), null);
					updCV.clear();
					// remove(int) drops by position, which is why the found index is passed rather
					// than the measure id.
					measuresID.remove(index);
				}
				else
				{
					updCV.put("DELETED", 1);
					DbFuncs.update(app.getDb(), ProductMeasure.TABLE_NAME, updCV, "_id= "+oldProdMeas.getInt(oldProdMeas.getColumnIndex("_id")), null);
					updCV.clear();
				}
			} while(oldProdMeas.moveToNext());
		}
		//add new measures
		for(Integer i: measuresID)
		{
			cv.put(ProductMeasure.PRODUCT_ID, rowID);
			cv.put(ProductMeasure.MEASURE_ID, i);
			DbFuncs.insert(app.getDb(), ProductMeasure.TABLE_NAME, null, cv);
		}
		return rowID;
	}

	/**
	 * Returns null when no row has that id; otherwise fills the fields from the row, including
	 * listId and userId.
	 */
	public static Product get(CaltrApp app, long prodId)
	{
		Product r=new Product(app);

		Cursor c=app.getDb().rawQuery("select * from "+Product.Database.TABLE_NAME+" where _id = "+prodId, null);
		if(c.moveToFirst())
		{
			r.id=prodId;
			r.calories=c.getFloat(c.getColumnIndex(Product.Database.CALORIES));
			r.protein=c.getFloat(c.getColumnIndex(Product.Database.PROTEIN));
			r.fat=c.getFloat(c.getColumnIndex(Product.Database.FAT));
			r.carbohydrates=c.getFloat(c.getColumnIndex(Product.Database.CARBS));
			r.manufacturer=c.getString(c.getColumnIndex(Product.Database.MANUFACTURER));
			r.manufacturer_low=c.getString(c.getColumnIndex(Product.Database.MANUFACTURER_LOWER_CASE));
			r.name=c.getString(c.getColumnIndex(Product.Database.PRODUCT_NAME));
			r.name_low=c.getString(c.getColumnIndex(Product.Database.PRODUCT_NAME_LOWER_CASE));
			r.barcode=c.getString(c.getColumnIndex(Product.Database.BARCODE));
			r.netto=c.getFloat(c.getColumnIndex(Product.Database.NETTO));
			r.tags=c.getString(c.getColumnIndex(Product.Database.TAGS));

			r.listId = c.getLong(c.getColumnIndex(Product.Database.LIST_ID));
			r.userId=c.getLong(c.getColumnIndex(Product.Database.USER_ID));
			c.close();
		}
		else
		{
			c.close();
			r=null;
		}

		return r;
	}

	/**
	 * Editing is allowed only when the stored owner equals the given user id.
	 */
	public boolean canBeEdited(long userId)
	{
		return this.userId==userId;
	}

	/**
	 * Hiding is stored as USER_PRODUCTS.DELETED, which the search queries filter out. When no row
	 * exists, one is inserted for user 1 with HIDDEN 0.
	 */
	public void setHidden(boolean isHidden)
	{
		if (isUserProductsRowExist(app.getDb(), id, 1l))
		{
			app.getDb().execSQL("update USER_PRODUCTS set DELETED = " + ((!isHidden) ? 0 : 1) + " where PRODUCT_ID = "+id);
		}
		else
		{
			app.getDb().execSQL("insert into USER_PRODUCTS (DELETED, PRODUCT_ID, HIDDEN, USER_ID) values (" + ((!isHidden) ? 0 : 1) + ", "+ id+",0, "+ 1l+")");
		}
	}

	/**
	 * Returns false both when FAVORITED is not 1 and when user 1 has no USER_PRODUCTS row for this
	 * product.
	 */
	public boolean isFavorited()
	{
		boolean r;
		Cursor c = app.getDb().rawQuery("select FAVORITED from USER_PRODUCTS where USER_ID = 1 and PRODUCT_ID = " + id, null);

		if (c.moveToFirst())
		{
			r = (c.getInt(0) == 1) ? true : false;
		}
		else
		{
			Log.e("SANDWICH", "Cannot find product!!!");
			r = false;
		}

		return r;
	}

	/**
	 * Hard-deletes the product row, its measure links and the INGRIDIENTS rows that reference it
	 * through PRODUCTFK.
	 */
	public void remove()
	{
		DbFuncs.delete(app.getDb(),Database.TABLE_NAME, "_id="+id, null);
		DbFuncs.delete(app.getDb(),ProductMeasure.TABLE_NAME, ProductMeasure.PRODUCT_ID+"="+id,null);
		DbFuncs.delete(app.getDb(),"INGRIDIENTS", "PRODUCTFK="+id, null);
	}

	/**
	 * Nutrient fields are treated as per 100 units of quantity. With quantity 250 and calories 52,
	 * k is 2.5 and 130 is stored. QUANTITY holds k (2.5), not 250.
	 */
	public void eat(long dayId, float quantity, String timeHHmm)
	{
		ContentValues cv=new ContentValues();
		Date date=new Date();
		String curDate=dateFormat.format(date);
		float k=quantity/100.0f;

		// attaching related product info
		cv.put("NAME", name);
		cv.put("NAME_LOW", name_low);
		cv.put("MANUFACTURER", manufacturer);
		cv.put("MANUFACTURER_LOW", manufacturer_low);
		cv.put("CALLORIES", calories*k);
		cv.put("PROTEIN", protein*k);
		cv.put("FAT", fat*k);
		cv.put("CARBOHYDRATES", carbohydrates*k);

		//attaching some extra info (day, amount, meal, time of consumption)
		cv.put("DAY_ID", dayId);
		cv.put("QUANTITY",k);
		cv.put("MEALFK",mealId);
		// A null time falls back to the current time from Etc.
		cv.put("EATEN_TIME", timeHHmm==null?Etc.getCurrentTimeString():timeHHmm);
		cv.put("EATEN_DATETIME", curDate);
		DbFuncs.insert(app.getDb(), "EATEN_LIST", null, cv);

		// Runs after the insert so the recalculated day totals include this entry; then user 1's
		// frequency for the product is raised.
		Day.recalcStat(app,dayId);
		increaseFrequency(1l);
	}


	/**
	 * Column names shared by the queries above. The calories column is spelled CALLORIES, and eat
	 * writes EATEN_LIST with the same literal names.
	 */
	public static class Database extends BasicDbClass implements Serializable
	{
		private static final long serialVersionUID=-9115183760282768071l;
		public static final String TABLE_NAME="PRODUCTS";
		public static final String PRODUCT_NAME_LOWER_CASE="NAME_LOW";
		public static final String PRODUCT_NAME="NAME";
		public static final String MANUFACTURER_LOWER_CASE="MANUFACTURER_LOW";
		public static final String MANUFACTURER="MANUFACTURER";
		public static final String CALORIES="CALLORIES";
		public static final String PROTEIN="PROTEIN";
		public static final String FAT="FAT";
		public static final String CARBS="CARBOHYDRATES";
		public static final String TAGS="TAGS";
		public static final String BARCODE="BARCODE";
		public static final String NETTO="NETTO";
		public static final String UUID="UUID";
		@Deprecated
		public static final String DATABASEFK="IS_ADDED_BY_USER";
		public static final String LIST_ID="LIST_ID";
		public static final String USER_ID="USER_ID";
		/**
		 * Rows are soft-deleted through DELETED, which defaults to 0; the queries above treat a
		 * NULL DELETED as not deleted.
		 */
		public static final String CREATE_SQL="create table if not exists "+TABLE_NAME+"(_id INTEGER primary key autoincrement, "+
				PRODUCT_NAME+" TEXT not null,"+
				PRODUCT_NAME_LOWER_CASE+" TEXT, "+
				MANUFACTURER+" TEXT not null,"+
				MANUFACTURER_LOWER_CASE+" TEXT, "+
				CALORIES+" REAL,"+
				PROTEIN+" REAL,"+
				FAT+" REAL,"+
				CARBS+" REAL,"+
				NETTO+" REAL,"+
				BARCODE+" TEXT,"+
				TAGS+" TEXT, "+
				UUID+" TEXT, "+
				LIST_ID+" INTEGER, "+
				"DELETED INTEGER DEFAULT 0, MODIFIED_DATE TEXT)";

	}
}
