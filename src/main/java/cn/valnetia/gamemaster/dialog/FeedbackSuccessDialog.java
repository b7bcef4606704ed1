/*
 * A FullWidthDialog showing a title, a subtitle and one caller-defined button, all set from string
 * resources. The constructor sets its own layout and then looks up the three text views in it. The
 * button runs only the listener the caller passes, so the dialog does not dismiss itself on click
 * unless that listener does.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.dalvolin.dreambox.R;

/**
 * 反馈成功弹窗
 */
public class FeedbackSuccessDialog extends FullWidthDialog {

    private final TextView titleText;
    private final TextView customButtonText;
    private final TextView secondTitleText;

    public FeedbackSuccessDialog(Activity activity) {
        super(activity, R.style.AppMainPageDialogTheme);
        setContentView(R.layout.dialog_feedback_success);
        // The title view is found under the androidx core library's title id, so the layout must
        // use that id rather than an app-defined one.
        this.titleText = findViewById(androidx.core.R.id.title);
        this.secondTitleText = findViewById(R.id.second_title);
        this.customButtonText = findViewById(R.id.custom_button);
    }

    /**
     * 设置标题
     *
     * @param strResId 标题文字
     */
    public void setTitleResource(@StringRes int strResId) {
        this.titleText.setText(strResId);
    }

    /**
     * 设置副标题
     *
     * @param strResId 副标题文字
     */
    public void setSecondTitleResource(@StringRes int strResId) {
        this.secondTitleText.setText(strResId);
    }

    /**
     * 设置自定义按钮和事件监听器
     *
     * @param strResId      按钮文字
     * @param clickListener 按钮监听器
     */
    public void setCustomButton(@StringRes int strResId, View.OnClickListener clickListener) {
        this.customButtonText.setText(strResId);
        this.customButtonText.setOnClickListener(clickListener);
    }
}
