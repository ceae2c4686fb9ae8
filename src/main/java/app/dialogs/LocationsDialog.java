/*
 * Lets the user pick which recording locations are enabled, shown as a checkable folder tree
 * inside an alert dialog. The dialog registers with EpgController as a property listener and
 * starts with a progress bar. The tree is built only when a LOCATIONS_TREE_DATA_AVAILABLE event
 * arrives, and the first such load fixes the baseline used later to detect changes. Pressing OK
 * writes each node's checked state to the database, compares it with that baseline, queues scans
 * for newly enabled paths and deletes movie rows for removed or disabled ones. Other events drive
 * the progress dialog and the result notices of the add and remove actions.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import app.adapters.LocationTree;
import app.core.EpgController;
import app.database.EpgDatabaseHelper;
import app.model2.Folder;
import app.tasks.GenericTask;
import app.tasks.LocationsChangedAction;
import app.tasks.RecordingsTask;
import app.tasks.TaskManager;

import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.treeview.IconTreeItemHolderSelectable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public final class LocationsDialog extends BaseDialogFragment implements PropertyChangeListener {

	/**
	 * Invisible root of the current tree. It is replaced on each rebuild and read through
	 * getValues by the OK and touch handlers.
	 */
	public TreeNode mainNode = null;
	public AndroidTreeView treeView;
	public View dialogView;
	public ProgressDialog progressDialog;
	/**
	 * Every path known at the first tree load. It is filled only while empty, so later reloads do
	 * not move this baseline.
	 */
	public final ArrayList<String> allLocationsExisting = new ArrayList<>();
	/**
	 * Despite the name, this holds the paths that were unchecked when the tree was last built; OK
	 * uses it to tell newly unchecked paths from ones already disabled.
	 */
	public List<String> selectedLocationsOld = new ArrayList<>();
	/**
	 * Supplies rootFolders and allPaths for building and comparing the tree; it is replaced after
	 * each folder add or delete result.
	 */
	public LocationTree treeHelper;
	/**
	 * Node of the last level-0 folder added; it is expanded after each rebuild.
	 */
	public TreeNode selectedNode;

	/**
	 * Registers for controller events as soon as the fragment object exists; onDestroy removes the
	 * listener.
	 */
	public LocationsDialog() {
		EpgController.getOrCreateInstance(this.resolveActivity()).addPropertyListener(this);
	}

	/**
	 * Walks the tree depth first, children before parent, and returns the paths of nodes whose
	 * checked state equals include, so true gives enabled paths and false gives disabled ones. A
	 * node adds its own path only when its view holder is an IconTreeItemHolderSelectable and the
	 * item is not excluded. A null node, or one with a null children list, yields an empty list.
	 * Example: folder A checked with child B unchecked gives [A] for true and [B] for false.
	 */
	public static ArrayList<String> getValues(final TreeNode node, final boolean include) {
		final ArrayList<String> result = new ArrayList<>();
		if (node != null && node.getChildren() != null) {
			for (final TreeNode n : node.getChildren()) {
				result.addAll(getValues(n, include));
			}

			if (node.isSelected() == include) {
				if (node.getViewHolder() != null && node.getViewHolder() instanceof IconTreeItemHolderSelectable) {
					if (!((IconTreeItemHolderSelectable) node.getViewHolder()).treeItem.excluded) {
						result.add(((IconTreeItemHolderSelectable) node.getViewHolder()).treeItem.path);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Adds a node for folder under parentNode, checked when the folder is visible, then recurses
	 * into its children as non-root nodes.
	 */
	public final void addLocationNode(final Folder folder, final TreeNode parentNode, final View textTree, final String defaultPath, final String defaultPathLabel, final boolean root, final int parent_or_child) {
		String name = folder.getName();

		// The default movie directory shows defaultPathLabel, other top-level folders show their
		// full path, and nested folders show only their name.
		if (defaultPath.equals(folder.path)) {
			name = defaultPathLabel;
		} else if (root) {
			name = folder.path;
		}

		// The expanded check runs last, so an expanded level-0 folder gets ic_support_folder
		// rather than ic_folder_sel.
		int iconRes = R.string.ic_folder;
		if (folder.level == 0) {
			iconRes = R.string.ic_folder_sel;
		}
		if (folder.expanded) {
			iconRes = R.string.ic_support_folder;
		}

		final IconTreeItemHolderSelectable.IconTreeItemSelectable treeItem = new IconTreeItemHolderSelectable.IconTreeItemSelectable(iconRes, folder.path, name, folder.expanded);
		final TreeNode sub_node = new TreeNode(treeItem);

		sub_node.setSelected(folder.visible);

		parentNode.addChildren(sub_node);

		// Childs
		for (final Folder f : (ArrayList<Folder>) folder.children) {
			if (!f.equals(null)) {
				addLocationNode(f, sub_node, textTree, defaultPath, defaultPathLabel, false, 0);
			}
		}

		// Set after the children are added, so with several level-0 folders the last one visited
		// wins.
		if (folder.level == 0) {
			selectedNode = sub_node;
		}
	}

	/**
	 * Saves the checked paths as enabled and the unchecked paths as disabled locations in the
	 * database, then returns the checked ones. While mainNode is still null, before the tree has
	 * loaded, both lists are empty.
	 */
	@NonNull
	public final ArrayList<String> applySelection() {

		// Get selected items
		final ArrayList<String> selected = getValues(mainNode, true);
		EpgController.getOrCreateInstance(this.resolveActivity()).database.setLocationsEnabled(getValues(mainNode, true), true);
		EpgController.getOrCreateInstance(this.resolveActivity()).database.setLocationsEnabled(getValues(mainNode, false), false);
		return selected;
	}

	@NonNull
	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState) {

		// Build dialog

		final LayoutInflater li = LayoutInflater.from(this.resolveActivity());
		// Inflated without a parent because the AlertDialog builder attaches it through setView.
		dialogView = li.inflate(R.layout.fragment_dialog_recordingpath, null);

		TextView dialoglayout = dialogView.findViewById(R.id.textViewAddLocation);

        // The current checkboxes are written to the database before the path picker opens.
        // Returning false leaves the touch unconsumed.
        dialoglayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(final View v, final MotionEvent event) {
				applySelection();
				final RecordingPathDialog rp = new RecordingPathDialog();
				rp.activity = LocationsDialog.this.resolveActivity();
				rp.show(LocationsDialog.this.getFragmentManager(), "fragment_recordingpath_additional_dialog");

				return false;
			}
		});

		dialoglayout = dialogView.findViewById(R.id.textViewRemoveLocation);

		// Saves the checkboxes, then asks whether to remove old locations automatically
		// (RemoveOldListener), reset them (ReinitListener) or cancel.
		dialoglayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(final View v, final MotionEvent event) {
				applySelection();

				final AlertDialog.Builder builder = new AlertDialog.Builder(LocationsDialog.this.resolveActivity(), EpgController.getOrCreateInstance(LocationsDialog.this.resolveActivity()).getDialogTheme());
				builder.setTitle(R.string.delete_recording_paths);
				builder.setMessage(R.string.delete_recording_paths_msg);
				builder.setPositiveButton(R.string.delete_recording_paths_auto, new RemoveOldListener(LocationsDialog.this));
				builder.setNeutralButton(R.string.delete_recording_paths_reset, new ReinitListener(LocationsDialog.this));
				builder.setNegativeButton(R.string.cancel, new NoOpClickListener());

				try {
					builder.create().show();
				} catch (final Exception e) {
				}

				return false;
			}
		});

		// Show loading indicator, hide treeview
		final View textTree = dialogView.findViewById(R.id.treecontainer);
		// The tree stays hidden behind the progress bar until propertyChange builds it.
		textTree.setVisibility(View.GONE);
		dialogView.findViewById(R.id.progressBarLoadingTV).setVisibility(View.VISIBLE);

		EpgController.getOrCreateInstance(this.resolveActivity()).addPropertyListener(this);
		// propertyChange builds the tree only while treeHelper is non-null.
		treeHelper = new LocationTree(this.resolveActivity(), true);

		final AlertDialog mDialogLocations = new AlertDialog.Builder(LocationsDialog.this.resolveActivity(), EpgController.getOrCreateInstance(LocationsDialog.this.resolveActivity()).getDialogTheme()).setTitle(R.string.menu_managepaths).setView(dialogView)
				.setCancelable(true).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int id) {

				// The checked state is saved first, before the comparison and the reload below.
				final ArrayList<String> selectedLocations = applySelection();

				// Check for new locations
				final ArrayList<String> addLocations = new ArrayList<>();
				final ArrayList<String> allLocationOld = allLocationsExisting;
				final List<String> selectedLocationOld = selectedLocationsOld;

				// A checked path counts as added when it was not in the first-load baseline or was
				// unchecked when the tree was built. Example: with baseline [A, B] and B unchecked
				// at load, checking both adds only B; a newly listed C that is checked is added
				// too.
				for (String l : selectedLocations) {
					if (!allLocationOld.contains(l) || selectedLocationOld.contains(l)) {
						addLocations.add(l);
					}
				}

				// Check for deleted locations
				final ArrayList<String> locationsRemove = getValues(mainNode, false);
				final ArrayList<String> removedLocations = new ArrayList<>();

				// Baseline paths that the current helper no longer lists count as removed.
				for (String l : allLocationsExisting) {
					if (!treeHelper.allPaths.contains(l)) {
						removedLocations.add(l);
						EpgController.log("Deleted location: " + l, false, false, false);
					}
				}

				// Unchecked paths that were checked at load count as disabled, and paths already
				// unchecked are left alone. Removed and disabled paths both have their movie rows
				// deleted below.
				for (String l : locationsRemove) {
					if (!selectedLocationsOld.contains(l)) {
						removedLocations.add(l);
						EpgController.log("Disabled location: " + l, false, false, false);
					}
				}

				EpgController.getOrCreateInstance(LocationsDialog.this.resolveActivity()).reloadLocations(true);

				if (addLocations.size() > 0) {

					EpgController.log("New locations: " + addLocations.size(), false, false, false);

					// Scan new locations
					if (!EpgController.getOrCreateInstance(LocationsDialog.this.resolveActivity()).isLegacyBuild) {
						EpgController.getOrCreateInstance(LocationsDialog.this.resolveActivity()).runTask(null, "SHOW_MOVIE_PROGRESS_DIALOG");
						for (String p : addLocations) {
							final RecordingsTask recordingUpdate = new RecordingsTask(5, "Movie Update " + p, p, false);
							TaskManager.getInstance(getActivity()).addTask(recordingUpdate);
						}
					}
					TaskManager.getInstance(getActivity()).addTask(new LocationsChangedAction());

					EpgController.getOrCreateInstance(LocationsDialog.this.resolveActivity()).runTask(null, "LOCATIONS_ADDED");

				}

				// Remove deleted locations
				if (removedLocations.size() > 0) {
					EpgController.log("Deleted locations: " + removedLocations.size(), false, false, false);

					final EpgDatabaseHelper dbh = EpgController.getOrCreateInstance(LocationsDialog.this.resolveActivity()).database;

					// Deletes the movie rows of every removed path in one non-exclusive
					// transaction. A failed delete is logged and the loop continues, and the
					// transaction is still marked successful.
					dbh.database.beginTransactionNonExclusive();
					for (String l : removedLocations) {
						final String whereClause = "location = ?";
						try {
							dbh.database.delete("movies", whereClause, new String[] { l });
						} catch (final Exception e) {
							EpgController.log(e.getMessage(), false, false, false);
						}
					}
					dbh.database.setTransactionSuccessful();
					dbh.database.endTransaction();

					EpgController.getOrCreateInstance(LocationsDialog.this.resolveActivity()).reloadLocations(true);
					EpgController.getOrCreateInstance(LocationsDialog.this.resolveActivity()).runTask(null, "LOCATIONS_ADDED");

				}

                // Queued on every OK, whether or not anything changed.
                TaskManager.getInstance(getActivity()).addTask(new GenericTask("Duplication locations", 5));

			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int id) {
				// Cancel still sends LOCATIONS_ADDED before closing, and it does not save the
				// checkboxes.
				EpgController.getOrCreateInstance(LocationsDialog.this.resolveActivity()).runTask(null, "LOCATIONS_ADDED");
				dialog.cancel();
			}
		}).create();

		// While an autotimer is pending, the add and remove controls and their separators are
		// hidden, leaving only the tree.
		if (EpgController.getOrCreateInstance(this.resolveActivity()).autotimerPending) {
			dialogView.findViewById(R.id.lineSeparator1).setVisibility(View.GONE);
			dialogView.findViewById(R.id.lineSeparator2).setVisibility(View.GONE);
			dialogView.findViewById(R.id.linearLayoutAddDirectories).setVisibility(View.GONE);
			dialogView.findViewById(R.id.linearLayoutRemoveDirectories).setVisibility(View.GONE);
		}

		return mDialogLocations;
	}

	@Override
	public final void onDestroy() {
		// Unregisters so the controller stops delivering events to this destroyed fragment.
		EpgController.getOrCreateInstance(this.resolveActivity()).removePropertyChangeListener(this);
		super.onDestroy();

	}

	@Override
	public final void propertyChange(final PropertyChangeEvent evt) {
		// Every view change for a tree rebuild is posted to the UI thread with runOnUiThread.
		if ("LOCATIONS_TREE_DATA_AVAILABLE".equals(evt.getPropertyName())) {

			if (treeHelper != null) {
				this.resolveActivity().runOnUiThread(new Runnable() {
					@Override
					public final void run() {

						if (allLocationsExisting.size() == 0) {
							allLocationsExisting.addAll(treeHelper.allPaths);
						}

						// On a reload, the old tree and its views are removed before a fresh root
						// is built, so the container holds a single tree.
						if (treeView != null) {
							treeView.removeNode(mainNode);
							((RelativeLayout) dialogView.findViewById(R.id.treecontainer)).removeAllViews();
						}

						final View textTree = dialogView.findViewById(R.id.treecontainer);
						mainNode = TreeNode.root();
						final String defaultPath = EpgController.getOrCreateInstance(LocationsDialog.this.resolveActivity()).getMovieDir(true);
						final String defaultPathLabel = LocationsDialog.this.resolveActivity().getString(R.string.location_default);

						if (treeHelper != null && treeHelper.rootFolders != null) {

							for (Folder rootNode : treeHelper.rootFolders) {
								addLocationNode(rootNode, mainNode, textTree, defaultPath, defaultPathLabel, true, 0);
							}

						}
						treeView = new AndroidTreeView(LocationsDialog.this.getActivity(), mainNode);

						treeView.setDefaultAnimation(false);
						treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
						treeView.setDefaultViewHolder(IconTreeItemHolderSelectable.class);
						treeView.setUseAutoToggle(true);
						// Selection mode gives nodes the checked state that getValues reads
						// through isSelected.
						treeView.setSelectionModeEnabled(true);

						((RelativeLayout) dialogView.findViewById(R.id.treecontainer)).addView(treeView.getView());

						if (selectedNode != null) {
							treeHelper.setNodeExpanded(treeView, selectedNode, true);
						}

						// Show tree, hide loading indicator
						dialogView.findViewById(R.id.treecontainer).setVisibility(View.VISIBLE);
						dialogView.findViewById(R.id.progressBarLoadingTV).setVisibility(View.GONE);

						// Snapshot of the unchecked paths right after each build; OK compares
						// against it.
						selectedLocationsOld = getValues(mainNode, false);

						if (selectedNode != null) {
							treeHelper.expandNode(treeView, selectedNode);
						}

					}
				});

			}
		} else if ("LOCATIONS_DATA_SEARCH_STARTED".equals(evt.getPropertyName())) {

			this.resolveActivity().runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is kept so that a later finish event can dismiss it.
					progressDialog = EpgController.getOrCreateInstance(LocationsDialog.this.resolveActivity()).showProgressDialog(LocationsDialog.this.resolveActivity(), R.string.adding_directories);
				}
			});

		} else if ("LOCATIONS_FOLDER_FINISHED".equals(evt.getPropertyName()) || "LOCATIONS_FOLDER_DELETE_FINISHED".equals(evt.getPropertyName())) {

			// Both finish events close any open progress dialog. A failed dismiss is ignored, and
			// the reference is cleared either way.
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (final Exception e) {
				}
				progressDialog = null;
			}

			// A non-null value must be an Integer count of affected folders, and it picks the
			// message: 1 gives the singular text, 0 the up-to-date text, and any other count, such
			// as 3, is formatted into the plural text.
			if (evt.getNewValue() != null) {
				final Integer foundDirs = (Integer) evt.getNewValue();

				// A new helper is created after each change; the next
				// LOCATIONS_TREE_DATA_AVAILABLE rebuild reads from it.
				treeHelper = new LocationTree(this.resolveActivity(), true);

				final AlertDialog.Builder builder = new AlertDialog.Builder(LocationsDialog.this.resolveActivity(),
						EpgController.getOrCreateInstance(this.resolveActivity()).getDialogTheme());

				// Both branches use the added_dir title; only the messages differ.
				if ("LOCATIONS_FOLDER_DELETE_FINISHED".equals(evt.getPropertyName())) {
					builder.setTitle(R.string.added_dir);
					if (foundDirs == 1) {
						builder.setMessage(R.string.new_location_deleted);
					} else if (foundDirs == 0) {
						builder.setMessage(R.string.dirs_uptodate);
					} else {
						builder.setMessage(MessageFormat.format(LocationsDialog.this.resolveActivity().getString(R.string.new_locations_deleted), foundDirs));
					}
				} else {
					builder.setTitle(R.string.added_dir);
					if (foundDirs == 1) {
						builder.setMessage(R.string.new_location_added);
					} else if (foundDirs == 0) {
						builder.setMessage(R.string.dirs_uptodate);
					} else {
						builder.setMessage(MessageFormat.format(LocationsDialog.this.resolveActivity().getString(R.string.new_locations_added), foundDirs));
					}
				}

				builder.setNeutralButton(R.string.ok, new NoticeDismissListener());

				try {
					// The notice is built here but created and shown on the UI thread by
					// LocationResultRunnable.
					this.resolveActivity().runOnUiThread(new LocationResultRunnable(builder));
				} catch (final Exception e) {
					EpgController.logException("Exception", e);
				}
			} else {
				// When the value is null and RecordingPathDialog.lastPath is remembered, that path
				// is added as a filter, locations are reloaded, and 1 is passed to runTask under
				// LOCATIONS_FOLDER_FINISHED, the name handled here. The FTP recommendation notice
				// is shown in every null case.
				if (RecordingPathDialog.lastPath != null) {
					EpgController.getOrCreateInstance(this.resolveActivity()).addFilter(RecordingPathDialog.lastPath);
					EpgController.getOrCreateInstance(this.resolveActivity()).reloadLocations(false);
					EpgController.getOrCreateInstance(this.resolveActivity()).runTask(1, "LOCATIONS_FOLDER_FINISHED");
				}

				final AlertDialog.Builder builder = new AlertDialog.Builder(LocationsDialog.this.resolveActivity(),
						EpgController.getOrCreateInstance(this.resolveActivity()).getDialogTheme());
				builder.setTitle(R.string.ftp_recommended);
				builder.setMessage(getResources().getText(R.string.folder_ftp_disabled));
				builder.setNeutralButton(R.string.ok, new DismissClickListener());

				try {
					this.resolveActivity().runOnUiThread(new FtpWarningRunnable(builder));
				} catch (final Exception e) {
					EpgController.logException("Exception", e);
				}
			}

		}
	}
}
