/*
 * A titleless MainPageDialog whose body is a custom layout with one text view. setMessage and
 * setMessageResource are redirected to that view, because inflating the custom layout hides the
 * base message view.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.dalvolin.dreambox.R;

/**
 * 没标题，只有一个文字的弹窗
 * 若需要添加事件监听器、自定义布局等，请复用原有功能方法
 */
public class NoTitleContentDialog extends MainPageDialog {

    private final TextView mainContentText;

    public NoTitleContentDialog(Activity activity) {
        super(activity);
        //隐藏标题
        hideTitle();
        //自定义View并添加到内容窗口
        View mainContentLayout = inflateCustomLayout(R.layout.dialog_no_title_main_content);
        // inflateCustomLayout returns non-null here because this is the stub's first use.
        mainContentText = mainContentLayout.findViewById(R.id.main_content);
    }

    @Override
    public void setMessage(CharSequence messStr) {
        this.mainContentText.setText(messStr);
    }

    @Override
    public void setMessageResource(@StringRes int resId) {
        this.mainContentText.setText(resId);
    }


    /**
     * Delegates unchanged to BaseDialog's Activity-guarded dismiss.
     */
    @Override
    public void dismiss() {
        super.dismiss();
    }
}
