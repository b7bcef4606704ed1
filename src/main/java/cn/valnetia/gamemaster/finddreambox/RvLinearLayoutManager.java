/*
 * Behaves as a standard LinearLayoutManager, except that onLayoutChildren catches
 * IndexOutOfBoundsException from the base layout. Such a failure ends that layout pass without
 * propagating to the caller.
 */
package cn.valnetia.gamemaster.finddreambox;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RvLinearLayoutManager extends LinearLayoutManager {
    public RvLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch(IndexOutOfBoundsException e) {
            // index errors during layout are ignored
        }
    }
}
