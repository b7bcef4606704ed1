/*
 * Draws its drawable as a rounded-corner icon with a thin border. onDraw turns the drawable into a
 * bitmap through UiHelper.drawToBitmap at scale 1.3 and alpha 100, fills a rounded rect with that
 * bitmap as a clamped shader, then strokes a 2 px border in color_7FFFFFFF on top. The corner
 * radius is read from a dp attribute once at construction. glideTarget is only stored and returned
 * for callers.
 */
package cn.valnetia.gamemaster.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.valnetia.gamemaster.util.UiHelper;

import com.brisario.viewcommon.util.DensityUtil;
import com.dalvolin.dreambox.R;

public class ImageGameIcon extends ImageView {
    private final int cornerRadius;
    private Object glideTarget;
    private final Paint fillPaint;
    private final Paint strokePaint;

    public ImageGameIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.ImageGameIcon, defStyleAttr, 0);
        // The corner radius attribute is in dp, default 15. It is converted to px once here.
        int corner = typedArray.getInt(R.styleable.ImageGameIcon_iconCornerRadius, 15);
        this.cornerRadius = DensityUtil.dpToPx(context, corner);
        typedArray.recycle();

        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        this.strokePaint = new Paint();
        this.strokePaint.setAntiAlias(true);

        this.strokePaint.setColor(UiHelper.getColorById(R.color.color_7FFFFFFF));
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(2);
    }

    public ImageGameIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Object getGlideTarget() {
        return glideTarget;
    }

    public void setGlideTarget(Object glideTarget) {
        this.glideTarget = glideTarget;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = this.getDrawable();
        // With no drawable nothing is painted, except in the layout editor, where the app logo
        // stands in as a preview.
        if (drawable == null) {
            //编辑模式用app的图标作为预览
            if (!isInEditMode()) {
                return;
            }
            drawable = UiHelper.getDrawableById(this.getContext(), R.mipmap.logo);
        }

        // 转换为位图用于着色
        float scaleX = 1.3f;
        float scaleY = 1.3f;
        int alpha = 100;
        // A new bitmap is produced on each draw; a null result leaves the view blank.
        Bitmap srcBitmap = UiHelper.drawToBitmap(drawable, getWidth(), getHeight(), scaleX,scaleY,alpha,true);
        if (srcBitmap == null) {
            return;
        }

        // 设置着色器为图标
        BitmapShader iconShader = new BitmapShader(srcBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        fillPaint.setShader(iconShader);

        // 绘制圆角矩形作为背景
        RectF borderRect = new RectF(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, fillPaint);

        // The stroke is centred on its path, so shifting by 1 and shrinking by 2 keeps the 2 px
        // line inside the view, e.g. width 100 gives a path from 1 to 99 and a stroke from 0 to
        // 100.
        canvas.translate(1, 1);

        // 绘制圆角矩形边框（放在图标之上，避免被遮挡）
        RectF strokeRect = new RectF(0, 0, getWidth()-2.0f, getHeight()-2.0f);
        canvas.drawRoundRect(strokeRect, cornerRadius, cornerRadius, strokePaint);
    }
}
