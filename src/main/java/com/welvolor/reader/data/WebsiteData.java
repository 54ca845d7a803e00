/*
 * Holds the provider authority, content URI and column names for website rows, which
 * WebsiteProvider uses to match URIs and build row URIs.
 */
package com.welvolor.reader.data;

import android.net.Uri;
import android.provider.BaseColumns;

public class WebsiteData {
	
	/**
	 * Not final; WebsiteProvider's matcher reads it once when that class loads, so later changes
	 * are not seen there.
	 */
	public static String AUTHORITY = "com.gobyreader.android.data.WebsiteProvider";

    public static final class WebsiteColumns implements BaseColumns {
    	
        public static final Uri CONTENT_URI = Uri.parse("content://" + WebsiteData.AUTHORITY + "/website");
        
        public static final String WEBSITE_NAME = "webname";
        public static final String WEBSITE_URL = "weburl";
        
        private WebsiteColumns() {}
        
    }
 

}
