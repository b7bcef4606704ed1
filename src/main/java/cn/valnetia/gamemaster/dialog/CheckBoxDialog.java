/*
 * A MainPageDialog whose body is replaced by a custom layout holding a scrollable content text and
 * a "no remind" row with a checkbox. The constructor inflates that layout into the base dialog's
 * stub, which hides the default message view, so setContentText rather than setMessage fills the
 * body. Tapping anywhere on the row toggles the checkbox. Callers observe its state through
 * setCheckedChangeListener.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalvolin.dreambox.R;

import cn.valnetia.gamemaster.util.UiHelper;

/**
 * 带“不再提醒”复选框的弹窗
 */
public class CheckBoxDialog extends MainPageDialog {

    private final CheckBox checkBox;
    private final View noRemindView;
    private final TextView noRemindText;
    private final TextView contentText;

    public CheckBoxDialog(Activity activity) {
        super(activity);
        //自定义布局
        View customLayoutContainer = inflateCustomLayout(R.layout.dialog_common_radio_button);

        this.checkBox = customLayoutContainer.findViewById(R.id.checkbox_dialog_common_radio_button);
        setCheckBoxBackground(R.drawable.checkbox_green_circle_selector);

        this.noRemindView = customLayoutContainer.findViewById(R.id.view_no_remind);
        this.noRemindText = customLayoutContainer.findViewById(R.id.view_no_remind_tv);

        this.contentText = customLayoutContainer.findViewById(R.id.content_dialog_common_radio_button);
        //正文可滚动
        this.contentText.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Toggling through setChecked fires any listener registered with setCheckedChangeListener,
        // the same as tapping the checkbox itself.
        noRemindView.setOnClickListener((this::toggleCheckBox));
    }

    private void toggleCheckBox(View v) {
        checkBox.setChecked(!checkBox.isChecked());
    }

    /**
     * 设置复选框背景样式
     *
     * @param backgroundId 背景ID，引用类型
     */
    public void setCheckBoxBackground(int backgroundId) {
        this.checkBox.setBackground(UiHelper.getDrawableById(getActivity(), backgroundId));
    }

    /**
     * 设置复选框状态的监听器
     *
     * @param listener 监听器
     */
    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.checkBox.setOnCheckedChangeListener(listener);
    }

    /**
     * 设置不再提醒复选框的显示和文字
     *
     * @param visible     是否展示该控件
     * @param noRemindMsg 文字内容
     */
    public void setNoRemind(boolean visible, String noRemindMsg) {
        this.noRemindView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Null or empty text keeps the row's current label, while the visibility is still applied.
        if (!TextUtils.isEmpty(noRemindMsg)) {
            this.noRemindText.setText(noRemindMsg);
        }
    }

    /**
     * 设置确认按钮的内容和点击事件，用作规范语义，本质也是设置了positiveButton
     *
     * @param buttonText 按钮文字
     * @param listener   确认按钮点击回调
     */
    public void setConfirmButton(String buttonText, DialogInterface.OnClickListener listener) {
        setPositiveButton(buttonText, listener);
    }

    /**
     * 设置正文内容
     */
    public void setContentText(String content) {
        this.contentText.setText(content);
    }

    @Override
    protected void hideIfUnclickable(View buttonView) {
        // Unlike MainPageDialog's version, this leaves the confirm button's background unchanged
        // when a button is hidden.
        if (!buttonView.isClickable()) {
            buttonView.setVisibility(View.GONE);
            this.divider.setVisibility(View.GONE);
        }
    }

}
