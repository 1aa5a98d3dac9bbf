/*
 * Robolectric tests of the add screen's search and of the screens it leads to: the product form,
 * the measures dialog, the ingredients screen and the eaten item's details. Catalogue products go
 * straight into PRODUCTS with SQL as another user's list, while own products are made through the
 * form. Each child screen is built from the intent its parent started, driven through its views
 * and menu, and must finish. back() then pauses the parent, hands it the child's result and
 * resumes it, in that order. Searches answer in the background, so rows() polls until the list
 * matches, and column() checks what the database kept.
 */
package org.brivozo.caltr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The tall screen keeps the rows on screen as children, which row(), pick() and longPress() rely
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class FoodTest {

	@Test
	public void eatFoundAndFrequentProducts() {
		// With show_time on, the quantity dialog offers a time, which is set to 8:05 below.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("show_time", true).commit();
		Main main = Launcher.launch();
		long oats = catalogue("Овсянка", "Мистраль", 350, 12, 6, 60, null);
		catalogue("Овсяное печенье", "Юбилейное", 450, 6, 18, 68, null);
		catalogue("Молоко", "Простоквашино", 60, 3, 3.2f, 4.7f, null);
		catalogue("Lay's", "PepsiCo", 536, 6.5f, 34, 53, null);
		// This links a measure to the oats; at lunch it appears as the second entry of the
		// quantity dialog's measure spinner.
		app().getDb().execSQL("insert into PRODUCTS_MEASURES (MEASURESFK, PRODUCTSFK) values (2, ?)", new Object[] { oats });
		// the user leaves the add screen before its first search has answered
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		ActivityController<AddItemActivity> left = Robolectric.buildActivity(AddItemActivity.class, plus(main, 0)).setup();
		left.get().onBackPressed();
		left.pause().stop().destroy();
		ShadowPausedAsyncTask.overrideExecutor(null);

		// breakfast: a search (3+ characters); 150 typed, one gram added with a digit button; the time picked
		Intent started = plus(main, 0);
		AddItemActivity add = (AddItemActivity) Launcher.start(started);
		assertEquals(main.getString(R.string.default_meal_1), add.getSupportActionBar().getTitle());
		// The apostrophe is typed as part of the query and must still find the product.
		type(add, "lay's");
		rows(add, "Lay's");
		// Three characters search by name, so both products starting with these letters are found.
		type(add, "овс");
		rows(add, "Овсянка", "Овсяное печенье");
		Dialog q = pick(add, "Овсянка");
		((EditText) q.findViewById(R.id.dai_valueLine)).setText("150");
		// The ones button adds a gram to the 150 typed, giving 151 g.
		q.findViewById(R.id.dai_ones_plus).performClick();
		assertEquals("151" + add.getString(R.string.gram), text(q.findViewById(R.id.dai_total)));
		q.findViewById(R.id.dai_time).performClick();
		Launcher.idle();
		TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) add.getSupportFragmentManager().findFragmentByTag("timePicker")).getDialog();
		picker.updateTime(8, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("8:05", text(q.findViewById(R.id.dai_time)));
		q.findViewById(R.id.dai_ok_btn).performClick();
		back(main, started, add);
		assertTrue(texts(main).toString(), texts(main).contains("Овсянка"));

		// lunch: two characters show the frequent product; the screen turns; two spoons of 18 g
		started = plus(main, 1);
		ActivityController<AddItemActivity> turned = Robolectric.buildActivity(AddItemActivity.class, started).setup();
		add = turned.get();
		// With two characters, only the product eaten before is offered, not the cookies.
		type(add, "ов");
		rows(add, "Овсянка");
		pick(add, "Овсянка");
		// Recreating the screen, as a rotation does, keeps the quantity dialog, so it is found
		// again by its fragment tag.
		add = turned.recreate().get();
		Launcher.idle();
		q = ((DialogFragment) add.getSupportFragmentManager().findFragmentByTag("qD")).getDialog();
		Spinner measure = (Spinner) q.findViewById(R.id.dai_choose_measure);
		assertEquals("ст. ложка", measure.getItemAtPosition(1));
		measure.setSelection(1);
		Launcher.idle();
		// With the spoon chosen, the plus counts spoons instead of grams, so the total reads 36 g.
		q.findViewById(R.id.dai_ones_plus).performClick();
		assertEquals("36" + add.getString(R.string.gram), text(q.findViewById(R.id.dai_total)));
		q.findViewById(R.id.dai_ok_btn).performClick();
		back(main, started, add);
		// Oats are 350 kcal per 100 g: 151 g give 528.5 and 36 g give 126, which makes 654.5 in
		// all.
		assertTrue(texts(main).toString(), texts(main).contains(main.getString(R.string.calories) + " 654.5 " + main.getString(R.string.cal)));
		// QUANTITY is kept in hundreds of grams (1.51 for 151 g), with meals 1 and 2. The cut at
		// 21 characters drops lunch's time, which was never picked.
		assertEquals("1.51 1 8:05 , 0.36 2 ", column("select round(QUANTITY, 2), MEALFK, EATEN_TIME from EATEN_LIST order by _id").substring(0, 21));
	}

	@Test
	public void findByBarcode() {
		Main main = Launcher.launch();
		// Several barcodes are joined by "-" in one field. Scanning the second one below still
		// finds this product, and not the other kefir.
		catalogue("Кефир", "Домик в деревне", 53, 3, 2.5f, 4, "4600000000017-4600000000024");
		catalogue("Кефир 1%", "Домик в деревне", 40, 3, 1, 4, "4600000000031");
		AddItemActivity add = (AddItemActivity) Launcher.start(plus(main, 0));
		installScanner(add);
		shadowOf(add).clickMenuItem(R.id.m_additem_barcode);
		Intent scan = Launcher.next(add);
		// The scan is requested from the ZXing scanner app by its action and package.
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		assertEquals("com.google.zxing.client.android", scan.getPackage());
		// the user backs out of the scanner: the search stays empty
		shadowOf(add).receiveResult(scan, Activity.RESULT_CANCELED, null);
		assertEquals("", text(add.findViewById(R.id.aia_srchLine)));

		shadowOf(add).clickMenuItem(R.id.m_additem_barcode);
		scan = Launcher.next(add);
		shadowOf(add).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4600000000024").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		// A scan fills the search line with the code, and the search then finds the product by its
		// barcode.
		assertEquals("4600000000024", text(add.findViewById(R.id.aia_srchLine)));
		rows(add, "Кефир");
	}

	@Test
	public void favouriteAndUnfavourite() {
		Main main = Launcher.launch();
		catalogue("Гречка", "Увелка", 313, 12.6f, 3.3f, 62, null);
		catalogue("Гречневая лапша", "Соба", 348, 14, 1, 70, null);
		AddItemActivity add = (AddItemActivity) Launcher.start(plus(main, 0));
		type(add, "греч");
		rows(add, "Гречневая лапша", "Гречка");
		longPress(add, "Гречка", R.string.add_to_favorites);
		// the list shows the favourites' section at once: the favourite, then all results
		rows(add, "Гречка", "Гречка", "Гречневая лапша");
		assertTrue(texts(add).contains(add.getString(R.string.favorites)));
		// An empty search shows the favourites alone.
		type(add, "");
		rows(add, "Гречка");
		longPress(add, "Гречка", R.string.remove_from_favorites);
		// With no favourites left, an empty search shows nothing, and the section header goes as
		// well.
		rows(add);
		assertFalse(texts(add).contains(add.getString(R.string.favorites)));
	}

	@Test
	public void hideCatalogueAndRemoveOwnProduct() {
		Main main = Launcher.launch();
		catalogue("Сыр Российский", "Радость вкуса", 360, 23, 29, 0, null);
		catalogue("Сыр Гауда", "Радость вкуса", 356, 25, 27, 2, null);
		Intent started = plus(main, 0);
		AddItemActivity add = (AddItemActivity) Launcher.start(started);
		// This own product is made through the form, with no maker.
		Intent formStarted = formFrom(add);
		ProductPageActivity form = (ProductPageActivity) Launcher.start(formStarted);
		fill(form, "Сыр домашний", "", "250", "18", "18", "3");
		save(add, formStarted, form);
		type(add, "сыр");
		// Own products come before catalogue ones in the results.
		rows(add, "Сыр домашний", "Сыр Гауда", "Сыр Российский");
		// Hiding a catalogue product drops it from the results; removing an own product does the
		// same.
		longPress(add, "Сыр Российский", R.string.hide);
		rows(add, "Сыр домашний", "Сыр Гауда");
		longPress(add, "Сыр домашний", R.string.remove);
		rows(add, "Сыр Гауда");
	}

	@Test
	public void copyCatalogueProductHideAndEditCopy() {
		Main main = Launcher.launch();
		catalogue("Хлеб Бородинский", "Хлебозавод", 208, 6.8f, 1.3f, 40, "4601");
		catalogue("Хлеб белый", "Хлебозавод", 242, 8, 1, 49, null);
		AddItemActivity add = (AddItemActivity) Launcher.start(plus(main, 0));
		type(add, "хлеб");
		rows(add, "Хлеб Бородинский", "Хлеб белый");
		// The copy goes into one of the user's lists; with only the personal list there is a
		// single choice.
		longPress(add, "Хлеб Бородинский", R.string.copy_hide_edit);
		DialogFragment lists = (DialogFragment) add.getSupportFragmentManager().findFragmentByTag("lfd");
		ListView choice = (ListView) lists.getDialog().findViewById(android.R.id.list);
		assertEquals(1, choice.getCount());
		View own = row(choice, "Личный");
		choice.performItemClick(own, 0, choice.getItemIdAtPosition(0));
		Intent started = Launcher.next(add);
		// The form opens in edit mode, filled from the catalogue product, barcode included.
		assertTrue(started.getBooleanExtra("EDIT", false));
		ProductPageActivity form = (ProductPageActivity) Launcher.start(started);
		assertEquals("Хлеб Бородинский", text(form.findViewById(R.id.ayo_productName)));
		assertEquals("4601", text(form.findViewById(R.id.ayo_scanEdit)));
		((EditText) form.findViewById(R.id.ayo_productName)).setText("Хлеб Бородинский нарезка");
		((EditText) form.findViewById(R.id.ayo_clrsEdit)).setText("210");
		save(add, started, form);
		// The edited copy replaces the original in the results, because the original is now
		// hidden.
		rows(add, "Хлеб Бородинский нарезка", "Хлеб белый");
		// The copy belongs to list 2 of user 1, whereas catalogue rows have list 1 and user 2. It
		// keeps the edited 210 kcal.
		assertEquals("2 1 210 ", column("select LIST_ID, USER_ID, CALLORIES from PRODUCTS where NAME like '%нарезка'"));
	}

	@Test
	public void createOwnProduct() {
		Main main = Launcher.launch();
		// A second list for user 1 makes the form show its list spinner with two entries. Choosing
		// the second stores the product under that list's id, 3 in the check below.
		app().getDb().execSQL("insert into LISTS (NAME, USER_ID, DELETED) values (?, 1, 0)", new Object[] { "Выпечка" });
		app().getDb().execSQL("insert into LIST_USERS (USER_ID, LIST_ID, DELETED) values (1, last_insert_rowid(), 0)");
		Intent started = plus(main, 0);
		AddItemActivity add = (AddItemActivity) Launcher.start(started);
		Intent formStarted = formFrom(add);
		ProductPageActivity form = (ProductPageActivity) Launcher.start(formStarted);
		Spinner lists = (Spinner) form.findViewById(R.id.lists_spinner);
		assertEquals(View.VISIBLE, lists.getVisibility());
		assertEquals(2, lists.getCount());
		lists.setSelection(1);
		fill(form, "Булочка с маком", "Пекарня №1", "1464.4", "7,5", "9", "50");
		((Spinner) form.findViewById(R.id.ayo_energy_spinner)).setSelection(1);
		((EditText) form.findViewById(R.id.ayo_nettoEdit)).setText("80");
		((EditText) form.findViewById(R.id.ayo_tagsEdit)).setText("Выпечка Сдоба");
		// A new product has no measures ticked; the field then lists the chosen ones, each
		// followed by "|".
		assertEquals(new ArrayList<String>(), measures(form, "порция", "стакан"));
		assertEquals("стакан|порция|", text(form.findViewById(R.id.ayo_measuresEdit)));
		// the barcode from the scanner app
		installScanner(form);
		form.findViewById(R.id.ayo_scanBtn).performClick();
		shadowOf(form).receiveResult(Launcher.next(form), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4607001"));
		// a comma is a bad number here
		shadowOf(form).clickMenuItem(R.id.m_create_save);
		assertEquals(form.getString(R.string.number_format_exception), ShadowToast.getTextOfLatestToast());
		// The bad number keeps the form open.
		assertFalse(form.isFinishing());
		((EditText) form.findViewById(R.id.ayo_prtnEdit)).setText("7.5");
		save(add, formStarted, form);
		type(add, "сдоба");
		rows(add, "Булочка с маком");
		// The tags are stored lower-cased and are searched, so "сдоба" finds the bun by its tag
		// alone.
		assertEquals("Пекарня №1 350 7.5 80 4607001 выпечка сдоба 3 ", column("select MANUFACTURER, round(CALLORIES, 1), PROTEIN, NETTO,"
				+ " BARCODE, TAGS, LIST_ID from PRODUCTS where NAME = 'Булочка с маком'"));
		// There are two measure links, one for each measure ticked.
		assertEquals("1 , 11 ", column("select MEASURESFK from PRODUCTS_MEASURES where DELETED = 0 order by MEASURESFK"));
	}

	@Test
	public void editOwnProductWithMeasures() {
		Main main = Launcher.launch();
		AddItemActivity add = (AddItemActivity) Launcher.start(plus(main, 0));
		Intent started = formFrom(add);
		ProductPageActivity form = (ProductPageActivity) Launcher.start(started);
		fill(form, "Компот", "Свой", "60", "0", "0", "15");
		((EditText) form.findViewById(R.id.ayo_nettoEdit)).setText("1250");
		measures(form, "порция", "ст. ложка");
		save(add, started, form);
		type(add, "компот");
		rows(add, "Компот");
		longPress(add, "Компот", R.string.edit);
		started = Launcher.next(add);
		form = (ProductPageActivity) Launcher.start(started);
		// The saved measures come back into the field when the product is edited.
		assertEquals("порция|ст. ложка|", text(form.findViewById(R.id.ayo_measuresEdit)));
		// the product's measures are the ticked ones; the spoon is swapped for a glass
		assertEquals(Arrays.asList("порция", "ст. ложка"), measures(form, "ст. ложка", "стакан"));
		// an empty name is refused with the toast
		((EditText) form.findViewById(R.id.ayo_productName)).setText("");
		shadowOf(form).clickMenuItem(R.id.m_create_save);
		// The empty name gets the same toast as a bad number, and the form stays open.
		assertEquals(form.getString(R.string.number_format_exception), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.ayo_productName)).setText("Компот вишнёвый");
		save(add, started, form);
		rows(add, "Компот вишнёвый");
		// Unticking the spoon and ticking the glass still leaves two live links, with the same ids
		// the new product got in createOwnProduct.
		assertEquals("1 , 11 ", column("select MEASURESFK from PRODUCTS_MEASURES where DELETED = 0 order by MEASURESFK"));
		assertEquals("1250 ", column("select NETTO from PRODUCTS where NAME = 'Компот вишнёвый'"));
	}

	@Test
	public void nutrientsFromIngredients() {
		Main main = Launcher.launch();
		catalogue("Творог 9%", "Простоквашино", 160, 17, 9, 2, null);
		catalogue("Мука пшеничная", "Макфа", 340, 10, 1, 70, null);
		AddItemActivity add = (AddItemActivity) Launcher.start(plus(main, 0));
		Intent formStarted = formFrom(add);
		ProductPageActivity form = (ProductPageActivity) Launcher.start(formStarted);
		// The nutrients are left empty because they are to come from the ingredients.
		fill(form, "Сырники", "Домашние", "", "", "", "");
		shadowOf(form).clickMenuItem(R.id.m_create_ingridients);
		Intent started = Launcher.next(form);
		IngredientsActivity ing = (IngredientsActivity) Launcher.start(started);
		ingredient(ing, "творог", "Творог 9%", "200");
		ingredient(ing, "мука", "Мука пшеничная", "50");
		// 200 g of cottage cheese and 50 g of flour give 320 + 170 = 490 kcal, 34 + 5 = 39 g
		// protein, 18 + 0.5 = 18.5 g fat and 4 + 35 = 39 g carbs over 250 g. That is 196, 15.6,
		// 7.4 and 15.6 per 100 g.
		assertEquals("196 15.6 7.4 15.6 250", stats(ing));
		// no cooked weight: nothing to recalculate
		((EditText) ing.findViewById(R.id.ia_target_weight)).setText("");
		ing.findViewById(R.id.ia_recalc_btn).performClick();
		assertEquals("196 15.6 7.4 15.6 ", stats(ing));
		// cooked weight 200 g: the same totals over less weight
		((EditText) ing.findViewById(R.id.ia_target_weight)).setText("200");
		ing.findViewById(R.id.ia_recalc_btn).performClick();
		// The same totals spread over 200 g instead: 490 / 2 = 245 per 100 g.
		assertEquals("245 19.5 9.25 19.5 200", stats(ing));
		// details: the flour's weight to 1 kg; the cooked weight stays
		longPress(ing, "Мука пшеничная", R.string.details);
		Intent infoStarted = Launcher.next(ing);
		ItemInfoActivity info = (ItemInfoActivity) Launcher.start(infoStarted);
		assertEquals("50", text(info.findViewById(R.id.dii_weight)));
		((EditText) info.findViewById(R.id.dii_weight)).setText("1000");
		shadowOf(info).clickMenuItem(R.id.m_item_info_save);
		back(ing, infoStarted, info);
		// With 1000 g of flour the totals become 3720 kcal, 134, 28 and 704 g, still over the 200
		// g cooked weight. That gives 1860 per 100 g, shown with a grouping comma.
		assertEquals("1,860 67 14 352 200", stats(ing));
		ing.findViewById(R.id.ia_reset_btn).performClick();
		// Reset sets the weight back to the sum of the ingredients, 1200 g, so 3720 / 12 = 310.
		assertEquals("310 11.17 2.33 58.67 1200", stats(ing));
		ing.findViewById(R.id.ia_recalc_btn).performClick();
		// Recalculating at a weight that is already the sum changes nothing.
		assertEquals("310 11.17 2.33 58.67 1200", stats(ing));
		longPress(ing, "Творог 9%", R.string.remove);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.idle();
		// Only the flour remains, so the stats are its own values per 100 g at 1000 g.
		assertEquals("340 10 1 70 1000", stats(ing));
		// The home item finishes the ingredients screen, and its result fills the form's nutrient
		// fields.
		shadowOf(ing).clickMenuItem(android.R.id.home);
		back(form, started, ing);
		assertEquals("340 10 1 70", text(form.findViewById(R.id.ayo_clrsEdit)) + " " + text(form.findViewById(R.id.ayo_prtnEdit)) + " "
				+ text(form.findViewById(R.id.ayo_fatEdit)) + " " + text(form.findViewById(R.id.ayo_carbosEdit)));
		save(add, formStarted, form);
		// The stored product keeps its nutrients and the one ingredient that is not deleted.
		assertEquals("340 Мука пшеничная ", column("select p.CALLORIES, i.NAME from PRODUCTS p join INGRIDIENTS i on i.PRODUCTFK = p._id"
				+ " where p.NAME = 'Сырники' and i.DELETED = 0"));
	}

	@Test
	public void changeEatenAmountAndTime() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("show_time", true).commit();
		Main main = Launcher.launch();
		catalogue("Яблоко", "Сад", 52, 0.3f, 0.2f, 14, null);
		catalogue("Банан", "Эквадор", 96, 1.5f, 0.5f, 21, null);
		eat(main, 0, "Яблоко", "150");
		eat(main, 0, "Банан", "100");
		String kcal = main.getString(R.string.calories) + " ";
		// Apple 150 g at 52 kcal gives 78, and banana 100 g gives 96, for 174 kcal.
		assertTrue(texts(main).toString(), texts(main).contains(kcal + "174 " + main.getString(R.string.cal)));
		// a bad number leaves the item as it was
		ItemInfoActivity info = details(main, "Яблоко", "2оо");
		assertTrue(texts(main).toString(), texts(main).contains(kcal + "174 " + main.getString(R.string.cal)));
		info = details(main, "Яблоко", "200");
		assertEquals("Яблоко", text(info.findViewById(R.id.dii_nameView)));
		// 200 g of apple is 104 kcal, plus the banana's 96.
		assertTrue(texts(main).toString(), texts(main).contains(kcal + "200 " + main.getString(R.string.cal)));
		// QUANTITY is in hundreds of grams, and the time is the one picked in details().
		assertEquals("2 7:30 ", column("select QUANTITY, EATEN_TIME from EATEN_LIST where NAME = 'Яблоко'"));
	}

	// ---- helpers

	private static CaltrApp app() {
		return (CaltrApp) RuntimeEnvironment.getApplication();
	}

	/** A catalogue product as the catalogue import stores it: another user's list 1. */
	private static long catalogue(String name, String maker, float kcal, float p, float f, float c, String barcode) {
		// The row goes into list 1 of user 2, not added by the user, with no netto. NAME_LOW and
		// MANUFACTURER_LOW hold lower-case copies next to the names, and the queries typed in the
		// tests are lower case.
		app().getDb().execSQL("insert into PRODUCTS (NAME, NAME_LOW, MANUFACTURER, MANUFACTURER_LOW, CALLORIES, PROTEIN, FAT, CARBOHYDRATES,"
				+ " BARCODE, NETTO, LIST_ID, USER_ID, IS_ADDED_BY_USER, DELETED) values (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 1, 2, 0, 0)",
				new Object[] { name, name.toLowerCase(), maker, maker.toLowerCase(), kcal, p, f, c, barcode });
		// This is the new row's id, used for the UUID below and for linking measures.
		long id = app().getDb().compileStatement("select last_insert_rowid()").simpleQueryForLong();
		// Every catalogue row gets a UUID that its id makes unique.
		app().getDb().execSQL("update PRODUCTS set UUID = 'primuuid' || _id where _id = ?", new Object[] { id });
		return id;
	}

	/** The scanner app is installed: the package manager resolves its scan intent. */
	private static void installScanner(Activity a) {
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		// Registers the scanner activity and its SCAN filter in the shadow package manager, so an
		// intent for that action resolves.
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(scanner);
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(scanner, filter);
	}

	/** The rows of a query, each value followed by a space, rows joined by ", ". */
	private static String column(String sql) {
		Cursor c = app().getDb().rawQuery(sql, null);
		StringBuilder out = new StringBuilder();
		while (c.moveToNext()) {
			// A ", " goes before every row but the first, and each value is followed by a space.
			if (c.getPosition() > 0)
				out.append(", ");
			for (int i = 0; i < c.getColumnCount(); i++)
				out.append(c.getString(i)).append(' ');
		}
		c.close();
		return out.toString();
	}

	/** Taps the "+" of the meal header at the given index in Main and returns the intent it started. */
	private static Intent plus(Main main, int meal) {
		ListView list = (ListView) main.findViewById(android.R.id.list);
		for (int i = 0, seen = 0; i < list.getCount(); i++) {
			// a header of the merged list is the view itself, on screen or scrolled off
			View plus = list.getAdapter().getView(i, null, list).findViewById(R.id.am_plus);
			// seen counts the headers that hold a "+", and the post-increment compares before
			// counting, so meal 0 is the first header.
			if (plus != null && seen++ == meal) {
				plus.performClick();
				// The started intent is returned so the caller can build the add screen from it.
				return Launcher.next(main);
			}
		}
		throw new AssertionError("no meal " + meal);
	}

	/** Eats grams of the product found by its name into the meal, through the add screen. */
	private static void eat(Main main, int meal, String name, String grams) {
		Intent started = plus(main, meal);
		AddItemActivity add = (AddItemActivity) Launcher.start(started);
		type(add, name);
		// The name must be the only result, since rows() waits for exactly that list.
		rows(add, name);
		Dialog q = pick(add, name);
		((EditText) q.findViewById(R.id.dai_valueLine)).setText(grams);
		q.findViewById(R.id.dai_ok_btn).performClick();
		back(main, started, add);
	}

	/** Main's long-press "details" on the eaten item: types the amount, sets 7:30, saves. */
	private static ItemInfoActivity details(Main main, String name, String grams) {
		longPress(main, name, R.string.details);
		Intent started = Launcher.next(main);
		ItemInfoActivity info = (ItemInfoActivity) Launcher.start(started);
		((EditText) info.findViewById(R.id.dii_weight)).setText(grams);
		// The time is set to 7:30 through the picker fragment before saving.
		info.findViewById(R.id.dii_time).performClick();
		Launcher.idle();
		TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) info.getSupportFragmentManager().findFragmentByTag("timePicker")).getDialog();
		picker.updateTime(7, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(info).clickMenuItem(R.id.m_item_info_save);
		// The details screen must finish even when the amount does not parse, or back() fails.
		back(main, started, info);
		return info;
	}

	private static void type(Activity add, String text) {
		((EditText) add.findViewById(R.id.aia_srchLine)).setText(text);
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** Waits (up to 10 s) for the search list to show the products named, in order. */
	private static void rows(Activity add, String... expected) {
		ListView list = (ListView) add.findViewById(android.R.id.list);
		List<String> names = null;
		// This makes up to 200 tries with a 50 ms sleep each, about 10 s. On failure, the last
		// list read is what gets reported.
		for (int i = 0; i < 200; i++) {
			Launcher.idle();
			names = new ArrayList<String>();
			// Only enabled positions count, which leaves out section headers such as the
			// favourites'. Each row is built from the adapter, so rows off screen count too.
			for (int j = 0; list.getAdapter() != null && j < list.getCount(); j++)
				if (list.getAdapter().isEnabled(j))
					names.add(text(list.getAdapter().getView(j, null, list).findViewById(R.id.text1)));
			// Called with no names, this waits for an empty list.
			if (names.equals(Arrays.asList(expected)))
				return;
			sleep();
		}
		assertEquals(Arrays.asList(expected), names);
	}

	/** The list's row showing the text. */
	private static View row(ListView list, String text) {
		// Only laid-out children are searched.
		for (int j = 0; j < list.getChildCount(); j++)
			if (Launcher.texts(list.getChildAt(j)).contains(text))
				return list.getChildAt(j);
		throw new AssertionError("no row " + text);
	}

	/** Taps the search row with the given name; returns the quantity dialog it opens. */
	private static Dialog pick(FragmentActivity add, String name) {
		ListView list = (ListView) add.findViewById(android.R.id.list);
		View row = row(list, name);
		// The row's adapter position is needed for the item click.
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		Launcher.idle();
		// The quantity dialog lives in the fragment tagged qD.
		return ((DialogFragment) add.getSupportFragmentManager().findFragmentByTag("qD")).getDialog();
	}

	/** Long-presses the row showing the text and picks the context menu item with the title. */
	private static void longPress(Activity a, String text, int title) {
		// The context menu opens as an AlertDialog whose list holds the menu items.
		row((ListView) a.findViewById(android.R.id.list), text).performLongClick();
		Launcher.idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (a.getString(title).contentEquals(((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle())) {
				shadowOf(menu).clickOnItem(i);
				Launcher.idle();
				return;
			}
		throw new AssertionError("no menu item " + a.getString(title));
	}

	/** The add screen's "+" item: returns the product form's intent. */
	private static Intent formFrom(AddItemActivity add) {
		shadowOf(add).clickMenuItem(R.id.m_add_item);
		return Launcher.next(add);
	}

	private static void fill(Activity form, String name, String maker, String kcal, String p, String f, String c) {
		// The fields are filled in the order name, maker, kcal, protein, fat, carbs.
		int[] ids = { R.id.ayo_productName, R.id.ayo_manufacturerEdit, R.id.ayo_clrsEdit, R.id.ayo_prtnEdit, R.id.ayo_fatEdit, R.id.ayo_carbosEdit };
		String[] values = { name, maker, kcal, p, f, c };
		for (int i = 0; i < ids.length; i++)
			((EditText) form.findViewById(ids[i])).setText(values[i]);
	}

	/** Saves the product form and returns to the add screen. */
	private static void save(Activity add, Intent started, Activity form) {
		// On success the save finishes the form; back() fails if it did not.
		shadowOf(form).clickMenuItem(R.id.m_create_save);
		back(add, started, form);
	}

	/** Opens the measures dialog from the form, toggles the named measures, OK; returns the names ticked on opening. */
	private static List<String> measures(Activity form, String... toggle) {
		// Tapping the field starts the measures dialog as an activity.
		form.findViewById(R.id.ayo_measuresEdit).performClick();
		Intent started = Launcher.next(form);
		Activity dialog = Launcher.start(started);
		ListView list = (ListView) dialog.findViewById(android.R.id.list);
		List<String> ticked = new ArrayList<String>();
		// The ticks are read before any toggle, so the return value is the state on opening.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.isItemChecked(i))
				ticked.add(text(list.getChildAt(i)));
		for (String name : toggle) {
			View row = row(list, name);
			int pos = list.getPositionForView(row);
			list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		}
		dialog.findViewById(R.id.dcmm_okBtn).performClick();
		back(form, started, dialog);
		return ticked;
	}

	/** Adds an ingredient through the add screen the ingredients screen opens. */
	private static void ingredient(IngredientsActivity ing, String query, String name, String grams) {
		// The ingredients screen's add item starts the same add screen, and its result goes back
		// to the ingredients screen.
		shadowOf(ing).clickMenuItem(R.id.m_ing_add);
		Intent started = Launcher.next(ing);
		AddItemActivity add = (AddItemActivity) Launcher.start(started);
		type(add, query);
		rows(add, name);
		Dialog q = pick(add, name);
		((EditText) q.findViewById(R.id.dai_valueLine)).setText(grams);
		q.findViewById(R.id.dai_ok_btn).performClick();
		back(ing, started, add);
	}

	/** The ingredients screen's per-100 g values and target weight, numbers only. */
	private static String stats(Activity ing) {
		StringBuilder out = new StringBuilder();
		for (int id : new int[] { R.id.ia_statText1, R.id.ia_statText2, R.id.ia_statText3, R.id.ia_statText4 })
			out.append(text(ing.findViewById(id)).split(" ")[1]).append(' ');
		// The target weight follows the four numbers and may be empty.
		return out + text(ing.findViewById(R.id.ia_target_weight));
	}

	/** The system's part when the child finishes: the parent gets its result and is resumed. */
	private static void back(Activity parent, Intent started, Activity child) {
		Launcher.idle();
		// A child that did not finish, such as a form refused by validation, fails the test here.
		assertTrue(child.isFinishing());
		Instrumentation in = InstrumentationRegistry.getInstrumentation();
		// Pause, then result, then resume is the order in which the system delivers a result to
		// the parent.
		in.callActivityOnPause(parent);
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		in.callActivityOnResume(parent);
		Launcher.idle();
	}

	private static List<String> texts(Activity a) {
		return Launcher.texts(a.getWindow().getDecorView());
	}

	/**
	 * This is the polling pause for rows(); an interrupt is turned into an unchecked exception.
	 */
	private static void sleep() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
