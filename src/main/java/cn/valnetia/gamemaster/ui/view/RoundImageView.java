/*
 * Image view that rounds each of its four corners with its own radius. onDraw renders the normal
 * image into an offscreen ARGB bitmap, erases the corner areas outside a rounded-rect path with
 * DST_OUT, and draws the result onto the real canvas. Radii come from dimension attributes
 * (default 0) and are clamped to half the shorter side on each draw. Setters invalidate only when
 * the value changes, and invalidate is routed by thread.
 */
package cn.valnetia.gamemaster.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.dalvolin.dreambox.R;

/**
 * 自定义圆角ImageView，支持单独设置四个方向圆角
 */
public class RoundImageView extends ImageView {

    private float leftTopRadius;		// 左上圆角半径
    private float rightTopRadius;	// 右上圆角半径
    private float leftBottomRadius;	// 左下圆角半径
    private float rightBottomRadius;	// 右下圆角半径
    /**
     * Shared by every draw and reset at the start of each use.
     */
    private Paint paint;

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = null;
        initAttributes(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initAttributes(Context context, AttributeSet attrs) {

        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        paint = new Paint();

        if (attrs != null) {
            @SuppressLint("CustomViewStyleable")
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
            // The fallback is the current field value, which is 0 at construction, so a missing
            // attribute means a square corner.
            this.leftTopRadius = typedArray.getDimension(R.styleable.RoundImageView_topLeftRadius, this.leftTopRadius);
            this.rightTopRadius = typedArray.getDimension(R.styleable.RoundImageView_topRightRadius, this.rightTopRadius);
            this.leftBottomRadius = typedArray.getDimension(R.styleable.RoundImageView_bottomLeftRadius, this.leftBottomRadius);
            this.rightBottomRadius = typedArray.getDimension(R.styleable.RoundImageView_bottomRightRadius, this.rightBottomRadius);
            typedArray.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (getDrawable() == null) {
            super.onDraw(canvas);
            return;
        }
        int width = getWidth();
        int height = getHeight();

        // A zero-sized view is drawn plainly, which also avoids Bitmap.createBitmap, since that
        // throws for a width or height of 0.
        if(width <= 0 || height <= 0) {
            super.onDraw(canvas);
            return;
        }

        float radius = Math.min(width, height) / 2f;
        // The clamp writes back into the fields, so a radius lowered once stays lowered if the
        // view later grows, e.g. 80 on a 100x60 view becomes 30.
        clampRadii(radius);

        // A fresh bitmap is made for each draw and recycled once copied onto the real canvas.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(output);
        super.onDraw(tempCanvas);
        paint.reset();

        paint.setAntiAlias(true);		// 设置抗锯齿
        paint.setDither(true);			// 设置抖动

        clipRoundCorners(tempCanvas);

        canvas.drawBitmap(output, 0f, 0f, paint);
        output.recycle();
    }

    /**
     * 将圆角半径限制在最大不超过可绘制内容的一半
     */
    private void clampRadii(float maxRadius) {
        this.leftTopRadius = Math.min(this.leftTopRadius, maxRadius);
        this.rightTopRadius = Math.min(this.rightTopRadius, maxRadius);
        this.leftBottomRadius = Math.min(this.leftBottomRadius, maxRadius);
        this.rightBottomRadius = Math.min(this.rightBottomRadius, maxRadius);
    }

    /**
     * 使用PorterDuffXfermode模式DST_OUT裁剪四个角为圆角
     */
    private void clipRoundCorners(Canvas canvas) {

        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        Path path = buildRoundPath();
        // The inverse fill covers everything outside the rounded rect, which within the bounds is
        // only the corner areas; DST_OUT then makes those pixels transparent.
        path.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        canvas.drawPath(path, paint);

        // Clearing the xfermode lets the following drawBitmap composite normally.
        paint.setXfermode(null);
    }

    private Path buildRoundPath() {

        Path path = new Path();
        RectF rect = new RectF(0, 0, getWidth(), getHeight());

        // addRoundRect reads x and y radius pairs clockwise from the top left: top-left,
        // top-right, bottom-right, bottom-left.
        float[] radii = new float[8];
        radii[0] = radii[1] = this.leftTopRadius;
        radii[2] = radii[3] = this.rightTopRadius;
        radii[4] = radii[5] = this.rightBottomRadius;
        radii[6] = radii[7] = this.leftBottomRadius;

        path.addRoundRect(rect, radii, Path.Direction.CW);

        return path;
    }

    /**
     * 获取左上圆角半径
     */
    public float getLeftTopRadius () {
        return this.leftTopRadius;
    }

    public void setLeftTopRadius (float radius) {
        if(this.leftTopRadius != radius) {
            this.leftTopRadius = radius;
            postInvalidate();
        }
    }

    public float getRightTopRadius() {
        return rightTopRadius;
    }

    public void setRightTopRadius(float radius) {
        if(this.rightTopRadius != radius) {
            this.rightTopRadius = radius;
            postInvalidate();
        }
    }

    public float getLeftBottomRadius() {
        return leftBottomRadius;
    }

    public void setLeftBottomRadius(float radius) {
        if(this.leftBottomRadius != radius) {
            this.leftBottomRadius = radius;
            postInvalidate();
        }
    }

    public float getRightBottomRadius () {
        return rightBottomRadius;
    }

    public void setRightBottomRadius(float radius) {
        if(this.rightBottomRadius != radius) {
            this.rightBottomRadius = radius;
            postInvalidate();
        }
    }

    /**
     * Delegates so that invalidate can be called from any thread.
     */
    @Override
    public void invalidate() {
        postInvalidate();
    }

    /**
     * On the main thread this calls super.invalidate, and off it super.postInvalidate. Both calls
     * go to the superclass, so there is no loop with the invalidate override.
     */
    @Override
    public void postInvalidate() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            super.postInvalidate();
        } else {
            super.invalidate();
        }
    }
}
