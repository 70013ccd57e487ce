/*
 * Fills list rows with an installed app's name, icon, size and package name, and lets the user
 * copy that app's APK into a backup folder, or copy it and then pass it to a share chooser. Each
 * button click shows a progress dialog and starts a worker thread that calls Dobackup. Dobackup
 * posts progress through progressBarHandler, and a final posted task closes the dialog and either
 * reports a failure or starts sharing. The dialog, progressBarStatus and the check flag are fields
 * shared by every row, and each click replaces the dialog held in the field. filter rebuilds the
 * shown list from a full copy taken in the constructor.
 */
package com.jallenia.apk_share;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class ListgetAPKAdapter extends ArrayAdapter<GetAPK> {

	private ProgressDialog progressBar;
	/**
	 * Percentage written by the copy thread and read by the tasks it posts; it is reset to 0
	 * before each copy.
	 */
	private int progressBarStatus = 0;
	/**
	 * Created with the looper of the thread that builds the adapter; the worker threads send every
	 * dialog update through it.
	 */
	private Handler progressBarHandler = new Handler();
	/**
	 * Starts true and becomes false the first time either button shows an interstitial, so this
	 * adapter shows at most one ad.
	 */
	private boolean check = true;
	private Activity context;
	private int layoutID;

	/**
	 * Unfiltered list that only filter reads; it is filled in the constructor and not changed
	 * afterwards.
	 */
	private ArrayList<GetAPK> arraylist;


	/**
	 * The same list object given to the superclass, so filter edits it in place and
	 * notifyDataSetChanged redraws from it.
	 */
	public ArrayList<GetAPK> myArray;
	/**
	 * Taken from MainActivity when a row is first inflated, and the click handlers call isLoaded
	 * on it.
	 */
	InterstitialAd mInterstitial ;

	public ListgetAPKAdapter(Activity context, int layoutid, ArrayList<GetAPK> objArray) {
		super(context, layoutid, objArray);
		this.context = context ;
		this.layoutID = layoutid;
		myArray = objArray;

		// A separate list, so clearing myArray in filter still leaves the full set available.
		this.arraylist = new ArrayList<GetAPK>();
		this.arraylist.addAll(objArray);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean hasPermission;
		// Checked on every getView call, so while the write permission is missing each row draw
		// asks for it again.
		if (ContextCompat.checkSelfPermission(context,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			hasPermission = true;
		}else{
			hasPermission = false;
		}

		if (!hasPermission)
		{
			ActivityCompat.requestPermissions(context,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					112);

		}
		ViewHolder holder;
		// A new row is inflated and its child views are looked up once and cached in a ViewHolder
		// tag, so recycled rows skip findViewById.
		if (convertView == null) {
			LayoutInflater mInflater = context.getLayoutInflater();
			convertView = mInflater.inflate(layoutID, null);

			holder = new ViewHolder();
			holder.appname = convertView.findViewById(R.id.appname);
			holder.icon = convertView.findViewById(R.id.imageitem);
			holder.size = convertView.findViewById(R.id.size);
			holder.pkname = convertView.findViewById(R.id.packagename);
			holder.extract = convertView.findViewById(R.id.extract);
			holder.share = convertView.findViewById(R.id.share);
			mInterstitial =MainActivity.mInterstitial;



			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		// Position indexes the current, possibly filtered list, not the full copy.
		final GetAPK myObject = myArray.get(position);

		holder.appname.setText(myObject.getName());
		holder.icon.setImageDrawable(myObject.getIcon());


		long sizes = myObject.getSize();
		// Sizes of 1 MB and above are shown in MB with one decimal digit
		if(sizes >= (1024*1024)){
			// Integer division happens before the float conversion, so the tenths digit is truncated.
			// For example, 1,572,864 bytes gives 15,728,640 / 1,048,576 = 15, shown as "1.5 MB".
			float sizeInTenths=(sizes*10)/(1024*1024);
			int megabytes=(int) (sizeInTenths/10);
			int tenths=(int) (sizeInTenths%10);
			holder.size.setText(megabytes+"."+tenths+" MB");
		}else{
			// Below 1 MB the size is shown in whole kilobytes, truncated, e.g. 1,500 bytes shows
			// as 1 Kb.
			sizes /= 1024;
			holder.size.setText(sizes+" Kb");
		}
		holder.pkname.setText(myObject.getPackagename());


		// Final copy so the click listener can anchor its Snackbar to this row.
		final View finalConvertView = convertView;

		// Loading animations
		final Animation animAlpha = AnimationUtils.loadAnimation(context, R.anim.anim_alpha);

		Typeface custom_font = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "Roboto-Thin.ttf");

		holder.appname.setTypeface(custom_font);
		holder.pkname.setTypeface(custom_font);

		holder.extract.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{

				// Shows the ad only if one is loaded and this adapter has not shown one yet.
				if (check && mInterstitial.isLoaded()) {
					mInterstitial.show();
					check = false;
				}

				v.startAnimation(animAlpha);

				// The dialog cannot be cancelled and runs from 0 to 100, the same range as the
				// percentage Dobackup computes.
				progressBar = new ProgressDialog(ListgetAPKAdapter.this.getContext());
				progressBar.setCancelable(false);
				progressBar.setMessage("FileLoading ...");
				progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressBar.setProgress(0);
				progressBar.setMax(100);
				progressBar.show();
				progressBarStatus = 0;
				new Thread(new Runnable() {
					public void run() {
						String appname = myObject.getName();
						File apkfile = new File(myObject.getFile().toString());

						long totalLeng=0;
						String filepath = "/sdcard/AppBackup";
						File f = new File(filepath);
						final boolean saved;

						// If the folder is absent it is created first; either way the same
						// Dobackup call does the copy, and its result decides the message.
						if(f.exists() && f.isDirectory())
						{
							saved = Dobackup(f,appname,totalLeng,apkfile);
						}else{
							f.mkdirs();
							saved = Dobackup(f,appname,totalLeng,apkfile);
						}
						// This runs even when the copy failed, because Dobackup catches every
						// exception itself and returns false.
						progressBarHandler.post(new Runnable() {
							public void run() {
								progressBar.setProgress(progressBarStatus);
								progressBar.dismiss();
								if (!saved) {
									Toast.makeText(context, "Cannot save the APK to AppBackup !" , Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}).start();
				// Shown as soon as the thread starts, so it appears before the copy ends; its
				// action launches a fixed file manager package if one is installed, or else shows
				// a toast.
				Snackbar.make(finalConvertView, "File's saving to MyFile / Device Storage / AppBackup", Snackbar.LENGTH_LONG)
						.setAction("Open Location", new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent i = context.getPackageManager().getLaunchIntentForPackage("com.sec.android.app.myfiles");
								if (i!=null){
									context.startActivity(i);
								}else{
									Toast.makeText(context, "Cannot find File Manager in this phone automatic !" , Toast.LENGTH_SHORT).show();
								}

							}
						}).show();
			}
		});

		// Runs the same copy steps as extract, but its final UI task also opens a share chooser.
		holder.share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (check && mInterstitial.isLoaded()) {
					mInterstitial.show();
					check = false;
				}

				progressBar = new ProgressDialog(ListgetAPKAdapter.this.getContext());
				progressBar.setCancelable(false);
				progressBar.setMessage("FileLoading ...");
				progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressBar.setProgress(0);
				progressBar.setMax(100);
				progressBar.show();
				progressBarStatus = 0;
				new Thread(new Runnable() {
					public void run() {
						final String appname = myObject.getName();
						File apkfile = new File(myObject.getFile().toString());

						long totalLeng=0;
						String filepath = "/sdcard/AppBackup";
						File f = new File(filepath);
						final boolean saved;

						if(f.exists() && f.isDirectory())
						{
							saved = Dobackup(f,appname,totalLeng,apkfile);
						}else{
							f.mkdirs();
							saved = Dobackup(f,appname,totalLeng,apkfile);
						}
						// Sharing starts only after Dobackup returns, and only if it saved the file.
						// The URI is built from the same folder and app name Dobackup used.
						progressBarHandler.post(new Runnable() {
							public void run() {
								progressBar.setProgress(progressBarStatus);
								progressBar.dismiss();
								if (!saved) {
									Toast.makeText(context, "Cannot save the APK to AppBackup !" , Toast.LENGTH_SHORT).show();
									return;
								}


								// Sends a file URI of the new copy, typed as application/zip,
								// through a chooser.
								Intent share = new Intent(Intent.ACTION_SEND);
								share.setType("application/zip");
								share.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(f,appname+".apk")));
								context.startActivity(Intent.createChooser(share, "Send  ..."));
							}
						});
					}
				}).start();
			}
		});
		return convertView;
	}

	/**
	 * Keeps names that start with the text, ignoring case under the default locale, and empty text
	 * restores the full list; e.g. "ca" keeps "Camera" and "Calendar" but not "Notes".
	 */
	public void filter(String charText) {
		charText = charText.toLowerCase(Locale.getDefault());
		myArray.clear();
		if (charText.length() == 0) {
			myArray.addAll(this.arraylist);
		} else {
			for (GetAPK wp : this.arraylist) {
				if (wp.getName().toLowerCase(Locale.getDefault()).startsWith(charText)) {
					myArray.add(wp);
				}
			}
		}
		notifyDataSetChanged();
	}

	/** Copies apkfile to f/appname.apk and returns whether the whole copy was saved. */
	public boolean Dobackup(File f, String appname, long totalLeng, File apkfile) {
		InputStream fis = null;
		OutputStream fos = null;
		try
		{
			File outputFile = new File(f,appname+".apk");
			// An existing file is left in place, and FileOutputStream then truncates it, so a
			// repeated backup overwrites the earlier copy.
			outputFile.createNewFile();

			fis = new FileInputStream(apkfile);
			// available() serves as the total size, and each chunk adds its share of it; e.g. a 64
			// KB file read in two 32 KB chunks gives 50 and then 100.
			long length = fis.available();
			fos = new FileOutputStream(outputFile);
			byte[] buffer = new byte[1024 * 32];
			int bytesRead = 0;
			float progress=0;
			// The loop ends when read returns -1 at the end of the stream.
			while ((bytesRead = fis.read(buffer)) > 0) {
				fos.write(buffer, 0, bytesRead);
				progress+=(float)(bytesRead*100)/length;
				progressBarStatus = (int)(progress);

				// Each posted update reads the shared field when it runs, so it can show a later
				// value than the one just computed.
				progressBarHandler.post(new Runnable() {
					public void run() {
						progressBar.setProgress(progressBarStatus);

					}
				});
			}
			// The streams are closed inside the try, so an error on closing is reported as false.
			fis.close();
			fos.close();
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}finally{
			// Closing again after a successful close does nothing.
			try { if (fis != null) fis.close(); } catch (Exception ex) { }
			try { if (fos != null) fos.close(); } catch (Exception ex) { }
		}
	}

	/**
	 * Caches the child views of one inflated row and is stored as that row's tag.
	 */
	static class ViewHolder{
		TextView appname;
		ImageView icon;
		TextView size;
		TextView pkname;
		Button extract;
		Button share;
	}
}
