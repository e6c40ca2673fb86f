/* Stand-in for the third-party secure-pay client (billing); it always answers unpaid. */
package com.cyvolio.mobilepay.zhifubao;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class MobileSecurePayer {

    public boolean pay(String info, Handler handler, int what, Activity activity) {
        Message msg = handler.obtainMessage(what, "resultStatus={6001};memo={用户取消};result={}");
        handler.sendMessage(msg);
        return true;
    }
}
