/*
 * Hosts inbox and outbox tabs: a ViewPager holding a MessageListFragment and a ReportListFragment,
 * linked to a TabLayout for titles. It inflates the message menu and shows the filter item only
 * while the inbox page is selected. getInstance caches one instance in a static field and returns
 * it on later calls.
 */
package de.dalnovan.siscommand.ui.messaging;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.dalnovan.siscommand.R;

import java.util.ArrayList;
import java.util.List;

public class MessageReportHolderFragment extends Fragment {

    /**
     * Shared instance returned by getInstance; set on the first call and kept while the class
     * stays loaded.
     */
    private static MessageReportHolderFragment currentInstance;
    private View mView;
    private static final String TAG = MessageReportHolderFragment.class.getSimpleName();
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private MenuItem mMenuItemFilter;

    public MessageReportHolderFragment() {

    }

    public static MessageReportHolderFragment getInstance() {

        if (currentInstance == null) {
            currentInstance = new MessageReportHolderFragment();
            Bundle args = new Bundle();
            // The arguments bundle is empty and is set only when the instance is first created.
            currentInstance.setArguments(args);
        }

        return currentInstance;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_message, menu);
        // Kept so the page listener can toggle it; it stays null until the options menu has been
        // created, hence the null checks.
        mMenuItemFilter = menu.findItem(R.id.action_filter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mView =  inflater.inflate(R.layout.fragment_message_report_holder, container, false);

        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);


        mViewPager = mView.findViewById(R.id.vp_message_report);
        setUpViewPager(mViewPager);

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Page 0 (inbox) shows the filter and page 1 (outbox) hides it. The listener fires
                // only on page changes, so the first page keeps the item's inflated visibility.
                switch (position){
                    case 0:
                        if(mMenuItemFilter != null)
                            mMenuItemFilter.setVisible(true);
                        break;
                    case 1:
                        if(mMenuItemFilter != null)
                            mMenuItemFilter.setVisible(false);
                }
            }
        });

        mTabLayout = mView.findViewById(R.id.tl_message_report);
        // Tab titles come from the adapter's getPageTitle.
        mTabLayout.setupWithViewPager(mViewPager);

        return mView;
    }

    private void setUpViewPager(ViewPager viewPager) {
        // The child fragment manager ties the pages to this fragment; the order of addFragment
        // calls sets tab order and must be complete before setAdapter.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(MessageListFragment.getInstance(), getString(R.string.messaging_inbox));
        adapter.addFragment(ReportListFragment.getInstance(), getString(R.string.messaging_outbox));
        mViewPager.setAdapter(adapter);
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Parallel lists: index i holds the page fragment and its tab title.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance created at setup; FragmentPagerAdapter calls this only when it
            // has no fragment yet for that position.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

}
