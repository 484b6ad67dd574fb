/*
 * Shows a notice popup with a single OK button, sized from two dimension resources, and tells a
 * MapAdviseInterface when OK is pressed.
 */
package com.startapp.smtrail.popup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.startapp.smtrail.R;

public class MapAdvisePopup extends BasePopup implements android.view.View.OnClickListener {

    private MapAdviseInterface mapAdviseInterface;

    public interface MapAdviseInterface{
        void okClicked();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The height uses the same popup_description dimension as DescriptionPopup's height, and
        // the width uses the popup_confirmation dimension. The size is applied only once the
        // dialog window exists.
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
            layoutParams.height = (int) getResources().getDimension(R.dimen.popup_description);
            layoutParams.width = (int) getResources().getDimension(R.dimen.popup_confirmation);
            getDialog().getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        v.findViewById(R.id.btn_ok).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View view) {
        // dismiss is requested before okClicked runs. The listener must be set before the button
        // is pressed, since it is called without a null check.
        dismiss();
        mapAdviseInterface.okClicked();
    }

    public void setMapAdviseInterface(MapAdviseInterface mapAdviseInterface) {
        this.mapAdviseInterface = mapAdviseInterface;
    }

    @Override
    public int getLayoutId() {
        return R.layout.popup_map_advise;
    }

}
