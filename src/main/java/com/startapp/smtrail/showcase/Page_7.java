/*
 * Final showcase page: back reopens the previous page, end closes the showcase, and two views hand
 * off to other apps, one opening a web address and one composing an email, both read from string
 * resources. Those two hand-offs leave this page open, so returning from the browser or mail app
 * lands back here.
 */
package com.startapp.smtrail.showcase;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.startapp.smtrail.R;

public class Page_7 extends AppCompatActivity implements View.OnClickListener {


    protected TextView back_showcase;
    protected TextView end_showcase;
    protected TextView btn_link_web_admin;
    protected TextView  btn_link_email;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_showcase_m7);

        back_showcase = findViewById(R.id.back_showcase);
        end_showcase = findViewById(R.id.end_showcase);
        btn_link_web_admin = findViewById(R.id.btn_link_web_admin);
        btn_link_email = findViewById(R.id.btn_link_email);

        back_showcase.setOnClickListener(this);
        end_showcase.setOnClickListener(this);
        btn_link_web_admin.setOnClickListener(this);
        btn_link_email.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_showcase: {
                startActivity(new Intent(this, Page_6.class));
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                finish();
                break;
            }
            case R.id.end_showcase: {
                finish();
                break;
            }
            case R.id.btn_link_web_admin: {
                // The address is opened with a generic view intent, which lets the system choose
                // the app that handles its scheme.
                String url = getString(R.string.showcase_7_1_link_web_admin_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                break;
            }
            case R.id.btn_link_email:
                // SENDTO with a mailto URI limits the handlers to mail apps, and the chooser,
                // titled from resources, asks the user to pick one each time.
                Intent i = new Intent(Intent.ACTION_SENDTO);
                Uri uri = Uri.fromParts("mailto", getString(R.string.showcase_7_3_link_email_address), null);
                i.setData(uri);
                startActivity(Intent.createChooser(i, getString(R.string.showcase_7_3_link_email_choose)));
        }
    }

}
