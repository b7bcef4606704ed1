/*
 * Shows toasts whose internal handler is replaced, through reflection on Toast's mTN field and
 * that object's mHandler, by a wrapper that logs and drops exceptions thrown while a message is
 * dispatched. The fields are looked up once in the static block; if that fails they stay null,
 * hookToast fails inside its try and logs, and toasts still show unwrapped. Each show method
 * builds its toast through UiHelper, hooks it, then calls show, catching a NullPointerException.
 */
package cn.valnetia.gamemaster.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.valnetia.gamemaster.util.AndroidVersionUtil;
import cn.valnetia.gamemaster.util.UiHelper;

import java.lang.reflect.Field;

public class SafeToast {

    private static Field toastTnField;
    private static Field handlerField;

    static {
        try {
            // 通过反射获取 Toast 的 mTN 和 mHandler 字段，
            // 并将获取到的字段设置为可访问的，即可以进行修改和访问
            toastTnField = Toast.class.getDeclaredField("mTN");
            toastTnField.setAccessible(true);

            // mHandler is looked up on the declared type of mTN, not on Toast.
            handlerField = toastTnField.getType().getDeclaredField("mHandler");
            handlerField.setAccessible(true);

        } catch (Exception e) {
            Log.e("Xmbox", "Get mTN or mHandler field error !");
        }
    }

    /**
     * 用于显示基本的 Toast 消息
     * @param context 上下文对象，用于构造 Toast 对象。
     * @param desc 要显示的消息内容
     * @param duration 显示时长,使用 Toast.LENGTH_SHORT 和 Toast.LENGTH_LONG 设置为固定的短时长或长时长
     */
    public static void showToast(Context context, CharSequence desc, int duration) {
        Toast toast = UiHelper.createCustomIconToast(context, desc, duration);
        hookToast(toast);

        try {
            // 最终会调用到enqueueToast()的处显示toast
            toast.show();
        } catch (NullPointerException e) {
            Log.e("Xmbox", "Show toast error, INotificationManager is null !");
        }
    }

    /**
     * 用于在非 Android 7 设备上显示居中的 Toast 消息。
     * @param context 上下文对象
     * @param desc 内容
     * @param duration 时长
     */
    public static void showCenteredToastUnlessAndroid7(Context context, CharSequence desc, int duration) {
        // On Android 7, as AndroidVersionUtil reports it, nothing is shown at all.
        if (AndroidVersionUtil.isAndroid7()) {
            return;
        }

        Toast toast = UiHelper.createCenteredToast(context, desc, duration);
        hookToast(toast);

        try {
            // 最终会调用到enqueueToast()的处显示toast
            toast.show();
        } catch (NullPointerException e) {
            Log.e("Xmbox", "Show toast error, INotificationManager is null !");
        }
    }

    /**
     * Must run before show, so that messages posted to the toast's handler already go through the
     * wrapper. new SafeHandler uses Handler's no-argument constructor, which needs a Looper on the
     * calling thread; without one it throws here and is logged.
     */
    private static void hookToast(Toast toast) {

        try {
            // 获取 Toast 的 mTN 对象
            Object tn = toastTnField.get(toast);
            //获取 Toast$TN 类的 mHandler字段
            Handler preHandler = (Handler) handlerField.get(tn);
            //设置自定义的 SafeHandler实例作为 mHandler字段的新值
            handlerField.set(tn, new SafeHandler(preHandler));
        } catch (Exception e) {
            Log.e("Xmbox", "Safe toast hook fail !");
        }
    }

    private static class SafeHandler extends Handler {

        private final Handler wrappedHandler;

        SafeHandler(Handler handler) {
            this.wrappedHandler = handler;
        }

        /**
         * super.dispatchMessage runs a message's callback or else handleMessage, so failures from
         * both are caught here.
         */
        @Override
        public void dispatchMessage(@NonNull Message msg) {

            try {
                // 尝试调用原有的 dispatchMessage 方法来处理消息
                super.dispatchMessage(msg);
            } catch (Exception e) {
                // 出错时直接忽略该错误
                Log.e("Xmbox", "SafeHandler dispatchMessage error, token has been removed !");
            }
        }

        /**
         * Forwards to the original handler so the toast keeps its normal show and hide behaviour.
         */
        @Override
        public void handleMessage(@NonNull Message msg) {
            wrappedHandler.handleMessage(msg);
        }
    }
}
