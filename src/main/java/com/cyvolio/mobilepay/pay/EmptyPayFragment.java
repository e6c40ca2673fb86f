/*
 * Pay fragment with no options; a selected pay-type index is ignored.
 */
package com.cyvolio.mobilepay.pay;

public class EmptyPayFragment extends BasePayFragment {

    @Override
    public void onPayTypeSelected(int index) {
        // Nothing to do
    }
}
