/*
 * Pull-to-refresh header that shows a looping Lottie animation. The constructor builds the
 * animation view from the header_refresh assets and adds it with a height taken from an attribute.
 * onUIRefreshBegin starts playback, which repeats until onUIReset cancels it and rewinds it to
 * frame 0; the other callbacks do nothing. onMeasure forces the header itself to exactly 50 dp.
 */
package cn.valnetia.gamemaster.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.brisario.viewcommon.util.DensityUtil;
import com.dalvolin.dreambox.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

public class PtrLayoutRefreshHeader extends LinearLayout implements PtrUIHandler {

    private LottieAnimationView lottieView;

    public PtrLayoutRefreshHeader(Context context) {
        this(context, null);
    }

    public PtrLayoutRefreshHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrLayoutRefreshHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray =  context.obtainStyledAttributes(attrs, R.styleable.PtrLayoutRefreshHeader);
        setupAnimation(context, typedArray);
        typedArray.recycle();
    }

    /**
     * Rewinding to 0 after cancelling makes the next refresh start from the first frame.
     */
    private void resetAnimation() {
        this.lottieView.cancelAnimation();
        this.lottieView.setProgress(0f);
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        resetAnimation();
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {

    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        this.lottieView.playAnimation();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {

    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {

    }

    private void setupAnimation(Context context, TypedArray typedArray) {
        // The height attribute is read as an integer in dp, default 30. The params passed to
        // addView below replace the ones set on the view before.
        int heightDp = typedArray.getInteger(R.styleable.PtrLayoutRefreshHeader_refreshHeaderHeight, 30);

        lottieView = new LottieAnimationView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.lottieView.setLayoutParams(layoutParams);

        this.lottieView.setImageAssetsFolder("header_refresh/");
        this.lottieView.setAnimation("header_refresh/headerRefresh.json");
        this.lottieView.setRepeatCount(ValueAnimator.INFINITE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(context, heightDp));
        this.addView(lottieView, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Whatever height the parent offers, the header measures to exactly 50 dp; the width spec
        // is passed through unchanged.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(DensityUtil.dpToPx(this.getContext(), 50.0f), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


}
