/*
 * Maps food products to the PRODUCTS table and to the per-user USER_PRODUCTS rows that hold
 * favorites, usage frequency and hiding. Static helpers build search and listing SQL as strings
 * and return raw cursors. Instance methods act on a loaded or newly filled Product through the
 * database reached via its app field. A product starts with defaults, is filled by get or by the
 * caller, then written with create or edit, with its measure links kept in PRODUCTS_MEASURES.
 * Eating a product logs a scaled EATEN_LIST row, recalculates the day and raises frequency, and
 * most per-user queries fix the user id at 1.
 */
package org.brivozo.caltr.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.brivozo.caltr.CaltrApp;
import org.brivozo.caltr.database.DbFuncs;
import org.brivozo.caltr.util.Etc;

public final class Product implements Serializable {

	/**
	 * Holds the PRODUCTS column names and the table's CREATE_SQL; rows are soft-deleted through
	 * DELETED, which defaults to 0, and the queries below treat DELETED = 1 as gone.
	 */
	public static class Database extends BasicDbClass implements Serializable {

		private static final long serialVersionUID = -9115183760282768071L;

		public static final String TABLE_NAME = "PRODUCTS";

		public static final String PRODUCT_NAME = "NAME";

		public static final String PRODUCT_NAME_LOWER_CASE = "NAME_LOW";

		public static final String MANUFACTURER_LOWER_CASE = "MANUFACTURER_LOW";

		public static final String MANUFACTURER = "MANUFACTURER";

		public static final String TAGS = "TAGS";

		public static final String UUID = "UUID";

		public static final String LIST_ID = "LIST_ID";

		public static final String BARCODE = "BARCODE";

		public static final String NETTO = "NETTO";

		public static final String USER_ID = "USER_ID";

		public static final String PROTEIN = "PROTEIN";

		public static final String FAT = "FAT";

		public static final String CARBS = "CARBOHYDRATES";

		public static final String CALORIES = "CALLORIES";

		@Deprecated
		public static final String DATABASEFK = "IS_ADDED_BY_USER";

		public static final String CREATE_SQL = "create table if not exists PRODUCTS"
				+ "(_id INTEGER primary key autoincrement, "
				+ PRODUCT_NAME
				+ " TEXT not null,"
				+ PRODUCT_NAME_LOWER_CASE
				+ " TEXT, "
				+ MANUFACTURER
				+ " TEXT not null,"
				+ MANUFACTURER_LOWER_CASE
				+ " TEXT, "
				+ CALORIES
				+ " REAL,"
				+ PROTEIN
				+ " REAL,"
				+ FAT
				+ " REAL,"
				+ CARBS
				+ " REAL,"
				+ NETTO
				+ " REAL,"
				+ BARCODE
				+ " TEXT,"
				+ TAGS
				+ " TEXT, "
				+ UUID
				+ " TEXT, "
				+ LIST_ID
				+ " INTEGER, "
				+ "DELETED"
				+ " INTEGER DEFAULT 0, "
				+ "MODIFIED_DATE"
				+ " TEXT" + ")";
	}

	private static final long serialVersionUID = 6016827282380663888L;

	public final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");

	/**
	 * Row _id, -1 until the product is loaded or given one; create inserts this value as the row's
	 * _id and returns it.
	 */
	public long id;
	public String name;
	/**
	 * Lowercase copies that search matches against; get loads them, but create and edit derive the
	 * stored values again from name and manufacturer.
	 */
	public String name_low;
	public String manufacturer;
	public String manufacturer_low;
	/**
	 * Nutrient values per 100 units of quantity; eat scales them by quantity / 100.
	 */
	public Float calories;
	public Float protein;
	public Float fat;
	public Float carbohydrates;
	public String barcode;
	/**
	 * Measure _ids to link to the product; edit removes from this list each one that already had a
	 * link, so afterwards it holds only the newly inserted ones.
	 */
	public ArrayList<Integer> measuresID;
	/**
	 * -1 when unknown, the same value getNetto returns for a missing row.
	 */
	public Float netto;
	public String tags;
	/**
	 * Written as MEALFK by eat; get does not load it.
	 */
	public long mealId;
	public String uuid;
	/**
	 * Owning list, 0 by default; create and edit write it as LIST_ID.
	 */
	public long listId;
	/**
	 * Creator id loaded by get and compared by canBeEdited; create and edit never write it.
	 */
	public long userId;

	/** The application is not serializable; a restored product gets it back from its activity. */
	public transient CaltrApp app;

	/**
	 * Only app is required; every other field gets a neutral default so create can run on a partly
	 * filled product.
	 */
	public Product(CaltrApp app) {
		this.app = app;
		id = -1;
		name = "";
		name_low = "";
		manufacturer = "";
		manufacturer_low = "";
		calories = 0f;
		protein = 0f;
		fat = 0f;
		carbohydrates = 0f;
		barcode = "";
		measuresID = new ArrayList<Integer>();
		netto = -1f;
		tags = "";
		mealId = -1;
		uuid = "";
		listId = 0;
		userId = 0;
	}

	/**
	 * Returns _id, NAME and VALUE of the measures linked to this product through non-deleted
	 * PRODUCTS_MEASURES rows. The case expression sorts the measure with _id 11 first, and the
	 * rest follow in no set order.
	 */
	public Cursor getMeasures() {
		return app
				.getDb()
				.rawQuery(
						"select _id, NAME, VALUE from MEASURES where _id in (select "
								+ ProductMeasure.MEASURE_ID
								+ " from "
								+ ProductMeasure.TABLE_NAME
								+ " where "
								+ ProductMeasure.PRODUCT_ID
								+ "="
								+ id
								+ " and DELETED <> 1) order by (case MEASURES._id when 11 then 0 else 1 end)",
						null);
	}

	/**
	 * Reads NETTO of one product and gives -1 when no row has that _id; the cursor is closed
	 * before returning.
	 */
	public static float getNetto(SQLiteDatabase db, long id) {
		Cursor c = db.rawQuery("select " + Database.NETTO + " from "
				+ Database.TABLE_NAME + " where _id=" + id, null);
		float result = -1f;
		if (c.moveToFirst()) {
			result = c.getFloat(0);
		}
		c.close();
		return result;
	}

	/**
	 * Runs the search built by makeSQLQuerySearchString; the caller owns the cursor and must close
	 * it.
	 */
	public static Cursor lookFor(SQLiteDatabase db, String query,
			boolean onlyFavorites, long listId) {
		return db.rawQuery(makeSQLQuerySearchString(query, onlyFavorites, listId), null);
	}

	/**
	 * A query of three or more characters becomes a full search inside this list, with favorites
	 * ignored. A null or shorter query, for example "ab", instead gives up to limit random
	 * non-deleted products of the list.
	 */
	public static Cursor getByList(SQLiteDatabase db, long listId, String query,
			int limit) {
		return query != null && query.length() >= 3 ? lookFor(db, query, false, listId)
				: db.query(Database.TABLE_NAME, null, "DELETED"
						+ "= 0 and LIST_ID=" + listId, null, null, null,
						"RANDOM()", String.valueOf(limit));
	}

	/**
	 * Builds the listing used for queries under three characters: products in non-deleted lists
	 * that are not deleted themselves and not hidden in user 1's USER_PRODUCTS row. With
	 * onlyFavorites, the inner join keeps only products user 1 favorited. Otherwise a left join
	 * adds the same columns, null where no row exists. Results run by frequency descending, then
	 * manufacturer, then name descending.
	 */
	private static String makeQueryAllItems(boolean onlyFavorites) {
		String where = "";
		if (onlyFavorites) {
			where = " join USER_PRODUCTS on " + Product.Database.TABLE_NAME + "._ID = "
					+ "USER_PRODUCTS.PRODUCT_ID and "
					+ "USER_PRODUCTS.USER_ID = " + 1 + " where "
					+ " USER_PRODUCTS.FAVORITED  = 1 and ";
		}
		String search = "select " + Product.Database.TABLE_NAME + "._id as _id, "
				+ Product.Database.PRODUCT_NAME + ", "
				+ Product.Database.PRODUCT_NAME_LOWER_CASE + ", "
				+ Product.Database.MANUFACTURER + ", "
				+ Product.Database.MANUFACTURER_LOWER_CASE + ", "
				+ Product.Database.CALORIES + ", "
				+ Product.Database.PROTEIN + ", "
				+ Product.Database.FAT + ", "
				+ Product.Database.CARBS + ", "
				+ Product.Database.NETTO + ", "
				+ Product.Database.DATABASEFK + ", "
				+ "USER_PRODUCTS.FAVORITED, "
				+ Product.Database.TAGS + ", "
				+ Product.Database.BARCODE + ", "
				+ "USER_PRODUCTS.FREQUENCY"
				+ " from " + Product.Database.TABLE_NAME;
		// the selected USER_PRODUCTS columns need the join also when not filtering favorites
		search += (where.length()==0?" left join USER_PRODUCTS on PRODUCTS._ID = USER_PRODUCTS.PRODUCT_ID and USER_PRODUCTS.USER_ID = 1 where ":where)
				+ " (" + Product.Database.TABLE_NAME + "." + Product.Database.LIST_ID
				+ " in (select _ID from LISTS where DELETED = 0)) and ";
		// A missing USER_PRODUCTS row gives a null DELETED, and NULL <> 1 is not true in SQL,
		// hence the is null alternative.
		search += "(USER_PRODUCTS.DELETED <> 1" + " or "
				+ "USER_PRODUCTS.DELETED is null)"
				+ " and ("+ Product.Database.TABLE_NAME + ".DELETED <> 1"
				+ " or "
				+ Product.Database.TABLE_NAME + ".DELETED is null)"
				+ " order by "
				+ "USER_PRODUCTS.FREQUENCY desc, "
				+ Product.Database.MANUFACTURER + ", " + Product.Database.PRODUCT_NAME
				+ " desc";
		return search;
	}
	
	/**
	 * Builds the search SQL. Queries shorter than three characters fall back to makeQueryAllItems
	 * and ignore listId. Longer ones are split on single spaces, and every word must match the
	 * lowercase name, lowercase manufacturer or tags. For "milk bar" the filter reads ((... like
	 * '%milk%') and (... like '%bar%') or barcode matches). SQLite's LIKE ignores ASCII case by
	 * default, so capitals in the query still match the lowercase columns.
	 */
	private static String makeSQLQuerySearchString(String query, boolean onlyFavorites, long listId) {
		String search;
		if (query.length() < 3) {
			search = makeQueryAllItems(onlyFavorites);
		} else {
			// quotes are doubled so the query stays inside the SQL string literals
			query = query.replace("'", "''");
			// Consecutive spaces give empty words, whose '%%' patterns match any non-null value.
			java.util.List<String> queryList = Arrays.asList(query.split(" "));
			String whereStatement = "";
			for (String item : queryList) {
				// The favorites and list conditions are added only once, before the first word.
				if (whereStatement.length() == 0) {
					if (onlyFavorites)
						whereStatement += "USER_PRODUCTS.FAVORITED = 1 and ";
					if (listId != 0)
						whereStatement += "LIST_ID=" + listId + " and ";
					whereStatement += "((";
				} else {
					whereStatement += ") and (";
				}
				whereStatement += Product.Database.PRODUCT_NAME_LOWER_CASE
						+ " like '%" + item + "%'";
				whereStatement += " or "
						+ Product.Database.MANUFACTURER_LOWER_CASE + " like '%"
						+ item + "%'";
				whereStatement += " or " + Product.Database.TAGS + " like '%"
						+ item + "%'";
			}
			// A barcode match stands in for the word conditions; the favorites and list conditions
			// still apply. Example: barcode 123-456-789 matches query 456 through '%-456-%'.
			whereStatement += ")";
			// the query also matches one part of a dash-separated barcode
			whereStatement += " or "
					+ Product.Database.BARCODE
					+ "='"
					+ query + "' or "
					+ Product.Database.BARCODE + " like '%-" + query + "-%' or "
					+ Product.Database.BARCODE
					+ " like '" + query + "-%' or "
					+ Product.Database.BARCODE
					+ " like '%-" + query + "')";
			// With no list given, results are limited to lists user 1 holds through non-deleted
			// list_users rows; a given listId is already enforced inside whereStatement.
			String boundLists = "";
			if (listId == 0) {
				boundLists = " and (PRODUCTS.LIST_ID in (select "
						+ "LIST_ID"
						+ " from "
						+ "list_users" + " where DELETED = 0 and USER_ID = 1)) ";
			}

			// Same columns and hidden or deleted filters as makeQueryAllItems, but name sorts
			// ascending here; the left join keeps products user 1 never touched.
			search = "select "
					+ Product.Database.TABLE_NAME + "._id"
					+ " as _id, " + Product.Database.PRODUCT_NAME + ", "
					+ Product.Database.PRODUCT_NAME_LOWER_CASE + ", "
					+ Product.Database.MANUFACTURER + ", "
					+ Product.Database.MANUFACTURER_LOWER_CASE + ", "
					+ Product.Database.CALORIES + ", "
					+ Product.Database.PROTEIN + ", "
					+ Product.Database.FAT + ", "
					+ Product.Database.CARBS + ", "
					+ Product.Database.NETTO + ", "
					+ Product.Database.DATABASEFK + ", "
					+ "USER_PRODUCTS.FAVORITED, "
					+ Product.Database.TAGS + ", "
					+ Product.Database.BARCODE + ", "
					+ "USER_PRODUCTS.FREQUENCY"
					+ " from " + Product.Database.TABLE_NAME
					+ " left join USER_PRODUCTS on "
					+ "USER_PRODUCTS.PRODUCT_ID = "
					+ Product.Database.TABLE_NAME + "._ID "
					+ " and USER_PRODUCTS.USER_ID = " + 1
					+ " where (" + whereStatement + ") "+boundLists
					+" and (USER_PRODUCTS.DELETED <> 1"
					+ " or "
					+ "USER_PRODUCTS.DELETED is null)"
					+" and ("+ Product.Database.TABLE_NAME + ".DELETED <> 1"
					+ " or "
					+ Product.Database.TABLE_NAME + ".DELETED is null)"
					+ " order by "
					+ "USER_PRODUCTS.FREQUENCY desc, "
					+ Product.Database.MANUFACTURER + ", " + Product.Database.PRODUCT_NAME;
			Log.d("SANDWICH", search);
		}
		return search;
	}

	/**
	 * Returns up to n products user 1 has used at least once, most frequent first, skipping hidden
	 * and deleted ones. The inner join drops products with no USER_PRODUCTS row, so with no usage
	 * yet the cursor is empty. n is bound as the LIMIT argument.
	 */
	public static Cursor getFirstNItemsByFreq(SQLiteDatabase db, int n) {
		String query = "select "
				+ Product.Database.TABLE_NAME + "._id"
				+ " as _id, " + Product.Database.PRODUCT_NAME + ", "
				+ Product.Database.PRODUCT_NAME_LOWER_CASE + ", "
				+ Product.Database.MANUFACTURER + ", "
				+ Product.Database.MANUFACTURER_LOWER_CASE + ", "
				+ Product.Database.CALORIES + ", "
				+ Product.Database.PROTEIN + ", "
				+ Product.Database.FAT + ", "
				+ Product.Database.CARBS + ", "
				+ Product.Database.NETTO + ", "
				+ Product.Database.DATABASEFK + ", "
				+ "USER_PRODUCTS.FAVORITED, "
				+ Product.Database.TAGS + ", "
				+ Product.Database.BARCODE + ", "
				+ "USER_PRODUCTS.FREQUENCY"
				+ " from " + Product.Database.TABLE_NAME + " join "
				+ "USER_PRODUCTS on PRODUCT_ID"
				+ " = Products._ID"
				+ " and USER_PRODUCTS.USER_ID = " + 1 + " where "
				+ "USER_PRODUCTS.DELETED <> " + 1
				+ " and USER_PRODUCTS.FREQUENCY > 0" +
				" and Products.DELETED <> " + 1
				+ " order by USER_PRODUCTS.FREQUENCY"
				+ " desc" + ", " + Product.Database.MANUFACTURER + ", "
				+ Product.Database.PRODUCT_NAME + " " + "limit" + " " + "?";
		return db.rawQuery(query, new String[] { String.valueOf(n) });
	}

	/**
	 * Sets FAVORITED for user 1 to 1 or 0 and stamps MODIFIED_DATE. When no USER_PRODUCTS row
	 * exists it inserts one carrying only FAVORITED and PRODUCT_ID.
	 */
	public static void favorite(SQLiteDatabase db, long id, boolean action) {
		String fav = action ? "1" : "0";
		if (isUserProductsRowExist(db, id, 1)) {
			db.execSQL("update USER_PRODUCTS set FAVORITED = ?, MODIFIED_DATE = ? "
					+ " where PRODUCT_ID = ? and USER_ID"
					+ " = " + 1,
					new String[] { fav, Etc.getCurrentTimestamp(), String.valueOf(id) });
		} else {
			ContentValues cv = new ContentValues();
			cv.put("FAVORITED", fav);
			cv.put("PRODUCT_ID", id);
			DbFuncs.insert(db, "USER_PRODUCTS", null, cv);
		}
	}

	/**
	 * Inserts a copy of the source product into the target list, owned by user 1. It then copies
	 * the source's live measure links and user-product data to the new _id; UUID is not copied.
	 * The source must exist, since get returns null otherwise.
	 */
	public static long copy(CaltrApp app, long sourceProductId, long targetListId) {
		Product product = Product.get(app, sourceProductId);
		ContentValues cv = new ContentValues();
		cv.put(Database.PRODUCT_NAME, product.name);
		cv.put(Database.PRODUCT_NAME_LOWER_CASE, product.name_low);
		cv.put(Database.MANUFACTURER, product.manufacturer);
		cv.put(Database.MANUFACTURER_LOWER_CASE, product.manufacturer_low);
		cv.put(Database.CALORIES, product.calories);
		cv.put(Database.PROTEIN, product.protein);
		cv.put(Database.FAT, product.fat);
		cv.put(Database.CARBS, product.carbohydrates);
		cv.put(Database.TAGS, product.tags);
		cv.put(Database.BARCODE, product.barcode);
		cv.put(Database.NETTO, product.netto);
		cv.put(Database.LIST_ID, targetListId);
		cv.put(Database.USER_ID, 1L);
		long productId = DbFuncs.insert(app.getDb(), Database.TABLE_NAME, null, cv);
		// Must follow the insert, because the copied links need the new productId.
		ProductMeasure.copy(app, sourceProductId, productId);
		UserProducts.copy(app, sourceProductId, productId);
		return productId;
	}

	/**
	 * Adds one to FREQUENCY for this product and user, or starts it at 1 with a new row that sets
	 * no USER_ID. eat calls this with user 1, and the searches sort on the result.
	 */
	public void increaseFrequency(long userId) {
		if (isUserProductsRowExist(app.getDb(), id, userId)) {
			app.getDb().execSQL("update USER_PRODUCTS set FREQUENCY = "
							+ "FREQUENCY + 1, "
							+ "MODIFIED_DATE = ? "
							+ " WHERE PRODUCT_ID = ?"
							+ " AND USER_ID = ?",
							new Object[] { Etc.getCurrentTimestamp(), id, userId });
		} else {
			ContentValues cv = new ContentValues();
			cv.put("FREQUENCY", 1);
			cv.put("PRODUCT_ID", id);
			DbFuncs.insert(app.getDb(), "USER_PRODUCTS", null, cv);
		}
	}

	/**
	 * True when at least one USER_PRODUCTS row links the product and the user; the cursor is
	 * closed before returning.
	 */
	public static boolean isUserProductsRowExist(SQLiteDatabase db, long product_id, long curr_user_id) {
		Cursor c = db.rawQuery(
				"select * " + "from USER_PRODUCTS"
						+ " where PRODUCT_ID = ? and "
						+ "USER_ID = ?",
						new String[] { String.valueOf(product_id),
								String.valueOf(curr_user_id) });
		boolean r = c.moveToFirst();
		c.close();
		return r;
	}

	/**
	 * Inserts the product with the current id as _id, then one PRODUCTS_MEASURES row per entry of
	 * measuresID. It returns the id field, not the value the insert yields.
	 */
	public long create() {
		SQLiteDatabase db = app.getDb();
		ContentValues cv = new ContentValues();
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
		cv.put(Database.UUID, uuid);
		cv.put(Database.LIST_ID, listId);
		cv.put("_id", id);
		DbFuncs.insert(db, Database.TABLE_NAME, null, cv);
		// Cleared so the measure rows carry only their two link columns, which each loop pass
		// overwrites.
		cv.clear();
		for (Integer i : measuresID) {
			cv.put(ProductMeasure.PRODUCT_ID, id);
			cv.put(ProductMeasure.MEASURE_ID, i);
			DbFuncs.insert(db, ProductMeasure.TABLE_NAME, null, cv);
		}

		return id;
	}

	/**
	 * Updates the PRODUCTS row with this id, leaving _id, UUID and USER_ID alone, then brings
	 * PRODUCTS_MEASURES in line with measuresID. For stored links to measures 5 and 7 and
	 * measuresID [7, 9]: link 5 is marked deleted, link 7 is revived and dropped from the list,
	 * and 9 is inserted.
	 */
	public long edit() {
		ContentValues cv = new ContentValues();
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
		Log.d("SANDWICH", "Updating...PRODUCT: " + name);
		DbFuncs.update(app.getDb(), Database.TABLE_NAME, cv, "_id"
				+ "=" + id, null);
		long rowID = id;

		cv.clear();
		// Reads every link, deleted ones included, so a measure picked again revives its old row
		// instead of gaining a duplicate.
		Cursor oldProdMeas = app
				.getDb()
				.query(ProductMeasure.TABLE_NAME,
						new String[] { "_id",
								ProductMeasure.MEASURE_ID },
								ProductMeasure.PRODUCT_ID + "=" + id, null,
								null, null, null);
		// existing measure links are revived or marked deleted, the rest are inserted below
		if (oldProdMeas.moveToFirst()) {
			ContentValues updCV = new ContentValues();
			do {
				int oldProdMeasure = oldProdMeas.getInt(oldProdMeas
						.getColumnIndex(ProductMeasure.MEASURE_ID));
				Log.i("SANDWICH", "OLD PROD ID = " + oldProdMeasure);
				// indexOf boxes the int and finds the measure by value, while remove with an int
				// argument removes by position.
				int index = measuresID.indexOf(oldProdMeasure);
				Log.i("SANDWICH", "Index = " + index);
				if (index > -1) {
					updCV.put("DELETED", 0);
					DbFuncs.update(app.getDb(), ProductMeasure.TABLE_NAME,
							updCV, "_id" + "= "
									+ oldProdMeas.getInt(oldProdMeas
											.getColumnIndex("_id")),
											null);
					updCV.clear();
					measuresID.remove(index);
				} else {
					updCV.put("DELETED", 1);
					DbFuncs.update(app.getDb(), ProductMeasure.TABLE_NAME,
							updCV, "_id" + "= "
									+ oldProdMeas.getInt(oldProdMeas
											.getColumnIndex("_id")),
											null);
					updCV.clear();
				}
			} while (oldProdMeas.moveToNext());

		}
		// After the loop above, only measures with no stored link remain here.
		for (Integer i : measuresID) {
			cv.put(ProductMeasure.PRODUCT_ID, rowID);
			cv.put(ProductMeasure.MEASURE_ID, i);
			DbFuncs.insert(app.getDb(), ProductMeasure.TABLE_NAME, null, cv);
		}
		return rowID;
	}

	/**
	 * Loads one product by _id into a new Product tied to app, or returns null when no row has
	 * that id; mealId, uuid and measuresID keep their defaults.
	 */
	public static Product get(CaltrApp app, long id) {
		Product result = new Product(app);
		Cursor c = app.getDb().rawQuery(
				"select * from " + Product.Database.TABLE_NAME
						+ " where _id = " + id, null);
		if (c.moveToFirst()) {
			result.id = id;
			result.calories = c.getFloat(c
					.getColumnIndex(Product.Database.CALORIES));
			result.protein = c.getFloat(c
					.getColumnIndex(Product.Database.PROTEIN));
			result.fat = c.getFloat(c.getColumnIndex(Product.Database.FAT));
			result.carbohydrates = c.getFloat(c
					.getColumnIndex(Product.Database.CARBS));
			result.manufacturer = c.getString(c
					.getColumnIndex(Product.Database.MANUFACTURER));
			result.manufacturer_low = c.getString(c
					.getColumnIndex(Product.Database.MANUFACTURER_LOWER_CASE));
			result.name = c.getString(c
					.getColumnIndex(Product.Database.PRODUCT_NAME));
			result.name_low = c.getString(c
					.getColumnIndex(Product.Database.PRODUCT_NAME_LOWER_CASE));
			result.barcode = c.getString(c
					.getColumnIndex(Product.Database.BARCODE));
			result.netto = c.getFloat(c.getColumnIndex(Product.Database.NETTO));
			result.tags = c.getString(c.getColumnIndex(Product.Database.TAGS));
			result.listId = c
					.getLong(c.getColumnIndex(Product.Database.LIST_ID));
			result.userId = c
					.getLong(c.getColumnIndex(Product.Database.USER_ID));
			c.close();
		} else {
			c.close();
			result = null;
		}
		return result;
	}

    /**
     * True only when the stored creator equals user_id; a product not loaded by get has userId 0.
     */
    public boolean canBeEdited(long user_id) {
		return userId == user_id;
    }

	/**
	 * Hides or shows the product for user 1 through USER_PRODUCTS.DELETED, which the search and
	 * listing queries treat as removed; PRODUCTS itself is untouched. A new row gets HIDDEN 0 and
	 * USER_ID 1.
	 */
	public void setHidden(boolean value) {
		if(isUserProductsRowExist(app.getDb(), id, 1))
			app.getDb().execSQL("update USER_PRODUCTS set DELETED = "+(value?1:0)+" where PRODUCT_ID = "+id);
		else
			app.getDb().execSQL("insert into USER_PRODUCTS (DELETED, PRODUCT_ID, HIDDEN, USER_ID) values (" + (value?1:0)+ ", " + id + ",0"+", "+ 1L + ")");

	}

	/**
	 * True only when user 1's USER_PRODUCTS row for this product has FAVORITED 1; with no such row
	 * it logs an error and gives false.
	 */
	public boolean isFavorited() {
		Cursor c = app.getDb().rawQuery("select FAVORITED from USER_PRODUCTS where USER_ID = 1 and PRODUCT_ID = " + id, null);
		if (c.moveToFirst()) {
			return c.getInt(0) == 1;
		}
		else {
			Log.e("SANDWICH", "Cannot find product!!!");
			return false;
		}

	}

	/**
	 * Deletes the product row, its measure links and its INGRIDIENTS rows outright, and leaves
	 * USER_PRODUCTS rows in place.
	 */
	public void remove() {
		DbFuncs.delete(app.getDb(), Product.Database.TABLE_NAME,
				"_id=" + id, null);

		DbFuncs.delete(app.getDb(), ProductMeasure.TABLE_NAME,
				ProductMeasure.PRODUCT_ID + "=" + id, null);

		DbFuncs.delete(app.getDb(), "INGRIDIENTS",
				"PRODUCTFK=" + id, null);
	}

	/**
	 * Logs a portion to EATEN_LIST with nutrients scaled by eaten_quantity / 100. For example, 250
	 * of a product with 52 calories stores 130 calories and QUANTITY 2.5. EATEN_DATETIME holds
	 * only today's yyyy-MM-dd date, and a null eaten_time takes the current time. The day is
	 * recalculated after the insert so the new entry counts, then user 1's frequency goes up.
	 */
	public void eat(long userDayId, float eaten_quantity, String eaten_time) {
		ContentValues cv = new ContentValues();
		Date date = new Date();
		String curDate = this.dateFormat.format(date);
		// nutrient values are stored per 100 units
		float k = eaten_quantity / 100;
		cv.put("NAME", name);
		cv.put("NAME_LOW", name_low);
		cv.put("MANUFACTURER", manufacturer);
		cv.put("MANUFACTURER_LOW", manufacturer_low);
		cv.put("CALLORIES", calories * k);
		cv.put("PROTEIN", protein * k);
		cv.put("FAT", fat * k);
		cv.put("CARBOHYDRATES", carbohydrates * k);
		cv.put("DAY_ID", userDayId);
		cv.put("QUANTITY", k);
		cv.put("MEALFK", mealId);
		cv.put("EATEN_TIME",
				eaten_time == null ? Etc
						.getCurrentTimeString() : eaten_time);
		cv.put("EATEN_DATETIME", curDate);
		DbFuncs.insert(app.getDb(), "EATEN_LIST", null, cv);
		Day.recalcStat(app, userDayId);
		increaseFrequency(1);
	}

}
