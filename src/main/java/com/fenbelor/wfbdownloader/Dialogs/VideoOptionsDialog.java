/*
 * Builds a dialog from the video_options layout, passes its dialogViewGroup container to
 * Utility.setFont, and returns the created AlertDialog. A listener can be stored with
 * setOnUpdateListener.
 */
package com.fenbelor.wfbdownloader.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenbelor.wfbdownloader.R;
import com.fenbelor.wfbdownloader.Utility;

public class VideoOptionsDialog extends DialogFragment {

    onUpdateListener listener ;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is null because the AlertDialog supplies the window that the view goes into.
        View v = mInflater.inflate(R.layout.video_options, null);

        ViewGroup viewGroup = (ViewGroup) v.findViewById(R.id.dialogViewGroup);
        Utility.setFont(getActivity() , viewGroup);
        builder.setView(v);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setOnUpdateListener(onUpdateListener listener){
        this.listener = listener ;
    }

    public interface onUpdateListener{
        public void onThekerAdded(String message);
        public void onupdate();
    }
}
