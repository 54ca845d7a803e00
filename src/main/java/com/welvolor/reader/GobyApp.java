/*
 * Holds state shared by all activities for the life of the app process: the open book, a
 * first-startup flag, and two folder lists. The getters hand out the live field objects and the
 * setters replace them. A caller that changes a returned list therefore changes the shared state
 * itself.
 */
package com.welvolor.reader;

import android.app.Application;

import com.welvolor.reader.pdb.AbstractBookInfo;
import com.welvolor.reader.pojo.EBookFolder;

import java.util.ArrayList;

public class GobyApp extends Application {

    AbstractBookInfo mBook;
    
    /**
     * Starts true with each new process, and stays so until some caller clears it.
     */
    boolean firstStartup=true;
    
    /**
     * Created empty on construction, so the getter never returns null unless a caller sets null.
     */
    ArrayList<EBookFolder> selecteFolders = new ArrayList<EBookFolder>();
    
    ArrayList<EBookFolder> storageList = new ArrayList<EBookFolder>();
    
    public AbstractBookInfo getmBook() {
        return mBook;
    }

    public void setmBook(AbstractBookInfo mBook) {
        this.mBook = mBook;
    }

    public boolean isFirstStartup() {
        return firstStartup;
    }

    public void setFirstStartup(boolean firstStartup) {
        this.firstStartup = firstStartup;
    }

    public ArrayList<EBookFolder> getSelecteFolders() {
        return selecteFolders;
    }

    public void setSelecteFolders(ArrayList<EBookFolder> selecteFolders) {
        this.selecteFolders = selecteFolders;
    }

    public ArrayList<EBookFolder> getStorageList() {
        return storageList;
    }

    public void setStorageList(ArrayList<EBookFolder> storageList) {
        this.storageList = storageList;
    }
	
}
