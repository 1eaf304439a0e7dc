/*
 * Account-adding screen whose buttons call the data layer: enter adds the account, restore fetches
 * the question. The cast assumes IODataLayer is an AddAccData; layer setup just defers to the
 * parent.
 */
package ru.telrolio.rosttech;

import android.view.View;

import ru.telrolio.mod_login.AddAccActivity;
import ru.telrolio.mod_login.AddAccData;

public class RosttechAddAccActivity extends AddAccActivity {
    protected void setIODataLayer()
    {
        super.setIODataLayer();
    }
    protected void setViewLayer()
    {
        super.setViewLayer();
    }

    @Override
    public void onEnterClick(View view) {
        ((AddAccData)IODataLayer).addAcc();
    }

    @Override
    public void onRestoreClick(View view) {
        ((AddAccData)IODataLayer).getQuestion();
    }
}
