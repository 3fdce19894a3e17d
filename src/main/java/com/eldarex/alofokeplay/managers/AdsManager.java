/*
 * Manages the app's AdMob ads: one banner that moves between screens, native ad cells, ad
 * placeholder entries spliced into content lists, and full-screen interstitials. Nearly every
 * public entry point first checks the ADS_APP_ENABLE shared preference and does nothing when it is
 * false. State that outlives one screen is kept in shared preferences: whether an interstitial is
 * on screen, the player state before an ad, and when the last static interstitial loaded.
 * initializeAdMob must finish before initializeNativeAdView sends any request. requestShowStaticAd
 * builds and loads the static interstitial on its first call, and a later call shows it; closing
 * that ad resumes playback and broadcasts "adsDismissed".
 */
package com.eldarex.alofokeplay.managers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.services.PlayerService;
import com.eldarex.alofokeplay.utilities.CollectionObject;
import com.eldarex.alofokeplay.utilities.FieldsAdapter;
import com.eldarex.alofokeplay.utilities.HorizontalPageViewAdapter;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class AdsManager {
    /**
     * The caller's context; it is used for preferences, view inflation, the ad SDK, PlayerService
     * intents and local broadcasts.
     */
    private Context context;
    /**
     * The single banner shared by every screen; it is null until getBannerAdView builds one, and
     * it goes back to null after a failed load.
     */
    private AdView adView;
    private InterstitialAd staticAd;
    private InterstitialAd dynamicAd;
    /**
     * Set only from the AdMob initialization callback; initializeNativeAdView sends no native
     * request while it is false.
     */
    private boolean adMobInitialized = false;
    /**
     * True only once the current banner has loaded; insertAdsInsideView uses it to decide whether
     * the placeholder image shows.
     */
    private boolean adViewLoaded = false;
    private String lastPlayingState = "";
    private int maxNativeAdRequests = 1;
    private int adsNativeCounter = 0;
    private long adsNativeTime = 0;
    private LayoutInflater inflater;

    /**
     * Resets the "ad showing" flag and the saved player state so that a value left over from an
     * earlier run cannot block requestShowStaticAd or resume playback unasked.
     */
    public AdsManager(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Utility.setSharedPreference(context, Utility.ADS_APP_SHOWING, Utility.BOOLEAN_FALSE);
        Utility.setSharedPreference(context, Utility.ADS_ADMOB_LASTPLAYINGSTATE, "");
    }

    /**
     * Returns null when ads are disabled, because initializeAdView then returns before it creates
     * a view. After a failed load, the next call builds and requests a new banner.
     */
    public AdView getBannerAdView(FieldsAdapter fieldsAdapterDelegate) {

        // Create a new ad view if needed
        if (adView == null){
            initializeAdView(fieldsAdapterDelegate);
        }

        return adView;
    }

    private void initializeAdView(final FieldsAdapter fieldsAdapterDelegate){
        // Cleared before the enable check, so a disabled or new banner always starts with the
        // placeholder shown.
        adViewLoaded = false;

        if (Utility.getSharedPreference(context, Utility.ADS_APP_ENABLE).equals(Utility.BOOLEAN_FALSE)){
            return;
        }

        Utility.EldaRexLog("d", "AdsManager", "Initialize Banner and send request");

        adView = new AdView(context);
        // Fully transparent while the request is pending, so an empty banner can sit in a
        // container unseen; onAdLoaded sets it back to opaque.
        adView.setAlpha(0);

        final AdRequest adRequest = new AdRequest.Builder().build();
        // Captures this particular banner so the callbacks below act on it even after the field is
        // cleared or replaced.
        final AdView finalAdView = this.adView;

        adView.setAdSize(AdSize.BANNER); //Set the ad viewSize
        adView.setAdUnitId(Utility.getSharedPreference(context, Utility.ADS_HORIZONTALBANNER_IDENTITY));

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Utility.EldaRexLog("d", "AdsManager", "Banner - Loaded");
                // Asks the adapter to refresh, so its rows can call insertAdsInsideView again for
                // the loaded banner.
                fieldsAdapterDelegate.notifyDataSetChanged();

                if (finalAdView != null){
                    logAdNetwork(finalAdView.getMediationAdapterClassName());
                }

                // The field may already be null here because a failure clears it.
                if (adView == null){ return; }

                adView.setAlpha(1);
                adViewLoaded = true;

            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Utility.EldaRexLog("e", "AdsManager", String.format("Banner - failedToLoad Error code: %d", i));
                // The failed banner leaves its container and is destroyed; clearing the field makes
                // the next getBannerAdView build and request a new banner.
                if (finalAdView.getParent() != null) {
                    ((ViewGroup) finalAdView.getParent()).removeView(finalAdView);
                }
                finalAdView.destroy();
                adView = null;
                adViewLoaded = false;
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }
        });

        //Start loading ads here...
        adView.loadAd(adRequest);
    }

    /**
     * Moves the shared banner into the relativeLayoutContainer of the given view. Containers count
     * as the same screen when their tags match, and a null tag counts as "". For example, two
     * containers that both have no tag compare "" with "", so the banner stays where it is and the
     * method returns.
     */
    public void insertAdsInsideView(AdView adView, View view){
        if (Utility.getSharedPreference(context, Utility.ADS_APP_ENABLE).equals(Utility.BOOLEAN_FALSE)){
            return;
        }

        if (adView == null || view == null){
            Utility.EldaRexLog("d", "RefreshAds", String.format("Ad: %s, View: %s", adView == null ? "null": "have value", view == null ? "null":"have value"));
            return;
        }

        // A missing placeholder makes findViewById return null, and the exception that follows is
        // swallowed so the banner can still be placed.
        try {
            ImageView placeholder = view.findViewById(R.id.imageViewControl);
            placeholder.setVisibility(adViewLoaded ? View.INVISIBLE : View.VISIBLE);
        }catch (Exception ex){}

        Utility.EldaRexLog("d", "RefreshAds", "insertAdsInsideView Add");

        // A view without this container gets no banner.
        RelativeLayout relativeLayoutAds = view.findViewById(R.id.relativeLayoutContainer);
        if (relativeLayoutAds != null){

            if (adView.getParent() != null) {
                String tagNew = relativeLayoutAds.getTag() != null ? (String )relativeLayoutAds.getTag() : "";
                String tagCurrent = ((View)adView.getParent()).getTag() != null ? (String )((View)adView.getParent()).getTag():"";

                if (tagNew.equals(tagCurrent)){
                    Utility.EldaRexLog("d", "RefreshAds", "Same banner screen");
                    return; // Keep banner on the same fragment or activity
                }

                ((ViewGroup)adView.getParent()).removeView(adView);
                Utility.EldaRexLog("d", "RefreshAds", "remove banner");
            }

            // A view can have only one parent, so the banner is detached from its old container
            // first.
            relativeLayoutAds.addView(adView);
            Utility.EldaRexLog("d", "RefreshAds", "ad banner");
        }
    }

    /**
     * Logs each mediation adapter's description and latency, then sets the flag that enables
     * native requests. Until this callback runs, initializeNativeAdView returns views that never
     * fill.
     */
    public void initializeAdMob(){
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    Utility.EldaRexLog("d", "AdsManager",String.format("Adapter name: %s, Description: %s, Latency: %d", adapterClass, status.getDescription(), status.getLatency()));
                }

                adMobInitialized = true;
            }
        });
    }

    /**
     * Returns the native ad view itself, not the inflated container. Because it is inflated with
     * attachToRoot false, it has no parent, which lets insertNativeAdInsideView attach it. Each
     * call builds a new view and, once AdMob is initialized, a new loader and request. Without
     * initialization the returned view stays hidden and empty.
     */
    public View initializeNativeAdView(HorizontalPageViewAdapter horizontalPageViewAdapter){
        View container = inflater.inflate(R.layout.cell_ads_native_container, null);
        final RelativeLayout relativeLayout = container.findViewById(R.id.relativeLayoutContainer);
        final UnifiedNativeAdView nativeAdView = (UnifiedNativeAdView) inflater.inflate(R.layout.cell_ads_collection, relativeLayout, false);
        LinearLayout linearLayout = nativeAdView.findViewById(R.id.linearLayoutContainer);
        // INVISIBLE keeps the cell's space while the content is hidden until an ad arrives.
        linearLayout.setVisibility(View.INVISIBLE);

        String identity = Utility.getSharedPreference(context, Utility.ADS_NATIVE_IDENTITY);

        if (adMobInitialized){
            AdLoader adLoader = new AdLoader.Builder(context, identity)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {

                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            Utility.EldaRexLog("d", "AdsManager", "NativeAd - onAdLoaded");

                            // Both fonts are read from the assets each time an ad loads.
                            Typeface normalFont = Typeface.createFromAsset(context.getAssets(), "fonts/centurygothic.ttf");
                            Typeface boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/centurygothicbold.ttf");

                            ImageView imageViewIcon = nativeAdView.findViewById(R.id.imageViewIcon);
                            MediaView imageViewCover = nativeAdView.findViewById(R.id.imageViewControl);
                            TextView textViewTitle = nativeAdView.findViewById(R.id.textViewTitle);
                            TextView textViewSubTitle = nativeAdView.findViewById(R.id.textViewSubTitle);
                            TextView textViewPromo = nativeAdView.findViewById(R.id.textViewPromo);
                            Button buttonAction = nativeAdView.findViewById(R.id.buttonAction);

                            //change the fonts of the fields.
                            textViewTitle.setTypeface(normalFont);
                            textViewSubTitle.setTypeface(normalFont);
                            buttonAction.setTypeface(normalFont);
                            textViewPromo.setTypeface(boldFont);

                            // Registering the views tells the native ad SDK which view holds each
                            // asset; setNativeAd runs after they are filled.
                            nativeAdView.setHeadlineView(textViewTitle);
                            nativeAdView.setBodyView(textViewSubTitle);
                            nativeAdView.setCallToActionView(buttonAction);
                            nativeAdView.setIconView(imageViewIcon);
                            nativeAdView.setMediaView(imageViewCover);

                            buttonAction.setText(unifiedNativeAd.getCallToAction());
                            textViewTitle.setText(unifiedNativeAd.getHeadline());
                            textViewPromo.setText(unifiedNativeAd.getAdvertiser());
                            textViewSubTitle.setText(unifiedNativeAd.getBody());

                            NativeAd.Image icon = unifiedNativeAd.getIcon();
                            // Some native ads carry no icon, so the icon view keeps its layout
                            // image.
                            if (icon != null) {
                                imageViewIcon.setImageDrawable(icon.getDrawable());
                            }

                            nativeAdView.setNativeAd(unifiedNativeAd);

                            // Looks up the same container that was hidden when the view was built
                            // and shows it now that content is bound.
                            final LinearLayout linearLayout = nativeAdView.findViewById(R.id.linearLayoutContainer);
                            linearLayout.setVisibility(View.VISIBLE);
                        }
                    })
                    .withAdListener(new AdListener() {

                        @Override
                        public void onAdImpression() {
                            Utility.EldaRexLog("d", "AdsManager", "NativeAd - Impression logged");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            Utility.EldaRexLog("d", "AdsManager", "NativeAd - onError " + loadAdError.getMessage());
                        }

                        @Override
                        public void onAdClicked() {
                            Utility.EldaRexLog("d", "AdsManager", "NativeAd - onAdClicked");
                        }
                    }).withNativeAdOptions(new NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build())
                    .build();


            AdRequest adRequest = new AdRequest.Builder().build();
            adLoader.loadAd(adRequest);
        }

        return nativeAdView;
    }

    /**
     * The first block attaches an unparented ad to viewInside's container. The later check then
     * sees that container as the parent and returns. An ad that already sits in another container
     * is detached and moved instead. For example, a fresh ad goes into screen A; a later call with
     * screen B finds parent A, removes it from A and adds it to B.
     */
    public void insertNativeAdInsideView(View nativeAdView, View viewInside){
        if (Utility.getSharedPreference(context, Utility.ADS_APP_ENABLE).equals(Utility.BOOLEAN_FALSE)){
            return;
        }

        if (nativeAdView != null && nativeAdView.getParent() == null && viewInside != null){
            RelativeLayout relativeLayout = viewInside.findViewById(R.id.relativeLayoutContainer);
            relativeLayout.addView(nativeAdView);
        }

        if (nativeAdView == null || viewInside == null){
            return;
        }

        RelativeLayout relativeLayoutAds = viewInside.findViewById(R.id.relativeLayoutContainer);
        if (relativeLayoutAds != null){

            if (nativeAdView.getParent() != null) {
                if (nativeAdView.getParent().equals(relativeLayoutAds)){
                    return; // keep native ads in the same fragment.
                }
                ((ViewGroup)nativeAdView.getParent()).removeView(nativeAdView);
            }

            relativeLayoutAds.addView(nativeAdView);
        }
    }

    /**
     * Detaches the view so it can be inserted into another container; the view itself must not be
     * null.
     */
    public void removeNativeAdFromView(View view){
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Inserts an ads entry after each item at which the counter is 0 or a multiple of position.
     * Inserted entries also advance the counter, because the loop reaches them as the list grows.
     * With position 3 and plain items A to E, the result is A, ad, B, C, ad, D, E, ad. Each header
     * cell lowers the counter before the check, so it does not count. Every element must be a
     * RootObject, and position must not be zero, or the modulo throws once the counter reaches 1.
     */
    public void insertAdsInsideList(ArrayList<Object> objects, int position){

        if (Utility.getSharedPreference(context, Utility.ADS_APP_ENABLE).equals(Utility.BOOLEAN_FALSE)){
            return;
        }

        if (objects != null){
            int index = 0;
            for (int i=0; i < objects.size();i++){
                RootObject obj = (RootObject)objects.get(i);

                if (obj.celltype.equals(Utility.CELLTYPE_HEADERDATE)
                        || obj.celltype.equals(Utility.CELLTYPE_HEADERPLAY)
                        || obj.celltype.equals(Utility.CELLTYPE_HEADERSIMPLE)){
                    // A leading header gives the counter -1; in Java, -1 % 3 is -1, so no ad
                    // follows it, and the first ad comes after the next item instead.
                    index --;
                }

                if (index == 0 || index % position == 0){
                    RootObject adsItem = new RootObject();
                    adsItem.celltype = Utility.CELLTYPE_ADS;
                    // Records the list index of the item the ad follows.
                    adsItem.identity = i;
                    objects.add(i + 1, adsItem);
                }

                if (obj.celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT)){
                    //Insert ads inside collection object
                    insertAdsInsideCollection((CollectionObject)objects.get(i));
                }

                index ++;
            }
        }
    }

    /**
     * Continues the ad pattern after the last ads entry already in the list, so earlier pages keep
     * their ads. For example, with position 3 and the last ad at index s, the next ad goes in at
     * s+3, after two more items. With no ads entry, the count starts at item 0 and the first ad
     * follows item 2. Headers are not discounted here.
     */
    public void insertAdsInsideListPaginated(ArrayList<Object> objects, int position){

        if (Utility.getSharedPreference(context, Utility.ADS_APP_ENABLE).equals(Utility.BOOLEAN_FALSE)){
            return;
        }

        if (objects != null){
            //When the list is paginated,  the "for" needs to search for the last banner ad or group banner/native ad
            // so to continue to put ads from this position
            int index;
            int startPosition = 0;
            for (int i=0; i < objects.size();i++){
                RootObject obj = (RootObject)objects.get(i);

                if (obj.celltype.equals(Utility.CELLTYPE_ADS)){
                    startPosition = i;
                }

                // Collections across the whole list are handled here. insertAdsInsideCollection
                // skips those that already contain an ad, so earlier pages gain no duplicates.
                if (obj.celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT)){
                    //Insert ads inside collection object
                    insertAdsInsideCollection((CollectionObject)objects.get(i));
                }
            }

            //continue to add new ads from this end position
            index = 1;
            for (int i=startPosition; i < objects.size();i++){
                if (index == 0 || index % position == 0){
                    RootObject adsItem = new RootObject();
                    adsItem.celltype = Utility.CELLTYPE_ADS;
                    adsItem.identity = i;
                    objects.add(i + 1, adsItem);
                }
                index ++;
            }
        }
    }

    /**
     * Adds native ad entries to a collection using the ADS_NATIVE_POSITION preference; "-" or
     * empty turns this off. Any other value must parse as a non-zero integer, or this throws. A
     * collection that already has an ads entry is left unchanged.
     */
    private void insertAdsInsideCollection(CollectionObject collectionObject){
        if (Utility.getSharedPreference(context, Utility.ADS_APP_ENABLE).equals(Utility.BOOLEAN_FALSE)){ return;}

        String newPosition = Utility.getSharedPreference(context, Utility.ADS_NATIVE_POSITION);
        if (newPosition.equals("-") || newPosition.equals("")){
            return;
        }

        // The collection is read for the position setting before the null check below.
        int nativeAdPosition = Integer.valueOf(newPosition);
        if (collectionObject == null){ return; }

        boolean nativeAdAdded = false;
        for (int i = 0; i < collectionObject.objects.size(); i++){
            RootObject songObject = collectionObject.objects.get(i);
            if (songObject != null && songObject.celltype.equals(Utility.CELLTYPE_ADS)){
                nativeAdAdded = true;
            }
        }

        if (!nativeAdAdded){
            // index always equals i, so an entry is added at i-1 whenever i is a non-zero multiple
            // of N. With N=3 and songs s0 to s6, the result is s0, s1, ad, s2, s3, ad, s4, s5, s6.
            int index = 0;
            for (int i = 0; i < collectionObject.objects.size(); i++){

                if (index != 0 && index % nativeAdPosition == 0){
                    SongObject song = new SongObject();
                    // Every native entry gets identity 1.
                    song.identity = 1;
                    song.celltype = Utility.CELLTYPE_ADS;
                    collectionObject.objects.add(index - 1, song);
                }
                index++;
            }
        }
    }

    /**
     * Builds a new dynamic interstitial and requests an ad at once. Closing or failing clears the
     * field, so each instance is used for at most one load and one show.
     */
    private void initializeDynamicInterstitial(){
        if (Utility.getSharedPreference(context, Utility.ADS_APP_ENABLE).equals(Utility.BOOLEAN_FALSE)){
            return;
        }

        Utility.EldaRexLog("d", "AdsManager", "initializeDynamicInterstitial");

        dynamicAd = new InterstitialAd(context);
        dynamicAd.setAdUnitId(Utility.getSharedPreference(context, Utility.ADS_DYNAMICFULLSCREENBANNER_IDENTITY));

        dynamicAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Clearing the flag lets requestShowStaticAd show ads again.
                Utility.setSharedPreference(context, Utility.ADS_APP_SHOWING, Utility.BOOLEAN_FALSE);
                Utility.EldaRexLog("d", "AdsManager", "Dynamic Closed" );
                dynamicAd = null;
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Utility.EldaRexLog("d", "AdsManager",  String.format("Dynamic Failed to loading, error: %d", i));
                dynamicAd = null;
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Utility.EldaRexLog("d", "AdsManager", "Static Left app");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Utility.EldaRexLog("d", "AdsManager", "Static Opened");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Utility.EldaRexLog("d", "AdsManager", "Static Loaded");
            }
        });

        loadDynamicInterstitial();
    }

    /**
     * Replaces any current static interstitial with a new instance and requests an ad. The
     * listener clears the field on close or failure, so the next requestShowStaticAd builds
     * another instance.
     */
    private void initializeStaticInterstitial(){
        if (Utility.getSharedPreference(context, Utility.ADS_APP_ENABLE).equals(Utility.BOOLEAN_FALSE)){
            return;
        }

        Utility.EldaRexLog("d", "AdsManager", "initializeStaticInterstitial");

        staticAd = new InterstitialAd(context);
        staticAd.setAdUnitId(Utility.getSharedPreference(context, Utility.ADS_STATICFULLSCREENBANNER_IDENTITY));

        staticAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Utility.setSharedPreference(context, Utility.ADS_APP_SHOWING, Utility.BOOLEAN_FALSE);
                // A shown interstitial is not reused, and the next request starts from scratch.
                staticAd = null;
                Utility.EldaRexLog("d", "AdsManager", "Static Closed" );
                // Restarts playback only if savePlayerState recorded that it was playing or
                // buffering.
                resumePlayerState();
                // Notify that the ad was dismissed
                if (context != null){
                    // Listeners outside this class learn through this local broadcast that the ad
                    // screen has gone.
                    Intent intent = new Intent("adsDismissed");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Utility.EldaRexLog("d", "AdsManager", "Static Failed to loading: " + String.valueOf(i));
                staticAd = null;
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Utility.EldaRexLog("d", "AdsManager", "Static Left App");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Utility.EldaRexLog("d", "AdsManager", "Static Opened");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Utility.EldaRexLog("d", "AdsManager", "Static Loaded");

                // The load time in milliseconds since the epoch, which needsReload reads to judge
                // the ad's age.
                long date = Calendar.getInstance().getTime().getTime();
                Utility.setSharedPreference(context, Utility.ADS_ADMOB_RELOAD, String.valueOf(date));

                if (context != null){
                    // Listeners outside this class learn through this local broadcast that a
                    // static ad is ready; they may then call requestShowStaticAd.
                    Intent intent = new Intent("adsLoaded");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        });

        loadStaticInterstitial();
    }

    /**
     * Sends no request while one is already loading. Exceptions from loadAd are caught and
     * dropped.
     */
    private void loadStaticInterstitial(){
        if (staticAd == null){
            return;
        }

        if (staticAd.isLoading()){
            Utility.EldaRexLog("d", "AdsManager", "loadStaticInterstitial is Loading, Cancel Request" );
            return;
        }

        Utility.EldaRexLog("d", "AdsManager", "loadStaticInterstitial");

        try {
            AdRequest request = new AdRequest.Builder().build();
            staticAd.loadAd(request);
        }catch (Exception ex){

        }
    }

    /**
     * Same guards as the static loader: no instance or a pending request means no new request.
     */
    private void loadDynamicInterstitial(){
        if (dynamicAd == null){
            return;
        }

        if (dynamicAd.isLoading()){
            Utility.EldaRexLog("d", "AdsManager", "loadDynamicInterstitial is Loading. Cancel Request" );
            return;
        }
        Utility.EldaRexLog("d", "AdsManager", "loadDynamicInterstitial");

        try {
            AdRequest request = new AdRequest.Builder().build();
            dynamicAd.loadAd(request);
        }catch (Exception ex){

        }
    }

    /**
     * Passing no player skips the player-open check and the pause/resume handling.
     */
    public boolean requestShowStaticAd(){
        return requestShowStaticAd(null);
    }

    /**
     * Returns true only when the ad is actually shown. The checks run in order: app in background,
     * another ad showing, no instance (build it), stale ad (rebuild it), player expanded, not yet
     * loaded.
     */
    public boolean requestShowStaticAd(final PlayerManager playerManager){
        // check if ads is on background (The user no longer in the app or App enter in background)
        if (Utility.getSharedPreference(context, Utility.ADS_APP_BACKGROUND).equals(Utility.BOOLEAN_TRUE)){
            Utility.EldaRexLog("d", "AdsManager", "[static] App is on Background. Not showing Ad");
            return false;
        }

        // check if ads is show (another ad is showing)
        if (Utility.getSharedPreference(context, Utility.ADS_APP_SHOWING).equals(Utility.BOOLEAN_TRUE)){
            Utility.EldaRexLog("d", "AdsManager", "[static] App is busy showing another Ad");
            return false;
        }

        // ads is not initialize
        if (staticAd == null){
            Utility.EldaRexLog("d", "AdsManager", "[static] needs initialization");
            initializeStaticInterstitial();
            return false;
        }

        // A static ad loaded an hour ago or more is replaced by a new request instead of being
        // shown, unless that new request is still loading. This call returns false and a later
        // call can show the new ad.
        if (needsReload() && !staticAd.isLoading()){
            Utility.EldaRexLog("d", "AdsManager", "[static] Needs a reload");
            initializeStaticInterstitial();
            return false;
        }

        //Check if player is Open
        if (playerManager != null){
            Utility.EldaRexLog("d", "AdsManager", "[static] check player status");
            // Showing an interstitial over the expanded player is refused.
            if (playerManager.isPresenting() && playerManager.isExpanded()){
                Utility.EldaRexLog("d", "AdsManager", "[static] Interstitial Static: Player is openned");
                return false;
            }
        }

        // check if ads is loaded
        if (!staticAd.isLoaded()){
            Utility.EldaRexLog("d", "AdsManager", "[static] Need show static ad, but is not loaded.");
            return false;
        }

        Utility.EldaRexLog("d", "AdsManager", "[static] showing the AD");

        // The playback state is saved before the flag is set and the ad is shown, so onAdClosed
        // can restore it.
        savePlayerState(playerManager);

        // While this flag is true, every later request returns false until onAdClosed or a new
        // AdsManager resets it.
        Utility.setSharedPreference(context, Utility.ADS_APP_SHOWING, Utility.BOOLEAN_TRUE);
        Utility.EldaRexLog("d", "AdsManager", "Show static Ad");

        logAdNetwork(staticAd.getMediationAdapterClassName());

        staticAd.show();
        return true;
    }

    /**
     * Reports whether the last static load is an hour old or older. With no stored time it returns
     * false. For example, a stored value of 1000000 and a current time of 4600000 gives
     * (4600000-1000000)/1000 = 3600 seconds, so it returns true. The stored text must parse as a
     * long.
     */
    private boolean needsReload(){
        String time = Utility.getSharedPreference(context, Utility.ADS_ADMOB_RELOAD);
        boolean needsToReload = false;
        if (time == null || time.length() <= 0){
            return false;
        }

        long loadTimeMillis = Long.parseLong(time);
        Date now = Calendar.getInstance().getTime();
        long nowMillis = now.getTime();
        // Integer division drops the milliseconds, so 3599.9 seconds counts as 3599 and is not yet
        // stale.
        long diff = (nowMillis - loadTimeMillis)/1000;

        //equal to 1 hour
        if (diff >= 3600){
            needsToReload = true;
        }

        return needsToReload;
    }

    /**
     * Copies the current player state for resumePlayerState, asks PlayerService to pause, and
     * after one second expands the player. new Handler() binds to the calling thread's Looper, so
     * this must run on a thread that has one, such as the main thread.
     */
    private void savePlayerState(final PlayerManager playerManager){
        // Nothing to save without a player
        if (playerManager == null){
            return;
        }

        Utility.setSharedPreference(context, Utility.ADS_ADMOB_LASTPLAYINGSTATE, Utility.getSharedPreference(context, Utility.PLAYER_STATE_CURRENT));

        if (context!= null){
            Intent intent = new Intent(context, PlayerService.class);
            intent.putExtra("action", PlayerService.ACTION_PAUSE);
            context.startService(intent);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                playerManager.expandPlayer();
            }
        }, 1000);
    }

    /**
     * Clears the saved state only after it triggers playback, so a second close does not start
     * playback again. Any other saved state is left as it is.
     */
    private void resumePlayerState(){
        String currentState = Utility.getSharedPreference(context, Utility.ADS_ADMOB_LASTPLAYINGSTATE);
        if (currentState.equals(Utility.PLAYER_STATE_PLAYING) || currentState.equals(Utility.PLAYER_STATE_BUFFERING)){
            Intent intent = new Intent(context, PlayerService.class);
            intent.putExtra("action", PlayerService.ACTION_PLAY_SONG);
            context.startService(intent);
            Utility.setSharedPreference(context, Utility.ADS_ADMOB_LASTPLAYINGSTATE, "");
        }
    }

    /**
     * The mediation adapter class name can be null, so a fixed message is logged in its place.
     */
    private void logAdNetwork(String adapterClass){
        if (adapterClass == null){
            adapterClass = "Mediation class Null. Probably Admob";
        }

        Utility.EldaRexLog("d", "AdsManager", adapterClass);
    }
}
