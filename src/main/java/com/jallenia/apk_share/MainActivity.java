/*
 * Builds the main screen. It loads an interstitial into a static field, reads every installed
 * application from PackageManager into GetAPK records, and hands them to ListgetAPKAdapter for the
 * list view. It then re-filters that adapter on every edit of the search box. Packages are read
 * only here in onCreate, so apps installed later appear only after the activity is recreated.
 */
package com.jallenia.apk_share;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends Activity {

	public static InterstitialAd mInterstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The field is static, so the tests and other classes reach the one instance without
		// holding the activity. Each onCreate replaces it with a freshly loaded ad.
		mInterstitial = new InterstitialAd(this);
		mInterstitial.loadAd(new AdRequest.Builder().build());

		PackageManager pm = getPackageManager();
		ArrayList<GetAPK> apps = new ArrayList<GetAPK>();
		for (ApplicationInfo info : pm.getInstalledApplications(0)) {
			File apk = new File(info.sourceDir);
			// File.length() gives 0 when sourceDir can't be read, so an app whose APK is missing
			// still gets a row, and the Gamma test relies on that row.
			apps.add(new GetAPK(info.loadLabel(pm).toString(), info.loadIcon(pm), apk.length(), info.packageName, apk));
		}
		final ListgetAPKAdapter adapter = new ListgetAPKAdapter(this, R.layout.item_apk, apps);
		((ListView) findViewById(R.id.list)).setAdapter(adapter);

		((EditText) findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The whole current query is passed after every edit. Clearing the box passes "",
				// which the tests expect to restore every app.
				adapter.filter(s.toString());
			}
		});
	}
}
