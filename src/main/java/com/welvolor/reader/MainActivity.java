/*
 * Runs the reader's home screen: a three-page ViewPager whose pages are driven by a title
 * indicator and three toolbar buttons. A popup import menu and a popup "more" menu start the other
 * activities. onCreate wires the views, loads an ad only in the free build, shows a one-time
 * notice, and on a fresh launch may jump straight into the last-read book. The page index curPos
 * and the shelf name curSelf are the state that the page listener, the back key and the menu
 * builder share. curSelf is written from outside through setBookShelf.
 */
package com.welvolor.reader;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.welvolor.reader.activity.About;
import com.welvolor.reader.activity.BookPreferences;
import com.welvolor.reader.activity.BookReorderActivity;
import com.welvolor.reader.activity.HaodooBookReaderActivity;
import com.welvolor.reader.activity.MainViewFragment;
import com.welvolor.reader.activity.MoreGobyGoby;
import com.welvolor.reader.activity.SDCardListView;
import com.welvolor.reader.activity.WebsiteListActivity;
import com.welvolor.reader.adapter.MainViewFragmentAdapter;
import com.welvolor.reader.data.BookData;
import com.welvolor.reader.data.CommonValues;
import com.welvolor.reader.widget.HomeAction;
import com.welvolor.util.widget.ActionBar;
import com.welvolor.util.widget.ActionItem;
import com.welvolor.util.utils.Utils;
import com.welvolor.reader.widget.PopupAction;
import com.gobyreader.android.R;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

public class MainActivity extends FragmentActivity {
    
    /**
     * Log tag taken from the runtime class name, so a subclass logs under its own name.
     */
    String TAG=getClass().getSimpleName();
    
	MainViewFragmentAdapter mAdapter;
    ViewPager mPager;
    PageIndicator mIndicator;
    
    /**
     * Index of the selected page: 0 is the bookshelf, 1 recent, 2 favourites, matching the button
     * that each index highlights. Only onPageSelected updates it.
     */
    int curPos=0;
    
    /**
     * Name of the shelf now open on page 0, pushed in by setBookShelf. Empty means no shelf is
     * selected, and the sort item is then hidden on that page.
     */
    String curSelf="";
    
    private AdView adView;
    
    /**
     * Despite the name, this is true only after the user has confirmed the install notice once. A
     * false value makes onCreate show that notice.
     */
    boolean isNewInstall = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_view);
        
        // A private preference file of its own, kept apart from the default preferences that
        // checkStartup reads.
        final SharedPreferences settings = getSharedPreferences("_pref_goby_setting", Context.MODE_PRIVATE);
        
        isNewInstall=settings.getBoolean("_pref_new_install", false);
        
        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setTitle(R.string.app_name);
        actionBar.setHomeAction(new HomeAction(this));
        // Off because this is the top screen, with nothing to go up to.
        actionBar.setDisplayHomeAsUpEnabled(false);
        
        mAdapter = new MainViewFragmentAdapter(getSupportFragmentManager(),this);
        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        mIndicator = (TitlePageIndicator)findViewById(R.id.indicator);
        // The indicator must be bound to the pager before createListenser attaches the page-change
        // listener to it.
        mIndicator.setViewPager(mPager);
        
        ImageButton bookShelfBtn=(ImageButton)findViewById(R.id.bookshelfBtn);
        // The pager opens on page 0, so the bookshelf button starts with its _dyellow icon to
        // match what onPageSelected would set.
        bookShelfBtn.setImageResource(R.drawable.ic_action_book_dyellow);
        
        createAdmod();
        
        createListenser();
        
        // The flag is written only from the OK button, and the dialog cannot be cancelled. So the
        // notice comes back on every launch until OK is pressed.
        if(!isNewInstall){
    		AlertDialog.Builder builder=new AlertDialog.Builder(this);
    		builder.setTitle(R.string.vc_title);
    		builder.setMessage(getString(R.string.new_install));
    		builder.setCancelable(false);
    		builder.setNeutralButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				SharedPreferences.Editor editor = settings.edit();
	            	editor.putBoolean("_pref_new_install", true);
	                editor.commit();
    			}
    		});
    		AlertDialog ad=builder.create();
    		ad.show();
        }

        // Only on a fresh start, not when the screen is recreated (e.g. on rotation).
        if(savedInstanceState == null){
            checkStartup();
        }
    }
    
    /**
     * Shows a notice whose OK button then fires the import button's click listener, which opens
     * the import popup anchored on that button.
     */
    private void showDiscount(){
    	AlertDialog.Builder builder=new AlertDialog.Builder(this);
  	  	builder.setTitle(R.string.vc_title);
  	  	builder.setMessage(getString(R.string.discount));
  	  	builder.setCancelable(false);
  	  	builder.setNeutralButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
       			ImageButton importBtn=(ImageButton)findViewById(R.id.importBtn);
        		// callOnClick only exists from API 15 on, so older devices use performClick.
        		// performClick also runs the click sound and accessibility events.
        		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
                    importBtn.performClick();
                }else{
                    importBtn.callOnClick();
                }
              }
  	  	});
  	  	AlertDialog ad=builder.create();
  	  	ad.show();
    }
    
    /**
     * Opens the most recently read book at launch when the user enabled the default preference
     * startup_reading_pref_new. It defaults to false, so nothing happens until the option has been
     * saved.
     */
    private void checkStartup(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean readRecentStart=prefs.getBoolean("startup_reading_pref_new", false);
        if(readRecentStart){
            gotoRecentBook();
        }
    }
    
    private void createListenser(){
    	
    	mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {

				curPos=position;
				
				ImageButton bookShelfBtn=(ImageButton)findViewById(R.id.bookshelfBtn);
				ImageButton recentBtn=(ImageButton)findViewById(R.id.recentBtn);
				ImageButton favorBtn=(ImageButton)findViewById(R.id.favorBtn);
				
				// Any index above 2 matches no branch and leaves the icons as they were.
				if(curPos==0){
					bookShelfBtn.setImageResource(R.drawable.ic_action_book_dyellow);
					recentBtn.setImageResource(R.drawable.ic_action_show);
					favorBtn.setImageResource(R.drawable.ic_action_heart);
				}else if(curPos==1){
					bookShelfBtn.setImageResource(R.drawable.ic_action_book);
					recentBtn.setImageResource(R.drawable.ic_action_show_dyellow);
					favorBtn.setImageResource(R.drawable.ic_action_heart);
				}else if(curPos==2){
					bookShelfBtn.setImageResource(R.drawable.ic_action_book);
					recentBtn.setImageResource(R.drawable.ic_action_show);
					favorBtn.setImageResource(R.drawable.ic_action_heart_dyellow);
				}
				
			}
		});
    	
    	ImageButton bookShelfBtn=(ImageButton)findViewById(R.id.bookshelfBtn);
    	bookShelfBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Goes through the indicator so that it and the pager move together;
				// onPageSelected then updates curPos and the icons.
				mIndicator.setCurrentItem(0);
			}
		});
    	
    	ImageButton recentBtn=(ImageButton)findViewById(R.id.recentBtn);
    	recentBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mIndicator.setCurrentItem(1);
			}
		});
    	
    	ImageButton favorBtn=(ImageButton)findViewById(R.id.favorBtn);
    	favorBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mIndicator.setCurrentItem(2);
			}
		});
    	
    	
    	ImageButton importBtn=(ImageButton)findViewById(R.id.importBtn);
    	importBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				showImport(v);
			}
		});
    	
    	ImageButton moreBtn=(ImageButton)findViewById(R.id.moreBtn);
    	moreBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				   // A new popup is built on each tap, so the menu reflects curPos and curSelf at
				   // that moment.
				   final PopupAction mQuickAction = new PopupAction(v);
			       createMoreItemMenu(v, mQuickAction);
			}
		});
    	
    }

    /**
     * Builds a two-item popup anchored on the tapped view: import from storage or download from
     * the internet. Each item closes the popup before starting its activity.
     */
    private void showImport(final View v){
		final PopupAction mQuickAction = new PopupAction(v);
		final ActionItem sdcardAction = new ActionItem();
		sdcardAction.setIcon(getResources().getDrawable(R.drawable.ic_action_folder_tabs_bule));
		sdcardAction.setTitle(getString(R.string.sdcard_import));
		sdcardAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mQuickAction.dismiss();
				startActivity(new Intent(MainActivity.this, SDCardListView.class));
            }
        });
		mQuickAction.addActionItem(sdcardAction);
		
		final ActionItem internetAction = new ActionItem();
		internetAction.setIcon(getResources().getDrawable(R.drawable.ic_action_globe_bule));
		internetAction.setTitle(getString(R.string.internet_download));
		internetAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mQuickAction.dismiss();
				Intent intent = new Intent(MainActivity.this, WebsiteListActivity.class);
				startActivity(intent);
            }
        });
		mQuickAction.addActionItem(internetAction);
		
		mQuickAction.setAnimStyle(4);
		mQuickAction.show();
	
	}
    
    
    public void createMoreItemMenu(View v,final PopupAction mQuickAction) {
		
    	// Sorting is offered on page 0 only when a shelf is open, and always on page 2. For
    	// example, curPos=0 with curSelf="" gives false, curPos=0 with curSelf="novels" gives
    	// true, and curPos=1 gives false.
    	final boolean supportSortOrder=(curPos==0 && curSelf!=null && curSelf.length()>0) || (curPos==2);
		
		if(supportSortOrder){
			
			com.welvolor.util.widget.ActionItem sortOrderAction = new com.welvolor.util.widget.ActionItem();
			sortOrderAction.setIcon(getResources().getDrawable(R.drawable.ic_sort));
			sortOrderAction.setTitle(getString(R.string.lbl_sort_order));
			sortOrderAction.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	mQuickAction.dismiss();
	            	// The listener reads curPos again at click time rather than capturing it.
	            	if(curPos==0){
	            		Intent intent = new Intent(MainActivity.this, BookReorderActivity.class);
	    				intent.putExtra("_sel_shelf",curSelf);
	    				startActivity(intent);
	            	}else if(curPos==2){
	            		Intent intent = new Intent(MainActivity.this, BookReorderActivity.class);
	    				// Page 2 has no shelf name, so this fixed marker string is passed in the
	    				// same extra to stand for the favourites list.
	    				intent.putExtra("_sel_shelf","__##FAVOR##__");
	    				startActivity(intent);
	            	}
	            }
	        });
			
			mQuickAction.addActionItem(sortOrderAction);
		}
		
	
		// The remaining items are added for every page, in this order: settings, donate, feedback,
		// more apps, about, rate.
		com.welvolor.util.widget.ActionItem settingsAction = new com.welvolor.util.widget.ActionItem();
		settingsAction.setIcon(getResources().getDrawable(R.drawable.action_settings));
		settingsAction.setTitle(getString(R.string.menu_settings));
		settingsAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mQuickAction.dismiss();
				startActivity(new Intent(MainActivity.this, BookPreferences.class));
            }
        });
        
        mQuickAction.addActionItem(settingsAction);
		
        com.welvolor.util.widget.ActionItem proaction = new com.welvolor.util.widget.ActionItem();
        proaction.setIcon(getResources().getDrawable(R.drawable.app_icon));
		proaction.setTitle(getString(R.string.donate));
		proaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQuickAction.dismiss();
    			// The target comes from CommonValues.DONATE_LINK, and no handler is caught here,
    			// unlike the rate item below.
    			Uri marketUri = Uri.parse(CommonValues.DONATE_LINK);
    			Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
    			startActivity(marketIntent);
            }
        });
        
		mQuickAction.addActionItem(proaction);
		
        com.welvolor.util.widget.ActionItem feedbackAction = new com.welvolor.util.widget.ActionItem();
		feedbackAction.setIcon(getResources().getDrawable(R.drawable.action_mail));
		feedbackAction.setTitle(getString(R.string.feedback));
		feedbackAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a plain-text mail to a fixed address with a preset subject and empty body,
                // through the system chooser.
                Intent emailIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent
                        .putExtra(
                                android.content.Intent.EXTRA_EMAIL,
                                new String[] { 
                                        "feedback@mail.example" });
                emailIntent.putExtra(
                        android.content.Intent.EXTRA_SUBJECT,
                        "高比小說-意見回饋");
                emailIntent.putExtra(
                        android.content.Intent.EXTRA_TEXT, "");
                startActivity(Intent
                        .createChooser(emailIntent,
                                "高比小說-意見回饋 - ExampleDev"));
            }
        });
		
		mQuickAction.addActionItem(feedbackAction);
		
		com.welvolor.util.widget.ActionItem actionMore = new com.welvolor.util.widget.ActionItem();
		actionMore.setIcon(getResources().getDrawable(R.drawable.ic_face));
		actionMore.setTitle(getString(R.string.more_gobygoby));
		actionMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mQuickAction.dismiss();
            	startActivity(new Intent(MainActivity.this, MoreGobyGoby.class));
            }
        });
		
		mQuickAction.addActionItem(actionMore);
    	
		com.welvolor.util.widget.ActionItem releaseAction = new com.welvolor.util.widget.ActionItem();
		releaseAction.setIcon(getResources().getDrawable(R.drawable.action_help));
		releaseAction.setTitle(getString(R.string.about));
		releaseAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mQuickAction.dismiss();
            	Intent aboutIntent = new Intent(MainActivity.this,
                        About.class);
                startActivity(aboutIntent);
            }
        });
		mQuickAction.addActionItem(releaseAction);
		
		com.welvolor.util.widget.ActionItem rateAction = new com.welvolor.util.widget.ActionItem();
		rateAction.setIcon(getResources().getDrawable( R.drawable.ic_121));
		rateAction.setTitle(getString(R.string.pls_rate));
		rateAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mQuickAction.dismiss();
            	// Opens this app's page through the market: scheme. A device without an app for
            	// that scheme throws ActivityNotFoundException, and the user gets a message
            	// instead of a crash.
            	Uri marketUri = Uri.parse("market://details?id=com.gobyreader.android");
    			Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
    			try {
    				startActivity(marketIntent);
    			} catch (ActivityNotFoundException e) {
    				Utils.alert(MainActivity.this, getString(R.string.msg_no_market));
    			}
            }
        });
		mQuickAction.addActionItem(rateAction);

		mQuickAction.setAnimStyle(4);
		mQuickAction.show();
		
	}

	@Override
	protected void onDestroy() {
		// adView is assigned only in the free build, so this check skips cleanup when no ad was
		// created.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	public void createAdmod() {

		// The ad view is looked up and loaded only when no pro key is found. Otherwise the
		// layout's ad view is left untouched.
		if (isFreeVersion(this)) {
			Log.d(TAG, "Create Admod");
			adView = (AdView) findViewById(R.id.adViewinconfig);
			AdRequest request = new AdRequest();
		
			adView.loadAd(request);
		}
	}

	/**
	 * Runs the key check first, then reports the static flag, so the result reflects any packages
	 * installed before this call.
	 */
	private static boolean isFreeVersion(Context cxt) {
		checkProKey(cxt);
		return CommonValues.isFreeVersion;
	}

	private static void checkProKey(Context cxt) {

		// The check runs only while the flag is still set. Once a key clears the static flag it
		// stays cleared for the rest of the process, and later calls skip the package lookups.
		if(CommonValues.isFreeVersion){
			PackageManager pacman = cxt.getPackageManager();
			// SIGNATURE_MATCH means both packages are installed and signed with the same
			// certificates. Either of the two key packages is enough to clear the flag.
			int signatureMatchA = pacman.checkSignatures(cxt.getPackageName(), "com.welvolor.reader.donate");
			// pro key A check
			if (signatureMatchA == PackageManager.SIGNATURE_MATCH) {
				CommonValues.isFreeVersion = false;
			}
			Log.d("MainActivity", "--->"+(signatureMatchA==PackageManager.SIGNATURE_MATCH));
			// pro key B check
			int signatureMatchB = pacman.checkSignatures(cxt.getPackageName(),
					"com.gobyreader.android.prokey");
			if (signatureMatchB == PackageManager.SIGNATURE_MATCH) {
				CommonValues.isFreeVersion = false;
			}
		}
	}
	
	/**
	 * CLEAR_TOP makes the launch return to an existing MainActivity in the task and finish the
	 * activities above it, instead of stacking a second copy.
	 */
	public static Intent createDashboardIntent(final Context context) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
    
    /**
     * Returns the suggest_text_1 column of the book with the latest bookreaddate above 0, or ""
     * when the query returns null or no rows. The cursor is closed on both paths.
     */
    private String getRecentBookName(){
        
        String selection = "bookreaddate > 0";
        String sortOrder = "bookreaddate DESC";
        Cursor cursor = this.getContentResolver().query(BookData.BookColumns.CONTENT_URI, null, selection, null,
                sortOrder);
        String filename="";
        if (cursor != null){
            if (cursor.moveToFirst()) {
                final int displaynameColumn = cursor.getColumnIndexOrThrow("suggest_text_1");
                filename=cursor.getString(displaynameColumn);
            }
            cursor.close();
        }
        return filename;
    }
    
    /**
     * Uses the same query as getRecentBookName, but takes the row's _id and opens it in the reader
     * under the extra _sel_book_result. Nothing happens if the provider returns null.
     */
    private void gotoRecentBook(){
        
        String selection = "bookreaddate > 0";
        String sortOrder = "bookreaddate DESC";
        Cursor cursor = this.getContentResolver().query(BookData.BookColumns.CONTENT_URI, null, selection, null,
                sortOrder);
        if (cursor != null){
            // no book has been read yet
            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }
            // The id is read before close, because column values are not available once the cursor
            // is closed.
            final int idColumn = cursor.getColumnIndexOrThrow("_id");
            int bid=cursor.getInt(idColumn);
            
            cursor.close();
            
            Intent intent= new Intent(MainActivity.this, HaodooBookReaderActivity.class);
            intent.putExtra("_sel_book_result", bid);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
       // On page 0 the back key first walks back up the bookshelf page's folder levels. On pages 1
       // and 2 it moves one page to the left, so from favourites it takes two presses to reach
       // page 0. Only a negative index reaches the default behaviour.
       if(curPos==0){
    	   
    	   MainViewFragment curView=(MainViewFragment) mAdapter.getItem(0);
    	   
    	   // goUpper returning false means there is no upper level left. Exiting then needs
    	   // confirmation, and cancelling keeps the activity open.
    	   if(!curView.goUpper()){
	    	   AlertDialog.Builder builder=new AlertDialog.Builder(this);
	   		   builder.setTitle(R.string.vc_title);
	   		   builder.setMessage(getString(R.string.exit_app));
	   		   builder.setCancelable(true);
	   		   builder.setNeutralButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
	   			   @Override
	   			   public void onClick(DialogInterface dialog, int which) {
	   				   finish();
	   			   }
	   		   });
	   		   builder.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
	   			   @Override
	   			   public void onClick(DialogInterface dialog, int which) {

	   			   }
	   		   });
	   		   AlertDialog ad=builder.create();
	   		   ad.show();
    	   }
       }else if(curPos>0){
    	   mIndicator.setCurrentItem(curPos-1);
       }else{
    	   super.onBackPressed();
       }
    }
    
    /**
     * Called from outside this class when a shelf is opened; passing "" or null hides the sort
     * item on page 0.
     */
    public void setBookShelf(String bookshelf){
    	curSelf=bookshelf;
    }
}
