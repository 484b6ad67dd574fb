/*
 * Dialog that shows an error text and closes when its one button is pressed. The text is read
 * once, when the view is created, so setDescription must be called before the dialog is shown;
 * calling it later leaves the text already on screen unchanged.
 */
package com.startapp.smtrail.popup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.startapp.smtrail.R;

/**
 * Shows an error text with one button that closes it.
 */
public class ErrorPopup extends BasePopup implements android.view.View.OnClickListener {

    private String description;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base class inflates popup_error through getLayoutId, so the views below are looked
        // up in that layout.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        ((TextView) v.findViewById(R.id.error_description)).setText(description);
        v.findViewById(R.id.error_ok).setOnClickListener(this);
        return v;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    @Override
    public int getLayoutId() {
        return R.layout.popup_error;
    }
}
