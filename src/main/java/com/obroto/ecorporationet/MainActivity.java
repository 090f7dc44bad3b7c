/*
 * Builds a FragmentTabHost in code and makes it the whole content view, adding the tab_curp and
 * tab_data fragments under the tags "curp" and "data", which FragmentTabHost also uses as the
 * fragments' tags.
 */
package com.obroto.ecorporationet;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;

/**
 * Launcher activity: shows tab_curp and tab_data as the tabs "CURP" and "Datos".
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentTabHost tabHost = new FragmentTabHost(this);
        // setup must come before any addTab, which needs the fragment manager and container given
        // here.
        tabHost.setup(this, getSupportFragmentManager(), R.id.tab_content);
        tabHost.addTab(tabHost.newTabSpec("curp").setIndicator(getString(R.string.tab_curp)), tab_curp.class, null);
        tabHost.addTab(tabHost.newTabSpec("data").setIndicator(getString(R.string.tab_data)), tab_data.class, null);
        setContentView(tabHost);
    }
}
