/*
 * Asks a yes-or-no question in a fixed-height popup and reports the answer to a
 * ConfirmationInterface before closing. setQuestion must be called before the view is created, and
 * setConfirmationInterface before a button is pressed.
 */
package com.startapp.smtrail.popup;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.startapp.smtrail.R;

public class ConfirmationPopup extends BasePopup implements android.view.View.OnClickListener {

    private TextView yes, no;
    private String question;
    private ConfirmationInterface confirmationInterface;

    public interface ConfirmationInterface{
        void yesSelected();
        void noSelected();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The window is resized only once the dialog and its window exist. The height comes from
        // the popup_confirmation dimension, truncated to whole pixels by the int cast.
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
            layoutParams.height = (int) getResources().getDimension(R.dimen.popup_confirmation);
            getDialog().getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        yes = v.findViewById(R.id.confirm_yes);
        no = v.findViewById(R.id.confirm_no);

        // Both buttons share onClick. The question text set below is read only once, so a later
        // setQuestion call does not update it. The scrolling movement method lets a long question
        // scroll inside its TextView.
        yes.setOnClickListener(this::onClick);
        no.setOnClickListener(this::onClick);
        ((TextView) v.findViewById(R.id.confirm_question)).setText(question);
        ((TextView) v.findViewById(R.id.confirm_question)).setMovementMethod(new ScrollingMovementMethod());

        return v;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    @Override
    public void onClick(View view) {
        // Any click that is not on the yes button counts as no. The listener, which must be
        // non-null, is called before dismiss.
        if(view.getId() == R.id.confirm_yes) confirmationInterface.yesSelected();
        else confirmationInterface.noSelected();
        dismiss();
    }

    public void setConfirmationInterface(ConfirmationInterface confirmationInterface) {
        this.confirmationInterface = confirmationInterface;
    }

    @Override
    public int getLayoutId() {
        return R.layout.popup_confirmation;
    }

}
