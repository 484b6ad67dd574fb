/*
 * Shows the first showcase screen, which offers two ways out: one view closes the screen, the
 * other moves on to the second page. Both paths finish this activity, so it never stays beneath
 * the later pages.
 */
package com.startapp.smtrail.showcase;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.startapp.smtrail.R;

public class Page_0 extends AppCompatActivity implements View.OnClickListener {

    protected TextView skip_showcase;
    protected TextView init_showcase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_showcase_m0);

        skip_showcase = findViewById(R.id.skip_showcase);
        init_showcase = findViewById(R.id.init_showcase);

        skip_showcase.setOnClickListener(this);
        init_showcase.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.skip_showcase:
                finish();
                break;
            case R.id.init_showcase:
                startActivity(new Intent(this, Page_1.class));
                // The fade pair has to follow startActivity directly so it replaces the system's
                // default animation for this switch.
                overridePendingTransition(R.anim.fadein, R.anim.fadeout) ;
                finish();
                break;
        }
    }
}
