/*
 * Static contact-information screen. It sets the contact layout and titles the navigation bar
 * found inside that layout.
 */
package com.velnerix.ui;

import android.os.Bundle;

import com.velnerix.huangfeng.R;
import com.velnerix.ui.base.BaseAty;
import com.velnerix.widget.NavigationBar;

/**
 * 联系我们
 */
public class ContactUsAty extends BaseAty {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        // The navigation bar belongs to activity_contact_us, so it can only be found after
        // setContentView.
        NavigationBar navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
        navigationBar.setTitle(R.string._more_contact_us);
    }
}
