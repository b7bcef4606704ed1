/*
 * Adds a fixed gap of spacing pixels below each list row.
 */
package cn.valnetia.gamemaster.finddreambox;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public SpaceItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // set replaces whatever super wrote, so top, left and right stay zero for every item, the
        // last one included.
        outRect.set(0, 0, 0, this.spacing);
    }
}
