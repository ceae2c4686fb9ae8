/*
 * Shows recorded movies in a ViewPager whose page 0 is the trash, page 1 all movies, page 2 the
 * default location, and each later page a recording location folder, where the page index is the
 * folder level plus 2. The folder icon or the last breadcrumb opens a tree of locations built from
 * LocationTree folders, and clicking a folder node jumps to its page and hides the tree. Page
 * changes post a MovieCountUpdater that rewrites the size, count and breadcrumb captions. The
 * fragment listens to EpgController property events from onCreateView until onDestroyView. The
 * static selectedPage, sortOrder and pending fields outlive any one fragment instance.
 */
package app.model;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.ContentFragment;
import app.adapters.LocationTree;
import app.autotimer.AutoTimerEditFragment2;
import app.core.EpgController;
import app.dialogs.RecordingPathDialog;
import app.model2.EpgEvent;
import app.model2.Folder;
import app.prefs.PreferencesManager;
import app.timer.TimerEditFragment;

import com.github.johnkil.print.PrintConfig;
import com.github.johnkil.print.PrintView;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.treeview.IconTreeItemHolder;
import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MovieFragment extends ContentFragment implements PropertyChangeListener {

    /**
     * Inflated in onCreateView; the view lookups in this file and in MovieCountUpdater all go
     * through it.
     */
    public View rootView = null;
    /**
     * Singular and plural file labels, passed to the adapter's count-label methods.
     */
    public String fileLabel, filesLabel;
    /**
     * Static so the chosen sort survives re-creation; -1 means it has not yet been read from the
     * movie_sort preference.
     */
    public static int sortOrder = -1;
    public ViewPager viewPager;
    /**
     * Static pager index, starting on page 2, the default location; the click handlers write it
     * before calling setCurrentItem.
     */
    public static int selectedPage = 2;
    /**
     * Last refresh time in milliseconds per page index. It belongs to the instance, so a new
     * fragment starts with an empty map.
     */
    public final HashMap<Integer, Long> refreshTimes = new HashMap<>();
    public LocationTree treeBuilder;
    public AndroidTreeView treeView;
    /**
     * rootNode is the invisible root of the displayed tree; selectedNode is the node of the
     * current folder level, set by addTreeNodes.
     */
    public TreeNode rootNode, selectedNode;
    /**
     * True while the tree overlay is visible; showTree and hideTree check it so that each acts
     * only on a change of state.
     */
    public boolean treeShown = false;
    public MoviePagerAdapter adapter = null;

    /**
     * Static flags consumed once in onViewCreated to reopen the detail view for pendingRequest.
     */
    public static boolean pendingRefresh = false;
    public static EpgEvent pendingRequest = null;

    // Set up tree click listener
    public final TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {
            // Each node's value is an IconTreeItem holding a back reference to its TreeNode, set
            // in addTreeNodes.
            IconTreeItemHolder.IconTreeItem i = (IconTreeItemHolder.IconTreeItem) value;
            // Clicks are ignored unless the tree is shown.
            if (treeShown) {
                // Group nodes expand or collapse, folder nodes open their page
                if (i.isGroup) {
                    if (i.node.isExpanded()) {
                        treeView.collapseNode(i.node);
                    } else {
                        LocationTree.expandNode(treeView, i.node, false);
                    }
                } else {
                    // Switch to folder page
                    if (viewPager.getCurrentItem() != i.level + 2) {
                        // Set other page as selected page
                        selectedPage = i.level + 2;
                        viewPager.setCurrentItem(selectedPage);
                        // Explicit switches pass false to selectPage, while the swipe listener
                        // passes true.
                        adapter.selectPage(selectedPage, false);
                    }

                    // A folder click closes the tree even when its page is already current.
                    hideTree();
                }
            }
        }
    };

    // Consume long clicks in the tree
    public final ConsumingNodeLongClickListener nodeLongClickListener = new ConsumingNodeLongClickListener();

    /**
     * Static so click listeners can pass the fragment in. It rebuilds the tree each time it opens
     * and does nothing while the tree is already shown.
     */
    public static void showTree(MovieFragment movieFragment) {
        if (!movieFragment.treeShown) {
            // Get current folder
            Folder f = null;

            // Pages 0 and 1 have no folder, so maxLevel stays 0 and the level-0 folder is treated
            // as current.
            if (selectedPage != 0 && selectedPage != 1) {
                f = LocationTree.findFolderByPath(movieFragment.treeBuilder.getPath(selectedPage - 2), movieFragment.treeBuilder.folders);
            }

            // For page 5, path index 3 is looked up, and the found folder's level becomes
            // maxLevel, the level that addTreeNodes marks and orders first.
            int maxLevel = 0;
            if (f != null) {
                maxLevel = f.level;
            }

            if (movieFragment.treeBuilder.folders != null) {
                // The earlier tree is detached and the container emptied, so reopening the tree
                // does not stack views.
                if (movieFragment.treeView != null) {
                    // Remove previous tree
                    if (movieFragment.rootNode != null)
                        movieFragment.treeView.removeNode(movieFragment.rootNode);

                    RelativeLayout container = (RelativeLayout) movieFragment.rootView.findViewById(R.id.treecontainer);
                    container.removeAllViews();
                }

                movieFragment.rootView.findViewById(R.id.treecontainer);

                movieFragment.rootNode = TreeNode.root();

                // The movie directory identifies the folder that gets the default label instead of
                // its path.
                String movieDir = EpgController.getOrCreateInstance(movieFragment.mainActivity).getMovieDir(true);
                String defaultLabel = movieFragment.mainActivity.getString(R.string.location_default);

                // Add tree nodes
                for (Folder folder : movieFragment.treeBuilder.folders) {
                    // Top-level folders get showPath true and are labelled with their full path;
                    // the recursive calls pass false.
                    movieFragment.addTreeNodes(folder, movieFragment.rootNode, movieDir, defaultLabel, true, maxLevel);
                }

                movieFragment.treeView = new AndroidTreeView(movieFragment.getActivity(), movieFragment.rootNode);
                movieFragment.treeView.setDefaultAnimation(false);
                movieFragment.treeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
                movieFragment.treeView.setDefaultViewHolder(IconTreeItemHolder.class);
                movieFragment.treeView.setDefaultNodeClickListener(movieFragment.nodeClickListener);
                movieFragment.treeView.setDefaultNodeLongClickListener(movieFragment.nodeLongClickListener);
                // Auto toggle is off, so nodes expand and collapse only in nodeClickListener and
                // in the TREE_ARROW_CLICK handler.
                movieFragment.treeView.setUseAutoToggle(false);

                View treeViewContainer = movieFragment.treeView.getView();
                ((RelativeLayout) movieFragment.rootView.findViewById(R.id.treecontainer)).addView(treeViewContainer);
            } else {
                // Without folder data no tree is built and the overlay stays hidden.
                movieFragment.rootNode = null;
            }

            if (movieFragment.rootNode != null) {
                // Expand current node
                if (movieFragment.selectedNode != null) {
                    // Opens the branch down to the current folder before the height is measured,
                    // so its rows are counted.
                    LocationTree.expandToNode(movieFragment.treeView, movieFragment.selectedNode);
                }

                // treeShown must be true before adjustTreeHeight is called, because that method
                // does nothing otherwise.
                movieFragment.treeShown = true;
                movieFragment.adjustTreeHeight();
                movieFragment.rootView.findViewById(R.id.topcontainer).setVisibility(View.GONE);
                movieFragment.rootView.findViewById(R.id.treenavigation).setVisibility(View.VISIBLE);
                movieFragment.rootView.findViewById(R.id.treecontainer).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Depth-first search that is true when the folder or any descendant has the given level. For
     * example, a level-0 root with a level-2 grandchild gives true for 2 and false for 5.
     */
    public static boolean containsFolder(Folder folder, int level) {
        for (Folder f : (ArrayList<Folder>) folder.children) {
            if (f.level == level) {
                return true;
            }

            if (containsFolder(f, level)) {
                return true;
            }
        }

        return folder.level == level;
    }

    @Override
    public void onPageSelected2(int order) {
        // The order is stored statically even when the current list needs no re-sort.
        sortOrder = order;
        MoviePagerAdapter pages = this.adapter;
        // Only a MovieRecyclerViewAdapter whose static sortOrder differs is re-sorted; after that,
        // updateAdapters(false) is called on the pager.
        if (pages.getCurrentAdapter() != null && pages.getCurrentAdapter() instanceof MovieRecyclerViewAdapter && MovieRecyclerViewAdapter.sortOrder != order) {
            pages.getCurrentAdapter().onPageChanged(order);
            pages.updateAdapters(false);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Resumes at most one pending screen, checked in this order: a pending detail request,
        // then a checked timer conflict, then a locked auto timer editor. Each flag is cleared
        // before the screen is reopened, so this happens only once.
        if (pendingRefresh) {
            pendingRefresh = false;

            if (pendingRequest != null) {
                showDetailEpgView(mainActivity, pendingRequest, null, null, false, false);
            }
        } else {
            if (TimerEditFragment.timerConflictChecked) {
                TimerEditFragment.timerConflictChecked = false;

                showTimerEditor(mainActivity, TimerEditFragment.isNewTimer, TimerEditFragment.currentTimer);
            } else {
                if (AutoTimerEditFragment2.isLocked) {
                    AutoTimerEditFragment2.isLocked = false;

                    showAutoTimerEditor(mainActivity, AutoTimerEditFragment2.currentTimer, AutoTimerEditFragment2.isReadOnly, false);
                }
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A new view always starts with the tree marked hidden.
        treeShown = false;
        rootView = inflater.inflate(R.layout.fragment_movie, container, false);

        filesLabel = mainActivity.getString(R.string.files);
        fileLabel = mainActivity.getString(R.string.file);

        try {
            // Sets the icon font for PrintView icons; a failure is logged and the view is still
            // built.
            PrintConfig.initDefault(mainActivity.getAssets(), "fonts/material-icon-font.ttf");
        } catch (Exception e) {
            EpgController.logException("Exception", e);
        }

        setPageIndicator((CustomTitlePageIndicator) rootView.findViewById(R.id.titles_movie));

        // Read only while the field is still -1. "3" is the preference default, and 3 is also used
        // when parsing fails.
        if (sortOrder == -1) {
            try {
                sortOrder = Integer.parseInt(PreferencesManager.init(mainActivity).getString2("movie_sort", "3"));
            } catch (Exception e) {
                sortOrder = 3;
            }
        }

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_movie);
        // The saved page is selected on the new adapter, then the pager is attached and moved to
        // that page.
        adapter = new MoviePagerAdapter(mainActivity, this);
        adapter.selectPage(selectedPage, false);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(selectedPage);

        this.pageIndicator.setViewPager(viewPager);

        // Set folder icon click action
        PrintView tv = (PrintView) rootView.findViewById(R.id.icon_folder);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTree(MovieFragment.this);
            }
        });

        // Swipes and indicator taps arrive here: the page is stored, a caption refresh is posted,
        // and the adapter is told with true.
        this.pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                selectedPage = arg0;
                mainActivity.runOnUiThread(new MovieCountUpdater(MovieFragment.this));
                adapter.selectPage(arg0, true);
            }
        });

        rootView.findViewById(R.id.icon_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide tree
                hideTree();
            }
        });

        // Set view click action
        rootView.findViewById(R.id.icon_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show all movies
                selectedPage = 1;
                viewPager.setCurrentItem(selectedPage);
                adapter.selectPage(selectedPage, false);
                hideTree();
            }
        });

        // The label repeats the icon's action.
        rootView.findViewById(R.id.textview_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show all movies
                selectedPage = 1;
                viewPager.setCurrentItem(selectedPage);
                adapter.selectPage(selectedPage, false);
                hideTree();
            }
        });

        rootView.findViewById(R.id.icon_trash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show trash
                selectedPage = 0;
                viewPager.setCurrentItem(selectedPage);
                adapter.selectPage(selectedPage, false);
                hideTree();
            }
        });

        // The label repeats the icon's action.
        rootView.findViewById(R.id.textview_trash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show trash
                selectedPage = 0;
                viewPager.setCurrentItem(selectedPage);
                adapter.selectPage(selectedPage, false);
                hideTree();
            }
        });

        // The manage icon and its label both close the tree and open the recording path dialog,
        // handing it the activity.
        rootView.findViewById(R.id.icon_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide tree
                hideTree();

                RecordingPathDialog dialogFragment = new RecordingPathDialog();
                dialogFragment.activity = mainActivity;

                // Show dialog
                try {
                    dialogFragment.show(getFragmentManager(), "fragment_recordingpath_dialog");
                } catch (Exception e) {
                }
            }
        });

        rootView.findViewById(R.id.textview_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide tree
                hideTree();

                RecordingPathDialog dialogFragment = new RecordingPathDialog();
                dialogFragment.activity = mainActivity;

                // Show dialog
                try {
                    dialogFragment.show(getFragmentManager(), "fragment_recordingpath_dialog");
                } catch (Exception e) {
                }
            }
        });

        // Show help
        EpgController.getOrCreateInstance(mainActivity).showHelpOnce(3, mainActivity, R.string.help_movie_locations);

        // Build locations tree
        treeBuilder = new LocationTree(mainActivity, false);

        // Registered here and removed in onDestroyView, so events stop reaching the fragment with
        // its view.
        EpgController.getOrCreateInstance(mainActivity).addPropertyListener(this);

        // Initialize caption
        mainActivity.runOnUiThread(new MovieCountUpdater(this));

        // Auto-refresh only runs when the movie_update preference is on. Page 1, all movies, never
        // triggers it here.
        if (PreferencesManager.init(mainActivity).getBoolean2("movie_update", false)) {
            // Decide if we should refresh list
            boolean refresh = false;
            long now = System.currentTimeMillis();

            if (selectedPage != 1) {
                if (this.refreshTimes.containsKey(selectedPage)) {
                    // The page is refreshed when this instance has never refreshed it or did so
                    // more than five minutes (300000 ms) ago. The time is stored at once, so
                    // another onCreateView within five minutes skips the refresh.
                    if (now - this.refreshTimes.get(selectedPage) > 1000 * 60 * 5) {
                        this.refreshTimes.put(selectedPage, now);
                        EpgController.log("REFRESH NEEDED", false, false, false);
                        refresh = true;
                    }
                } else {
                    this.refreshTimes.put(selectedPage, now);
                    EpgController.log("REFRESH NEEDED", false, false, false);
                    refresh = true;
                }
            }

            if (refresh)
                adapter.updateMovies(true);
        }

        return rootView;
    }

    /**
     * Counts the rows a tree shows: every node in the list plus, recursively, the children of each
     * expanded node. Two roots, the first expanded with three collapsed children, give 2 + 3 = 5.
     */
    public static int countExpandedNodes(List<TreeNode> nodes) {
        int expanded = nodes.size();

        for (TreeNode node : nodes) {
            if (node.isExpanded()) {
                expanded += countExpandedNodes(node.getChildren());
            }
        }

        return expanded;
    }

    /**
     * Adds one folder node under parent, then its subtree. The child whose subtree holds maxLevel
     * is added first, followed by the other children in list order.
     */
    public void addTreeNodes(Folder folder, TreeNode parent, String movieDir, String defaultFolderLabel, boolean showPath, int maxLevel) {
        int icon = R.string.ic_folder;

        String label = folder.getName();

        // The configured movie directory gets the default label at any depth. Other folders show
        // their full path only at top level and their name below that.
        if (movieDir.equals(folder.path)) {
            label = defaultFolderLabel;
        } else {
            if (showPath) {
                // Set full path as label
                label = folder.path;
            }
        }

        // Last child that contains the selected folder; it is added first
        Folder expanded = null;

        // When several children hold maxLevel, the last one is kept.
        for (Folder folderToCheck : (ArrayList<Folder>) folder.children) {
            if (MovieFragment.containsFolder(folderToCheck, maxLevel)) {
                expanded = folderToCheck;
            }
        }

        // The selected icon marks the folder at maxLevel.
        if (folder.level == maxLevel) {
            icon = R.string.ic_folder_sel;
        }

        // folder.expanded overrides the selected-folder icon.
        if (folder.expanded) {
            icon = R.string.ic_support_folder;
        }

        IconTreeItemHolder.IconTreeItem i = new IconTreeItemHolder.IconTreeItem(icon, label, folder.level, folder.expanded);

        TreeNode newParent = new TreeNode(i);
        // The back reference lets the click handlers collapse or expand the node from its item.
        i.node = newParent;
        parent.addChildren(newParent);

        if (expanded != null) {
            addTreeNodes(expanded, newParent, movieDir, defaultFolderLabel, false, maxLevel);
        }

        for (Folder subFolder : (ArrayList<Folder>) folder.children) {
            // Skips the child that was already added first.
            if (!subFolder.equals(expanded)) {
                addTreeNodes(subFolder, newParent, movieDir, defaultFolderLabel, false, maxLevel);
            }
        }

        // Set after the subtree is built, so the matching folder's node becomes the selectedNode
        // that showTree expands to.
        if (folder.level == maxLevel) {
            this.selectedNode = newParent;
        }
    }

    /**
     * Rebuilds the breadcrumb row from names joined by '>', with an arrow divider before each
     * crumb after the first. path is the current folder's path, used to walk up the folder tree
     * when an earlier crumb is tapped.
     */
    public void updateBreadcrumbs(String names, final String path) {
        String[] location = names.split(">");
        final LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.folderContainer);
        int i = 0;
        final int max = location.length;

        // Clear bread crumbs
        ll.removeAllViews();

        for (final String name : location) {
            if (i > 0) {
                int padding = EpgController.dpToPx(4);

                // Add divider
                PrintView tv = new PrintView(mainActivity);
                tv.setPadding(padding, 4, padding, 0);
                tv.setIconFont("fonts/material-icon-font.ttf");
                tv.setIconTextRes(R.string.ic_arrow_right);
                tv.setIconColor(getResources().getColor(android.R.color.white));
                tv.setIconSizeDp(20);
                ll.addView(tv);
            }

            TextView tv = new TextView(mainActivity);
            tv.setText(name);
            tv.setTextColor(getResources().getColor(android.R.color.white));
            tv.setMaxLines(1);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

            // The last crumb is the current location: it is bold only when there are several
            // crumbs, and tapping it opens the tree.
            if (i == (max - 1)) {
                if (max > 1) {
                    tv.setTypeface(null, Typeface.BOLD);
                }

                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTree(MovieFragment.this);
                    }
                });
            } else {
                // Copies the index for the listener, since i keeps changing.
                final int temp = i;

                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first findParent moves up one level and the loop moves up max - temp
                        // - 2 more, so the walk is max - temp - 1 steps in all. With four crumbs,
                        // tapping index 1 climbs twice, from crumb 3 to crumb 1.
                        Folder f = LocationTree.findParent(path, null, treeBuilder.folders);

                        // Switch to selected folder
                        for (int cur = max - temp - 2; cur > 0; cur--) {
                            if (f != null) {
                                f = LocationTree.findParent(f.path, null, treeBuilder.folders);
                            }
                        }

                        // A folder reached this way opens its page; if the walk ran out of
                        // parents, the tree is shown instead.
                        if (f != null) {
                            selectedPage = f.level + 2;
                            viewPager.setCurrentItem(selectedPage);
                            adapter.selectPage(selectedPage, false);
                        } else {
                            showTree(MovieFragment.this);
                        }
                    }
                });
            }

            ll.addView(tv);
            i++;
        }

        HorizontalScrollView scroll = (HorizontalScrollView) rootView.findViewById(R.id.horizontalScrollViewButtons);
        // Posted so the scroll runs after the new crumbs are laid out, which keeps the last one
        // visible.
        scroll.post(new ScrollToEndRunnable(scroll));
    }

    /**
     * Restores the header. The container drops back to 40 dp, one row, and adjustTreeHeight
     * recalculates it the next time the tree opens.
     */
    public void hideTree() {
        if (treeShown) {
            // Adapt tree height
            treeShown = false;
            rootView.findViewById(R.id.treecontainer).getLayoutParams().height = EpgController.dpToPx(40);
            rootView.findViewById(R.id.topcontainer).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.treenavigation).setVisibility(View.GONE);
            rootView.findViewById(R.id.treecontainer).setVisibility(View.GONE);
        }
    }

    public void adjustTreeHeight() {
        if (treeShown) {
            // Calculate tree height
            double screenHeight = EpgController.getOrCreateInstance(mainActivity).getScreenHeight();
            // The cap is two thirds of the screen height, raised to 100 when it comes out lower.
            int height = (int) (screenHeight / 1.5);
            int maxHeight = height;

            if (height < 100) {
                maxHeight = 100;
            }

            int showNodes = countExpandedNodes(this.rootNode.getChildren());
            // Each row is 40 dp, and the tree takes as many rows as are visible, up to the cap.
            height = showNodes * EpgController.dpToPx(40);

            // Above the cap, the height is cut down to whole rows. A 1920 px screen gives a 1280
            // px cap; with 120 px rows, 12 rows (1440 px) become 10 rows, 1200 px.
            if (height >= maxHeight) {
                // Use maxHeight
                height = ((maxHeight / EpgController.dpToPx(40))) * EpgController.dpToPx(40);
            }

            rootView.findViewById(R.id.treecontainer).getLayoutParams().height = height;
        }
    }

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.movies);
    }

    @Override
    public View getContentView() {
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        EpgController.getOrCreateInstance(mainActivity).runTask(null, "CLOSE_BOTTOM_CHIP");
    }

    @Override
    public void onDestroyView() {
        EpgController.getOrCreateInstance(mainActivity).removePropertyChangeListener(this);

        super.onDestroyView();
    }

    @Override
    public void reload() {
        // Reload refreshes the movie lists with true, the same call as the timed refresh.
        adapter.updateMovies(true);
    }

    @Override
    public void onActionDone() {
        adapter.notifyActionDone();
    }

    @Override
    public EpgEvent getCurrentEvent() {
        return adapter.getCurrentEvent();
    }

    @Override
    public List<EpgEvent> getEvents() {
        return adapter.getEvents();
    }

    @Override
    public int getPageType() {
        // The page type reported is the current sort order.
        return MovieFragment.sortOrder;
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        // Count changes repost a MovieCountUpdater.
        if ("MOVIES_COUNT_REFRESHED".equals(pce.getPropertyName())) {
            mainActivity.runOnUiThread(new MovieCountUpdater(this));
        } else if ("LOCATIONS_TREE_DATA_AVAILABLE".equals(pce.getPropertyName())) {
        } else if ("TREE_ARROW_CLICK".equals(pce.getPropertyName())) {
            // Arrow taps toggle the node, then resize the container to the new row count on the UI
            // thread.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IconTreeItemHolder.IconTreeItem i = (IconTreeItemHolder.IconTreeItem) pce.getNewValue();

                    if (i.node.isExpanded()) {
                        treeView.collapseNode(i.node);
                    } else {
                        treeView.expandNode(i.node);
                    }

                    adjustTreeHeight();
                }
            });
        } else if ("LOCATIONS_ADDED".equals(pce.getPropertyName())) {
            // New locations replace the tree builder at once; the locations and the adapter are
            // reloaded on the UI thread.
            treeBuilder = new LocationTree(mainActivity, false);

            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EpgController.getOrCreateInstance(mainActivity).reloadLocations(false);
                        adapter.reload(false, true);
                    }
                });
            }
        } else if ("LOCATIONS_CHANGED".equals(pce.getPropertyName())) {
            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Changed locations close the tree and rebuild the tree builder, the pager
                        // adapter and the indicator binding. The saved page is then reselected,
                        // and the captions and indicator are refreshed.
                        EpgController.getOrCreateInstance(mainActivity).reloadLocations(false);

                        hideTree();

                        int currentPage = MoviePagerAdapter.currentPage;

                        adapter.reload(false, true);
                        treeBuilder = new LocationTree(mainActivity, false);
                        adapter = new MoviePagerAdapter(mainActivity, MovieFragment.this);
                        adapter.selectPage(selectedPage, false);
                        viewPager.setAdapter(adapter);
                        viewPager.setCurrentItem(selectedPage);
                        pageIndicator.setViewPager(viewPager);

                        // Need to update page control
                        mainActivity.runOnUiThread(new MovieCountUpdater(MovieFragment.this));

                        refreshPageIndicator();
                    }
                });
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Both restore and start clear ignoreLayout on the page indicator, when there is one.
        if (pageIndicator != null) {
            pageIndicator.ignoreLayout = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (pageIndicator != null) {
            pageIndicator.ignoreLayout = false;
        }
    }

}
