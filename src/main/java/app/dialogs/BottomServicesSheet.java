/*
 * Shows the service list in a bottom sheet with a quick-search field that filters it. The caller
 * fills services, selectedServiceId and enabled before showing, because onCreateView passes them
 * to ServiceSelectionAdapter. The dialog gets a BottomSheetShowListener that holds this fragment.
 * The first keystroke expands the sheet, and each keystroke passes the full search text to the
 * adapter as a filter.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.ContentFragment;
import app.decor.BaseEventAdapter2;
import app.list.ServiceSelectionAdapter;

import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.ui.StatefulLayoutManager;

public class BottomServicesSheet extends BottomSheetDialogFragment {

    public ContentFragment services;
    public static final int DEFAULT_MODE = 0;
    public String selectedServiceId;
    /**
     * The text watcher uses this to reach the design_bottom_sheet container, so it has to be set
     * before the user types.
     */
    public BottomSheetDialog sheetDialog;
    /**
     * Turns true at the first text change and stays true, so the expansion runs once per fragment
     * instance.
     */
    public boolean searchActive = false;
    public boolean enabled = true;

    @Override
    @NonNull
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        BottomSheetDialog dialog = (BottomSheetDialog)super.onCreateDialog(savedInstanceState);

        dialog.setOnShowListener(new BottomSheetShowListener(this));

        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.bottom_sheet_services, container, false);

        RecyclerView recyclerViewServices = (RecyclerView) contentView.findViewById(R.id.ListViewServices);
        // The adapter receives these fields as they are when the view is created; later changes to
        // them are not passed on here.
        BaseEventAdapter2 adapter = new ServiceSelectionAdapter(getActivity(), recyclerViewServices, services, selectedServiceId, enabled);
        recyclerViewServices.setLayoutManager(new StatefulLayoutManager(getActivity()));
        recyclerViewServices.setAdapter(adapter);

        // Adds a divider only when the list has no decoration yet.
        if (recyclerViewServices.getItemDecorationCount() == 0)
            recyclerViewServices.addItemDecoration(new DividerItemDecoration(recyclerViewServices.getContext(), DividerItemDecoration.VERTICAL));

        final EditText search = (EditText)contentView.findViewById(R.id.editTextQuickSearch);

        search.addTextChangedListener(new TextWatcher() {

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any exception in this block is caught and ignored; one thrown during expansion
                // also skips the filter call for that keystroke.
                try {
                    if (search != null && search.getText() != null) {
                        // Expand the sheet once when the user starts searching
                        if (!searchActive) {
                            searchActive = true;
                            FrameLayout bottomSheet = (FrameLayout) sheetDialog.findViewById(R.id.design_bottom_sheet);
                            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                            // Turning off fit-to-contents keeps the expanded sheet at full parent
                            // height while the filtered list shrinks.
                            BottomSheetBehavior.from(bottomSheet).setFitToContents(false);
                        }
                        // The whole current text is sent each time, not just the changed range.
                        adapter.setFilterText(search.getText().toString());
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public final void afterTextChanged(Editable s) {
            }
        });

        return contentView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
