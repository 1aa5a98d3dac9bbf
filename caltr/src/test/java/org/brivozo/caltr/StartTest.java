/*
 * Checks that launching the app opens on today's date and shows the four default meal names on
 * screen.
 */
package org.brivozo.caltr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherLeadsToTodayWithDefaultMeals() {
		Main main = Launcher.launch();
		// The title must match today's date formatted as "dd MMMM yyyy" in the default locale.
		assertEquals(new SimpleDateFormat("dd MMMM yyyy").format(new Date()), main.getSupportActionBar().getTitle());
		List<String> texts = Launcher.texts(main.getWindow().getDecorView());
		int[] meals = { R.string.default_meal_1, R.string.default_meal_2, R.string.default_meal_3, R.string.default_meal_4 };
		// The failure message lists every text found.
		for (int meal : meals)
			assertTrue(texts.toString(), texts.contains(main.getString(meal)));
	}
}
