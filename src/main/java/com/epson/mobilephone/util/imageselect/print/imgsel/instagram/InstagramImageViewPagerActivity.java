/*
 * Full-screen pager for Instagram images, one InstagramImageViewBaseFragment per page. Image URLs
 * come from PathPreferencesUtil, not from the intent, and are matched to local file names in
 * mFileList by index, so both lists must line up. The page-change listener tells the newly
 * selected fragment to draw or download its image. Fragments reach the shared
 * InstagramImageDownloader through getImageDownloader. Any error dialog callback leaves the screen
 * through onBackPressed.
 */
package com.epson.mobilephone.util.imageselect.print.imgsel.instagram;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.epson.mobilephone.util.imageselect.R;
import com.epson.mobilephone.util.imageselect.print.Util.PathPreferencesUtil;
import com.epson.mobilephone.util.imageselect.print.imgsel.ImageViewPagerActivity;
import com.epson.mobilephone.util.imageselect.print.imgsel.LocalAlertDialogFragment;

import java.util.ArrayList;

public class InstagramImageViewPagerActivity extends ImageViewPagerActivity implements LocalAlertDialogFragment.DialogCallback{
    public static final String PARAMS_KEY_IMAGE_URL_LIST = "image_url_arraylist";

    private InstagramPagerAdapter mAdapter = null;
    private ViewPager mViewPage = null;
    private ArrayList<String> mImageUrlList = null;
    private InstagramImageDownloader mImageDownloader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewPage = (ViewPager) findViewById(R.id.imgsel_pager);
        // Keeps up to two pages on each side of the current one alive.
        mViewPage.setOffscreenPageLimit(2);
        mAdapter = new InstagramPagerAdapter(getSupportFragmentManager(), mFileList);
        mViewPage.setAdapter(mAdapter);
        mViewPage.setCurrentItem(mFirstPosition);
        mViewPage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // getItem returns the cached fragment or creates and caches one, so every valid
                // position yields a fragment here.
                Fragment fragment = mAdapter.getItem(position);

                if(fragment!=null) {
                    mViewPage.setCurrentItem(position);
                    ((InstagramImageViewBaseFragment)fragment).onPageSelected();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mImageDownloader = new InstagramImageDownloader();

    }

    @Override
    protected void getParamsFromIntent(Intent intent, Bundle savedInstanceState) {
        super.getParamsFromIntent(intent, savedInstanceState);
        if(intent!=null) {
            // getItem reads this list by position, so it needs at least as many entries as
            // mFileList.
            mImageUrlList = PathPreferencesUtil.getImageUriList(getBaseContext());
        }

    }

    public InstagramImageDownloader getImageDownloader() {
        return mImageDownloader;
    }


    @Override
    public void onDialogCallback(int requestCode) {
        // Every dialog result backs out of the screen, whatever the request code.
        onBackPressed();
    }

    /**
     * ViewPager 用（FragmentStatePagerAdapter メモリ消費節約仕様）
     */
    private class InstagramPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * One cached fragment per position, sized from the file list when the adapter is built.
         * This array is separate from the state that FragmentStatePagerAdapter keeps.
         */
        private InstagramImageViewBaseFragment[] fragments = null;
        private ArrayList<String> mFileList = null;

        public InstagramPagerAdapter(FragmentManager fm, ArrayList<String> list) {
            super(fm);

            mFileList = list;
            fragments = new InstagramImageViewBaseFragment[list.size()];
        }

        @Override
        public Fragment getItem(int position) {
            // A cached fragment is returned as it is, so its draw flag is not worked out again.
            if(fragments!=null && position < fragments.length  && fragments[position] !=null) {
                return fragments[position];
            }

            //画像データ表示のタイミング
            //再表示時のfragmentの再表示はviewpagerが情報を持っているため onPageSelectedは再度呼び出されない
            boolean drawFlag = false;
            // Example: opened at position 3, only page 3 gets drawFlag true and draws in
            // onActivityCreated. Pages 2 and 4 wait until the user selects them.
            if(position == mFirstPosition){
                drawFlag = true;
            }
            fragments[position] = InstagramImageViewBaseFragment.newInstance(mFileList.get(position),
                    mImageUrlList.get(position),
                    mSingleFileMode,
                    mMessageType,
                    drawFlag);

            return fragments[position];
        }


        @Override
        public int getCount() {
            // The page count follows the file list, not the URL list.
            return mFileList.size();
        }

    }
}
