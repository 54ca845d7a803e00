/*
 * Supplies the main screen's pager with three pages, bookshelf, current reading and favourites,
 * each a MainViewFragment built with a type constant, along with their titles from string
 * resources. The constructor has to run first: it fills the static CONTENT titles and sets the
 * page count to three. getItem then builds each fragment the first time its position is asked for
 * and hands back that same instance after that.
 */
package com.welvolor.reader.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welvolor.reader.activity.MainViewFragment;
import com.gobyreader.android.R;

public class MainViewFragmentAdapter extends FragmentPagerAdapter {

    /**
     * Static, so all instances share it, and each new adapter overwrites the titles with strings
     * read through its own Context.
     */
    protected static String[] CONTENT;
    private int mCount;
    /**
     * The type handed to each fragment is not its position: position 1 gets RECENT (2) and
     * position 2 gets FAVOR (1).
     */
    private static final int BOOKSHELF = 0;
    private static final int FAVOR = 1;
    private static final int RECENT = 2;
    
    MainViewFragment bookShelfFragment;
    MainViewFragment favorFragment;
    MainViewFragment recentFragment;
    
    public MainViewFragmentAdapter(FragmentManager fm ,Context c) {
        super(fm);
        CONTENT = new String[]{c.getString(R.string.lbl_bookshelf),
                c.getString(R.string.lbl_read_current),
                c.getString(R.string.lbl_favor_book)};
        mCount = CONTENT.length;
    }

    @Override
    public Fragment getItem(int position) {
    	Fragment fn = null;
    	// Page positions follow the order of CONTENT: bookshelf, recent, favourites
    	switch(position){
    	case 0:
    		if (bookShelfFragment != null) {
    			fn = bookShelfFragment;
    		} else {
    			bookShelfFragment = new MainViewFragment(BOOKSHELF);
    			fn = bookShelfFragment;
    		}
    		break;
    	case 1:
    		if (recentFragment != null) {
    			fn = recentFragment;
    		} else {
    			recentFragment = new MainViewFragment(RECENT);
    			fn = recentFragment;
    		}
    		break;
    	case 2:
    		if (favorFragment != null) {
    			fn = favorFragment;
    		} else {
    			favorFragment = new MainViewFragment(FAVOR);
    			fn = favorFragment;
    		}
    		break;
    	}
    	// A position other than 0, 1 or 2 matches no case, so fn is still null here.
    	return fn;
    }

    @Override
    public int getCount() {
        return mCount;
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
        // The modulo wraps positions past the end, e.g. position 4 with three titles gives
        // CONTENT[1].
        return CONTENT[position % CONTENT.length];
    }

    public void setCount(int count) {
        // Only counts from 1 to the three pages getItem makes are accepted; any other value is
        // silently ignored and the count stays unchanged.
        if (count > 0 && count <= CONTENT.length) {
            mCount = count;
            // Makes the pager read getCount again so it shows the new number of pages.
            notifyDataSetChanged();
        }
    }
}
