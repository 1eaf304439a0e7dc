/*
 * Supplies the loading view and binds the list. Each Binding call sets a new HistoryAdapter over
 * the activity's HistoryArr and register.
 */
package ru.telrolio.mod_registers.History;

import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.telrolio.core_lib.Listners.RefreshSwipeListener;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayer;
import ru.telrolio.mod_registers.R;

class HistoryView extends BaseViewLayer {

    HistoryView(ActivitySubjectArea mCtx) {
        super(mCtx);
    }

    View getLoad(){
        return MainView_2.findViewById(R.id.load);
    }

    void Binding() {
        ListView mListView = MainView_2.findViewById(R.id.list);
        mListView.setAdapter(new HistoryAdapter(ctx, ((HistoryActivity) ctx).HistoryArr, ((HistoryActivity) ctx).Reg));
        // The list's direct parent must be a SwipeRefreshLayout, or this cast throws.
        SwipeRefreshLayout mSwipe = (SwipeRefreshLayout) mListView.getParent();
        mSwipe.setOnRefreshListener(new RefreshSwipeListener(ctx, mSwipe));
    }

}
