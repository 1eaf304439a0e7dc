package ru.telrolio.mod_login;

import android.os.Bundle;
import android.view.View;

import ru.telrolio.jkh_lib.System.ActivitySubjectArea;

/**
 * The add-account screen: the personal account number, its question and the answer. The app's
 * own screen says what its two buttons do.
 */
public abstract class AddAccActivity extends ActivitySubjectArea {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_acc);
        ViewLayer.SetTitle(getString(R.string.add_acc));
        LoadData();
    }

    @Override
    protected void setIODataLayer() {
        IODataLayer = new AddAccData(this);
    }

    public abstract void onEnterClick(View view);

    public abstract void onRestoreClick(View view);
}
