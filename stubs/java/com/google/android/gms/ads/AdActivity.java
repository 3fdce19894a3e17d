// Stand-in for com.google.android.gms.ads.AdActivity (play-services-ads 19.7): the full-screen placeholder
// that InterstitialAd.show() opens. A tap or Back closes it, and the shown ad reports onAdClosed.
// The app manifest declares it.
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView placeholder = new TextView(this);
        placeholder.setText("Anuncio");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.LTGRAY);
        placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(placeholder);
    }

    @Override
    public void finish() {
        super.finish();
        InterstitialAd ad = InterstitialAd.showing;
        InterstitialAd.showing = null;
        if (ad != null) {
            ad.onClosed();
        }
    }
}
