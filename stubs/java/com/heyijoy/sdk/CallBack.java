// Stand-in for the HeyiJoy channel SDK (not served here): the analytics callback.
package com.heyijoy.sdk;

public interface CallBack {
    void callBack(String result);
}
