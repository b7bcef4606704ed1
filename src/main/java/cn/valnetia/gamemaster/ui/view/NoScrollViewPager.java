/*
 * ViewPager the user cannot swipe: it never intercepts, it consumes touches without acting on
 * them, and both setCurrentItem overloads jump without smooth scrolling, so pages change only from
 * code.
 */
package cn.valnetia.gamemaster.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NoScrollViewPager extends ViewPager {
    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item,boolean smoothScroll) {
        super.setCurrentItem(item, false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false; //禁止滑动
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true; //禁止滑动
    }
}
