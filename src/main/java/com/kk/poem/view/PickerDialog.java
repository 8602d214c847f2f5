/*
 * A list dialog offering the stages, which reports one result to the listener given at
 * construction. The values are built once in the constructor and back both the adapter and the
 * click lookup, so a list position is also an index into values. A row tap, the cancel button and
 * a platform cancel each end the dialog and call onPicked.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.poem.common.FontApplier;
import com.kk.poem.wyw.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stage picker: the "all" label followed by the stages of wyw.db. A choice is reported with its
 * label; the cancel button or cancelling the dialog (back key) reports null.
 */
public class PickerDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {
    private Listener listener;
    private List<String> values;
    private TextView titleText;
    private ListView listView;
    private Button cancelButton;

    public PickerDialog(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_picker);

        values = new ArrayList<String>();
        // Index 0 is the all label, so a tap on row 0 reports that label and row n reports the
        // (n-1)th stage value.
        values.add(context.getString(R.string.jieduan_all));
        values.addAll(Arrays.asList(context.getResources().getStringArray(R.array.view_jieduan_values)));

        titleText = (TextView) findViewById(R.id.picker_title);
        listView = (ListView) findViewById(R.id.picker_list);
        cancelButton = (Button) findViewById(R.id.picker_cancel_button);
        FontApplier.applyFont(context, titleText, cancelButton);

        listView.setAdapter(new ArrayAdapter<String>(context, R.layout.dialog_list_item, R.id.list_item_text, values));
        listView.setOnItemClickListener(this);
        cancelButton.setOnClickListener(this);

        // Fires on the back key or another platform cancel but not on dismiss(), so the cancel
        // button's own null report is not repeated here.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PickerDialog.this.listener.onPicked(null);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dismiss();
        listener.onPicked(values.get(position));
    }

    @Override
    public void onClick(View v) {
        if (v.equals(cancelButton)) {
            dismiss();
            listener.onPicked(null);
        }
    }

    public interface Listener {
        void onPicked(String value);
    }
}
