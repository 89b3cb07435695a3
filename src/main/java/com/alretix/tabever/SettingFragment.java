/*
 * Inflates the settings page. It wires the ads button to a listener supplied from outside, shows
 * the stored counter through PreferenceHandle, picks Japanese or English help text by locale, and
 * logs the Evernote session out from the logout button.
 */
package com.alretix.tabever;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

public class SettingFragment extends Fragment {

    View.OnClickListener listener;

    public SettingFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String counterStr;

        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        // The listener must be set through setCallback before the view is created; otherwise null
        // is passed and the button has no click handler.
        view.findViewById(R.id.setting_ads_button).setOnClickListener(listener);
        ((Button)view.findViewById(R.id.setting_ads_button)).setAllCaps(false);

        //show counter number
        PreferenceHandle.setView(view.findViewById(R.id.setting_couter));
        // Registering the TextView first lets countUpdate, which adds zero, write the current
        // count with an underline.
        PreferenceHandle.countUpdate();

        Locale locale = getResources().getConfiguration().locale;
        // Only the plain "ja" locale or "ja_JP" match; Japanese with any other country, such as
        // "ja_US", gets the English text.
        if(locale.equals(Locale.JAPANESE) || locale.equals(Locale.JAPAN)){
            counterStr = "カウンターの回数だけノートの検索や作成ができます。\n" +
                        "広告を見ていただきますとカウンターの回数が増えます。"
                        + "\n\n"
                        + "You can use searching notes and creating notes up to counter number.\n"
                        + "When you check ads, counter number increases.";
            ((Button)view.findViewById(R.id.setting_ads_button)).setText("  広告を見る");
        } else {
            counterStr = "You can use searching notes and creating notes up to counter number.\n"
                       + "When you check ads, counter number increases.";
            ((Button)view.findViewById(R.id.setting_ads_button)).setText("  Check advertisement.");
        }
        ((TextView)view.findViewById(R.id.setting_alert)).setText(counterStr);

        //set listener for logout button
        Button logoutButton = view.findViewById(R.id.setting_logout_button);
        logoutButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Logs the session out, then closes the host activity.
                MainActivity.sEvernoteSession.logOut();
                //finish the activity
                SettingFragment.this.getActivity().finish();
            }
        });


        return view;
    }

    public void setCallback(View.OnClickListener l){
        this.listener = l;
    }
}
