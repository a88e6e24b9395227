/*
 * Shows the user agreement by inflating a fixed layout and setting the screen's title, and it
 * hosts no fragments.
 */
package com.velnerix.ui;

import android.os.Bundle;
import android.view.View;

import com.velnerix.huangfeng.R;
import com.velnerix.ui.base.BaseLoadingAty;

public class UserAgreementAty extends BaseLoadingAty {
    @Override
    protected View onCreateView(Bundle savedInstanceState) {
        setTitle(R.string._user_agreements_5);
        return that.getLayoutInflater().inflate(R.layout.activity_user_agreement, null);
    }

    @Override
    protected boolean hasFragment() {
        return false;
    }
}
