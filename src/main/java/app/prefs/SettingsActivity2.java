/*
 * Adapts the framework preference-header activity to AppCompat by forwarding content views, menus,
 * titles and lifecycle calls to an AppCompatDelegate, and replaces the header list adapter with
 * one that draws themed rows. Headers are built from a resource, kept in a static list and handed
 * to HeaderAdapter in setListAdapter. The static selectedHeader, updated on each header click,
 * tells the adapter which row to tint in multi-pane layouts.
 */
package app.prefs;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;

import app.core.EpgController;

import de.zenrotec.dreamepg.premium.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class SettingsActivity2 extends PreferenceActivity {

    /**
     * Position of the last clicked header; being static, it survives activity recreation and is
     * reset to 0 only on a fresh start.
     */
    public static int selectedHeader;
    /**
     * Header list captured in onBuildHeaders and reused by setListAdapter when building the
     * adapter.
     */
    public static List<Header> headers;
    public AppCompatDelegate delegate;

    /**
     * Created on first use, so lifecycle and content-view calls made before or after onCreate
     * share one delegate.
     */
    public final AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public void onBuildHeaders(final List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);

        // Stored before the title styling below, so an early return or a failure there still
        // leaves the headers available.
        headers = target;

        // Style the header title text color through the mTextColor field
        final View list = findViewById(android.R.id.title);
        // Without a view carrying the framework title id, no styling is done.
        if (list == null) {
            return;
        }

        try {
            // Sets the private mTextColor field by reflection to the themed title color; if the
            // field is absent or inaccessible, the exception is ignored and the default color
            // stays.
            final Field field = list.getClass().getDeclaredField("mTextColor");
            field.setAccessible(true);
            field.setInt(list, EpgController.getInstance(this).getThemeColor(R.attr.color_text_title));
        } catch (final Exception e) {
            // ignore
        }
    }

    @Override
    public final void onConfigurationChanged(@NonNull final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The delegate's view factory and onCreate run before super.onCreate, so AppCompat is set
        // up before any layout is inflated.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);

        // A null state means a fresh start, so the highlight goes back to the first header; on
        // recreation the stored position is kept.
        if (savedInstanceState == null) {
            selectedHeader = 0;
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public final void onHeaderClick(final Header header, final int position) {
        super.onHeaderClick(header, position);

        // The position is stored before invalidateHeaders rebuilds the list, so the rebuilt rows
        // pick up the new highlight.
        selectedHeader = position;
        invalidateHeaders();
    }

    @Override
    public void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    public final void onTitleChanged(final CharSequence title, final int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public final void setContentView(@LayoutRes final int layoutResID) {
        // Content goes through the delegate instead of the framework, so it lands inside
        // AppCompat's own layout; the other setContentView and addContentView overloads do the
        // same.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(final View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public final void setContentView(final View view, final ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public final void addContentView(final View view, final ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    @NonNull
    public final MenuInflater getMenuInflater() {
        // Menus are inflated by the delegate, so AppCompat menu attributes are understood.
        return getDelegate().getMenuInflater();
    }

    @Override
    public final void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * The adapter passed in is ignored; a HeaderAdapter over the static headers is used instead,
     * and if no headers were built yet, building is attempted and an empty list is the fallback.
     * Any exception is logged rather than thrown.
     */
    @Override
    public final void setListAdapter(final ListAdapter adapter) {
        try {
            if (headers == null) {
                onBuildHeaders(headers);
                if (headers == null) {
                    headers = new ArrayList<>();
                }
            }

            // onIsMultiPane decides whether the adapter may highlight the selected row, which it
            // does only in the two-pane layout.
            super.setListAdapter(new HeaderAdapter(this, headers, onIsMultiPane()));
        } catch (final Exception e) {
            EpgController.logException("Error on setListAdapter", e);
        }
    }

    /**
     * Shows one pref_header_item row per header, with an optional icon, title and summary.
     */
    public static final class HeaderAdapter extends ArrayAdapter<Header> {

        public static final class ViewHolder {
            public TextView title;
            public ImageView icon;
            public TextView summary;
        }

        public final LayoutInflater inflater;
        public final int layoutRes;
        public final boolean showIcons;
        public final boolean multiPane;

        public HeaderAdapter(final Context context, final List<Header> objects, final boolean multiPane) {
            super(context, 0, objects);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutRes = R.layout.pref_header_item;
            showIcons = true;
            this.multiPane = multiPane;
        }

        @Override
        public final int getCount() {
            // Any exception from the base count is logged and treated as an empty list.
            try {
                return super.getCount();
            } catch (final Exception e) {
                EpgController.log("getCount() was null", false, false, false);
                return 0;
            }
        }

        @NonNull
        @Override
        public final View getView(final int position, View convertView, @NonNull final ViewGroup parent) {
            // Create ViewHolder and InflatedView for the same row layout
            // just once
            ViewHolder holder;
            // A new row is inflated only when no recycled view is offered; its child views are
            // cached in a ViewHolder tag so recycled rows skip the lookups.
            if (convertView == null) {
                convertView = inflater.inflate(layoutRes, parent, false);

                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.preference_header_list_item_icon);
                holder.title = convertView.findViewById(R.id.preference_header_list_item_title);
                holder.summary = convertView.findViewById(R.id.preference_header_list_item_summary);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // All view fields must be updated every time,
            // because the view may be recycled
            final Header item = getItem(position);
            if (item != null) {
                try {
                    if (showIcons) {
                        // An iconRes of 0 means the header has no icon, so the icon view is
                        // hidden.
                        if (item.iconRes == 0) {
                            holder.icon.setVisibility(View.GONE);
                        } else {
                            holder.icon.setVisibility(View.VISIBLE);
                            holder.icon.setImageResource(item.iconRes);
                            // Both icon and title are set in every case because rows are recycled:
                            // with position 2 selected in two-pane mode, row 2 gets the selected
                            // color and any recycled row that carried it is reset to the normal
                            // colors.
                            if (selectedHeader == position && multiPane) {
                                holder.icon.setColorFilter(EpgController.getInstance(getContext()).getThemeColor(R.attr.colorSettingsIconSelected));
                                holder.title.setTextColor(EpgController.getInstance(getContext()).getThemeColor(R.attr.colorSettingsIconSelected));
                            } else {
                                holder.icon.setColorFilter(EpgController.getInstance(getContext()).getThemeColor(R.attr.colorSettingsIcon));
                                holder.title.setTextColor(EpgController.getInstance(getContext()).getThemeColor(R.attr.colorTextMain));
                            }
                        }
                    } else {
                        holder.icon.setImageResource(item.iconRes);
                    }

                    holder.title.setText(item.getTitle(getContext().getResources()));
                    final CharSequence summary = item.getSummary(getContext().getResources());
                    // A null or empty summary hides the summary view, so the title row does not
                    // keep a blank line.
                    if (!TextUtils.isEmpty(summary)) {
                        holder.summary.setVisibility(View.VISIBLE);
                        holder.summary.setText(summary);
                    } else {
                        holder.summary.setVisibility(View.GONE);
                    }
                } catch (final Exception e) {
                    // A failure while filling one row is logged, and the row is returned as far as
                    // it was filled.
                    EpgController.logException("Exception", e);
                }
            }

            return convertView;
        }
    }
}
