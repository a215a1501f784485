package com.midefen.apps.ave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midefen.apps.xvf.Envirs;
import com.midefen.apps.xvf.FileChooser;
import com.midefen.apps.xvf.SearchOut;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Lets the user import a list file (one bird name per line) under a short list name, merged with
 * the existing UserLists file. It runs as a chain of dialogs, and every path ends in finish().
 */
public class ImportList extends Activity {
	Context context;
	TextView fn;
	final SearchOut SearchOut = new SearchOut();
	EditText description,nameBox;
	AlertDialog dialog;
	static final File UserLists=AveActivity.USERLISTS;
	static final File ORNITO_DIR=AveActivity.ORNITO_DIR;
	File file;
	String lst,desc;
	/**
	 * Key is the index into AveActivity.birds and value is the sorted set of list names for that
	 * bird. Existing lists are loaded first, then the imported list is added on top.
	 */
	final HashMap<Integer, SortedSet<String>> MyListBirds=new HashMap<>();//the new values 2 add
	/**
	 * Makes the "list already exists" notice show only once per activity, even though the name
	 * watcher fires on every keystroke.
	 */
	Boolean nomedijiste=true;
	int newbirds=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		LoadUserLists();
	}

	@SuppressWarnings("resource")
	public void LoadUserLists(){
		// With no UserLists file there is nothing to merge, so go straight to the import dialog.
		if (!UserLists.exists()){//if not exists
			LoadListDialog();
			return;
		}
		
		String NM=null;
		int i;
		final ArrayList<String> WrongNames=new ArrayList<>();
		try (FileInputStream fs = new FileInputStream(UserLists)) {
			BufferedReader br = new BufferedReader(new InputStreamReader(fs,Envirs.MyEncoding));
			
			String line;
			while((line = br.readLine())!=null){
				if (line.isEmpty()) continue;
				// Each line is expected as name;list,list,... and only the part before the first
				// ';' is matched.
				String[] lp=line.split(";");
				NM=lp[0];//this is a name
				boolean birdfound=false;
				for (i=0;i<AveActivity.birds.size();i++) {
					String[] birdlang=AveActivity.birds.get(i).lang;
					// The name matches the first comma-separated entry of lang[0] or lang[1], or
					// the whole of lang[2] or lang[3].
					if (birdlang[0].split(",")[0].equals(NM)||birdlang[2].equals(NM)||birdlang[1].split(",")[0].equals(NM)||birdlang[3].equals(NM)) {//found
						birdfound=true;
						SortedSet<String> sum=new TreeSet<>(Arrays.asList(lp.length > 1 ? lp[1].split(",") : new String[0]));//this is lists
						// A bird that appears on several lines gets the union of their lists, not
						// just the last line.
						if (MyListBirds.containsKey(i)){
							SortedSet<String> baux=MyListBirds.get(i);
							if (null!=baux) sum.addAll(baux);
						}
						MyListBirds.put(i, sum);//save on map
						break;//only the first matching bird
					}
				} if (!birdfound) WrongNames.add(NM);
			}
			// exit=true: after the wrong names are shown the activity finishes, and the import
			// dialog is not opened.
			if (WrongNames.size()>0){//display wong names dialog
				PrintWrongNames(context.getResources().getString(R.string.wnml,WrongNames.size()), WrongNames, true);
			} else LoadListDialog();//load dialog to load new list
		} catch (IOException e) {
			e.printStackTrace();
			dial(context.getResources().getString(R.string.ERROR), context.getResources().getString(R.string.crf)+UserLists.getAbsolutePath(), true);
		}
	}

	public void LoadListDialog(){
		LinearLayout layout=new LinearLayout(context),layouth=new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layouth.setOrientation(LinearLayout.HORIZONTAL);
		final TextView namet=new TextView(context);
		namet.setText(context.getResources().getString(R.string.lina));
		namet.setPadding(40, 0, 40, 0);
		namet.setTextSize(24);
		layouth.addView(namet);
		nameBox=new EditText(context);
		nameBox.setHint(context.getResources().getString(R.string.nahi));
		nameBox.setMaxLines(1);
		// List names are 1 to 4 characters, and checkDialog requires at least 2.
		nameBox.setFilters( new InputFilter[]{ new InputFilter.LengthFilter(4) } );
		nameBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkDialog();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				lst=nameBox.getText().toString().trim();
				// The existence check and button relabelling start only at 2 characters, the same
				// minimum checkDialog uses.
				if (lst.length()>1) {
					if (AveActivity.lists.contains(lst)) {//exists
						// An existing list keeps its stored description. The box is filled and
						// locked, so the import only adds birds to it.
						if (nomedijiste) dial(context.getResources().getString(R.string.liex,lst),lst+"\n\n"+AveActivity.listsdesc.get(lst)+"\n\n"+context.getResources().getString(R.string.upli),false);
						nomedijiste=false;
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(context.getResources().getString(R.string.upli));
						if (AveActivity.listsdesc.containsKey(lst)) {//load description
							description.setText(AveActivity.listsdesc.get(lst));
							description.setEnabled(false);
						}
					} else {//not exists, import new list
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(context.getResources().getString(R.string.imli));
						description.setEnabled(true);
					}
				}
				checkDialog();
			}
		});
		layouth.addView(nameBox);
		layout.addView(layouth);	
		description=new EditText(context);
		description.setHint((context.getResources().getString(R.string.lide)));
		description.setMaxLines(2);
		description.setOnFocusChangeListener((v, hasFocus) -> checkDialog());
		description.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				checkDialog();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				checkDialog();
			}
		});
		layout.addView(description);
		
		fn=new TextView(context);
		fn.setHint( (context.getResources().getString(R.string.lofi)));
		fn.setBackgroundColor(Color.WHITE);
		fn.setTextColor(Color.BLACK);
		fn.setPadding(20, 30, 20, 30);
		fn.setOnClickListener(v -> {
			Intent fc=new Intent(getBaseContext(),FileChooser.class);
			fc.putExtra("fullscreen", true);
			fc.putExtra("noselect",false);//return selected file on click
			fc.putExtra("withfiles",true);//allow to select files
			fc.putExtra("basedir",ORNITO_DIR.getAbsolutePath());
			startActivityForResult(fc, 1);
		});
		layout.addView(fn);

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.importlist));
		builder.setView(layout);
		builder.setPositiveButton(context.getResources().getString(R.string.imli), (dialog, which) -> {
			desc=description.getText().toString();//description of the list
			lst=nameBox.getText().toString().trim();
			LoadList();
		});
		// The listener is null here and set on the button after show(). That way Edit does not
		// dismiss the dialog.
		builder.setNeutralButton(context.getResources().getString(R.string.edit), null);
		builder.setNegativeButton(context.getResources().getString(R.string.Cancel), (dialog, which) -> {
			dialog.cancel();
			finish();//force back here
		});
		dialog=builder.create();
		dialog.show();
		
		//disable pos and neutral the first time dialog appears
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
			if (null==file) return;
			if (file.isFile() && file.canWrite()) SearchOut.QuickEdit(context, file);
		});
		// Refills the fields when the dialog is rebuilt after a message dialog. Setting nameBox
		// text fires its watcher again.
		if (null!=lst) nameBox.setText(lst);
		if (null!=desc) description.setText(desc);
		if (null!=file) fn.setText(file.getAbsolutePath());
	}

	//let's load the ornitho file contents to a new hash map. You should have 'lst' & 'desc' and 'file' set before load this form
	@SuppressWarnings("resource")
	public void LoadList(){
		// Without a selected file the positive button does nothing and the dialog is already gone.
		if (null==file||!file.exists()) return;
		
		String NM=null;
		int i;
		final ArrayList<String> WrongNames=new ArrayList<>();
		// What the saved lists held before this file, kept for a retry after unknown names.
		final HashMap<Integer, SortedSet<String>> saved=new HashMap<>(MyListBirds);
		final int savednew=newbirds;
		try (FileInputStream fs = new FileInputStream(file)) {
			BufferedReader br = new BufferedReader(new InputStreamReader(fs,Envirs.MyEncoding));
			
			// Here the whole line is the name. Unlike UserLists, there is no ';' part.
			while((NM = br.readLine())!=null){
				if (NM.isEmpty()) continue;
				boolean birdfound=false;
				for (i=0;i<AveActivity.birds.size();i++) {
					String[] birdlang=AveActivity.birds.get(i).lang;
					if (birdlang[0].split(",")[0].equals(NM)||birdlang[2].equals(NM)||birdlang[1].split(",")[0].equals(NM)||birdlang[3].equals(NM)) {//found
						birdfound=true;
						SortedSet<String> sum=new TreeSet<>();
						sum.add(lst);// add this
						if (MyListBirds.containsKey(i)){
							SortedSet<String> baux=MyListBirds.get(i);//add all the birds sums
							if (null!=baux) {
								sum.addAll(baux);//previous
								// newbirds counts only birds that were not already in lst, for the
								// success message.
								if (!baux.contains(lst)) newbirds++;//this is a new bird in this list
							}
						} else  newbirds++;//this is a new bird in this list
						MyListBirds.put(i, sum);//save on map
						break;//only the first matching bird
					}
				} if (!birdfound) WrongNames.add(NM); //not found in db, print on dialog exit
			}
			// On any unknown name nothing is written or kept. exit=false reopens the import dialog so
			// the file can be fixed.
			if (WrongNames.size()>0){//display wrong names dialog
				MyListBirds.clear();
				MyListBirds.putAll(saved);
				newbirds=savednew;
				PrintWrongNames(context.getResources().getString(R.string.wnl,WrongNames.size(),lst), WrongNames, false);
			} else {//everything is ok
				SaveMyLists();
			}
		} catch (IOException e) {e.printStackTrace(); dial(context.getResources().getString(R.string.ERROR), context.getResources().getString(R.string.crf)+file.getAbsolutePath(), false);}
	}

	//when saving, is when really overwrite the old Lists file!
	public void SaveMyLists() {
		if (MyListBirds == null || MyListBirds.size() == 0) return;

		File dstdir = new File(ORNITO_DIR, "ImportedLists");
		// Order matters. The directory must exist, the imported file is moved out of its place, and
		// the old UserLists is moved aside as .old. Only if all three succeed is the new UserLists
		// written, so a file that can't be moved leaves UserLists where it was.
		if ((dstdir.isDirectory() || dstdir.mkdirs()) && file.renameTo(new File(dstdir, file.getName())) && (!UserLists.exists() || UserLists.renameTo(new File(dstdir, UserLists.getName() + ".old")))) {
			//ok move done
			StringBuilder line = new StringBuilder();
			Set<Map.Entry<Integer, SortedSet<String>>> entrySet = MyListBirds.entrySet();// Get a set of the entries
			for (Map.Entry<Integer, SortedSet<String>> pair : entrySet) {
				// Always written under the first lang[0] name, whichever language matched. TreeSet
				// text "[AB, CD]" becomes "AB,CD", which also drops any spaces inside list names.
				String name = AveActivity.birds.get(pair.getKey()).lang[0].split(",")[0], liss = pair.getValue().toString().replaceAll(" ", "");
				liss = liss.substring(1, liss.length() - 1);//no brackets
				line.append(name).append(";").append(liss).append("\n");
				AveActivity.birds.get(pair.getKey()).lists.addAll(pair.getValue());//add the lists to bird
			}

			SearchOut.appendtofile(context, UserLists, false, line.toString().trim(), context.getResources().getString(R.string.ewml), context.getResources().getString(R.string.impok, newbirds, lst));
			
			AveActivity.lists.add(lst);//new list
			// Descriptions are stored only for new list names. An existing list keeps its first
			// description.
			if (!AveActivity.listsdesc.containsKey(lst)) {//if not already exists, write to file
				if (null != desc) {
					AveActivity.listsdesc.put(lst,desc);//its a new list, lets save desc in hash and file
					SearchOut.appendtofile(context, new File(ORNITO_DIR,"mylists-descriptions.txt"), true,lst+";"+desc, context.getResources().getString(R.string.ewmld),"");
				}
			}
		} else SearchOut.info(getBaseContext(), "ERROR moving " + UserLists.getName() + " file\nto ImportedLists folder!\n\nNo write permissions\nin Main Folder??");
		
		// Finishes on success and on a failed move alike.
		finish();//exit!
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled chooser returns no data; the dialog stays as it was.
		if (null==data||!data.hasExtra("dir")) return;//no select
		
		String val=data.getStringExtra("dir");
		if (null==val) {//no extra dir
			dial(context.getResources().getString(R.string.ERROR),"No Extra parameter 'dir'??",false);
			return;
		}

		file = new File(val);//file selected with a single click
		if (!file.exists()) dial(context.getResources().getString(R.string.ERROR),"File\n\n"+val+"\n\ndoes not exist??",false);
		else if (!file.canRead()) dial(context.getResources().getString(R.string.ERROR),context.getResources().getString(R.string.crf)+val,false);
		else {//success everything is ok
			fn.setText(val);//show complete filepath
			checkDialog();//update dialog buttons
		}
	}
	
	//enable or disable pos and neutral buttons on dialog
	public void checkDialog(){
		// Import needs a readable file, a description and a name of 2+ characters. Edit only needs
		// the readable file.
		boolean fileok=(null!=file && file.isFile() && file.canRead()),dialogok=(description.getText().length()>0 && nameBox.getText().length()>1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(dialogok && fileok);
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(fileok);
	}
	
	//print a dialog with the title and the wrong names, so the user can fix them manually in the file
	public void PrintWrongNames(String title, ArrayList<String> WrongNames, boolean exit){
		if (null==WrongNames || WrongNames.size()==0) return;//everything is ok, all names has been found!
		
		// "[a, b]" becomes "a\nb". A name containing ", " would be split across lines too.
		String msg= WrongNames.toString().replace("[","").replace("]","").replace(", ","\n")+"\n\n"+context.getResources().getString(R.string.wne);
		dial(title,msg,exit);
	}

	public void dial(String title, String message, Boolean exit){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(title).setMessage(message).setPositiveButton("Ok!", (dialog, which) -> {
			// exit closes the activity; otherwise the import dialog is rebuilt with the saved lst,
			// desc and file.
			if (exit) finish();
			else if (!ImportList.this.dialog.isShowing()) LoadListDialog();//load dialog to load new list
		});
		AlertDialog dialog=builder.show();TextView messageView=dialog.findViewById(android.R.id.message);messageView.setGravity(Gravity.CENTER);//centre text!
		dialog.show();
	}
}
