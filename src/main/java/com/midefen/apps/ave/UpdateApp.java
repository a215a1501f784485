/*
 * Checks a server for newer versions of a semicolon-separated list of files, which are databases
 * or the app package, and downloads them unless only querying. doInBackground compares each remote
 * file date with the local last-modified time read by getfiledata, and calls retrieve when the
 * remote copy is newer. retrieve downloads the file, checks its SHA1 against a fetched checksum
 * list, and then either launches the package installer or swaps the file into ORNITO_DIR. The
 * fields haynew, NetworkError, Sha1Error and errorwithfile carry results to onPostExecute, which
 * writes a summary to the preference named by pref.
 */
package com.midefen.apps.ave;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.midefen.apps.xvf.MyAsyncTask;
import com.midefen.apps.xvf.SearchOut;

import java.io.File;

public class UpdateApp extends MyAsyncTask {

    private long errorwithfile;
	/**
	 * Server base for package files and for the checksum list ave.date.apk.
	 */
	final String apks = AveActivity.FLFO + "../apks";
    boolean haynew = false;
	private long file_date;
    private String msg = "";
    private final String pref;
    private boolean NetworkError = false, Sha1Error = false;
	private final Boolean queryonly;  // true: only query whether there are updates available
	String filenames;
	/**
	 * Local checksum list: fetched at most once per download run and deleted in onPostExecute, so
	 * the next run fetches a fresh copy.
	 */
	private final File sha1file;
    private final SearchOut SearchOut = new SearchOut();
    private final Resources res;

    //
    // Constructor
    //
    UpdateApp(Activity act, String p, Boolean query, String names) {

        super(act);
        pref = p;
		queryonly = query;
		filenames = names;
		res = act.getResources();
		sha1file = new File(AveActivity.DOWNS, "ave.date.apk");
		// With a preference key, the preference is set with false; in download mode its summary is
		// the upd text for prefu and dnd otherwise, and in query mode it is null.
		if (pref != null) {
			String sum = null;
			if (!queryonly)  sum = gs(pref.equals("prefu")?R.string.upd:R.string.dnd);
			AvePreferences.setPref(false, sum, pref);
		}
    }

    // a shortcut
    private String gs(Integer i) {
        return res.getString(i);
    }


	// get file data.
	// Could be a file in ORNITO_DIR or the APK running (only for updating AVE)
	private void getfiledata(String name) {
		File file;

		try {
			// For a package, the date compared is that of the running app's installed source file,
			// not a file in ORNITO_DIR.
			if (name.endsWith("apk")) {
				ApplicationInfo apin;
				// The flags overload of getApplicationInfo is used only above S_V2.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
					apin = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0);
				} else {
					apin = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
											PackageManager.ApplicationInfoFlags.of(0));
				}
				file=new File(apin.sourceDir);
			} else {
				file=new File(AveActivity.ORNITO_DIR, name);
			}
			file_date = file.lastModified();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}


	// Download new version of a file to directory dir
    private void retrieve(String url, File dir) {

		File outputFile;
        // Keeps the text after the last slash, so "a/b/aves.db" gives "aves.db".
        String name = url.replaceAll(".*/","");
		//
		// We do not copy APKs to ORNITO_DIR
		//
        if (name.endsWith(".apk"))  dir = SearchOut.cleanCacheDir(activity);
		if (dir != null)  dir.mkdirs();

		outputFile = new File(dir, name);
		if (outputFile.exists())  outputFile.delete();

        // check whether file exists in server
        if (!Downloads.getfile(url, outputFile, 100)) {
            msg = gs(R.string.nofile);
			return;
        }

		String sha1rem = SearchOut.firstgrep(name, sha1file);
		String sha1new = Downloads.sha1(outputFile);

		// Verification is skipped when either hash is null; otherwise the stored entry must begin
		// with the computed hash, and a mismatch deletes the download.
		if (sha1rem != null && sha1new != null && !sha1rem.startsWith(sha1new)) {
			Sha1Error = true;
			msg = res.getString(R.string.wrongsha1, name);
			publishProgress();  // show msg
			outputFile.delete();
			return;
		}

        if (name.endsWith(".apk")) {

			if (outputFile.exists()) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setDataAndType(SearchOut.getUriFromFile(activity, activity.getPackageName(), outputFile), "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    SearchOut.appendtofile(activity, new File(AveActivity.ORNITO_DIR,"logcat.txt"), false, e.getMessage()+"\n\n"+ Log.getStackTraceString(e), null, null);
                    e.printStackTrace();
                }
            } else {
                msg = "Where is the installer file\n" + outputFile.getAbsolutePath() + "?";
            }
        } else {
			//
			// Rename file name to name and name to old.name.
			//
			if (dir == AveActivity.DOWNS) {
				File dst    = new File(AveActivity.ORNITO_DIR, name);
				File dstold = new File(AveActivity.ORNITO_DIR, "old." + name);
				if (dst.exists()) {
					if (dstold.exists()) dstold.delete();
					dst.renameTo(dstold);
				}
				outputFile.renameTo(dst);
				msg = gs(R.string.Fileupdated) +": "+ name;
			}
        }
    }


    @Override
	public void onProgressUpdate() {
		// Query mode stays silent.
		if (!msg.equals("") && !queryonly)
            SearchOut.info(activity, msg);
    }


    @Override
	public void onPostExecute() {
		// Later checks override earlier ones: with haynew true and errorwithfile 5, the summary is
		// "ERROR 5".
		if (queryonly) {
			String sum = gs(R.string.Noupdates);
			if (haynew)  sum = gs(R.string.Updateavailable);
            if (NetworkError)  sum = gs(R.string.conerr);
            if (errorwithfile > 0)  sum = "ERROR "+errorwithfile;
			if (pref != null) {
				AvePreferences.setPref(haynew, sum, pref);
			} else if (haynew) {
				SearchOut.info(activity, gs(R.string.Updateavailable)+
									"\n"+gs(R.string.tools)+" > "+gs(R.string.UpdateAve));
			}
		} else {
			if (pref != null) {
                String sum;
				if (pref.equals("prefu")) {
                    sum = gs(R.string.Updateavailable);
                } else {
                    sum = gs(R.string.reload);
                    if (Sha1Error)  sum = "SHA1 signature error";
                }
				AvePreferences.setPref(null, sum, pref);
			}
			sha1file.delete();
		}
		// A network failure while checking the app package also writes the connection error to
		// prefm and prefg.
		if (NetworkError && filenames.endsWith(".apk")) {
			AvePreferences.setPref(null, gs(R.string.conerr), "prefm");
			AvePreferences.setPref(null, gs(R.string.conerr), "prefg");
		}
    }


    @Override
	public void doInBackground() {
        String  url, addr;
        long    gfd;
		errorwithfile = 0;
		if (Downloads.hasActiveInternetConnection()) {
			// The checksum list is needed only when downloading.
			if (!queryonly && !sha1file.exists())  Downloads.getfile(apks + "/ave.date.apk", sha1file, 30);
			for (String file: filenames.split(";")) {
				msg = "";
				getfiledata(file.replaceAll(".*/",""));
				addr = AveActivity.AVEHP;
				if (file.endsWith("apk")) {
					addr = apks;
				} else {
					// DBS in external server, optional
					String altaddr = AveActivity.DBADDRESS;
					// A non-empty DBADDRESS replaces the home address for non-package files.
					if (altaddr != null && ! altaddr.isEmpty())  addr = altaddr;
				}
				url = addr + "/" + file;
				gfd = Downloads.getfiledate(url);
				// A negative remote date is treated as an error and stored as a positive code, so
				// -3 gives errorwithfile 3.
				if (gfd > file_date) {
					haynew = true;
					if (!queryonly) {
						retrieve(url, AveActivity.DOWNS);
					}
				} else if (gfd < 0) {
					NetworkError = true;
					errorwithfile = -gfd;
				}
				publishProgress();  // show possible msgs
			}
		} else {
			NetworkError = true;
		}
	}
}
