/*
 * A progress label slides along a background bar, and both the label text and the content
 * description show the percentage. The child layout is inflated into this view once inflation
 * finishes, which needs the context to be an Activity.
 */
package com.startapp.smtrail.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.startapp.smtrail.R;

public class ProgressBar extends RelativeLayout {

    TextView progress;
    LinearLayout background;

    public ProgressBar(Context context) {
        super(context);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Getting layout inflater from context
        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();

        // Inflating layout resource and passing this instance as the parent
        inflater.inflate(R.layout.view_progressbar, this);

        // Setting up view items
        setupViewItems();
    }

    private void setupViewItems() {
        progress = findViewById(R.id.progressbar_progress);
        background = findViewById(R.id.progressbar_background);
    }

    /**
     * The label's left margin is that percentage of the free track, the bar width minus the label
     * width. With a 500 px bar, a 100 px label and 50, it is 200 px. Both widths are 0 until
     * layout has run, and the new params replace any set in XML.
     */
    public void setProgress(int currentStep) {
        int progressWidth = background.getWidth();
        int widthOfElements = progressWidth - progress.getWidth();
        progress.setText(currentStep + "%");
        setContentDescription(getContext().getString(R.string.percentage_done) + " " + currentStep + "%");

        RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins((currentStep * widthOfElements) / 100, 0, 0, 0);

        progress.setLayoutParams(params);
    }
}
