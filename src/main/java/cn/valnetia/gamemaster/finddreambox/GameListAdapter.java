/*
 * Binds DisplayGame entries to rows with a rounded icon, a name and a GameActionButton, and
 * forwards button clicks to one OnGameActionListener shared by all rows.
 */
package cn.valnetia.gamemaster.finddreambox;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.download.manager.GameInstaller;
import cn.valnetia.gamemaster.util.AppOperationHelper;
import cn.valnetia.gamemaster.util.UiHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.brisario.viewcommon.util.DensityUtil;
import com.brisario.viewcommon.util.StringUtil;
import com.dalvolin.dreambox.R;

import java.util.List;

public class GameListAdapter extends RecyclerView.Adapter<GameListAdapter.GameViewHolder> {

    public interface OnGameActionListener {
        void onAction(@NonNull String action, DisplayGame game);
    }

    private final OnGameActionListener listener;
    private final List<DisplayGame> games;
    private final Activity activity;
    private final String tag;

    public GameListAdapter(Activity context, List<DisplayGame> games, String tag, OnGameActionListener l) {
        this.activity = context;
        // The list is kept by reference, not copied; setGames clears and refills this same
        // instance, so whoever passed it in sees the change.
        this.games = games;
        this.listener = l;
        this.tag = tag;
    }

    @Override
    public GameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every holder gets the same activity, tag and listener; only the row's game differs, and
        // it is supplied later in bind.
        return new GameViewHolder(activity,
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_game, parent, false), tag,
                this.listener);
    }

    @Override
    public void onBindViewHolder(GameViewHolder viewHolder, int position) {
        viewHolder.bind(games.get(position));
    }

    @Override
    public int getItemCount() {
        return this.games.size();
    }

    public void setGames(@NonNull List<DisplayGame> newGames) {
        this.games.clear();
        this.games.addAll(newGames);
        // A full redraw follows every replacement, even if only some items changed.
        notifyDataSetChanged();
    }

    //ViewHolder
    public static class GameViewHolder extends RecyclerView.ViewHolder {
        /**
         * May be null; bindAction then launches start_game itself.
         */
        OnGameActionListener listener;

        private ImageView iconView;
        private TextView nameView;
        private GameActionButton actionButton;

        private View itemView;
        private final Activity activity;
        private final String tag;

        public GameViewHolder(Activity context, final View itemView, String tag, OnGameActionListener l) {
            super(itemView);
            this.itemView = itemView;
            this.activity = context;
            this.listener = l;
            this.tag = tag;
            bindViews();
        }

        public void bindViews() {
            iconView = this.itemView.findViewById(R.id.game_icon);
            nameView = this.itemView.findViewById(R.id.tv_game_name);
            nameView.setSelected(true);
            actionButton = this.itemView.findViewById(R.id.action_button);
            // Each holder registers its button with the install hub once, when the holder is
            // created, not on every bind.
            GameInstaller.InstallListenerHub.getInstance().add(actionButton);
            actionButton.bindActivity(activity, tag);
        }

        public void bind(DisplayGame game) {
            // With the activity gone, the row keeps whatever it showed before, and Glide is not
            // called with a dead activity.
            if (UiHelper.isActivityDead(this.activity)) {
                return;
            }
            String appIconUrl = game.getAppIconUrl();
            // With no icon URL, a recycled view's previous icon is cleared.
            if (!StringUtil.isEmpty(appIconUrl)) {
                // Corners are rounded to 12 dp, converted to pixels for this activity's density.
                Glide.with(activity).asDrawable().load(appIconUrl)
                        .apply(RequestOptions.bitmapTransform(new RoundedCorners(DensityUtil.dpToPx(activity, 12.0f))))
                        .into(iconView);
            } else {
                Glide.with(activity).clear(iconView);
            }
            nameView.setText(game.getGameName());

            bindAction(game);
        }

        private void bindAction(DisplayGame game) {
            // The game's unique id and the game itself go to the button, which reports clicks and
            // state changes through this callback.
            actionButton.bindData(game.getUniqueId(), game, tag, new GameActionButton.ButtonCallback() {
                @Override
                public void onActionClicked(String action, DisplayGame game) {
                    // The game is launched here only when no listener takes start_game; each
                    // tab's listener launches it itself.
                    if (StringUtil.equals(action, "start_game") && game != null && listener == null) {
                        AppOperationHelper.startGame(activity, game.getPackageName());
                    }
                    if (listener != null) {
                        listener.onAction(action, game);
                    }
                }

                @Override
                public void onButtonUpdated() {
                    // When the button reports a change, it is bound again with a new callback for
                    // the same game.
                    bindAction(game);
                }
            });
        }


    }
}
