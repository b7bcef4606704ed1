/*
 * Lists every installed application in two ViewPager tabs. "General" holds apps in the uid range
 * IoUtil accepts that are not system apps, and "System" holds all the rest. The package list is
 * read once in onCreate, split, and sorted by uid, then label, then package name. Each tab's
 * ListView gets its own adapter, and pages shrink as they slide away.
 */
package cn.valnetia.gamemaster.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brisario.viewcommon.util.IoUtil;
import com.dalvolin.dreambox.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 显示已经安装的应用
 *
 */
public class ActivityInstalled extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installed);

        ViewPager viewPager = findViewById(R.id.view_pager);
        TabPage[] pages = loadTabs();
        // loadTabs has already set the list adapters before the pages reach the pager.
        viewPager.setAdapter(new TabPagerAdapter(pages));
        viewPager.setPageTransformer(false, new ScalePageTransformer());
    }

    /**
     * Reads the package list and loads every label on the calling thread, which here is the main
     * thread.
     */
    private TabPage[] loadTabs() {
        TabPage[] tabs = new TabPage[]{
                new TabPage(this, "General"),
                new TabPage(this, "System")
        };
        PackageManager pm = this.getPackageManager();
        List<ApplicationInfo> appInfoList;
        try {
            appInfoList = pm.getInstalledApplications(0);
        } catch (RuntimeException e) {
            // On failure, or when the list is empty, both tabs are returned without an adapter, so
            // they show nothing.
            return tabs;
        }
        if ((appInfoList == null) || (appInfoList.size() == 0)) {
            return tabs;
        }
        List<InstalledAppInfo> generalApps = new ArrayList<>(64);
        List<InstalledAppInfo> sysApps = new ArrayList<>(64);
        for (ApplicationInfo appInfo : appInfoList) {
            String label = appInfo.loadLabel(pm).toString();
            InstalledAppInfo info = new InstalledAppInfo(appInfo.packageName, label, appInfo.uid);
            // An app needs both conditions to go to General. For example, a non-system app outside
            // the uid range goes to System.
            if (IoUtil.isInUidRange(appInfo.uid) && ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)) {
                generalApps.add(info);
            } else {
                sysApps.add(info);
            }
        }
        Comparator<InstalledAppInfo> comparator = new AppInfoComparator();
        Collections.sort(generalApps, comparator);
        Collections.sort(sysApps, comparator);
        // tabs[0] is General and tabs[1] is System, matching the order in which they were created.
        tabs[0].listView.setAdapter(new AppListAdapter(this, generalApps));
        tabs[1].listView.setAdapter(new AppListAdapter(this, sysApps));
        return tabs;
    }

    private static class InstalledAppInfo {
        final String packageName;
        final String label;
        final int uid;

        InstalledAppInfo(String packageName, String label, int uid) {
            this.packageName = packageName;
            this.label = label;
            this.uid = uid;
        }
    }

    /**
     * Sorting by uid first keeps apps that share a uid next to each other.
     */
    private static class AppInfoComparator implements Comparator<InstalledAppInfo> {
        @Override
        public int compare(InstalledAppInfo left, InstalledAppInfo right) {
            // 按 UID 正序
            int tmp = left.uid - right.uid;
            // For example, uids 10050 and 10100 give -50, so the first app sorts first.
            if (tmp != 0) {
                return tmp;
            }
            // 按label正序
            tmp = left.label.compareTo(right.label);
            // String.compareTo is case-sensitive. "Zoo" sorts before "apple" because uppercase
            // letters have lower code points.
            if (tmp != 0) {
                return tmp;
            }
            // 按包名正序
            return left.packageName.compareTo(right.packageName);
        }
    }

    private static class AppListAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private final List<InstalledAppInfo> apps;

        public AppListAdapter(Context context, List<InstalledAppInfo> apps) {
            this.inflater = LayoutInflater.from(context);
            this.apps = apps;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppInfoHolder holder;
            View retView;
            // A row is inflated, with a holder attached, only when no recycled view is offered.
            // Recycled views carry their holder in the tag.
            if (convertView == null) {
                retView = inflater.inflate(R.layout.item_installed, parent, false);
                holder = new AppInfoHolder(retView);
                retView.setTag(holder);
            } else {
                retView = convertView;
                holder = (AppInfoHolder) retView.getTag();
            }
            InstalledAppInfo info = apps.get(position);
            // Every field is set on each call, so a recycled row shows no stale data.
            holder.labelView.setText(info.label);
            holder.packageView.setText(info.packageName);
            holder.uidView.setText(String.valueOf(info.uid));
            return retView;
        }

        private static class AppInfoHolder {
            final TextView labelView;
            final TextView packageView;
            final TextView uidView;

            AppInfoHolder(View retView) {
                this.labelView = retView.findViewById(R.id.text_app_label);
                this.packageView = retView.findViewById(R.id.text_package_name);
                this.uidView = retView.findViewById(R.id.text_uid);
            }

        }
    }

    /**
     * ViewPager的标签页信息
     */
    private static class TabPage {
        final String title;
        final ListView listView;

        TabPage(Context context, String title) {
            this.title = title;
            // Each tab owns a single ListView for its lifetime, and the pager adds and removes
            // this same view.
            this.listView = new ListView(context);
        }
    }

    /**
     * ViewPager的Adapter
     */
    private static class TabPagerAdapter extends PagerAdapter {

        private final TabPage[] pages;

        private TabPagerAdapter(TabPage[] pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ListView listView = pages[position].listView;
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            // The ListView fills the page in both directions.
            container.addView(listView, layoutParams);
            return listView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the cached ListView, which instantiateItem adds back when the page returns.
            container.removeView(pages[position].listView);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pages[position].title;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }
    }

    /**
     * ViewPager切换的效果
     */
    private static class ScalePageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {

            // position的含义：
            //   0表示界面居中
            //  -1表示界面刚好移出左边
            //   1表示界面刚好移出右边
            float scale = (position >= 0) ? (1 - position) : (1 + position);
            // The scale is 1 minus the distance from the center. Position 0.5 gives 0.5, -0.25
            // gives 0.75, and ±1 gives 0 at the edges.
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
