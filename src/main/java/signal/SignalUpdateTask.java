/*
 * Appends one Progress reading to the SignalFragment chart on the UI thread and then syncs the
 * spinners with the measured service. Data set 0 plots percent as AGC, 1 plots current as SNR and
 * 2 plots total as BER. These sets are created on first use. The message field is both the chart
 * description and the service reference used for lookup. A match sends SIGNAL_BOUQUET_SELECTED and
 * SIGNAL_SERVICE_SELECTED events, which SignalFragment handles.
 */
package signal;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import de.zenrotec.dreamepg.premium.R;

import app.adapters.BouquetAdapter;
import app.core.EpgController;
import app.model2.Progress;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;

public final class SignalUpdateTask implements Runnable {

	@Override
	public void run() {
		LineData data = fragment.signalChart.getData();
		String serviceReference = signalInfo.message;
		fragment.signalChart.setDescription(serviceReference);

		if (data != null) {

			LineDataSet agcSet = null;
			LineDataSet snrSet = null;
			LineDataSet berSet = null;

			// Sets are found by position, so the addDataSet order below (AGC, SNR, BER) must match
			// indexes 0, 1 and 2 used by addEntry.
			if (data.getDataSetByIndex(0) != null) {
				agcSet = (LineDataSet) data.getDataSetByIndex(0);
			}

			if (data.getDataSetByIndex(1) != null) {
				snrSet = (LineDataSet) data.getDataSetByIndex(1);
			}

			if (data.getDataSetByIndex(2) != null) {
				berSet = (LineDataSet) data.getDataSetByIndex(2);
			}

			if (agcSet == null) {
				agcSet = new LineDataSet(null, "AGC");
				agcSet.setAxisDependency(YAxis.AxisDependency.LEFT);
				agcSet.setDrawCubic(true);
				agcSet.setDrawFilled(false);
				agcSet.setCubicIntensity(0.2f);
				agcSet.setDrawCircles(false);
				agcSet.setColor(EpgController.getOrCreateInstance(fragment.mainActivity).getThemeColor(R.attr.color_timeline_divider));
				agcSet.setLineWidth(2f);
				agcSet.setFillAlpha(65);
				agcSet.setValueTextColor(Color.BLACK);
				agcSet.setValueTextSize(9f);
				agcSet.setDrawValues(false);
				data.addDataSet(agcSet);
			}

			if (snrSet == null) {
				snrSet = new LineDataSet(null, "SNR");
				snrSet.setDrawCubic(true);
				snrSet.setDrawFilled(true);
				snrSet.setCubicIntensity(0.2f);
				snrSet.setDrawCircles(false);
				snrSet.setColor(EpgController.getOrCreateInstance(fragment.mainActivity).getThemeColor(R.attr.color_timeline_fav));
				snrSet.setLineWidth(3f);
				snrSet.setCircleSize(5f);

				snrSet.setFillAlpha(65);
				snrSet.setValueTextColor(Color.BLACK);
				snrSet.setValueTextSize(9f);
				snrSet.setDrawValues(false);
				data.addDataSet(snrSet);
			}

			if (berSet == null) {
				berSet = new LineDataSet(null, "BER");
				berSet.setAxisDependency(YAxis.AxisDependency.LEFT);
				berSet.setDrawCubic(true);
				berSet.setDrawFilled(false);
				berSet.setCubicIntensity(0.2f);
				berSet.setDrawCircles(false);
				berSet.setColor(EpgController.getOrCreateInstance(fragment.mainActivity).getThemeColor(R.attr.color_timeline_current));
				berSet.setLineWidth(2f);
				berSet.setFillAlpha(65);
				berSet.setValueTextColor(Color.BLACK);
				berSet.setValueTextSize(9f);
				berSet.setDrawValues(false);
				data.addDataSet(berSet);
			}

			// Determine color for snr
			if (signalInfo.current < 50) {
				snrSet.setFillColor(EpgController.getOrCreateInstance(fragment.mainActivity).getThemeColor(R.attr.color_signal_error));
			} else if (signalInfo.current < 70) {
				snrSet.setFillColor(EpgController.getOrCreateInstance(fragment.mainActivity).getThemeColor(R.attr.color_signal_warning));
			} else {
				snrSet.setFillColor(EpgController.getOrCreateInstance(fragment.mainActivity).getThemeColor(R.attr.color_signal_ok));
			}

			// Legend labels show only the latest value of each line.
			snrSet.setLabel("SNR " + signalInfo.current + " %");
			agcSet.setLabel("AGC " + signalInfo.percent + " %");
			berSet.setLabel("BER " + signalInfo.total + " %");

			// Adds one blank x label per reading. Each entry's x index is its set's current count,
			// so points are appended: after the two initial readings the next lands at index 2.
			data.addXValue("");
			data.addEntry(new Entry(signalInfo.percent, agcSet.getEntryCount()), 0);
			data.addEntry(new Entry(signalInfo.current, snrSet.getEntryCount()), 1);
			data.addEntry(new Entry(signalInfo.total, berSet.getEntryCount()), 2);

			// let the chart know it's data has changed
			fragment.signalChart.notifyDataSetChanged();

			// limit the number of visible entries
			fragment.signalChart.setVisibleXRange(10, 10);

			// Ten x values are visible, and starting at count - 11 keeps the newest at the right
			// edge. With 25 values the view starts at 14.
			fragment.signalChart.moveViewToX(data.getXValCount() - 11);

			fragment.signalChart.invalidate();

			// Select bouquet and channel

			ServiceEntry service = EpgController.getOrCreateInstance(fragment.mainActivity).findServiceByRef(serviceReference);

			// An unknown reference leaves the spinners untouched.
			if (service != null) {
				ServiceBouquet bouquet = EpgController.getOrCreateInstance(fragment.mainActivity).findBouquetOfService(service);

				// Select bouquet

				BouquetAdapter adapter = fragment.bouquetAdapter;
				String bouquetName = bouquet.title;

				int idx = 0;

				for (int i = 0; i < adapter.getCount(); i++) {

					if (adapter.getItem(i).equals(bouquetName)) {
						idx = i;
						break;
					}
				}

				// A disabled spinner means a zap is pending, so no bouquet event is sent then. It
				// is also skipped when the spinner already shows the bouquet.
				if (fragment.bouquetSpinner.getSelectedItemPosition() != idx && fragment.bouquetSpinner.isEnabled())
					EpgController.getOrCreateInstance(fragment.mainActivity).runTask(bouquet, "SIGNAL_BOUQUET_SELECTED");

				// Sent on every reading while the service spinner is enabled, and SignalFragment
				// then reselects the matching entry.
				if (fragment.serviceSpinner.isEnabled())
					EpgController.getOrCreateInstance(fragment.mainActivity).runTask(service, "SIGNAL_SERVICE_SELECTED");

			}
		}

	}

	public SignalUpdateTask(SignalFragment fragment, Progress signalInfo) {
		this.fragment = fragment;
		this.signalInfo = signalInfo;
	}

	public final Progress signalInfo;
	public final SignalFragment fragment;
}
