package app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.model2.Host;
import de.zenrotec.dreamepg.premium.R;

/**
 * The Android-TV devices chosen for the setup (setup wizard), each with whether the app answers on it.
 */
public final class DeviceAdapter extends ArrayAdapter {

    /**
     * The raw list must hold Host objects; countInstalled and getView cast every element.
     */
    public DeviceAdapter(Activity activity, List devices) {
        super(activity, android.R.layout.simple_list_item_2, devices);
    }

    /** The devices on which the app answers. */
    public final int countInstalled() {
        // Counts the hosts whose secure flag is set; these are shown as "OK".
        int count = 0;
        for (int i = 0; i < getCount(); i++) {
            if (((Host) getItem(i)).secure)
                count++;
        }
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused; both texts are set on every bind.
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);

        Host host = (Host) getItem(position);
        String name = host.getHostname();
        ((TextView) view.findViewById(android.R.id.text1)).setText(name.length() > 0 ? name + " (" + host.label + ")" : host.label);
        ((TextView) view.findViewById(android.R.id.text2)).setText(host.secure ? "OK" : getContext().getString(R.string.app_notinstalled_title));
        return view;
    }
}
