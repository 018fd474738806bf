// Stand-in for the Qihoo 360 game SDK (sign-in, plain): the callback that receives the JSON result of
// an SDK screen.
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {

    void onFinished(String data);
}
