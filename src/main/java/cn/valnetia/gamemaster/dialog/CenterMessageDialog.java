/*
 * A MainPageDialog whose built-in message text is centred within its view.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.view.Gravity;

/**
 * 内容文字居中的弹窗
 */
public class CenterMessageDialog extends MainPageDialog {

    public CenterMessageDialog(Activity activity) {
        super(activity);
        this.messageView.setGravity(Gravity.CENTER);
    }

}
