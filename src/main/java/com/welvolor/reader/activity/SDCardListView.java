/*
 * Browses mounted storage so the user can pick folders for book import. A root list of storage
 * mounts comes from /proc/mounts, and tapping a folder runs a background scan that replaces the
 * list with a parent entry, that folder's visible subfolders and its matching book files. A depth
 * counter decides when going up returns to the root list instead of scanning. The Next button
 * hands the adapter's selected items to the application object and opens ScanBooks2Activity. A
 * media receiver, registered on resume and removed on pause, enables or disables that button as
 * storage mounts or goes away.
 */
package com.welvolor.reader.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.welvolor.reader.GobyApp;
import com.welvolor.reader.adapter.SDCardListAdapter;
import com.welvolor.reader.data.CommonValues;
import com.welvolor.reader.pojo.EBookFolder;
import com.welvolor.reader.util.SDCardUtil;
import com.welvolor.reader.widget.HomeAction;
import com.welvolor.util.utils.Utils;
import com.welvolor.util.widget.ActionBar;
import com.gobyreader.android.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;

public class SDCardListView extends BaseActivity implements SDCardListAdapter.OnFolderSelectedListener {
	
	private static String TAG = "SDCardListView";
	
	SDCardListAdapter adapter;
	ListView listView;
	Button nextbutton;
	
	/**
	 * Entries shown by the adapter: storage roots at depth zero, otherwise the parent entry,
	 * sorted subfolders, then sorted books. Scans replace this reference rather than clearing the
	 * list.
	 */
	ArrayList<EBookFolder> folderList = new ArrayList<EBookFolder>();
	/**
	 * Books found by the latest scan, appended to folderList after the folders once the scan
	 * finishes.
	 */
	ArrayList<EBookFolder> bookList = new ArrayList<EBookFolder>();
	/**
	 * Folder depth below the root list. Each tap on a folder adds one, and a tap on the parent
	 * entry subtracts one.
	 */
	int stackInd = 0;
	/**
	 * Last scan started, kept so that list taps can be ignored until its status reaches FINISHED.
	 */
	FolderAsyncTask scanTask;
	ArrayList<EBookFolder> storageList = new ArrayList<EBookFolder>();
	
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.sdcardlist_view);
        
        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setTitle(R.string.lbl_import_book);
        actionBar.setHomeAction(new HomeAction(this));
        actionBar.setDisplayHomeAsUpEnabled(false);
        
        listView = (ListView)findViewById(R.id.listView);
        nextbutton = (Button) findViewById(R.id.nextButton);
        
        adapter = new SDCardListAdapter(this);
    	listView.setAdapter(adapter);
    	listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		boolean skipHelpPref = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("skip_help", false);
		if(skipHelpPref){
			RelativeLayout titleHelp =(RelativeLayout) findViewById(R.id.title_help);
			titleHelp.setVisibility(View.GONE);			
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
            mlp.setMargins(0, 0, 0, 0);	
		}
		
        createAdmod();
    	createListenser();
    	// Runs last because it fills the adapter created above.
    	loadData();  
    }
    
    /**
     * Fills the root list from the current mounts and publishes it to the application object.
     * folderList is still empty here because this is called only from onCreate.
     */
    private void loadData() {
    	
    	storageList = getStorageDirectories();
    	
        GobyApp gobyApp = (GobyApp)getApplicationContext();
        gobyApp.setStorageList(storageList);
    	
    	folderList.addAll(storageList);
    	
    	stackInd = 0;
    	
    	adapter.setData(folderList);
		adapter.notifyDataSetChanged();
    }
    
    private void createListenser() {
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    		public void onItemClick (AdapterView<?> parent, View view, int pos, long id) {
			
    			Log.d(TAG, "listview setOnItemClickListener " + pos);
    			// While a scan runs, folderList is its new list, not the one shown; taps wait for it.
    			if (scanTask != null && scanTask.getStatus() != AsyncTask.Status.FINISHED) return;
    			if (folderList.get(pos).isDir()) {
    				// The parent entry is recognized by its name in either of two spellings;
    				// scanFolders creates it with the first one.
    				if (folderList.get(pos).getName().equals(".上層目錄") || folderList.get(pos).getName().equals(".上层目录"))stackInd--;
        			else stackInd++;
    				
    				Log.d(TAG, "StackInd = " + stackInd);
    				
    				// At depth zero or below, the root list is rebuilt from /proc/mounts instead
    				// of scanning. Example: from the roots, tap a storage entry (depth 1), then
    				// its parent entry (depth 0), and the mounts reappear rather than the mount
    				// point's parent directory.
    				if (stackInd <= 0) {
    					folderList.clear();
    					storageList = getStorageDirectories();
    					
    			        GobyApp gobyApp = (GobyApp)getApplicationContext();
    			        gobyApp.setStorageList(storageList);
    			    	
    			    	folderList.addAll(storageList);
    			    	adapter.setData(folderList);
    					adapter.notifyDataSetChanged();
    				} else {
    					// Assigning scanTask before execute lets the tap guard see the running
    					// task at once.
    					Log.d(TAG, "listview setOnItemClickListener " + folderList.get(pos).getPath());
	    				(scanTask = new FolderAsyncTask()).execute(folderList.get(pos).getPath());
	    			}
    			} else {
    				Log.d(TAG, "Selected Book");
    			}
    		}
		});
    	
    	nextbutton.setOnClickListener(new View.OnClickListener() {
    		
    		public void onClick(View v) {
    			// Selection comes from the adapter's checked items, not from tapped rows, which
    			// only navigate.
    			ArrayList<EBookFolder> selectedItems = adapter.getSelectedItems();
    			for (EBookFolder folder : selectedItems) {
    				Log.d(TAG, folder.toString());
    			}
    			
    			GobyApp gobyApp = (GobyApp)getApplicationContext();
    			gobyApp.setSelecteFolders(selectedItems);
        		Intent intent = new Intent(SDCardListView.this, ScanBooks2Activity.class);
                startActivity( intent );
    		}
		});
    	
    	ImageButton backbutton = (ImageButton)findViewById(R.id.prevButton);
    	backbutton.setOnClickListener(new View.OnClickListener() {
    		
    		public void onClick(View v) {
    			finish();
    		}
		});
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Paired with onPause, so the receiver exists only while this screen is in front.
    	addSDCardListener(SDCardListView.this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	removeSDCardListener(this);
    }
    
    /**
     * Static, so one registration is shared by every instance of this class; the field records
     * which activity owns it.
     */
    private static Activity mActivity;
	private static BroadcastReceiver mMountReceiver = null;

	private void addSDCardListener(Activity activity) {
		// Only the first caller registers. A second instance resuming while another still holds
		// the receiver does nothing.
		if (mActivity == null) {
			mActivity = activity;

			//SDCard加裝/卸除的訊息接收器
			mMountReceiver = new BroadcastReceiver() {

				public void onReceive(Context context, Intent intent) {
					// Only MOUNTED enables the button. The other actions in the filter,
					// UNMOUNTED and BAD_REMOVAL, disable it.
					if (!intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
						Utils.alert(context, SDCardListView.this.getString(R.string.msg_sdcard_not_mounted));
						nextbutton.setEnabled(false);
					} else {
						Log.d(TAG, "SD Card available");
						nextbutton.setEnabled(true);
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// Media broadcasts carry a file: URI, so without this scheme the filter would match
			// none of them.
			intentFilter.addDataScheme("file");
			activity.registerReceiver(mMountReceiver, intentFilter);

			// Sets the initial button state, since the receiver reacts only to later changes.
			if (!SDCardUtil.hasExternalStorage()) {
				Utils.alert(activity, getString(R.string.msg_sdcard_not_avil));
				nextbutton.setEnabled(false);
			} else {
				nextbutton.setEnabled(true);
			}
		}
	}
	
	private void removeSDCardListener(Activity activity) {
		// Only the owning activity may unregister, and clearing both fields lets the next onResume
		// register again.
		if (activity == mActivity) {
			mActivity.unregisterReceiver(mMountReceiver);

			mActivity = null;
			mMountReceiver = null;
		}
	}
    
    /**
     * Splits each /proc/mounts line on spaces and compares its second token as the mount point.
     * The primary external storage yields a default entry, plus the DEFAULT_PATH folder if it
     * exists as a directory. Any other line needs a filesystem or /mnt hint, a vold block device
     * and none of the excluded system mounts. Each such line gets a numbered entry, plus its
     * ebooks subfolder when that exists.
     */
    private ArrayList<EBookFolder> getStorageDirectories() {
		ArrayList<EBookFolder> result = new ArrayList<EBookFolder>();
		
		BufferedReader bufReader = null;
		try{
			// Numbers the extra cards from 1, in mount-table order.
			int sdcardid=0;
			bufReader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while((line = bufReader.readLine()) != null) {

				StringTokenizer tokens = new StringTokenizer(line, " ");
				tokens.nextToken(); //device
				String mountpoint = tokens.nextToken(); //mountpoint
				if( mountpoint.equals(Environment.getExternalStorageDirectory().getPath())) {
					EBookFolder ef = new EBookFolder();
					ef.setDir(true);
					ef.setName("默認SD卡");
					ef.setPath(Environment.getExternalStorageDirectory().getPath());
					result.add(ef);
					
					Log.d(TAG, "CommonValues.DEFAULT_PATH " + CommonValues.DEFAULT_PATH);
					File efile = new File( CommonValues.DEFAULT_PATH );
					if( efile.exists() && efile.isDirectory() ) {
						EBookFolder ef2 = new EBookFolder();
						ef2.setDir(true);
						ef2.setName("默認SD卡/ebooks");
						ef2.setPath(CommonValues.DEFAULT_PATH);
						result.add(ef2);
					}
					
				}
				else if (line.contains("vfat") || line.contains("/mnt") || 
						line.contains("texfat") || line.contains("exfat")) {
					if (line.contains("/dev/block/vold")) {
							if (!line.contains("/mnt/secure") &&
								!line.contains("/mnt/asec") &&
								!line.contains("/mnt/obb") &&
								!line.contains("/dev/mapper") &&
								!line.contains("tmpfs")) {
								
								EBookFolder ef = new EBookFolder();
								ef.setDir(true);
								// Pre-increment gives the first extra card 1 and the second 2. The
								// ebooks entry below reuses the same number.
								ef.setName("外置SD卡" + " " + (++sdcardid));
								ef.setPath(mountpoint);
								result.add(ef);
								
								File efile = new File( mountpoint+File.separator+"ebooks" );
								if( efile.exists() && efile.isDirectory() ) {
									EBookFolder ef2 = new EBookFolder();
									ef2.setDir(true);
									ef2.setName("外置SD卡 "+sdcardid+"/ebooks");
									ef2.setPath(efile.getAbsolutePath());
									result.add(ef2);
								}
							}
						}
				}
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			// Exceptions above are swallowed, so a failed open or read returns whatever entries
			// were collected, possibly none. The reader is closed either way.
			try {
				if( bufReader!=null )
					bufReader.close();
			} catch (IOException e) {
			}
		}
		
		return result;
	}
    
    /**
     * Rebuilds folderList as the parent entry followed by the visible subfolders of path,
     * unsorted.
     */
    private void scanFolders(String path) {
    	Log.d(TAG, "**** " + path);
    	File file = new File(path);
		
		File[] files = file.listFiles( new FileFilter() {
			public boolean accept( File pathname ) {
				boolean rtn = false;
				try {
					// Names starting with a dot are skipped, so hidden folders never appear and no
					// real folder can share the parent entry's name.
					if( pathname.isDirectory() && !pathname.getName().startsWith(".")) {
						rtn = true;
					}
				} catch (RuntimeException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				return rtn;
			}
		});
		
		folderList = new ArrayList<EBookFolder>();
		
		EBookFolder ef = new EBookFolder();
		ef.setDir(true);
		ef.setName(".上層目錄");
		Log.d(TAG, path + ":" + path.lastIndexOf(File.separator));
		// The parent path is everything before the last separator; for example, /mnt/sdcard/books
		// gives /mnt/sdcard.
		ef.setPath(path.substring(0, path.lastIndexOf(File.separator)));
		Log.d(TAG, ".." + ":" + ef.getPath());
		folderList.add(ef);
	
		// listFiles returns null when path is not a readable directory, and then only the parent
		// entry is listed.
		if (files != null) {
			for( File f:files ) {
				EBookFolder ef2 = new EBookFolder();
				ef2.setDir(true);
				ef2.setName(f.getName());
				ef2.setPath(f.getAbsolutePath());
				folderList.add(ef2);
				Log.d(TAG, "Folder : " + ef2);
			}
		} else {
			Log.d(TAG, "Empty Folder");
		}
    }
    
    /**
     * Replaces bookList with the non-directory files of path whose names end in .pdb, .updb, .epub
     * or .txt. The suffix test is case-sensitive, so BOOK.EPUB is skipped.
     */
    private void scanBooks(String path) {
    	File file = new File(path);
		
		File[] files = file.listFiles( new FileFilter() {
			public boolean accept( File pathname ) {
				boolean rtn = false;
				try {
					if( !pathname.isDirectory()) {
						if (pathname.getName().endsWith(".pdb") || pathname.getName().endsWith(".updb") ||
								pathname.getName().endsWith(".epub") || pathname.getName().endsWith(".txt")) {
							rtn = true;
						}
					}
				} catch (RuntimeException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				return rtn;
			}
		});
		
		bookList = new ArrayList<EBookFolder>();
		
		if (files != null) {
			for( File f:files ) {
				EBookFolder ef = new EBookFolder();
				ef.setDir(false);
				ef.setName(f.getName());
				ef.setPath(f.getAbsolutePath());
				bookList.add(ef);
				Log.d(TAG, "Book : " + ef);
			}
		} else {
			Log.d(TAG, "Empty Folder");
		}
    }
    
    /**
     * doInBackground writes folderList and bookList directly off the UI thread. The adapter only
     * receives them in onPostExecute, and list taps are ignored until then.
     */
    private class FolderAsyncTask extends AsyncTask<String, Integer, Integer> {
    	
        @Override
    	protected Integer doInBackground(String... params) {
        	String folderString = new String(params[0]);
        	
        	folderList = new ArrayList<EBookFolder>();
        	scanFolders(folderString);
        	scanBooks(folderString);
        	// onPostExecute does not read this result value.
        	return 0;
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Integer result) {
        	// Folders and books are sorted separately and then joined, so all folders stay above
        	// all books. Names compare case-insensitively, and the parent entry's leading dot
        	// places it ahead of names that start with letters or digits.
        	Collections.sort(folderList, new Comparator<EBookFolder> () {  
				public int compare(EBookFolder p, EBookFolder p2) {
					return p.getName().compareToIgnoreCase(p2.getName());
				}
        	});
        	
        	Collections.sort(bookList, new Comparator<EBookFolder> () {  
				public int compare(EBookFolder p, EBookFolder p2) {
					return p.getName().compareToIgnoreCase(p2.getName());
				}
        	});
        	
        	folderList.addAll(bookList);
        	
	    	adapter.setData(folderList);
			adapter.notifyDataSetChanged();
			// Scrolls the new listing back to its top.
			listView.setSelectionAfterHeaderView();
        }
    }

	/**
	 * Only logs; navigation is handled by the click listener and selection by the adapter.
	 */
	@Override
	public void onFolderSelected(EBookFolder folder) {
		Log.d(TAG ,"onFolderSelected " + folder);
	}
	
}
