/*
 * Fills a spinner with the titles of the ChannelRef entries held by a RemoteKeyList built from the
 * given context, in list order. The same list is kept in serviceSource, so findByPath can map a
 * path back to its entry.
 */
package app.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import app.model2.ChannelRef;
import app.remote.ui.RemoteKeyList;

public final class NameLookupSpinnerAdapter extends ArrayAdapter<String> {

	final public RemoteKeyList serviceSource;

	public NameLookupSpinnerAdapter(Context context) {
		super(context, android.R.layout.simple_spinner_item);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// insert key titles
		serviceSource = new RemoteKeyList(context);
		ArrayList<String> serviceNames = new ArrayList<>();

		for (ChannelRef item : (ArrayList<ChannelRef>) serviceSource.keys) {
			serviceNames.add(item.title);
		}

		this.addAll(serviceNames);
	}

	/**
	 * Scans serviceSource.keys in order and returns the first entry whose path equals the
	 * argument, or null when none matches.
	 */
	public ChannelRef findByPath(String path) {
		for (ChannelRef item : (ArrayList<ChannelRef>) serviceSource.keys) {
			if (item.path.equals(path)) {
				return item;
			}
		}

		return null;
	}
}
