/*
 * Collects which book types to import and whether to include already imported books. It then
 * starts ScanResultActivity with those choices as boolean extras, along with the scan location it
 * received. Like the folder picker, it registers a media receiver on resume and removes it on
 * pause. The receiver and an initial storage check enable or disable the scan button.
 */
package com.welvolor.reader.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welvolor.reader.MainActivity;
import com.welvolor.reader.data.CommonValues;
import com.welvolor.reader.util.SDCardUtil;
import com.welvolor.util.utils.Utils;
import com.welvolor.util.widget.ActionBar;
import com.gobyreader.android.R;

public class ScanBooks2Activity extends BaseActivity {
	private static String TAG = "ScanBooksActivity";
	
	CheckBox importedCbox;
	CheckBox scanPdbCbox;
	CheckBox scanTxtCbox;
	CheckBox scanEpubCbox;
	Button scanbutton;
	
	/**
	 * Taken from the starting intent's _scan_loc extra and forwarded unchanged. getStringExtra
	 * gives null when that extra is absent.
	 */
	String scanLoc = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.scan_sdcard_2);
		
    	// Ad setup runs only when the free-version flag is set.
    	if (CommonValues.isFreeVersion)createAdmod();
    	
    	scanLoc = getIntent().getStringExtra("_scan_loc");
    	
    	ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setTitle(R.string.lbl_import_book);
        actionBar.setHomeAction(new ActionBar.IntentAction(this, MainActivity.createDashboardIntent(this), R.drawable.ic_home));
        actionBar.setDisplayHomeAsUpEnabled(false);
    	
    	importedCbox = (CheckBox)findViewById(R.id.importedCbox);
		scanPdbCbox = (CheckBox)findViewById(R.id.scanPdbCbox);
		scanTxtCbox = (CheckBox)findViewById(R.id.scanTxtCbox);
		scanEpubCbox = (CheckBox)findViewById(R.id.scanEpubCbox);
		scanbutton = (Button) findViewById(R.id.scanButton);

		boolean skipHelpPref = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("skip_help", false);
		if(skipHelpPref){
			RelativeLayout titleHelp =(RelativeLayout) findViewById(R.id.title_help);
			titleHelp.setVisibility(View.GONE);			
			LinearLayout mainArea = (LinearLayout)findViewById(R.id.mainArea);
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mainArea.getLayoutParams();
            mlp.setMargins(0, 0, 0, 0);	
		}
    	
    	createListenser();
	}

	private void createListenser( ) {
		ImageButton backbutton = (ImageButton)findViewById(R.id.prevButton);
		backbutton.setOnClickListener(new View.OnClickListener() {
    		
    		public void onClick(View v) {
    			finish();
    		}
		});
		
		scanbutton.setOnClickListener(new View.OnClickListener() {
    		
    		public void onClick(View v) {
    			
    			// At least one of the three type boxes must be checked. The imported box alone
    			// does not count, and an alert is shown instead.
    			if (scanPdbCbox.isChecked() || scanTxtCbox.isChecked() || scanEpubCbox.isChecked()) {
	    			Intent intent = new Intent(ScanBooks2Activity.this, ScanResultActivity.class);
	    			// A later putExtra with the same key replaces this value, so the extra ends up
	    			// matching the checkbox.
	    			intent.putExtra("_scan_pdb", true);
	    			if (scanPdbCbox.isChecked()) {
	    				intent.putExtra("_scan_pdb", true);
	    			} else {
	    				intent.putExtra("_scan_pdb", false);
	    			}
	    			
	    			if (scanTxtCbox.isChecked()) {
	    				intent.putExtra("_scan_txt", true);
	    			} else {
	    				intent.putExtra("_scan_txt", false);
	    			}
	    			
	    			if (scanEpubCbox.isChecked()) {
	    				intent.putExtra("_scan_epub", true);
	    			} else {
	    				intent.putExtra("_scan_epub", false);
	    			}
	    			
	    			// Sent either way, so the next screen always gets an explicit true or false.
	    			if (importedCbox.isChecked()) {
	    				intent.putExtra("_scan_imported", true);
	    			} else {
	    				intent.putExtra("_scan_imported", false);
	    			}
	    			
	    			intent.putExtra("_scan_loc", scanLoc);
	    			startActivity( intent );
    			} else {
    				Utils.alert(ScanBooks2Activity.this, "選擇的至少一個文件類型");
    			}
    		}
		});
	}
	
	@Override
	protected void onResume() {
    	super.onResume();
    	// The receiver is registered only from resume to pause.
    	addSDCardListener(ScanBooks2Activity.this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	removeSDCardListener(this);
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    }
    
    /**
     * Static and shared by all instances of this class, separate from the same-named fields in
     * SDCardListView. It holds the activity that owns the receiver.
     */
    private static Activity mActivity;
	private static BroadcastReceiver mMountReceiver = null;

	private void addSDCardListener(Activity activity) {
		// Registers only when no instance of this class currently holds the receiver.
		if (mActivity == null) {
			mActivity = activity;

			//SDCard加裝/卸除的訊息接收器
			mMountReceiver = new BroadcastReceiver() {

				public void onReceive(Context context, Intent intent) {
					// Only MOUNTED enables scanning. UNMOUNTED and BAD_REMOVAL, the other actions
					// in the filter, disable the button.
					if (!intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
						Utils.alert(context, ScanBooks2Activity.this.getString(R.string.msg_sdcard_not_mounted));
						scanbutton.setEnabled(false);
					} else {
						Log.d(TAG, "SD Card available");
						scanbutton.setEnabled(true);
					}
				}
			};
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// Media intents carry file: data, which the filter must name in order to match them.
			intentFilter.addDataScheme("file");
			activity.registerReceiver(mMountReceiver, intentFilter);

			// Sets the initial button state; later mount changes arrive through the receiver.
			if (!SDCardUtil.hasExternalStorage()) {
				Utils.alert(activity, getString(R.string.msg_sdcard_not_avil));
				scanbutton.setEnabled(false);
			} else {
				scanbutton.setEnabled(true);
			}
		}
	}
	
	private void removeSDCardListener(Activity activity) {
		// Only the owning activity unregisters, and clearing the fields lets the next resume
		// register again.
		if (activity == mActivity) {
			mActivity.unregisterReceiver(mMountReceiver);

			mActivity = null;
			mMountReceiver = null;
		}
	}

	
}
