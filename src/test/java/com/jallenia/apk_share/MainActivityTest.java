/*
 * Robolectric tests that install fake packages into the shadow PackageManager, start MainActivity
 * and drive its rows through the view tree. They cover listing with sizes, search, copying an APK
 * into /sdcard/AppBackup by extract or share, the interstitial, and failure toasts. Every test
 * installs before calling start, because the activity reads packages only once, in onCreate.
 */
package com.jallenia.apk_share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MainActivity activity;
	private ListView list;

	/**
	 * Writes size random bytes, seeded by size so the content is repeatable, as the fake APK. It
	 * then registers a package named "test." plus the lowercased name whose sourceDir points at
	 * that file.
	 */
	private File install(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		File apk = folder.newFile(name + ".src");
		Files.write(apk.toPath(), bytes);
		// Removes any backup left by an earlier run, so a later byte comparison proves a fresh
		// copy was made.
		new File("/sdcard/AppBackup", name + ".apk").delete();
		PackageInfo info = new PackageInfo();
		info.packageName = "test." + name.toLowerCase();
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.nonLocalizedLabel = name;
		info.applicationInfo.sourceDir = apk.getPath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return apk;
	}

	private void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = (ListView) activity.findViewById(R.id.list);
	}

	/**
	 * Looks only at rows already laid out as children, so the app must be visible on screen; it
	 * throws when no row has that label.
	 */
	private View row(String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i), R.id.appname).equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Polls up to 500 times at 10 ms each, about 5 s, while idling the main looper. This lets work
	 * posted from the copy, such as dismissing the progress dialog, actually run.
	 */
	private static void awaitCopy() throws InterruptedException {
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void listsInstalledApps() throws Exception {
		// 3 * 512 * 1024 = 1,572,864 bytes, which is exactly 1.5 MB and is expected as "1.5 MB".
		// Beta's 2500 bytes are about 2.44 KB and are expected as "2 Kb".
		install("Alpha", 3 * 512 * 1024);
		install("Beta", 2500);
		start();

		View alpha = row("Alpha");
		assertEquals("test.alpha", text(alpha, R.id.packagename));
		assertEquals("1.5 MB", text(alpha, R.id.size));
		assertNotNull(((ImageView) alpha.findViewById(R.id.imageitem)).getDrawable());
		assertEquals("2 Kb", text(row("Beta"), R.id.size));
		assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
	}

	@Test
	public void searchNarrowsByPrefixWhateverTheCase() throws Exception {
		install("Alpha", 10);
		install("alps", 10);
		install("Beta", 10);
		start();
		// The unfiltered count is captured rather than assumed to be 3, so the empty-query check
		// holds however many packages the environment already holds.
		int all = list.getCount();
		EditText search = (EditText) activity.findViewById(R.id.search);

		// "AL" must match both "Alpha" and "alps" but not "Beta", which shows a case-insensitive
		// prefix match on the label.
		search.setText("AL");
		assertEquals(2, list.getCount());
		search.setText("x");
		assertEquals(0, list.getCount());
		search.setText("");
		assertEquals(all, list.getCount());
	}

	@Test
	public void extractBacksUpTheApkAndOffersTheFileManager() throws Exception {
		File apk = install("Alpha", 100000);
		start();

		row("Alpha").findViewById(R.id.extract).performClick();
		// The snackbar is posted, so the looper is idled before its text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("File's saving to MyFile / Device Storage / AppBackup",
				text(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
		awaitCopy();
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File("/sdcard/AppBackup/Alpha.apk").toPath()));

		TextView action = (TextView) activity.findViewById(android.support.design.R.id.snackbar_action);
		assertEquals("Open Location", action.getText().toString());
		// Robolectric resolves no file manager activity, so the action is expected to fall back to
		// a toast.
		action.performClick();
		assertEquals("Cannot find File Manager in this phone automatic !", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheBackupThroughAChooser() throws Exception {
		File apk = install("Beta", 5000);
		start();

		row("Beta").findViewById(R.id.share).performClick();
		awaitCopy();
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File("/sdcard/AppBackup/Beta.apk").toPath()));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send  ...", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The real send intent travels inside the chooser as EXTRA_INTENT, and it must point at
		// the backup copy, not the source APK.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/zip", send.getType());
		assertEquals(Uri.fromFile(new File("/sdcard/AppBackup/Beta.apk")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void interstitialShowsOnTheFirstClickOnly() throws Exception {
		install("Alpha", 10);
		install("Beta", 10);
		start();

		// With the stub, the first click that shows the ad clears loaded. After a manual reload, a
		// second click must leave it loaded, so only the first click shows an ad.
		row("Alpha").findViewById(R.id.extract).performClick();
		awaitCopy();
		assertFalse(MainActivity.mInterstitial.isLoaded());
		MainActivity.mInterstitial.loadAd(new AdRequest.Builder().build());
		row("Beta").findViewById(R.id.share).performClick();
		awaitCopy();
		assertTrue(MainActivity.mInterstitial.isLoaded());
	}

	@Test
	public void unreadableApkIsReportedAndNotShared() throws Exception {
		// Deleting the source makes every copy fail. Both buttons must then toast the error, and
		// no started intent may be a chooser.
		install("Gamma", 10).delete();
		start();

		row("Gamma").findViewById(R.id.extract).performClick();
		awaitCopy();
		assertEquals("Cannot save the APK to AppBackup !", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		row("Gamma").findViewById(R.id.share).performClick();
		awaitCopy();
		assertEquals("Cannot save the APK to AppBackup !", ShadowToast.getTextOfLatestToast());
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
			assertFalse(Intent.ACTION_CHOOSER.equals(started.getAction()));
		}
	}
}
