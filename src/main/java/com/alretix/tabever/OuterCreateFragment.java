package com.alretix.tabever;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hosts a CreateFragment in R.id.outer_box and puts a new one in its place each time creation
 * succeeds.
 */
public class OuterCreateFragment extends Fragment implements CreateFragment.OuterCallback {
    CreateFragment createFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // commit() only schedules the replace, so it runs after the inflated view below has been
        // returned. The replace removes a child that an earlier view of this page left behind.
        startCreateFragment();
        return inflater.inflate(R.layout.fragment_outer_create, container, false);
    }

    public void startCreateFragment() {
        createFragment = new CreateFragment();
        createFragment.setOuterCallback(this);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.outer_box,createFragment);
        transaction.commit();
        Log.i("test","createFragment is renew");
    }

    @Override
    public void onCreateSuccess() {
        //remove current createFragment and restart new createFragment
        getFragmentManager().beginTransaction().remove(createFragment).commit();
        Log.i("test","createFragment is removed");
        // The remove is queued before this replace, so the old and new child are never in outer_box
        // together.
        startCreateFragment();
    }
}
