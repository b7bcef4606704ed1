/*
 * Serves ViewPager pages from a SparseArray keyed by position. The page count is the array's size,
 * and getItem returns the stored fragment, so keys are expected to run from 0 to size minus one.
 * The array is the caller's own object, and this adapter writes into it.
 */
package cn.valnetia.gamemaster.finddreambox;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class SparseFragmentPagerAdapter extends FragmentPagerAdapter {

    private Fragment currentFragment;
    private SparseArray<Fragment> fragmentMap;

    public SparseFragmentPagerAdapter(FragmentManager fragmentManager, SparseArray<Fragment> fragmentArray, int position) {
        super(fragmentManager);
        this.fragmentMap = fragmentArray;
        this.currentFragment = fragmentArray.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base adapter may reattach a fragment the FragmentManager already holds. Storing it
        // keeps the array in step with what is shown.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentMap.put(position, fragment);
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentMap.get(position);
    }


    @Override
    public int getCount() {
        return fragmentMap.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Tracks the page the pager treats as primary; the constructor seeds it from the given
        // position.
        currentFragment = (Fragment) object;
        super.setPrimaryItem(container, position, object);
    }
}
