/*
 * Lists time choices for a selection sheet. Each load asks the controller for its overview entries
 * and wraps each one as an EpgEvent, with its text as the title, its date as the start and its
 * list position as the progress. Binding shows each row with an icon chosen from the title and
 * highlights the row whose title equals the selected text. The constructor loads the list right
 * away, and a refresh reloads the same data.
 */
package app.dialogs;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.ContentFragment;
import app.adapters.ItemAdapter;
import app.core.EpgController;
import app.detail.ItemClickListener;
import app.model2.EpgEvent;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;
import app.model2.Timestamped;
import app.decor.BaseEventAdapter2.PageResult;

import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.List;

public final class TimeSelectionAdapter extends ItemAdapter<TimeSelectionAdapter.TimeViewHolder> {
    public static final int DEFAULT_TYPE = 0;
    public final String defaultSelection;
    public final Drawable primeIcon;
    public final Drawable defaultIcon;
    public final int itemLayoutRes;
    public final boolean multiSelect;
    public final String selectedText;

    public static final class TimeViewHolder extends RecyclerView.ViewHolder {
        public final TextView text;
        public final ImageView icon;
        public final RelativeLayout selectionLine;

        public TimeViewHolder(@NonNull View itemView) {
            super(itemView);
            this.text = itemView.findViewById(R.id.timeText);
            this.icon = itemView.findViewById(R.id.imageButtonLogo);
            this.selectionLine = itemView.findViewById(R.id.layoutSelectionLine);
        }
    }

    public TimeSelectionAdapter(FragmentActivity activity, RecyclerView recycler, String defaultSelection, CharSequence selectedText, boolean multiSelect) {
        super(activity, recycler, new MovieDiffCallback());
        tag = "TimeSelection";
        this.defaultSelection = defaultSelection;

        primeIcon = EpgController.getOrCreateInstance(activity).getThemeDrawable(R.attr.icon_drawer_bouquet);
        defaultIcon = EpgController.getOrCreateInstance(activity).getThemeDrawable(R.attr.icon_list_timer);

        itemLayoutRes = R.layout.listitem_time_selection;
        this.multiSelect = multiSelect;
        // A null selected text becomes an empty string, so the equals check in binding never
        // dereferences null.
        if (selectedText != null)
            this.selectedText = selectedText.toString();
        else
            this.selectedText = "";
        // Populates the list at construction, so the adapter has rows before any refresh.
        reload(null, null, false);
    }

    @Override
    public int getMaxItems() {
        return 10000;
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }

    @Override
    public void onTimeAvailable(int position, List elements) {
        EpgController.getOrCreateInstance(ContentFragment.mainActivity).runTask("", "SPINNER_TIME_AVAILABLE");
    }

    @Override
    public void onRefresh(int forceRefresh) {
        // The forceRefresh value is ignored, and every refresh reloads the full list.
        reload(null, null, false);
    }

    @Override
    public PageResult loadData(int page, int position, ServiceBouquet bouquid, ServiceEntry service) {
        PageResult pageResult = new PageResult();
        final ArrayList<EpgEvent> events = new ArrayList<EpgEvent>();

        EpgController epgController = EpgController.getOrCreateInstance(ContentFragment.mainActivity);
        int overviewProgress = 0;
        // multiSelect is passed for both boolean flags of the overview query.
        for (Timestamped item : epgController.getOverviewEvents(0, false, multiSelect, multiSelect)) {
            EpgEvent event = new EpgEvent();
            event.setTitle(item.text);
            event.setStart(item.date);
            event.setProgress(overviewProgress);
            events.add(event);
            overviewProgress++;
        }

        pageResult.events = events;
        pageResult.totalCount = events.size();
        pageResult.page = 0;
        return pageResult;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TimeViewHolder viewHolder = ((TimeViewHolder) holder);
        EpgEvent event = getItemAt(position, true);
        viewHolder.text.setText(event.getTitle());

        // The check is case-sensitive, so only titles containing exactly "Prime" get the bouquet
        // icon.
        if (event.getTitle().contains("Prime")) {
            viewHolder.icon.setImageDrawable(primeIcon);
        } else {
            viewHolder.icon.setImageDrawable(defaultIcon);
        }

        // The selected row gets a highlight background that depends on the skin, and bold text.
        if (selectedText.equals(event.getTitle())) {
            if (EpgController.getInstance().isDarkSkin())
                viewHolder.selectionLine.setBackgroundResource(R.drawable.chip_selection_dark);
            else
                viewHolder.selectionLine.setBackgroundResource(R.drawable.chip_selection);
            viewHolder.text.setTypeface(null, Typeface.BOLD);
        } else {
            viewHolder.text.setTypeface(null, Typeface.NORMAL);
            viewHolder.selectionLine.setBackgroundDrawable(null);
        }

        // The row and its text get the same listener arguments, so a tap on either behaves the
        // same.
        viewHolder.itemView.setOnClickListener(new ItemClickListener(this, holder, 1));
        viewHolder.text.setOnClickListener(new ItemClickListener(this, holder, 1));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TimeViewHolder(LayoutInflater.from(context).inflate(itemLayoutRes, parent, false));
    }

}
