/*
 * Shows a bottom sheet that lists bouquets through a selection adapter. Callers set the bouquets
 * source, selection key and selection flag through the setters before the view is created, because
 * onCreateView reads these fields once to build the adapter. Later changes do not reach a list
 * that already exists.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.ContentFragment;
import app.list.BouquetSelectionAdapter;

import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.ui.StatefulLayoutManager;

public class BouquetsSheetFragment extends BottomSheetDialogFragment {
    public String selectionKey;
    public ContentFragment bouquets;

    public boolean selectionEnabled;

    public final void setBouquets(ContentFragment bouquets) {
        this.bouquets = bouquets;
    }

    public final void setStreamzapSelectionKey() {
        // Without this call selectionKey stays null when the adapter is built.
        selectionKey = "EPG_STREAMZAP_BOUQUET_SELECTED";
    }

    public final void enableSelection() {
        selectionEnabled = true;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }


    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.bottom_sheet_bouquets, viewGroup, false);

        RecyclerView listView = view.findViewById(R.id.ListViewBouquets);
        final BouquetSelectionAdapter adapter = new BouquetSelectionAdapter(getActivity(), listView, bouquets, selectionKey, selectionEnabled);

        listView.setLayoutManager(new StatefulLayoutManager(getActivity()));
        listView.setAdapter(adapter);
        // Orientation 1 is a vertical divider, and it is added only when the list has no
        // decoration yet.
        if (listView.getItemDecorationCount() == 0) {
            listView.addItemDecoration(new DividerItemDecoration(listView.getContext(), 1));
        }
        return view;
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
