/*
 * Scans the folders chosen in the application object for book files, lists them for the user to
 * tick, and imports the ticked ones into the book content provider. onCreate starts ScanAsyncTask
 * behind a spinner dialog. That task walks the folders into scannedList in the background, then
 * onPostExecute copies the books into scanResultList and binds the sorted list. The import button
 * sends the user to ShelfSelectActivity first, and its result starts ImportAsyncTask. That task
 * inserts one row per ticked book, drops those books from the list, and offers to keep importing
 * or go home.
 */
package com.welvolor.reader.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvolor.reader.GobyApp;
import com.welvolor.reader.MainActivity;
import com.welvolor.reader.adapter.ScanListAdapter;
import com.welvolor.reader.data.BookData;
import com.welvolor.reader.data.CommonValues;
import com.welvolor.reader.pdb.AbstractBookInfo;
import com.welvolor.reader.pojo.EBookFolder;
import com.welvolor.reader.pojo.ScanBook;
import com.welvolor.reader.util.ConvertUtil;
import com.welvolor.reader.util.FormatNotSupportException;
import com.welvolor.reader.widget.HomeAction;
import com.welvolor.util.utils.Utils;
import com.welvolor.util.widget.ActionBar;
import com.gobyreader.android.R;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScanResultActivity extends BaseActivity {
	String TAG = getClass().getSimpleName();
	
	private ListView mListView;
	private TextView mTextView;

	/**
	 * Books shown in the list, in adapter order, so ListView position i is index i here after
	 * showResults. Each ScanBook's selected flag is the tick state that the import reads.
	 */
	private List<ScanBook> scanResultList;
	/**
	 * Only addBookToList fills this, during the background scan; ScanAsyncTask.onPostExecute moves
	 * its contents into scanResultList.
	 */
	private List<ScanBook> scannedList = new ArrayList<ScanBook>();
	private ScanListAdapter adapter;

	/**
	 * Ids passed to showDialog and dismissDialog; onCreateDialog switches on them, so each must
	 * stay distinct.
	 */
	final static int SCAN_DIALOG_PROGRESS_ID = 1;
    final static int IMPORT_DIALOG_PROGRESS_ID = 2;
    final static int DIALOG_CONFIRM_CONT = 3;

    /**
     * Copied from intent extras in onCreate. The three type flags pick which extensions the
     * directory filter accepts, and skipImported makes the scan leave out paths already stored in
     * the provider.
     */
    Boolean scanPDB = false;
    Boolean scanTXT = false;
    Boolean scanEpub = false;
    Boolean skipImported = false;
	String selectedShelf ="Untitled";
	
	/**
	 * Index into the R.array.charset string array, read from the "default_encode" preference with
	 * a default of 0 for the first entry; encode holds the matching name given to scanned and
	 * imported books.
	 */
	int charset;
    String encode;
    
	/**
	 * Points at whichever progress dialog onCreateDialog built last; the onProgressUpdate of both
	 * tasks writes to it.
	 */
	ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "ScanResultActivity start");
        
		setContentView(R.layout.scan_result);
		
		createAdmod();
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(R.string.lbl_scan_result);
        actionBar.setHomeAction(new HomeAction(this));
		actionBar.setDisplayHomeAsUpEnabled(false);

		mTextView = (TextView) findViewById(R.id.l_line1);
		mListView = (ListView) findViewById(R.id.list);

		final Intent intent = getIntent();

		scanPDB = intent.getBooleanExtra("_scan_pdb", false);
		scanTXT = intent.getBooleanExtra("_scan_txt", false);
		scanEpub = intent.getBooleanExtra("_scan_epub", false);
		skipImported = intent.getBooleanExtra("_scan_imported", false);
		
		Log.d(TAG, "Before check scanResultList");

		// The scan task appends to its own list from a background thread; this one, which the
		// buttons walk, gets the books on the UI thread when the scan ends.
		if (scanResultList == null) {
			Log.d(TAG, "In check scanResultList");
			// The spinner is shown before the task starts so it covers the whole scan;
			// ScanAsyncTask.onPostExecute dismisses it by the same id.
			showDialog(SCAN_DIALOG_PROGRESS_ID);
			scanResultList = new ArrayList<ScanBook>();
			new ScanAsyncTask().execute();
			
			createListenser();
			
			// The encoding preference lives in the private "pdbreader" file, not in the default
			// preferences that the skip_help check below reads.
			final SharedPreferences settings = getSharedPreferences("pdbreader", MODE_PRIVATE);
			charset = settings.getInt("default_encode", 0);
			String[] codeN = getResources().getStringArray(R.array.charset);
			encode = codeN[charset];
		}
		
		// When the user has turned help off, the help header is hidden and the list margins are
		// zeroed so the list takes the freed space.
		boolean skipHelp = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"skip_help", false);
		if (skipHelp) { 		  
			RelativeLayout topMss = (RelativeLayout) findViewById(R.id.title_help);
			topMss.setVisibility(View.GONE);
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mListView.getLayoutParams();
			mlp.setMargins(0, 0, 0, 0);
		}
	}
	

	/**
	 * Wires the four buttons below the list, and all of them read scanResultList, so select-all
	 * and unselect-all find nothing to change until the scan has finished.
	 */
	private void createListenser() {
        Button importbutton = (Button) findViewById(R.id.importButton);
        importbutton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    	boolean isAnyBookSelectd = false;
                    	// The loop stops at the first ticked book; for example, with only item 3
                    	// of 10 ticked it ends there and the shelf picker opens.
                    	for(ScanBook book:scanResultList){
                    		if(book.isSelected()){
                    			isAnyBookSelectd =  true;
                    			break;
                    		}
                    	}
                    	
                    	// Importing needs at least one ticked book. The request code
                    	// SHELF_REQUEST_CODE must match the check in onActivityResult.
                    	if(isAnyBookSelectd){
	                        // Start a new activity to select a bookshelf
	                        Intent importIntent = new Intent(ScanResultActivity.this,
	                                        ShelfSelectActivity.class);
	                        ScanResultActivity.this.startActivityForResult(importIntent,
	                        		CommonValues.SHELF_REQUEST_CODE);
                    	}else{
                    		Utils.alert(ScanResultActivity.this,getString(R.string.msg_pls_sel_book_for_import));
                    	}
                    }
                });
        
        ImageButton backbutton = (ImageButton) findViewById(R.id.prevButton);
        backbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	//Finish the scan activity
            	ScanResultActivity.this.finish();
            }
        });
        
        ImageButton selAllbutton = (ImageButton) findViewById(R.id.selAllBtn);
        selAllbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Both the model flag and the ListView check state are set, because the import
            	// reads the flag while the ListView keeps its own checked state for the rows.
            	for(ScanBook book:scanResultList){
            		book.setSelected(true);
            		mListView.setItemChecked(scanResultList.indexOf(book), true);
            	}
            }
        });
        
        ImageButton unselAllbutton = (ImageButton) findViewById(R.id.unselAllBtn);
        unselAllbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	for(ScanBook book:scanResultList){
            		book.setSelected(false);
            		mListView.setItemChecked(scanResultList.indexOf(book), false);
            	}
            }
        });
        
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Any other request code, or a picker that was cancelled, goes straight to the superclass
		// with no import.
		if (requestCode == CommonValues.SHELF_REQUEST_CODE && resultCode == RESULT_OK) {
			String selectedShelf = data.getStringExtra("_sel_shelf_result");
			Log.d(TAG, selectedShelf);
			// An empty shelf name starts nothing; otherwise the import spinner is shown before the
			// task so that its onPostExecute can dismiss it.
			if (!Utils.isEmpty(selectedShelf)) {
				showDialog(IMPORT_DIALOG_PROGRESS_ID);
				new ImportAsyncTask().execute(selectedShelf);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showResults() {
		// Sorts by name with String.compareTo, which is case-sensitive, so "Zoo" comes before
		// "apple" because upper-case letters have lower code points.
		Collections.sort(scanResultList, new Comparator<ScanBook>() {
			@Override
			public int compare(ScanBook i1, ScanBook i2) {
				return i1.getName().compareTo(i2.getName());
			}
		});
		adapter = new ScanListAdapter(ScanResultActivity.this, scanResultList);
		mListView.setAdapter(adapter);
		mListView.setItemsCanFocus(false);
		// A tap only flips the book's selected flag; the row's visual check comes from the
		// multiple-choice mode set below.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				boolean c = scanResultList.get(position).isSelected();
				scanResultList.get(position).setSelected(!c);
			}

		});
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
		case SCAN_DIALOG_PROGRESS_ID:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog
					.setMessage(getResources().getString(R.string.msg_scan_books));
			progressDialog.setCanceledOnTouchOutside(false);
			dialog = progressDialog;
			break;
        case IMPORT_DIALOG_PROGRESS_ID:
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getResources().getString(R.string.lbl_importing));
            progressDialog.setCanceledOnTouchOutside(false);
            dialog = progressDialog;
            break;
        case DIALOG_CONFIRM_CONT:
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.lbl_import_completed)
            		.setItems(R.array.select_import_completed, new DialogInterface.OnClickListener() {
            		    // Item 0 of R.array.select_import_completed keeps the user on this screen
            		    // with all ticks cleared. Item 1 returns to MainActivity with
            		    // FLAG_ACTIVITY_CLEAR_TOP, so an existing MainActivity below is brought
            		    // forward and the activities above it close.
            		    public void onClick(DialogInterface dialog, int which) {
            		        // The 'which' argument contains the index position
            		        // of the selected item
            		    	if(which==0){
								//keep on importing
            		    		dialog.cancel();
            		    		//uncheck all selected
            		    		for(ScanBook book:scanResultList){
            		    			if(book.isSelected()){
            		    				book.setSelected(false);
            		    				mListView.setItemChecked(scanResultList.indexOf(book), false);
            		    			}
            		    		}
            		    	}else if(which == 1){
            		    		//done go back to main page
            		    		dialog.cancel();
            		    		Intent i = new Intent(ScanResultActivity.this,MainActivity.class);
            		    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
            		    		startActivity(i);
            		    		ScanResultActivity.this.finish();
            		    	}
            		    }
            });
            dialog = builder.create();
            break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Walks every entry the application object holds as selected. Folder entries go through the
	 * recursive filter below. A plain file entry is added as it is, without the extension flags,
	 * though skipImported still applies.
	 */
	private void scanFile(boolean pdb, boolean txt, boolean epub){
		GobyApp app = (GobyApp) getApplicationContext();
		ArrayList<EBookFolder> scaneFolders = app.getSelecteFolders();
		
		for (EBookFolder scanFolder : scaneFolders) {
			Log.d(TAG, "Scan : " + scanFolder);
			if (scanFolder.isDir()) {
				scanFile(new File(scanFolder.getPath()), pdb, txt, epub);
			} else {
				File p = new File(scanFolder.getPath());
				if (skipImported) {
	                if (!checkDBExist(p.getAbsolutePath())) {
	                	addBookToList(p);
	                }
				}else{
					addBookToList(p);
				}
					

			}
		}
	}

	/**
	 * Depth-first walk: the filter keeps subdirectories and files whose lower-cased name ends in
	 * an enabled extension, and each kept directory is scanned the same way. For example, with
	 * only pdb on, "Book.PDB" and "a.updb" pass, "notes.txt" does not, and "._Book.pdb" is dropped
	 * as a fork file.
	 */
	private void scanFile(File dir, final boolean pdb,
			final boolean txt, final boolean epub) {

		File[] pdbList = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				boolean result = false;
				try {
					if (!pathname.isDirectory()) {
						if (pathname.getName().toLowerCase().endsWith(".pdb")&&pdb) {
							result = true;
							if(pathname.getName().toLowerCase().startsWith("._")){
								//Mac fork file
								result = false;
							}
						}else if (pathname.getName().toLowerCase().endsWith(".updb")&&pdb) {
							result = true;
							if(pathname.getName().toLowerCase().startsWith("._")){
								//Mac fork file
								result = false;
							}
						}else if (pathname.getName().toLowerCase().endsWith(".txt")&&txt) {
							result = true;
							if(pathname.getName().toLowerCase().startsWith("._")){
								//Mac fork file
								result = false;
							}
						}else if (pathname.getName().toLowerCase().endsWith(".epub")&&epub) {
							result = true;
							if(pathname.getName().toLowerCase().startsWith("._")){
								//Mac fork file
								result = false;
							}
						}
					} else {
						// Directories are accepted so they can be scanned recursively
						result = true;
					}
				} catch (RuntimeException e) {
					// A runtime failure while testing one entry drops only that entry; the rest of
					// the directory is still listed.
					Log.e(TAG, e.getMessage(), e);
					result = false;
				}
				return result;
			}
		});
		// File.listFiles returns null when the path is not a readable directory, so such a folder
		// yields no books and throws nothing.
		if (pdbList != null) {
			for (File p : pdbList) {

				if (p.isDirectory()) {
					scanFile(p, pdb, txt, epub);
				} else {
                    if (skipImported) {
                        if (!checkDBExist(p.getAbsolutePath()))
                        	addBookToList(p);
                    }else{
                    	addBookToList(p);
                    }				
				}
			}
		}

	}

	/**
	 * Reads the file's book info to get its display name. Files that make newBookInfo or setFile
	 * throw FormatNotSupportException or IOException are logged and left out of the list.
	 */
	private void addBookToList(File p) {
		AbstractBookInfo bookInfo;
		try {

			bookInfo = AbstractBookInfo.newBookInfo(p, -1);
			bookInfo.setEncode(encode);
			Log.d(TAG, "Encode : " + encode);
			bookInfo.setFile(p, true, this);

			ScanBook sb = new ScanBook(bookInfo.bookName, p.getAbsolutePath(),
					p);
			scannedList.add(sb);
		} catch (IOException e) {
			Log.d(TAG, e.getMessage(), e);
			e.printStackTrace();
		} catch (FormatNotSupportException e) {
			Log.d(TAG, e.getMessage(), e);
			e.printStackTrace();
		}
	}

    /**
     * Runs the scan off the UI thread; onPostExecute runs on the UI thread after doInBackground
     * returns, and hands the books to the list there.
     */
    private class ScanAsyncTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
        	Log.d(TAG, "Start ScanAsyncTask");
        	scanFile(scanPDB, scanTXT, scanEpub);

            return 0;
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
                progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {

        	dismissDialog(SCAN_DIALOG_PROGRESS_ID);
        	scanResultList.addAll(scannedList);
			// With no books, only the no-results text is shown and the list gets no adapter.
			if (scanResultList.size() == 0) {
				mTextView.setText(getString(R.string.no_results));
			} else {
				int size = scanResultList.size();
				mTextView.setText(getResources().getString(R.string.scan_results));
				showResults();
			}
        }
    }
    
    /**
     * Imports each ticked book in scanResultList as one provider row, then removes those books
     * from the list in onPostExecute. total counts the ticked books as they are reached and is the
     * number shown in the completion message.
     */
    private class ImportAsyncTask extends AsyncTask<String, Integer, Integer> {
    	private int total;
        @Override
        protected Integer doInBackground(String... params) {
        	
        	String shelf = new String(params[0]);
        	boolean useFolderName = false;
        	// The marker string is the value ShelfSelectActivity returns for its use-folder-name
        	// choice. When it is seen, each book's shelf becomes the name of the folder holding
        	// it.
        	if(shelf.equals("$%X_FOLDER_NAME_$%X")){
        		useFolderName = true;
        	}
            for (ScanBook book : scanResultList) {
                if (book.isSelected()) {
                	// total rises before the try, so a book whose reading throws IOException is
                	// still counted.
                	total++;
                    try {
                               File f = book.getFile();
                                AbstractBookInfo newbook;
                            newbook = AbstractBookInfo.newBookInfo(f, -1);

                            Log.d(TAG, "Encode : " + encode);
                            try {
                                // Only .txt files get a guessed charset. If guessing returns null,
                                // the preference encoding is used; if it throws, the error is
                                // logged and the encoding left by newBookInfo is kept.
                                if (f.getName().toLowerCase().endsWith(".txt")) {
                                    String guessCharset = ConvertUtil.guessCharset(f.getAbsolutePath());
                                    Log.d(TAG, "Encode : " + guessCharset);
                                    if (guessCharset != null) {
                                        newbook.setEncode(guessCharset);
                                    } else {
                                        newbook.setEncode(encode);
                                    }
                                } else {
                                    newbook.setEncode(encode);
                                }
                            } catch (IOException e) {
                                Log.d(TAG, e.getMessage(), e);
                            }
                            newbook.setFile(f, true, ScanResultActivity.this);
 
                                ContentValues initialValues = new ContentValues();
                                initialValues.put("suggest_text_1", newbook.bookName);
                                // The absolute path stored in suggest_text_2 is what checkDBExist
                                // matches when skipImported is on.
                                initialValues.put("suggest_text_2", f.getAbsolutePath());
                                if(useFolderName){
	                            	// Takes the last segment of the parent folder: for
	                            	// /sdcard/books/novel.txt, sep points at the last slash, name
	                            	// becomes /sdcard/books, and then books.
	                            	int sep = f.getAbsolutePath().lastIndexOf("/");
	                            	String name = f.getAbsolutePath().substring(0, sep);
	                            	name = name.substring(name.lastIndexOf("/")+1, name.length());
	                            	Log.d(TAG, "name ----" + name);
	                                initialValues.put("book_group", name);
                                }else{
                                	Log.d(TAG, "shelf ----" + shelf);
	                            	initialValues.put("book_group", shelf);
                                }
                                initialValues.put("book_favor", 0);
                                initialValues.put("encode", newbook.fileEncode);
                                initialValues.put("format", newbook.fileFormat);
                                Log.d(TAG, newbook.bookName);
                                Log.d(TAG, f.getAbsolutePath());
                                Log.d(TAG, newbook.fileEncode);
                                Log.d(TAG, String.valueOf(newbook.fileFormat));
                                getContentResolver().insert(BookData.BookColumns.CONTENT_URI, initialValues);
                                
                                Log.d(TAG, "publish progress " + (total));
                                publishProgress(total);
                          
                    } catch (IOException e) {
                        Log.d(TAG, e.getMessage(), e);
                    }
                }
            }

            Log.d(TAG, "DONE loading template.");
            
            return total;
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
                progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
        	
        	dismissDialog(IMPORT_DIALOG_PROGRESS_ID);
        	
        	Utils.info(ScanResultActivity.this, getString(R.string.msg_tot_book_imported,total));
        	
        	//Remove selected books
        	ArrayList<ScanBook> selected= new ArrayList<ScanBook>();
        	// Ticked books are gathered first and removed in a second loop, because removing from
        	// scanResultList inside a for-each over it would throw
        	// ConcurrentModificationException.
        	for(int i=0 ;i<scanResultList.size();i++){
        		if(scanResultList.get(i).isSelected()){
        			selected.add(scanResultList.get(i));
        		}
        	}
        	for(ScanBook scanBook:selected){
        		Log.d(TAG, "Remove : " + scanBook.getName());
        		scanResultList.remove(scanBook);
        	}
        	// A fresh adapter is bound so the list shows the shortened scanResultList before the
        	// follow-up dialog asks what to do next.
        	adapter = new ScanListAdapter(ScanResultActivity.this, scanResultList);
    		mListView.setAdapter(adapter);
    		adapter.notifyDataSetChanged();
    		
        	showDialog(DIALOG_CONFIRM_CONT);
        
        }
    }
    
    /**
     * Returns true when the provider already has a row whose suggest_text_2 equals the given
     * absolute path. A null cursor counts as not imported, so the file is still listed.
     */
    private boolean checkDBExist(String path) {
        String selection = "suggest_text_2 = ?";
        String[] selectionArgs = {path};
        
        Cursor bookCursor = getContentResolver().query(BookData.BookColumns.CONTENT_URI, null, selection, selectionArgs, null);
        if (bookCursor != null) {
            boolean exists = bookCursor.getCount() > 0;
            bookCursor.close();
            return exists;
        } else {
            return false;
        }
    }
}
