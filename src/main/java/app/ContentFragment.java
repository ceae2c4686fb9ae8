/*
 * Provides the shared base for the app's list screens: subclasses supply the title, content view,
 * current event and event list, and the base turns the current event or service into actions such
 * as streaming, zapping, detail, timer, single-channel and auto-timer screens, and external
 * lookups. Most navigation methods follow one pattern: call onActionDone, push the fragment being
 * left onto MainActivity.fragmentStack, make the new fragment MainActivity.currentFragment and
 * replace a container in a back-stacked transaction. Those given a clicked view first store its
 * scroll position in the static positions map. The active bouquet and service are cached per
 * fragment but persisted in preferences. Swipe-to-refresh is only enabled while the page holder's
 * own scroll view sits at its top.
 */
package app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.dialogs.TranscodingDialog;
import app.core.DreamEpgConnection;
import app.core.EpgController;
import app.decor.BaseAdapterCallback;
import app.decor.EventAdapterBase;
import app.decor.Listener;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.zenrotec.dreamepg.MainActivity;
import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.ui.CustomTitlePageIndicator;
import de.zenrotec.dreamepg.ui.StatefulLayoutManager;

import app.autotimer.AutoTimerEditFragment2;
import app.autotimer.SearchCriteria;
import app.detail.EventDetailFragment;
import app.epg.list.EpgSingleFragment;
import app.epg.list.EpgSinglePagerAdapter;
import epg.magazine.EpgMagazineFragment;
import app.alvitra.AlviTraFragment;
import epg.timeline.TimelineFragment;
import app.list.BouquetDetailFragment;
import app.model2.EpgEvent;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.prefs.PreferencesManager;
import app.search.SearchRequestDetailFragment;
import app.tasks.StreamTask;
import app.tasks.TaskManager;
import app.tasks.ZapTask;
import app.timer.AutoTimer;
import app.timer.TimerEditFragment;
import app.timer.TimerEditFragment2;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses implement reload, getTitle, getContentView, getCurrentEvent, getEvents and
 * onActionDone. Many actions below call onActionDone last, even when there was no current event to
 * act on.
 */
public abstract class ContentFragment extends Fragment {
    // Saved first visible positions, keyed by "<viewId>_<listKey>"
    public static final HashMap<String, Integer> positions = new HashMap<>();
    /**
     * Global signal that the active bouquet changed. The next getBouquet call on any instance
     * reloads from preferences and clears it, so only that one instance reloads; other instances
     * keep their cached bouquet until clearBouquet is called on them.
     */
    public static boolean bouquetChanged = false;
    /**
     * Cached active bouquet; null means getBouquet must resolve it from the active_bq preference.
     */
    public ServiceBouquet bouquet;
    /**
     * Cached active service, resolved lazily by getService and reset whenever getBouquet reloads
     * the bouquet.
     */
    public ServiceEntry service;
    /**
     * Shared activity reference used for preferences, dialogs, intents and the UI thread. It must
     * be assigned before these methods are used, since most of them dereference it without a null
     * check.
     */
    public static MainActivity mainActivity;
    public CustomTitlePageIndicator pageIndicator;
    public FloatingActionButton floatingButton;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Page holder for this fragment. Code below casts it to BaseAdapterCallback to reach its
     * adapter and scroll view, so any holder assigned here must implement that interface.
     */
    public Listener pageHolder;
    /**
     * Last adapter handed out by getListAdapter from a page holder, returned when a fragment has
     * no holder or adapter of its own; it is static, so it may belong to a different fragment.
     */
    public static EventAdapterBase fallbackListAdapter;
    /**
     * Null until isSwipeRefreshEnabled first reads the check_swiperefresh preference, then holds
     * that result for this instance.
     */
    public Boolean swipeRefreshEnabled = null;


    /**
     * Posts the redraw to the UI thread so it can be called from background work; the indicator is
     * null-checked when the runnable runs, not when it is posted.
     */
    public void refreshPageIndicator() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ContentFragment.this.pageIndicator != null) {
                    ContentFragment.this.pageIndicator.invalidate();
                }

            }
        });
    }

    /**
     * Called by confirmUpdate when no confirmation dialog is needed.
     */
    public abstract void reload();

    /**
     * Forces the next getBouquet call to reload from preferences and the next getService call to
     * resolve the service again.
     */
    public final void clearBouquet() {
        this.bouquet = null;
        this.service = null;
    }

    /**
     * Stores the holder adapter's list view position under the adapter's position key, using the
     * rules of savePosition. It does nothing when the holder, the adapter or the list view is
     * missing.
     */
    public void savePagePosition() {
        if (this.pageHolder != null && ((BaseAdapterCallback) this.pageHolder).getAdapter() != null && ((BaseAdapterCallback) this.pageHolder).getAdapter().getListView() != null) {
            savePosition(((BaseAdapterCallback) this.pageHolder).getAdapter().getListView(), ((BaseAdapterCallback) this.pageHolder).getAdapter().getPositionKey());
        }

    }

    /**
     * Pushes the fragment being left. When there is none, the new fragment itself is pushed;
     * callers pass this as newFragment, so on an empty start the caller ends up on the stack.
     */
    public static void pushBackStack(ContentFragment fragment, ContentFragment newFragment) {
        if (fragment == null) {
            MainActivity.fragmentStack.add(newFragment);
        } else {
            MainActivity.fragmentStack.add(fragment);
        }

    }

    /**
     * Resolves lazily: the bouquet id is read from the active_bq preference and looked up through
     * the controller, falling back to the default bouquet when the id is empty or unknown.
     * Reloading also drops the cached service, since the service is looked up within a particular
     * bouquet.
     */
    public ServiceBouquet getBouquet() {
        if (this.bouquet == null || bouquetChanged) {
            this.service = null;
            bouquetChanged = false;
            ServiceBouquet newBouquet = EpgController.getOrCreateInstance(mainActivity).findBouquetById(PreferencesManager.init(mainActivity).getString2("active_bq", ""));
            if (newBouquet == null) {
                newBouquet = EpgController.getOrCreateInstance(mainActivity).getDefaultBouquet();
            }

            this.bouquet = newBouquet;
        }

        return this.bouquet;
    }

    /**
     * Caches the bouquet and persists its id as active_bq, so later getBouquet calls on fresh
     * instances pick it up. The bouquet must not be null. The cached service is left as it is.
     */
    public final void setBouquet(ServiceBouquet bouquet) {
        this.bouquet = bouquet;
        String title = bouquet.title;
        PreferencesManager.init(mainActivity).putString("active_bq", bouquet.id);
    }

    /**
     * Looks up the service stored under the key "<bouquetId>_active_svc": for bouquet id "fav" the
     * key is "fav_active_svc", and with no bouquet the prefix is "X". If nothing matches and the
     * bouquet has services, the first visible service is used. Otherwise the result stays null and
     * is resolved again on the next call.
     */
    public final ServiceEntry getService() {
        if (this.service == null) {
            ServiceEntry newService = EpgController.getOrCreateInstance(mainActivity).findServiceByName(this.getBouquet(), PreferencesManager.init(mainActivity).getString2((this.getBouquet() != null ? this.getBouquet().id : "X") + "_active_svc", ""));
            if (newService == null && this.getBouquet() != null && this.getBouquet().getServices() != null && this.getBouquet().getServices().size() > 0 ) {
                ServiceBouquet currentBouquet = this.getBouquet();
                currentBouquet.getServices();
                // Only visible services are candidates, so a bouquet whose services are all hidden
                // leaves the service null.
                if (currentBouquet.visibleServices.size() > 0) {
                    ServiceBouquet firstBouquet = this.getBouquet();
                    firstBouquet.getServices();
                    newService = firstBouquet.visibleServices.get(0);
                }
            }

            this.service = newService;
        }

        return this.service;
    }

    /**
     * A null service removes the stored preference; otherwise the service's reference is saved
     * under the "<bouquetId>_active_svc" key that getService reads. getBouquet must return
     * non-null here, or the key cannot be built.
     */
    public final void setService(ServiceEntry service) {
        this.service = service;
        if (service == null) {
            PreferencesManager.init(mainActivity).remove(this.getBouquet().id + "_active_svc");
        } else {
            String reference = service.getReference();
            PreferencesManager.init(mainActivity).putString(this.getBouquet().id + "_active_svc", service.getReference());
        }

    }

    /**
     * Hook for subclasses; the base ignores selection changes.
     */
    public void onSelectionChanged(ArrayList selectedEvents, List currentEvents, int pos) {
    }

    /**
     * Records the first visible row of a list. A ListView uses its first visible position, while a
     * RecyclerView uses its first completely visible one and requires a LinearLayoutManager. Views
     * without an id (getId below zero) and views of other types are ignored.
     */
    @SuppressLint("ResourceType")
    public static void savePosition(View view, String hash) {
        if (view != null && view.getId() >= 0 && view instanceof ListView) {
            putPosition(view.getId(), ((ListView)view).getFirstVisiblePosition(), hash);
        } else if (view != null && view.getId() >= 0 && view instanceof RecyclerView) {
            putPosition(view.getId(), ((LinearLayoutManager)((RecyclerView)view).getLayoutManager()).findFirstCompletelyVisibleItemPosition(), hash);
        }

    }

    /**
     * Example: id 42 and hash "bq1" store under the key "42_bq1". A null hash becomes the text
     * "null" in the key.
     */
    public static void putPosition(int id, int position, String hash) {
        positions.put(id + "_" + hash, position);
    }

    /**
     * Returns -1 when no position has been saved for that view id and list key.
     */
    public static int getPosition(int id, String hash) {
        return positions.containsKey(id + "_" + hash) ? positions.get(id + "_" + hash) : -1;
    }

    /**
     * Hook for subclasses; empty in the base.
     */
    public void onPageSelected2(int position) {
    }

    public abstract String getTitle();

    public abstract View getContentView();

    public abstract EpgEvent getCurrentEvent();

    public abstract List<EpgEvent> getEvents();

    /**
     * Called by most actions below once they finish, including when there was nothing to act on.
     */
    public abstract void onActionDone();

    public final Listener getPageHolder() {
        return this.pageHolder;
    }

    /**
     * Subclasses may override this to report a page type; the base reports 0.
     */
    public int getPageType() {
        return 0;
    }

    /**
     * False when no page holder is attached; otherwise the holder decides.
     */
    public final boolean isPageActive() {
        if (this.pageHolder != null) {
            return this.pageHolder.isActive();
        }
        return false;
    }

    /**
     * Switches the indicator into tablet mode when EpgController.getScreenSizeInch returns 7.0 or
     * more. The indicator must not be null.
     */
    public final void setPageIndicator(CustomTitlePageIndicator indicator) {
        this.pageIndicator = indicator;
        EpgController.getOrCreateInstance(mainActivity).getClass();
        indicator.setTablet(EpgController.getScreenSizeInch(mainActivity) >= 7.0);
    }


    /**
     * The service of the current event is handled in three cases. With transcoding_enabled off, a
     * StreamTask is queued with its flag false. With it on and the transcoding_behaviour profile
     * value equal to 1, the TranscodingDialog is shown first. With it on and any other value, the
     * task is queued with the flag true. Without a current event nothing is streamed, but
     * onActionDone still runs.
     */
    public final void startStream() {
        if (this.getCurrentEvent() != null) {
            String file = this.getCurrentEvent().serviceName;
            String name = this.getCurrentEvent().getTitle();
            boolean remuxing = PreferencesManager.init(mainActivity).getBoolean2("transcoding_enabled", false);
            if (remuxing && 1 == PreferencesManager.init(mainActivity).getIntForProfile(0, "transcoding_behaviour")) {
                TranscodingDialog dialog = new TranscodingDialog();
                dialog.activity = mainActivity;
                dialog.streamFile = file;
                dialog.filePath = name;
                dialog.options = this.getCurrentEvent();

                try {
                    // Showing a dialog can throw once the activity has saved its state; the
                    // failure is ignored and nothing is queued here.
                    dialog.show(mainActivity.getFragmentManager(), "fragment_transcoding_dialog");
                } catch (Exception ignored) {
                }
            } else if (remuxing) {
                TaskManager.getInstance(mainActivity).addTask(new StreamTask("Stream file", file, true, name, this.getCurrentEvent()));
            } else {
                TaskManager.getInstance(mainActivity).addTask(new StreamTask("Stream file", file, false, name, this.getCurrentEvent()));
            }
        }

        this.onActionDone();
    }

    /**
     * An EpgSingleFragment zaps to its own selected service. Other fragments zap to the service of
     * their current event, and do nothing without one.
     */
    public final void zapToChannel() {
        if (this instanceof EpgSingleFragment) {
            TaskManager.getInstance(mainActivity).addTask(new ZapTask("Zap to " + (this.getService() != null ? this.getService().serviceName : ""), 2, this.getService(), true));
        } else if (this.getCurrentEvent() != null) {
            TaskManager.getInstance(mainActivity).addTask(new ZapTask("Zap to " + (this.getService() != null ? this.getService().serviceName : ""), 2, this.getCurrentEvent().toServiceEntry(), true));
        }

        this.onActionDone();
    }

    /**
     * Picks the target the same way as zapToChannel: the fragment's own service on an
     * EpgSingleFragment, otherwise the current event's service. The target is then passed to the
     * controller's startStream.
     */
    public final void addToTimer() {
        if (this instanceof EpgSingleFragment) {
            EpgController.getOrCreateInstance(mainActivity).startStream(this.getService(), mainActivity);
        } else if (this.getCurrentEvent() != null) {
            EpgController.getOrCreateInstance(mainActivity).startStream(this.getCurrentEvent().toServiceEntry(), mainActivity);
        }

        this.onActionDone();
    }

    @SuppressLint("ResourceType")
    public void showDetailEpgView(Activity activity, EpgEvent currentEvent, View clickedView, String hash, boolean isSearch, boolean isBouquet) {
        try {
            AlviTraFragment.lastVisiblePosition = -1;
            ((MainActivity)activity).drawerToggle.setDrawerIndicatorEnabled(false);
            // Stores the clicked list's scroll position under hash so getPosition can return it
            // later; the same view rules apply as in savePosition.
            if (clickedView != null && clickedView.getId() >= 0 && clickedView instanceof ListView) {
                putPosition(clickedView.getId(), ((ListView)clickedView).getFirstVisiblePosition(), hash);
            } else if (clickedView != null && clickedView.getId() >= 0 && clickedView instanceof RecyclerView) {
                putPosition(clickedView.getId(), ((LinearLayoutManager)((RecyclerView)clickedView).getLayoutManager()).findFirstCompletelyVisibleItemPosition(), hash);
            }

            // When a search-detail fragment is current on two panes, it is first replaced in the
            // main container by a plain EventDetailFragment, which becomes currentFragment.
            // Because currentFragment is then an EventDetailFragment, the block below takes its
            // update-in-place branch.
            if (activity.findViewById(R.id.fragmentDetail) != null && MainActivity.currentFragment instanceof SearchRequestDetailFragment) {
                FragmentTransaction ft7 = activity.getFragmentManager().beginTransaction();
                EventDetailFragment dummyFragment = new EventDetailFragment();
                // The current fragment is pushed before currentFragment is overwritten, so
                // fragmentStack keeps the screen being left.
                pushBackStack(MainActivity.currentFragment, this);
                MainActivity.currentFragment = dummyFragment;
                EpgController.log("Fragment replace with: " + dummyFragment.toString(), false, false, false);
                ft7.replace(R.id.fragmentContainer, dummyFragment, "LIST_DETAIL");
                ft7.addToBackStack((String)null);
                ft7.commit();
                if (activity instanceof AppCompatActivity) {
                    ((AppCompatActivity)activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    ((AppCompatActivity)activity).getSupportActionBar().setTitle(dummyFragment.getTitle());
                }

                activity.invalidateOptionsMenu();
            }

            // Two-pane path: the separator is shown and the controller gets an EVENT_SELECTED task
            // for the event before the side pane is updated or filled.
            if (activity.findViewById(R.id.fragmentDetail) != null) {
                this.onActionDone();
                activity.findViewById(R.id.separatorview).setVisibility(View.VISIBLE);
                EpgController.getOrCreateInstance(activity).runTask(currentEvent, "EVENT_SELECTED");
                // An already current detail fragment is reused. It receives the new event and the
                // list adapter and redraws, without a new transaction or back-stack entry.
                if (MainActivity.currentFragment instanceof EventDetailFragment) {
                    ((EventDetailFragment) MainActivity.currentFragment).adjustScrollLayout();
                    ((EventDetailFragment) MainActivity.currentFragment).setCoverVisible(currentEvent != null && currentEvent.hasSubtitle());
                    ((EventDetailFragment) MainActivity.currentFragment).setEvent(currentEvent);
                    ((EventDetailFragment) MainActivity.currentFragment).unusedFlag = true;
                    EventDetailFragment dummyFragmentx = (EventDetailFragment) MainActivity.currentFragment;
                    // The boolean is true only when the source is a TimelineFragment or an
                    // EpgMagazineFragment; each branch that sets the adapter uses the same rule.
                    dummyFragmentx.setListAdapter(this.getListAdapter(currentEvent), this instanceof TimelineFragment || this instanceof EpgMagazineFragment);
                    ((EventDetailFragment) MainActivity.currentFragment).refreshView();
                } else {
                    FragmentTransaction ft8 = activity.getFragmentManager().beginTransaction();
                    // Reuses a fragment tagged DETAIL if the fragment manager has one; otherwise a
                    // new one is built from the flags.
                    EventDetailFragment dummyFragmenty = (EventDetailFragment)activity.getFragmentManager().findFragmentByTag("DETAIL");
                    if (dummyFragmenty == null) {
                        if (isSearch) {
                            dummyFragmenty = new SearchRequestDetailFragment();
                        } else if (isBouquet) {
                            dummyFragmenty = new BouquetDetailFragment();
                        } else {
                            dummyFragmenty = new EventDetailFragment();
                        }
                    }

                    dummyFragmenty.adjustScrollLayout();
                    dummyFragmenty.setCoverVisible(currentEvent != null && currentEvent.hasSubtitle());
                    dummyFragmenty.unusedFlag = true;
                    dummyFragmenty.setEvent(currentEvent);
                    dummyFragmenty.setListAdapter(this.getListAdapter(currentEvent), this instanceof TimelineFragment || this instanceof EpgMagazineFragment);
                    pushBackStack(MainActivity.currentFragment, this);
                    MainActivity.currentFragment = dummyFragmenty;
                    EpgController.log("Fragment replace with: " + dummyFragmenty.toString(), false, false, false);
                    ft8.replace(R.id.fragmentDetail, dummyFragmenty, "LIST_DETAIL");
                    EpgController.getOrCreateInstance(activity).getClass();
                    Point size4 = EpgController.getScreenSize(activity);
                    // The side pane gets half the screen width and the full height; a 1280x800
                    // screen gives 640x800.
                    LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(size4.x / 2, size4.y);
                    ((FrameLayout)activity.findViewById(R.id.fragmentDetail)).setLayoutParams(params4);
                    // Records that the side pane is showing; showTimerEditor and
                    // showAutoTimerEditor set this back to false when they collapse the pane.
                    MainActivity.detailPaneActive = true;
                    ft8.addToBackStack((String)null);
                    ft8.commit();
                    if (activity instanceof AppCompatActivity) {
                        ((AppCompatActivity)activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        ((AppCompatActivity)activity).getSupportActionBar().setTitle(dummyFragmenty.getTitle());
                    }
                }

                activity.invalidateOptionsMenu();
            } else {
                this.onActionDone();
                activity.toString();
                FragmentTransaction ft9 = activity.getFragmentManager().beginTransaction();
                EventDetailFragment finalFragmentx;
                if (isSearch) {
                    finalFragmentx = new SearchRequestDetailFragment();
                } else if (isBouquet) {
                    finalFragmentx = new BouquetDetailFragment();
                } else {
                    finalFragmentx = new EventDetailFragment();
                }

                finalFragmentx.adjustScrollLayout();
                // Unlike the two-pane branches, this fragment gets unusedFlag false.
                finalFragmentx.unusedFlag = false;
                finalFragmentx.setEvent(currentEvent);
                finalFragmentx.setListAdapter(this.getListAdapter(currentEvent), this instanceof TimelineFragment || this instanceof EpgMagazineFragment);
                finalFragmentx.setCoverVisible(currentEvent != null && currentEvent.hasSubtitle());
                pushBackStack(MainActivity.currentFragment, this);
                MainActivity.currentFragment = finalFragmentx;
                EpgController.log("Fragment replace with: " + finalFragmentx.toString(), false, false, false);
                ft9.replace(R.id.fragmentContainer, finalFragmentx, "LIST_DETAIL");
                ft9.addToBackStack((String)null);
                ft9.commit();
                if (activity instanceof AppCompatActivity) {
                    ((AppCompatActivity)activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    ((AppCompatActivity)activity).getSupportActionBar().setTitle(finalFragmentx.getTitle());
                }

                activity.invalidateOptionsMenu();
            }

            // Only after a real click, and while the controller's alarmsSuspended flag is off, the
            // controller may show the multi-select help once.
            if (clickedView != null) {
                EpgController.getOrCreateInstance(mainActivity).getClass();
                if (!EpgController.alarmsSuspended) {
                    EpgController.getOrCreateInstance(mainActivity).showHelpOnce(4, mainActivity, R.string.help_multi_select);
                }
            }
        } catch (Exception e) {
            EpgController.log(new StringBuilder("ERROR: DreamFragment.showDetailEPGView ").append(e.getMessage()).toString(), false, false, false);
        }

    }

    /**
     * Handles scroll callbacks only for the holder's own scroll view, matched by view id. At the
     * very top (first position 0 and no room to scroll up), refresh is allowed and addButton is
     * shown; anywhere else, refresh is disabled and the button is hidden. A visibleItemCount of 0
     * leaves everything unchanged. The RecyclerView listener passes the total item count here, so
     * on that path only an empty list is skipped.
     */
    public final void onListScrolled(View view, View addButton, int firstVisibleItemPosition, int visibleItemCount) {
        if (visibleItemCount != 0 && this.pageHolder != null) {
            View tmpView = ((BaseAdapterCallback) this.pageHolder).getScrollView();
            if (tmpView != null && view.getId() == tmpView.getId()) {
                if (firstVisibleItemPosition == 0 && !view.canScrollVertically(-1)) {
                    this.setRefreshEnabled(true);
                    if (addButton != null) {
                        addButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    this.setRefreshEnabled(false);
                    if (addButton != null) {
                        addButton.setVisibility(View.GONE);
                    }
                }
            }

        }
    }

    /**
     * Refresh is enabled only when both the caller asks for it and the preference allows it.
     * Enabling also stops a spinner still running from an earlier refresh.
     */
    public final void setRefreshEnabled(boolean enable) {
        if (this.swipeRefresh != null) {
            if (enable && this.isSwipeRefreshEnabled()) {
                if (this.swipeRefresh != null && this.swipeRefresh.isRefreshing()) {
                    if (this.swipeRefresh != null) {
                        this.swipeRefresh.setRefreshing(false);
                    }
                }
            }

            this.swipeRefresh.setEnabled(enable && this.isSwipeRefreshEnabled());
        }
    }

    /**
     * Reads check_swiperefresh (default true) once per instance. Later preference changes are seen
     * only after swipeRefreshEnabled is set back to null.
     */
    public final boolean isSwipeRefreshEnabled() {
        if (this.swipeRefreshEnabled == null) {
            this.swipeRefreshEnabled = PreferencesManager.init(mainActivity).getBoolean2("check_swiperefresh", true);
        }

        return this.swipeRefreshEnabled;
    }

    /**
     * Wires swipe-to-refresh for a page. view is searched for the swiperefresh layout, listView is
     * the scrolling list, and addButton is shown or hidden with the top-of-list state. Without a
     * swiperefresh layout, no listeners are attached at all.
     */
    public final void setupScrollListeners(View view, View listView, ViewPager pagerView, View addButton) {
        if (view != null) {
            this.swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swiperefresh);
            final View finalView = listView;
            final View finalAddButton = addButton;
            if (this.swipeRefresh != null) {
                this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        ContentFragment.this.swipeRefresh.setRefreshing(true);
                        // Timeline, magazine and AlviTra fragments ask before refreshing
                        // (confirmUpdate with true); other fragments reload directly.
                        ContentFragment.this.confirmUpdate(ContentFragment.this instanceof AlviTraFragment || ContentFragment.this instanceof TimelineFragment || ContentFragment.this instanceof EpgMagazineFragment);
                    }
                });
            }

            if (this.swipeRefresh != null && listView instanceof RecyclerView) {
                ((RecyclerView)listView).addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView ref, int ddx, int ddy) {
                        // Requires the RecyclerView to use a StatefulLayoutManager, or this cast
                        // throws on the first scroll.
                        int firstItem = ((StatefulLayoutManager)ref.getLayoutManager()).findFirstVisibleItemPosition();
                        int totalItemCount = ref.getLayoutManager().getItemCount();
                        ContentFragment.this.onListScrolled(finalView, finalAddButton, firstItem, totalItemCount);
                    }
                });
            }

            if (this.swipeRefresh != null && listView instanceof ListView) {
                ((ListView)listView).setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView ref, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView ref, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        ContentFragment.this.onListScrolled(finalView, finalAddButton, firstVisibleItem, visibleItemCount);
                    }
                });
            }

            if (pagerView != null && this.swipeRefresh != null) {
                pagerView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // State 0 is the pager's idle state. Once a page swipe settles, the
                        // refresh state is recomputed for the list. While the pager is dragging or
                        // settling, refresh stays off, so a horizontal swipe cannot start a
                        // refresh.
                        if (state == 0) {
                            ContentFragment.this.updateRefreshForView(finalView);
                        } else {
                            ContentFragment.this.setRefreshEnabled(false);
                        }

                    }
                });
            }

        }
    }

    /**
     * Enables refresh only when the view cannot scroll further up and the controller reports its
     * first visible position as 0 or less. Views other than the holder's scroll view are ignored,
     * as are calls without a swipe layout or holder.
     */
    public final void updateRefreshForView(View view) {
        if (this.swipeRefresh != null && view != null && this.pageHolder != null) {
            View tmpView = ((BaseAdapterCallback) this.pageHolder).getScrollView();
            if (tmpView != null && view.getId() == tmpView.getId()) {
                boolean position = false;
                if (!view.canScrollVertically(-1)) {
                    EpgController.getInstance();
                    if (EpgController.getFirstVisiblePosition2(view) <= 0) {
                        position = true;
                    }
                }

                this.setRefreshEnabled(position);
            }

        }
    }

    /**
     * Opens the timer editor for currentEvent. A null event does nothing, not even onActionDone.
     * While the controller's autotimerPending flag is set, the TimerEditFragment2 variant is used.
     */
    public final void showTimerEditor(Activity activity, boolean newTimer, EpgEvent currentEvent) {
        EpgController.getOrCreateInstance(activity).getClass();

        if (currentEvent != null) {
            try {
                FragmentTransaction ft1 = activity.getFragmentManager().beginTransaction();
                TimerEditFragment dummyFragment;
                EpgController.getOrCreateInstance(mainActivity).getClass();
                if (EpgController.autotimerPending) {
                    dummyFragment = new TimerEditFragment2();
                } else {
                    dummyFragment = new TimerEditFragment();
                }

                // If the controller already has a timer for this event, that timer's event is
                // edited instead of the EPG entry. The editor state lives in static fields of
                // TimerEditFragment, and currentTimer and editedTimer are both built from the
                // resolved event.
                currentEvent = this.resolveTimerEvent(currentEvent);
                TimerEditFragment.currentTimer = new EpgEvent(currentEvent);
                TimerEditFragment.editedTimer = new EpgEvent(currentEvent);
                TimerEditFragment.isNewTimer = newTimer;

                try {
                    // A failing onActionDone must not stop the editor from opening, so its
                    // exception is ignored.
                    this.onActionDone();
                } catch (Exception ignored) {
                }

                pushBackStack(MainActivity.currentFragment, this);
                MainActivity.currentFragment = dummyFragment;
                EpgController.log("Fragment replace with: " + dummyFragment.toString(), false, false, false);
                ft1.replace(R.id.fragmentContainer, dummyFragment, "FRAGMENT_TIMER_EDIT");
                ft1.addToBackStack((String)null);
                ft1.commit();
                if (activity instanceof AppCompatActivity) {
                    ((AppCompatActivity)activity).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    ((AppCompatActivity)activity).getSupportActionBar().setDisplayShowHomeEnabled(false);
                    if (!newTimer) {
                        ((AppCompatActivity)activity).getSupportActionBar().setTitle(R.string.edit_timer);
                    } else {
                        ((AppCompatActivity)activity).getSupportActionBar().setTitle(R.string.create_timer);
                        // New timers take default_movie_location as their path when that
                        // preference is non-empty.
                        String defPath = PreferencesManager.getInstance().getString2("default_movie_location", "");
                        if (defPath != null && defPath.length() > 0) {
                            TimerEditFragment.currentTimer.setPath(defPath);
                        }
                    }

                    activity.invalidateOptionsMenu();
                    // On two panes, the side pane is collapsed to 0x0 and the separator hidden.
                    // This happens only for an AppCompatActivity, because it sits inside that
                    // check.
                    if (activity.findViewById(R.id.fragmentDetail) != null) {
                        FrameLayout layDetail2 = (FrameLayout)activity.findViewById(R.id.fragmentDetail);
                        if (layDetail2 != null) {
                            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, 0);
                            layDetail2.setLayoutParams(params2);
                            if (activity.findViewById(R.id.separatorview) != null) {
                                activity.findViewById(R.id.separatorview).setVisibility(View.GONE);
                            }

                            MainActivity.detailPaneActive = false;
                        }
                    }
                }
            } catch (Exception e) {
                EpgController.logException("ERROR: DreamFragment.showTimerEditor", e);
            }
        }

    }

    @SuppressLint("ResourceType")
    public final void showSingleEpgView(Activity activity, ServiceBouquet currentBouquet, ServiceEntry currentService, View clickedView, String hash) {
        try {
            EpgController.getOrCreateInstance(activity).getClass();
            if (EpgController.isZapOrExtra()) {
                EpgSinglePagerAdapter.adapterCache.clear();
            }

            MainActivity.fragmentStack.add(this);
            MainActivity act = (MainActivity)activity;
            EpgController.getOrCreateInstance(mainActivity).getClass();
            // Drawer item 2 is selected while autotimerPending is set and item 1 otherwise; the
            // single view's selectedIndex is reset to 0.
            act.selectDrawerItem(EpgController.autotimerPending ? 2 : 1, false, false);
            EpgSingleFragment.selectedIndex = 0;
            if (clickedView != null && clickedView.getId() >= 0) {
                int id = clickedView.getId();
                EpgController.getOrCreateInstance(activity).getClass();
                // Unlike savePosition, this asks the controller's getFirstVisiblePosition2 and
                // accepts any view type that has an id.
                putPosition(id, EpgController.getFirstVisiblePosition2(clickedView), hash);
            }

            this.onActionDone();
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            EpgSingleFragment dummyFragment = new EpgSingleFragment();
            dummyFragment.setBouquet(currentBouquet);
            dummyFragment.setService(currentService);
            pushBackStack(MainActivity.currentFragment, this);
            MainActivity.currentFragment = dummyFragment;
            EpgController.log("Fragment replace with: " + dummyFragment.toString(), false, false, false);
            ft.replace(R.id.fragmentContainer, dummyFragment, "EPG_SINGLE");
            ft.addToBackStack((String)null);
            ft.commit();
            mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mainActivity.getSupportActionBar().setTitle(dummyFragment.getTitle());
        } catch (Exception e) {
            EpgController.log(new StringBuilder("ERROR: DreamFragment.showSingleEPGView: ").append(e.getMessage()).toString(), false, false, false);
        }

    }

    /**
     * Prefers the page holder's adapter and remembers it in the static fallback. Without a holder
     * or adapter, it returns the last remembered adapter, which can be null or belong to another
     * fragment. Each call logs which path was taken.
     */
    public EventAdapterBase getListAdapter(EpgEvent currentEvent) {
        if (this.pageHolder != null && ((BaseAdapterCallback) this.pageHolder).getAdapter() != null) {
            EpgController.log("getUsedListAdapter for pageIndex " + this.pageHolder.getPageIndex(), false, false, false);
            fallbackListAdapter = ((BaseAdapterCallback) this.pageHolder).getAdapter();
            return ((BaseAdapterCallback) this.pageHolder).getAdapter();
        } else {
            EpgController.log("!!! getUsedListAdapter fallbackListAdapter " + (fallbackListAdapter != null && fallbackListAdapter.getListView() != null ? fallbackListAdapter.getListView().getId() : "null") + " " + (this.pageHolder != null ? this.pageHolder.getPageIndex() : ""), false, false, false);
            return fallbackListAdapter;
        }
    }

    /**
     * Searches an external app for the current event, using its title with the episode suffix
     * stripped, or the name when the title is empty, cleaned by toSearchTerm. If neither of the
     * two checked packages is installed, a dialog offers a store link instead.
     */
    public final void openMovieMate() {
        if (this.getCurrentEvent() != null) {
            String title = EpgController.stripEpisodeSuffix(this.getCurrentEvent().getTitle());
            if (title == null || title.trim().length() == 0) {
                title = EpgController.stripEpisodeSuffix(this.getCurrentEvent().getName());
            }

            if (!EpgController.getOrCreateInstance(mainActivity).isPackageInstalled("com.moviematepro") && !EpgController.getOrCreateInstance(mainActivity).isPackageInstalled("com.moviematelite") ) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(mainActivity, EpgController.getOrCreateInstance(mainActivity).darkDialog());
                builder1.setTitle(R.string.app_not_installed_title);
                builder1.setMessage(R.string.app_not_installed_moviemate);
                builder1.setPositiveButton(R.string.close, (DialogInterface.OnClickListener)null);
                builder1.setNeutralButton("Google Play", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            Intent i2 = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.moviematelite"));
                            ContentFragment.mainActivity.startActivity(i2);
                        } catch (Exception ignored) {
                        }

                    }
                });
                AlertDialog alertDialog = builder1.create();

                try {
                    alertDialog.show();
                } catch (Exception ignored) {
                }
            } else {
                Intent i = new Intent("com.moviemate.action.SEARCH");
                i.addCategory("android.intent.category.DEFAULT");
                i.putExtra("query", toSearchTerm(title));
                // The search intent is started only if some activity resolves it; otherwise
                // nothing happens.
                if (mainActivity.getPackageManager().queryIntentActivities(i, 0).size() > 0) {
                    mainActivity.startActivity(i);
                }
            }
        }

        this.onActionDone();
    }

    /**
     * Follows the same flow as openMovieMate for a single package, with the check written the
     * other way round: the search intent when the package is installed, the store dialog
     * otherwise.
     */
    public final void openSeriesMate() {
        if (this.getCurrentEvent() != null) {
            String title = EpgController.stripEpisodeSuffix(this.getCurrentEvent().getTitle());
            if (title == null || title.trim().length() == 0) {
                title = EpgController.stripEpisodeSuffix(this.getCurrentEvent().getName());
            }

            if (EpgController.getOrCreateInstance(mainActivity).isPackageInstalled("com.tgomews.seriesmate")) {
                Intent i = new Intent("com.seriesmate.action.SEARCH");
                i.addCategory("android.intent.category.DEFAULT");
                i.putExtra("query", toSearchTerm(title));
                if (mainActivity.getPackageManager().queryIntentActivities(i, 0).size() > 0) {
                    mainActivity.startActivity(i);
                }
            } else {
                AlertDialog.Builder builder3 = new AlertDialog.Builder(mainActivity, EpgController.getOrCreateInstance(mainActivity).darkDialog());
                builder3.setTitle(R.string.app_not_installed_title);
                builder3.setMessage(R.string.app_not_installed_seriesmate);
                builder3.setPositiveButton(R.string.close, (DialogInterface.OnClickListener)null);
                builder3.setNeutralButton("Google Play", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            Intent i2 = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.tgomews.seriesmate"));
                            ContentFragment.mainActivity.startActivity(i2);
                        } catch (Exception ignored) {
                        }

                    }
                });
                AlertDialog alertDialog1 = builder3.create();

                try {
                    alertDialog1.show();
                } catch (Exception ignored) {
                }
            }
        }

        this.onActionDone();
    }

    /**
     * Opens the single-channel view for the current event's service in the active bouquet; with no
     * current event nothing happens.
     */
    public void showCurrentEpg() {
        if (this.getCurrentEvent() != null) {
            this.showSingleEpgView(mainActivity, this.getBouquet(), this.getCurrentEvent().toServiceEntry(), (View)null, (String)null);
        }

    }

    /**
     * Stops the refresh spinner on the fragment MainActivity reports as current, falling back to
     * this fragment's own content view, so the visible page's spinner is the one stopped.
     */
    public final void hideRefresh() {
        View view = this.getContentView();
        if (mainActivity != null && mainActivity.getCurrentFragment(false) != null) {
            view = mainActivity.getCurrentFragment(false).getContentView();
        }

        if (view != null) {
            SwipeRefreshLayout layout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
            if (layout != null) {
                layout.setRefreshing(false);
            }
        }
    }

    /**
     * Starts the spinner on this fragment's own swiperefresh layout, if its content view has one.
     */
    public final void showRefreshing() {
        if (this.getContentView() != null) {
            SwipeRefreshLayout layout = (SwipeRefreshLayout) this.getContentView().findViewById(R.id.swiperefresh);
            if (layout != null) {
                layout.setRefreshing(true);
            }
        }
    }

    /**
     * Turns a title or file name into a search query. Example: "My_Film (Extended Cut).mkv" loses
     * "Extended Cut" and the brackets to give "My_Film .mkv"; underscores become spaces ("My Film
     * .mkv"); the whole word "mkv" goes ("My Film ."); dots are dropped last, leaving "My Film "
     * with a trailing space. Null passes through unchanged.
     */
    public static String toSearchTerm(String text) {
        if (text != null) {
            text = text.replaceAll("(?i)Extended Cut", "");
            text = text.replace("(", "");
            text = text.replace(")", "");
            text = text.replace("_", " ");
            text = text.replaceAll("(?i)\\bmp4\\b", "");
            text = text.replaceAll("(?i)\\bmkv\\b", "");
            text = text.replaceAll("(?i)\\bmov\\b", "");
            text = text.replaceAll("(?i)\\bavi\\b", "");
            // Dots are removed only after the extension patterns, because in "film.mkv" there is a
            // word boundary before "mkv", while "filmmkv" would not match.
            text = text.replace(".", "");
        }

        return text;
    }

    /**
     * Returns the controller's matching timer as an event when one exists, otherwise the event
     * itself. The fallback log reads getBouquet().title, so a bouquet must be resolvable in that
     * case.
     */
    public final EpgEvent resolveTimerEvent(EpgEvent event) {
        AutoTimer timer = EpgController.getOrCreateInstance(mainActivity).findTimer(event);
        if (timer != null) {
            return timer.toEvent();
        }

        EpgController.log(new StringBuilder("Fallback because no timer event was found for: ").append(this.getBouquet().title).toString(), false, false, false);
        return event;
    }

    /**
     * Resolves each event in turn; the result has the same size and order as events, which must
     * not be null.
     */
    public final ArrayList<EpgEvent> resolveTimerEvents(List<EpgEvent> events) {
        ArrayList<EpgEvent> resolved = new ArrayList<>();
        for (EpgEvent event : events) {
            resolved.add(this.resolveTimerEvent(event));
        }

        return resolved;
    }

    /**
     * Searches YouTube for "<cleaned title> Trailer", for example "My Film Trailer". The
     * youtube_app preference picks the route: "0" uses the installed app, "1" the desktop web
     * page, and anything else the mobile web page; isVersionB forces "1". A null title after both
     * lookups skips the search, but onActionDone still runs.
     */
    public final void openYoutubeTrailer() {
        if (this.getCurrentEvent() != null) {
            String hstr = PreferencesManager.getInstance().getString2("youtube_app", "0");
            if (EpgController.getOrCreateInstance(mainActivity).isVersionB()) {
                hstr = "1";
            }

            String title = EpgController.stripEpisodeSuffix(this.getCurrentEvent().getTitle());
            if (title == null || title.trim().length() == 0) {
                title = EpgController.stripEpisodeSuffix(this.getCurrentEvent().getName());
            }

            if (title != null) {
                title = toSearchTerm(title);
                String query = title + " Trailer";
                if ("0".equals(hstr)) {
                    try {
                        // When the app route throws, the catch below opens the mobile web search;
                        // a missing app only shows a dialog.
                        if (EpgController.getOrCreateInstance(mainActivity).isPackageInstalled("com.google.android.youtube") || EpgController.getOrCreateInstance(mainActivity).isPackageInstalled("com.amazon.youtube_apk")) {
                            Intent intent = new Intent("android.intent.action.SEARCH");
                            intent.setPackage("com.google.android.youtube");
                            intent.putExtra("query", query);
                            intent.setFlags(268435456);
                            mainActivity.startActivity(intent);
                        } else {
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(mainActivity, EpgController.getOrCreateInstance(mainActivity).darkDialog());
                            builder2.setTitle(R.string.app_not_installed_title);
                            builder2.setMessage(R.string.app_not_installed_youtube);
                            builder2.setPositiveButton(R.string.close, (DialogInterface.OnClickListener)null);
                            AlertDialog alertDialog2 = builder2.create();

                            try {
                                alertDialog2.show();
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (Exception e) {
                        // Fall back to the mobile web search
                        try {
                            Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse("http://m.youtube.com/results?q=" + DreamEpgConnection.urlEncode(query)));
                            mainActivity.startActivity(intent2);
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    String target = "http://m.youtube.com/results?q=";
                    if ("1".equals(hstr)) {
                        target = "http://www.youtube.com/results?q=";
                    }

                    try {
                        Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse(target + DreamEpgConnection.urlEncode(query)));
                        mainActivity.startActivity(intent2);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        this.onActionDone();
    }

    /**
     * Opens the IMDb find page for title through a view intent: the desktop site when desktop is
     * true, the mobile one otherwise. The title is URL-encoded, and any failure to start is
     * ignored.
     */
    public static void openImdb(String title, boolean desktop) {
        String target = "http://m.imdb.com/find?q=";
        if (desktop) {
            target = "http://www.imdb.com/find?q=";
        }

        try {
            Intent intent3 = new Intent("android.intent.action.VIEW", Uri.parse(target + DreamEpgConnection.urlEncode(title)));
            mainActivity.startActivity(intent3);
        } catch (Exception ignored) {
        }

    }

    /**
     * Uses the same routing as openYoutubeTrailer with the imdb_app preference. "0" tries the
     * installed app (the standard package first, then the kindle variant) and shows a dialog if
     * neither exists; "1" opens the desktop site; anything else opens the mobile site. If the app
     * cannot be started, the mobile site is opened instead.
     */
    public final void openImdbApp() {
        if (this.getCurrentEvent() != null) {
            String hstr = PreferencesManager.getInstance().getString2("imdb_app", "0");
            if (EpgController.getOrCreateInstance(mainActivity).isVersionB()) {
                hstr = "1";
            }

            String title = EpgController.stripEpisodeSuffix(this.getCurrentEvent().getTitle());
            if (title == null || title.trim().length() == 0) {
                title = EpgController.stripEpisodeSuffix(this.getCurrentEvent().getName());
            }

            if ("0".equals(hstr)) {
                Intent intent;
                if (EpgController.getOrCreateInstance(mainActivity).isPackageInstalled("com.imdb.mobile")) {
                    try {
                        String e = "imdb:///find?s=tt&q=" + toSearchTerm(this.getCurrentEvent().getTitle());
                        intent = new Intent("android.intent.action.VIEW", Uri.parse(e));
                        mainActivity.startActivity(intent);
                    } catch (Exception ex) {
                        EpgController.logException("IMDb", ex);
                        openImdb(title, false);
                    }
                } else if (EpgController.getOrCreateInstance(mainActivity).isPackageInstalled("com.imdb.mobile.kindle")) {
                    try {
                        String e2 = "imdb:///find?s=tt&q=" + toSearchTerm(this.getCurrentEvent().getTitle());
                        intent = new Intent("android.intent.action.VIEW", Uri.parse(e2));
                        mainActivity.startActivity(intent);
                    } catch (Exception ex) {
                        openImdb(title, false);
                    }
                } else {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(mainActivity, EpgController.getOrCreateInstance(mainActivity).darkDialog());
                    builder2.setTitle(R.string.app_not_installed_title);
                    builder2.setMessage(R.string.app_not_installed_imdb);
                    builder2.setPositiveButton(R.string.close, (DialogInterface.OnClickListener)null);
                    AlertDialog alertDialog2 = builder2.create();

                    try {
                        alertDialog2.show();
                    } catch (Exception ignored) {
                    }
                }
            } else {
                openImdb(title, "1".equals(hstr));
            }
        }

        this.onActionDone();
    }

    /**
     * With clear false the fragment simply reloads. With clear true, a dialog names the active
     * bouquet and asks whether to update its EPG, with separate listeners for yes, no and
     * dismissal. If no bouquet resolves, no dialog is shown.
     */
    public final void confirmUpdate(final boolean clear) {
        if (clear) {
            final   ServiceBouquet   currentBouquet = this.getBouquet();
            if (currentBouquet != null) {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(mainActivity, EpgController.getOrCreateInstance(mainActivity).darkDialog());
                builder2.setTitle(R.string.update_bq_title);
                // update_bq_msg is used as a MessageFormat pattern that receives the bouquet title
                // as its first argument.
                builder2.setMessage(MessageFormat.format(getString(R.string.update_bq_msg), currentBouquet.title));
                builder2.setPositiveButton(R.string.yes, new BouquetEpgUpdateListener(this, currentBouquet));
                builder2.setNegativeButton(R.string.no, new ReloadClickListener(this));
                builder2.setOnDismissListener(new RefreshDismissListener(this));

                try {
                    builder2.create().show();
                } catch (Exception ignored) {
                }
            }
        } else {
            this.reload();
        }

    }

    /**
     * Opens the auto-timer editor; a null currentTimer starts from an empty SearchCriteria. The
     * editor's currentTimer and savedTimer are static and both built from the same input, and
     * isReadOnly is static too. Only isDirty is set on the instance, from isNewTimer.
     */
    public final void showAutoTimerEditor(Activity activity, SearchCriteria currentTimer, boolean readOnly, boolean isNewTimer) {
        try {
            FragmentTransaction ft1 = activity.getFragmentManager().beginTransaction();
            if (currentTimer == null) {
                currentTimer = new SearchCriteria();
            }

            AutoTimerEditFragment2 dummyFragment = new AutoTimerEditFragment2();
            AutoTimerEditFragment2.currentTimer = new SearchCriteria(currentTimer);
            AutoTimerEditFragment2.savedTimer = new SearchCriteria(currentTimer);
            AutoTimerEditFragment2.isReadOnly = readOnly;
            dummyFragment.isDirty = isNewTimer;

            try {
                this.onActionDone();
            } catch (Exception ignored) {
            }

            pushBackStack(MainActivity.currentFragment, this);
            MainActivity.currentFragment = dummyFragment;
            EpgController.log("Fragment replace with: " + dummyFragment.toString(), false, false, false);
            ft1.replace(R.id.fragmentContainer, dummyFragment, "FRAGMENT_AUTOTIMER_EDIT");
            ft1.addToBackStack((String)null);
            ft1.commit();
            if (activity instanceof AppCompatActivity) {
                ((AppCompatActivity)activity).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                ((AppCompatActivity)activity).getSupportActionBar().setDisplayShowHomeEnabled(false);
                // The edit title appears only for an existing, writable timer; new or read-only
                // timers get the create title.
                if (!readOnly && !isNewTimer) {
                    ((AppCompatActivity)activity).getSupportActionBar().setTitle(R.string.autotimer_edit);
                } else {
                    ((AppCompatActivity)activity).getSupportActionBar().setTitle(R.string.create_autotimer);
                }

                ((AppCompatActivity)activity).getSupportActionBar().setNavigationMode(0);
                activity.invalidateOptionsMenu();
                // Collapses the two-pane side pane the same way showTimerEditor does, again only
                // for an AppCompatActivity.
                if (activity.findViewById(R.id.fragmentDetail) != null) {
                    FrameLayout layDetail3 = (FrameLayout)activity.findViewById(R.id.fragmentDetail);
                    if (layDetail3 != null) {
                        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(0, 0);
                        layDetail3.setLayoutParams(params3);
                        if (activity.findViewById(R.id.separatorview) != null) {
                            activity.findViewById(R.id.separatorview).setVisibility(View.GONE);
                        }

                        MainActivity.detailPaneActive = false;
                    }
                }
            }
        } catch (Exception e) {
            EpgController.log("ERROR: DreamFragment.showAutoTimerEditor", false, false, false);
        }

    }

    // True unless another fragment class is on top (detail fragments always count as compatible)
    public final boolean isTopFragmentCompatible() {
        // Without an activity reference the answer is true. Classes are compared by exact name, so
        // a subclass of this fragment's class on top counts as incompatible.
        if (mainActivity != null) {
            ContentFragment active = mainActivity.getCurrentFragment(false);
            if (active != null && !active.getClass().getName().equals(this.getClass().getName()) && !(this instanceof EventDetailFragment)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Prefers the activity's resources, which stay reachable while this fragment is not attached;
     * the fallback is the fragment's own getResources.
     */
    public final Resources getSafeResources() {
        try {
            if (mainActivity != null) {
                return mainActivity.getResources();
            }
        } catch (Exception ignored) {
        }

        return this.getResources();
    }

    /**
     * The position is saved before the holder is released, so the holder's scroll view and adapter
     * are still in place when read; super is called last.
     */
    @Override
    public void onDestroyView() {
        if (this.pageHolder != null && ((BaseAdapterCallback) this.pageHolder).getScrollView() != null && ((BaseAdapterCallback) this.pageHolder).getAdapter() != null) {
            savePosition(((BaseAdapterCallback) this.pageHolder).getScrollView(), ((BaseAdapterCallback) this.pageHolder).getAdapter().getPositionKey());
        }

        if (this.pageHolder != null) {
            ((BaseAdapterCallback) this.pageHolder).release();
        }

        super.onDestroyView();
    }

    /**
     * Alias for getCurrentEvent.
     */
    public final EpgEvent getEvent() {
        return getCurrentEvent();
    }

    /**
     * Alias for getPageHolder.
     */
    public final Listener getPageAdapter() {
        return getPageHolder();
    }
}
