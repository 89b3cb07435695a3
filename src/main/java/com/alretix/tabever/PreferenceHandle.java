/*
 * Keeps a usage counter in the activity's private "pref" preferences and mirrors it into a
 * registered TextView. When the counter drops below zero it switches the registered TabLayout to
 * its fourth tab. A PreferenceHandle must be constructed before any static call, because getPref
 * reads the activity that the constructor stores.
 */
package com.alretix.tabever;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

public class PreferenceHandle {
    private static Activity activity;
    private static View view;
    private static TabLayout tabLayout;

    public PreferenceHandle(Activity a){
        this.activity = a;
    }

    public static int getCounter() {
        SharedPreferences pref = getPref();
        // The default of 200 applies when no counter has been saved yet.
        return pref.getInt("counter",200);
    }

    public static void countUp(int n){
        SharedPreferences pref = getPref();
        SharedPreferences.Editor e = pref.edit();
        // apply updates the in-memory preferences at once, so the getCounter calls below already
        // read the new value.
        e.putInt("counter",(getCounter() + n));
        e.apply();
        if(view != null){
            ((TextView)view).setText("counter: " + Integer.toString(getCounter()));
            //add underline to text
            ((TextView)view).setPaintFlags(((TextView)view).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    public static void countUp(){
        countUp(100);
    }

    //if counter is less than 0, returns false
    public static boolean countDown(){
        countUp(-1);

        if(getCounter() < 0)
            handleShowAds();

        // Example: at 0, countDown stores -1, selects the fourth tab and returns false; with no
        // saved value it stores 199 and returns true.
        return getCounter() < 0  ? false : true;
    }

    public static void countUpdate() {
        //add 0 to counter and update TextView
        countUp(0);
    }

    private static SharedPreferences getPref() {
        return activity.getSharedPreferences("pref", activity.MODE_PRIVATE);
    }

    public static void setView(View v) {
        view = v;
    }
    public static void setTabLayout(TabLayout tabL) {
        tabLayout = tabL;

    }

    private static void handleShowAds(){
        //move to advertisement tab
        tabLayout.getTabAt(3).select();
    }
}
