/*
 * Shows a titled dialog with a description text field and Skip, Done and Cancel buttons, all three
 * wired to the one listener given through setListener. The caller must set the listener before the
 * dialog is created, tell the buttons apart by the which argument, and read the text with
 * getDescription.
 */
package co.telvedor.cotaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

public class DescriptionDialog extends DialogFragment{
    DialogInterface.OnClickListener clickListener;
    View view;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        view = getActivity().getLayoutInflater()
                .inflate(R.layout.popup_description, null);
        builder.setView(view)
                .setTitle(getResources().getString(R.string.set_description))
                .setNeutralButton(R.string.skip, clickListener)
                .setPositiveButton(R.string.done, clickListener)
                .setNegativeButton(R.string.cancel, clickListener);
        return builder.create();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Takes effect only if called before onCreateDialog runs; a null listener leaves the buttons
     * simply dismissing the dialog.
     */
    public void setListener(DialogInterface.OnClickListener clickListener){
        this.clickListener = clickListener;
    }

    public String getDescription(){
        // view is assigned in onCreateDialog, so calling this before the dialog is created fails.
        EditText description = (EditText) view.findViewById(R.id.descriptionField);
        return description.getText().toString();
    }
}
