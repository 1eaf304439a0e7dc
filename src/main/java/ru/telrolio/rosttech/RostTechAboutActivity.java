/*
 * Opens the inherited about screen, then sets its title to the black_nms color.
 */
package ru.telrolio.rosttech;

import android.os.Bundle;

import ru.telrolio.mod_menu.AboutActivity;

public class RostTechAboutActivity extends AboutActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewLayer.chTitleColor(R.color.black_nms);
    }
}
