/*
 * Shows a single-choice list of option strings, each with an optional subtitle and a radio button,
 * and reports taps to a listener. onBindViewHolder fills each row and decides whether it is
 * checked. It starts from the position last tapped, then, for the setting and filter types the
 * switch knows, uses the stored app setting (or the sponsor text) matched against the row's option
 * text. A tap goes through clickItem, which records the new position and asks RecyclerView to
 * rebind the old and new rows so their radio buttons update. It then hands the row's texts and
 * position to the CheckListAdapterInterface.
 */
package com.startapp.smtrail.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.utils.Constants;
import com.startapp.smtrail.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CheckListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //region Vars
    private Context context;
    /**
     * Obtained from the context's system service once in the constructor and reused for every row
     * inflated.
     */
    private LayoutInflater layoutInflater;
    private CheckListAdapterInterface checkListAdapterInterface;
    /**
     * Row titles: its size sets the row count, and each entry is what the checked state is
     * compared against.
     */
    private List<String> optionList = new ArrayList<>();
    /**
     * May be null or shorter than optionList; rows past its end show no subtitle.
     */
    private List<String> optionSubtitleList = new ArrayList<>();
    /**
     * Read only for the FILTER_SPONSOR type, where the row whose text equals it is checked.
     */
    private String sponsorText;
    /**
     * Matched against the Constants cases in onBindViewHolder; a value not listed there leaves the
     * checked state to lastSelectedPosition.
     */
    private int type;
    /**
     * Adapter position of the last tapped row; -1 until the first tap, so at start no row is
     * checked by tap.
     */
    private int lastSelectedPosition = -1;
    //endregion


    //region Types

    public interface CheckListAdapterInterface {
        /**
         * Called from clickItem with the tapped row's title, its subtitle (null when the row has
         * none) and the position the row was bound at.
         */
        void optionClicked(String optionText, String optionSubtitleText, int position);

        void optionClicked(int type);

    }

    //endregion


    //region Constructors

    /**
     * Creates a checklist adapter whose checked option is resolved from the settings for the given type.
     */
    public CheckListAdapter(Context context, List<String> optionList, List<String> optionSubtitleList, String sponsorText, int type, CheckListAdapterInterface checkListAdapterInterface) {

        this.context = context;
        // optionList must not be null, since getItemCount and onBindViewHolder read it directly.
        this.optionList = optionList;
        this.optionSubtitleList = optionSubtitleList;
        this.checkListAdapterInterface = checkListAdapterInterface;
        this.type = type;
        this.sponsorText = sponsorText;

        this.layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    //endregion


    // region Overrides
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated with attachToRoot false, so RecyclerView attaches the row itself while the
        // parent's layout params still apply.
        View itemView = this.layoutInflater.inflate(R.layout.item_checklist, parent, false);
        return new CheckViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // onCreateViewHolder only builds CheckViewHolder, so this cast holds for every row.
        final CheckViewHolder holder = (CheckViewHolder) viewHolder;

        final String optionText = optionList.get(position);
        holder.title.setText(optionText);

        final String optionSubtitleText;
        // The null and size checks let the subtitle list be missing or shorter: with three options
        // and two subtitles, row 2 hides its subtitle and passes null on tap. Both branches set
        // visibility because a recycled holder keeps whatever the previous row set.
        if (optionSubtitleList != null && optionSubtitleList.size() > position) {
            optionSubtitleText = optionSubtitleList.get(position);
            holder.subtitle.setText(optionSubtitleText);
            holder.subtitle.setVisibility(View.VISIBLE);
        } else {
            optionSubtitleText = null;
            holder.subtitle.setVisibility(View.GONE);
        }


        // The row layout and the radio button both go to clickItem, so a tap anywhere on the row
        // selects it.
        holder.layout.setOnClickListener(view -> {
            clickItem(viewHolder, optionText, optionSubtitleText, position);
        });


        holder.item.setOnClickListener(view -> {
            clickItem(viewHolder, optionText, optionSubtitleText, position);
        });


        // Sets the tap-based state first; for every type listed in the switch below this is
        // overwritten, so the tap only decides the check for other types.
        holder.item.setChecked(position == lastSelectedPosition);

        // Each setting case reads the current value from SMTApp.settings as text, passes it with a
        // type constant to Utils.locateOption, and checks the row only if the result equals this
        // row's option text.
        switch (type) {
            // Bearing type; the option lookup uses id 21
            case Constants.SETTINGS_NAVIGATION_BEARING_TYPE:
                // Unlike the other cases, the lookup here is given the _TITLE constant rather than
                // the case's own constant.
                holder.item.setChecked(Utils.locateOption(context, SMTApp.settings.getSettingsNavigationBearingType().toString(), Constants.SETTINGS_NAVIGATION_BEARING_TYPE_TITLE).equals(optionText));
                break;

            // Sound speed
            case Constants.SETTINGS_SOUNDS_SPEED:
                // Prefixing an empty string turns the getter's value into text before the lookup;
                // the distance cases below do the same.
                holder.item.setChecked(Utils.locateOption(context, "" + SMTApp.settings.getSettingsSoundsSpeed(), Constants.SETTINGS_SOUNDS_SPEED).equals(optionText));
                break;
            // Sound
            case Constants.SETTINGS_SOUNDS_TYPE:
                holder.item.setChecked(Utils.locateOption(context, SMTApp.settings.getSettingsSoundsSound().toString(), Constants.SETTINGS_SOUNDS_TYPE).equals(optionText));
                break;
            // Central sound
            case Constants.SETTINGS_SOUNDS_CENTRAL:
                holder.item.setChecked(Utils.locateOption(context, SMTApp.settings.getSoundsCentral().toString(), Constants.SETTINGS_SOUNDS_CENTRAL).equals(optionText));
                break;
            // Sponsor
            case Constants.FILTER_SPONSOR:

                // The check follows sponsorText as set in the constructor, not
                // lastSelectedPosition, so a tap rebinds the rows but leaves this check where it
                // was.
                if (optionText.equals(sponsorText)) {
                    holder.item.setChecked(true);
                } else {
                    holder.item.setChecked(false);
                }

                break;
            // Points sort type
            case Constants.FILTER_SORT_POINTS:

                holder.item.setChecked(Utils.locateOption(context, SMTApp.settings.getSortTypePoints(), Constants.FILTER_SORT_POINTS).equals(optionText));
                break;

            // POI notification type
            case Constants.SETTINGS_NOTIFICATIONS_POI_TYPE:

                holder.item.setChecked(Utils.locateOption(context, SMTApp.settings.getSettingsNotificationsPoiType().toString(), Constants.SETTINGS_NOTIFICATIONS_POI_TYPE).equals(optionText));
                break;

            // POI notification distance
            case Constants.SETTINGS_NOTIFICATIONS_POI_DISTANCE:

                holder.item.setChecked(Utils.locateOption(context, "" + SMTApp.settings.getSettingsNotificationsPoiDistance(), Constants.SETTINGS_NOTIFICATIONS_POI_DISTANCE).equals(optionText));
                break;
            // My points notification type
            case Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_TYPE:

                holder.item.setChecked(Utils.locateOption(context, SMTApp.settings.getSettingsNotificationsMypointsType().toString(), Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_TYPE).equals(optionText));
                break;

            // My points notification distance
            case Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_DISTANCE:

                holder.item.setChecked(Utils.locateOption(context, "" + SMTApp.settings.getSettingsNotificationsMypointsDistance(), Constants.SETTINGS_NOTIFICATIONS_MYPOINTS_DISTANCE).equals(optionText));
                break;
            // Waypoint notification type
            case Constants.SETTINGS_NOTIFICATIONS_WAYPOINT_TYPE:

                holder.item.setChecked(Utils.locateOption(context, SMTApp.settings.getSettingsNotificationsWaypointType().toString(), Constants.SETTINGS_NOTIFICATIONS_WAYPOINT_TYPE).equals(optionText));
                break;

            // Waypoint notification distance
            case Constants.SETTINGS_NOTIFICATIONS_WAYPOINT_DISTANCE:

                holder.item.setChecked(Utils.locateOption(context, "" + SMTApp.settings.getSettingsNotificationsWaypointDistance(), Constants.SETTINGS_NOTIFICATIONS_WAYPOINT_DISTANCE).equals(optionText));
                break;
            // Too far notification distance
            case Constants.SETTINGS_NOTIFICATIONS_TOOFAR_DISTANCE:

                holder.item.setChecked(Utils.locateOption(context, "" + SMTApp.settings.getSettingsNotificationsToofarDistance(), Constants.SETTINGS_NOTIFICATIONS_TOOFAR_DISTANCE).equals(optionText));
                break;
        }

    }

    @Override
    public int getItemCount() {
        // One row per option string; the subtitle list never changes the count.
        return optionList.size();
    }

    // endregion


    // region Actions
    private void clickItem(RecyclerView.ViewHolder viewHolder, String optionText, String optionSubtitleText, int position) {

        // The previous position is kept so both the row losing the check and the row gaining it
        // are rebound; notifying only the new one would leave the old radio button checked.
        int previousPosition = lastSelectedPosition;
        // getAdapterPosition reads where the holder sits now, which can differ from the position
        // captured when the row was bound.
        lastSelectedPosition = viewHolder.getAdapterPosition();
        notifyItemChanged(previousPosition);
        notifyItemChanged(lastSelectedPosition);


        // For FILTER_SPONSOR and every other type the listener gets the same three values, with
        // the position captured at bind time.
        switch (type) {
            case Constants.FILTER_SPONSOR:
                checkListAdapterInterface.optionClicked(optionText, optionSubtitleText, position);
                break;
            default:
                checkListAdapterInterface.optionClicked(optionText, optionSubtitleText, position);
                break;
        }
    }
    // endregion


    // region ViewHolder

    /*
     * Checklist item view holder
     */
    public class CheckViewHolder extends RecyclerView.ViewHolder {

        View layout;
        TextView title;
        TextView subtitle;
        RadioButton item;

        public CheckViewHolder(View itemView) {
            super(itemView);

            // Views are looked up once when the holder is built, so each bind only sets their
            // content and listeners.
            layout = itemView.findViewById(R.id.item_check_list_layout);
            title = itemView.findViewById(R.id.item_check_list_title);
            subtitle = itemView.findViewById(R.id.item_check_list_subtitle);
            item = itemView.findViewById(R.id.item_check_list_option);

        }

    }
    // endregion

}
