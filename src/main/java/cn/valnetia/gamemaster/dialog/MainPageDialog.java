/*
 * The app's standard dark-themed dialog on top of BaseDialog. It installs the inflated layout as
 * content, sizes the window to 85% of the screen's shorter edge, and applies fixed colours and
 * text sizes through its own setters. Those setters can be called again after construction to
 * restyle a single dialog. It also changes how missing buttons are hidden, filling the remaining
 * confirm button with the content background colour.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalvolin.dreambox.R;

import cn.valnetia.gamemaster.util.UiHelper;

/**
 * 主页面弹窗基类
 */
public class MainPageDialog extends BaseDialog {
    public MainPageDialog(Activity activity) {
        super(activity, R.style.AppMainPageDialogTheme);
        // BaseDialog only inflates the layout, so it becomes the dialog's content here.
        setContentView(contentView);
        Window window = getWindow();
        if (window != null) {
            // 设置dialog宽度
            WindowManager.LayoutParams params = window.getAttributes();
            final Resources res = activity.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            // Same sizing rule as FullWidthDialog, applied at construction instead of in onCreate.
            // A 720 by 1600 screen gives 720 × 0.85 = 612 pixels.
            params.width = (int) (Math.min(dm.widthPixels, dm.heightPixels) * 0.85);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(params);
        }
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        applyTheme(activity);
    }

    public Activity getActivity() {
        return activity;
    }

    private void applyTheme(Activity activity) {
        // 配置dialog样式
        final Resources res = activity.getResources();

        //设置确认按钮颜色
        setConfirmColor(res.getColor(R.color.color_00D176));
        //设置取消按钮颜色
        setCancelColor(res.getColor(R.color.color_ACB4C4));
        //设置内容布局背景
        setContentBackgroundColor(res.getColor(R.color.color_1B2842));
        //设置底部分割线颜色
        //但是我们dialog的分割线和底部边框颜色是一样的，要改的话直接修改色值把
        setDividerColor(res.getColor(R.color.color_5C6280));
        setBottomLineColor(res.getColor(R.color.color_5C6280));
        //设置标题颜色
        setTitleColor(res.getColor(R.color.color_FFFFFF));
        setTitleSize(18);
        //设置内容颜色
        setMessageColor(res.getColor(R.color.color_ACB4C4));
        setMessageSize(16);
        //清除取消按钮和确认按钮的背景
        confirmButton.setBackground(null);
        cancelButton.setBackground(null);
    }

    @Override
    protected void hideIfUnclickable(View buttonView) {
        if (!buttonView.isClickable()) {
            buttonView.setVisibility(View.GONE);
            this.divider.setVisibility(View.GONE);
            // Fills the remaining confirm button with the same colour resource used for the
            // content background, in place of BaseDialog's drawable.
            this.confirmButton.setBackgroundColor(getContext().getResources().getColor(R.color.color_1B2842));
        }
    }

    /**
     * 设置确认按钮文字颜色
     */
    public void setConfirmColor(int textColor) {
        // The dimension from UiHelper is applied as a pixel size, because setConfirmTextStyle uses
        // COMPLEX_UNIT_PX.
        setConfirmTextStyle(textColor, UiHelper.getDimensionById(R.dimen.space_size_18));
    }

    /**
     * 设置确认按钮文字颜色和大小（像素）
     */
    public void setConfirmTextStyle(int textColor, float size) {
        this.confirmButton.setTextColor(textColor);
        this.confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * 设置取消按钮文字颜色
     */
    public void setCancelColor(int textColor) {
        setCancelTextStyle(textColor, UiHelper.getDimensionById(R.dimen.space_size_18));
    }

    /**
     * 设置取消按钮文字颜色和大小（像素）
     */
    public void setCancelTextStyle(int textColor, float size) {
        this.cancelButton.setTextColor(textColor);
        this.cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * 设置内容布局背景色
     */
    public void setContentBackgroundColor(int color) {
        GradientDrawable dialogBackground = (GradientDrawable) UiHelper.getDrawableById(activity,
                R.drawable.shape_void_8);
        // If the drawable cannot be loaded, the container keeps its previous background.
        if (null == dialogBackground) {
            return;
        }
        dialogBackground.setColor(color);
        containerLayout.setBackground(dialogBackground);
    }
}
