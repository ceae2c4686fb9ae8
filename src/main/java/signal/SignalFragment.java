/*
 * Shows live signal quality for the receiver as a chart with AGC, SNR and BER lines, plus bouquet
 * and service spinners. Picking a bouquet or service queues a ZapTask and disables both spinners
 * until a later controller event re-enables them. A Timer queues a SignalTask about every second.
 * Results come back through propertyChange as SIGNAL_INFO_AVAILABLE and are drawn by
 * SignalUpdateTask on the UI thread. The listener is registered in onCreateView and removed in
 * onDestroyView, and the timer is stopped there too.
 */
package signal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

import de.zenrotec.dreamepg.premium.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.ContentFragment;
import app.adapters.BouquetAdapter;
import app.adapters.ServiceSpinnerAdapter;
import app.core.EpgController;
import app.model2.EpgEvent;
import app.model2.Progress;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.tasks.PowerTask;
import app.tasks.SignalTask;
import app.tasks.TaskManager;
import app.tasks.ZapTask;

public final class SignalFragment extends ContentFragment implements PropertyChangeListener {

	public View rootView;
	public LineChart signalChart;
	public Spinner bouquetSpinner;
	public Spinner serviceSpinner;
	public BouquetAdapter bouquetAdapter;
	public ServiceSpinnerAdapter serviceAdapter;
	/**
	 * Static, so it survives view recreation. It holds the bouquet spinner position, and position
	 * p maps to bouquets.get(p - 1), so the default 1 means the first bouquet and 0 means none.
	 */
	public static int currentBouquetIndex = 1;
	/**
	 * While true, the service spinner listener ignores selections, so adapter changes and
	 * programmatic setSelection calls do not trigger a zap.
	 */
	public boolean ignoreServiceSelection;
	/**
	 * There is at most one live timer: startAutoRefresh cancels the old one, and standby or
	 * onDestroyView cancel it and null it out.
	 */
	public Timer refreshTimer;

	/**
	 * Schedules the first SignalTask after millis and then one every 1000 ms. For example,
	 * startAutoRefresh(3000) queues tasks at 3 s, 4 s, 5 s and so on.
	 */
	public void startAutoRefresh(int millis) {
		if (refreshTimer != null)
			refreshTimer.cancel();

		refreshTimer = new Timer();
		TimerTask updateTask = new TimerTask() {
			@Override
			public void run() {
				// While another fragment is on top, ticks are skipped but the timer keeps running.
				if (isTopFragmentCompatible()) {
					EpgController.log("Signal autorefresh triggered", false, false, false);
					TaskManager.getInstance(mainActivity).addTask(new SignalTask());
				}
			}
		};
		refreshTimer.schedule(updateTask, millis, 1000);
	}

	@Override
	public String getTitle() {
		// Retourne le titre pour l'action bar
		return mainActivity.getString(R.string.actionbar_signal);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		EpgController controller = EpgController.getOrCreateInstance(mainActivity);
		
		// Without this registration, none of the signal, bouquet or service events below would
		// reach propertyChange.
		controller.addPropertyListener(this);

		rootView = inflater.inflate(R.layout.fragment_signal, container, false);

		this.bouquetSpinner = (Spinner) rootView.findViewById(R.id.spinner_bouquet);

		bouquetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				if (mainActivity == null)
					return;

				// Position 0 does not map to a bouquet and is ignored.
				if (position > 0) {

					EpgController controller = EpgController.getOrCreateInstance(SignalFragment.this.mainActivity);
					ArrayList<ServiceBouquet> bouquets = (ArrayList<ServiceBouquet>) controller.getBouquets();

					// Guards the lookup at position - 1. With 3 bouquets, positions 1 to 3 pass.
					if (bouquets.size() >= position) {
						setBouquet(bouquets.get(position - 1));
					}

					// Comparing with currentBouquetIndex means a programmatic setSelection to the
					// stored index, as done on SPINNER_BQ_AVAILABLE, does not zap again.
					if (position != currentBouquetIndex && position > 0) {

						if (refreshTimer != null)
							refreshTimer.cancel();

						// Drops any queued task named "Signal" before the zap, so no reading is
						// taken mid-switch.
						TaskManager.getInstance(mainActivity).removeTask("Signal");

						currentBouquetIndex = position;

						controller = EpgController.getOrCreateInstance(mainActivity);
						// Broadcasts the bouquet, and propertyChange answers by rebuilding the
						// service adapter for it.
						controller.runTask(bouquets.get(position - 1), "SIGNAL_BOUQUET_SELECTED");

						// An empty bouquet gets no zap, and the spinners stay enabled.
						if (bouquets.get(position - 1).getServices().size() > 0) {
							ServiceEntry service = (ServiceEntry) bouquets.get(position - 1).getServices().get(0);

							bouquetSpinner.setEnabled(false);
							serviceSpinner.setEnabled(false);

							TaskManager.getInstance(mainActivity).addTask(new ZapTask("Zap", 4, service, false));
						}

						// Restarts polling with a 1 s delay after the switch.
						startAutoRefresh(1000);
					}

				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		// Set before the listener is attached, so the selection made when the adapter is first
		// bound is ignored until SPINNER_SERVICE_DATA_AVAILABLE clears it.
		ignoreServiceSelection = true;

		this.serviceSpinner = (Spinner) rootView.findViewById(R.id.spinner_services);
		serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View spinnerView, int position, long id) {

				if (!ignoreServiceSelection) {
					EpgController controller = EpgController.getOrCreateInstance(mainActivity);
					ServiceSpinnerAdapter adapter = serviceAdapter;
					// Maps the position to the adapter's selectedIds. An out-of-range position
					// looks up "" instead of throwing.
					ServiceEntry service = controller.findServiceByName(null, adapter.selectedIds.size() > position ? (String) adapter.selectedIds.get(position) : "");

					// If no service matches, the selection does nothing.
					if (service != null) {

						if (refreshTimer != null)
							refreshTimer.cancel();

						TaskManager.getInstance(mainActivity).removeTask("Signal");

						bouquetSpinner.setEnabled(false);
						serviceSpinner.setEnabled(false);

						TaskManager.getInstance(mainActivity).addTask(new ZapTask("Zap", 4, service, false));

						startAutoRefresh(1000);

					}
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		// Create bouquet and service spinner adapters

		bouquetAdapter = new BouquetAdapter(bouquetSpinner, mainActivity, R.layout.custom_spinner, true);
		serviceAdapter = new ServiceSpinnerAdapter(serviceSpinner, mainActivity, mainActivity, this);

		if (bouquetAdapter != null)
			bouquetSpinner.setAdapter(bouquetAdapter);

		if (serviceAdapter != null)
			serviceSpinner.setAdapter(serviceAdapter);

		// Chart
		signalChart = (LineChart) rootView.findViewById(R.id.chart_signal);

		// styling
		signalChart.setDescription("");
		signalChart.setDescriptionTextSize(20);
		EpgController localController = EpgController.getOrCreateInstance(mainActivity);
		signalChart.setDescriptionColor(localController.getThemeColor(R.attr.colorTextMain));
		signalChart.setHighlightEnabled(true);
		signalChart.setTouchEnabled(false);
		signalChart.setDragEnabled(false);
		signalChart.setScaleEnabled(true);
		signalChart.setDrawGridBackground(false);
		signalChart.setPinchZoom(false);
		int color = localController.getThemeColor(R.attr.color_background_signal);
		signalChart.setBackgroundColor(color);
		signalChart.setNoDataText("");
		LineData data = new LineData();

		data.setValueTextColor(localController.getThemeColor(R.attr.colorTextMain));

		// add empty data
		signalChart.setData(data);

		// font
		Typeface tf = ResourcesCompat.getFont(mainActivity, R.font.opensans_semibold);

		// get the legend (only possible after setting data)
		Legend l = signalChart.getLegend();

		// modify the legend ...
		l.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
		l.setForm(Legend.LegendForm.LINE);
		l.setTypeface(tf);
		l.setTextColor(localController.getThemeColor(R.attr.colorTextMain));

		// x achse
		XAxis xl = signalChart.getXAxis();
		xl.setTypeface(tf);
		xl.setTextColor(localController.getThemeColor(R.attr.colorTextMain));
		xl.setDrawGridLines(false);
		xl.setAvoidFirstLastClipping(true);
		xl.setSpaceBetweenLabels(5);
		xl.setEnabled(true);

		// y achse
		YAxis leftAxis = signalChart.getAxisLeft();
		leftAxis.setTypeface(tf);
		leftAxis.setTextColor(localController.getThemeColor(R.attr.colorTextMain));
		// The axis is fixed at 0 to 100 because every plotted value is shown as a percent.
		leftAxis.setAxisMaxValue(100f);
		leftAxis.setAxisMinValue(0f);
		leftAxis.setStartAtZero(true);
		leftAxis.setDrawGridLines(true);

		YAxis rightAxis = signalChart.getAxisRight();
		// Only the left axis is drawn; every data set is plotted against it.
		rightAxis.setEnabled(false);

		// update
		Progress initialInfo = new Progress();

		// Placeholder readings of "0"; each is stripped of "%" and parsed, and a failed parse also
		// yields 0.
		String sAgc = "0";
		String sSnr = "0";
		String sBer = "0";

		try {
			initialInfo.current = Integer.parseInt(sSnr.replace("%", "").trim());
		} catch (Exception e) {
			initialInfo.current = 0;
		}

		try {
			initialInfo.total = Integer.parseInt(sBer.replace("%", "").trim());
		} catch (Exception e) {
			initialInfo.total = 0;
		}

		try {
			initialInfo.percent = Integer.parseInt(sAgc.replace("%", "").trim());
		} catch (Exception e) {
			initialInfo.percent = 0;
		}

		// Each SignalUpdateTask appends one point per line, so these two posts start the chart
		// with two zero readings and create its three data sets.
		mainActivity.runOnUiThread(new SignalUpdateTask(SignalFragment.this, initialInfo));
		mainActivity.runOnUiThread(new SignalUpdateTask(SignalFragment.this, initialInfo));

		// The first timed reading comes 3 s after the view is built.
		startAutoRefresh(3000);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		EpgController controller = EpgController.getOrCreateInstance(mainActivity);
		
		// Unregisters first, so no event posts UI work to views that are being torn down.
		controller.removePropertyChangeListener(this);

		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}

		super.onDestroyView();
	}

	@Override
	public List<EpgEvent> getEvents() {
		return new ArrayList<EpgEvent>();
	}

	@Override
	public EpgEvent getCurrentEvent() {
		return null;
	}

	@Override
	public void onActionDone() {

	}

	@Override
	public View getContentView() {
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void reload() {
		// Queues one immediate reading, independent of the timer, and reports REFRESH_FINISHED
		// with this class name.
		TaskManager.getInstance(mainActivity).addTask(new SignalTask());
		EpgController controller = EpgController.getOrCreateInstance(mainActivity);
		controller.runTask(this.getClass().toString(), "REFRESH_FINISHED");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each return to the foreground triggers a fresh reading.
		reload();
	}

	@Override
	public void propertyChange(final PropertyChangeEvent event) {

		// Events may arrive off the UI thread, so every view change is posted through
		// runOnUiThread. Any exception is only logged.
		try {
			if ("SPINNER_SERVICE_DATA_AVAILABLE".equals(event.getPropertyName())) {
				// Cleared right away, not on the UI thread, so service picks count again once the
				// list data exists.
				ignoreServiceSelection = false;
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {

						bouquetSpinner.setEnabled(true);
						serviceSpinner.setEnabled(true);

					}
				});
			} else if ("SIGNAL_BOUQUET_SELECTED".equals(event.getPropertyName())) {

				final ServiceBouquet bouquet = (ServiceBouquet) event.getNewValue();

				// Runs on the event thread before the spinner update below.
				setBouquet(bouquet);

				mainActivity.runOnUiThread(new Runnable() {
					public void run() {

						bouquetSpinner.setEnabled(true);
						serviceSpinner.setEnabled(true);

						BouquetAdapter adapter = bouquetAdapter;
						String bouquetName = bouquet.title;

						// Falls back to index 0 when no adapter entry equals the bouquet title.
						int idx = 0;

						for (int i = 0; i < adapter.getCount(); i++) {

							if (adapter.getItem(i).equals(bouquetName)) {
								idx = i;
								break;
							}
						}

						// Keeping this equal to the new selection stops the bouquet listener from
						// treating it as a user change and zapping.
						currentBouquetIndex = idx;
						bouquetSpinner.setSelection(idx);
						// A new service adapter is built for the selected bouquet and replaces the
						// old one.
						serviceAdapter = new ServiceSpinnerAdapter(serviceSpinner, mainActivity, mainActivity, SignalFragment.this);
						serviceSpinner.setAdapter(serviceAdapter);

					}
				});

			} else if ("SIGNAL_SERVICE_SELECTED".equals(event.getPropertyName())) {
				// Raised before the programmatic selection and lowered again on the UI thread
				// after it, so matching the spinner to the box does not zap.
				ignoreServiceSelection = true;
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {

						ServiceSpinnerAdapter adapter = serviceAdapter;

						int idx = 0;
						ServiceEntry service = (ServiceEntry) event.getNewValue();
						String serviceName = service.serviceName;

						for (int i = 0; i < adapter.getCount(); i++) {

							if (adapter.getItem(i).equals(serviceName)) {
								idx = i;
								break;
							}
						}

						serviceSpinner.setSelection(idx);
						ignoreServiceSelection = false;

						bouquetSpinner.setEnabled(true);
						serviceSpinner.setEnabled(true);

					}
				});

			} else if ("SPINNER_BQ_AVAILABLE".equals(event.getPropertyName())) {

				mainActivity.runOnUiThread(new Runnable() {
					public void run() {

						// Restores the stored bouquet only if the spinner already has that many
						// entries.
						if (bouquetSpinner.getCount() > currentBouquetIndex) {
							bouquetSpinner.setSelection(currentBouquetIndex);
						}

						bouquetSpinner.setEnabled(true);
						serviceSpinner.setEnabled(true);

					}
				});

			}  else if ("POWER_TASK_FINISHED".equals(event.getPropertyName())) {

				// Restarts polling only when it was stopped, as happens on the standby path below.
				if (refreshTimer == null)
					startAutoRefresh(1000);

			} else if ("SIGNAL_INFO_AVAILABLE".equals(event.getPropertyName())) {

				Progress signalInfo = (Progress) event.getNewValue();

				// Here done means the box reported standby: polling stops and a dialog offers to
				// wake it. Yes queues a PowerTask and restarts polling at 1 s.
				if (signalInfo.done) {

					if (refreshTimer != null) {
						refreshTimer.cancel();
						refreshTimer = null;
					}

					mainActivity.runOnUiThread(new Runnable() {
						public void run() {

							signalChart.setDescription("Standby");

							AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, EpgController.getOrCreateInstance(mainActivity).getDialogTheme());
							builder.setTitle(R.string.start_device);

							builder.setMessage(R.string.standby_signal);

							builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

									// Wakeup
									TaskManager.getInstance(mainActivity).addTask(new PowerTask("Wakeup", 4, 0));
									startAutoRefresh(1000);

								}
							});
							builder.setNegativeButton(R.string.no, null);
							Dialog d = builder.create();
							try {
								d.show();
							} catch (Exception e1) {
								// ignore if the dialog cannot be shown
							}
						}
					});

				} else {
					Progress value = (Progress) event.getNewValue();
					mainActivity.runOnUiThread(new SignalUpdateTask(SignalFragment.this, value));
				}
			}

			// Runs after every event, including names not handled above, so the spinners are
			// always re-enabled.
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {

					bouquetSpinner.setEnabled(true);
					serviceSpinner.setEnabled(true);

				}
			});

		} catch (Exception e) {
			EpgController.log("Exception in propertyChange FragmentSignal", false, false, false);
		}

	}

	/**
	 * Maps currentBouquetIndex back to a bouquet, falling back to the first bouquet, or null when
	 * there are none. For example, index 3 with 2 bouquets gives bouquets.get(0).
	 */
	@Override
	public ServiceBouquet getBouquet() {
		// Liefert die Bouquet ID
		EpgController controller = EpgController.getOrCreateInstance(mainActivity);
		ArrayList<ServiceBouquet> bouquets = (ArrayList<ServiceBouquet>) controller.getBouquets();

		if (bouquets.size() > currentBouquetIndex - 1 && currentBouquetIndex > 0) {
			return bouquets.get(currentBouquetIndex - 1);
		} else if (bouquets.size() > 0) {
			return bouquets.get(0);
		} else {
			return null;
		}
	}

}
