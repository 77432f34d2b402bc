/*
 * Shows an about screen: the installed version name is filled into the version text, and three
 * tappable views open the website, a mail composer and the terms page through intents built from
 * string resources. An analytics session is opened in onStart with an "about" event and closed in
 * onStop, so it covers only the time the screen is visible.
 */
package org.telvolor.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import org.telvolor.utils.AndroidUtils;

public class About extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        TextView version = (TextView) findViewById(R.id.about_version);
        PackageInfo pi = AndroidUtils.getPackageInfo(this);
        // The layout's version text holds a %1 placeholder that is replaced by versionName; for
        // example "Version %1" with versionName 2.3 becomes "Version 2.3".
        version.setText(version.getText().toString().replace("%1", pi.versionName));
        View website = findViewById(R.id.about_website);
        website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri url = Uri.parse(getText(R.string.about_website).toString());
                Intent i = new Intent(Intent.ACTION_VIEW, url);
                startActivity(i);                
            }
        });
        View email = findViewById(R.id.about_email);
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri url = Uri.parse("mailto:" + getText(R.string.about_email).toString());
                // ACTION_SENDTO with a mailto: URI is only handled by apps that send messages, so
                // a device may have no receiver for it.
                Intent i = new Intent(Intent.ACTION_SENDTO, url);
                try {                    
                    startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(About.this, R.string.err_intent_reject,
                        Toast.LENGTH_SHORT).show();
                }
            }
        });
        View toc = findViewById(R.id.about_tos);
        toc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri url = Uri.parse(getText(R.string.about_tosurl).toString());
                Intent i = new Intent(Intent.ACTION_VIEW, url);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
        FlurryAgent.onEvent("about");
    }

    @Override
    protected void onStop() {
        // The analytics session ends before the superclass stop, the reverse of the order used in
        // onStart.
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

}
