/*
 * Hosts four tabs (Search, List, Create, Setting), sets up an AdMob banner and a rewarded video,
 * and creates the Evernote session and note store client that other classes read from static
 * fields. onCreate builds the session; if the user is not logged in it starts authentication, and
 * mainProcess builds the tabs only after onLoginFinished reports success; otherwise mainProcess
 * runs at once. The pager adapter links the search tab to the list tab: results are pushed into
 * the ListFragment and the List tab is selected, while the list's page buttons use the search
 * fragment's listeners. A granted reward and a closed banner both call PreferenceHandle.countUp.
 */
package com.alretix.tabever;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.client.android.login.EvernoteLoginFragment;
import com.evernote.edam.notestore.NotesMetadataList;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MainActivity extends AppCompatActivity implements
        EvernoteLoginFragment.ResultCallback, RewardedVideoAdListener {
    private static final String ADS_UNIT_ID = "YOUR_AD_UNIT_ID";
    private static final String APP_ID = "YOUR_ADMOB_APP_ID";

    // ==================== Evernote設定 ===================
    // The consumer key of standard authentication scenario
    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    // The consumer secret of standard authentication scenario
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

    /**
     * ThumbnailTask also reads this to choose the thumbnail host.
     */
    public static final EvernoteSession.EvernoteService EVERNOTE_SERVICE = EvernoteSession.EvernoteService.PRODUCTION;

    // We support app linked personal and public Notebooks
    private static final boolean SUPPORT_APP_LINKED_NOTEBOOKS = true;

    // ============================= 初期設定 ===========================
    public static EvernoteSession sEvernoteSession;
    /**
     * Null until mainProcess runs; ListFragment and NotebookHandle call it directly.
     */
    public static EvernoteNoteStoreClient sNoteStoreClient;
    private AdView mAdView;
    private RewardedVideoAd mRewardedVideoAd;
    public TabLayout tabLayout;
    /**
     * lf and csf are assigned as the pager creates pages 1 and 0, and each relies on the other.
     */
    public ListFragment lf;
    public ConditionSearchFragment csf;
    /**
     * False while the first login is pending; onStart re-authenticates only when it is true, so
     * the first login is not started twice.
     */
    private static boolean afterMainProcess = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // ポートレイトのみ対応とする
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // ============================== AdMob ============================
        MobileAds.initialize(this, APP_ID);

        // Get the ad view from the Activity layout.
        mAdView = findViewById(R.id.adView);

        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad.
        mAdView.loadAd(adRequest);

        // ============================== 広告が終了したときの処理 =========================
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                mAdView.setVisibility(View.GONE);
                // The banner is hidden once the user comes back from it, and the counter goes up.
                PreferenceHandle.countUp();
            }
        });

        // Use an activity context to get the rewarded video instance.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        // Loading starts early so that a video is ready when the Setting tab's button is tapped.
        loadRewardedVideoAd();

        makeEvernoteSession();

        new PreferenceHandle(this);
    }

    // ============================== EvernoteSession を作成 =========================
    private void makeEvernoteSession() {
        // セッションの作成
        sEvernoteSession = new EvernoteSession.Builder(this)
                .setEvernoteService(EVERNOTE_SERVICE)
                .setSupportAppLinkedNotebooks(SUPPORT_APP_LINKED_NOTEBOOKS)
                .build(CONSUMER_KEY, CONSUMER_SECRET)
                .asSingleton();

        // すでにログイン済みか判定
        if (!sEvernoteSession.isLoggedIn()) {
            // ログインしてなかったら認証ページへ飛ばす
            afterMainProcess = false;
            // Opens the sign-in flow; the result arrives in onLoginFinished.
            sEvernoteSession.authenticate(this);
        } else {
            // メイン処理
            // リスト一覧の表示など
            mainProcess();
        }
    }

    // 認証ページから戻ってきたとき、ログインできているか確認
    @Override
    public void onLoginFinished(boolean success) {
        if (success) {
            Toast.makeText(this, "Login OK", Toast.LENGTH_LONG).show();
            // 戻ってきてからもメイン処理
            mainProcess();
        } else {
            // On failure the tabs are never built; authentication runs again at the next onStart
            // only if afterMainProcess is true.
            Toast.makeText(this, R.string.login_error, Toast.LENGTH_LONG).show();
        }
    }

    // ============================== メイン処理 =========================
    public void mainProcess() {
        // Evernoteのノートを扱うStoreClient（staticメンバーに格納しておく）
        sNoteStoreClient = MainActivity.sEvernoteSession.getEvernoteClientFactory().getNoteStoreClient();
        // The client must exist before the tabs are built, because their fragments use it.
        afterMainProcess = true;
        makeInitialView();
    }

    // ============================== 初期画面作成 =========================
    // タブの作成
    private void makeInitialView() {
        tabLayout = findViewById(R.id.main_tab_layout);
        ViewPager viewPager = findViewById(R.id.main_view_pager);
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
        // With four pages, a limit of 4 keeps every page alive, so lf and csf keep pointing at
        // live fragments.
        viewPager.setOffscreenPageLimit(4);  // タブ個数分設定する
        tabLayout.setupWithViewPager(viewPager);
        // Hands the tab bar to PreferenceHandle.
        PreferenceHandle.setTabLayout(tabLayout);
    }

    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(ADS_UNIT_ID,
                new AdRequest.Builder().build());
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // A rewarded video can be shown only once, so a new one is requested as soon as it is
        // closed.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewarded(RewardItem reward) {
        // Only a granted reward counts up; closing early without a reward does not.
        PreferenceHandle.countUp();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    // ================================= 動画広告 ======================================
    @Override
    public void onResume() {
        // The video ad is paused and resumed along with the activity, and it is destroyed with it.
        mRewardedVideoAd.resume(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        mRewardedVideoAd.pause(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mRewardedVideoAd.destroy(this);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        // Checked in onStart, not onRestart: the fragment manager refuses the sign-in dialog until
        // it has started again. On the first start, makeEvernoteSession has already decided.
        super.onStart();
        if (afterMainProcess && !sEvernoteSession.isLoggedIn()) {
            // ログインしてなかったら認証ページへ飛ばす
            sEvernoteSession.authenticate(this);
        }
    }

    // ============================== Fragment切り替え =========================
    private class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int fragmentId) {
            // Page 1 reads csf, which is set when page 0 is created; the pager builds the current
            // page 0 before its neighbours.
            Fragment f = null;
            switch (fragmentId) {
                case 0:
                    f = new ConditionSearchFragment();
                    csf = (ConditionSearchFragment) f;
                    csf.setCallback(new ConditionSearchFragment.ChangeTabToList() {
                        @Override
                        public void showList() {
                            // Switches to the List tab once the search fragment has results.
                            tabLayout.getTabAt(1).select();
                        }

                        @Override
                        public void setList(NotesMetadataList list, int currentOffset, int noteNumber, int maxNote, int noteTotalNumber) {
                            // Passes the page straight to the list fragment, which must already
                            // exist.
                            lf.setList(list, currentOffset, noteNumber, maxNote, noteTotalNumber);
                        }
                    });
                    break;
                case 1:
                    f = new ListFragment();
                    lf = (ListFragment) f;
                    // The list's back and forward buttons run the search fragment's paging
                    // listeners.
                    lf.setButtonListener(csf.getBackwardListener(), csf.getForwardListener());
                    break;
                case 2:
                    f = new OuterCreateFragment();
                    break;
                case 3:
                    f = new SettingFragment();
                    ((SettingFragment) f).setCallback(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap before the video has loaded only shows a toast; loading is
                            // restarted elsewhere.
                            if (mRewardedVideoAd.isLoaded()) {
                                mRewardedVideoAd.show();
                            }else{
                                Toast.makeText(getApplicationContext(), "Now loading ads.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    break;
            }
            return f;
        }

        @Override
        public int getCount() {
            // Must match the cases handled in getItem and getPageTitle.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 to 3 get an empty title.
            String title = "";
            switch (position) {
                case 0:
                    title = "Search";
                    break;
                case 1:
                    title = "List";
                    break;
                case 2:
                    title = "Create";
                    break;
                case 3:
                    title = "Setting";
                    break;
            }
            return title;
        }
    }
}
