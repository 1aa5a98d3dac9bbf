/*
 * Drives the app's server jobs end to end under Robolectric against a StandInServer that is
 * started before and stopped after each test, with a fresh temporary catalogue directory and one
 * account. One test pushes a diary to the server, wipes the local database and preferences, pulls
 * the diary back and compares the day totals. The others check the account test on the settings'
 * sync screen and import a two-part product catalogue through a settings checkbox. Each action
 * that runs a background job is followed by toastAfter, which polls for the next toast instead of
 * waiting a fixed time.
 */
package org.brivozo.caltr_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Date;

import org.brivozo.caltr_lite.models.Day;
import org.brivozo.caltr_lite.models.Product;
import org.brivozo.standin.StandInServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The server jobs (F1-F3) against the stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	/**
	 * Directory the server is given for catalogue files; catalogueCheckboxImportsProducts writes
	 * its CSV parts here before clicking.
	 */
	private File catalogues;
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		// A new temporary directory per test, so catalogue files written by one test are not seen
		// by another.
		catalogues = Files.createTempDirectory("catalogues").toFile();
		// Port 0 leaves the port choice to the server; account() and the settings test read it
		// back through server.port().
		server = new StandInServer(0, catalogues);
		// the phone trusts the server's certificate
		System.setProperty("javax.net.ssl.trustStore", StandInServer.keyStore().getPath());
		// The password must be the one for the key store returned by keyStore(); both are JVM-wide
		// system properties, so they stay set for later tests in the same process.
		System.setProperty("javax.net.ssl.trustStorePassword", new String(StandInServer.PASSWORD));
		// The one account every test logs in with; account() pairs it with either the right
		// password or a wrong one.
		server.addAccount("anna", "secret");
	}

	@After
	public void stopServer() {
		// Pairs with startServer, since each test gets its own server.
		server.stop();
	}

	@Test
	public void syncStoresTheDiaryAndAFreshInstallBringsItBack() throws Exception {
		Main main = Launcher.launch();
		CaltrApp app = (CaltrApp) main.getApplication();
		// The account is written before the first sync so that the sync goes to this server with
		// the right password.
		account(main, "secret");
		// the diary: two items today, one of them removed as the day screen does, and one yesterday
		eat(app, Day.getOrCreateByDate(app, new Date()), "Омлет", 154, 200);
		eat(app, Day.getOrCreateByDate(app, new Date()), "Торт", 400, 120);
		// removeFromList is private in Main, so it is reached by reflection to remove an item the
		// same way the day screen does.
		Method remove = Main.class.getDeclaredMethod("removeFromList", long.class);
		remove.setAccessible(true);
		// max(_id) picks the most recently inserted eaten row, which is today's second item.
		remove.invoke(main, DatabaseUtils.longForQuery(app.getDb(), "select max(_id) from EATEN_LIST", null));
		// 86400000 ms is one day, so this item lands in yesterday's day row.
		eat(app, Day.getOrCreateByDate(app, new Date(System.currentTimeMillis() - 86400000L)), "Борщ", 49, 350);
		// Captured before the sync; days() itself asserts exactly two days with calories, today
		// with one item left and yesterday.
		String days = days(app);
		// The first sync opens a direction dialog; cstd_from_mobile sends the phone's diary to the
		// server.
		assertEquals(main.getString(R.string.sync_success_msg), firstSync(main, R.id.cstd_from_mobile));

		// a fresh install on another phone brings the server's copy
		app.getDb().close();
		// Closing the database before deleting its file, then clearing the preferences, leaves
		// nothing local, so the next launch starts empty and asks for the first-sync direction
		// again.
		main.getDatabasePath("PrimaryDB.sqlite").delete();
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		main = Launcher.launch();
		account(main, "secret");
		// cstd_from_web takes the server's copy; the totals must then equal those recorded before
		// the wipe.
		assertEquals(main.getString(R.string.sync_success_msg), firstSync(main, R.id.cstd_from_web));
		assertEquals(days, days(app));

		// later syncs are usual ones: the days keep their totals
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow connectivity manager is made to report a connected Wi-Fi network for the
		// syncs that follow.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// main is reassigned above, so the lambdas need this final copy.
		final Main phone = main;
		// With the first sync done, the same menu entry now syncs straight away without the
		// direction dialog.
		assertEquals(main.getString(R.string.sync_success_msg), toastAfter(() -> menu(phone, R.string.sync_preference_screen)));
		assertEquals(days, days(app));
		assertEquals(0, DatabaseUtils.longForQuery(app.getDb(), "select FIRST_SYNC from PREFERENCES", null)); // pushed from the setting
		// With only the stored password changed, the same sync now ends in the login error toast.
		account(main, "wrong");
		assertEquals(main.getString(R.string.login_failed_error), toastAfter(() -> menu(phone, R.string.sync_preference_screen)));
	}

	@Test
	public void testAccountFromSettings() throws Exception {
		Main main = Launcher.launch();
		menu(main, R.string.settings_title);
		final SettingsActivity settings = (SettingsActivity) Launcher.start(Launcher.next(main));
		click(settings.getListView(), "sync_preference_screen");
		// The sync screen opens as a dialog with its own preference list, so the typing and the
		// test click go to that list, not the settings list.
		final ListView sync = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		type(settings, sync, "server", "127.0.0.1:" + server.port());
		type(settings, sync, "login", "anna");
		// A mistyped password is tried first, then the right one, so the test button must use the
		// password as it is stored at each click.
		type(settings, sync, "password", "secert");
		assertEquals(main.getString(R.string.login_failed_error), toastAfter(() -> click(sync, "test")));
		type(settings, sync, "password", "secret");
		assertEquals(main.getString(R.string.testing_account_success), toastAfter(() -> click(sync, "test")));
	}

	@Test
	public void catalogueCheckboxImportsProducts() throws Exception {
		String header = "NAME;MANUFACTURER;CALLORIES;PROTEIN;FAT;CARBOHYDRATES;BARCODE;NETTO;TAGS;UUID;measures\n";
		File part1 = new File(catalogues, "primDB.csv");
		// An empty primDB.csv is served first, and the checkbox must report a connection error for
		// it.
		Files.write(part1.toPath(), new byte[0]);
		Main main = Launcher.launch();
		account(main, "secret");
		menu(main, R.string.settings_title);
		final SettingsActivity settings = (SettingsActivity) Launcher.start(Launcher.next(main));
		// an empty catalogue is refused
		assertEquals("Ошибка соединения с сервером", toastAfter(() -> click(settings.getListView(), "primary_database")));
		// a catalogue in two parts: the first answer says there is more
		Files.write(part1.toPath(), (header + "Киноа;Поле;368,5;14,1;6;64,2;4600000000011;500;крупа;cat-1;11,\n").getBytes("UTF-8"));
		// A second file, primDB.2.csv, holds the second part; the values use decimal commas, and
		// its barcode and netto fields are empty.
		Files.write(new File(catalogues, "primDB.2.csv").toPath(), (header + "Кинза;Огород;23;2,1;0,5;3,7;;;зелень;cat-2;\n").getBytes("UTF-8"));
		assertEquals("Обновление произведено успешно", toastAfter(() -> click(settings.getListView(), "primary_database")));
		// No users catalogue is written, so that checkbox must report that no update was found.
		assertEquals("Обновление не найдено", toastAfter(() -> click(settings.getListView(), "users_database")));

		// Opens the add-item screen; the search line is then given a lower-case prefix shared by
		// both imported products.
		main.goToEatProduct(1);
		AddItemActivity add = (AddItemActivity) Launcher.start(Launcher.next(main));
		((EditText) add.findViewById(R.id.aia_srchLine)).setText("кин");
		// Search results load in the background, so this polls up to 200 times every 50 ms (10 s)
		// until the second part's product appears.
		for (int i = 0; i < 200 && !Launcher.texts(add.findViewById(android.R.id.list)).contains("Кинза"); i++) {
			Launcher.idle();
			Thread.sleep(50);
		}
		assertTrue(Launcher.texts(add.findViewById(android.R.id.list)).containsAll(java.util.Arrays.asList("Киноа", "Кинза")));
	}

	/** The account as typed in the settings' sync screen. */
	private void account(Context ctx, String password) {
		// commit writes synchronously, so the values are in place before the next sync reads them.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("server", "127.0.0.1:" + server.port())
				.putString("login", "anna").putString("password", password).commit();
	}

	/**
	 * Protein, fat and carbohydrates are derived from the calories; for example, 154 kcal gives
	 * 7.7, about 5.13 and 15.4. The given grams are eaten into meal 1 of the day with no time.
	 */
	private static void eat(CaltrApp app, long dayId, String name, float kcal, float grams) {
		Product p = new Product(app);
		p.name = name;
		p.name_low = name.toLowerCase();
		p.manufacturer = p.manufacturer_low = "дом";
		p.calories = kcal;
		p.protein = kcal / 20;
		p.fat = kcal / 30;
		p.carbohydrates = kcal / 10;
		p.mealId = 1;
		p.eat(dayId, grams, null);
	}

	/** Each day's date and totals. */
	private static String days(CaltrApp app) {
		// Only days with calories are listed, so empty day rows do not count; ordering by DATE
		// makes the string comparable between installs.
		Cursor c = app.getDb().rawQuery("select DATE, CALLORIES, PROTEIN, FAT, CARBOHYDRATES from DAYS_LIST where CALLORIES > 0 order by DATE", null);
		StringBuilder out = new StringBuilder();
		while (c.moveToNext())
			out.append(c.getString(0)).append(' ').append(c.getFloat(1)).append(' ').append(c.getFloat(2)).append(' ')
					.append(c.getFloat(3)).append(' ').append(c.getFloat(4)).append('\n');
		c.close();
		// Every caller here expects exactly two days, so a lost or duplicated day fails at this
		// point.
		assertTrue(out.toString(), out.toString().split("\n").length == 2);
		return out.toString();
	}

	/** The left menu's Sync entry while the first sync is pending: chooses the direction and confirms. */
	private static String firstSync(final Main main, final int direction) throws InterruptedException {
		// The whole dialog flow runs inside toastAfter, so the toast counted is the one shown
		// after OK.
		return toastAfter(() -> {
			menu(main, R.string.sync_preference_screen);
			// The direction dialog is found by its fragment tag once the menu click has opened it;
			// the chosen direction is clicked, then OK.
			DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("sync");
			dialog.getView().findViewById(direction).performClick();
			dialog.getView().findViewById(R.id.dcst_ok).performClick();
		});
	}

	/** Clicks the left menu's entry. */
	private static void menu(Main main, int title) {
		ListView menu = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
		// Every entry whose text equals the title is clicked; afterwards idle() runs the posted
		// work.
		for (int i = 0; i < menu.getCount(); i++)
			if (main.getString(title).equals(menu.getItemAtPosition(i)))
				menu.performItemClick(null, i, i);
		Launcher.idle();
	}

	/** Clicks the preference with the key in a settings list. */
	private static void click(ListView list, String key) {
		// Rows that are not Preference objects are skipped; the key is compared only for the rows
		// that are.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof Preference && key.equals(((Preference) list.getItemAtPosition(i)).getKey()))
				list.performItemClick(null, i, i);
		Launcher.idle();
	}

	/** Types the text into the preference's dialog and confirms it. */
	private static void type(SettingsActivity settings, ListView list, String key, String text) {
		// The click opens the preference's edit dialog; the text goes into the preference's
		// EditText, and the newest dialog's positive button stores it.
		click(list, key);
		((EditTextPreference) settings.findPreference(key)).getEditText().setText(text);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.idle();
	}

	/** Runs the action and waits (up to 20 s) for the next toast. */
	private static String toastAfter(Runnable action) throws InterruptedException {
		// Counting toasts before the action lets the loop tell a new toast from older ones. It
		// polls up to 400 times every 50 ms, running the main looper in between. If no new toast
		// arrives, it returns the latest older text, so the caller's assertion fails.
		int shown = ShadowToast.shownToastCount();
		action.run();
		for (int i = 0; i < 400 && ShadowToast.shownToastCount() == shown; i++) {
			Launcher.idle();
			Thread.sleep(50);
		}
		return ShadowToast.getTextOfLatestToast();
	}
}
