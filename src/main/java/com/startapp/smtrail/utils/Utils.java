/*
 * Helpers for the screens. Their core is a pair of tables per setting code: optionValues holds the
 * stored values and optionLabels the string resources shown for them. locateOption and
 * locatePreference translate between the two by index, so both arrays of a code must keep the same
 * length and order. The other helpers stand alone: accessibility tweaks, height animations for
 * panels, drawing drawables into bitmaps, the server language id, showing a DescriptionPopup and
 * posting notifications. A static counter gives each notification the next id.
 */
package com.startapp.smtrail.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.annotation.DrawableRes;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT.NavigationBearingType;
import com.startapp.smtrail.SMT.NotificationsMypointsType;
import com.startapp.smtrail.SMT.NotificationsPoiType;
import com.startapp.smtrail.SMT.NotificationsWaypointType;
import com.startapp.smtrail.SMTSounds.SoundsTypeCentral;
import com.startapp.smtrail.SMTSounds.SoundsTypeRegular;
import com.startapp.smtrail.popup.DescriptionPopup;

import java.util.Arrays;
import java.util.Locale;

/**
 * Helpers shared by the screens: setting labels, accessibility, animations, notifications.
 */
public class Utils {

    /**
     * Length in ms of both the expand and the collapse animation.
     */
    private static final long ANIMATION_DURATION = 300;

    /**
     * Server language ids, in order from 1; a language the server lacks gets its default, Spanish.
     */
    private static final String[] SERVER_LANGUAGES = {"es", "en"};

    /**
     * Cue intervals in ms of the slow, regular and fast sound speeds.
     */
    private static final String[] SOUNDS_SPEEDS = {"500", "300", "150"};

    /**
     * Too-far distances in metres of the five options.
     */
    private static final String[] TOOFAR_DISTANCES = {"10", "20", "30", "50", "100"};

    /**
     * The next id for showNotification. It starts at 0 in each process and is only ever
     * incremented.
     */
    private static int notificationId;

    /**
     * Stored values of a setting, in the order CheckListPopup lists them. Code 21 and 22 are the
     * bearing type (20) seen through its titles and its subtitles.
     */
    private static String[] optionValues(Context context, int code) {
        // Each case lists its values in the same order as its case in optionLabels, since the two
        // are paired by index. Enum settings store the constant's name, numeric settings the
        // number as text, and the sort filter a localized string.
        switch (code) {
            case Constants.SETTINGS_SOUNDS_TYPE:
                return names(SoundsTypeRegular.SOUNDS_TYPE_MUTE, SoundsTypeRegular.SOUNDS_TYPE_BELL,
                        SoundsTypeRegular.SOUNDS_TYPE_CLEF, SoundsTypeRegular.SOUNDS_TYPE_CUE,
                        SoundsTypeRegular.SOUNDS_TYPE_HAPTIC, SoundsTypeRegular.SOUNDS_TYPE_CASTANET);
            case Constants.SETTINGS_SOUNDS_SPEED:
                // The shared array itself is returned; the callers in this class only read it.
                return SOUNDS_SPEEDS;
            case Constants.SETTINGS_SOUNDS_CENTRAL:
                return names(SoundsTypeCentral.SOUNDS_CENTRAL_SAME, SoundsTypeCentral.SOUNDS_CENTRAL_DIFFERENT,
                        SoundsTypeCentral.SOUNDS_CENTRAL_NONE);
            case Constants.FILTER_SORT_POINTS:
                return new String[]{context.getString(R.string.r_sort_val_1), context.getString(R.string.r_sort_val_2)};
            case Constants.SETTINGS_NAVIGATION_BEARING_TYPE:
            case Constants.SETTINGS_NAVIGATION_BEARING_TYPE_TITLE:
            case Constants.SETTINGS_NAVIGATION_BEARING_TYPE_SUBTITLE:
                return names(NavigationBearingType.NAVIGATION_BEARING_TYPE_CORRIDOR_NARROW,
                        NavigationBearingType.NAVIGATION_BEARING_TYPE_CORRIDOR_REGULAR,
                        NavigationBearingType.NAVIGATION_BEARING_TYPE_CORRIDOR_WIDE,
                        NavigationBearingType.NAVIGATION_BEARING_TYPE_POINT);
            case Constants.SETTINGS_NOTIFICATIONS_WAYPOINT_TYPE:
                // values() follows declaration order, which has to match the order of the labels
                // for this code.
                return names(NotificationsWaypointType.values());
            case Constants.SETTINGS_NOTIFICATIONS_WAYPOINT_DISTANCE:
                // Values are compared as strings, so only these exact texts find a label.
                return new String[]{"5", "10", "15", "25"};
            case Constants.SETTINGS_NOTIFICATIONS_POI_TYPE:
                return names(NotificationsPoiType.values());
            case Constants.SETTINGS_NOTIFICATIONS_POI_DISTANCE:
            case Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_DISTANCE:
                return new String[]{"10", "25", "50"};
            case Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_TYPE:
                return names(NotificationsMypointsType.values());
            case Constants.SETTINGS_NOTIFICATIONS_TOOFAR_DISTANCE:
                return TOOFAR_DISTANCES;
            // An unknown code has no options, so locateOption returns "" and locatePreference
            // returns null.
            default:
                return new String[0];
        }
    }

    /**
     * Labels of the same options, in the same order.
     */
    private static int[] optionLabels(int code) {
        switch (code) {
            case Constants.SETTINGS_SOUNDS_TYPE:
                return new int[]{R.string.r_sounds_type_mute_title, R.string.r_sounds_type_bell_title,
                        R.string.r_sounds_type_clef_title, R.string.r_sounds_type_cue_title,
                        R.string.r_sounds_type_haptic_title, R.string.r_sounds_type_castanet_title};
            case Constants.SETTINGS_SOUNDS_SPEED:
                return new int[]{R.string.r_sounds_speed_slow_title, R.string.r_sounds_speed_regular_title,
                        R.string.r_sounds_speed_fast_title};
            case Constants.SETTINGS_SOUNDS_CENTRAL:
                return new int[]{R.string.r_sounds_central_same_title, R.string.r_sounds_central_different_title,
                        R.string.r_sounds_central_none_title};
            case Constants.FILTER_SORT_POINTS:
                return new int[]{R.string.r_sort_1, R.string.r_sort_2};
            case Constants.SETTINGS_NAVIGATION_BEARING_TYPE:
            // The title code shares the labels of the bearing type; the subtitle code below has
            // its own texts for the same four values.
            case Constants.SETTINGS_NAVIGATION_BEARING_TYPE_TITLE:
                return new int[]{R.string.r_navigation_bearing_type_corridor_narrow_title,
                        R.string.r_navigation_bearing_type_corridor_regular_title,
                        R.string.r_navigation_bearing_type_corridor_wide_title,
                        R.string.r_navigation_bearing_type_point_title};
            case Constants.SETTINGS_NAVIGATION_BEARING_TYPE_SUBTITLE:
                return new int[]{R.string.r_navigation_bearing_type_corridor_narrow_subtitle,
                        R.string.r_navigation_bearing_type_corridor_regular_subtitle,
                        R.string.r_navigation_bearing_type_corridor_wide_subtitle,
                        R.string.r_navigation_bearing_type_point_subtitle};
            case Constants.SETTINGS_NOTIFICATIONS_WAYPOINT_TYPE:
                return new int[]{R.string.r_notifications_waypoint_type_title_distance,
                        R.string.r_notifications_waypoint_type_title_next,
                        R.string.r_notifications_waypoint_type_title_sound};
            case Constants.SETTINGS_NOTIFICATIONS_WAYPOINT_DISTANCE:
                return new int[]{R.string.r_notifications_waypoint_distance_title_5,
                        R.string.r_notifications_waypoint_distance_title_10,
                        R.string.r_notifications_waypoint_distance_title_15,
                        R.string.r_notifications_waypoint_distance_title_25};
            case Constants.SETTINGS_NOTIFICATIONS_POI_TYPE:
                return new int[]{R.string.r_notifications_poi_type_title_distance,
                        R.string.r_notifications_poi_type_title_next,
                        R.string.r_notifications_poi_type_title_sound};
            case Constants.SETTINGS_NOTIFICATIONS_POI_DISTANCE:
                return new int[]{R.string.r_notifications_poi_distance_title_10,
                        R.string.r_notifications_poi_distance_title_25,
                        R.string.r_notifications_poi_distance_title_50};
            case Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_TYPE:
                return new int[]{R.string.r_notifications_mypoints_type_title_distance,
                        R.string.r_notifications_mypoints_type_title_next,
                        R.string.r_notifications_mypoints_type_title_sound};
            case Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_DISTANCE:
                return new int[]{R.string.r_notifications_mypoints_distance_title_10,
                        R.string.r_notifications_mypoints_distance_title_25,
                        R.string.r_notifications_mypoints_distance_title_50};
            case Constants.SETTINGS_NOTIFICATIONS_TOOFAR_DISTANCE:
                return new int[]{R.string.r_notifications_toofar_title_1, R.string.r_notifications_toofar_title_2,
                        R.string.r_notifications_toofar_title_3, R.string.r_notifications_toofar_title_4,
                        R.string.r_notifications_toofar_title_5};
            default:
                return new int[0];
        }
    }

    /**
     * Enum names do not change with the language, unlike labels, so they are what locatePreference
     * hands back for storage.
     */
    private static String[] names(Enum<?>... constants) {
        String[] names = new String[constants.length];
        for (int i = 0; i < constants.length; i++) {
            names[i] = constants[i].name();
        }
        return names;
    }

    /**
     * The label shown for a stored setting value; empty when the value is not one of the options.
     */
    public static String locateOption(Context context, String value, int code) {
        // For SOUNDS_SPEED and "300" the index is 1, which picks r_sounds_speed_regular_title. A
        // value with no match shows as empty.
        int i = Arrays.asList(optionValues(context, code)).indexOf(value);
        return i < 0 ? "" : context.getString(optionLabels(code)[i]);
    }

    /**
     * The value to store for an option's label. An unknown label gives null, which removes the
     * setting, so it reads back as its default.
     */
    public static String locatePreference(Context context, String label, int code) {
        // Labels are compared in the current locale's text, so the label must come from a list
        // shown in that same language. When two labels resolve to the same text, the first one
        // wins.
        int[] labels = optionLabels(code);
        for (int i = 0; i < labels.length; i++) {
            if (context.getString(labels[i]).equals(label)) {
                return optionValues(context, code)[i];
            }
        }
        return null;
    }

    /**
     * Keeps screen readers from announcing the view as a button, so only its description is read.
     */
    public static void disableAccessibilityActionClick(View view) {
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Removing the action alone would leave the node marked clickable, so both are
                // cleared.
                info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                info.setClickable(false);
            }
        });
    }

    /**
     * Keeps screen readers from announcing the list and its number of items.
     */
    public static void disableAccessibilityActionCollection(RecyclerView recyclerView) {
        recyclerView.setAccessibilityDelegateCompat(new RecyclerViewAccessibilityDelegate(recyclerView) {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // A null collection info stops the list from being described with its item count;
                // the items themselves stay reachable.
                info.setCollectionInfo(null);
            }
        });
    }

    /**
     * Shows a gone view growing from no height to its own. The view's layout params are changed in
     * place.
     */
    public static void expand(final View view) {
        // The view is measured at exactly the parent's width and with an unbounded height, which
        // gives the height it needs when fully shown. The parent must already be laid out, since
        // its width is read here.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // The view starts one pixel tall and is made visible before the animation makes it grow.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // For a target of 200 px, halfway sets 100. The last frame switches to
                // WRAP_CONTENT, so later changes in the content still resize the view.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // Tells the animation framework that the view's bounds change, so the layout is
                // redone on each frame.
                return true;
            }
        };
        animation.setDuration(ANIMATION_DURATION);
        view.startAnimation(animation);
    }

    /**
     * Shrinks a shown view to no height and then hides it. The view's layout params are changed in
     * place.
     */
    public static void collapse(final View view) {
        // Starts from the last measured height, so the view must have been laid out already; a
        // view never measured collapses from 0.
        final int initialHeight = view.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the end the view is hidden but keeps its last small height. A later expand
                // sets the height again and measures the view anew.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // A 200 px view at 0.25 of the animation is set to 150 px.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(ANIMATION_DURATION);
        view.startAnimation(animation);
    }

    /**
     * Draws a drawable, vector or not, into a bitmap of its own size.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, @DrawableRes int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // The drawable must have an intrinsic size; createBitmap rejects the -1 that drawables
        // without one report.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds cover the whole canvas, so the drawable fills the bitmap at its intrinsic
        // size.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The server's id of the device language.
     */
    public static int getIdLang() {
        // "en" is at index 1, so it gives id 2. "es" gives 1, and any other language, for example
        // "fr", also gives 1.
        int i = Arrays.asList(SERVER_LANGUAGES).indexOf(Locale.getDefault().getLanguage());
        return i < 0 ? 1 : i + 1;
    }

    /**
     * Shows a DescriptionPopup in place of any popup already shown.
     */
    public static void openDescriptionPopup(FragmentActivity activity, String distance, String title, String description,
                                            Integer soundRes, boolean vibration, boolean autodismiss) {
        // Every popup opened here uses the same tag, so the fragment found is the last one shown.
        String tag = activity.getString(R.string.popup_bundle);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            // The removal and the new popup share one transaction, so both take effect together.
            ft.remove(prev);
        }
        // Back undoes the whole transaction: the new popup goes and any removed one comes back.
        ft.addToBackStack(null);

        DescriptionPopup popup = new DescriptionPopup();
        popup.setDistance(distance);
        popup.setTitle(title);
        popup.setDescription(description);
        popup.setSoundRes(soundRes);
        popup.setVibration(vibration);
        popup.setAutodismiss(autodismiss);
        // show adds the popup to ft under the tag and commits it, so ft must not be used again.
        popup.show(ft, tag);
    }

    /**
     * Posts a notification in the given channel, created first where channels exist, and group.
     * Each call posts a new one.
     */
    public static void showNotification(Context context, String channelId, String groupKey, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Creating an id that already exists does
        // not reset the user's settings for that channel, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The small icon is required for posting. Auto-cancel removes the notification when the
        // user taps it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_action_circle_info)
                .setContentTitle(title)
                .setContentText(text)
                .setGroup(groupKey)
                .setAutoCancel(true);
        // Tagged with the group, so the ids never replace the app's other notifications.
        manager.notify(groupKey, notificationId++, builder.build());
    }
}
