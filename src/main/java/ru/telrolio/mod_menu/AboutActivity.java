/*
 * Shows the about screen. onCreate sets the layout, back button and title, then calls LoadData.
 * Binding fills txt_version with the installed package's versionName through the version format
 * string, then hands over to the base Binding.
 */
package ru.telrolio.mod_menu;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import ru.telrolio.jkh_lib.System.ActivitySubjectArea;

/**
 * The about screen: the app's name and its version.
 */
public class AboutActivity extends ActivitySubjectArea {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        ViewLayer.setBackBtn(true);
        ViewLayer.SetTitle(getString(R.string.about));
        LoadData();
    }

    @Override
    protected void Binding() {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.txt_version)).setText(getString(R.string.version, version));
        } catch (PackageManager.NameNotFoundException e) {
            // A NameNotFoundException for the app's own package name is rethrown unchecked, so the
            // screen fails instead of showing no version.
            throw new IllegalStateException(e);
        }
        super.Binding();
    }
}
