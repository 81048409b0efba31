/*
 * Builds and fires an Intent that opens another activity from a given activity, through a fluent
 * builder that fills one hidden ActivityStarter. The bundle travels under the "activity_bundle"
 * extra. useContext and newActivity must both be called before start or startForResult, since both
 * calls read the context and the class.
 */
package com.dormerex.cyberlib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityStarter {

    private ActivityStarter() {}

    private Class mClass;

    /**
     * Defaults to an empty Bundle so that the extra is present even when withBundle is never
     * called.
     */
    private Bundle mBundle = new Bundle();

    private Activity mContext;

    public static ActivityStarterBuilder builder() {
        return new ActivityStarterBuilder();
    }

    public static class ActivityStarterBuilder {

        private ActivityStarter mStarter = new ActivityStarter();

        private ActivityStarterBuilder() {}

        public ActivityStarterBuilder useContext(Activity context) {
            mStarter.mContext = context;
            return this;
        }

        public ActivityStarterBuilder withBundle(Bundle bundle) {
            mStarter.mBundle = bundle;
            return this;
        }

        public ActivityStarterBuilder newActivity(Class newClass) {
            mStarter.mClass = newClass;
            return this;
        }

        /**
         * When closeCurrentActivity is true, the calling activity finishes right after the new one
         * is launched.
         */
        public void start(boolean closeCurrentActivity) {
            Intent intent = new Intent(mStarter.mContext, mStarter.mClass);
            intent.putExtra("activity_bundle", mStarter.mBundle);
            mStarter.mContext.startActivity(intent);
            if (closeCurrentActivity) {
                mStarter.mContext.finish();
            }
        }

        /**
         * Passes requestID so the caller's onActivityResult can tell which launch returned; the
         * current activity stays open.
         */
        public void startForResult(int requestID) {
            Intent intent = new Intent(mStarter.mContext, mStarter.mClass);
            intent.putExtra("activity_bundle", mStarter.mBundle);
            mStarter.mContext.startActivityForResult(intent, requestID);
        }

    }

}
