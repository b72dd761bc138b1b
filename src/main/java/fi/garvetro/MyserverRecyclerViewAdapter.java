/*
 * Shows a list of Server rows in a RecyclerView, one fragment_server layout per item. Each row
 * shows the server name, its ISP and a switch that is checked only when the server is TRUSTED. The
 * name's trailing emoji and text colour follow the server's classification. The adapter keeps the
 * list it is given and reads it on every bind and count.
 */
package fi.garvetro;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fi.garvetro.service.entity.Server;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link Server}.
 */
public class MyserverRecyclerViewAdapter extends RecyclerView.Adapter<MyserverRecyclerViewAdapter.ViewHolder> {

    /**
     * The list is kept by reference, not copied, so later changes to it appear once the adapter is
     * notified of them.
     */
    private final List<Server> values;
    private final serverFragment.OnListFragmentInteractionListener mListener;

    public MyserverRecyclerViewAdapter(List<Server> items, serverFragment.OnListFragmentInteractionListener listener) {
        values = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still applies its layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_server, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The position comes from RecyclerView and is always below getItemCount, which is
        // values.size().
        Server currentItem = values.get(position);
        holder.item = currentItem;

        if (values.size() == 0) {
            holder.ip.setText("none detected");
        } else {
            holder.ip.setText(currentItem.name);
            holder.isp.setText(currentItem.isp);

            // Every case sets the text, the switch and the colour, because a recycled holder still
            // holds the previous row's values. A null classification makes this switch throw
            // NullPointerException.
            switch (currentItem.classification) {
                case NOT_TRUSTED:
                    holder.ip.setText(currentItem.name + " \u2639\ufe0f\ufe0f");
                    holder.trustedSwitch.setChecked(false);
                    holder.ip.setTextColor(holder.ip.getResources()
                            .getColor(R.color.colorAccent));
                    break;
                case UN_CLASSIFIED:
                    holder.ip.setText(currentItem.name + " \uD83D\uDE10");
                    holder.trustedSwitch.setChecked(false);
                    holder.ip.setTextColor(holder.ip.getResources()
                            .getColor(R.color.colorAccentDark));
                    break;
                case TRUSTED:
                    holder.ip.setText(currentItem.name + " \u263a\ufe0f");
                    holder.trustedSwitch.setChecked(true);
                    holder.ip.setTextColor(holder.ip.getResources()
                            .getColor(R.color.colorPrimary));
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * Looks up the row's views once when the row is inflated, so that binding does not search the
     * layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView ip;
        public final TextView isp;
        public final Switch trustedSwitch;
        public Server item;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            ip = view.findViewById(R.id.server_ip);
            isp = view.findViewById(R.id.server_isp);
            trustedSwitch = view.findViewById(R.id.server_trusted);
        }
    }
}
