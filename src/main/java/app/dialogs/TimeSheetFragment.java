/*
 * Shows a list of times in a bottom sheet using TimeSelectionAdapter, laid out vertically with
 * dividers. The caller sets title, selectedTime and highlight before showing, and onCreateView
 * hands their values to the adapter once, when the view is built.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import de.zenrotec.dreamepg.premium.R;
import de.zenrotec.dreamepg.ui.StatefulLayoutManager;

public class TimeSheetFragment extends BottomSheetDialogFragment {

    /**
     * Title, preselected time and highlight flag are read only in onCreateView, so changing them
     * after the view exists has no effect here.
     */
    public CharSequence title;
    public String selectedTime;
    public boolean highlight;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.bottom_sheet_time, container, false);

        RecyclerView recyclerViewServices = (RecyclerView) contentView.findViewById(R.id.ListViewTime);
        TimeSelectionAdapter adapter = new TimeSelectionAdapter(getActivity(), recyclerViewServices, selectedTime, title, highlight);
        recyclerViewServices.setLayoutManager(new StatefulLayoutManager(getActivity()));
        recyclerViewServices.setAdapter(adapter);

        // A divider is added only when the list has no decoration yet.
        if (recyclerViewServices.getItemDecorationCount() == 0)
            recyclerViewServices.addItemDecoration(new DividerItemDecoration(recyclerViewServices.getContext(), DividerItemDecoration.VERTICAL));

        return contentView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
