package com.startapp.smtrail.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * Registry of the live screens that other screens and fragments call back.
 */
public class AppManager {

    private static AppManager instance;

    /**
     * Kept in the order added. A screen added twice keeps both entries, and removeActivity drops
     * only the oldest.
     */
    private final Stack<Activity> activityStack = new Stack<>();

    public static synchronized AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * The most recently added screen of that class, or null.
     */
    public Activity findActivity(Class<?> cls) {
        // Searched from the top, so the newest wins. Classes must be equal, so a subclass does not
        // match.
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            if (activityStack.get(i).getClass().equals(cls)) {
                return activityStack.get(i);
            }
        }
        return null;
    }
}
