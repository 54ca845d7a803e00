/*
 * Displays the chapter list of the book held by GobyApp and hands the tapped chapter back to the
 * caller as an activity result. onCreate reads the book first, builds the list from its chapter
 * array, and then wires the listeners that depend on that list.
 */
package com.welvolor.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.welvolor.reader.GobyApp;
import com.welvolor.reader.MainActivity;
import com.welvolor.reader.adapter.ChapterListAdapter;
import com.welvolor.reader.data.CommonValues;
import com.welvolor.reader.pdb.AbstractBookInfo;
import com.welvolor.util.widget.ActionBar;
import com.gobyreader.android.R;

/**
 * Shows the chapters of the current book and returns the selected one
 */
public class ChapterListActivity extends BaseActivity {

  String TAG = this.getClass().getSimpleName();

  ListView chapterListView;

  static final int DIALOG_CRT_SHELF_ID = 1;

  AbstractBookInfo mBook;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.chapter_list);
    
    // Ads are created only in the free version.
    if(CommonValues.isFreeVersion)
    {
      createAdmod();
    }

    GobyApp gobyApp = (GobyApp) getApplicationContext();
    // The book comes from the application object, so GobyApp must already hold one before this
    // screen opens; its name titles the action bar and its chapters fill the list.
    mBook = gobyApp.getmBook();

    ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);

    actionBar.setTitle(mBook.bookName);
    actionBar.setHomeAction(new ActionBar.IntentAction(this, MainActivity
        .createDashboardIntent(this), R.drawable.ic_home));
    actionBar.setDisplayHomeAsUpEnabled(false);

    // The list is built first because createListenser attaches its click handler to
    // chapterListView.
    this.createChapterList();

    createListenser();

  }

  private void createListenser() {
    chapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

            // The tapped position, an index into the book's chapter array, goes back in the
            // launching intent under "_sel_chapter_result".
            Intent intent = getIntent();
            intent.putExtra("_sel_chapter_result", pos);
            setResult(RESULT_OK, intent);
            finish();

          }

        });
    ImageButton backbutton = (ImageButton) findViewById(R.id.prevButton);

    backbutton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Closing here sets no result, so the caller receives the default cancelled result.
        finish();
      }
    });

  }

  private void createChapterList() {
    chapterListView = (ListView) findViewById(R.id.chapterList);
    ChapterListAdapter adapter = new ChapterListAdapter(this);

    adapter.setData(mBook.getChapterArray());

    chapterListView.setAdapter(adapter);
  }

}
