/*
 * Each showList builds a new ListView over locationList and shows it in a new focusable
 * PopupWindow below the anchor. The popup field always refers to the most recent window, which
 * onItemClick dismisses after reporting the pick. Because the dismiss listener fires on every
 * dismissal, a pick produces onServerSelected followed by onListClosed. A tap outside produces
 * only onListClosed.
 */
package cn.valnetia.gamemaster.ui.view.popup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.valnetia.gamemaster.util.UiHelper;

import com.dalvolin.dreambox.R;

import java.util.ArrayList;

/**
 * Server-region list dropped from an anchor view. Tapping a row reports it with its index; every
 * dismissal, after a pick or by a tap outside, reports onListClosed.
 */
public class ServerListDialog {

    public interface ServerSelectListener {
        void onServerSelected(String selectedServerName, int selectedServerIndex);

        void onListClosed();
    }

    private final Activity activity;
    private final TextView anchor;
    /**
     * Owned copy: setLocationList copies entries into it, so later changes to the caller's list
     * have no effect, and null simply empties it.
     */
    private final ArrayList<String> locationList = new ArrayList<>();
    private ServerSelectListener listener;
    private PopupWindow popupWindow;

    public ServerListDialog(Activity activity, TextView anchor) {
        this.activity = activity;
        this.anchor = anchor;
    }

    public void setLocationList(ArrayList<String> names) {
        locationList.clear();
        if (names != null) {
            locationList.addAll(names);
        }
    }

    public void setOnServerSelectListener(ServerSelectListener l) {
        this.listener = l;
    }

    public void showList() {
        // Nothing is shown and no callback fires when the activity is finishing or gone.
        if (UiHelper.isActivityDead(activity)) {
            return;
        }
        ListView listView = new ListView(activity);
        // The adapter uses locationList itself, and the row layout must have a TextView root for
        // this ArrayAdapter constructor.
        listView.setAdapter(new ArrayAdapter<>(activity, R.layout.item_server_location, locationList));
        listView.setOnItemClickListener(this::onItemClick);
        // Focusable, together with the outside-touchable setting below, lets a tap outside dismiss
        // the popup.
        popupWindow = new PopupWindow(listView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(UiHelper.getColorById(R.color.color_1B2842)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(this::onDismiss);
        popupWindow.showAsDropDown(anchor);
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            listener.onServerSelected(locationList.get(position), position);
        }
        // Dismissal comes after the selection callback, so the listener always sees the pick
        // before onListClosed.
        popupWindow.dismiss();
    }

    private void onDismiss() {
        if (listener != null) {
            listener.onListClosed();
        }
    }
}
