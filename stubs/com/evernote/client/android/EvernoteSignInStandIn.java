// Stand-in for Evernote's sign-in, which can't be had here: it leaves what a real sign-in leaves,
// the session in the SDK's preferences and in the running EvernoteSession, pointing its note store
// at an EvernoteStandIn. It sits in the SDK's package to reach the session's result setter.
package com.evernote.client.android;

import android.content.Context;

import com.alretix.tabever.standin.EvernoteStandIn;

public class EvernoteSignInStandIn {
    public static void signIn(Context context, EvernoteStandIn service) {
        String host = "127.0.0.1:" + service.getPort();
        AuthenticationResult.getPreferences(context).edit()
                .putString("evernote.mAuthToken", "S=s1:U=1:E=standin")
                .putString("evernote.notestoreUrl", "http://" + host + "/shard/s1/notestore")
                .putString("evernote.webApiUrlPrefix", "http://" + host + "/shard/s1/")
                .putString("evernote.mEvernoteHost", host)
                .putInt("evernote.userId", 1)
                .putBoolean("evernote.isAppLinkedNotebook", false)
                .commit();
        if (EvernoteSession.getInstance() != null) {
            EvernoteSession.getInstance().setAuthenticationResult(AuthenticationResult.fromPreferences(context));
        }
    }
}
