/*
 * Spinner adapter of streaming profile names whose position 0 is always "htsp".
 * LoadStreamingProfilesTask adds each loaded DvrConfig's name after it and keeps the configs in
 * profiles. A config sits at index i in profiles and at position i + 1 in the spinner. When the
 * task posts, EpgController announces that the profiles are available.
 */
package app.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;

import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;

import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.dvr.DvrConfig;

public final class StreamingProfileSpinnerAdapter extends ArrayAdapter {

	public final static class LoadStreamingProfilesTask extends AsyncTask<Void, Void, Void> {

		public final StreamingProfileSpinnerAdapter adapter;
		public ArrayList profiles;

		public LoadStreamingProfilesTask(StreamingProfileSpinnerAdapter adapter) {
			this.adapter = adapter;
		}

		/**
		 * As shown, the background step leaves profiles as a new empty list, so onPostExecute adds
		 * no names.
		 */
		@Override
		public Void doInBackground(Void... params) {
			DreamEpgConnection.getInstance();
			profiles = new ArrayList<>();

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
		    // Only the config list is cleared; the displayed names, including "htsp", are kept and
		    // the new names are appended.
		    adapter.profiles.clear();

			if (profiles != null)   {
				for (DvrConfig config : (ArrayList<DvrConfig>) profiles) {
					adapter.add(config.name);
				}

		    	adapter.profiles.addAll(profiles);
			}
			
			EpgController.getOrCreateInstance(adapter.context).runTask("", "SPINNER_STREAMINGPROFILES_AVAILABLE");
		}

		@Override
		public void onPreExecute() {
		}
	}

	public final Context context;
	/**
	 * Loaded configs in the same order as their names, offset by one from spinner positions.
	 */
	public final ArrayList<DvrConfig> profiles = new ArrayList<>();

	public StreamingProfileSpinnerAdapter(AppCompatActivity activity) {
		super(activity, R.layout.custom_spinner);

		this.context = activity;
		
		this.add("htsp");
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		final LoadStreamingProfilesTask loadTask = new LoadStreamingProfilesTask(this);
		loadTask.executeOnExecutor(EpgController.getOrCreateInstance(activity).getThreadPool());
	}
	
	/**
	 * Out-of-range positions, negative ones included, return "" instead of throwing.
	 */
	@Override
	public Object getItem(int position) {
		String entry = "";
		if (position < getCount() && position >= 0) {
			entry = (String) super.getItem(position);
		}
				
		return entry;
	}
}
