package com.zenrelix.voicerecorder;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.viewpagerindicator.IconPagerAdapter;

public class TabOptionsFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
    private static final String TAG = "TabOptionsFragmentAdapter";

    private static int[] TAB_TITLES = new int[] { R.string.rec, R.string.all_recordings, R.string.favorites};

    private int count = TAB_TITLES.length;
    private Context context = VoiceRecorderApp.getInstance().getApplicationContext();
    private FileUtil fileUtil = new FileUtil(context);

    public TabOptionsFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Only the list tabs, positions 1 and 2, are RecListFragments; any other position returns
     * null. instantiateItem returns the existing fragment if the pager already created it.
     */
    public RecListFragment getFratPosition(ViewPager vp, int position) {
        RecListFragment result = null;

        if(position == 1 ||position == 2) {
            result = (RecListFragment) instantiateItem(vp, position);
        }
        return result;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment result = null;
        if(position == 0) {
            result = RecordingFragment.newInstance();
        } else if(position == 1) {
            // The all-recordings tab and the favorites tab pass the same two folders in opposite
            // order, along with their tab index.
            result = RecListFragment.newInstance(fileUtil.getDefStorageLocation(),
                fileUtil.getDefFavoritesLocation(), 1);
        } else if(position == 2) {
            result = RecListFragment.newInstance(fileUtil.getDefFavoritesLocation(),
                    fileUtil.getDefStorageLocation(), 2);
        }

        return result;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String result = "UNKNOWN";
        // An out-of-range position is logged and titled "UNKNOWN" instead of throwing from the
        // array lookup.
        if(position >= 0 && count > position) {
            result = context.getResources().getString(TAB_TITLES[position]);
        }  else {
            Log.w(TAG, "getPageTitle - Invalid position: " + position);
        }
        return result;
    }

    @Override
    public int getIconResId(int index) {
        return 0;
    }
}
