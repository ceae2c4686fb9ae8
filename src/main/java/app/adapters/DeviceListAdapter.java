package app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

import app.model2.Host;

/**
 * The Android-TV devices found in the network (setup wizard): each one can be ticked to be set up.
 */
public final class DeviceListAdapter extends ArrayAdapter<Host> {

    public DeviceListAdapter(Activity activity, List<Host> devices) {
        super(activity, android.R.layout.simple_list_item_multiple_choice, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);

        final Host host = getItem(position);
        final CheckedTextView text = (CheckedTextView) view.findViewById(android.R.id.text1);
        String name = host.getHostname();
        text.setText(name.length() > 0 ? name + " (" + host.label + ")" : host.label);
        // The tick comes from host.enabled, so a recycled row shows the state of the host it now
        // holds.
        text.setChecked(host.enabled);
        // The listener is replaced on every bind, so it toggles the host shown now; the selection
        // lives in the hosts, not the view.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.enabled = !host.enabled;
                text.setChecked(host.enabled);
            }
        });
        return view;
    }
}
