package cn.valnetia.gamemaster;

import android.os.SystemClock;
import android.view.animation.AnimationUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Test-only Robolectric shadow: each read of the animation clock lets one 16 ms frame pass on the
 * paused looper's clock, as time passes on a device. Without it the pull-to-refresh header of
 * ultra-ptr, whose scroller reposts itself until its Scroller reaches the end time, spins forever
 * at one frozen instant as soon as the library tab auto-refreshes.
 */
@Implements(AnimationUtils.class)
public class AnimationClockShadow {

    @Implementation
    protected static long currentAnimationTimeMillis() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        return SystemClock.uptimeMillis();
    }
}
