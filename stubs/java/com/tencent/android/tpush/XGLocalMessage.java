// Stand-in for the XG push SDK (not served here): a local notification, due at a date (yyyyMMdd), hour
// and minute of the device's time zone.
package com.tencent.android.tpush;

public class XGLocalMessage {
    String title;
    String content;
    String date;
    String hour;
    String min;

    public void setType(int type) { }
    public void setTitle(String title) { this.title = title; }
    public void setContent(String content) { this.content = content; }
    public void setDate(String date) { this.date = date; }
    public void setHour(String hour) { this.hour = hour; }
    public void setMin(String min) { this.min = min; }
    public void setAction_type(int actionType) { }
}
