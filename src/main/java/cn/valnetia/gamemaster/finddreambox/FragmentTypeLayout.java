/*
 * A custom tab view that pairs a title text with a selection indicator, restyled by setSelect. The
 * title string set through setGameType also serves as the tab's identity when getGameType is
 * compared.
 */
package cn.valnetia.gamemaster.finddreambox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvolin.dreambox.R;

public class FragmentTypeLayout extends LinearLayout {

    /**
     * The text last passed to setGameType; it stays null if the title view was not found.
     */
    private String gameType;

    private final TextView titleText;

    private final View selectIndicator;

    public FragmentTypeLayout(Context context) {
        this(context, null);
    }

    public FragmentTypeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.item_fragment_type_title, this);
        titleText = findViewById(R.id.tv_game_type);
        selectIndicator = findViewById(R.id.view_select);
    }

    public void setGameType(String type) {
        if (titleText == null) {
            return;
        }
        gameType = type;
        titleText.setText(type);
    }

    public String getGameType() {
        return gameType;
    }

    /**
     * Selected shows the indicator with white 20sp bold text; unselected hides it with
     * color_ACB4C4 18sp normal text, where the single-argument setTextSize takes sp.
     */
    public void setSelect(boolean isSelect) {
        if (getContext() == null) {
            return;
        }
        Resources res = getContext().getResources();
        selectIndicator.setVisibility(isSelect ? View.VISIBLE : View.GONE);
        titleText.setTextColor(isSelect ? res.getColor(R.color.white) : res.getColor(R.color.color_ACB4C4));
        titleText.setTextSize(isSelect ? 20 : 18);
        titleText.setTypeface(null, isSelect ? Typeface.BOLD : Typeface.NORMAL);
    }
}
