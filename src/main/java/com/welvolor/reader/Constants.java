/*
 * Holds Dropbox app credentials and preference key strings that other reader classes share.
 */
package com.welvolor.reader;

public interface Constants {

    final static String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
    final static String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    static final String PREF_TAG = "pdbreader";
    
    static final String DEFAULT_ENCODE="default_encode";

}
