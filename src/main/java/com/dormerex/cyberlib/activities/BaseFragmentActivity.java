package com.dormerex.cyberlib.activities;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Use this class as a base object in order to use one FrameLayout for all required fragments.
 * Constructor must be called with the id of the specific framelayout that has to be used by the super fragmentManager
 * class
 *
 */

public abstract class BaseFragmentActivity extends BaseActivity {

    /**
     * View id of the container that every fragment transaction in this class targets.
     */
    private int mFragmentContainerID;

    public BaseFragmentActivity(int fragmentContainerID) {
        super();
        mFragmentContainerID = fragmentContainerID;
    }

    /**
     * Use this method to add a fragment on top of the current one and push it onto the back stack
     * @param fragment specify new fragment to be used
     */
    public void addFragmentToStack(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // add keeps the current fragment underneath, and addToBackStack(null) lets Back undo this
        // add.
        transaction.add(mFragmentContainerID, fragment, tag);
        transaction.addToBackStack(null);
        // commitAllowingStateLoss does not throw after the activity state has been saved, but the
        // change can be lost if the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Use this method to replace the current fragment in the host activity
     * @param fragment specify new fragment to be used
     */
    public void replaceFragment(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // No back stack entry is added, so Back does not return to the replaced fragment.
        fragmentTransaction.replace(mFragmentContainerID, fragment, tag);
        fragmentTransaction.commitAllowingStateLoss();
    }

}
