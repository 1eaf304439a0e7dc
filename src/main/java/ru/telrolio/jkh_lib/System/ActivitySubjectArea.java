package ru.telrolio.jkh_lib.System;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.core_lib.ViewModel.ActivityBase;
import ru.telrolio.jkh_lib.R;

/**
 * A screen of the app: its view layer, its data layer, and the loading order local data first,
 * then the server.
 */
public class ActivitySubjectArea extends ActivityBase {
    public BaseViewLayer ViewLayer;
    public BaseIODataLayer IODataLayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StoreBase.Open(this);
        setIODataLayer();
        setViewLayer();
    }

    protected void setViewLayer() {
        ViewLayer = new BaseViewLayer(this);
    }

    protected void setIODataLayer() {
        IODataLayer = new BaseIODataLayer(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ViewLayer.MainView_2 = findViewById(android.R.id.content);
    }

    public void LoadData() {
        LoadDataLocal();
        LoadDataServ();
    }

    public Boolean LoadDataLocal() {
        Binding();
        return true;
    }

    /** A screen without server data asks nothing. */
    public Boolean LoadDataServ() {
        return false;
    }

    /** Fills the screen's views; here the app's font on its content. */
    protected void Binding() {
        setFonts(ViewLayer.MainView_2);
    }

    public void LoadDataServ_OnSwipe() {
        LoadDataServ();
    }

    /**
     * Counts the calls in the store and, at the n-th, asks once to rate the app in the store.
     */
    public void count_Rate_Us(int n) {
        String[] key = {"rate_us"};
        KeyValue kv = (KeyValue) StoreBase.GetObject(KeyValue.class, " KeyType = ? ", key);
        int count = (kv == null ? 0 : Integer.parseInt(kv.Value)) + 1;
        StoreBase.SetObject(KeyValue.class, new KeyValue("rate_us", String.valueOf(count), "rate_us"), " KeyType = ? ", key);
        if (count == n)
            new AlertDialog.Builder(this)
                    .setMessage(R.string.rate_us)
                    .setPositiveButton(R.string.rate, (dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName()))))
                    .setNegativeButton(R.string.later, null)
                    .show();
    }
}
