/*
 * Builds a search screen from a TabLayout linked to a ViewPager, whose pages come from a nested
 * adapter. The adapter connects the condition page to the list page: the list page receives the
 * condition page's paging listeners, and the condition page receives a callback that fills the
 * list and switches to its tab. Pages are held by the child fragment manager, so they belong to
 * this fragment rather than to the activity.
 */
package com.alretix.tabever;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evernote.edam.notestore.NotesMetadataList;

public class SearchFragment extends Fragment {

    TabLayout tabLayout;
    ListFragment lf;
    ConditionSearchFragment csf;

    public SearchFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        //TabLayoutの設定
        tabLayout = view.findViewById(R.id.search_tab_layout);
        // These tabs are replaced when setupWithViewPager rebuilds the tab list from the adapter's
        // page titles further down.
        tabLayout.addTab(tabLayout.newTab().setText("T1"));
        tabLayout.addTab(tabLayout.newTab().setText("T2"));
        tabLayout.addTab(tabLayout.newTab().setText("T3"));

        //ViewPagerの設定
        ViewPager viewPager = view.findViewById(R.id.search_view_pager);
        viewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager()));
        // Keeps up to three pages on each side of the current one attached, so neither page is
        // torn down when switching tabs.
        viewPager.setOffscreenPageLimit(3);
        //TabLayoutとViewPagerをリンク
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    private class ViewPagerAdapter extends FragmentPagerAdapter {
        ConditionSearchFragment csf;
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch(position){
                case 0:
                    fragment = new ConditionSearchFragment();
                    csf = (ConditionSearchFragment) fragment;
                    break;
                case 1:
                    fragment = new ListFragment();
                    lf = (ListFragment) fragment;
                    // Position 1 reads csf, which only the position 0 case assigns, so the
                    // condition page must be created before the list page.
                    lf.setButtonListener(csf.getBackwardListener(),csf.getForwardListener());
                    // Through this callback the condition page pushes search results (notes with
                    // offset and counts) into the list page and then selects the second tab.
                    csf.setCallback(new ConditionSearchFragment.ChangeTabToList(){
                        @Override
                        public void showList(){tabLayout.getTabAt(1).select();}

                        @Override
                        public void setList(NotesMetadataList notesList,
                                            int currentOffset, int noteNumber,
                                            int maxNote, int noteTotalNumber){
                            lf.setList(notesList,currentOffset,noteNumber,maxNote,noteTotalNumber);
                        }
                    });
                    break;
                case 2:
                    fragment = new Fragment();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position){
            // Any position outside the cases gets an empty title.
            String title = "";
            switch (position) {
                case 0:
                    title = "Condition";
                    break;
                case 1:
                    title = "List";
                    break;
                case 2:
                    title = "Note";
                    break;
            }

            return title;
        }
    }
}
