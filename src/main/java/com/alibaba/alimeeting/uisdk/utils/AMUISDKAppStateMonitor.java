/*
 * Process-wide singleton that follows activity lifecycles through one registered
 * ActivityLifecycleCallbacks and passes them on to listeners. init must run first with the
 * Application; registerMonitor throws until it has. Listener adds and removals always happen on
 * the main thread, posted there when the caller is on another thread. A started-activity count
 * drives the foreground flag and the first/last flags given to listeners, and a weak reference
 * tracks the most recently started activity. Stop handling is delayed 100 ms on the main thread,
 * so the foreground state lags behind the real stop.
 */
package com.alibaba.alimeeting.uisdk.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AMUISDKAppStateMonitor {

    /**
     * Weak so the monitor, which lives for the whole process, does not keep a finished activity
     * alive; cleared on destroy only if it still points at that activity.
     */
    private WeakReference<Activity> topActivity;
    private List<AMUIAbsAppStateListener> mListeners = new ArrayList<AMUIAbsAppStateListener>();
    private Application mApp;
    /**
     * Guards against registering the lifecycle callbacks more than once, since each extra
     * registration would double every notification.
     */
    private boolean mHasRegistered = false;

    private AMUISDKAppStateMonitor() {

    }

    @SuppressLint("StaticFieldLeak")
    private static AMUISDKAppStateMonitor sMonitor;

    /**
     * Creates the instance on first call; every later call returns that same object.
     */
    public static AMUISDKAppStateMonitor getInstance() {
        if(sMonitor == null) {
            sMonitor = new AMUISDKAppStateMonitor();
        }
        return sMonitor;
    }

    public Activity getTopActivity() {
        return topActivity == null ? null: topActivity.get();
    }


    private boolean mIsInForeground = false;
    public boolean isInForeground() {
        return mIsInForeground;
    }

    /**
     * Calling this again replaces the stored Application but does not register a second callback.
     */
    public void init(Application application) {
        mApp = application;
        if(!mHasRegistered) {
            mApp.registerActivityLifecycleCallbacks(new AMUIActivityLifeMonitor());
            mHasRegistered = true;
        }
    }

    /**
     * Throws before doing anything else if init has not stored an Application. A null listener is
     * ignored.
     */
    public void registerMonitor(final AMUIAbsAppStateListener listener) {
        if(mApp == null) {
            throw new IllegalArgumentException("AppStateMonitor must be init at application");
        }

        if(listener == null) {
            return;
        }

        // Keeps every change to the listener list on the main thread, the thread the lifecycle
        // callbacks iterate it on.
        if(AMUISchedulerUtils.isInMainThread()) {
            addListener(listener);
        }else {
            AMUISchedulerUtils.scheduleMain(new Runnable() {
                @Override
                public void run() {
                    addListener(listener);
                }
            });
        }
    }

    /**
     * A listener added twice sits in the list twice and is notified twice per event.
     */
    void addListener(AMUIAbsAppStateListener listener) {
        if(listener != null) {
            mListeners.add(listener);
        }

        if(!mHasRegistered) {
            mApp.registerActivityLifecycleCallbacks(new AMUIActivityLifeMonitor());
            mHasRegistered = true;
        }
    }

    /**
     * Unlike registerMonitor, this does not require init to have run.
     */
    public void unregisterMonitor(final AMUIAbsAppStateListener listener) {
        if(listener == null) {
            return;
        }

        if(AMUISchedulerUtils.isInMainThread()) {
            removeListener(listener);
        }else {
            AMUISchedulerUtils.scheduleMain(new Runnable() {
                @Override
                public void run() {
                    removeListener(listener);
                }
            });
        }
    }

    /**
     * Removes only the first matching entry, so a listener added twice needs two calls.
     */
    void removeListener(AMUIAbsAppStateListener listener) {
        mListeners.remove(listener);
    }


    /**
     * Inner class so it can read and update the monitor's listener list, foreground flag and top
     * activity directly.
     */
    class AMUIActivityLifeMonitor implements Application.ActivityLifecycleCallbacks {

        /**
         * Started minus stopped activities; zero means nothing is visible.
         */
        private int mStartedActivityCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            for(AMUIAbsAppStateListener listener : mListeners) {
                listener.onActivityCreated(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            boolean isFirst = false;
            // The count is read before it is incremented. For example, with A started (0 → 1,
            // first) then B (1 → 2), only A is reported as first.
            if (mStartedActivityCount == 0) {
                isFirst = true;
                mIsInForeground = true;
            }
            // The newest started activity becomes the top one, even while an older one is still
            // started.
            AMUISDKAppStateMonitor.getInstance().topActivity = new WeakReference<Activity>(activity);
            notifyListeners(activity , true, isFirst);
            mStartedActivityCount++;
        }

        void notifyListeners(Activity activity, boolean start, boolean isFirst) {
            for(AMUIAbsAppStateListener listener : mListeners) {
                if(start) {
                    listener.onActivityStart(activity, isFirst);
                }else {
                    listener.onActivityStop(activity, isFirst);
                }
            }
        }

        private void notifyActivityDestroyed(Activity activity) {
            for(AMUIAbsAppStateListener listener : mListeners) {
                listener.onActivityDestroyed(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            for(AMUIAbsAppStateListener listener : mListeners) {
                listener.onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            for(AMUIAbsAppStateListener listener : mListeners) {
                listener.onActivityPaused(activity);
            }
        }

        /**
         * Lifecycle callbacks run on the main thread, so this posts the stop work back to the same
         * thread 100 ms later. A start that arrives within that window still sees a count above
         * zero and is not reported as first.
         */
        @Override
        public void onActivityStopped(final Activity activity) {
            AMUISchedulerUtils.scheduleMain(new Runnable() {
                @Override
                    public void run() {
                    // The last stop takes the count to zero. It clears the foreground flag and is
                    // passed to listeners as the last-stop flag.
                    mStartedActivityCount--;
                    boolean isLast = false;
                    if (mStartedActivityCount == 0) {
                        isLast = true;
                        mIsInForeground = false;
                    }
                    notifyListeners(activity, false, isLast);
                }
            },100);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        /**
         * Listeners hear of the destroy before the top-activity reference is checked.
         */
        @Override
        public void onActivityDestroyed(Activity activity) {
            notifyActivityDestroyed(activity);
            if(topActivity == null) {
                return;
            }
            if(topActivity.get() == activity) {
                topActivity = null;
            }
        }
    }

    /**
     * Listeners must handle start and stop; the other four hooks default to doing nothing.
     * Save-instance-state is never passed on.
     */
    public static abstract class AMUIAbsAppStateListener {

        /**
         * isForeground is true only for the start that took the started count from zero to one.
         */
        protected abstract void onActivityStart(Activity activity , boolean isForeground);

        /**
         * isBackground is true only for the delayed stop that took the started count back to zero.
         */
        protected abstract void onActivityStop(Activity activity ,boolean isBackground);

        protected void onActivityCreated(Activity activity) {

        }

        protected void onActivityDestroyed(Activity activity) {

        }

        protected void onActivityPaused(Activity activity) {

        }

        protected void onActivityResumed(Activity activity) {

        }
    }


}
