/*
 * Checks that misses recorded through Processes.incrimentMisses are summed per key in the helper's
 * totals, one row for each key missed.
 */
package com.CymeRix.DB;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.CymeRix.Things.Processes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SQLiteHelperTest {
	/** The heat map's totals: each miss a lesson records adds one to its key's total. */
	@Test
	public void missesAddUpPerKey() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Processes.incrimentMisses(activity, 40);
		Processes.incrimentMisses(activity, 40);
		Processes.incrimentMisses(activity, 52);
		// Three misses on two keys must give two rows, key 40 with 2 and key 52 with 1, and the
		// test expects them in that order.
		List<Key> totals = SQLiteHelper.getInstance(activity).getTotals();
		assertEquals(2, totals.size());
		assertEquals(40, totals.get(0).getKeyNum());
		assertEquals(2, totals.get(0).getMisses());
		assertEquals(52, totals.get(1).getKeyNum());
		assertEquals(1, totals.get(1).getMisses());
	}
}
