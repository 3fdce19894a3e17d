/*
 * Shows a welcome carousel of text slides with dot markers, and lets the user sign in with Google
 * or Facebook. Either button hides the buttons behind a progress bar and starts that provider's
 * flow. Its result comes back through onActivityResult, which sends Google results by request code
 * to handleSignInResult and all others to the Facebook callback manager. A successful identity is
 * written to shared preferences, then GetDataTask logs in on a background thread. On the exact
 * result "success", closeWithObjects returns RESULT_OK to the caller.
 */
package com.eldarex.alofokeplay.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;
import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.Utility;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class ActivityLogin extends ActivityBaseEldaRex {

    private ProgressBar progressBar;
    private RelativeLayout relativeLayoutFacebook;
    private RelativeLayout relativeLayoutGoogle;
    private ViewPager viewPager;
    /**
     * One marker per child of the dots layout. onPageScrolled indexes up to 5, so the layout needs
     * at least six children.
     */
    private ImageView[] imageViewDots;

    private CallbackManager callbackManager;
    private GoogleApiClient googleApiClient;
    /**
     * Holds at most one pending auto-advance. It is created in initialize and nulled in onDestroy,
     * so a late call to initAutomatic or stopAutomatic would throw, which their empty catch blocks
     * absorb.
     */
    private Handler handler;

    /**
     * Nulled in onDestroy. GetDataTask.onPostExecute reads it to tell whether the screen still
     * exists.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        initialize();
    }

    @Override
    public void onDestroy() {
        context = null;
        progressBar = null;
        relativeLayoutFacebook = null;
        relativeLayoutGoogle = null;
        imageViewDots = null;
        // Removes the pending auto-advance before handler and viewPager are nulled. A runnable
        // left queued would call getCurrentItem on a null viewPager.
        stopAutomatic();
        handler = null;
        // Detaching the adapter makes the pager remove its slide views through destroyItem before
        // the reference is dropped.
        viewPager.setAdapter(null);
        viewPager = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back event (repeat count 0) sends the whole task to the background.
        // Held-key repeats and other keys skip that, and every path still returns the superclass
        // result.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getRepeatCount() == 0) {
                    moveTaskToBack(true);
                    return super.onKeyDown(keyCode, event);
                } else {
                    return super.onKeyDown(keyCode, event);
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Google results are matched by request code, and every other request code goes to the
        // Facebook callback manager. callbackManager must therefore exist before any result
        // arrives, which initialize ensures during onCreate.
        if(requestCode == Utility.ACTIVITY_RESULT_IDENTITY_LOGIN_GOOGLE) {
            Utility.EldaRexLog("d","onRestul", "resultsss.");
            // The returned intent becomes a completed task even when sign-in failed. The failure
            // only surfaces when handleSignInResult reads the task.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
        else
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets fonts, builds the slides and dots, starts auto-advance and wires both sign-in buttons.
     * The views must be looked up before showButtons, which dereferences them.
     */
    private void initialize()  {
        Typeface centuryGothic = Typeface.createFromAsset(context.getAssets(), "fonts/centurygothic.ttf");
        Typeface centuryGothicBold = Typeface.createFromAsset(context.getAssets(), "fonts/centurygothicbold.ttf");

        // Views
        TextView viewLabelTitle = (TextView) findViewById(R.id.textViewTitle);
        viewLabelTitle.setTypeface(centuryGothicBold);
        TextView viewLabelSubTitle = (TextView) findViewById(R.id.textViewSubTitle);
        viewLabelSubTitle.setTypeface(centuryGothic);
        TextView viewLabelFacebook = (TextView) findViewById(R.id.textViewFacebook);
        viewLabelFacebook.setTypeface(centuryGothic);
        TextView viewLabelGoogle = (TextView) findViewById(R.id.textViewGoogle);
        viewLabelGoogle.setTypeface(centuryGothic);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        progressBar = (ProgressBar) findViewById(R.id.progressBarLoading);
        relativeLayoutFacebook = (RelativeLayout) findViewById(R.id.relativeLayoutFacebook);
        relativeLayoutGoogle = (RelativeLayout) findViewById(R.id.relativeLayoutGoogle);

        // Starts with the buttons shown and the progress bar hidden.
        showButtons();

        // Entries 0 to 5 are the six distinct slides, each a title plus a subtext read from string
        // resources.
        ArrayList<RootObject> customFields = new ArrayList<>();
        RootObject customFields0 = new RootObject();
        customFields0.title = getApplicationContext().getResources().getString(R.string.welcome_notification_title);
        customFields0.subtext = getApplicationContext().getResources().getString(R.string.welcome_notification_message);
        customFields.add(customFields0);

        RootObject customFields1 = new RootObject();
        customFields1.title = getApplicationContext().getResources().getString(R.string.welcome_alofokeplay_title);
        customFields1.subtext = getApplicationContext().getResources().getString(R.string.welcome_alofokeplay_message);
        customFields.add(customFields1);

        RootObject customFields2 = new RootObject();
        customFields2.title = getApplicationContext().getResources().getString(R.string.welcome_recents_title);
        customFields2.subtext = getApplicationContext().getResources().getString(R.string.welcome_recents_message);
        customFields.add(customFields2);

        RootObject customFields3 = new RootObject();
        customFields3.title = getApplicationContext().getResources().getString(R.string.welcome_search_title);
        customFields3.subtext = getApplicationContext().getResources().getString(R.string.welcome_search_message);
        customFields.add(customFields3);

        RootObject customFields4 = new RootObject();
        customFields4.title = getApplicationContext().getResources().getString(R.string.welcome_offline_title);
        customFields4.subtext = getApplicationContext().getResources().getString(R.string.welcome_offline_message);
        customFields.add(customFields4);

        RootObject customFields5 = new RootObject();
        customFields5.title = getApplicationContext().getResources().getString(R.string.welcome_list_title);
        customFields5.subtext = getApplicationContext().getResources().getString(R.string.welcome_list_message);
        customFields.add(customFields5);

        // Add fake slide for the "first" and "last" slide to take advantage from circular view pager adapter
        RootObject customFieldsFirst = new RootObject();
        // The two extra entries land at indexes 6 and 7 and repeat the notification and
        // alofokeplay slides at indexes 0 and 1. CircularViewPagerHandler swaps 0 for 6 and 7 for
        // 1, so each jump lands on identical content.
        customFieldsFirst.title = getApplicationContext().getResources().getString(R.string.welcome_notification_title);
        customFieldsFirst.subtext = getApplicationContext().getResources().getString(R.string.welcome_notification_message);
        customFields.add(customFieldsFirst);

        RootObject customFieldsLast = new RootObject();
        customFieldsLast.title = getApplicationContext().getResources().getString(R.string.welcome_alofokeplay_title);
        customFieldsLast.subtext = getApplicationContext().getResources().getString(R.string.welcome_alofokeplay_message);
        customFields.add(customFieldsLast);

        LinearLayout linearLayoutDots = (LinearLayout) findViewById(R.id.linearLayoutDots);
        linearLayoutDots.setVisibility(View.VISIBLE);
        // The markers are the layout's existing children, all reset to off. Then marker 0 is lit
        // to match the starting page set below.
        imageViewDots = new ImageView[linearLayoutDots.getChildCount()];
        for(int dot = 0; dot < imageViewDots.length; dot++) {
            imageViewDots[dot] = (ImageView)linearLayoutDots.getChildAt(dot);
            imageViewDots[dot].setImageResource(R.drawable.marcadoroff);
        }
        imageViewDots[0].setImageResource(R.drawable.marcadoron);

        PageViewAdapter pageViewAdapter = new PageViewAdapter(context,customFields);
        viewPager.setAdapter(pageViewAdapter);
        viewPager.addOnPageChangeListener(new CircularViewPagerHandler(viewPager));
        // onPageScrolled maps page 1 to dot 0, so starting at index 1 matches the dot lit above.
        viewPager.setCurrentItem(1);

        // Must exist before initAutomatic posts to it.
        handler = new Handler();
        initAutomatic();

        // Touching the pager pauses auto-advance, and lifting the finger restarts the full
        // ten-second wait. Returning false leaves the event to the pager, so swipes still work.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event != null) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        stopAutomatic();
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                        initAutomatic();
                }
                return false;
            }
        });

        initializeGoogle();
        initializeFacebook();
    }

    /**
     * Advances one page with animation, then reposts itself, so pages move every ten seconds until
     * stopAutomatic removes it. When it reaches index 7, the idle scroll state makes the handler
     * jump back to index 1.
     */
    private Runnable runnableMovePagerAutomatic = new Runnable ()   {
        public void run() {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            initAutomatic();
        }
    };

    private void initAutomatic()    {
        try {
            // Clearing any pending post first keeps only one queued at a time, so repeated touches
            // don't stack advances.
            stopAutomatic();
            handler.postDelayed(runnableMovePagerAutomatic, 10000);
        }
        catch(Exception e)  {}
    }

    private void stopAutomatic()   {
        try     {
            // Does nothing when no post is queued.
            handler.removeCallbacks(runnableMovePagerAutomatic);
        }
        catch (Exception e) {}
    }

    /**
     * Makes the eight-page pager loop. It remembers the selected page and, once scrolling settles,
     * jumps without animation from an edge page to its duplicate. While scrolling, it lights the
     * dot for whichever page covers more of the screen.
     */
    private class CircularViewPagerHandler implements ViewPager.OnPageChangeListener {
        private ViewPager mViewPager;
        private int mCurrentPosition;
        private int mScrollState;

        public CircularViewPagerHandler(final ViewPager viewPager) {
            mViewPager = viewPager;
        }

        @Override
        public void onPageSelected(int position) {
            // Only recorded here. The jump waits for SCROLL_STATE_IDLE so it doesn't interrupt the
            // settling animation.
            mCurrentPosition = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            Utility.EldaRexLog("w","PageListener",String.valueOf(position) + " - " + String.valueOf(positionOffset));
            // All markers are reset on every scroll callback, then exactly one is lit below. A
            // value of 8 or more would light none, but eight pages never reach it, since the
            // highest value is 7.5.
            for(int dot = 0; dot < imageViewDots.length;dot++) {
                imageViewDots[dot].setImageResource(R.drawable.marcadoroff);
            }
            // Adding 0.5 rounds to the page covering more of the screen: position 2 with offset
            // 0.6 gives 3.1, lighting dot 2 as page 3 takes over. Pages 0 and 6 share dot 5, and
            // pages 1 and 7 share dot 0, matching the duplicated slides, so the dot doesn't change
            // across a wrap-around jump.
            float pagePosition = position + 0.5f + positionOffset;
            if(pagePosition < 1.0f)
                imageViewDots[5].setImageResource(R.drawable.marcadoron);
            else if(pagePosition < 2.0f)
                imageViewDots[0].setImageResource(R.drawable.marcadoron);
            else if(pagePosition < 3.0f)
                imageViewDots[1].setImageResource(R.drawable.marcadoron);
            else if(pagePosition < 4.0f)
                imageViewDots[2].setImageResource(R.drawable.marcadoron);
            else if (pagePosition < 5.0f)
                imageViewDots[3].setImageResource(R.drawable.marcadoron);
            else if (pagePosition < 6.0f)
                imageViewDots[4].setImageResource(R.drawable.marcadoron);
            else if (pagePosition < 7.0f)
                imageViewDots[5].setImageResource(R.drawable.marcadoron);
            else if (pagePosition < 8.0f)
                imageViewDots[0].setImageResource(R.drawable.marcadoron);

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            handleScrollState(state);
            mScrollState = state;
        }

        private void handleScrollState(final int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                setNextItemIfNeeded();
            }
        }

        private void setNextItemIfNeeded() {
            // Only the two edge pages trigger a jump. With eight pages those are 0 and 7.
            if ((mCurrentPosition == 0) || (mCurrentPosition == mViewPager.getAdapter().getCount() -1)) {
                handleSetNextItem();
            }
        }

        private void handleSetNextItem() {
            final int lastPosition = mViewPager.getAdapter().getCount() - 1;
            if (mCurrentPosition == 0) {
                // With count 8, lastPosition is 7. From 0 the pager jumps to 6, and from 7 to 1,
                // each a copy of the page being left. Passing false skips the animation, so the
                // swap isn't visible.
                mViewPager.setCurrentItem(lastPosition - 1, false);
            }
            else if (mCurrentPosition == lastPosition) {
                mViewPager.setCurrentItem(1, false);
            }
            Utility.EldaRexLog("d","handleSetNextItem",String.format("position: %d",mCurrentPosition));
        }
    }

    /**
     * Serves one inflated view_welcome page per slide, using the view itself as the page key.
     */
    private class PageViewAdapter extends PagerAdapter {
        private final Context context;
        ArrayList<RootObject> customFields = null;
        Typeface centuryGothic;
        Typeface centuryGothicBold;
        private LayoutInflater inflater;

        public PageViewAdapter(Context context,ArrayList<RootObject> customFields) {
            this.context = context;
            if(this.customFields == null) {
                this.customFields = new ArrayList<>();
            }
            // Copies the given slides into the adapter's own list, so later changes to the
            // caller's list don't reach the pager.
            this.customFields.addAll(customFields);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            centuryGothic = Typeface.createFromAsset(context.getAssets(), "fonts/centurygothic.ttf");
            centuryGothicBold = Typeface.createFromAsset(context.getAssets(), "fonts/centurygothicbold.ttf");
        }

        @Override
        public int getCount() {
            return customFields.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and added to the container here, because PagerAdapter
            // expects instantiateItem to attach the page itself.
            View itemView = inflater.inflate(R.layout.view_welcome, null);
            TextView textViewTitle = (TextView) itemView.findViewById(R.id.textViewTitle);
            TextView textViewSubTitle = (TextView) itemView.findViewById(R.id.textViewSubTitle);
            textViewTitle.setTypeface(centuryGothicBold);
            textViewSubTitle.setTypeface(centuryGothic);
            RootObject slide = this.customFields.get(position);
            textViewTitle.setText(slide.title);
            textViewSubTitle.setText(slide.subtext);
            container.addView(itemView);

            return itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the view as its own key.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged instead of
            // keeping the old views.
            return POSITION_NONE;
        }

        @Override
        public float getPageWidth(int position) {
            // Each page fills the full pager width.
            return 1f;
        }
    }

    /**
     * Paired with hideButtons. INVISIBLE keeps the layout space, so the screen doesn't shift
     * between the two states.
     */
    private void showButtons()  {
        relativeLayoutFacebook.setVisibility(View.VISIBLE);
        relativeLayoutGoogle.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void hideButtons()  {
        relativeLayoutFacebook.setVisibility(View.INVISIBLE);
        relativeLayoutGoogle.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showMessage(int message) {
        // Resolves a string resource id into its text.
        showMessage(getApplication().getResources().getString(message));
    }

    private void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Closes only when Utility.getUserId reports a user other than INVALID_USER. The caller then
     * receives RESULT_OK with the extra "login" set to "success"; otherwise nothing changes on
     * screen.
     */
    private void closeWithObjects()   {
        if(Utility.getUserId(context) != Utility.INVALID_USER)
        {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("login","success");
            setResult(RESULT_OK,returnIntent);
            finish();
        }
    }

    // Google Login.
    private void initializeGoogle()    {
        // Asks for email and basic profile on top of the default sign-in. The client is final so
        // the click listener can capture it.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();
        final GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        Utility.EldaRexLog("d","googleSignIn", "Starting...");

        ImageButton imageButtonGoogle = (ImageButton) findViewById(R.id.imageButtonGoogle);
        imageButtonGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the buttons before the flow starts, so they can't be pressed again. Every
                // failure path in handleSignInResult shows them again.
                hideButtons();
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, Utility.ACTIVITY_RESULT_IDENTITY_LOGIN_GOOGLE);
            }
        });
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException for a failed or cancelled sign-in, which lands in the
            // catch below.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Utility.EldaRexLog("d","handleSignInResult", "success");
            Utility.EldaRexLog("d","handleSignInResult", "email: " + account.getEmail());

            String googleId = account.getId();
            // When the account carries no email, a placeholder made of the Google id plus a fixed
            // suffix is stored instead.
            String email = googleId + ".eldarex@google.com";
            if(account.getEmail() != null) {
                email = account.getEmail();
            }
            String name = account.getDisplayName();
            String picture = "";
            // Any exception while reading the photo URL, such as there being none, leaves picture
            // as an empty string.
            try
            {
                picture = account.getPhotoUrl().toString();
            }
            catch (Exception e) {}

            // Save to local preferences.
            saveDataLocalPreferences(googleId,"google",name, email, picture);

            // Login to AlofokePlay.
            loginAlofokePlayUser();

        } catch (ApiException e) {
            // A cancelled sign-in only shows the buttons again. Other status codes are logged and
            // also show the error toast, so the user can try again.
            if(e.getStatusCode() == Utility.EXCEPTION_GOOGLE_SIGN_IN_CANCELLED)
            {
                showButtons();
            }
            else {
                e.printStackTrace();
                Utility.EldaRexLog("d", "onLogin", e.getMessage() + e.getStatusCode());
                showMessage(R.string.alert_errorsession);
                showButtons();
            }
        }
    }

    private void initializeFacebook()   {

        // Must be created before the callback is registered and before onActivityResult can
        // forward to it.
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Utility.EldaRexLog("d","FacebookCallback","success");
                        // A successful login only yields a token. The Graph "me" request fetches
                        // id, name and email, and its answer is handled in onCompleted.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // A failed Graph request shows the error toast and
                                        // restores the buttons.
                                        if (response.getError() != null) {
                                            showMessage(R.string.alert_errorsession);
                                            showButtons();
                                        }
                                        else {
                                            Utility.EldaRexLog("d","FacebookCallback","response: " + response.toString());
                                            try {

                                                // getString throws if id or name is absent, which
                                                // the catch below handles. Email is optional and
                                                // falls back to the Facebook id plus a fixed suffix.
                                                String facebookId = object.getString("id");
                                                String email = facebookId + ".eldarex@facebook.com";
                                                if(object.has("email") && !object.isNull("email")) {
                                                    email = object.getString("email");
                                                }
                                                String name = object.getString("name");
                                                // The picture is a Graph URL built from the Facebook
                                                // id at a fixed 400 by 400 size.
                                                String picture = String.format("http://graph.facebook.com/v2.8/%s/picture?width=400&height=400",facebookId);

                                                // Save to local preferences.
                                                saveDataLocalPreferences(facebookId,"facebook", name, email, picture);

                                                // Login to AlofokePlay.
                                                loginAlofokePlayUser();
                                            } catch (Exception e) {
                                                Utility.LogException("GraphJSONObjectCallback", e);
                                                showMessage(R.string.alert_errorsession);
                                            }
                                        }
                                    }
                                });
                        // Limits the response to the three fields read in onCompleted.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        Utility.EldaRexLog("d","FacebookCallback","cancel");
                        showMessage(R.string.alert_cancelsession);
                        showButtons();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Utility.EldaRexLog("d","FacebookCallback","error");
                        showMessage(R.string.alert_errorsession);
                        showButtons();
                    }
                });

        ImageButton imageButtonFacebook = (ImageButton) findViewById(R.id.imageButtonFacebook);
        imageButtonFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideButtons();
                // Requests the public_profile and email read permissions. The outcome reaches the
                // registered callback through onActivityResult.
                LoginManager.getInstance().logInWithReadPermissions(ActivityLogin.this, Arrays.asList("public_profile", "email"));
            }
        });
    }

    // Saving local preferences.
    private void saveDataLocalPreferences(String serviceId, String serviceType, String name, String email, String picture)    {
        // Both sign-in paths store these five values before starting the login task.
        Utility.setSharedPreference(context,Utility.PREFERENCES_USER_SERVICEID,serviceId);
        Utility.setSharedPreference(context,Utility.PREFERENCES_USER_SERVICETYPE,serviceType);
        Utility.setSharedPreference(context,Utility.PREFERENCES_USER_NAME,name);
        Utility.setSharedPreference(context,Utility.PREFERENCES_USER_EMAIL,email);
        Utility.setSharedPreference(context,Utility.PREFERENCES_USER_PICTURE,picture);
    }

    /**
     * Runs the login on a background thread and reports the outcome back on the main thread.
     */
    private class GetDataTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // The application context, since onDestroy may null the activity's field meanwhile.
            Context context = getApplicationContext();
            // A null login skips user initialization and returns "error", which onPostExecute
            // treats like any other failure.
            String login = Utility.DataFromLogin(context);
            if(login != null) {
                // The stored user id is reset to an empty string before DataFromInitializeUser
                // runs with the login data. Its return value decides the outcome.
                Utility.setSharedPreference(context, Utility.PREFERENCES_USER_ID,"");
                return Utility.DataFromInitializeUser(context, login);
            }
            else
                return "error";
        }

        @Override
        protected void onPostExecute(String result) {
            // Only the exact string "success" closes the screen. A null result, "error" (no login
            // data) or any other text shows the error toast and brings the buttons back. A screen
            // destroyed meanwhile (its context nulled) has nothing left to update.
            if (context == null)
                return;
            if (result == null) {
                showMessage(R.string.alert_errorsession);
                showButtons();
            }
            else if (result.equals("success")) {
                closeWithObjects();
            }
            else {
                showMessage(R.string.alert_errorsession);
                showButtons();
            }
        }
    }

    /**
     * Up to HONEYCOMB_MR1 the plain execute is used. Later versions pass the shared thread pool
     * explicitly, since their execute runs tasks one at a time on a serial executor, which would
     * queue this task behind other AsyncTasks.
     */
    private void loginAlofokePlayUser() {
        // Starts a task.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1)
            new GetDataTask().execute();
        else
            new GetDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
