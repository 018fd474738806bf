// Stand-in for the Rong IM client SDK's user info: the sender's name and portrait a message carries.
package io.rong.imlib.model;

import android.net.Uri;

public class UserInfo {

    private String name;
    private Uri portraitUri;

    public UserInfo(String userId, String name, Uri portraitUri) {
        // userId is dropped here. The Rong SDK keeps it for getUserId.
        this.name = name;
        this.portraitUri = portraitUri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Uri getPortraitUri() {
        return portraitUri;
    }

    public void setPortraitUri(Uri portraitUri) {
        this.portraitUri = portraitUri;
    }
}
