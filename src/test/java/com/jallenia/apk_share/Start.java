/*
 * Runs MainActivity under Robolectric and prints one line per list entry with label, package name
 * and formatted size, separated by " | ". It asserts nothing and only shows what the adapter would
 * display.
 */
package com.jallenia.apk_share;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts MainActivity in Robolectric, the app's host here, and prints each row of its list. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		ListView list = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			// Calling getView with a null convertView inflates every row, including ones off
			// screen. This reaches entries that MainActivityTest.row could not find among laid-out
			// children.
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(text(row, R.id.appname) + " | " + text(row, R.id.packagename) + " | " + text(row, R.id.size));
		}
	}

	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}
}
