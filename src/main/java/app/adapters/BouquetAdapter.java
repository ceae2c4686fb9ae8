package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import app.core.EpgController;
import app.model2.ServiceBouquet;

import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The titles of the receiver's bouquets, for bouquet spinners (signal screen, widget set-ups) and the bouquet choice
 * dialog of the service picker. {@link #items} holds the bouquets in the order of the titles; with a label the first
 * entry is the label and the bouquets follow it.
 */
public final class BouquetAdapter extends ArrayAdapter<String> {

    /**
     * With a label, adapter position p holds items.get(p - 1); e.g. position 1 is the first
     * bouquet.
     */
    public final ArrayList<ServiceBouquet> items = new ArrayList<>();
    public final Spinner spinner;
    /** First entry of the list, or null. */
    public final String firstItemLabel;

    /** The bouquets of the choice dialog. */
    public BouquetAdapter(Context context) {
        this(null, context, android.R.layout.select_dialog_item, false);
    }

    /**
     * @param spinner   the spinner shown with the adapter, or null
     * @param layout    layout of the entries
     * @param withLabel the first entry is the label "Bouquets"
     */
    public BouquetAdapter(Spinner spinner, Context context, int layout, boolean withLabel) {
        super(context, layout);
        this.spinner = spinner;
        if (spinner != null) {
            // Only spinners get the drop-down layout; the choice dialog uses the entry layout
            // alone.
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        if (withLabel) {
            this.firstItemLabel = context.getString(R.string.bouquets);
            // Added before the bouquets, so the label is always position 0.
            add(this.firstItemLabel);
        } else {
            this.firstItemLabel = null;
        }

        // Without bouquets, the list holds only the label, or nothing.
        List<ServiceBouquet> bouquets = EpgController.getOrCreateInstance(context).getBouquets();
        if (bouquets != null) {
            for (ServiceBouquet bouquet : bouquets) {
                this.items.add(bouquet);
                add(bouquet.getTitle());
            }
        }
    }

    @Override
    public String getItem(int position) {
        // A position past the end is logged and gives an empty title instead of throwing.
        if (position < getCount()) {
            return super.getItem(position);
        }
        EpgController.log("ERROR: BouquetAdapter position: " + position + " size: " + getCount(), false, false, false);
        return "";
    }

    @Override
    public View getDropDownView(int position, View view, @NonNull ViewGroup parent) {
        View v = super.getDropDownView(position, view, parent);
        // Only lists with a label and a spinner are styled; the row's position and the spinner's
        // selection go along.
        if (this.firstItemLabel != null && this.spinner != null) {
            EpgController.getOrCreateInstance(getContext()).styleComboItem(v, this.firstItemLabel, position,
                    this.spinner.getSelectedItemPosition(), true);
        }
        return v;
    }
}
