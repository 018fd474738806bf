// Stand-in for the HeyiJoy channel SDK (not served here): what share sends.
package com.heyijoy.sdk;

public class ShareParams {
    String title, content, imgUrl, notifyIconText, sourceUrl, wxWebUrl;

    public void setTitle(String v) { title = v; }
    public void setContent(String v) { content = v; }
    public void setImgUrl(String v) { imgUrl = v; }
    public void setNotifyIconText(String v) { notifyIconText = v; }
    public void setSourceUrl(String v) { sourceUrl = v; }
    public void setWxWebUrl(String v) { wxWebUrl = v; }

    @Override
    public String toString() {
        return "title=" + title + ";content=" + content + ";imgUrl=" + imgUrl + ";notifyIconText=" + notifyIconText
                + ";sourceUrl=" + sourceUrl + ";wxWebUrl=" + wxWebUrl;
    }
}
