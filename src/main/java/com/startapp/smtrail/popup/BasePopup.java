package com.startapp.smtrail.popup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog showing the layout its subclass names; subclasses look their views up in the view
 * returned by super.onCreateView.
 */
public abstract class BasePopup extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layouts carry their own titles.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here, because the dialog adds the view itself; the container, if any, only
        // sets its layout params.
        return inflater.inflate(getLayoutId(), container, false);
    }

    /**
     * The layout that onCreateView inflates.
     */
    public abstract int getLayoutId();
}
