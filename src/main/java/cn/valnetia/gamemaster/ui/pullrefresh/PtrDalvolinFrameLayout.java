/*
 * Pull-to-refresh frame that, in its constructor, installs a PtrLayoutRefreshHeader as both header
 * view and UI handler, so the header animation follows refresh state; a horizontal move does not
 * trigger pulling.
 */
package cn.valnetia.gamemaster.ui.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;

import cn.valnetia.gamemaster.ui.view.PtrLayoutRefreshHeader;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class PtrDalvolinFrameLayout extends PtrFrameLayout {
    public PtrDalvolinFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeader();
    }

    private void initHeader() {
        Context context = getContext();
        PtrLayoutRefreshHeader header = new PtrLayoutRefreshHeader(context);
        setHeaderView(header);
        addPtrUIHandler(header);
        disableWhenHorizontalMove(true);
    }
}
