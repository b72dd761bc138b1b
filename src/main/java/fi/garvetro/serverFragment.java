package fi.garvetro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.garvetro.service.DBFactory;

/**
 * The server list screen: every stored server, read each time the view is made.
 */
public class serverFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RecyclerView view = new RecyclerView(inflater.getContext());
        view.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        view.setAdapter(new MyserverRecyclerViewAdapter(
                DBFactory.getDatabase(getContext()).getServerDao().getAllServers(), null));
        return view;
    }

    /**
     * The type of the listener that MyserverRecyclerViewAdapter takes.
     */
    public interface OnListFragmentInteractionListener {
    }
}
