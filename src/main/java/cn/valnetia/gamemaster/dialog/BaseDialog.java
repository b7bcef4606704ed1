/*
 * Builds a two-button message dialog on an inflated layout. The constructor looks up the title,
 * message, button, divider and custom-area views once and keeps them in fields for subclasses.
 * Callers set texts and listeners through the setters. Both buttons share one click listener,
 * which routes by view id to the stored positive or negative callback and then dismisses. show()
 * first hides any button that never became clickable and displays only while the owning Activity
 * is alive; dismiss() is guarded by the Activity's state too. The inflated root is not set as
 * content here; MainPageDialog passes contentView to setContentView.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvolin.dreambox.R;

import cn.valnetia.gamemaster.util.UiHelper;

/**
 * Dialog基类，定义了布局和通用UI操作
 */
public abstract class BaseDialog extends Dialog {

    /**
     * Shared by both footer buttons and installed only by bindButton and bindButtonRes, so a
     * button reaches it only after one of the set*Button methods has run.
     */
    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The flag is read before the callback runs. Dismissal follows the callback even when
            // no listener was given for that button.
            boolean needDismiss = dismissOnClick;
            switch (v.getId()) {
                case R.id.button_confirm: {
                    if (positiveListener != null) {
                        positiveListener.onClick(BaseDialog.this, DialogInterface.BUTTON_POSITIVE);
                    }
                    break;
                }
                case R.id.button_cancel: {
                    if (negativeListener != null) {
                        negativeListener.onClick(BaseDialog.this, DialogInterface.BUTTON_NEGATIVE);
                    }
                    break;
                }
                // Clicks from any other view return here, so they neither call a listener nor
                // dismiss the dialog.
                default:
                    return;
            }
            if (needDismiss) {
                dismiss();
            }
        }
    }

    // 确认按钮监听器
    private DialogInterface.OnClickListener positiveListener;
    // 取消按钮监听器
    private DialogInterface.OnClickListener negativeListener;
    // 按钮点击监听器
    private final ButtonClickListener buttonClickListener = new ButtonClickListener();
    // 点击按钮时隐藏dialog
    private boolean dismissOnClick = true;
    // 自定义View根容器
    protected View containerLayout;
    // View根节点，用于维护引用
    public final View contentView;
    // 标题控件
    protected final TextView titleView;
    // 内容控件
    protected final TextView messageView;
    // 底部确认按钮
    protected final TextView confirmButton;
    // 底部取消按钮
    protected final TextView cancelButton;
    // 底部按钮间的竖线
    protected final View divider;
    // 自定义布局的容器
    private ViewStub customStub;
    // Activity
    protected Activity activity;
    // 底部按钮容器
    final LinearLayout buttonLayout;
    // 底部边框
    final View bottomLine;

    /**
     * 抽象Dialog基类的构造方法
     *
     * @param activity 所属Activity
     * @param themeId  主题ID
     * @param layoutId 布局ID
     */
    protected BaseDialog(Activity activity, int themeId, int layoutId) {
        super(activity, themeId);
        // Inflated with a null parent, so the XML root's layout params are not applied. Any id
        // missing from the chosen layout leaves its field null.
        contentView = LayoutInflater.from(activity).inflate(layoutId, null);
        this.activity = activity;
        containerLayout = contentView.findViewById(R.id.layout_container);
        titleView = contentView.findViewById(R.id.text_title);
        messageView = contentView.findViewById(R.id.text_mess);
        confirmButton = contentView.findViewById(R.id.button_confirm);
        cancelButton = contentView.findViewById(R.id.button_cancel);
        divider = contentView.findViewById(R.id.divider);
        customStub = contentView.findViewById(R.id.custom_stub);
        buttonLayout = contentView.findViewById(R.id.button_layout);
        bottomLine = contentView.findViewById(R.id.line_dialog);
    }

    /**
     * 抽象Dialog基类的构造方法，使用默认布局
     *
     * @param activity 所属Activity
     * @param themeId  主题ID
     */
    protected BaseDialog(Activity activity, int themeId) {
        // Uses the shared default dialog layout, which supplies every id looked up in the
        // three-argument constructor.
        this(activity, themeId, R.layout.dialog);
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null title falls back to the default title string instead of clearing the text.
        if (title == null) {
            titleView.setText(R.string.dialog_text_title);
        } else {
            titleView.setText(title);
        }
    }

    @Override
    public void setTitle(int titleResId) {
        titleView.setText(titleResId);
    }

    /**
     * 设置标题文字大小
     *
     * @param textSize 文字大小
     */
    public void setTitleSize(int textSize) {
        this.titleView.setTextSize(textSize);
    }

    /**
     * 设置标题文字颜色
     */
    public void setTitleColor(int textColor) {
        this.titleView.setTextColor(textColor);
    }

    /**
     * 设置内容文字
     */
    public void setMessage(CharSequence messStr) {
        messageView.setText(messStr);
    }

    /**
     * 设置内容文字大小
     *
     * @param textSize 字体大小
     */
    public void setMessageSize(int textSize) {
        this.messageView.setTextSize(textSize);
    }

    /**
     * 设置内容文字颜色
     *
     * @param textColor 字体颜色
     */
    public void setMessageColor(int textColor) {
        this.messageView.setTextColor(textColor);
    }

    /**
     * 设置 内容 文字
     */
    public void setMessageResource(int resId) {
        messageView.setText(resId);
    }

    /**
     * 将按钮文字和点击事件封装
     */
    private void bindButton(TextView buttonView, CharSequence text) {
        buttonView.setText(text);
        // setOnClickListener also marks the view clickable, which is what hideIfUnclickable later
        // checks to decide whether the button stays visible.
        buttonView.setOnClickListener(buttonClickListener);
    }

    /**
     * 设置取消按钮文字和点击事件
     */
    public void setNegativeButton(CharSequence text, OnClickListener listener) {
        this.negativeListener = listener;
        bindButton(cancelButton, text);
    }

    /**
     * 设置确认按钮文字和点击事件
     */
    public void setPositiveButton(CharSequence text, OnClickListener listener) {
        this.positiveListener = listener;
        bindButton(confirmButton, text);
    }

    /**
     * 设置确认按钮文字和点击事件
     */
    public void setPositiveButtonRes(int resId, OnClickListener listener) {
        this.positiveListener = listener;
        bindButtonRes(confirmButton, resId);
    }

    /**
     * 设置取消按钮文字和点击事件
     */
    public void setNegativeButtonRes(int resId, OnClickListener listener) {
        this.negativeListener = listener;
        bindButtonRes(cancelButton, resId);
    }

    /**
     * 设置分割线颜色
     */
    public void setDividerColor(int color) {
        this.divider.setBackgroundColor(color);
    }

    /**
     * 设置底部横线颜色
     */
    public void setBottomLineColor(int color) {
        this.bottomLine.setBackgroundColor(color);
    }


    public void hideTitle() {
        this.titleView.setVisibility(View.GONE);
    }

    /**
     * 将按钮文字和点击事件封装
     */
    private void bindButtonRes(TextView buttonView, int resId) {
        buttonView.setText(resId);
        buttonView.setOnClickListener(buttonClickListener);
    }

    /**
     * 隐藏不可用的按键
     */
    protected void hideUnclickableButtons() {
        hideIfUnclickable(cancelButton);
        hideIfUnclickable(confirmButton);
    }

    /**
     * 若某按键不可用，则隐藏，并隐藏分割线
     *
     * @param buttonView 按钮view
     */
    protected void hideIfUnclickable(View buttonView) {
        // A button never bound through a set*Button method keeps the clickable state from its
        // layout. If that state is false, the button and the divider between the buttons are
        // hidden and the other button is left alone.
        if (!buttonView.isClickable()) {
            buttonView.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            // Gives the confirm button a standalone background once it may be the only footer
            // button left. MainPageDialog and CheckBoxDialog replace this whole method with their
            // own handling.
            confirmButton.setBackground(UiHelper.getDrawableById(getContext(), R.drawable.selector_free_use_success_vip_bottom));
        }
    }


    /**
     * 在自定义区域填充布局并隐藏默认的内容View，只能填充一次
     *
     * @param customLayoutId 布局ID
     * @return 返回自定义布局的根布局，已填充过时返回null
     */
    public View inflateCustomLayout(int customLayoutId) {
        // A ViewStub can be inflated only once, so the stub reference is cleared afterwards and
        // every later call returns null.
        if (null != customStub) {
            customStub.setLayoutResource(customLayoutId);
            View container = customStub.inflate();
            customStub = null;
            //设置不展示默认的内容View
            messageView.setVisibility(View.GONE);
            return container;
        }
        return null;
    }

    @Override
    public void show() {
        // Once show() has found the Activity destroyed or finishing, it clears this field, so
        // later show() calls stop here.
        if (activity == null) {
            return;
        }
        // activity已销毁或正在结束时不再展示
        if (activity.isDestroyed() || activity.isFinishing()) {
            activity = null;
            return;
        }
        // Runs just before display, so buttons bound after construction are taken into account.
        hideUnclickableButtons();
        try {
            // Any exception from the platform show is swallowed, and the dialog simply does not
            // appear.
            super.show();
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    public void dismiss() {
        try {
            // Skips the platform dismiss when UiHelper.isActivityDead reports the owning Activity
            // as dead. Any Throwable raised here is swallowed.
            if (!UiHelper.isActivityDead(activity)) {
                super.dismiss();
            }
        } catch (Throwable e) {
            // do nothing
        }
    }
}
