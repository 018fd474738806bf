// Stand-in for the Qihoo 360 game SDK (sign-in, plain): holds the callback type through which the
// platform asks the game to run a function (such as an account switch) by its function code.
package com.qihoo.gamecenter.sdk.protocols;

import android.content.Context;

public class CPCallBackMgr {

    public interface MatrixCallBack {

        void execute(Context context, int functionCode, String data);
    }
}
