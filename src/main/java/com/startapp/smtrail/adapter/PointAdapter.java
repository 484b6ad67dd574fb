/*
 * Lists waypoints, one row each, and looks up the poi list for each row. For every poi at the same
 * coordinates it computes the distance from the last known location, and the last such poi decides
 * the distance text and whether the row is marked personal or online. Each row's tappable views
 * all send the waypoint and its matched poi, possibly null, to the PointAdapterInterface.
 * filterList swaps both lists and rebinds every row.
 */
package com.startapp.smtrail.adapter;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMTApp;
import com.startapp.smtrail.model.Poi;
import com.startapp.smtrail.utils.SMTUtils;
import com.startapp.smtrail.utils.Utils;

import java.util.List;

import org.caltelin.gpx.beans.Waypoint;

public class PointAdapter extends RecyclerView.Adapter<PointAdapter.ViewHolder> {


    //region Vars
    private Context context;
    private FragmentActivity fragmentActivity;
    private LayoutInflater layoutInflater;
    private List<Waypoint> waypointList;
    private List<Poi> poiList;
    private PointAdapterInterface pointAdapterInterface;
    //endregion


    //region Types

    public interface PointAdapterInterface {
        /**
         * poi is null when no poi in the list matched the waypoint's coordinates.
         */
        void optionClicked(Poi poi, Waypoint waypoint);

    }

    //endregion


    //region Constructors

    /**
     * Creates an adapter listing waypoints together with their matching points of interest.
     */
    public PointAdapter(Context context, List<Waypoint> waypointList, List<Poi> poiList, PointAdapterInterface pointAdapterInterface) {

        this.context = context;
        this.waypointList = waypointList;
        this.poiList = poiList;
        // The cast requires the context to be a FragmentActivity; any other context throws
        // ClassCastException here.
        this.fragmentActivity = (FragmentActivity) context;
        this.pointAdapterInterface = pointAdapterInterface;

        this.layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    //endregion


    // region Overrides
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = this.layoutInflater.inflate(R.layout.item_point, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Row data comes from waypointList by position; poiList is only searched, never indexed by
        // position.
        final Waypoint waypoint = waypointList.get(position);
        // Distance unknown until a poi matches.
        String[] distanceText = SMTUtils.metersToHuman(-1, context);
        String contentDescription;
        Poi matchedPoi = null;

        if (poiList != null) {
            for (Poi poi : poiList) {
                // -1 (distance unknown) stays when no last location is known.
                float[] distanceArray = new float[]{-1};
                Location lastLocation = SMTApp.selection.getLastLocation();
                if (lastLocation != null) {
                    // distanceBetween writes the distance in meters into distanceArray[0]; it runs
                    // for every poi, though only a matching one uses the result.
                    Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), poi.getLat(), poi.getLon(), distanceArray);
                }

                // Both sides are narrowed to float, as the waypoints are built, before being
                // compared. When several poi match, the last one in the list wins.
                if ((float)poi.getLat() == waypoint.getLatitude().floatValue() && (float)poi.getLon() == waypoint.getLongitude().floatValue()) {
                    // As the result is used below, entries 0 and 1 form the visible distance text
                    // and entry 2 goes into the content description.
                    distanceText = SMTUtils.metersToHuman(distanceArray[0], context);
                    matchedPoi = poi;
                }
            }
        }

        // A waypoint no poi matches (or no poi list) is shown with its own name, as online.
        boolean mine = matchedPoi != null && matchedPoi.isMine();
        // A null name adds nothing, so the description then starts with the distance text.
        contentDescription = waypoint.getName() != null ? waypoint.getName() : "";
        contentDescription += context.getString(R.string.item_point_distance, distanceText[2]);
        // Only a matched poi that reports isMine marks the row personal; every other row reads as
        // online.
        contentDescription += mine ? context.getString(R.string.item_point_personal) : context.getString(R.string.item_point_online);
        contentDescription += context.getString(R.string.item_point_hint);

        // matchedPoi is reassigned in the loop, so the lambdas below capture this final copy.
        final Poi finalPoi = matchedPoi;
        holder.wrapper.setContentDescription(contentDescription);

        // Title
        holder.title.setText(waypoint.getName());

        // Distance
        holder.distance.setText(distanceText[0] + " " + distanceText[1]);

        // Personal
        holder.personal.setVisibility(mine ? View.VISIBLE : View.GONE);

        // Online
        holder.online.setVisibility(mine ? View.GONE : View.VISIBLE);


        // Title, more, online, personal and wrapper all report the same pair, so whichever view
        // takes the touch the listener gets identical arguments.
        holder.title.setOnClickListener(view -> {
            pointAdapterInterface.optionClicked(finalPoi, waypoint);
        });

        holder.more.setOnClickListener(view -> {
            pointAdapterInterface.optionClicked(finalPoi, waypoint);
        });


        holder.online.setOnClickListener(view -> {
            pointAdapterInterface.optionClicked(finalPoi, waypoint);
        });


        holder.personal.setOnClickListener(view -> {
            pointAdapterInterface.optionClicked(finalPoi, waypoint);
        });


        holder.wrapper.setOnClickListener(view -> {
            pointAdapterInterface.optionClicked(finalPoi, waypoint);
        });

        Utils.disableAccessibilityActionClick(holder.wrapper);
    }

    /**
     * The new lists are stored as given, and the poi matching reruns for each row on its next
     * bind.
     */
    public void filterList(List<Waypoint> waypointList, List<Poi> poiList) {

        this.waypointList = waypointList;
        this.poiList = poiList;

        // Update
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        // Row count follows the waypoints alone; a poi with no matching waypoint is never shown.
        return waypointList.size();
    }

    // endregion


    // region ViewHolder actions

    /*
     * Poi list item view holder
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * wrapper is the whole row; it holds the content description and gets a click listener
         * like the other views.
         */
        View wrapper;
        TextView title;
        TextView distance;
        ImageView more;
        ImageView online;
        ImageView personal;

        public ViewHolder(View itemView) {
            super(itemView);

            wrapper = itemView.findViewById(R.id.item_point);
            title = itemView.findViewById(R.id.item_point_title);
            distance = itemView.findViewById(R.id.item_point_distance);
            more = itemView.findViewById(R.id.item_point_more);
            online = itemView.findViewById(R.id.item_point_online);
            personal = itemView.findViewById(R.id.item_point_personal);
        }

    }
    // endregion

}
