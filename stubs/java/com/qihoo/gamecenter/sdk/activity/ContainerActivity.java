// Stand-in for the Qihoo 360 game SDK (sign-in, plain): the SDK's screen (login, account switch,
// quit) that Matrix starts; the intent's extras say which. It shows nothing here, and closes only
// when a test calls Matrix.finishScreen.
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;
import android.os.Bundle;

public class ContainerActivity extends Activity {

    /** The screen on show, if one was created; Matrix.finishScreen closes it. */
    public static ContainerActivity shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shown = this;
    }

    @Override
    protected void onDestroy() {
        if (shown == this) {
            shown = null;
        }
        super.onDestroy();
    }
}
