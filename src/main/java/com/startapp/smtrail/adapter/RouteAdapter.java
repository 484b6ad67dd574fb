/*
 * Lists route tracks, one row per MTrack, with icons marking each as personal, online or
 * downloaded and a matching spoken description. Every tappable part of a row calls
 * optionMenuClicked with that row's track. filterList swaps in a name-sorted list and rebinds all
 * rows.
 */
package com.startapp.smtrail.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.startapp.smtrail.R;
import com.startapp.smtrail.model.MTrack;
import com.startapp.smtrail.utils.SMTUtils;
import com.startapp.smtrail.utils.Utils;

import java.util.List;

public class RouteAdapter extends RecyclerView.Adapter<RouteAdapter.ViewHolder> {


    //region Vars
    private Context context;
    private FragmentActivity fragmentActivity;
    private LayoutInflater layoutInflater;
    private List<MTrack> routeList;
    private RouteAdapterInterface routeAdapterInterface;
    //endregion


    //region Types

    public interface RouteAdapterInterface {
        /**
         * Called with the row's track from every tappable view of that row.
         */
        void optionMenuClicked(MTrack mTrack);
    }

    //endregion


    //region Constructors

    /**
     * Creates an adapter listing routes.
     */
    public RouteAdapter(Context context, List<MTrack> routeList, RouteAdapterInterface routeAdapterInterface) {

        this.context = context;
        this.routeList = routeList;
        // The cast requires the context to be a FragmentActivity; any other context throws
        // ClassCastException here.
        this.fragmentActivity = (FragmentActivity) context;
        this.routeAdapterInterface = routeAdapterInterface;

        this.layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    //endregion


    // region Overrides
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = this.layoutInflater.inflate(R.layout.item_route, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Row content is taken from routeList by position, in the list's current order.
        final MTrack myTrack = routeList.get(position);
        String contentDescription;
        contentDescription = myTrack.getTitle();

        // isDownloaded returns a Boolean that may be null, and null counts as not downloaded.
        // Downloaded is tested before mine, so a downloaded personal track is described as
        // downloaded while its personal icon shows. For the icons, personal shows whenever isMine,
        // online only when isDownloaded is false and the track is not mine, and saved only when it
        // is true and not mine. So a track that is not mine with isDownloaded null shows none of
        // the three, while its description ends with the online text.
        if(myTrack.isDownloaded() != null && myTrack.isDownloaded()){
            contentDescription += context.getString(R.string.item_route_downloaded);
        }else if(myTrack.isMine()){
            contentDescription += context.getString(R.string.item_route_personal);
        }else{
            contentDescription += context.getString(R.string.item_route_online);
        }

        // The hint goes last, after the status text chosen above.
        contentDescription += context.getString(R.string.item_route_hint);
        holder.wrapper.setContentDescription(contentDescription);

        // Title
        holder.title.setText(myTrack.getTitle());


        // Personal
        holder.personal.setVisibility(myTrack.isMine() ? View.VISIBLE : View.GONE);

        // Online
        holder.online.setVisibility((myTrack.isDownloaded() != null && !myTrack.isDownloaded()) && !myTrack.isMine() ? View.VISIBLE : View.GONE);

        // Downloaded
        holder.saved.setVisibility((myTrack.isDownloaded() != null && myTrack.isDownloaded()) && !myTrack.isMine() ? View.VISIBLE : View.GONE);


        // All six views call the same method with the same track, so the whole row acts as one
        // button.
        holder.title.setOnClickListener(view -> {
            routeAdapterInterface.optionMenuClicked(myTrack);
        });

        holder.more.setOnClickListener(view -> {
            routeAdapterInterface.optionMenuClicked(myTrack);
        });


        holder.online.setOnClickListener(view -> {
            routeAdapterInterface.optionMenuClicked(myTrack);
        });


        holder.personal.setOnClickListener(view -> {
            routeAdapterInterface.optionMenuClicked(myTrack);
        });


        holder.saved.setOnClickListener(view -> {
            routeAdapterInterface.optionMenuClicked(myTrack);
        });


        holder.wrapper.setOnClickListener(view -> {
            routeAdapterInterface.optionMenuClicked(myTrack);
        });

        Utils.disableAccessibilityActionClick(holder.wrapper);
    }

    /**
     * Replaces the list and rebinds every row, since sorting can move any track to a new position.
     */
    public void filterList(List<MTrack> routeList) {
        // Lists passed in here are re-sorted through SMTUtils.orderByName; the list given to the
        // constructor is used in its given order.
        this.routeList = SMTUtils.orderByName(routeList);

        // Update
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        // Counts the list last stored by the constructor or filterList.
        return routeList.size();
    }

    // endregion


    // region ViewHolder actions

    /*
     * Route list item view holder
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        View wrapper;
        TextView title;
        ImageView more;
        ImageView online;
        ImageView personal;
        ImageView saved;

        public ViewHolder(View itemView) {
            super(itemView);

            // Views are looked up once per holder; each bind then only sets their content,
            // visibility and listeners.
            wrapper = itemView.findViewById(R.id.item_route);
            title = itemView.findViewById(R.id.item_route_title);
            more = itemView.findViewById(R.id.item_route_more);
            online = itemView.findViewById(R.id.item_route_online);
            personal = itemView.findViewById(R.id.item_route_personal);
            saved = itemView.findViewById(R.id.item_route_saved);
        }

    }
    // endregion

}
