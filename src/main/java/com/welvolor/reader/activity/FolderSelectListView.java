/*
 * Lets the user browse storage volumes and their subfolders and pick a folder, either to return as
 * an activity result or to pass on to a book scan. The top level comes from getStorageDirectories,
 * which reads the kernel mount table. Tapping a folder runs FolderAsyncTask, which lists its
 * subdirectories off the UI thread behind a parent-folder entry and then swaps them into the
 * adapter. folderList is the shared list that both paths refill, and stackInd tracks how deep the
 * user has gone so that climbing back to the top reloads the storage roots. A mount receiver is
 * registered in onResume and removed in onPause, and it enables the next button only while storage
 * is mounted.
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
import com.welvolor.reader.adapter.FolderSelectListAdapter;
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
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Select folder to scan book
 * 
 *
 */
public class FolderSelectListView extends BaseActivity implements FolderSelectListAdapter.OnFolderSelectedListener {

  ListView listView;

  FolderSelectListAdapter adapter;

  ArrayList<EBookFolder> folderList = new ArrayList<EBookFolder>();

  Button nextbutton;

  /**
   * Browsing depth: 0 at the storage roots, +1 for each folder entered, and -1 for each parent
   * entry tapped. At 0 or below, the root list is rebuilt instead of scanned.
   */
  int stackInd = 0;

  /**
   * Holds the latest folder scan; the click listener checks it so that no tap is handled while a
   * scan runs.
   */
  FolderAsyncTask scanTask;

  /**
   * These fields are static so that only one registration exists across instances.
   * addSDCardListener registers only while this is null, and removeSDCardListener unregisters only
   * for the activity stored here.
   */
  private static Activity mActivity;
  private static BroadcastReceiver mMountReceiver;
  private static String TAG = FolderSelectListView.class.getSimpleName();

  /**
   * Holds the storage roots from the last mount-table read; the same list is also shared with
   * GobyApp.
   */
  ArrayList<EBookFolder> storageList = new ArrayList<EBookFolder>();

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.folderselect_list_view);

    ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
    actionBar.setTitle(R.string.lbl_sel_folder);

    actionBar.setHomeAction(new HomeAction(this));
    actionBar.setDisplayHomeAsUpEnabled(false);

    listView = (ListView) findViewById(R.id.listView);
    nextbutton = (Button) findViewById(R.id.confirmButton);

    adapter = new FolderSelectListAdapter(this);
    listView.setAdapter(adapter);

    listView.setItemsCanFocus(false);
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    // Once the help has been skipped, the help header is hidden and the list's margins are zeroed
    // so the list takes the freed space.
    boolean isSkip = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("skip_help", false);

    if (isSkip) {
      RelativeLayout header = (RelativeLayout) findViewById(R.id.title_help);

      header.setVisibility(View.GONE);

      ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) listView
          .getLayoutParams();
      mlp.setMargins(0, 0, 0, 0);
    }

    createAdmod();
    createListenser();

    loadData();
  }

  private void loadData() {
    // folderList starts empty here, so afterwards it holds exactly the storage roots.
    storageList = getStorageDirectories();
    GobyApp gobyApp = (GobyApp) getApplicationContext();
    gobyApp.setStorageList(storageList);

    folderList.addAll(storageList);
    stackInd = 0;
    adapter.setData(folderList);
    adapter.notifyDataSetChanged();
  }

  private void createListenser() {
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

          public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

            Log.d(TAG, "listview setOnItemClickListener " + pos);
            // While a scan runs, folderList is its new list, not the one shown; taps wait for it.
            if (scanTask != null && scanTask.getStatus() != AsyncTask.Status.FINISHED) {
              return;
            }

            boolean isDir = folderList.get(pos).isDir();

            if (isDir) {
              // the "parent folder" entry (traditional or simplified Chinese label) goes one level up
              if (folderList.get(pos).getName().equals(".\u4e0a\u5c64\u76ee\u9304")) {
                // Example: inside a storage root stackInd is 1, and tapping its parent entry
                // brings it to 0, which reloads the roots below instead of scanning.
                stackInd--;
              } else if (folderList.get(pos).getName().equals(".\u4e0a\u5c42\u76ee\u5f55")) {
                stackInd--;
              } else {
                // Storage roots and ordinary subfolders both count as going one level deeper.
                stackInd++;
              }

              Log.d(TAG, "StackInd = " + stackInd);
              if (stackInd <= 0) {
                folderList.clear();

                // Rereads the mount table, so volumes mounted or removed in the meantime show up.
                storageList = getStorageDirectories();
                GobyApp gobyApp = (GobyApp) getApplicationContext();
                gobyApp.setStorageList(storageList);

                folderList.addAll(storageList);

                adapter.setData(folderList);
                adapter.notifyDataSetChanged();

                return;
              }

              // The scan points folderList at a new list off the UI thread, and the adapter
              // receives it only in onPostExecute.
              Log.d(TAG, "listview setOnItemClickListener " + folderList.get(pos).getPath());
              (scanTask = new FolderAsyncTask()).execute(folderList.get(pos).getPath());

            } else {
              Log.d(TAG, "Selected Book");

            }

          }

        });

    nextbutton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

        ArrayList<EBookFolder> selectList = adapter.getSelectedItems();

        Iterator<EBookFolder> it = selectList.iterator();
        EBookFolder folder;
        while (it.hasNext()) {
          folder = it.next();
          Log.d(TAG, folder.toString());
        }

        // The selection is handed over through GobyApp rather than the intent, and
        // ScanBooks2Activity opens on top of this screen.
        GobyApp gobyApp = (GobyApp) getApplicationContext();
        gobyApp.setSelecteFolders(selectList);

        Intent intent = new Intent(FolderSelectListView.this, ScanBooks2Activity.class);
        startActivity(intent);
      }
    });

    ImageButton backbutton = (ImageButton) findViewById(R.id.prevButton);

    backbutton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });

    Button confirmButton = (Button) findViewById(R.id.confirmButton);

    confirmButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

        ArrayList<EBookFolder> selectedFolder = adapter.getSelectedItems();

        // Only the first selected folder is returned, as a path under "_sel_folder_result" in the
        // launching intent. With nothing selected, the user is alerted and the screen stays open.
        if (selectedFolder != null && selectedFolder.size() > 0) {
          EBookFolder eBookFolder = selectedFolder.get(0);

          Intent intent = getIntent();
          intent.putExtra("_sel_folder_result", eBookFolder.getPath());
          setResult(RESULT_OK, intent);
          finish();
        } else {
          Utils.alert(FolderSelectListView.this, getString(R.string.lbl_sel_folder));

        }

      }
    });
  }

  private class FolderAsyncTask extends AsyncTask<String, Integer, Integer> {

    protected Integer doInBackground(String... folder) {
      String folderString = new String(folder[0]);

      // Both this line and scanFolders assign a fresh list to the field.
      folderList = new ArrayList<EBookFolder>();

      scanFolders(folderString);

      return 0;
    }

    protected void onProgressUpdate(Integer... progress) {
    }

    protected void onPostExecute(Integer result) {

      // Sorts by name, ignoring case; the parent entry's leading '.' places it ahead of any name
      // that starts with a letter or digit.
      Collections.sort(folderList, new Comparator() {

        public int compare(Object obj1, Object obj2) {

          EBookFolder p1 = (EBookFolder) obj1;
          EBookFolder p2 = (EBookFolder) obj2;
          return p1.getName().compareToIgnoreCase(p2.getName());
        }
      });

      adapter.setData(folderList);
      adapter.notifyDataSetChanged();
      // Scrolls back to the top of the new listing.
      listView.setSelectionAfterHeaderView();
    }
  }

  /**
   * Registering on resume and unregistering on pause keeps the receiver alive only while the
   * screen is in the foreground.
   */
  protected void onResume() {
    super.onResume();
    addSDCardListener(this);
  }

  protected void onPause() {
    super.onPause();
    removeSDCardListener(this);
  }

  private void addSDCardListener(Activity activity) {
    if (mActivity == null) {
      mActivity = activity;
      mMountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // The filter also passes unmounted and bad-removal broadcasts, and any action other than
          // mounted disables the next button.
          if (!intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
            Utils.alert(context, FolderSelectListView.this.getString(R.string.msg_sdcard_not_mounted));
            nextbutton.setEnabled(false);
          } else {
            Log.d(TAG, "SD Card available");
            nextbutton.setEnabled(true);
          }
        }
      };

      final IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
      filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
      filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
      // Media broadcasts carry a file: URI, so without this data scheme the filter would match
      // none of them.
      filter.addDataScheme("file");
      activity.registerReceiver(mMountReceiver, filter);

      // Sets the button's initial state, since the receiver only reacts to later changes.
      if (!SDCardUtil.hasExternalStorage()) {
        Utils.alert(activity, getString(R.string.msg_sdcard_not_avil));
        nextbutton.setEnabled(false);
      } else {
        nextbutton.setEnabled(true);
      }
    }
  }

  private void removeSDCardListener(Activity activity) {
    // Unregistering is skipped when a different instance holds the static registration.
    if (activity == mActivity) {
      mActivity.unregisterReceiver(mMountReceiver);
      mActivity = null;
      mMountReceiver = null;
    }
  }

  /**
   * Returns the primary external storage, plus CommonValues.DEFAULT_PATH when that directory
   * exists. It also returns each further vold-backed volume, numbered in mount-table order, with
   * that volume's ebooks subfolder when present. A read failure keeps whatever entries were found
   * so far, which may be none.
   */
  private ArrayList<EBookFolder> getStorageDirectories() {
    final ArrayList<EBookFolder> dirs = new ArrayList();

    BufferedReader bufReader = null;

    try {
      bufReader = new BufferedReader(new FileReader("/proc/mounts"));
      String line;
      int count = 0;
      while ((line = bufReader.readLine()) != null) {
        StringTokenizer tokens = new StringTokenizer(line, " ");
        // Each /proc/mounts line starts with the device and then the mount point, so the second
        // token is the mount point.
        tokens.nextToken(); // device
        String mount_point = tokens.nextToken(); // mount point

        // The primary volume is matched by path, and the continue below keeps it out of the
        // numbered volumes.
        if (mount_point.equals(Environment.getExternalStorageDirectory().getPath())) {
          EBookFolder eBookFolder = new EBookFolder();
          eBookFolder.setDir(true);
          eBookFolder.setName("\u9ed8\u8a8dSD\u5361");
          eBookFolder.setPath(Environment.getExternalStorageDirectory().getPath());

          dirs.add(eBookFolder);

          Log.d(TAG, "CommonValues.DEFAULT_PATH " + CommonValues.DEFAULT_PATH);

          File defaultFolder = new File(CommonValues.DEFAULT_PATH);

          if (defaultFolder.exists() && defaultFolder.isDirectory()) {
            EBookFolder eBookFolder1 = new EBookFolder();
            eBookFolder1.setDir(true);
            eBookFolder1.setName("\u9ed8\u8a8dSD\u5361/ebooks");
            eBookFolder1.setPath(CommonValues.DEFAULT_PATH);

            dirs.add(eBookFolder1);
          }

          continue;
        }

        // Remaining lines must be a vfat or /mnt mount on a vold block device, and must not be a
        // secure, asec, obb, device-mapper or tmpfs mount.
        if (!line.contains("vfat") && !line.contains("/mnt")) {
          continue;
        }
        if (!line.contains("/dev/block/vold")) {
          continue;
        }

        if ((line.contains("/mnt/secure")) || (line.contains("/mnt/asec"))
            || (line.contains("/mnt/obb")) || (line.contains("/dev/mapper"))
            || (line.contains("tmpfs"))) {
          continue;
        }

        EBookFolder eBookFolder = new EBookFolder();
        eBookFolder.setDir(true);
        // Example: the line "/dev/block/vold/x /mnt/extsd vfat ..." passes the filters and becomes
        // volume 1 with path /mnt/extsd. It also adds /mnt/extsd/ebooks if that directory exists.
        count = count + 1;
        eBookFolder.setName("\u5916\u7f6eSD\u5361 " + count);
        eBookFolder.setPath(mount_point);

        dirs.add(eBookFolder);

        File defaultFolder = new File(mount_point + File.separator
            + "ebooks");

        if (defaultFolder.exists() && defaultFolder.isDirectory()) {
          EBookFolder eBookFolder1 = new EBookFolder();
          eBookFolder1.setDir(true);
          eBookFolder1
              .setName("\u5916\u7f6eSD\u5361 " + count + "/ebooks");
          eBookFolder1.setPath(defaultFolder.getAbsolutePath());

          dirs.add(eBookFolder1);
        }
      }
    } catch (FileNotFoundException ex) {
    } catch (IOException ex) {
    } finally {
      if (bufReader != null)
        try {
          bufReader.close();
        } catch (IOException ex) {
        }
    }
    return dirs;
  }

  /**
   * Lists the non-hidden subdirectories of folderString into a fresh folderList, after a parent
   * entry whose label is the one the click listener treats as a step back.
   */
  private void scanFolders(String folderString) {
    Log.d(TAG, "**** " + folderString);

    File fodler = new File(folderString);

    File[] folders = fodler.listFiles(new FileFilter() {

          public boolean accept(File file) {
            try {
              // A runtime error while checking one entry drops just that entry.
              return (file.isDirectory() && !file.getName().startsWith("."));
            } catch (RuntimeException e) {
              Log.e(TAG, e.getMessage(), e);
              return false;
            }
          }
        });

    folderList = new ArrayList<EBookFolder>();

    EBookFolder eBookFolder = new EBookFolder();
    eBookFolder.setDir(true);
    eBookFolder.setName(".\u4e0a\u5c64\u76ee\u9304");
    Log.d(TAG, folderString + ":"
        + folderString.lastIndexOf(File.separator));
    // The parent path is everything before the last separator, so "/mnt/sdcard/ebooks" gives
    // "/mnt/sdcard".
    eBookFolder.setPath(folderString.substring(0, folderString.lastIndexOf(File.separator)));
    Log.d(TAG, ".." + ":" + eBookFolder.getPath());

    folderList.add(eBookFolder);

    // listFiles returns null when the path is not a readable directory, and the list then holds
    // only the parent entry.
    if (folders != null) {
      for (File p : folders) {
        eBookFolder = new EBookFolder();
        eBookFolder.setDir(true);
        eBookFolder.setName(p.getName());
        eBookFolder.setPath(p.getAbsolutePath());

        folderList.add(eBookFolder);
        Log.d(TAG, "Folder : " + eBookFolder);
      }
    } else {
      Log.d(TAG, "Empty Folder");
    }
  }

  /**
   * This adapter callback only logs; the chosen folders are read later through getSelectedItems.
   */
  public void onFolderSelected(EBookFolder eBookFolder) {
    Log.d(TAG, "onFolderSelected " + eBookFolder);
  }
}
