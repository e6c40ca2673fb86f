/* Stand-in for the third-party secure-pay client (billing); it always answers unpaid. */
package com.cyvolio.mobilepay.zhifubao;

public class ResultChecker {

    public ResultChecker(String content) {
    }

    public int checkSign() {
        return 0;
    }
}
