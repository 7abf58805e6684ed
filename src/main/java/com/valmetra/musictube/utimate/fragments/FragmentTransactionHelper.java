/*
 * Wraps the support FragmentManager of one activity so callers add or replace a fragment in a
 * fixed container and step back through the back stack. The manager is fetched once in the
 * constructor and reused by every call. Each call catches and prints any exception, such as the
 * IllegalStateException commit throws after the activity state is saved, so a failed transaction
 * leaves the screen unchanged.
 */
package com.valmetra.musictube.utimate.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

public class FragmentTransactionHelper {
    private FragmentActivity    activity;
    private int                 containerId;
    private FragmentManager     fragmentManager;
    private static String       TAG = "FragmentTransactionHelper";

    public FragmentTransactionHelper(FragmentActivity activity, int containerId) {
        this.activity = activity;
        this.containerId = containerId;
        fragmentManager = this.activity.getSupportFragmentManager();
    }

    public void addFragment(Fragment fragment, boolean addToBackStack) {
        try {
            if (activity.getSupportFragmentManager() != null){
                if (addToBackStack) {
                    // Passing true records the transaction under a null name, so goBack can undo
                    // it later.
                    fragmentManager.beginTransaction().add(containerId, fragment).addToBackStack(null).commit();
                }else {
                    Log.i(TAG, "addFragmentToView - not stack");
                    fragmentManager.beginTransaction().add(containerId, fragment).commit();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        try {
            if (activity.getSupportFragmentManager() != null){
                if (addToBackStack) {
                    // Replace removes every fragment in the container before adding this one; with
                    // back stack, popping restores them.
                    fragmentManager.beginTransaction().replace(containerId, fragment).addToBackStack(null).commit();
                }else {
                    Log.i(TAG, "addFragmentToView - not stack");
                    fragmentManager.beginTransaction().replace(containerId, fragment).commit();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void goBack() {
        try {
            if (activity.getSupportFragmentManager() != null) {
                // popBackStack is only called when there is an entry, so goBack does nothing at
                // the root.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
