/*
 * Fourth page of the showcase: back reopens the third page and next opens the fifth. Each move
 * starts a fresh activity and then finishes this one, so pages replace each other and never pile
 * up on the back stack.
 */
package com.startapp.smtrail.showcase;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.startapp.smtrail.R;

public class Page_3 extends AppCompatActivity implements View.OnClickListener {

    protected TextView back_showcase;
    protected TextView next_showcase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_showcase_m3);
        back_showcase = findViewById(R.id.back_showcase);
        next_showcase = findViewById(R.id.next_showcase);

        back_showcase.setOnClickListener(this);
        next_showcase.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.back_showcase:
                startActivity(new Intent(this, Page_2.class));
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                finish();
                break;
            case R.id.next_showcase:
                startActivity(new Intent(this, Page_4.class));
                // Entering from the right and leaving to the left marks a forward move, the mirror
                // of the backward slide above.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left) ;
                finish();
                break;
        }
    }
}
