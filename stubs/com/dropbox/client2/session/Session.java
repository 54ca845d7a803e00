// Stand-in for the Dropbox SDK; it never links.
package com.dropbox.client2.session;

public interface Session {

	enum AccessType { APP_FOLDER }
}
