/*
 * Shows a screen whose panel slides off to reveal a camera QR scanner once camera permission is
 * granted. Only codes beginning with "EldaRex:" are accepted, and each new token goes to a
 * background task that checks it together with the current user id. The scanning flag tells
 * onResume and onPause whether the camera should run. The busy flag makes scans ignored while a
 * check is in progress. A "success" answer sends stats and slides the panel back with a
 * confirmation whose button closes the screen.
 */
package com.eldarex.alofokeplay.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.utilities.Utility;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Screen that scans a QR code of the form "EldaRex:<token>" with the camera, sends the token for
 * checking in the background and shows a success panel when the answer is "success".
 */
public class ActivityQRReader extends ActivityBaseEldaRex implements ZXingScannerView.ResultHandler {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the camera
     * request made in requestShowReader.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 101;

    private ZXingScannerView scannerView;
    /**
     * Becomes true only after the reveal animation ends and the camera starts, and false again in
     * closeActivity; lifecycle callbacks use it to decide whether to touch the camera.
     */
    private boolean scanning;
    /**
     * True from GetDataTask.onPreExecute until onPostExecute; handleResult drops results while it
     * is set but still resumes the preview.
     */
    private boolean busy;
    /**
     * Last token handed to a GetDataTask, compared in handleResult so the same code scanned
     * repeatedly is sent only once.
     */
    private String lastToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call upper
        super.onCreate(savedInstanceState);
        // Load layout
        setContentView(R.layout.activity_qrreader);
        // Prepare toolbar
        try {
            // getSupportActionBar returns null when the theme has no action bar; the empty catch
            // lets the screen load even if toolbar setup throws.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setIcon(null);
                getSupportActionBar().setLogo(null);
                getSupportActionBar().setTitle(R.string.activity_qrreader_title);
            }
        } catch (Exception ex) {
        }
        // Initialize display controls
        initializeControls();
    }

    private void initializeControls() {
        // Build fonts
        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/centurygothic.ttf");
        // Set the default font for the internal textfields
        TextView textViewTitle = findViewById(R.id.textViewTitle);
        textViewTitle.setTypeface(tf);
        TextView textViewSubTitle = findViewById(R.id.textViewSubTitle);
        textViewSubTitle.setTypeface(tf);
        TextView textViewMessage = findViewById(R.id.textViewMessage);
        textViewMessage.setTypeface(tf);
        Button buttonScanner = findViewById(R.id.buttonScanner);
        buttonScanner.setTypeface(tf);
        // Initialize controls
        lastToken = "";
        // Both flags start false, so the camera stays off until the user taps the button and the
        // reveal finishes.
        busy = false;
        scanning = false;
        scannerView = findViewById(R.id.scannerView);
        // Prepare scanners
        ArrayList<BarcodeFormat> formats = new ArrayList<>();
        // Restricting to QR_CODE means other barcode types are not decoded at all.
        formats.add(BarcodeFormat.QR_CODE);
        scannerView.setFormats(formats);
        buttonScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap always goes through the permission check rather than opening the camera
                // directly.
                requestShowReader();
            }
        });
    }

    private void showReader() {
        // Slide the container down to reveal the camera scanner
        final RelativeLayout container = findViewById(R.id.relativeLayoutContainer);
        // Full screen height in pixels; topMargin grows from 0 to this value, pushing the
        // container off screen, e.g. with 1920 pixels the margin is 960 halfway through the 500
        // ms.
        final int translation = Utility.GetDisplayMetrics(getApplicationContext()).heightPixels;
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The cast requires the container's parent to be a RelativeLayout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
                params.topMargin = (int) (translation * (interpolatedTime));
                container.setLayoutParams(params);
            }
        };
        a.setDuration(500);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The camera starts only once the panel has moved away, and scanning is set after
                // it so onResume during the animation does not start the camera early.
                scannerView.setResultHandler(ActivityQRReader.this);
                scannerView.startCamera();
                scanning = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        container.startAnimation(a);
    }

    /**
     * Three paths: permission held opens the reader at once; a previously denied permission shows
     * an explanation dialog whose OK asks again; otherwise the system prompt appears directly.
     * Both prompts answer through onRequestPermissionsResult.
     */
    private void requestShowReader() {
        // check permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // Explanation alert
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ActivityQRReader.this);
                dlgAlert.setTitle(R.string.alert_camerapermision_title);
                dlgAlert.setMessage(R.string.alert_camerapermision_text);
                dlgAlert.setPositiveButton(R.string.alert_confirmok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //Prompt the user once explanation has been shown
                        ActivityCompat.requestPermissions(ActivityQRReader.this,
                                new String[]{Manifest.permission.CAMERA},
                                MY_PERMISSIONS_REQUEST_CAMERA);
                    }
                });
                // Cancel only dismisses the dialog; the user can tap the scan button to be asked
                // again.
                dlgAlert.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                dlgAlert.create();
                dlgAlert.show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            }
        } else {
            // Ok, continue and show reader
            showReader();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A cancelled request yields an empty grantResults, and a denial a non-granted value;
            // in both cases nothing happens and the panel stays in place.
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Ok, continue
                    showReader();
                }
            }
        }
    }

    /**
     * Runs on the main thread from onPostExecute. It recolours the panel, rewires the button so
     * later taps close the screen, and slides the panel back over the scanner.
     */
    public void qrSuccess() {
        final RelativeLayout container = findViewById(R.id.relativeLayoutContainer);
        container.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.colorAccent));
        TextView textViewSubTitle = findViewById(R.id.textViewSubTitle);
        TextView textViewMessage = findViewById(R.id.textViewMessage);
        textViewSubTitle.setText(R.string.message_qrsuccess_title);
        textViewMessage.setText(R.string.message_qrsuccess_text);
        Button buttonScanner = findViewById(R.id.buttonScanner);
        buttonScanner.setText(R.string.alert_confirmok);
        buttonScanner.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.backgroundselectorbuttoninverse));
        buttonScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        // Show success animation
        final int translation = Utility.GetDisplayMetrics(getApplicationContext()).heightPixels;
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
                // Reverse of showReader: with a 1920 pixel screen the margin is 1920 at the start,
                // 960 halfway and 0 at the end.
                params.topMargin = (int) (translation - (translation * (interpolatedTime)));
                container.setLayoutParams(params);
            }
        };
        a.setDuration(500);
        container.startAnimation(a);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item presses
        int id = item.getItemId();
        if (id == android.R.id.home) {
            closeActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the camera only if showReader had already started it, so a resume before the
        // reveal leaves it off.
        if (scanning) {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scanning) scannerView.stopCamera();
    }

    @Override
    protected void onDestroy() {
        // scannerView is already null after closeActivity; the resulting exception is caught here
        // so super.onDestroy still runs.
        try {
            scannerView.stopCamera();
            scannerView.stopCameraPreview();
            scannerView = null;
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    /**
     * Shared exit path for the toolbar home button and the success button.
     */
    private void closeActivity() {
        try {
            scannerView.stopCamera();
            scannerView.stopCameraPreview();
            // Cleared so onPause and onDestroy, reached through finish, do not stop the camera a
            // second time.
            scannerView = null;
            scanning = false;
        } catch (Exception ex) {
        }
        finish();
    }

    @Override
    public void handleResult(Result rawResult) {
        // Logs the decoded text and its barcode format at debug level.
        Utility.EldaRexLog("d", "handleResult", rawResult.getText());
        Utility.EldaRexLog("d", "handleResult", rawResult.getBarcodeFormat().toString());
        boolean valid = false;
        // While a check runs, a scan is ignored without any toast.
        if (!busy) {
            String qr = rawResult.getText();
            // Expected format: "EldaRex:<token>"
            try {
                // Text shorter than 8 characters makes substring throw; the catch below leaves
                // valid false, so the wrong-code toast is shown. E.g. "EldaRex:abc" gives token
                // "abc".
                if (qr.substring(0,8).equals("EldaRex:")) {
                    String token = qr.substring(8);
                    if (token.length() > 0) {
                        // The same token in a row is never resent, whatever the earlier answer,
                        // yet it still counts as valid so no wrong-code toast appears.
                        if (!token.equals(lastToken)) {
                            lastToken = token;
                            // THREAD_POOL_EXECUTOR runs the task on the shared pool instead of the
                            // serial AsyncTask queue.
                            new GetDataTask(token).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        valid = true;
                    }
                }
            } catch (Exception ex) {
                Utility.LogException("handleResult", ex);
            }
            // Reached for text without the prefix, an empty token after the prefix, or text too
            // short for the prefix check.
            if (!valid) {
                Toast.makeText(getApplicationContext(),R.string.alert_qrwrong, Toast.LENGTH_SHORT).show();
            }
        }
        // Resume camera with new result handler
        scannerView.resumeCameraPreview(this);
    }

    /**
     * The callbacks bracket the check: onPreExecute marks the screen busy, doInBackground fetches
     * the answer off the main thread, and onPostExecute updates the UI and clears busy.
     */
    private class GetDataTask extends AsyncTask<Void, Void, String> {

        String token;

        public GetDataTask(String token) {
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            // Set on the main thread before the background work starts, so scans that follow are
            // ignored. The 800 ms vibration gives feedback, and a failure there is swallowed.
            busy = true;
            // Alert
            try {
                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(800);
            } catch (Exception ex) {
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Result string comes from Utility using the stored user id and this token; only the
            // exact text "success" is treated as accepted.
            return Utility.DataFromPlayerToken(getApplicationContext(), Utility.getUserId(getApplicationContext()), this.token);
        }

        @Override
        protected void onPostExecute(String result) {
            // Validate response
            if (result != null && result.equals("success")) {
                // Send stats
                Utility.sendStats(getApplicationContext(), Utility.STATS_READQR, null, this.token);
                // Prepare UI
                qrSuccess();
            } else {
                // A null result or any other text shows the not-authorised toast and leaves the
                // scanner running.
                Toast.makeText(getApplicationContext(),R.string.alert_qrnoatuhorized, Toast.LENGTH_SHORT).show();
            }
            // Cleared after either branch so the next scan is processed.
            busy = false;
        }
    }
}
