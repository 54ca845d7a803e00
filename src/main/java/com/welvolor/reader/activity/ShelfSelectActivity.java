/*
 * Lets the user pick the bookshelf for an import and returns it to the caller as the
 * "_sel_shelf_result" extra with RESULT_OK. Three paths set that result: tapping an existing shelf
 * name, typing a new name, or confirming the use-folder-name marker string that ScanResultActivity
 * checks for. Existing names come from the distinct book_group values in the book provider. Each
 * path writes the extra onto the intent that started this activity, passes it to setResult, and
 * then finishes.
 */
package com.welvolor.reader.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.welvolor.reader.data.BookData;
import com.welvolor.reader.data.CommonValues;
import com.welvolor.reader.widget.HomeAction;
import com.welvolor.util.utils.Utils;
import com.welvolor.util.widget.ActionBar;
import com.welvolor.util.widget.ActionListAdapter;
import com.gobyreader.android.R;

import java.util.ArrayList;

public class ShelfSelectActivity extends BaseActivity {
	String TAG = getClass().getSimpleName();
	/**
	 * Shelf names in list order; a tapped row's position indexes straight into this list.
	 */
	ArrayList<String> shelfList;
	String[] groups;
	Button crtShelfbutton;
	Button useFolderButton;
    ListView listView;
    
    final static int DIALOG_CRT_SHELF_ID = 1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	setContentView(R.layout.shelf_select_list);
    	
		if(CommonValues.isFreeVersion){
			createAdmod();
		}
    	
        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setTitle(R.string.lbl_bookshelf_select);
        actionBar.setHomeAction(new HomeAction(this));
        actionBar.setDisplayHomeAsUpEnabled(false);

		
		crtShelfbutton = (Button) findViewById(R.id.newShelfButton);
		useFolderButton = (Button) findViewById(R.id.useFolderButton);
        // createShelfList assigns listView, so it must run before createListenser and before the
        // skip_help block, which both use it.
        createShelfList();
        createListenser();
        
		boolean skipHelp = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"skip_help", false);
		if (skipHelp) { 		  
			RelativeLayout topMss = (RelativeLayout) findViewById(R.id.title_help);
			topMss.setVisibility(View.GONE);
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
			mlp.setMargins(0, 0, 0, 0);
		} 

    }

	private void createListenser() {
		// Confirming returns the marker string instead of a shelf name; cancelling only closes the
		// dialog and keeps this screen open.
		useFolderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	AlertDialog.Builder alert = new AlertDialog.Builder(ShelfSelectActivity.this);
            	alert.setIcon(R.drawable.ic_goby_home);
            	alert.setTitle(R.string.msg_use_folder);

            	alert.setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {

            		Intent intent = getIntent();
            		intent.putExtra("_sel_shelf_result", "$%X_FOLDER_NAME_$%X");
            		setResult(RESULT_OK, intent);
            		finish();
            		
            	}
            	})
            	.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
            	  public void onClick(DialogInterface dialog, int whichButton) {
            	    // Canceled.
            	  }
            	})
            	.create();
            	
            	alert.show();
            	
            }
        });
		
		
		crtShelfbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	AlertDialog.Builder alert = new AlertDialog.Builder(ShelfSelectActivity.this);
            	alert.setIcon(R.drawable.ic_goby_home);
            	alert.setTitle(R.string.msg_enter_new_bookshelf);


            	// Set an EditText view to get user input 
            	final EditText input = new EditText(ShelfSelectActivity.this);
            	alert.setView(input);

            	// An empty entry only shows an alert. The dialog still closes, so the user taps
            	// the new-shelf button again to retry.
            	alert.setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            	  String value = input.getText().toString();
            	  if(Utils.isEmpty(value)){
            		  Utils.alert(ShelfSelectActivity.this, getString(R.string.msg_pls_enter_new_shelf));
            	  }else{
            		  Utils.info(ShelfSelectActivity.this, value);
            		  Intent i = getIntent();
            		  i.putExtra("_sel_shelf_result", value);
            		  setResult(RESULT_OK, i);
            		  finish();
            	  }
            	  }
            	});

            	alert.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
            	  public void onClick(DialogInterface dialog, int whichButton) {
            	    // Canceled.
            	  }
            	});
            	
            	alert.show();
				
            	
            }
        });

		// Returns the tapped shelf name unchanged, so the imported books join that existing shelf.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {			
			      Utils.info(ShelfSelectActivity.this,shelfList.get(pos));
			      Intent intent = getIntent();
			      intent.putExtra("_sel_shelf_result", shelfList.get(pos));
			      setResult(RESULT_OK, intent);
			      finish();
			      
			}

		});
		
        ImageButton backbutton = (ImageButton) findViewById(R.id.prevButton);
        backbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	ShelfSelectActivity.this.finish();
            }
        });
		
		
	}

    private void createShelfList() {
		
		shelfList = getGoupList();

        listView = (ListView) findViewById(R.id.shelfList);
        ActionListAdapter adapter = new ActionListAdapter(this);
        adapter.setData(shelfList.toArray(new String[shelfList.size()]));
        listView.setAdapter(adapter);
    }

    /**
     * Queries all books ordered by book_group and keeps a name only when it differs from the one
     * before it; rows A, A, B give [A, B]. On an empty cursor isAfterLast is true right after
     * moveToFirst, so the loop never runs, and a null cursor also gives an empty list.
     */
    private ArrayList<String> getGoupList() {
        ArrayList<String> groupList = new ArrayList<String>();
        String prevGrouop = "";

        String orderBy = "book_group";
        Cursor cursor = this.getContentResolver().query(
                        BookData.BookColumns.CONTENT_URI, null,null, null, orderBy);
        if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                        // getColumnIndexOrThrow throws IllegalArgumentException if the provider's
                        // rows lack a book_group column.
                        int gIndex = cursor.getColumnIndexOrThrow("book_group");
                        String group = cursor.getString(gIndex);
                        if (!prevGrouop.equals(group)) {
                                groupList.add(group);
                                prevGrouop = group;
                        }
                        cursor.moveToNext();
                }
                cursor.close();
        } else {
            Log.d(TAG, "Nothing selected");
        }
        for (String group : groupList) {
            Log.d(TAG, "Shelf :" + group);
        }
        return groupList;
    }
	


}
