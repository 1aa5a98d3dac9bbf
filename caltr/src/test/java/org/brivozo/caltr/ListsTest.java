/*
 * Robolectric tests that drive the app's product lists, list products, templates and template
 * items through the UI, checking both the screens and the app's SQLite rows. Each test starts from
 * a fresh launch through Launcher, seeds rows straight into the app's own database, then moves
 * between screens by clicking menu items, list rows and dialog buttons. open() follows the
 * activity that a screen has just started, and back() hands the finished child's result to its
 * parent and resumes it, because Robolectric does not run the activity stack itself. waitFor() and
 * texts() run the main looper, so background loads and list redraws show up before a check.
 */
package org.brivozo.caltr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The tall screen lets each list lay out all the rows a test looks for, because row() only
 * searches rows that currently have a view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ListsTest {
	/**
	 * The activity returned by the launch; the templates screen, the settings path to the lists
	 * screen and search() all start from it.
	 */
	private Main main;
	/**
	 * The app's own database handle, so rows inserted here are the ones the screens read.
	 */
	private SQLiteDatabase db;
	/**
	 * Set by openLists(), which builds the lists screen through a controller so ownListProducts
	 * can recreate it.
	 */
	private ActivityController<ProductListsActivity> listsController;

	@Before
	public void setUp() {
		// Launching afresh each time also clears the app's cached database statics, so every test
		// begins from a newly opened database.
		main = Launcher.launch();
		db = ((CaltrApp) main.getApplication()).getDb();
		// Both seeded products go into LIST_ID 1, the list that the tests show as Стандартный.
		product("Молоко", "Простоквашино", 60);
		product("Кефир", "Домик", 40);
	}

	@Test
	public void listsBindAndUnbind() {
		// Both default lists start bound (checked).
		Activity lists = openLists();
		CheckBox standard = (CheckBox) row(lists, "Стандартный").findViewById(R.id.atc_checkbox);
		assertTrue(standard.isChecked());
		assertTrue(((CheckBox) row(lists, "Личный").findViewById(R.id.atc_checkbox)).isChecked());
		standard.performClick();
		// Unchecking the standard list must hide its products from the add screen's search; the
		// lower-case query matches the NAME_LOW value that product() stores.
		assertFalse(search("молоко").contains("Молоко"));
		standard.performClick();
		assertTrue(search("молоко").contains("Молоко"));
	}

	@Test
	public void listCreateEditRemove() {
		Activity lists = openLists();
		shadowOf(lists).clickMenuItem(R.id.m_list_add);
		Activity page = open(lists);
		type(page, R.id.lp_name, "Завтраки");
		shadowOf(page).clickMenuItem(R.id.lp_save);
		// Saving with only a name shows the required-fields toast and leaves the page open, so the
		// same page is filled further and saved again.
		assertEquals(page.getString(R.string.list_page_error_fields_required), ShadowToast.getTextOfLatestToast());
		type(page, R.id.lp_description, "Мои завтраки");
		((Spinner) page.findViewById(R.id.lp_type_spinner)).setSelection(1);
		shadowOf(page).clickMenuItem(R.id.lp_save);
		back(lists, page);
		waitFor(() -> texts(lists).contains("Завтраки"));
		// A newly created list starts bound.
		assertTrue(((CheckBox) row(lists, "Завтраки").findViewById(R.id.atc_checkbox)).isChecked());

		contextItem(lists, "Завтраки", R.string.details);
		page = open(lists);
		assertEquals("Завтраки", ((EditText) page.findViewById(R.id.lp_name)).getText().toString());
		// The details page must restore the type that was picked at creation, spinner position 1.
		assertEquals(1, ((Spinner) page.findViewById(R.id.lp_type_spinner)).getSelectedItemPosition());
		type(page, R.id.lp_name, "Ужины");
		shadowOf(page).clickMenuItem(R.id.lp_save);
		back(lists, page);
		waitFor(() -> texts(lists).contains("Ужины") && !texts(lists).contains("Завтраки"));

		contextItem(lists, "Ужины", R.string.remove);
		yes();
		waitFor(() -> !texts(lists).contains("Ужины"));
		// After the removal only the two default lists remain, in this order.
		assertEquals(Arrays.asList("Стандартный", "Личный"), texts(list(lists)));
	}

	@Test
	public void scrollingListsKeepsBindings() {
		// Forty extra lists of KIND 0 for user 1; only the even ones (0, 2, … 38) get a LIST_USERS
		// row, so bound and unbound rows alternate down the list.
		for (int i = 0; i < 40; i++) {
			ContentValues cv = new ContentValues();
			cv.put("NAME", "Список " + i);
			cv.put("KIND", 0);
			cv.put("USER_ID", 1);
			// The returned row id becomes LIST_ID of the binding row.
			long id = db.insert("LISTS", null, cv);
			cv.clear();
			cv.put("LIST_ID", id);
			if (i % 2 == 0)
				db.insert("LIST_USERS", null, cv);
		}
		Activity lists = openLists();
		// The set of bound list ids as one string, compared before and after scrolling, so any
		// binding that is added or removed while rows scroll makes the two differ.
		String bound = "select group_concat(LIST_ID) from LIST_USERS where DELETED = 0";
		String before = DatabaseUtils.stringForQuery(db, bound, null);
		for (int i = 0; i < 20; i++)
			list(lists).scrollListBy(100);
		Launcher.idle();
		assertEquals(before, DatabaseUtils.stringForQuery(db, bound, null));
		// Список 39 is odd, so it was never bound and must show unchecked once scrolled into view.
		assertFalse(((CheckBox) row(lists, "Список 39").findViewById(R.id.atc_checkbox)).isChecked());
	}

	@Test
	public void catalogueListProducts() {
		// With the two seeded products the standard list now holds 32, more than the 30 the screen
		// shows.
		for (int i = 0; i < 30; i++)
			product("Сыр " + i, "Завод", 300);
		ContentValues removed = new ContentValues();
		removed.put("NAME", "Удалённый");
		removed.put("USER_ID", 1);
		removed.put("DELETED", 1);
		// A list marked DELETED, which must not be offered as a copy target later.
		db.insert("LISTS", null, removed);
		Activity lists = openLists();
		Activity products = openProducts(lists, "Стандартный", "Стандартный список");
		assertEquals(products.getString(R.string.showOnly30), ShadowToast.getTextOfLatestToast());
		// The screen caps the list at 30 rows, matching the toast.
		waitFor(() -> list(products).getCount() == 30);
		type(products, R.id.alp_srchLine, "Молоко");
		waitFor(() -> list(products).getCount() == 1 && texts(products).contains("Молоко"));
		contextItem(products, "Молоко", R.string.hide);
		waitFor(() -> list(products).getCount() == 0);
		type(products, R.id.alp_srchLine, "");
		// Clearing the search brings the cap back: 31 products remain visible after the hide,
		// still more than 30.
		waitFor(() -> list(products).getCount() == 30);
		// A hidden product also drops out of the add screen's search.
		assertFalse(search("молоко").contains("Молоко"));

		type(products, R.id.alp_srchLine, "кефир");
		waitFor(() -> texts(products).contains("Кефир"));
		contextItem(products, "Кефир", R.string.copy);
		// Only Личный is offered: neither the source list nor the deleted list appears.
		assertEquals(Arrays.asList("Личный"), texts(((Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.list)));
		tap(((Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.list), "Личный");
		assertEquals(products.getString(R.string.product_copy_success), ShadowToast.getTextOfLatestToast());
		Activity own = openProducts(lists, "Личный", "Это ваш личный список");
		waitFor(() -> texts(own).contains("Кефир"));
	}

	@Test
	public void ownListProducts() {
		tap(list(openLists()), "Личный");
		// After recreation listsController.get() is the new instance, and the description dialog
		// must still be showing.
		listsController.recreate(); // the screen rotates while the description dialog is shown
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("Это ваш личный список"));
		dialog.findViewById(R.id.dl_show_products_btn).performClick();
		// The products screen is started by the recreated instance, so it is followed from there.
		Activity products = open(listsController.get());
		shadowOf(products).clickMenuItem(R.id.m_list_products_create);
		Activity page = open(products);
		// Non-numeric calories show the number-format toast and keep the page open for the
		// corrected fill.
		fill(page, "Сырник", "абв");
		shadowOf(page).clickMenuItem(R.id.m_create_save);
		assertEquals(page.getString(R.string.number_format_exception), ShadowToast.getTextOfLatestToast());
		fill(page, "Сырник", "220");
		shadowOf(page).clickMenuItem(R.id.m_create_save);
		back(products, page);
		shadowOf(products).clickMenuItem(R.id.m_list_products_create);
		page = open(products);
		fill(page, "Блин", "180");
		shadowOf(page).clickMenuItem(R.id.m_create_save);
		back(products, page);
		waitFor(() -> texts(products).containsAll(Arrays.asList("Сырник", "Блин")));

		contextItem(products, "Сырник", R.string.edit);
		page = open(products);
		// The edit page shows the stored calories in float form, 220 becoming "220.0".
		assertEquals("220.0", ((EditText) page.findViewById(R.id.ayo_clrsEdit)).getText().toString());
		fill(page, "Сырники", "250");
		shadowOf(page).clickMenuItem(R.id.m_create_save);
		back(products, page);
		waitFor(() -> texts(products).contains("Сырники"));

		contextItem(products, "Сырники", R.string.remove);
		yes();
		waitFor(() -> !texts(products).contains("Сырники"));
		assertTrue(texts(products).contains("Блин"));
	}

	@Test
	public void templatesCreateRenameRemove() {
		Activity templates = openTemplates();
		shadowOf(templates).clickMenuItem(R.id.m_template_add_item);
		Activity name = open(templates);
		// Cancelling on the name screen must create nothing, which the zero count checks.
		name.findViewById(R.id.dse_cancelBtn).performClick();
		back(templates, name);
		assertEquals(0, list(templates).getCount());
		createTemplate(templates, "Будни");
		createTemplate(templates, "Выходные");
		assertTrue(texts(templates).containsAll(Arrays.asList("Будни", "Выходные")));

		contextItem(templates, "Будни", R.string.rename);
		name = open(templates);
		assertEquals("Будни", ((EditText) name.findViewById(R.id.dse_edit)).getText().toString());
		type(name, R.id.dse_edit, "Рабочие");
		name.findViewById(R.id.dse_okBtn).performClick();
		back(templates, name);
		contextItem(templates, "Выходные", R.string.remove);
		yes();
		// Only the renamed template remains after Выходные is removed.
		assertEquals(1, list(templates).getCount());
		assertTrue(texts(templates).contains("Рабочие"));
	}

	@Test
	public void templateItemsByMeal() {
		template("Будни");
		Activity templates = openTemplates();
		contextItem(templates, "Будни", R.string.details);
		SherlockFragmentActivity items = (SherlockFragmentActivity) open(templates);
		assertEquals("Будни", items.getSupportActionBar().getTitle());
		// Calories appear to be per 100 g: 200 g of milk at 60 gives 120 and 150 g of kefir at 40
		// gives 60, so the total is 180.
		addToTemplate(items, R.string.default_meal_1, "Молоко", "200");
		addToTemplate(items, R.string.default_meal_2, "Кефир", "150");
		assertTrue(texts(items).contains("Калории: 180 ккал"));

		contextItem(items, "Молоко", R.string.details);
		Activity info = open(items);
		// A non-numeric weight must leave the item as it was, so the total stays 180.
		type(info, R.id.dii_weight, "абв");
		shadowOf(info).clickMenuItem(R.id.m_item_info_save);
		back(items, info);
		assertTrue(texts(items).contains("Калории: 180 ккал"));
		contextItem(items, "Молоко", R.string.details);
		info = open(items);
		type(info, R.id.dii_weight, "100");
		shadowOf(info).clickMenuItem(R.id.m_item_info_save);
		back(items, info);
		// Milk at 100 g gives 60 and kefir still gives 60, for 120; removing kefir then leaves 60.
		assertTrue(texts(items).contains("Калории: 120 ккал"));

		contextItem(items, "Кефир", R.string.remove);
		yes();
		assertTrue(texts(items).contains("Калории: 60 ккал"));
		assertFalse(texts(items).contains("Кефир"));
	}

	@Test
	public void applyTemplateToShownDay() {
		long id = template("Будни");
		// Picks the first two meals that are not deleted, by ORDER_NUMBER; the test needs at least
		// two.
		Cursor meals = db.rawQuery("select _id from MEALS where DELETED = 0 order by ORDER_NUMBER", null);
		meals.moveToFirst();
		// The expected 270 is 180 + 90, the two CALLORIES values as stored, so QUANTITY does not
		// scale them on the day screen.
		item(id, meals.getLong(0), "Творог", 2, 180);
		meals.moveToNext();
		item(id, meals.getLong(0), "Суп", 3, 90);
		meals.close();
		// A second, empty template so that the tap has to choose the right one.
		template("Пустой");
		Activity templates = openTemplates();
		tap(list(templates), "Будни");
		// Tapping a template applies it and finishes the templates screen at once, without opening
		// anything.
		assertTrue(templates.isFinishing());
		back(main, templates);
		List<String> texts = texts(main);
		// The collected texts serve as the failure message, so a failure shows what the day screen
		// held.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Творог", "Суп", "Калории: 270 ккал")));
	}

	private long template(String name) {
		ContentValues cv = new ContentValues();
		cv.put("NAME", name);
		// Only NAME is set; the returned row id becomes TEMPLATEFK of the item rows.
		return db.insert("TEMPLATE", null, cv);
	}

	/**
	 * Writes the item straight to TEMPLATE_ITEM, filling the lower-case name and maker columns
	 * alongside the shown ones, with fixed macronutrients.
	 */
	private void item(long template, long meal, String name, float quantity, float kcal) {
		ContentValues cv = new ContentValues();
		cv.put("NAME", name);
		cv.put("NAME_LOW", name.toLowerCase());
		cv.put("MANUFACTURER", "Дом");
		cv.put("MANUFACTURER_LOW", "дом");
		cv.put("TEMPLATEFK", template);
		cv.put("MEALFK", meal);
		cv.put("QUANTITY", quantity);
		cv.put("CALLORIES", kcal);
		cv.put("PROTEIN", 10);
		cv.put("FAT", 5);
		cv.put("CARBOHYDRATES", 20);
		db.insert("TEMPLATE_ITEM", null, cv);
	}

	private Activity openTemplates() {
		shadowOf(main).clickMenuItem(R.id.m_template);
		return open(main);
	}

	/** Adds the template through the name dialog; the new template's items screen opens and is left. */
	private static void createTemplate(Activity templates, String name) {
		// The name screen is an activity, so it is followed with open() and left with back().
		shadowOf(templates).clickMenuItem(R.id.m_template_add_item);
		Activity dialog = open(templates);
		type(dialog, R.id.dse_edit, name);
		dialog.findViewById(R.id.dse_okBtn).performClick();
		back(templates, dialog);
		// Saving a new name opens the new template's items screen by itself; the title check shows
		// it is the right one.
		SherlockFragmentActivity items = (SherlockFragmentActivity) open(templates);
		assertEquals(name, items.getSupportActionBar().getTitle());
		// The action bar's home item closes the items screen.
		shadowOf(items).clickMenuItem(android.R.id.home);
		back(templates, items);
	}

	/** Taps the meal's plus, finds the product and adds the grams through the quantity dialog. */
	private static void addToTemplate(Activity items, int meal, String product, String grams) {
		// The meal's row in the template's list holds its own plus button.
		row(items, items.getString(meal)).findViewById(R.id.am_plus).performClick();
		Activity add = open(items);
		type(add, R.id.aia_srchLine, product.toLowerCase());
		waitFor(() -> texts(list(add)).contains(product));
		tap(list(add), product);
		// Tapping a found product opens a plain quantity dialog, not an activity.
		Dialog quantity = ShadowDialog.getLatestDialog();
		((EditText) quantity.findViewById(R.id.dai_valueLine)).setText(grams);
		quantity.findViewById(R.id.dai_ok_btn).performClick();
		back(items, add);
		assertTrue(texts(items).contains(product));
	}

	/**
	 * Only name and calories vary; manufacturer and macronutrients get fixed valid values.
	 */
	private static void fill(Activity page, String name, String kcal) {
		type(page, R.id.ayo_productName, name);
		type(page, R.id.ayo_manufacturerEdit, "Дом");
		type(page, R.id.ayo_clrsEdit, kcal);
		type(page, R.id.ayo_prtnEdit, "10");
		type(page, R.id.ayo_fatEdit, "8");
		type(page, R.id.ayo_carbosEdit, "25");
	}

	/** Taps the list on the lists screen, checks its description dialog and opens its products. */
	private static Activity openProducts(Activity lists, String name, String description) {
		// Tapping a list shows its description dialog first; the products screen opens only from
		// that dialog's button.
		tap(list(lists), name);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(texts(dialog.getWindow().getDecorView()).contains(description));
		dialog.findViewById(R.id.dl_show_products_btn).performClick();
		return open(lists);
	}

	/**
	 * Each list screen here and in the dialogs uses the platform list id.
	 */
	private static ListView list(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	private Activity openLists() {
		// Reaches the lists screen the way a user does: the side menu's settings row, then the
		// lists entry on the settings screen.
		ListFragment menu = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		clickRow(menu.getListView(), main.getString(R.string.settings_title));
		PreferenceActivity settings = (PreferenceActivity) Launcher.start(Launcher.next(main));
		clickRow(settings.getListView(), settings.getString(R.string.settings_lists_screen_name));
		// Built through a controller, not Launcher.start, so the activity can be recreated later.
		listsController = Robolectric.buildActivity(ProductListsActivity.class, Launcher.next(settings)).setup();
		Activity lists = listsController.get();
		// The lists load in the background; Личный appearing shows the load has finished.
		waitFor(() -> texts(lists).contains("Личный"));
		return lists;
	}

	/** Types the text into the add screen opened by the first meal's plus; returns its texts once the search is done. */
	private List<String> search(String text) {
		// Uses the first meal's plus on the main screen to reach the add screen's product search.
		row(main, main.getString(R.string.default_meal_1)).findViewById(R.id.am_plus).performClick();
		Activity add = open(main);
		type(add, R.id.aia_srchLine, text);
		// The search has finished once either the empty-list text or at least one result shows.
		waitFor(() -> texts(add).contains(add.getString(R.string.empty_list)) || list(add).getCount() > 0);
		List<String> texts = texts(add);
		// The add screen is closed without back(), so each call opens a fresh one.
		add.finish();
		return texts;
	}

	private void product(String name, String maker, float kcal) {
		ContentValues cv = new ContentValues();
		cv.put("NAME", name);
		cv.put("NAME_LOW", name.toLowerCase());
		cv.put("MANUFACTURER", maker);
		cv.put("MANUFACTURER_LOW", maker.toLowerCase());
		cv.put("CALLORIES", kcal);
		cv.put("PROTEIN", 3);
		cv.put("FAT", 2);
		cv.put("CARBOHYDRATES", 5);
		cv.put("LIST_ID", 1);
		// Products are seeded with USER_ID 2 and IS_ADDED_BY_USER 0, unlike the lists, which use
		// user 1.
		cv.put("USER_ID", 2);
		cv.put("IS_ADDED_BY_USER", 0);
		cv.put("DELETED", 0);
		db.insert("PRODUCTS", null, cv);
	}

	private static List<String> texts(Activity a) {
		// The whole window is read, including the action bar and any meal totals.
		return Launcher.texts(a.getWindow().getDecorView());
	}

	private static List<String> texts(View v) {
		// Runs pending main-looper work first, so the texts reflect the latest adapter changes.
		Launcher.idle();
		return Launcher.texts(v);
	}

	private static void waitFor(BooleanSupplier condition) {
		// Checks up to 200 times, 50 ms apart, about 10 s in all; the real sleep lets background
		// threads finish, while idling delivers their results to the main looper.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Launcher.idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// One final check after the loop, so a timeout fails with its message.
		assertTrue("timed out", condition.getAsBoolean());
	}

	private static Activity open(Activity from) {
		// Follows the activity the given one has just started and brings it to the resumed state.
		return Launcher.start(Launcher.next(from));
	}

	/** Hands the finished child's result (if it was started for one) back to the activity that started it, which resumes. */
	private static void back(Activity from, Activity child) {
		// The child must have called finish, such as after a save or cancel.
		assertTrue(child.isFinishing());
		if (shadowOf(from).getNextStartedActivityForResult() != null)
			shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// Resuming the parent by hand runs its onResume, as when the child closes on a device, so
		// screens that reload there show the change.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(from);
		Launcher.idle();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Long-presses the row and picks the context menu item. */
	private static void contextItem(Activity a, String rowText, int title) {
		// A long press opens the context menu as an AlertDialog list, whose row is then picked by
		// its title text.
		row(a, rowText).performLongClick();
		Launcher.idle();
		clickRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), a.getString(title));
		Launcher.idle();
	}

	private static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launcher.idle();
	}

	/** The row of the activity's list that shows the text. */
	private static View row(Activity a, String text) {
		// Looks for the row in the activity's own platform list.
		return row(list(a), text);
	}

	private static View row(View view, String text) {
		// Idles first so that the rows reflect pending adapter changes.
		Launcher.idle();
		ListView lv = (ListView) view;
		// Only the child views that currently exist are searched, so a row scrolled out of view is
		// not found; the first matching row wins.
		for (int i = 0; i < lv.getChildCount(); i++)
			if (Launcher.texts(lv.getChildAt(i)).contains(text))
				return lv.getChildAt(i);
		throw new AssertionError("no row " + text + " in " + Launcher.texts(lv));
	}

	/** Taps the shown row with the text. */
	private static void tap(View view, String text) {
		ListView lv = (ListView) view;
		// The row's position comes from its view, so the click carries the same position and id
		// that a real tap on that row would.
		int pos = lv.getPositionForView(row(lv, text));
		lv.performItemClick(row(lv, text), pos, lv.getItemIdAtPosition(pos));
		Launcher.idle();
	}

	/** Taps the list row that shows the text. */
	private static void clickRow(View view, String text) {
		ListView lv = (ListView) view;
		Launcher.idle();
		// Walks the adapter rather than the child views, so rows without a view can still be
		// picked.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			// Preference rows are matched by their title and any other item by its string form.
			String s = item instanceof Preference ? String.valueOf(((Preference) item).getTitle()) : String.valueOf(item);
			if (s.equals(text)) {
				// A fresh row view from the adapter stands in for the clicked one, since the row
				// may have no view yet.
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}
}
