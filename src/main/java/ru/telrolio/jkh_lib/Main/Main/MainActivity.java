/*
 * The launcher screen. On create it reads the current account from the store. Without one, it
 * starts the add-account screen, whose class name comes from a string resource, and closes itself;
 * otherwise it records the account id, shows the main layout and loads. Binding sets the title and
 * wires pull-to-refresh, and a swipe reaches every attached fragment that implements LoadDataIntf.
 * The menu opens the about screen the same way, by a class name read from resources.
 */
package ru.telrolio.jkh_lib.Main.Main;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.telrolio.core_lib.Listners.LoadDataIntf;
import ru.telrolio.core_lib.Listners.RefreshSwipeListener;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.R;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;

/**
 * The launcher: the current account's counters block, or the add-account screen when there is no
 * account yet.
 */
public class MainActivity extends ActivitySubjectArea {
    /** The bottom fragment open on this screen, null when none is. */
    public String activBottomFragmentStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already opened StoreBase, so the query can run here.
        KeyValue current = (KeyValue) StoreBase.GetObject(KeyValue.class, " KeyType = ? ",
                new String[]{LocalDataManager.CURRENT_ACCOUNT});
        if (current == null) {
            openActivity(R.string.activ_add_acc);
            // Finishing right after the start keeps this screen off the back stack, and returning
            // skips the layout and the loading.
            finish();
            return;
        }
        LocalDataManager.accountId = current.Value;
        setContentView(R.layout.main);
        LoadData();
    }

    @Override
    protected void Binding() {
        ViewLayer.SetTitle(getString(R.string.app_name));
        SwipeRefreshLayout swipe = findViewById(R.id.swipe);
        swipe.setOnRefreshListener(new RefreshSwipeListener(this, swipe));
        super.Binding();
    }

    @Override
    public void LoadDataServ_OnSwipe() {
        // Only fragments held directly by this activity's manager are asked; their child fragments
        // are not.
        for (Fragment f : getSupportFragmentManager().getFragments())
            if (f instanceof LoadDataIntf) ((LoadDataIntf) f).LoadDataSwipe();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_about) {
            openActivity(R.string.activ_about);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openActivity(int classNameRes) {
        try {
            // The resource must hold a full class name; a wrong one throws IllegalStateException
            // here.
            startActivity(new Intent(this, Class.forName(getString(classNameRes))));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
