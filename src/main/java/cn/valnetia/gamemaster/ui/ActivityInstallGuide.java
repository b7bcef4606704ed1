/*
 * Shows the install guide for the game held in the static guideGame: its icon, its name, and a tip
 * shown only on MIUI with developer options on. The back button finishes the screen. When no game
 * is set, the views keep their layout defaults.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.model.GameInfo;
import cn.valnetia.gamemaster.permission.PermissionsManager;
import cn.valnetia.gamemaster.ui.view.ImageGameIcon;
import cn.valnetia.gamemaster.util.StatusBarHelper;

import com.bumptech.glide.Glide;
import com.brisario.viewcommon.util.RomUtil;
import com.dalvolin.common.Logger;
import com.dalvolin.dreambox.R;

import java.util.HashMap;
import java.util.Map;

/**
 * [安装遇阻-->安装指南 ] 的界面
 *
 */
public class ActivityInstallGuide extends Activity implements View.OnClickListener {

    private View backButton;
    private ImageGameIcon gameIcon;
    private TextView gameName;
    private TextView miuiTips;
    /**
     * Being static, this is shared by every instance and outlives any one of them.
     */
    private static GameInfo guideGame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_guide);
        StatusBarHelper.setupStatusBar(this);
        initViews();
    }

    private void initViews() {
        this.gameIcon = findViewById(R.id.install_game_icon);
        this.gameName = findViewById(R.id.install_game_name);
        this.miuiTips = findViewById(R.id.activity_install_guide_miui_tips);
        this.backButton = findViewById(R.id.activity_install_guide_back);
        this.backButton.setOnClickListener(this);
        this.updateViews();
    }

    /**
     * Only the back button is registered with this listener, and pressing it finishes the
     * activity.
     */
    @Override
    public void onClick(View v) {
        Map<String, String> map = new HashMap<>();
        if (null != guideGame) {
            map.put("game", guideGame.getReportName());
        }
        int id = v.getId();
        if (id == R.id.activity_install_guide_back) {
            Logger.debug("XmboxGameInstall", "ActivityInstallGuide click back");
            map.put("click", "back");
            this.finish();
        }
    }

    private void updateViews() {
        GameInfo game = guideGame;
        if (null == game) {
            return;
        }
        // The back button is made visible only when a game is present.
        this.backButton.setVisibility(View.VISIBLE);

        // A locally available drawable is used first. Otherwise Glide loads the icon from the
        // game's URL into the view.
        Drawable icon = game.getIconDrawable(this);
        if (icon != null) {
            this.gameIcon.setImageDrawable(icon);
        } else {
            Glide.with(this).asDrawable().load(game.getIconUrl()).into(this.gameIcon);
        }
        this.gameName.setText(guideGame.getGameName());
        // The tip shows only when both checks pass: the ROM is MIUI and developer settings are
        // enabled.
        boolean showTips = RomUtil.isMiui() && PermissionsManager.isDevelopmentSettingsEnabled(getApplicationContext());
        this.miuiTips.setVisibility(showTips ? View.VISIBLE : View.GONE);
    }
}
