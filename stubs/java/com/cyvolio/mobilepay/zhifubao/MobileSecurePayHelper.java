/* Stand-in for the third-party secure-pay client (billing); it always answers unpaid. */
package com.cyvolio.mobilepay.zhifubao;

import android.content.Context;

public class MobileSecurePayHelper {

    public MobileSecurePayHelper(Context context) {
    }

    public boolean detectMobile_sp() {
        return true;
    }
}
