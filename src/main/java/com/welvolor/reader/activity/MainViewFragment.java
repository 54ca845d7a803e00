/*
 * Shows the library as a list of shelf names, of one shelf's books, of favourite books or of
 * recently read books, all read from the book content provider. viewType picks the mode, and
 * shelfName, empty when no shelf is open, picks between shelf names and one shelf's books.
 * createShelfList and createBookList replace bookList, which the adapter, the click handlers and
 * the popups all index by position. Popup actions and dialogs delete, rename, move, mark,
 * re-encode or describe rows, write the change to the provider and often broadcast BOOK_UPDATED,
 * whose receiver rebuilds the list in every registered instance. Opening a text book with no
 * stored chapters first runs loadChapter on a background task, which splits the file into chapters
 * and saves them on the book's row before the reader starts.
 */
package com.welvolor.reader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.welvolor.reader.MainActivity;
import com.welvolor.reader.adapter.BookViewListAdapter;
import com.welvolor.reader.data.BookData;
import com.welvolor.reader.data.CommonValues;
import com.welvolor.reader.pojo.Book;
import com.welvolor.reader.widget.HelpAction;
import com.welvolor.reader.widget.PopupAction;
import com.welvolor.util.utils.Utils;
import com.welvolor.util.widget.ActionItem;
import com.gobyreader.android.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;

public final class MainViewFragment extends Fragment implements BookViewListAdapter.OnBookSelectedListener{

    /**
     * Bundle keys under which onSaveInstanceState keeps shelfName and viewType for onCreate to
     * restore.
     */
    private static final String SHELF_NAME = "BookShelfFragment:ShelfName";
    private static final String VIEW_TYPE = "BookShelfFragment:ViewType";
    
    /**
     * View modes held in viewType: BOOKSHELF browses shelves and their books, FAVOR lists rows
     * with book_favor = 1, and RECENT lists up to 20 books with a positive read date.
     */
    static final int FAVOR       =1;
    static final int RECENT      =2;
    static final int BOOKSHELF   =0;
    
    String TAG = this.getClass().getSimpleName();

    
    BookViewListAdapter adapter;
    /**
     * Book the last popup or open acted on; onActivityResult moves it and LoadChapterAsyncTask
     * splits and opens it.
     */
    Book selectedBook;
    /**
     * Rows now shown, in adapter order; every click and popup position indexes into it, and in a
     * shelf's book list index 0 is the '...' back row.
     */
    ArrayList<Book> bookList;
    ListView        bookListView ;
    ProgressDialog  loadChapterDialog;
    /**
     * True while the rows are shelf names and false while they are books; it decides whether a tap
     * opens a shelf or a book and which popup a long press shows.
     */
    boolean isViewingBookShelf = true;
    int viewType =BOOKSHELF;
    /**
     * Name of the open shelf, or empty while the shelf list is shown.
     */
    String shelfName = "";
    /**
     * Set when Back cancels the chapter dialog; the background split still finishes, and only the
     * reader launch is skipped.
     */
    boolean isLoadChapterCancelled= false;
    /**
     * Working lists that loadChapter replaces on each call and then hands to the book, so
     * afterwards the book holds these same list objects.
     */
    ArrayList<String>  chapterListArray = new ArrayList<String>() ;
    ArrayList<Integer>  chapterLineNumList = new ArrayList<Integer>() ;
    ArrayList<Integer> chapterSizeList =new ArrayList<Integer>();
    /**
     * Charset picked in the encoding dialog, written to the book only when OK is pressed.
     */
    String  selectedChar = "";
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Position of the shelf last opened, so createShelfList scrolls back to it when the user
     * leaves that shelf.
     */
    int  upperFolderPos = 0;

    
    public MainViewFragment() {
        Log.d(TAG, "BookShelfFragment()");
        new MainViewFragment(BOOKSHELF);
    }

    /**
     * Sets the mode; only BOOKSHELF starts on shelf rows, and the other modes start on book rows.
     */
    public MainViewFragment(int type) {
        Log.d(TAG, "BookShelfFragment type :"+ type);
        viewType = type;
        if(viewType==BOOKSHELF){
            isViewingBookShelf = true;
        } else { 
            isViewingBookShelf = false;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate...");
        // Registered here and unregistered in onDestroy, so for its whole life the fragment
        // reloads on BOOK_UPDATED, including broadcasts it sends itself.
        getActivity().registerReceiver(receiver, new IntentFilter("com.gobyreader.android.BOOK_UPDATED"));
        
        // Both values are restored only when SHELF_NAME is present; onSaveInstanceState always
        // writes the two together, so a recreated fragment gets back both its mode and its open
        // shelf.
        if(savedInstanceState !=null  && savedInstanceState.containsKey(SHELF_NAME)){
            shelfName = savedInstanceState.getString(SHELF_NAME); 
            viewType = savedInstanceState.getInt(VIEW_TYPE);
        }
        Log.d(TAG, "onCreate Book " +shelfName);
        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "on Destory....");
        getActivity().unregisterReceiver(receiver);
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView...shelfName : " +shelfName);

        // Inflated with no parent; the adapter is created before any list is built because
        // createShelfList and createBookList push their rows into it.
        View view = inflater.inflate(R.layout.book_view, null);
        
        bookListView = (ListView)view.findViewById(R.id.listView);
        
        adapter = new BookViewListAdapter(getActivity(), this );
        bookListView.setAdapter(adapter);
        
        
        // Same choice as reload: in BOOKSHELF mode a non-empty saved shelfName reopens that
        // shelf's books, otherwise shelves are listed; FAVOR and RECENT always list books with no
        // back row.
        if(viewType==BOOKSHELF){
            if(shelfName != null && shelfName.length() >0 ){
                createBookList(shelfName);
                isViewingBookShelf = false;
            } else {
                createShelfList();
                isViewingBookShelf = true;
            }
        } else {
            createBookList(null);
            isViewingBookShelf = false;
        }
        
        
        // With skip_help set, the help title bar is hidden and the list's margins are zeroed so it
        // fills the space the bar took.
        boolean skipHelpPref = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("skip_help", false);
        if(skipHelpPref){
           RelativeLayout titleLayout= (RelativeLayout)view.findViewById(R.id.title_help);
           titleLayout.setVisibility(View.GONE);
           ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)bookListView.getLayoutParams();
           mlp.setMargins(0, 0, 0, 0);
           
        }
        
        createListenser();
        
        
        return view;
    }
    

    
    /**
     * Rebuilds the rows from the provider in the current mode; the BOOK_UPDATED receiver calls it
     * after any change.
     */
    private void reload(){
        if(viewType==BOOKSHELF){
            if(shelfName!=null && shelfName.length()>0){
                createBookList(shelfName);
                isViewingBookShelf = false;
            } else {
                createShelfList();
                isViewingBookShelf = true;
            }
        } else  {
            createBookList(null);
            isViewingBookShelf = false;
        }
    }

    /**
     * Wires taps and long presses to bookList by position, so both handlers rely on bookList
     * matching the adapter's order.
     */
    private void createListenser() {
        bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Any row named '...' is taken as the back row: it clears shelfName, returns to
                // the shelf list, which scrolls to upperFolderPos, and tells MainActivity that no
                // shelf is open.
                if(bookList.get(pos).getName().equals("...") ) { 
                    shelfName = "";
                    createShelfList();
                    isViewingBookShelf = true;
                    ((MainActivity)getActivity()).setBookShelf("");
                } else if(isViewingBookShelf){
                    // A shelf row opens that shelf: its position is kept for the way back, its
                    // name becomes shelfName, and the list jumps to the top.
                    upperFolderPos = pos;
                    shelfName = bookList.get(pos).getName();
                    createBookList(shelfName);
                    isViewingBookShelf = false;
                    MainActivity activity = ((MainActivity)getActivity());
                    activity.setBookShelf(shelfName);
                    bookListView.setSelectionAfterHeaderView();
                } else {
                    // A book row opens the book, splitting it into chapters first when it has
                    // none.
                    viewBook(bookList.get(pos));
                }
            }
            
        });
        
        bookListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
                // The "..." back row is no book: it has no menu.
                if(bookList.get(pos).getName().equals("...")) {
                    return true;
                } else if(isViewingBookShelf){
                    // Shelf rows get delete and rename; book rows get the full book popup.
                    showBookShelfPopup(v, pos);
                } else {
                    showBookPopup(v, pos);
                }
                return true;
            }
        });
        
    }


    /**
     * Replaces bookList with the shelf names and scrolls to the shelf last opened; callers, not
     * this method, set isViewingBookShelf.
     */
    private void createShelfList() {
        Log.d(TAG, "createShelfList");
        bookList= getGoupList();
        adapter.setData(bookList);
        adapter.notifyDataSetChanged();
        
        bookListView.setSelection(upperFolderPos);

        
    }

    
    /**
     * Builds one shelf row per distinct book_group value. The query returns every book sorted by
     * book_group, so equal groups are adjacent, and a row is added only when the group differs
     * from the previous one: groups A, A, B, C, C give rows A, B, C.
     */
    private ArrayList<Book>  getGoupList(){
        ArrayList<Book>  groupList = new ArrayList<Book>();
        // Starts empty, so a run of books at the start of the cursor whose group is the empty
        // string matches it and adds no shelf row.
        String prevGrouop ="";

        String orderBy = "book_group"; 
        Context ctx =  getActivity();
        
        Cursor cursor = ctx.getContentResolver().query(
                BookData.BookColumns.CONTENT_URI,
                null,
                null,
                null,
                orderBy);

        if (cursor != null) {
            
            // On an empty cursor moveToFirst leaves isAfterLast true, so the loop never runs and
            // the list stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int gIndex = cursor.getColumnIndexOrThrow("book_group");
                String group = cursor.getString(gIndex);
                if(!prevGrouop.equals(group)){
                    Book book = new Book();
                    book.setName(group);
                    book.setShelf(true);
                    groupList.add(book);
                    prevGrouop = group;
                }
                
                cursor.moveToNext();
            }
            
            cursor.close();
        } else {
            
            Log.d(TAG, "Nothing selected");
        }
        
        return groupList;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        Log.d(TAG, "onSaveInstanceState");
        // Written on every save, even when shelfName is empty, so onCreate always finds the key on
        // restore.
        outState.putString(SHELF_NAME, shelfName);
        outState.putInt(VIEW_TYPE, viewType);
        
    }

    /**
     * Adapter callback that finds the row by name to get a position for the popup. The first row
     * with an equal name wins, and when none matches, position 0 is used.
     */
    public void onBookSelected(Book book, View v) {
        Log.d(TAG, "Book selected :" + book);
        int target = 0;
        
        for(int i=0; i<bookList.size(); i++){
            if(bookList.get(i).getName().equals(book.getName())){
               
                target = i;
                break;
            }
        }
        
        Log.d(TAG, "target : " + target);
        if(isViewingBookShelf){
            showBookShelfPopup(v, target);
        } else {
            showBookPopup(v, target);
        }
    }

    
    /**
     * Shelf popup with delete, rename and help items; pos is captured, so each action works on
     * whatever row sits at pos in bookList when it is tapped.
     */
    private void showBookShelfPopup(View v, final int  pos){
     
        
        final PopupAction  mQuickAction  = new PopupAction(v);
        
        ActionItem  deleteAction = new ActionItem();
        deleteAction.setIcon(getResources().getDrawable(R.drawable.action_delete));
        deleteAction.setTitle(getString(R.string.lbl_delete));
        deleteAction.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                mQuickAction.dismiss();
                deleteShelf(pos);
            }
        });

        mQuickAction.addActionItem(deleteAction);
        
        ActionItem  renameAction = new ActionItem();
        renameAction.setIcon(getResources().getDrawable(R.drawable.action_rename));
        renameAction.setTitle(getString(R.string.lbl_rename));
        renameAction.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                mQuickAction.dismiss();
                renameShelf(pos);
            }
        });

        mQuickAction.addActionItem(renameAction);

        
        String helpText = getString(R.string.msg_shelf_del_help);
        HelpAction helpAction = new HelpAction(getActivity(), mQuickAction, helpText);
        mQuickAction.addActionItem(helpAction);        
        
        mQuickAction.setAnimStyle(4);
        mQuickAction.show();
    }
    
    

    /**
     * For a shelf name, rebuilds bookList with the back row '...' at index 0 ahead of the shelf's
     * books, which shifts each book's position by one; for a null or empty name it holds only the
     * books the mode selects.
     */
    private void createBookList(String shelfName) {
       
        if(shelfName!=null && shelfName.length()>0){
            bookList = new ArrayList<Book>() ;
            Book book = new Book();
            book.setName("...");
            bookList.add(book);
            bookList.addAll(getBookList(shelfName));
        } else {
            bookList = getBookList(null);
        }
        adapter.setData(bookList);
        adapter.notifyDataSetChanged();
    }


    /**
     * The query follows viewType, not the argument: FAVOR and RECENT ignore shelfName, and only
     * the shelf query binds it as a selection argument.
     */
    private ArrayList<Book>  getBookList(String shelfName){
        Log.d(TAG, "getBookList " + shelfName + " ViewType : "+viewType);
        String orderBy = "";
        Cursor cursor = null;
        ArrayList<Book>  bookList = new ArrayList<Book> ();

        if(viewType==FAVOR){
            // Sorted by the column named replace, then by suggest_text_2, which getBookFromCursor
            // reads as the path.
            orderBy = "replace , suggest_text_2";
            String selection = "book_favor = 1";
            cursor = getActivity().getContentResolver().query(
                    BookData.BookColumns.CONTENT_URI,
                    null,
                    selection,
                    null,
                    orderBy);

            
        } else if(viewType==RECENT){
            // Newest read first; rows whose read date is 0 or below are left out.
            orderBy = "bookreaddate DESC";
            String selection = "bookreaddate > 0";
            
            cursor = getActivity().getContentResolver().query(
                    BookData.BookColumns.CONTENT_URI,
                    null,
                    selection,
                    null,
                    orderBy);
        } else {
            orderBy = "replace , suggest_text_2";
            // The shelf name is passed as a bound argument, so a name containing quotes needs no
            // escaping.
            String selection = "book_group = ?" ;
            String [] selectionArgs = {
                    shelfName
            };
            cursor = getActivity().getContentResolver().query(
                    BookData.BookColumns.CONTENT_URI,
                    null,
                    selection,
                    selectionArgs,
                    orderBy);

        }
        

        if (cursor != null) {
            cursor.moveToFirst();
            int count =0;
            if(viewType==RECENT){
               
                // recent list is limited to 20 books
                while (!cursor.isAfterLast()) {
                    bookList.add(getBookFromCursor(cursor));
                    cursor.moveToNext();
                    count++;
                    // Only the first 20 rows are taken: with 25 recent books, count reaches 20
                    // after the twentieth row and the loop stops, leaving the 5 oldest out.
                    if(count>=20){
                        break;
                    }
                }
            }else {
            
                while (!cursor.isAfterLast()) {
                    bookList.add(getBookFromCursor(cursor));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            
        } else {
            
            Log.d(TAG, "Nothing selected");
        }
        return bookList;
    }


    /**
     * Maps one provider row to a Book. Each column is looked up with getColumnIndexOrThrow, so a
     * row that lacks any of them throws IllegalArgumentException instead of giving a partial book.
     */
    private Book getBookFromCursor(Cursor cursor){
        int idIndex = cursor.getColumnIndexOrThrow("_id");
        int bookIndex = cursor.getColumnIndexOrThrow("suggest_text_1");
        int pathIndex = cursor.getColumnIndexOrThrow("suggest_text_2");
        int formatIndex = cursor.getColumnIndexOrThrow("format");
        int encodeIndex = cursor.getColumnIndexOrThrow("encode");
        int lastOffsetIndex = cursor.getColumnIndexOrThrow("lastoffset");
        int lastChapterIndex = cursor.getColumnIndexOrThrow("lastchapter");
        int favorIndex = cursor.getColumnIndexOrThrow("book_favor");
        int lastReadIndex = cursor.getColumnIndexOrThrow("bookreaddate");
        int chListIndex = cursor.getColumnIndexOrThrow("chapterlist");
        int chLineListIndex = cursor.getColumnIndexOrThrow("chapterlinelist");
        int chSizeListIndex = cursor.getColumnIndexOrThrow("chaptersizelist");
        
        Book book = new Book();
        book.setId(cursor.getInt(idIndex));
        book.setName(cursor.getString(bookIndex));
        book.setPath(cursor.getString(pathIndex));
        book.setFavor(cursor.getInt(favorIndex));
        book.setFormat(cursor.getInt(formatIndex));
        
        book.setEncode(cursor.getString(encodeIndex));
        book.setLastOffset(cursor.getInt(lastOffsetIndex));
        book.setLastChapter(cursor.getInt(lastChapterIndex));
        book.setLastReadDate(cursor.getLong(lastReadIndex));

        
        String str = cursor.getString(chListIndex);
        // Split on the whole "@@@", so a title may hold '@'. The trailing separator, and an empty
        // column, add no element.
        book.setChaptersList(new ArrayList<String>());
        for(String token : str.split("@@@")){
            if(token.length()>0) book.getChaptersList().add(token);
        }

        str = cursor.getString(chLineListIndex);
        book.setChapterLineNumList(new ArrayList<Integer>());
        for(String token : str.split("@@@")){
            // The line and size lists use the same format with decimal integers, so "1@@@57@@@"
            // gives [1, 57]; a token that is not a number throws NumberFormatException.
            if(token.length()>0) book.getChapterLineNumList().add(new Integer(token));
        }
        
        str = cursor.getString(chSizeListIndex);
        book.setChapterSizeList(new ArrayList<Integer>());
        for(String token : str.split("@@@")){
            if(token.length()>0) book.getChapterSizeList().add(new Integer(token));
        }

        return book;
        
    }
    
    /**
     * A text book needs chapter lists before the reader opens, so a missing or empty list starts
     * the background split and onPostExecute opens the reader afterwards. Any other format opens
     * the reader at once, passing the row id under _sel_book_result.
     */
    private void  viewBook(Book selectedBook){
        // Kept in the field because LoadChapterAsyncTask reads the book from here.
        this.selectedBook = selectedBook;

        
        if(selectedBook.isTxtBook()){
            if(selectedBook.getChaptersList()==null|| selectedBook.getChaptersList().size()==0){
                showLoadChapterDialog();
                new LoadChapterAsyncTask().execute();
            } else {
                Intent intent  = new Intent(getActivity(), HaodooBookReaderActivity.class);
                intent.putExtra("_sel_book_result", selectedBook.getId());
                startActivity(intent);
            }
        }else {
            Intent intent  = new Intent(getActivity(), HaodooBookReaderActivity.class);
            intent.putExtra("_sel_book_result", selectedBook.getId());
            startActivity(intent);
        }
        
    }
    
    /**
     * Splits a text book into chapters and stores the result on its row. The file is scanned
     * twice: once to detect a heading pattern, then again to record each chapter's title, 1-based
     * start line and byte size. It runs on the AsyncTask's background thread, or in the reader for
     * a text book that no shelf has opened yet.
     */
    public void loadChapter(Book book, ContentResolver resolver) throws IOException{
        String line ;
        
        DateTime dt1 = new DateTime();
        Log.d(TAG, "Start set file for txt " + dt1);
        // Fresh lists on each call, so a second call never appends to the previous book's
        // chapters.
        chapterListArray = new ArrayList<String>(); 
        chapterLineNumList = new ArrayList<Integer>();
        chapterSizeList = new ArrayList<Integer>();
        
        // Fallback split into blocks of 200 lines, built alongside the heading split and used when
        // the heading split finds one chapter or none.
        ArrayList<String>  dummyChapterListArray = new ArrayList<String>() ; 
        ArrayList<Integer>  dummychapterLineNumList = new ArrayList<Integer>() ;
        ArrayList<Integer> dummychapterSizeList = new ArrayList<Integer>();
        
        int chapterSize=0;
        int dummychapterSize=0;

        
        File file = new File(book.getPath());
        Log.d(TAG, "file size : " + file.length());
        InputStream in = new FileInputStream(file);
        // Lines are decoded with the book's own encoding; an encoding name the platform does not
        // know fails here with UnsupportedEncodingException, an IOException the caller must
        // handle.
        BufferedReader input = new BufferedReader(new InputStreamReader(in, book.getEncode()));
        // line1 is the 1-based line number; dummyLine counts lines since the current fallback
        // block began.
        int line1 = 0; 
        int dummyLine = 0; 
        String patternString ="" ; 
        
        // detect the chapter heading pattern from the first matching line
        while ((line = input.readLine()) != null && patternString.length()<=0) {
            // First pass: stops at the first trimmed line that matches a candidate. Candidates are
            // tried in the order written, so an earlier one wins when a line matches several; if
            // no line matches, patternString stays empty and only the fallback split is used.
            String testStr = line.trim();
          
            
            if(testStr.matches(".{0,5}第.{1,5}卷.{0,20}")){
                patternString =".{0,5}第.{1,5}卷.{0,20}";
            } else if(testStr.matches(".{0,5}第.{1,5}章.{0,20}")){
                patternString =".{0,5}第.{1,5}章.{0,20}";
            
            } else if(testStr.matches(".{0,5}第.{1,5}集.{0,20}")){
                patternString =".{0,5}第.{1,5}集.{0,20}";
            } else if(testStr.matches("卷.{1,5}.{0,20}")){
                patternString ="卷.{1,5}.{0,20}";
            } else if(testStr.matches(".{0,5}第.{1,5}話.{0,20}")){
                patternString =".{0,5}第.{1,5}話.{0,20}";
            } else if(testStr.matches("[一二三四五六七八九十]{1,3}")){
                // Bare numbering lines also count as headings: one to three characters from a
                // fixed set, or one to three digits, optionally followed by up to ten dots.
                patternString ="[一二三四五六七八九十]{1,3}";
            } else if(testStr.matches("Chapter.{1,3}.{0,10}")){
                patternString ="Chapter.{1,3}.{0,10}";
            } else if(testStr.matches("CHAPTER.{1,3}.{0,10}")){
                patternString ="CHAPTER.{1,3}.{0,10}";
            } else if(testStr.matches("（.{1,3}）.{0,10}")){
                patternString ="（.{1,3}）.{0,10}";
            } else if(testStr.matches("[1234567890]{1,3}")){
                patternString ="[1234567890]{1,3}";
            } else if(testStr.matches("[1234567890]{1,3}\\.{1,10}")){
                patternString ="[1234567890]{1,3}\\.{1,10}";
            } 
           
        }

        Log.d(TAG, "Pattern String : " + patternString);

        // Reopened so the second pass counts lines from the start of the file; the first pass may
        // have stopped partway.
        input.close();
        
        in = new FileInputStream(file);
        input = new BufferedReader(new InputStreamReader(in, book.getEncode()));
        
        if(patternString.length()>0) {
            while ((line = input.readLine()) != null) {
                line1++;
                dummyLine ++;
               
    
                String testStr = line.trim();
                // A trimmed line is a heading if it matches the detected pattern or the chapter
                // form that is second in the candidate list, which is accepted whatever pattern
                // was detected.
                if(testStr.matches(patternString) || testStr.matches(".{0,5}第.{1,5}章.{0,20}")){ 
                
                    if(line1!=1  && chapterListArray.size()==0){
                        chapterListArray.add("序");
                        chapterLineNumList.add(1);
                        chapterSizeList.add( new Integer(chapterSize));
                    } else if(chapterListArray.size()!=0){
                        chapterSizeList.add( new Integer(chapterSize));
                    } 
                
                    chapterListArray.add(line.trim());
                    chapterLineNumList.add(line1);
                    // Sizes are byte counts from String.getBytes(), which uses the platform
                    // default charset rather than the book's encoding, and they leave out line
                    // terminators; a heading line counts toward its own chapter.
                    chapterSize = line.getBytes().length;
                } else {
                    chapterSize = chapterSize + line.getBytes().length;
                }
                // fallback chapters every 200 lines
                if(line1!=1  && dummyLine != 200){
                    dummychapterSize = dummychapterSize + line.getBytes().length;
                } else {
                    dummyLine = 0; 
                    dummyChapterListArray.add("第" + (dummyChapterListArray.size()+1) +"章");
                    dummychapterLineNumList.add(line1);
                    
                    // The first block has no predecessor to close, so its size is appended only
                    // when the next block starts or after the loop.
                    if(dummyChapterListArray.size()!=1){
                        dummychapterSizeList.add(new Integer(dummychapterSize));
                    }
                    dummychapterSize = line.getBytes().length;
                }
            }
        } else {
            // With no pattern only the fallback lists are built; chapterSize still sums the whole
            // file, but chapterListArray stays empty, so the fallback replaces it below.
            while ((line = input.readLine()) != null) {
                line1++;
                dummyLine ++;
                
                chapterSize = chapterSize + line.getBytes().length;
                if(line1!=1  && dummyLine != 200){
                    dummychapterSize = dummychapterSize + line.getBytes().length;
                } else {
                    dummyLine = 0; 
                    dummyChapterListArray.add("第" + (dummyChapterListArray.size()+1) +"章");
                    dummychapterLineNumList.add(line1);
                    if(dummyChapterListArray.size()!=1){
                        dummychapterSizeList.add(new Integer(dummychapterSize));
                    }
                    dummychapterSize = line.getBytes().length;
                }
            } 
        }
      
    
        input.close();                
        //last chapter
        chapterSizeList.add( new Integer(chapterSize));
        // The fallback's last block is closed the same way, so when the file has any lines each
        // list holds one size per chapter.
        dummychapterSizeList.add(new Integer(dummychapterSize) );
        
        if(chapterListArray.size()<=1){
            chapterListArray.clear();
            chapterLineNumList.clear();
            chapterSizeList.clear();
            
            chapterListArray.addAll(dummyChapterListArray);
            chapterLineNumList.addAll(dummychapterLineNumList);
            chapterSizeList.addAll(dummychapterSizeList);
        }
        
        book.setChaptersList(chapterListArray);
        book.setChapterLineNumList(chapterLineNumList);
        book.setChapterSizeList(chapterSizeList);

        DateTime dt2 = new DateTime();
        Log.d(TAG, "End : " + dt2);
        long diff = dt2.getMillis() - dt1.getMillis();
        Log.d(TAG, "Time : " + diff);

     
        Log.d(TAG, "preload chaptersList size " + chapterListArray.size());
        Log.d(TAG, "preload chapterLineNumList size " + chapterLineNumList.size());
        Log.d(TAG, "preload chapterSizeList size " + chapterSizeList.size());
        
        // Each list is joined with '@@@' after every entry, the format getBookFromCursor splits:
        // titles [序, A] become "序@@@A@@@".
        StringBuffer chapterListBuf =  new StringBuffer();
        int i=0;
        for(i=0; i<chapterListArray.size();i++){
            chapterListBuf.append(chapterListArray.get(i));
            chapterListBuf.append("@@@");
        }
        
        StringBuffer chapterLineBuf =  new StringBuffer();
        for(i=0; i<chapterLineNumList.size();i++){
            chapterLineBuf.append(chapterLineNumList.get(i));
            chapterLineBuf.append("@@@");
        }

        StringBuffer chapterSizeBuf =  new StringBuffer();
        for(i=0; i<chapterSizeList.size();i++){
            chapterSizeBuf.append(chapterSizeList.get(i));
            chapterSizeBuf.append("@@@");
        }

        
        ContentValues initialValues = new ContentValues();
        
        // Resets the reading position to chapter 0, offset 0, and stamps bookreaddate with the
        // current time, which also makes the book match the RECENT query (bookreaddate > 0).
        initialValues.put("lastchapter", 0);
        initialValues.put("lastoffset", 0);
        initialValues.put("chapterlist", chapterListBuf.toString());
        initialValues.put("chapterlinelist", chapterLineBuf.toString());
        initialValues.put("chaptersizelist", chapterSizeBuf.toString());
        initialValues.put("bookreaddate", new Date().getTime());

        // Updates only the row whose id is appended to the content URI.
        Uri uri = Uri.withAppendedPath(BookData.BookColumns.CONTENT_URI, book.getId()+"");
        resolver.update(uri, initialValues, null, null);
    }

    /**
     * Back cancels the dialog but a touch outside does not; the flag is cleared on each show so an
     * earlier cancel never blocks a later open.
     */
    private void showLoadChapterDialog() {
        loadChapterDialog = new ProgressDialog(getActivity());
        loadChapterDialog.setCancelable(true);
        loadChapterDialog.setCanceledOnTouchOutside(false);
        isLoadChapterCancelled = false;
        loadChapterDialog.setMessage(getString(R.string.load_chapter));
        loadChapterDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadChapterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Log.d(TAG, "indexing cancel");
               isLoadChapterCancelled =true;
            }
        });
        loadChapterDialog.show();
    }

    /**
     * Confirms a shelf delete: the positive button removes only the rows, the neutral one also
     * deletes each book's file, and cancel does nothing.
     */
    private void deleteShelf(final int pos) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
         alert.setIcon(R.drawable.ic_goby_home); 
         alert.setTitle(getString(R.string.msg_del_bookshelf, bookList.get(pos).getName()));
         alert.setMessage("警告!!! 刪除鏈結不會刪除 SDCard 上的小說. 但刪除檔案會刪除 SDCard 上的小說");

         alert.setPositiveButton(R.string.del_link, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
                 deleteShelfDB(pos, false);
             }
         })
         
        .setNeutralButton(R.string.del_file, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                deleteShelfDB(pos, true);
            }
        })
         .setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener(){

            public void onClick(DialogInterface dialog, int whichButton) {
            }
             
         })
         .create();
         
         alert.show();        
    }
    
    /**
     * Removes the shelf row from the list first, then, when asked, deletes the book files, and
     * finally deletes every provider row in that group.
     */
    private void deleteShelfDB(int pos, boolean isDelFile) {
        

        final String shelfName = bookList.get(pos).getName();
        bookList.remove(pos);
        adapter.notifyDataSetChanged();
        
        if(isDelFile){
            // The file list is read before the rows are deleted, because the paths come from those
            // rows.
            ArrayList<Book>  books = getBookList(shelfName);

            for(Book book:books ){
                File f = new File(book.getPath());
                if(f.exists()){
                    // A file that no longer exists is skipped.
                    f.delete();
                }
            }
            
        }
        
        final String selection = "book_group = ?" ;
        final String [] selectionArgs = {
                shelfName
        };


        final Uri uri = BookData.BookColumns.CONTENT_URI;
        Log.d(TAG, "URI :" + uri);
        Context ctx =  getActivity();
        // Deletes every row whose book_group equals the shelf name, the same rows getGoupList
        // grouped into this shelf.
        ctx.getContentResolver().delete(uri, selection, selectionArgs);
        
        Utils.info(getActivity(), getString(R.string.msg_is_deleted, shelfName));

    }
    
    /**
     * Asks for a new shelf name, prefilled with the current one; an empty entry shows an alert and
     * changes nothing.
     */
    private void renameShelf(final int  pos){
      
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
         alert.setIcon(R.drawable.ic_goby_home); 
        alert.setTitle(R.string.msg_enter_shelf_name);
        
        final EditText input = new EditText(getActivity());
        input.setText(bookList.get(pos).getName());
        
        

        alert.setView(input);

        alert.setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            String value = input.getText().toString();
            if(Utils.isEmpty(value)){
                Utils.alert(getActivity(), getString(R.string.msg_pls_enter_new_shelf));
            } else {
                renameShelfDB(pos, value);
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

    /**
     * Renames the row in place, then moves every book of the old group to the new name. Renaming
     * to an existing shelf's name merges the two, since shelves are only distinct book_group
     * values.
     */
    private void renameShelfDB(int pos, String newName ) {
        final  String oldName = bookList.get(pos).getName();
        bookList.get(pos).setName(newName);
        adapter.notifyDataSetChanged();
        
        final String selection = "book_group = ?" ;
        final String [] selectionArgs = {
                oldName
        };
        final ContentValues initialValues = new ContentValues();
        initialValues.put("book_group", newName);
        Uri uri = BookData.BookColumns.CONTENT_URI;
        Log.d(TAG, "URI :" + uri);
        
        Context ctx =  getActivity();
        ctx.getContentResolver().update(uri, initialValues, selection, selectionArgs);
        
        Utils.info( getActivity(),getString(R.string.msg_shelf_name_updated_to, newName));
    }
    
    /**
     * Book popup with delete, rename, favourite, move, encoding, info and help items. selectedBook
     * is set here because the move result arrives later in onActivityResult and reads the book
     * from that field.
     */
    private void showBookPopup(View v, final int pos){
   
        final PopupAction mQuickAction = new PopupAction(v);
        
        selectedBook =  bookList.get(pos);

        ActionItem  deletefAction = new ActionItem();
        deletefAction.setIcon(getResources().getDrawable(R.drawable.action_delete));
        deletefAction.setTitle(getResources().getString(R.string.lbl_delete));
              
        deletefAction.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                mQuickAction.dismiss();
                deleteBook(bookList.get(pos));
            }
        });

        mQuickAction.addActionItem(deletefAction);
                
        ActionItem  renameAction = new ActionItem();
        renameAction.setIcon(getResources().getDrawable(R.drawable.action_rename));
        renameAction.setTitle(getResources().getString(R.string.lbl_rename));
        renameAction.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                mQuickAction.dismiss();
                renameBook(bookList.get(pos));
            }
        });

        mQuickAction.addActionItem(renameAction);

        ActionItem  favorAction = new ActionItem();
        favorAction.setIcon(getResources().getDrawable(R.drawable.action_favor_bar));
        favorAction.setTitle(getResources().getString(R.string.lbl_favor));
        favorAction.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Log.d(TAG, "" + bookList.get(pos));
                
                ContentValues initialValues = new ContentValues();
                // Toggles the favourite flag: 0 becomes 1 and any other value becomes 0, both in
                // memory and in the row, then broadcasts so favourite lists reload.
                if(bookList.get(pos).getFavor() ==0){
                    bookList.get(pos).setFavor(1);
                    initialValues.put("book_favor", 1);
                }else {
                    bookList.get(pos).setFavor(0);
                    initialValues.put("book_favor", 0);
                }
                adapter.notifyDataSetChanged();
                Uri uri = Uri.withAppendedPath(BookData.BookColumns.CONTENT_URI, bookList.get(pos).getId()+"");
                Log.d(TAG, "URI :" + uri);
                getActivity().getContentResolver().update(uri, initialValues, null, null);
                boardcastMsg();

                mQuickAction.dismiss();
            }
        });

        mQuickAction.addActionItem(favorAction);
        

        ActionItem  moveAction = new ActionItem();
        moveAction.setIcon(getResources().getDrawable(R.drawable.action_move));
        moveAction.setTitle(getResources().getString(R.string.lbl_move));
        moveAction.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                mQuickAction.dismiss();
                moveBook(bookList.get(pos));
            }
        });

        mQuickAction.addActionItem(moveAction);
                
        ActionItem  encodeAction = new ActionItem();
        encodeAction.setIcon(getResources().getDrawable(R.drawable.action_encode));
        encodeAction.setTitle(getResources().getString(R.string.lbl_encode));
        encodeAction.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                mQuickAction.dismiss();
                setupEncode(bookList.get(pos));
            }
        });
        mQuickAction.addActionItem(encodeAction);

        ActionItem  infoAction = new ActionItem();
        infoAction.setIcon(getResources().getDrawable(R.drawable.action_info));
        infoAction.setTitle(getResources().getString(R.string.lbl_info));
        infoAction.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                mQuickAction.dismiss();
                showBookInfo(bookList.get(pos));
            }
        });

        mQuickAction.addActionItem(infoAction);

        String helpText = getResources().getString(R.string.msg_deleted_book_help);
        HelpAction helpAction = new HelpAction(getActivity(), mQuickAction, helpText);
        mQuickAction.addActionItem(helpAction);
        mQuickAction.setAnimStyle(4);
        
        mQuickAction.show();    
    }
    
    
    /**
     * The book to move is taken from selectedBook, set in showBookPopup, when SHELF_REQUEST_CODE
     * returns.
     */
    private void moveBook(Book book) {
        final Intent intent = new Intent (getActivity(), ShelfSelectActivity.class);
        startActivityForResult(intent, CommonValues.SHELF_REQUEST_CODE);
    }


    /**
     * Same three choices as deleteShelf, for one book: remove only its row, or also its file.
     */
    private void deleteBook(final Book book){
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setIcon(R.drawable.ic_goby_home); 
        alert.setTitle(getString(R.string.msg_delete_book, book.getName()));
        alert.setMessage("警告!!! 刪除鏈結不會刪除 SDCard 上的小說. 但刪除檔案會刪除 SDCard 上的小說");

        alert.setPositiveButton(R.string.del_link, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                deleteBookDB(book, false);
                boardcastMsg();
            }
        })
        .setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .setNeutralButton(R.string.del_file, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int whichButton) {
            deleteBookDB(book, true);
           }
       })
        .create();
        
        alert.show();        
    }
    
    /**
     * Removes every list entry with this book's id, then the file if asked, then the row by id,
     * and broadcasts the change.
     */
    private void deleteBookDB(final Book book, boolean isDeletFile) {
        for(int i=0; i<bookList.size(); i++){
            if(bookList.get(i).getId()==book.getId()){
                bookList.remove(i);
            }
        }
              
        adapter.notifyDataSetChanged();
        if(isDeletFile){
            File f = new File(book.getPath());
            if(f.exists()){
                f.delete();
            }
        }
        
        Uri uri = Uri.withAppendedPath(BookData.BookColumns.CONTENT_URI, book.getId()+"");
        Log.d(TAG, "URI :" + uri);
        getActivity().getContentResolver().delete(uri, null, null);

        boardcastMsg();

        Utils.info(getActivity(),getString(R.string.msg_is_deleted, book.getName()));
        
    }

    /**
     * Prompts for a new title; empty input shows an alert, otherwise the title is saved and a
     * broadcast is sent.
     */
    private void renameBook(final Book book){
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
         alert.setIcon(R.drawable.ic_goby_home); 
        alert.setTitle(R.string.lbl_enter_book_name);
        
        final EditText input = new EditText(getActivity());
        input.setText(book.getName());
        

        alert.setView(input);

        alert.setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                if(Utils.isEmpty(value)){
                    Utils.alert(getActivity(), getString(R.string.msg_pls_enter_book_name));
                } else {
                    renameBookDB(book, value);
                    boardcastMsg();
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
        
    /**
     * Changes suggest_text_1, the title column getBookFromCursor reads; the path column is left as
     * it is, so the file keeps its name.
     */
    private void renameBookDB(final Book book, final String newname) {
        final Uri uri ;

        final ContentValues initialValues = new ContentValues();
        book.setName(newname);
        initialValues.put("suggest_text_1",newname);
        adapter.notifyDataSetChanged();
        uri = Uri.withAppendedPath(BookData.BookColumns.CONTENT_URI, book.getId()+"");

        Log.d(TAG, "URI :" + uri);
        getActivity().getContentResolver().update(uri, initialValues, null, null);
        
        Utils.info(getActivity(), getString(R.string.msg_book_name_upd_to, newname));
        
    }

    /**
     * Drops the book from the current list, since it no longer belongs to the shelf shown, writes
     * the new group to its row and broadcasts.
     */
    private void moveBookDB(final  Book book, final String newShelf ) {
        final Uri uri;

        final ContentValues initialValues = new ContentValues();
        for(int i=0; i<bookList.size(); i++){
            if(bookList.get(i).getId()==book.getId()){
                bookList.remove(i);
            }
        }
        initialValues.put("book_group", newShelf);
        adapter.notifyDataSetChanged();
        uri = Uri.withAppendedPath(BookData.BookColumns.CONTENT_URI, book.getId()+"");
        Log.d(TAG, "URI :" + uri);
        getActivity().getContentResolver().update(uri, initialValues, null, null);
        boardcastMsg();
        Utils.info(getActivity(), getString(R.string.msg_shelf_upd_to, newShelf));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult");
        
        // SHELF_REQUEST_CODE is moveBook's request code. An empty result is ignored, and the
        // current shelf is rejected as a target.
        if (requestCode == CommonValues.SHELF_REQUEST_CODE) {
            // Any other result code, such as a cancelled picker, leaves everything unchanged.
            if (resultCode == Activity.RESULT_OK) {

                final String selectedShelf = intent.getStringExtra("_sel_shelf_result");
                Log.d(TAG, selectedShelf);
                if(!Utils.isEmpty(selectedShelf)){
                    if(selectedShelf.equals(shelfName)){
                        Utils.alert(getActivity(), getString(R.string.msg_self_name_same));
                        return;
                    } else {
                        // Asks before moving; OK moves selectedBook, the book whose popup started
                        // the move.
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setIcon(R.drawable.ic_goby_home); 
                        alert.setTitle(getString(R.string.msg_move_book_to, selectedShelf));
                    
                        alert.setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int whichButton) {
                        
                             moveBookDB(selectedBook, selectedShelf);
                         }
                          })
                            .setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener(){
                
                             public void onClick(DialogInterface dialog, int whichButton) {
                             }
                         
                            })
                        .create();
             
                        alert.show();
                    }
                }
            } 
              
        } 
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    
    /**
     * Lists title, path, encoding and last read time; the time is formatted as yyyy/MM/dd HH:mm:ss
     * in the device's default time zone, and a value of 0 shows the epoch instant.
     */
    private void showBookInfo(Book book) {
        
        Log.d(TAG, "Last read date : " + book.getLastReadDate());
        String dtStr = sdf.format(new Date(book.getLastReadDate()));
        String msg =getString(R.string.lbl_name)+ ":\n"+ book.getName() +"\n\n";
        msg +=getString(R.string.lbl_path)+ ":\n" +book.getPath() +"\n\n";
        msg +=getString(R.string.lbl_encode)+ ":\n" + book.getEncode()+"\n\n";
        msg +=getString(R.string.lbl_last_read_date)+ ":\n" + dtStr;
        
        Dialog infoDialog = new AlertDialog.Builder(getActivity())
            .setIcon(R.drawable.ic_alert)
            .setTitle(R.string.lbl_book_info)
            .setMessage(msg)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
            .create();

        infoDialog.setCancelable(true);
        infoDialog.setCanceledOnTouchOutside(true);
        
        infoDialog.show();
    }

    /**
     * Preselects the book's encoding in the charset list by a case-insensitive match; the last
     * match wins, and with no match item 0 is preselected, so OK without a tap then writes item 0.
     */
    private void setupEncode(final Book book) {
        int tgt =0;
        
        final String [] charSetArray =getResources().getStringArray(R.array.charset);
                
        for(int i=0;i<charSetArray.length; i++){
            Log.d(TAG, charSetArray[i]);
            if(book.getEncode().equalsIgnoreCase(charSetArray[i])){
                tgt = i;
            }
        }
        selectedChar = charSetArray[tgt];
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
        .setIcon(R.drawable.ic_encode_white)
        .setTitle(R.string.lbl_encode)
        .setSingleChoiceItems(R.array.charset, tgt,
                               new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(TAG, "Selected :" +charSetArray[whichButton]);
                selectedChar = charSetArray[whichButton];
            }
        })
        .setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
            // OK writes selectedChar: the preselected item, or the one tapped since.
            public void onClick(DialogInterface dialog, int whichButton) {
               final ContentValues initialValues = new ContentValues();

               book.setEncode(selectedChar);
               initialValues.put("encode", selectedChar);
               // No broadcast is sent here; only this instance's list shows the change until it
               // reloads.
               adapter.notifyDataSetChanged();
               Uri uri = Uri.withAppendedPath(BookData.BookColumns.CONTENT_URI, book.getId()+"");
               Log.d(TAG, "URI :" + uri);
               getActivity().getContentResolver().update(uri, initialValues, null, null);
            }
        })
        .setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener(){

            public void onClick(DialogInterface dialog, int whichButton) {
            }
            }).create();

        dlg.show();        
    }
    
    /**
     * At the shelf list it returns false and changes nothing; from a book list it returns to the
     * shelf list, tells MainActivity that no shelf is open, and returns true.
     */
    public boolean goUpper() {
        
        Log.d(TAG, "goUpper");
        boolean retVal =true;
        
        if(isViewingBookShelf){
            retVal = false;
        }else {
            shelfName = "";
            createShelfList();
            isViewingBookShelf = true;
            ((MainActivity)getActivity()).setBookShelf("");
        }
        return retVal;
    }
    
    /**
     * Rebuilds the list on each BOOK_UPDATED broadcast, from this instance or any other sender,
     * after clearing the adapter's selection.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
          
            if (intent.getAction().equals("com.gobyreader.android.BOOK_UPDATED")) {
                adapter.clearSelectedItems();
                reload();
             } 
        }
    };
    
    /**
     * Sends the broadcast that makes every registered instance, this one included, reload from the
     * provider.
     */
    private void boardcastMsg(){
        final Intent i = new Intent();
        i.setAction("com.gobyreader.android.BOOK_UPDATED");
        getActivity().sendBroadcast(i);        
    }
    
    /**
     * Runs loadChapter off the UI thread. onPostExecute runs on the UI thread, closes the progress
     * dialog and opens the reader, unless Back cancelled the dialog. The result is always 0.
     */
    private class LoadChapterAsyncTask extends AsyncTask<String, Integer, Integer> {

        private int total = 0;  

        @Override
        protected Integer doInBackground(String... params) {

            try {
                // Works on selectedBook, which viewBook sets just before starting the task.
                loadChapter(selectedBook, getActivity().getContentResolver());
            
            } catch (IOException e) {
                // The exception is only printed; onPostExecute still opens the reader, and the
                // book keeps whatever chapter lists it had before.
                e.printStackTrace();
            }
            return total;
        } 


        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The dialog is dismissed either way; the cancel flag then decides only whether the
            // reader starts, since the split has already run.
            loadChapterDialog.dismiss();
            if(isLoadChapterCancelled){
                return;
            }
            Intent intent  = new Intent(getActivity(), HaodooBookReaderActivity.class);
            intent.putExtra("_sel_book_result", selectedBook.getId());
            startActivity(intent);
        }
        
    }

}
