package com.cyvolio.mobilepay.pay;

public class EmptyPayFragment extends BasePayFragment {

    @Override
    public void onPayTypeSelected(int froms) {
        // Nothing to do
    }
}
