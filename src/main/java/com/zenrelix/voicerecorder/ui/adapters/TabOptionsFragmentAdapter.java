/*
 * Feeds a three-tab pager: the recorder, a list of all recordings and a list of favorites. getItem
 * creates each tab's fragment, while the two getters fetch the fragment the pager already holds
 * through instantiateItem. Titles come from TAB_TITLES by position.
 */
package com.zenrelix.voicerecorder.ui.adapters;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenrelix.voicerecorder.App;
import com.zenrelix.voicerecorder.R;
import com.zenrelix.voicerecorder.files.FileUtil;
import com.zenrelix.voicerecorder.ui.fragments.RecListFragment;
import com.zenrelix.voicerecorder.ui.fragments.RecordingFragment;

public class TabOptionsFragmentAdapter extends FragmentPagerAdapter {
    private static final String TAG = "TabOptionsFragmentAdapter";

    /**
     * Indexes match pager positions: 0 recorder, 1 all recordings, 2 favorites.
     */
    private static int[] TAB_TITLES = new int[] { R.string.rec, R.string.all_recordings, R.string.favorites};

    private int count = TAB_TITLES.length;
    private Context context = App.getInstance().getApplicationContext();

    public TabOptionsFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Only positions 1 and 2 hold list fragments; any other position returns null rather than
     * failing the cast.
     */
    public RecListFragment getRecListFragment(ViewPager vp, int position) {
        RecListFragment result = null;

        if(position == 1 ||position == 2) {
            result = (RecListFragment) instantiateItem(vp, position);
        }
        return result;
    }

    /**
     * The recorder tab, position 0.
     */
    public RecordingFragment getRecordingFragment(ViewPager vp) {
        return (RecordingFragment) instantiateItem(vp, 0);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment result = null;
        if(position == 0) {
            result = RecordingFragment.newInstance();
        } else if(position == 1) {
            // Each list gets its own folder first and the other folder second, plus its position
            // as the third argument. Position 2 swaps the two folders used at position 1.
            result = RecListFragment.newInstance(FileUtil.getAllRecordingsDirectory(),
                FileUtil.getFavoritesDirectory(), 1);
        } else if(position == 2) {
            result = RecListFragment.newInstance(FileUtil.getFavoritesDirectory(),
                    FileUtil.getAllRecordingsDirectory(), 2);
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
        // Guards the array index, e.g. position 3 logs a warning and returns "UNKNOWN".
        if(position >= 0 && count > position) {
            result = context.getResources().getString(TAB_TITLES[position]);
        }  else {
            Log.w(TAG, "getPageTitle - Invalid position: " + position);
        }
        return result;
    }
}
