/*
 * A bottom-anchored form in which the user reports a game the app does not support by entering its
 * name and picking a server region from a popup list. The text watcher and the server selection
 * callback keep two flags, nameEmpty and serverUnselected, in step. Together the flags choose the
 * submit button's enabled or disabled background and gate doSubmit. A valid submit sends an
 * analytics event with the name and region, closes this dialog and opens a FeedbackSuccessDialog
 * on the same Activity. A rotate animation swaps the arrow pair beside the server field when the
 * list opens and closes.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisario.viewcommon.dialog.ActivityDialog;
import com.dalvolin.dreambox.R;

import cn.valnetia.gamemaster.data.SundryConfigLoader;
import cn.valnetia.gamemaster.statistic.SensorsStatistics;
import cn.valnetia.gamemaster.ui.view.popup.ServerListDialog;
import cn.valnetia.gamemaster.util.UiHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 未被支持游戏的提交Dialog
 */
public class UnsupportedGameDialog extends ActivityDialog implements View.OnClickListener {

    /**
     * Both backgrounds are loaded once and reused. The submit button stays clickable under either
     * one, so doSubmit repeats the check itself.
     */
    final Drawable disabledBackground;
    final Drawable enabledBackground;
    final EditText gameNameInput;
    /**
     * True while the name input is empty. It is set in the constructor and updated after every
     * edit.
     */
    boolean nameEmpty;
    final ImageView serverUpArrow;
    final ImageView serverDownArrow;
    final TextView serverTempText;
    final TextView serverText;
    /**
     * Starts true and becomes false only when a server is picked from the list; nothing sets it
     * back.
     */
    boolean serverUnselected = true;
    final View cleanButton;
    final Button submitButton;
    private final Activity activity;


    public UnsupportedGameDialog(final Activity activity, final String gameName) {
        super(activity, R.style.AppDialogTheme);
        this.activity = activity;

        View view = LayoutInflater.from(activity).inflate(
                R.layout.bottom_custom_feedback_dialog, null);
        enabledBackground = UiHelper.getDrawableById(getContext(),
                R.drawable.selector_00d176_void_16);

        disabledBackground = UiHelper.getDrawableById(getContext(),
                R.drawable.shape_0a6249_void_16);
        gameNameInput = view.findViewById(R.id.et_game_name);
        serverUpArrow = view.findViewById(R.id.iv_game_server_up);
        serverUpArrow.setVisibility(View.VISIBLE);
        serverDownArrow = view.findViewById(R.id.iv_game_server_down);
        serverDownArrow.setVisibility(View.GONE);
        // The input's text from the layout is read before any name is applied, and it is put back
        // when no game name was passed.
        String feedbackContent = gameNameInput.getText().toString();
        if (TextUtils.isEmpty(gameName)) {
            gameNameInput.setText(feedbackContent);
            // nameEmpty is set directly here because the watcher is added only afterwards and does
            // not see this initial setText.
            nameEmpty = true;
        } else {
            gameNameInput.setText(gameName);
            nameEmpty = false;
        }
        // The watcher reads submitButton, which is assigned further down. It only fires on edits
        // made after construction, by which time the field is set.
        gameNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the name always switches to the disabled look. A non-empty name enables
                // it only when a server is already chosen.
                if (TextUtils.isEmpty(editable)) {
                    nameEmpty = true;
                    submitButton.setBackground(disabledBackground);
                } else {
                    // set enable
                    nameEmpty = false;
                    if (!serverUnselected) {
                        submitButton.setBackground(enabledBackground);
                    }
                }
            }
        });


        serverTempText = view.findViewById(R.id.tv_game_server_temp);
        serverText = view.findViewById(R.id.tv_game_server);

        // One listener serves the server text and both arrows, so tapping any of them opens the
        // list.
        View.OnClickListener serverListOnClickListener = createServerClickListener(activity);
        serverText.setOnClickListener(serverListOnClickListener);
        serverUpArrow.setOnClickListener(serverListOnClickListener);
        serverDownArrow.setOnClickListener(serverListOnClickListener);


        cleanButton = view.findViewById(R.id.iv_game_name_clean);
        submitButton = view.findViewById(R.id.bt_submit);
        cleanButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        setContentView(view);
        configureWindow(getWindow());
        // Runs after configureWindow, which set this to false, so touching outside does cancel
        // this dialog.
        setCanceledOnTouchOutside(true);
    }


    /**
     * 展示bottom Dialog的方法
     */
    public static void showDialog(Activity activity, String gameName) {
        UnsupportedGameDialog bottomCustomFeedbackDialog = new UnsupportedGameDialog(activity, gameName);
        // Clearing these two flags lets the window take focus and show the keyboard for the name
        // input. SOFT_INPUT_STATE_VISIBLE asks for the keyboard when the dialog is shown.
        bottomCustomFeedbackDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        bottomCustomFeedbackDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        bottomCustomFeedbackDialog.show();
    }


    /**
     * Rotates the given arrow half a turn around its centre over 400 ms, accelerating, then hides
     * it and shows the other arrow. No fill-after is set, so the rotation resets at the end and
     * the view swap gives the flipped look.
     */
    private void flipArrows(final View disappearView, final View showView) {
        final RotateAnimation animation =
                new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(400);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                disappearView.setVisibility(View.GONE);
                showView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        disappearView.startAnimation(animation);
    }


    private View.OnClickListener createServerClickListener(final Activity activity) {
        return v -> showServerList(activity, v);
    }

    private void showServerList(Activity activity, View v) {
        // The up arrow is swapped for the down arrow as the list opens; onListClosed swaps them
        // back.
        flipArrows(serverUpArrow, serverDownArrow);
        //获取list
        ServerListDialog serverListDialog = new ServerListDialog(activity, serverTempText);
        serverListDialog.setLocationList(SundryConfigLoader.sundryConfig.getGameServiceLocationList());
        serverListDialog.setOnServerSelectListener(new ServerListDialog.ServerSelectListener() {
            @Override
            public void onServerSelected(final String selectedServerName, int
                    selectedServerIndex) {
                serverText.setText(selectedServerName);
                serverUnselected = false;
                // Picking a server enables the submit look only if a name is already entered.
                if (nameEmpty) {
                    submitButton.setBackground(disabledBackground);
                } else {
                    submitButton.setBackground(enabledBackground);
                }
            }

            @Override
            public void onListClosed() {
                flipArrows(serverDownArrow, serverUpArrow);
            }
        });
        serverListDialog.showList();
    }

    private void configureWindow(Window w) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        WindowManager.LayoutParams params = w.getAttributes();
        params.width = width;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // With BOTTOM gravity, this y offset lifts the window 10 pixels above the screen's bottom
        // edge.
        params.y = 10;
        w.setGravity(Gravity.BOTTOM);
        w.setAttributes(params);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_submit: {
                doSubmit();
                break;
            }
            case R.id.iv_game_name_clean: {
                // Clearing fires the text watcher, which sets nameEmpty and shows the disabled
                // background.
                gameNameInput.setText("");
                break;
            }
            default:
                break;
        }
    }

    private static void closeSuccessDialog(FeedbackSuccessDialog successDialog, View view) {
        successDialog.dismiss();
    }

    private void doSubmit() {
        // A missing name or server shows a reminder toast and leaves the dialog open.
        if (nameEmpty || serverUnselected) {
            UiHelper.showToast(getContext().getString(R.string.custom_bottom_feedback_dialog_remind));
            return;
        }
        String gameName = gameNameInput.getText().toString();
        String serverRegion = serverText.getText().toString();
        Map<String, String> feedbackDate = new HashMap<>(2);
        feedbackDate.put("state", "usable");
        feedbackDate.put("result", gameName + "  " + serverRegion);
        reportUnsupportedGame(gameName, serverRegion);
        // This dialog is dismissed before the success dialog is created on the Activity, so only
        // the success dialog stays on screen.
        dismiss();
        FeedbackSuccessDialog dialog = new FeedbackSuccessDialog(activity);
        // The OK button has to dismiss the success dialog itself, because FeedbackSuccessDialog
        // attaches no other handler to that button.
        dialog.setCustomButton(R.string.ok, v -> closeSuccessDialog(dialog, v));
        dialog.setTitleResource(R.string.dialog_feedback_success_title);
        dialog.setSecondTitleResource(R.string.dialog_feedback_success_seccond_title);
        dialog.show();
    }


    /**
     * Sends one analytics event through SensorsStatistics, keyed by game_name and download_area.
     */
    private static void reportUnsupportedGame(String gameName, String serverRegion) {
        Map<String, String> map = new HashMap<>(2);
        map.put("game_name", gameName);
        map.put("download_area", serverRegion);
        SensorsStatistics.trackMapEvent("app_dream_search_unsupported_game_submit", map);
    }
}
