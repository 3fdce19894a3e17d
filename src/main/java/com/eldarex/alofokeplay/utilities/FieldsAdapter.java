/*
 * Feeds a ListView with rows built from a list of RootObject-based items, picking one of 25 view
 * types from each item's celltype string and binding song, artist, collection, playlist, option,
 * ad and notification data into that row's layout. Every constructor funnels into
 * initializeAdapter, which copies the list, records the collection identities, loads fonts and
 * shared helpers, and registers a local broadcast receiver. destroy undoes the registration and
 * releases the pagers and helpers, so it belongs at the end of the adapter's life. getView reads
 * player, download, like, follow and option state from shared preferences and managers on each
 * bind, so calling refill is enough to redraw rows after any of these change. Collection rows keep
 * one horizontal pager per position in pagerMaps, rebuilt only on the first bind of an identity
 * after loadCollectionIdentities.
 */
package com.eldarex.alofokeplay.utilities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.activities.ActivityAddToPlaylist;
import com.eldarex.alofokeplay.activities.ActivityMain;
import com.eldarex.alofokeplay.fragments.FragmentArtist;
import com.eldarex.alofokeplay.fragments.FragmentDownloads;
import com.eldarex.alofokeplay.fragments.FragmentHighlights;
import com.eldarex.alofokeplay.fragments.FragmentMix;
import com.eldarex.alofokeplay.fragments.FragmentPlaylist;
import com.eldarex.alofokeplay.fragments.FragmentRecents;
import com.eldarex.alofokeplay.fragments.FragmentUser;
import com.eldarex.alofokeplay.managers.AdsManager;
import com.eldarex.alofokeplay.managers.OptionsManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Every element of the list is cast to RootObject or one of its subclasses (SongObject,
 * ArtistObject, CollectionObject, NotificationObject), so T must be one of these in practice or
 * the first cast throws.
 */
public class FieldsAdapter<T> extends BaseAdapter {

    private LayoutInflater inflater;
    private ImageDownloader imageDownloader;
    /**
     * The adapter's own list: constructors and refills copy element references into it, so later
     * changes to the caller's list show only after another refill.
     */
    private ArrayList<T> customFields = new ArrayList<>();
    /**
     * Identities of collection items still waiting for their first pager bind;
     * needToRefreshCollection removes an entry the moment it is used.
     */
    private ArrayList<Integer> collectionIdentities;
    Typeface centuryGothic;
    Typeface centuryGothicBold;
    /**
     * Receives OnTriggerAction calls from the remove buttons of song and notification rows; may
     * stay null, in which case those buttons do nothing.
     */
    public EldaRexAdapterEventListener eldaRexAdapterEventListener;
    /**
     * Row mode compared against the FIELDDATA_TYPE constants in getView; initializeAdapter turns
     * null into an empty string so those equals calls never meet null.
     */
    private String type;
    /**
     * The application context when built from an activity, the fragment's context when built from
     * a fragment; used for inflating, preferences, managers and the broadcast receiver.
     */
    private Context context;
    /**
     * Held weakly so the adapter does not keep the fragment alive; null for adapters built from an
     * activity, which makes ad rows and fragment-specific behaviour stay off.
     */
    private WeakReference<Fragment> fragment;
    /**
     * Weakly held host activity; click handlers that open screens check both the reference and its
     * target before using them.
     */
    private WeakReference<Activity> activity;
    /**
     * Default answer of isEnabled for rows that have no fixed rule of their own.
     */
    private boolean canTouchItems;
    private OptionsManager optionsManager;
    private AdsManager adsManager;
    /**
     * When false, player-state broadcasts are ignored and play marks refresh only on the next
     * explicit refill.
     */
    private boolean canRefreshOnPlayerBroadcast = true;

    /**
     * Horizontal pagers of collection rows, keyed by the collection celltype plus the row
     * position, so the pager survives row recycling and scrolling.
     */
    private Map<String, VelocityViewPager> pagerMaps = new HashMap<>();

    /**
     * Name of the hosting fragment as stored under the FRAGMENT_VISIBLE preference; compared in
     * isContextFragmentVisible and set as the tag of ad containers.
     */
    String fragmentText = "";

    /**
     * Activity-based constructors run with no fragment, so fragmentText stays empty and ad rows
     * never report a visible fragment.
     */
    public FieldsAdapter(Activity activity, ArrayList<T> fields)
    {
        initializeAdapter(activity, null, fields, null);
    }

    public FieldsAdapter(Activity activity, ArrayList<T> fields, String type)
    {
        initializeAdapter(activity, null, fields, type);
    }

    /**
     * Fragment-based constructors also record the fragment's activity when it has one, which the
     * share, add-to-playlist and user-cover buttons need.
     */
    public FieldsAdapter(Fragment fragment, ArrayList<T> fields)
    {
        initializeAdapter(null, fragment, fields, null);
    }

    public FieldsAdapter(Fragment fragment, ArrayList<T> fields, String type)
    {
        initializeAdapter(null, fragment, fields, type);
    }

    /**
     * Replaces any earlier listener; the remove handlers read this field at click time, so setting
     * it after rows are bound still takes effect.
     */
    public void setEldaRexAdapterEventListener(EldaRexAdapterEventListener eventListener) {
        this.eldaRexAdapterEventListener = eventListener;
    }

    /**
     * Shared setup for all four constructors: picks the context, copies the items, records
     * collection identities, resolves helpers and fonts, and registers for player broadcasts, in
     * that order because each later step reads fields set by earlier ones.
     */
    private void initializeAdapter(Activity activity, Fragment fragment, ArrayList<T> fields, String type) {

        // With neither an activity nor a fragment, the method returns before any field is set,
        // leaving only the empty list and no inflater, context or receiver.
        if(activity == null && fragment == null) {
            return;
        }

        // From an activity, the long-lived application context is kept strongly while the activity
        // itself is held only through a weak reference.
        if(activity != null) {
            this.context = activity.getApplicationContext();
            this.activity = new WeakReference<>(activity);
        }
        else {
            // The fragment has to be attached at this point: its context feeds the inflater, the
            // fonts and the receiver registration further down.
            this.context = fragment.getContext();
            this.fragment = new WeakReference<>(fragment);
            if(fragment.getActivity() != null) {
                this.activity = new WeakReference<>(fragment.getActivity());
            }

            // Maps the fragment's class to the name stored in FRAGMENT_VISIBLE; fragments not
            // listed here, such as FragmentDownloads or FragmentHighlights, leave fragmentText
            // empty.
            if(fragment instanceof FragmentRecents) {
                this.fragmentText = Utility.FRAGMENT_RECENTS;
            }
            else if(fragment instanceof FragmentArtist) {
                this.fragmentText = Utility.FRAGMENT_ARTIST;
            }
            else if(fragment instanceof FragmentMix) {
                this.fragmentText = Utility.FRAGMENT_MIX;
            }
            else if(fragment instanceof FragmentUser) {
                this.fragmentText = Utility.FRAGMENT_USER;
            }
            else if(fragment instanceof FragmentPlaylist) {
                this.fragmentText = Utility.FRAGMENT_PLAYLIST;
            }
        }

        // A null list is treated as empty, so the adapter starts with zero rows instead of failing
        // on addAll.
        if(fields == null) {
            fields = new ArrayList<>();
        }
        customFields.addAll(fields);

        Utility.EldaRexLog("d", "FieldsAdapter", "initializeAdapter");
        // Must run after the copy above because it scans customFields for collection items.
        loadCollectionIdentities();
        this.type = type;
        canTouchItems = true;

        if(this.type == null) {
            this.type = "";
        }

        // The inflater, image downloader, options manager and ads manager are all resolved from
        // the same context chosen above.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageDownloader = Utility.getImageDownloaderInstance(this.context);
        optionsManager = new OptionsManager(this.context);
        this.adsManager = Utility.getAdsManagerInstance(this.context);

        // Both fonts are loaded from assets once per adapter and applied only when a row view is
        // first inflated.
        centuryGothic = Typeface.createFromAsset(context.getAssets(), "fonts/centurygothic.ttf");
        centuryGothicBold = Typeface.createFromAsset(context.getAssets(), "fonts/centurygothicbold.ttf");
        
        // Registration comes last because it needs the context resolved above; destroy is the
        // matching unregister.
        initializeBroadcastReceivers();
    }

    /**
     * Tears down in a fixed order: the receiver is unregistered while context is still set, then
     * helpers are dropped, then each cached pager's nested adapter is destroyed and its listeners
     * and adapter detached. After this the adapter has no inflater or pager map, so it should not
     * bind rows again.
     */
    public void destroy() {
        // Unregister while the context is still available
        LocalBroadcastManager.getInstance(context).unregisterReceiver(playerStateChangeReceiver);

        imageDownloader = null;
        context = null;
        inflater = null;
        fragment = null;
        optionsManager = null;
        adsManager = null;
        eldaRexAdapterEventListener = null;
        centuryGothic = null;
        centuryGothicBold = null;

        if(pagerMaps != null)
        {
            for (Map.Entry<String, VelocityViewPager> pagerEntry : pagerMaps.entrySet()) {
                VelocityViewPager pager = pagerEntry.getValue();

                if(pager != null)
                {
                    // Only HorizontalPageViewAdapter instances get their own destroy call; the
                    // pager is detached from any adapter either way.
                    if(pager.getAdapter() instanceof HorizontalPageViewAdapter)
                    {
                        HorizontalPageViewAdapter pagerAdapter = (HorizontalPageViewAdapter)pager.getAdapter();
                        pagerAdapter.destroy();
                    }

                    pager.setOnItemClickListener(null);
                    pager.setOnPageChangeListener(null);
                    pager.setAdapter(null);
                }
                // Clearing the entry as well as the pager's references drops the map's hold on the
                // view before the map itself is emptied.
                pagerEntry.setValue(null);
            }
        }

        pagerMaps.clear();
        pagerMaps = null;
    }

    /**
     * Lets the host pause redraws on player broadcasts, for example while it is changing the list
     * itself.
     */
    public void setCanRefreshOnPlayerBroadcast(boolean value)
    {
        canRefreshOnPlayerBroadcast = value;
    }

    /**
     * Swaps in a new list without reloading collection identities, so collection rows keep their
     * cached pagers. The argument must be a different list from customFields: the clear runs
     * first, so passing the adapter's own list would leave it empty, which is why callers pass a
     * copy.
     */
    public void refill(ArrayList<T> fields)
    {
        customFields.clear();
        customFields.addAll(fields);
        Utility.EldaRexLog("d", "FieldsAdapter", "refill");

        this.notifyDataSetChanged();
    }

    /**
     * Same swap as refill but also reloads the collection identities, so every collection row
     * rebuilds its pager on its next bind.
     */
    public void refillComplete(ArrayList<T> fields)
    {
        customFields.clear();
        customFields.addAll(fields);
        loadCollectionIdentities();

        this.notifyDataSetChanged();
    }

    /**
     * Rebuilds the list of collection identities from the current items, reusing the same list
     * object. Example: items [collection 7, song 12, collection 9] give [7, 9]; a list without
     * collections gives an empty list.
     */
    public void loadCollectionIdentities() {
        Utility.EldaRexLog("d", "FieldsAdapter", "loadCollectionIdentities");

        if(collectionIdentities == null) {
            collectionIdentities = new ArrayList<>();
        }
        collectionIdentities.clear();

        for (int i=0;i< customFields.size();i++)
        {
            // The cast applies to every item, so each element must be a RootObject with a non-null
            // celltype.
            if(((RootObject)customFields.get(i)).celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT))
            {
                int identity = ((RootObject)customFields.get(i)).identity;
                collectionIdentities.add(identity);
                Utility.EldaRexLog("d", "FieldsAdapter", String.format("collectionsIdentity: %d", identity));
            }
        }
    }

    /**
     * Consumes a pending identity: the first call with 7 finds it, removes it and returns true; a
     * second call returns false. If two collections share identity 7, the list holds 7 twice and
     * each row consumes one entry.
     */
    private boolean needToRefreshCollection(int collectionIdentity) {
        for (int i =0;i< collectionIdentities.size();i++)
        {
            int identity = collectionIdentities.get(i);

            if(identity == collectionIdentity) {
                collectionIdentities.remove(i);
                return  true;
            }
        }

        return false;
    }

    /**
     * True only for adapters built from a fragment: either fragmentText matches the name stored
     * under FRAGMENT_VISIBLE, or the still-alive fragment reports a visible user hint.
     * Activity-based adapters always get false.
     */
    private boolean isContextFragmentVisible() {
        if(fragment != null) {

            if(fragmentText != null && fragmentText.equals(Utility.getSharedPreference(context, Utility.FRAGMENT_VISIBLE))) {
                return true;
            }

            Fragment onScreenFragment = fragment.get();
            if(onScreenFragment != null) {
                if(onScreenFragment.getUserVisibleHint()) {
                   return  true;
                }
            }
        }

        return false;
    }

    /**
     * Takes effect on the next isEnabled query; rows with their own rule (selected songs, simple
     * headers, footers) are unaffected.
     */
    public void setCanTouchItems(boolean canTouchItems) {
        this.canTouchItems = canTouchItems;
    }

    /**
     * Selected song rows, simple headers (type 13) and footers (type 22) are never clickable;
     * every other row, including unselected songs, falls through to canTouchItems.
     */
    @Override
    public boolean isEnabled(int position) {
        switch (getItemViewType(position)) {
            case 2:
                if(customFields != null) {
                    if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
                        // Compares reference against the literal "selected", so the reference
                        // field of a song item must not be null.
                        if(((RootObject)customFields.get(position)).reference.equals("selected")) {
                            return false;
                        }
                    }
                }

                break;
            case 13:
                return false;
            case 22:
                return false;
        }

        return this.canTouchItems;
    }

    /**
     * Returns the live list, not a copy; changes through it show only after notifyDataSetChanged
     * and do not update the collection identities.
     */
    public ArrayList<T> getCustomFields() {
        return customFields;
    }

    /**
     * Maps the item's celltype to a view type from 0 to 24 by testing the constants in order and
     * returning the first match. For example, CELLTYPE_SONGOBJECT gives 2 and CELLTYPE_FOOTER
     * gives 22. The ListView passes a recycled view only to rows of the same type, which is what
     * makes the ViewHolder casts in getView hold.
     */
    @Override
    public int getItemViewType(int position) {

        if(customFields == null) {
            return 0;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_ROOTOBJECT))
        {
            return 0;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_COLLECTIONOBJECT))
        {
            return 1;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT))
        {
            return 2;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_ARTISTCOVER))
        {
            return 3;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_ARTISTOBJECT))
        {
            return 4;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_LETTER))
        {
            return 5;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_COVERSONG))
        {
            return 6;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_HEADERPLAY))
        {
            return 7;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_LOADING))
        {
            return 8;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_INFO))
        {
            return 9;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_ACTION))
        {
            return 10;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_SUSCRIPTIONCREATE))
        {
            return 11;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_ADS))
        {
            return 12;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_HEADERSIMPLE))
        {
            return 13;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_HEADERDATE))
        {
            return 14;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_USERCOVER))
        {
            return 15;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_MESSAGEIMAGE))
        {
            return 16;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_PLAYLIST))
        {
            return 17;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_OPTIONS_ACTION))
        {
            return 18;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_OPTIONS_RADIO))
        {
            return 19;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_OPTIONS_SWITCH))
        {
            return 20;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_ELDAREX))
        {
            return 21;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_FOOTER))
        {
            return 22;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_NOTIFICATION_SONG))
        {
            return 23;
        }
        else if(((RootObject)customFields.get(position)).celltype.equals(Utility.CELLTYPE_NOTIFICATION_BROADCAST))
        {
            return 24;
        }
        // An unknown celltype is logged and falls back to type 0, which getView turns into an
        // empty or unchanged view.
        Utility.EldaRexLog("d", "getItemViewType", "Not found type for: " + ((RootObject)customFields.get(position)).celltype);
        return 0;
    }

    /**
     * Must stay one above the largest value getItemViewType returns; a new celltype mapped to 25
     * would need this raised to 26.
     */
    @Override
    public int getViewTypeCount() {
        return 25;
    }

    /**
     * Promises that getItemId returns each item's stableId, which therefore has to be unique among
     * the items and unchanged across refills.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getCount() {
        //Count of data elements
        return customFields.size();
    }

    /**
     * Positions outside the list give null instead of an IndexOutOfBoundsException.
     */
    @Override
    public Object getItem(int position) {
        //Object of data at position
        if(position >= 0 && position < customFields.size()) {
            return customFields.get(position);
        }
        return null;
    }

    /**
     * Positions outside the list give -1.
     */
    @Override
    public long getItemId(int position) {
        //Stable ID of the object at position
        if(position >= 0 && position < customFields.size()) {
            return ((RootObject)customFields.get(position)).stableId;
        }

        return -1;
    }

    /**
     * Picks the view type, then each case either inflates a fresh layout and caches its child
     * views in a ViewHolder stored as the view's tag, or reuses a recycled view and its holder,
     * and finally binds the item's data. Any exception during binding is logged with the position
     * and the method returns null.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        try {
            View view;
            ViewHolder viewHolder;

            int itemViewType = getItemViewType(position);
            String logString = "[Position = " + String.valueOf(position) + "] [Type = " + String.valueOf(itemViewType) +"]";
            Utility.EldaRexLog("d", "FieldsAdapter/getView", logString);
            switch (itemViewType) {
                // Collection row: a horizontal pager of the collection's songs placed into the
                // row's container, reused across binds through pagerMaps.
                case 1:
                {
                    if(convertView == null) {
                        view = inflater.inflate(R.layout.cell_horizontalscrollbase, null);
                    }
                    else {
                        view = convertView;
                    }

                    VelocityViewPager viewPager;

                    final CollectionObject collection = (CollectionObject) customFields.get(position);
                    // The key depends on position only, e.g. the collection at position 3 maps to
                    // the collection celltype followed by "3"; a different collection landing at
                    // that position reuses the same pager unless its identity is still pending a
                    // refresh.
                    String key = Utility.CELLTYPE_COLLECTIONOBJECT + String.valueOf(position);

                    // The first bind after loadCollectionIdentities drops the cached pager for
                    // this key, so the branch below builds a new one holding the collection's
                    // current songs.
                    if(needToRefreshCollection(collection.identity)) {
                        Utility.EldaRexLog("d", "FieldsAdapter", "needToRefreshCollection");
                        if(pagerMaps.containsKey(key))
                        {
                            pagerMaps.remove(key);
                        }
                    }

                    if(pagerMaps.containsKey(key)) {
                        Utility.EldaRexLog("d", "FieldsAdapter", "Collection / Reuse");
                        viewPager = pagerMaps.get(key);
                    }
                    else
                    {
                        Utility.EldaRexLog("d", "FieldsAdapter", "Collection / New");
                        // A new pager gets a HorizontalPageViewAdapter for this collection; the
                        // cast requires this adapter to be hosting a ListView, otherwise the
                        // exception is caught and the row comes back null.
                        viewPager = new VelocityViewPager(context);
                        HorizontalPageViewAdapter adapter = new HorizontalPageViewAdapter(context, collection);
                        adapter.setParentListView((ListView) viewGroup);

                        viewPager.setOffscreenPageLimit(3);
                        viewPager.setAdapter(adapter);
                        pagerMaps.put(key, viewPager);
                    }

                    RelativeLayout relativeLayout = view.findViewById(R.id.relativeLayoutContainer);

                    final VelocityViewPager velocityViewPager = viewPager;

                    boolean alreadyAttached = true;

                    // A view can have only one parent, so a pager still attached to another
                    // recycled row is removed from that row before it is added here.
                    if(viewPager.getParent() != null) {
                        if(viewPager.getParent().equals(relativeLayout)) {
                            alreadyAttached = true;
                        }
                        else {
                            ViewGroup parentViewGroup = (ViewGroup) viewPager.getParent();
                            parentViewGroup.removeView(viewPager);
                            alreadyAttached = false;
                        }
                    }
                    else {
                        alreadyAttached = false;
                    }

                    // The container is emptied first so a pager left from the row this view showed
                    // earlier does not stay next to the new one; the pager is given a fixed height
                    // of 270 dp.
                    if(!alreadyAttached) {
                        relativeLayout.removeAllViews();
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utility.GetDIP(context, 270));
                        viewPager.setLayoutParams(layoutParams);
                        relativeLayout.addView(viewPager);
                    }

                    if(viewPager != null) {
                        // The listener is set on every bind, replacing the previous one, so it
                        // always refers to the pager currently stored in velocityViewPager.
                        viewPager.setOnPageChangeListener(new VelocityViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                Utility.EldaRexLog("d", "FieldsAdapter", String.format("onPageScrolled, position: %d, offset: %d", position, positionOffsetPixels));
                                boolean isShowingAd = false;
                                View adCell = null;
                                int startDisplay;
                                int endDisplay;

                                for (int index=0;index<velocityViewPager.getChildCount();index++)
                                {
                                    adCell = velocityViewPager.getChildAt(index);

                                    // Each child's tag is cast to SongObject, so every page view
                                    // must carry one.
                                    if(((SongObject)adCell.getTag()).celltype.equals(Utility.CELLTYPE_ADS)) {
                                        Utility.EldaRexLog("d", "FieldsAdapter", String.format("onPageScrolled, Cell Left: %d", adCell.getLeft()));
                                        int widthPixels = Utility.GetDisplayMetrics(context).widthPixels;

                                        startDisplay  = position * adCell.getWidth() + Math.round(adCell.getWidth() * positionOffset);
                                        endDisplay = startDisplay + widthPixels;

                                        int cellLeft = adCell.getLeft();
                                        int cellRight = cellLeft + adCell.getWidth();

                                        // Ad cell is visible when either of its edges lies inside the displayed range
                                        if((startDisplay < cellLeft && cellLeft < endDisplay) || (startDisplay < cellRight && cellRight < endDisplay)) {
                                            isShowingAd = true;
                                            break;
                                        }
                                    }
                                }

                                // Because the loop breaks on the first visible ad, adCell holds
                                // that ad page when passed to the nested adapter.
                                if(isShowingAd) {
                                    HorizontalPageViewAdapter adapter = (HorizontalPageViewAdapter)velocityViewPager.getAdapter();
                                    adapter.insertNativeView(adCell);
                                    Utility.EldaRexLog("d", "FieldsAdapter", "Showing Ad");
                                }
                                else {
                                    Utility.EldaRexLog("d", "FieldsAdapter", "Not showing Ad");
                                }
                            }

                            @Override
                            public void onPageSelected(int position) {

                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {
                                // Pull-to-refresh of the hosting recents or highlights fragment is
                                // enabled only while the pager is idle, so a horizontal swipe does
                                // not also start a vertical refresh.
                                if(FieldsAdapter.this.fragment != null) {
                                    Fragment fragment = FieldsAdapter.this.fragment.get();

                                    if(fragment != null) {
                                        if(fragment instanceof FragmentRecents) {
                                            ((FragmentRecents)fragment).setSwipeRefreshLayoutEnable(state == VelocityViewPager.SCROLL_STATE_IDLE);
                                        }

                                        if(fragment instanceof FragmentHighlights) {
                                            ((FragmentHighlights)fragment).setSwipeRefreshLayoutEnable(state == VelocityViewPager.SCROLL_STATE_IDLE);
                                        }
                                    }
                                }
                            }
                        });

                        // Updates the play mark on each page already built: the page whose song
                        // matches the current player identity shows the mark, the others hide it,
                        // and ad pages are skipped.
                        for (int index = 0; index < viewPager.getChildCount(); index++) {

                            int songIdentity;

                            try {
                                // A missing or non-numeric stored identity becomes 0, so no song
                                // matches unless one has identity 0.
                                songIdentity = Integer.valueOf(Utility.getSharedPreference(context, Utility.PLAYER_SONGIDENTITY));
                            }
                            catch (Exception e) {
                                songIdentity = 0;
                            }

                            View child = viewPager.getChildAt(index);
                            ImageView imageMediaAction = child.findViewById(R.id.imageViewMediaAction);
                            SongObject songObject = (SongObject) child.getTag();

                            if(!songObject.celltype.equals(Utility.CELLTYPE_ADS)) {
                                if (songIdentity == songObject.identity) {
                                    imageMediaAction.setVisibility(View.VISIBLE);

                                    // The paused state shows the playcirculo drawable; any other
                                    // stored state shows pausacirculo.
                                    if (Utility.getSharedPreference(context, Utility.PLAYER_STATE_CURRENT).equals(Utility.PLAYER_STATE_PAUSE)) {
                                        imageMediaAction.setImageResource(R.drawable.playcirculo);
                                    } else {
                                        imageMediaAction.setImageResource(R.drawable.pausacirculo);
                                    }
                                } else {
                                    imageMediaAction.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }

                    return view;
                }
                // Song row: title, artists and thumbnail, then play mark, colours, download
                // progress and action buttons chosen by the adapter's type and the item's
                // reference.
                case 2:
                {
                    if (convertView == null) {
                        view = inflater.inflate(R.layout.cell_songsimple, null);
                        viewHolder = new ViewHolder();
                        viewHolder.title = view.findViewById(R.id.textViewTitle);
                        viewHolder.subTitle = view.findViewById(R.id.textViewSubTitle);
                        viewHolder.imageViewControl = view.findViewById(R.id.imageViewControl);
                        viewHolder.imageViewMediaAction = view.findViewById(R.id.imageViewMediaAction);
                        viewHolder.progressBarLoading = view.findViewById(R.id.progressBar);
                        viewHolder.imageButtonOptions = view.findViewById(R.id.imageButtonOptions);
                        viewHolder.imageViewEditAction = view.findViewById(R.id.imageViewEditAction);
                        viewHolder.imageViewMove = view.findViewById(R.id.imageViewMove);
                        viewHolder.imageButtonStatus = view.findViewById(R.id.imageButtonStatus);
                        viewHolder.imageViewAndroid = view.findViewById(R.id.imageViewAndroid);

                        viewHolder.title.setTypeface(centuryGothic);
                        viewHolder.subTitle.setTypeface(centuryGothic);

                        view.setTag(viewHolder);

                    } else {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();
                    }

                    TextView title = viewHolder.title;
                    TextView subTitle = viewHolder.subTitle;
                    ImageView imageViewControl = viewHolder.imageViewControl;
                    ImageView imageViewMediaAction = viewHolder.imageViewMediaAction;
                    ProgressBar progressBarLoading = viewHolder.progressBarLoading;
                    ImageButton imageButtonOptions = viewHolder.imageButtonOptions;
                    ImageButton imageViewEditAction = viewHolder.imageViewEditAction;
                    ImageView imageButtonMove = viewHolder.imageViewMove;
                    ImageButton imageButtonStatus = viewHolder.imageButtonStatus;
                    ImageView imageViewAndroid = viewHolder.imageViewAndroid;

                    // Alpha goes back to fully opaque because "previous" rows in reorder mode are
                    // dimmed to 0.4 and a recycled view would otherwise keep that dimming.
                    title.setAlpha(1.0f);
                    subTitle.setAlpha(1.0f);
                    imageViewControl.setAlpha(1.0f);

                    final SongObject objectSimpleSong = ((SongObject) customFields.get(position));

                    title.setText(objectSimpleSong.title);
                    subTitle.setText(objectSimpleSong.artistsText);

                    if (objectSimpleSong.hasThumbSmall()) {
                        imageDownloader.download(objectSimpleSong.thumbSmall, imageViewControl, Utility.CACHE_PERSIST_NORMAL);
                    } else {
                        imageViewControl.setImageResource(R.drawable.placeholder100);
                    }

                    int simpleCellSongIdentity;

                    try {
                        // Same parse-with-fallback as in the collection row: an unreadable stored
                        // identity becomes 0.
                        simpleCellSongIdentity = Integer.valueOf(Utility.getSharedPreference(context, Utility.PLAYER_SONGIDENTITY));
                    }
                    catch (Exception e) {
                        simpleCellSongIdentity = 0;
                    }

                    // Current song: the play mark shows, and the title colour depends on the mode
                    // set below.
                    if (simpleCellSongIdentity == objectSimpleSong.identity) {
                        imageViewMediaAction.setVisibility(View.VISIBLE);

                        if(Utility.getSharedPreference(context, Utility.PLAYER_STATE_CURRENT).equals(Utility.PLAYER_STATE_PAUSE))
                        {
                            imageViewMediaAction.setImageResource(R.drawable.playcirculo);
                        }
                        else
                        {
                            imageViewMediaAction.setImageResource(R.drawable.pausacirculo);
                        }

                        // A selected current song in reorder mode gets a white title on an
                        // accent-coloured background.
                        if(type.equals(Utility.FIELDDATA_TYPE_REORDER) && objectSimpleSong.reference.equals("selected")) {
                            title.setTextColor(Color.WHITE);
                            LinearLayout container = view.findViewById(R.id.linearLayoutContainer);
                            container.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
                        }
                        else {
                            // Otherwise the title is white while pressed and accent-coloured at
                            // rest; if building the colour list throws, a plain accent colour is
                            // used.
                            try {
                                int[][] states = new int[][] {
                                        new int[] { android.R.attr.state_pressed},
                                        new int[] {-android.R.attr.state_pressed}
                                };

                                int[] colors = new int[] {Color.WHITE, context.getResources().getColor(R.color.colorAccent)};

                                ColorStateList colorStateList = new ColorStateList(states, colors);
                                title.setTextColor(colorStateList);
                            }
                            catch (Exception e) {
                                title.setTextColor(context.getResources().getColor(R.color.colorAccent));
                            }

                            LinearLayout container = view.findViewById(R.id.linearLayoutContainer);
                            container.setBackgroundColor(Color.TRANSPARENT);
                        }
                        // In reorder mode the play mark is hidden again, even for the current
                        // song.
                        if(type.equals(Utility.FIELDDATA_TYPE_REORDER))
                        {
                            imageViewMediaAction.setVisibility(View.INVISIBLE);
                        }
                    }
                    else {
                        imageViewMediaAction.setVisibility(View.INVISIBLE);

                        // A non-current song in reorder mode gets the same pressed-white,
                        // accent-at-rest title and transparent background, with the play mark
                        // hidden.
                        if(type.equals(Utility.FIELDDATA_TYPE_REORDER))
                        {
                            try {
                                int[][] states = new int[][] {
                                        new int[] { android.R.attr.state_pressed},
                                        new int[] {-android.R.attr.state_pressed}
                                };

                                int[] colors = new int[] {Color.WHITE, context.getResources().getColor(R.color.colorAccent)};

                                ColorStateList colorStateList = new ColorStateList(states, colors);
                                title.setTextColor(colorStateList);
                            }
                            catch (Exception e) {
                                title.setTextColor(context.getResources().getColor(R.color.colorAccent));
                            }

                            LinearLayout container = view.findViewById(R.id.linearLayoutContainer);
                            container.setBackgroundColor(Color.TRANSPARENT);
                            imageViewMediaAction.setVisibility(View.INVISIBLE);
                        }
                        else {
                            // A recycled row may have been the current song's: the layout's white title comes back.
                            title.setTextColor(Color.WHITE);
                        }
                    }

                    progressBarLoading.setTag(objectSimpleSong.identity);

                    // The bar shows only when the item says downloading and the downloader still
                    // holds that identity; a progress value is applied only when above 0.
                    if (objectSimpleSong.status.equals(Utility.SONG_STATUS_DOWNLOADING) && Utility.getMusicDownloaderInstance(context).getDownloadingSong(objectSimpleSong.identity) != null) {
                        progressBarLoading.setVisibility(View.VISIBLE);

                        if (objectSimpleSong.progress > 0) {
                            progressBarLoading.setProgress(objectSimpleSong.progress);
                        }
                    } else {
                        progressBarLoading.setVisibility(View.GONE);
                    }

                    // Button visibility is set in three passes — reorder, search, playlist — each
                    // overriding the one before. Example: type SEARCH with reference "x" first
                    // shows options and hides move and edit, then the search pass shows edit with
                    // the add icon, and the playlist pass leaves it alone.
                    if(type.equals(Utility.FIELDDATA_TYPE_REORDER)) {
                        imageButtonOptions.setVisibility(View.GONE);
                        imageViewEditAction.setImageResource(R.drawable.delete);
                        imageButtonMove.setVisibility(View.VISIBLE);
                        imageViewEditAction.setVisibility(View.VISIBLE);

                        // The remove action reports the position captured at bind time, so the
                        // listener must treat it against the list as it was when the row was
                        // drawn.
                        imageViewEditAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(FieldsAdapter.this.eldaRexAdapterEventListener != null) {
                                    FieldsAdapter.this.eldaRexAdapterEventListener.OnTriggerAction(Utility.MEMBER_CURRENTPLAYLIST, "remove", position);
                                }
                            }
                        });

                        // In reorder mode, selected and previous rows can be neither removed nor
                        // moved; previous rows are also dimmed to 0.4.
                        if(objectSimpleSong.reference.equals("selected")) {
                            imageViewEditAction.setVisibility(View.GONE);
                            imageButtonMove.setVisibility(View.GONE);
                        }

                        if(objectSimpleSong.reference.equals("previous")) {
                            imageViewEditAction.setVisibility(View.GONE);
                            imageButtonMove.setVisibility(View.GONE);

                            title.setAlpha(0.4f);
                            subTitle.setAlpha(0.4f);
                            imageViewControl.setAlpha(0.4f);
                        }
                    }
                    else {
                        imageButtonMove.setVisibility(View.GONE);
                        imageButtonOptions.setVisibility(View.VISIBLE);
                        imageViewEditAction.setVisibility(View.GONE);
                    }

                    // In search mode, rows not yet selected offer the add button, while selected
                    // ones hide it.
                    if(type.equals(Utility.FIELDDATA_TYPE_SEARCH)) {
                        if(objectSimpleSong.reference.equals("selected")) {
                            imageViewEditAction.setVisibility(View.GONE);
                        }
                        else {
                            imageViewEditAction.setVisibility(View.VISIBLE);
                            imageViewEditAction.setImageResource(R.drawable.add);
                        }
                    }
                    else if(!type.equals(Utility.FIELDDATA_TYPE_REORDER))
                    {
                        imageViewEditAction.setVisibility(View.GONE);
                    }

                    // In playlist mode, a reference of "edit" switches the row to edit layout with
                    // delete and move; any other reference shows the normal options button.
                    if(type.equals(Utility.FIELDDATA_TYPE_PLAYLIST)) {

                        if(objectSimpleSong.reference.equals("edit")) {
                            imageViewEditAction.setVisibility(View.VISIBLE);
                            imageViewEditAction.setImageResource(R.drawable.delete);
                            imageButtonMove.setVisibility(View.VISIBLE);
                            imageButtonOptions.setVisibility(View.GONE);
                        }
                        else {
                            imageViewEditAction.setVisibility(View.GONE);
                            imageButtonMove.setVisibility(View.GONE);
                            imageButtonOptions.setVisibility(View.VISIBLE);
                        }
                    }
                    else if(!type.equals(Utility.FIELDDATA_TYPE_SEARCH) && !type.equals(Utility.FIELDDATA_TYPE_REORDER)) {
                        imageViewEditAction.setVisibility(View.GONE);
                    }

                    // The options button opens the ListView's context menu for itself; any
                    // exception from that call is swallowed so a tap never crashes the list.
                    final ListView listView = (ListView) viewGroup;
                    imageButtonOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                listView.showContextMenuForChild(v);
                            }
                            catch (Exception ex) {

                            }
                        }
                    });

                    // Player mode overrides the colours set above with a white title on a
                    // transparent background.
                    if(type.equals(Utility.FIELDDATA_TYPE_PLAYER)) {
                        title.setTextColor(Color.WHITE);
                        LinearLayout container = view.findViewById(R.id.linearLayoutContainer);
                        container.setBackgroundColor(Color.TRANSPARENT);
                    }

                    // The status button applies only to adapters hosted by a FragmentDownloads;
                    // other fragments hide it.
                    if(this.fragment != null) {
                        final Fragment downloadsFragment = this.fragment.get();

                        if(downloadsFragment != null && downloadsFragment instanceof FragmentDownloads) {
                            imageButtonStatus.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The handler reads the item's status when tapped: downloading
                                    // cancels, offline deletes (only if the fragment still has an
                                    // activity), anything else starts a download.
                                    if(objectSimpleSong.status.equals(Utility.SONG_STATUS_DOWNLOADING)) {
                                        objectSimpleSong.cancelDownload(context);
                                    }
                                    else if(objectSimpleSong.status.equals(Utility.SONG_STATUS_OFFLINE)) {
                                        if(downloadsFragment.getActivity() != null) {
                                            objectSimpleSong.deleteSong(downloadsFragment.getActivity());
                                        }
                                    }
                                    else {
                                        objectSimpleSong.downloadSong(context);
                                    }
                                }
                            });

                            imageButtonStatus.setVisibility(View.VISIBLE);

                            // The icon follows the same three-way status split as the click
                            // handler.
                            if(objectSimpleSong.status.equals(Utility.SONG_STATUS_DOWNLOADING)) {
                                imageButtonStatus.setImageResource(R.drawable.descargarelleno);
                            }
                            else if(objectSimpleSong.status.equals(Utility.SONG_STATUS_OFFLINE)) {
                                imageButtonStatus.setImageResource(R.drawable.descargacompleta);
                            }
                            else {
                                imageButtonStatus.setImageResource(R.drawable.descargaencurso);
                            }
                        }
                        else {
                            imageButtonStatus.setVisibility(View.GONE);
                        }
                    }

                    // The imageViewAndroid badge shows only when the item's status equals
                    // MEDIA_SOURCE_ANDROID.
                    if(objectSimpleSong.status.equals(Utility.MEDIA_SOURCE_ANDROID)) {
                        imageViewAndroid.setVisibility(View.VISIBLE);
                    }
                    else {
                        imageViewAndroid.setVisibility(View.GONE);
                    }

                    return view;
                }
                // Artist cover row: medium thumbnail plus a follow button whose look comes from
                // the follows manager.
                case 3:
                {
                    TextView textViewFollow;
                    ImageView imageViewControl;
                    ImageView imageButtonFollow;
                    ProgressBar progressBarLoading;

                    if (convertView == null) {
                        view = inflater.inflate(R.layout.cell_artistcover, null);
                        viewHolder = new ViewHolder();
                        viewHolder.textViewFollow = view.findViewById(R.id.textViewFollow);
                        viewHolder.imageViewControl = view.findViewById(R.id.imageViewControl);
                        viewHolder.imageButtonFollow = view.findViewById(R.id.imageButtonFollow);
                        viewHolder.progressBarLoading = view.findViewById(R.id.progressBarLoading);

                        view.setTag(viewHolder);

                        textViewFollow = viewHolder.textViewFollow;
                        imageViewControl = viewHolder.imageViewControl;
                        imageButtonFollow = viewHolder.imageButtonFollow;
                        progressBarLoading = viewHolder.progressBarLoading;

                        textViewFollow.setTypeface(centuryGothic);
                    } else {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();

                        textViewFollow = viewHolder.textViewFollow;
                        imageViewControl = viewHolder.imageViewControl;
                        imageButtonFollow = viewHolder.imageButtonFollow;
                        progressBarLoading = viewHolder.progressBarLoading;
                    }

                    final ArtistObject objectArtistCoverObject = (ArtistObject) customFields.get(position);
                    if (objectArtistCoverObject.hasThumbMedium()) {
                        imageDownloader.download(objectArtistCoverObject.thumbMedium, imageViewControl, Utility.CACHE_PERSIST_NORMAL);
                    } else {
                        imageViewControl.setImageResource(R.drawable.placeholder400);
                    }
                    // Tapping only asks the follows manager; the row changes only when the adapter
                    // is redrawn.
                    imageButtonFollow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utility.getFollowsManagerInstance(context).requestFollowToArtistObject(objectArtistCoverObject);
                        }
                    });

                    // "loading" hides the button container and shows the spinner, "exist" shows
                    // the following style, and any other answer shows the follow style.
                    String stringAction = Utility.getFollowsManagerInstance(this.context).actionForFollowStateWithArtistObject(objectArtistCoverObject);

                    if(stringAction.equals("loading")) {
                        RelativeLayout relativeLayout = view.findViewById(R.id.relativeLayoutContainer);
                        relativeLayout.setVisibility(View.INVISIBLE);

                        progressBarLoading.setVisibility(View.VISIBLE);
                    }
                    else {
                        progressBarLoading.setVisibility(View.GONE);
                        RelativeLayout relativeLayout = view.findViewById(R.id.relativeLayoutContainer);
                        relativeLayout.setVisibility(View.VISIBLE);

                        if(stringAction.equals("exist")) {
                            textViewFollow.setText(R.string.word_following);
                            ImageView imageViewFollow = view.findViewById(R.id.imageViewFollow);
                            imageViewFollow.setImageResource(R.drawable.seguirrelleno);
                            relativeLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.backgroundfollowing));
                        }
                        else {
                            textViewFollow.setText(R.string.word_follow);
                            ImageView imageViewFollow = view.findViewById(R.id.imageViewFollow);
                            imageViewFollow.setImageResource(R.drawable.seguir);
                            relativeLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.backgroundunfollowing));
                        }
                    }

                    return view;
                }
                // Simple artist row: title and small thumbnail, with a placeholder when there is
                // no thumbnail.
                case 4:
                {
                    TextView title;
                    ImageView imageViewControl;

                    if (convertView == null) {
                        view = inflater.inflate(R.layout.cell_artistplayer, null);
                        viewHolder = new ViewHolder();
                        viewHolder.title = view.findViewById(R.id.textViewTitle);
                        viewHolder.imageViewControl = view.findViewById(R.id.imageViewControl);

                        view.setTag(viewHolder);

                        title = viewHolder.title;
                        imageViewControl = viewHolder.imageViewControl;

                        title.setTypeface(centuryGothic);
                    } else {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();

                        title = viewHolder.title;
                        imageViewControl = viewHolder.imageViewControl;
                    }

                    final ArtistObject objectArtistPlayerCell = (ArtistObject) customFields.get(position);

                    title.setText(objectArtistPlayerCell.title);

                    if (objectArtistPlayerCell.hasThumbSmall()) {
                        imageDownloader.download(objectArtistPlayerCell.thumbSmall, imageViewControl, Utility.CACHE_PERSIST_NORMAL);
                    } else {
                        imageViewControl.setImageResource(R.drawable.placeholder100);
                    }

                    return view;
                }
                // Letter rows reuse the date-header layout and bold font; only the title is bound.
                case 5:
                {
                    TextView title;

                    if (convertView == null) {
                        view = inflater.inflate(R.layout.cell_headerdate, null);
                        viewHolder = new ViewHolder();
                        viewHolder.title = view.findViewById(R.id.textViewTitle);
                        view.setTag(viewHolder);

                        title = viewHolder.title;
                        title.setTypeface(centuryGothicBold);
                    } else {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();

                        title = viewHolder.title;
                    }

                    final RootObject rootObjectLetter = (RootObject) customFields.get(position);

                    title.setText(rootObjectLetter.title);

                    return view;
                }
                // Cover song row: large thumbnail, play, like, download, add-to-list and share
                // counters and buttons, with download and like state resolved from the database,
                // the downloader and the likes manager.
                case 6:
                {
                    if (convertView == null) {
                        view = inflater.inflate(R.layout.cell_songcover, null);
                        viewHolder = new ViewHolder();

                        viewHolder.title = view.findViewById(R.id.textViewTitle);
                        viewHolder.subTitle = view.findViewById(R.id.textViewSubTitle);
                        viewHolder.imageViewControl = view.findViewById(R.id.imageViewControl);
                        viewHolder.textListenedCount = view.findViewById(R.id.textViewPlayCount);
                        viewHolder.textAddListCount = view.findViewById(R.id.textViewAddListCount);
                        viewHolder.textDownloadCount = view.findViewById(R.id.textViewDownloadCount);
                        viewHolder.textViewDownloadMessage = view.findViewById(R.id.textViewDownload);
                        viewHolder.textLikesCount = view.findViewById(R.id.textViewLikeCount);
                        viewHolder.textShareCount = view.findViewById(R.id.textViewShareCount);
                        viewHolder.imageViewDownload = view.findViewById(R.id.imageViewDownload);
                        viewHolder.progressBarLoading = view.findViewById(R.id.progressBarLoading);
                        viewHolder.linearLayout = view.findViewById(R.id.linearLayoutContainer);

                        viewHolder.title.setTypeface(centuryGothic);
                        viewHolder.subTitle.setTypeface(centuryGothic);
                        viewHolder.textListenedCount.setTypeface(centuryGothicBold);
                        viewHolder.textShareCount.setTypeface(centuryGothicBold);
                        viewHolder.textDownloadCount.setTypeface(centuryGothicBold);
                        viewHolder.textLikesCount.setTypeface(centuryGothicBold);
                        viewHolder.textAddListCount.setTypeface(centuryGothicBold);

                        TextView textViewLike = view.findViewById(R.id.textViewLike);
                        textViewLike.setTypeface(centuryGothic);

                        TextView textViewDownload = view.findViewById(R.id.textViewDownload);
                        textViewDownload.setTypeface(centuryGothic);

                        TextView textViewShare = view.findViewById(R.id.textViewShare);
                        textViewShare.setTypeface(centuryGothic);

                        TextView textViewAddList = view.findViewById(R.id.textViewAddList);
                        textViewAddList.setTypeface(centuryGothic);

                        view.setTag(viewHolder);

                    } else {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();
                    }

                    TextView title = viewHolder.title;
                    TextView subTitle = viewHolder.subTitle;
                    ImageView imageViewControl = viewHolder.imageViewControl;
                    final SongObject objectCoverSong = (SongObject) customFields.get(position);

                    // The counters container is hidden when the item's status equals
                    // MEDIA_SOURCE_ANDROID.
                    viewHolder.linearLayout.setVisibility(objectCoverSong.status.equals(Utility.MEDIA_SOURCE_ANDROID) ? View.GONE : View.VISIBLE);

                    title.setText(objectCoverSong.title);
                    subTitle.setText(objectCoverSong.artistsText);

                    if (objectCoverSong.hasThumbMedium()) {
                        imageDownloader.download(objectCoverSong.thumbMedium, imageViewControl, Utility.CACHE_PERSIST_NORMAL);
                    } else {
                        imageViewControl.setImageResource(R.drawable.placeholder100);
                    }

                    TextView textListenedCount = viewHolder.textListenedCount;
                    // A listened count of 0, or an item with MEDIA_SOURCE_ANDROID status, shows
                    // the "playing" word; otherwise the count is formatted and followed by the
                    // play-count word. The other counters show "-" for 0.
                    textListenedCount.setText(objectCoverSong.listened == 0 || objectCoverSong.status.equals(Utility.MEDIA_SOURCE_ANDROID) ? context.getResources().getString(R.string.word_playing) : Utility.formatUserFriendlyStringFromNumber(objectCoverSong.listened) + " " + context.getResources().getString(R.string.word_playcount));

                    viewHolder.textLikesCount.setText(objectCoverSong.likes == 0 ? "-" : Utility.formatUserFriendlyStringFromNumber(objectCoverSong.likes));
                    viewHolder.textDownloadCount.setText(objectCoverSong.downloaded == 0 ? "-" : Utility.formatUserFriendlyStringFromNumber(objectCoverSong.downloaded));
                    viewHolder.textAddListCount.setText(objectCoverSong.addlists == 0 ? "-" : Utility.formatUserFriendlyStringFromNumber(objectCoverSong.addlists));
                    viewHolder.textShareCount.setText(objectCoverSong.shares == 0 ? "-" : Utility.formatUserFriendlyStringFromNumber(objectCoverSong.shares));

                    ImageButton imageButtonDownload = view.findViewById(R.id.imageButtonDownload);
                    // Three-way action at tap time: a song the downloader holds is cancelled, one
                    // the database knows is deleted, any other is downloaded; nothing happens once
                    // the activity is gone.
                    imageButtonDownload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if(FieldsAdapter.this.activity != null)
                            {
                                Activity activity = FieldsAdapter.this.activity.get();

                                if(activity != null) {
                                    if (Utility.getMusicDownloaderInstance(context).getDownloadingSong(objectCoverSong.identity) != null) {
                                        objectCoverSong.cancelDownload(context);
                                    } else if (Utility.getDataBaseInstance(FieldsAdapter.this.context).dataFromSongWithIdentity(objectCoverSong.identity) != null) {
                                        objectCoverSong.deleteSong(activity);
                                    } else {
                                        objectCoverSong.downloadSong(context);
                                    }
                                }
                            }
                        }
                    });

                    final ImageButton imageButtonLike = view.findViewById(R.id.imageButtonLike);
                    imageButtonLike.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utility.getLikesManagerInstance(context).requestLikeToSongObject(objectCoverSong);
                        }
                    });

                    ImageButton imageButtonAddList = view.findViewById(R.id.imageButtonAddList);
                    imageButtonAddList.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The song is copied and given the simple song celltype before being
                            // passed in the intent, so the picking screen receives a song row and
                            // the item in this list keeps its cover celltype.
                            if(FieldsAdapter.this.activity != null && FieldsAdapter.this.activity.get() != null)
                            {
                                Intent mainIntent = new Intent(context, ActivityAddToPlaylist.class);
                                SongObject songObject = new SongObject(objectCoverSong);
                                songObject.celltype = Utility.CELLTYPE_SONGOBJECT;
                                mainIntent.putExtra("selectSong", songObject);
                                FieldsAdapter.this.activity.get().startActivityForResult(mainIntent, 0);
                            }
                        }
                    });

                    ImageButton imageButtonShare = view.findViewById(R.id.imageButtonShare);
                    imageButtonShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Builds a plain-text send intent whose subject is the formatted share
                            // title and whose text is a player link built from the encrypted
                            // identity, shows a chooser, and records a share stat only after the
                            // chooser has been started.
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");

                            if(FieldsAdapter.this.activity != null && FieldsAdapter.this.activity.get() != null) {
                                String shareString = FieldsAdapter.this.context.getResources().getString(R.string.message_sharetitle, objectCoverSong.title, objectCoverSong.artistsText);
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareString);

                                String messageText = String.format("%s%s", "https://player.musicapp.example/?media=", Utility.encryptedStringFromIdentity(objectCoverSong.identity));
                                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);

                                FieldsAdapter.this.activity.get().startActivity(Intent.createChooser(sendIntent, FieldsAdapter.this.context.getResources().getString(R.string.message_shareoption, objectCoverSong.title)));
                                Utility.sendStats(FieldsAdapter.this.context, Utility.STATS_SHARE, String.valueOf(objectCoverSong.identity), null);
                            }
                        }
                    });

                    // The database copy decides the downloaded state; the downloader is checked
                    // first so an active download shows its percentage, e.g. progress 42 gives
                    // "42%".
                    SongObject song = new SongObject();
                    song.loadFromDataBase(context, objectCoverSong.identity);

                    SongObject downloadingSong = Utility.getMusicDownloaderInstance(context).getDownloadingSong(objectCoverSong.identity);

                    Utility.EldaRexLog("w", "CoverSong", "Status: " + objectCoverSong.status);

                    if(downloadingSong != null) {
                        viewHolder.imageViewDownload.setImageResource(R.drawable.descargarelleno);
                        viewHolder.textViewDownloadMessage.setText(String.format("%d%%", downloadingSong.progress));
                    }
                    else {
                        // When the database says offline, the item's own status is updated too, so
                        // later binds and the download button see it as downloaded.
                        if(song.status.equals(Utility.SONG_STATUS_OFFLINE)) {
                            objectCoverSong.status = Utility.SONG_STATUS_OFFLINE;
                            viewHolder.imageViewDownload.setImageResource(R.drawable.descargacompleta);
                            viewHolder.textViewDownloadMessage.setText(R.string.word_downloaded);
                        }
                        else {
                            viewHolder.imageViewDownload.setImageResource(R.drawable.descarga);
                            viewHolder.textViewDownloadMessage.setText(R.string.word_download);
                        }
                    }

                    // Like state follows the same three answers as follow state: "loading" swaps
                    // the button for a spinner, "exist" shows the filled heart, anything else the
                    // empty one.
                    String actionForLike = Utility.getLikesManagerInstance(this.context).actionForLikeStateWithSongObject(objectCoverSong);

                    if(actionForLike.equals("loading")) {
                        imageButtonLike.setVisibility(View.INVISIBLE);
                        ImageView imageViewLikeIcon = view.findViewById(R.id.imageViewLikeIcon);
                        imageViewLikeIcon.setVisibility(View.GONE);
                        viewHolder.progressBarLoading.setVisibility(View.VISIBLE);
                    }
                    else {
                        viewHolder.progressBarLoading.setVisibility(View.GONE);
                        imageButtonLike.setVisibility(View.VISIBLE);

                        ImageView imageViewLikeIcon = view.findViewById(R.id.imageViewLikeIcon);
                        imageViewLikeIcon.setVisibility(View.VISIBLE);

                        if(actionForLike.equals("exist")) {
                            imageViewLikeIcon.setImageResource(R.drawable.corazonrelleno);
                        }
                        else {
                            imageViewLikeIcon.setImageResource(R.drawable.corazon);
                        }
                    }

                    return view;
                }
                // Play header row: title and subtext of the item.
                case 7:
                {
                    TextView title;
                    TextView subTitle;

                    if (convertView == null) {
                        view = inflater.inflate(R.layout.cell_headerplay, null);
                        viewHolder = new ViewHolder();
                        viewHolder.title = view.findViewById(R.id.textViewTitle);
                        viewHolder.subTitle = view.findViewById(R.id.textViewSubTitle);

                        view.setTag(viewHolder);

                        title = viewHolder.title;
                        subTitle = viewHolder.subTitle;

                        title.setTypeface(centuryGothic);
                        subTitle.setTypeface(centuryGothic);
                    } else {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();

                        title = viewHolder.title;
                        subTitle = viewHolder.subTitle;
                    }

                    final RootObject objectCoverPlayer = (RootObject) customFields.get(position);

                    title.setText(objectCoverPlayer.title);
                    subTitle.setText(objectCoverPlayer.subtext);

                    return view;
                }
                // Loading row: only its background changes, accent-coloured in player mode and the
                // secondary dark colour elsewhere.
                case 8:
                {
                    if (convertView == null) {
                        view = inflater.inflate(R.layout.cell_loading, null);
                        viewHolder = new ViewHolder();
                        viewHolder.progressBarLoading = view.findViewById(R.id.progressBarLoading);

                        view.setTag(viewHolder);
                    } else {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();
                    }

                    LinearLayout container = view.findViewById(R.id.linearLayoutContainer);

                    if(type.equals(Utility.FIELDDATA_TYPE_PLAYER)) {
                        container.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
                    }
                    else {
                        container.setBackgroundColor(context.getResources().getColor(R.color.colorSecondaryDark));
                    }

                    return view;
                }
                // Info row: title only.
                case 9:
                {
                    TextView title;

                    if (convertView == null)
                    {
                        view = inflater.inflate(R.layout.cell_info, null);
                        viewHolder = new ViewHolder();
                        viewHolder.title = view.findViewById(R.id.textViewTitle);

                        view.setTag(viewHolder);

                        title = viewHolder.title;

                        title.setTypeface(centuryGothic);
                    }
                    else
                    {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();

                        title = viewHolder.title;
                    }

                    final RootObject objectInfo = (RootObject) customFields.get(position);

                    title.setText(objectInfo.title);

                    return view;
                }
                // Action row: the icon is chosen by reference, with "add" and "play" each setting
                // their own drawable.
                case 10:
                {
                    TextView title;
                    ImageView imageViewControl;

                    if (convertView == null) {
                        view = inflater.inflate(R.layout.cell_action, null);
                        viewHolder = new ViewHolder();
                        viewHolder.title = view.findViewById(R.id.textViewTitle);
                        viewHolder.imageViewControl = view.findViewById(R.id.imageViewControl);

                        view.setTag(viewHolder);

                        title = viewHolder.title;
                        imageViewControl = viewHolder.imageViewControl;

                        title.setTypeface(centuryGothic);
                    } else {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();

                        title = viewHolder.title;
                        imageViewControl = viewHolder.imageViewControl;
                    }

                    final RootObject objectAction = (RootObject) customFields.get(position);

                    title.setText(objectAction.title);

                    if (objectAction.reference.equals("add")) {
                        imageViewControl.setImageResource(R.drawable.agregarlista);
                    }
                    else if(objectAction.reference.equals("play")) {
                        imageViewControl.setImageResource(R.drawable.playmini);
                    }

                    return view;
                }
                // Ad row: the container is tagged with the fragment name, a stored placeholder
                // banner is drawn unless the preference is blank or "-", and a real banner is
                // inserted only while the hosting fragment is visible.
                case 12:
                {

                    if (convertView == null) {
                        view = inflater.inflate(R.layout.cell_ads, null);
                        viewHolder = new ViewHolder();
                        viewHolder.imageViewControl = view.findViewById(R.id.imageViewControl);
                        viewHolder.relativeLayout = view.findViewById(R.id.relativeLayoutContainer);

                        view.setTag(viewHolder);

                    } else {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();
                    }

                    viewHolder.relativeLayout.setTag(fragmentText);

                    String bannerUrl = Utility.getSharedPreference(context, Utility.ADS_HORIZONTALBANNER_PLACEHOLDER);
                    if(!(bannerUrl.equals("") || bannerUrl.equals("-")) && bannerUrl.length() > 0) {
                        imageDownloader.download(bannerUrl, viewHolder.imageViewControl, Utility.CACHE_PERSIST_HIGH);
                    }

                    if(isContextFragmentVisible()) {
                        Utility.EldaRexLog("d", "RefreshAds", "Fragment visible");
                        RelativeLayout relativeLayout = view.findViewById(R.id.relativeLayoutContainer);
                        relativeLayout.setTag(fragmentText);

                        // The adapter passes itself to getBannerAdView and places the returned
                        // banner inside this row's view.
                        adsManager.insertAdsInsideView(adsManager.getBannerAdView(this), view);
                    }
                    else {
                        Utility.EldaRexLog("d", "RefreshAds", "Not visible");
                    }

                    return view;
                }
                // Simple header row, never clickable; background is accent-coloured in player mode
                // and the secondary dark colour elsewhere.
                case 13:
                {
                    TextView title;

                    if (convertView == null) {
                        view = inflater.inflate(R.layout.cell_headersimple, null);
                        viewHolder = new ViewHolder();
                        viewHolder.title = view.findViewById(R.id.textViewTitle);
                        view.setTag(viewHolder);

                        title = viewHolder.title;
                        title.setTypeface(centuryGothic);
                    } else {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();

                        title = viewHolder.title;
                    }

                    if(type.equals(Utility.FIELDDATA_TYPE_PLAYER)) {
                        LinearLayout container2 = view.findViewById(R.id.linearLayoutContainer);
                        container2.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
                    }
                    else {
                        LinearLayout container2 = view.findViewById(R.id.linearLayoutContainer);
                        container2.setBackgroundColor(context.getResources().getColor(R.color.colorSecondaryDark));
                    }

                    final RootObject rootObjectSimple = (RootObject) customFields.get(position);

                    title.setText(rootObjectSimple.title);

                    return view;
                }
                // Date header row: bold title only.
                case 14:
                {
                    TextView title;

                    if (convertView == null) {
                        view = inflater.inflate(R.layout.cell_headerdate, null);
                        viewHolder = new ViewHolder();
                        viewHolder.title = view.findViewById(R.id.textViewTitle);
                        view.setTag(viewHolder);

                        title = viewHolder.title;
                        title.setTypeface(centuryGothicBold);
                    } else {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();

                        title = viewHolder.title;
                    }

                    final RootObject rootObjectDate = (RootObject) customFields.get(position);

                    title.setText(rootObjectDate.title);

                    return view;
                }
                // User cover row: name, email, picture and counters come from preferences and the
                // likes and follows managers, not from the item.
                case 15:
                {
                    if (convertView == null) {
                        view = inflater.inflate(R.layout.cell_usercover, null);
                        viewHolder = new ViewHolder();
                        viewHolder.title = view.findViewById(R.id.textViewTitle);
                        viewHolder.subTitle = view.findViewById(R.id.textViewSubTitle);
                        viewHolder.imageViewControl = view.findViewById(R.id.imageViewControl);
                        viewHolder.textViewLike = view.findViewById(R.id.textViewLike);
                        viewHolder.textViewFollow = view.findViewById(R.id.textViewFollow);
                        viewHolder.textViewNotification = view.findViewById(R.id.textViewNotification);
                        // In this row type the holder's imageViewMove slot carries the
                        // notification icon.
                        viewHolder.imageViewMove = view.findViewById(R.id.imageViewNotification);

                        viewHolder.textViewLike.setTypeface(centuryGothic);
                        viewHolder.textViewFollow.setTypeface(centuryGothic);
                        viewHolder.textViewNotification.setTypeface(centuryGothic);

                        view.setTag(viewHolder);

                        viewHolder.title.setTypeface(centuryGothicBold);
                    } else {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();
                    }

                    TextView title = viewHolder.title;
                    TextView subTitle = viewHolder.subTitle;
                    ImageView imageViewControl = viewHolder.imageViewControl;
                    TextView textViewLike = viewHolder.textViewLike;
                    TextView textViewFollow = viewHolder.textViewFollow;
                    TextView textViewNotification = viewHolder.textViewNotification;
                    ImageView imageViewNotification = viewHolder.imageViewMove;

                    final RootObject objectUser = (RootObject) customFields.get(position);

                    title.setText(Utility.getSharedPreference(context, Utility.PREFERENCES_USER_NAME));
                    subTitle.setText(Utility.getSharedPreference(context, Utility.PREFERENCES_USER_EMAIL));

                    String picture = Utility.getSharedPreference(context, Utility.PREFERENCES_USER_PICTURE);

                    if (!picture.equals("-")) {
                        imageDownloader.download(picture, imageViewControl, Utility.CACHE_PERSIST_NORMAL);
                    } else {
                        imageViewControl.setImageResource(R.drawable.placeholder400);
                    }

                    textViewLike.setText(context.getResources().getString(R.string.message_likecount, Utility.getLikesManagerInstance(context).getLikesCount()));
                    textViewFollow.setText(context.getResources().getString(R.string.message_followcount, Utility.getFollowsManagerInstance(context).getFollowsCount()));

                    String notificationsCount = Utility.getSharedPreference(context, Utility.PREFERENCES_DATA_NEWNOTIFICATIONSCOUNT);

                    // The stored count picks the label: "-" or "0" shows the capitalised generic
                    // word, "1" the singular, and any other value such as "5" the count followed
                    // by the plural.
                    if (!(notificationsCount.equals("-") || notificationsCount.equals("0"))) {
                        if (notificationsCount.equals("1")) {
                            textViewNotification.setText("1 " + context.getResources().getString(R.string.word_notification));
                        }
                        else {
                            textViewNotification.setText(String.format("%s %s", notificationsCount, context.getResources().getString(R.string.word_notifications)));
                        }
                    }
                    else {
                        textViewNotification.setText(R.string.word_notifications_cap);
                    }

                    String newNotification = Utility.getSharedPreference(context, Utility.PREFERENCES_DATA_NEWNOTIFICATIONS);

                    if (newNotification.equals(Utility.BOOLEAN_TRUE)) {
                        imageViewNotification.setImageResource(R.drawable.notificacionrelleno);
                    } else {
                        imageViewNotification.setImageResource(R.drawable.notificacion);
                    }

                    // The like, follow and notification buttons cast the host activity to
                    // ActivityMain, so this row works only inside that activity.
                    ImageButton imageButtonLike2 = view.findViewById(R.id.imageButtonLike);
                    imageButtonLike2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(FieldsAdapter.this.activity != null && FieldsAdapter.this.activity.get() != null)
                            {
                                ActivityMain activityMain = (ActivityMain)FieldsAdapter.this.activity.get();
                                activityMain.openFragmentLikes();
                            }
                        }
                    });

                    ImageButton imageButtonFollow = view.findViewById(R.id.imageButtonFollow);
                    imageButtonFollow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(FieldsAdapter.this.activity != null && FieldsAdapter.this.activity.get() != null)
                            {
                                ActivityMain activityMain = (ActivityMain)FieldsAdapter.this.activity.get();
                                activityMain.openFragmentFollows();
                            }
                        }
                    });

                    ImageButton imageButtonNotification = view.findViewById(R.id.imageButtonNotification);
                    imageButtonNotification.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(FieldsAdapter.this.activity != null && FieldsAdapter.this.activity.get() != null)
                            {
                                ActivityMain activityMain = (ActivityMain)FieldsAdapter.this.activity.get();
                                activityMain.openFragmentNotifications();
                            }
                        }
                    });

                    return view;
                }
                // Message row: title and subtext of the item.
                case 16:
                {
                    TextView title;
                    TextView subTitle;

                    if (convertView == null) {
                        view = inflater.inflate(R.layout.cell_message, null);
                        viewHolder = new ViewHolder();
                        viewHolder.title = view.findViewById(R.id.textViewTitle);
                        viewHolder.subTitle = view.findViewById(R.id.textViewSubTitle);

                        view.setTag(viewHolder);

                        title = viewHolder.title;
                        subTitle = viewHolder.subTitle;

                        title.setTypeface(centuryGothic);
                        subTitle.setTypeface(centuryGothic);

                    } else {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();

                        title = viewHolder.title;
                        subTitle = viewHolder.subTitle;
                    }

                    final RootObject objectMessageImage = (RootObject) customFields.get(position);

                    title.setText(objectMessageImage.title);
                    subTitle.setText(objectMessageImage.subtext);

                    return view;
                }
                // Playlist row: title, song count and either a single cover or a grid of up to
                // four song thumbnails.
                case 17:
                {
                    if (convertView == null) {
                        view = inflater.inflate(R.layout.cell_playlist, null);
                        viewHolder = new ViewHolder();
                        viewHolder.title = view.findViewById(R.id.textViewTitle);
                        viewHolder.subTitle = view.findViewById(R.id.textViewSubTitle);
                        viewHolder.imageViewControl = view.findViewById(R.id.imageViewControl);
                        // Slots 1 and 2 of the array hold imageViewControl3 and imageViewControl2,
                        // so tiles fill in that order.
                        viewHolder.imageViews = new ImageView[4];
                        viewHolder.imageViews[0] = view.findViewById(R.id.imageViewControl1);
                        viewHolder.imageViews[1] = view.findViewById(R.id.imageViewControl3);
                        viewHolder.imageViews[2] = view.findViewById(R.id.imageViewControl2);
                        viewHolder.imageViews[3] = view.findViewById(R.id.imageViewControl4);
                        viewHolder.imageButtonOptions = view.findViewById(R.id.imageButtonOptions);

                        viewHolder.imageViewControl.setVisibility(View.VISIBLE);

                        for (int i=0;i<viewHolder.imageViews.length;i++)
                        {
                            viewHolder.imageViews[i].setVisibility(View.INVISIBLE);
                        }

                        view.setTag(viewHolder);

                        viewHolder.title.setTypeface(centuryGothic);
                        viewHolder.subTitle.setTypeface(centuryGothic);
                    } else {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();
                    }

                    TextView title = viewHolder.title;
                    TextView subTitle = viewHolder.subTitle;
                    ImageView imageViewControl = viewHolder.imageViewControl;
                    ImageView imageViews[] = viewHolder.imageViews;
                    ImageButton imageButtonOptions = viewHolder.imageButtonOptions;

                    final CollectionObject objectCollection = (CollectionObject) customFields.get(position);

                    title.setText(objectCollection.title);
                    subTitle.setText(String.format("%d %s", objectCollection.objects.size(), context.getResources().getString(R.string.word_songs_cap)));

                    // No songs gives the placeholder, and one song gives a single cover. Two or
                    // more fill up to four tiles. Example: 3 songs shows tiles 0 to 2 and hides
                    // tile 3. A recycled row may have shown tiles: the cover comes back first.
                    imageViewControl.setVisibility(View.VISIBLE);
                    for (int i = 0; i < imageViews.length; i++) {
                        imageViews[i].setVisibility(View.INVISIBLE);
                    }

                    if (objectCollection.objects.size() == 0) {
                        imageViewControl.setImageResource(R.drawable.placeholder100);
                    } else if (objectCollection.objects.size() == 1) {
                        imageDownloader.download(objectCollection.objects.get(0).thumbSmall, imageViewControl, Utility.CACHE_PERSIST_NORMAL);
                    } else {
                        imageViewControl.setVisibility(View.INVISIBLE);

                        for (int i = 0; i < imageViews.length; i++) {
                            if (i < objectCollection.objects.size()) {
                                imageViews[i].setVisibility(View.VISIBLE);

                                imageDownloader.download(objectCollection.objects.get(i).thumbSmall, imageViews[i], Utility.CACHE_PERSIST_NORMAL);
                            } else {
                                imageViews[i].setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                    // As in song rows, the options button opens the list's context menu and
                    // swallows any failure.
                    final ListView listView = (ListView) viewGroup;
                    imageButtonOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                listView.showContextMenuForChild(v);
                            }
                            catch (Exception ex) {

                            }
                        }
                    });

                    return view;
                }
                // Option action row: title and subtext only.
                case 18:
                {
                    if (convertView == null) {
                        view = inflater.inflate(R.layout.cell_options_action, null);
                        viewHolder = new ViewHolder();
                        viewHolder.title = view.findViewById(R.id.textViewTitle);
                        viewHolder.subTitle = view.findViewById(R.id.textViewSubTitle);

                        view.setTag(viewHolder);
                        viewHolder.title.setTypeface(centuryGothic);
                        viewHolder.subTitle.setTypeface(centuryGothic);
                    } else {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();
                    }

                    TextView title = viewHolder.title;
                    TextView subTitle = viewHolder.subTitle;

                    final RootObject objectOptionsAction = (RootObject) customFields.get(position);

                    title.setText(objectOptionsAction.title);
                    subTitle.setText(objectOptionsAction.subtext);

                    return view;
                }
                // Radio option row: reference names the preference, subtext is the value this row
                // stands for. Example: if the stored value under reference equals this row's
                // subtext, the row shows the selected radio image.
                case 19:
                {
                    if (convertView == null) {
                        view = inflater.inflate(R.layout.cell_options_radio, null);
                        viewHolder = new ViewHolder();
                        viewHolder.title = view.findViewById(R.id.textViewTitle);
                        viewHolder.subTitle = view.findViewById(R.id.textViewSubTitle);
                        viewHolder.imageButtonOptions = view.findViewById(R.id.imageButtonOptions);

                        view.setTag(viewHolder);
                        viewHolder.title.setTypeface(centuryGothic);
                        viewHolder.subTitle.setTypeface(centuryGothic);
                    } else {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();
                    }

                    TextView title = viewHolder.title;
                    TextView subTitle = viewHolder.subTitle;
                    ImageButton imageButtonOptions = viewHolder.imageButtonOptions;

                    final RootObject objectOptionsRadio = (RootObject) customFields.get(position);

                    title.setText(objectOptionsRadio.title);
                    subTitle.setText(objectOptionsRadio.subtext);

                    // Known option values replace the subtext with a readable string; any other
                    // value is shown as stored.
                    if(objectOptionsRadio.subtext.equals(Utility.SCREEN_RECENTS)) {
                        subTitle.setText(R.string.option_screen_recents_text);
                    }
                    else if(objectOptionsRadio.subtext.equals(Utility.SCREEN_USER)) {
                        subTitle.setText(R.string.option_screen_music_text);
                    }
                    else if(objectOptionsRadio.subtext.equals(Utility.SEARCH_ONLINE)) {
                        subTitle.setText(R.string.option_search_alofokeplay_text);
                    }
                    else if(objectOptionsRadio.subtext.equals(Utility.SEARCH_LOCAL)) {
                        subTitle.setText(R.string.option_search_local_text);
                    }
                    else if(objectOptionsRadio.subtext.equals(Utility.QUALITY_COMPATIBILITY)) {
                        subTitle.setText(R.string.option_quality_compatibility_text);
                    }
                    else if(objectOptionsRadio.subtext.equals(Utility.QUALITY_AUTO)) {
                        subTitle.setText(R.string.option_quality_auto_text);
                    }
                    else if(objectOptionsRadio.subtext.equals(Utility.QUALITY_LOW)) {
                        subTitle.setText(R.string.option_quality_low_text);
                    }
                    else if(objectOptionsRadio.subtext.equals(Utility.QUALITY_MEDIUM)) {
                        subTitle.setText(R.string.option_quality_medium_text);
                    }
                    else if(objectOptionsRadio.subtext.equals(Utility.QUALITY_HIGH)) {
                        subTitle.setText(R.string.option_quality_high_text);
                    }


                    if(Utility.getSharedPreference(context, objectOptionsRadio.reference).equals(objectOptionsRadio.subtext)) {
                        imageButtonOptions.setImageResource(R.drawable.radiobuttonselected);
                    }
                    else {
                        imageButtonOptions.setImageResource(R.drawable.radiobutton);
                    }

                    imageButtonOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping stores the value, sends it online, then refills with a copy
                            // of the list so every radio row of the group redraws with the new
                            // selection.
                            Utility.setSharedPreference(context, objectOptionsRadio.reference, objectOptionsRadio.subtext);
                            optionsManager.uploadOptionOnline(objectOptionsRadio.reference, objectOptionsRadio.subtext);

                            if(customFields != null) {
                                ArrayList<T> tempFields = new ArrayList<>();
                                tempFields.addAll(customFields);
                                refill(tempFields);
                            }
                        }
                    });

                    return view;
                }
                // Switch option row: checked when the stored preference equals the item's subtext;
                // tapping writes BOOLEAN_TRUE or BOOLEAN_FALSE.
                case 20:
                {
                    if (convertView == null) {
                        view = inflater.inflate(R.layout.cell_options_switch, null);
                        viewHolder = new ViewHolder();

                        viewHolder.title = view.findViewById(R.id.textViewTitle);
                        viewHolder.subTitle = view.findViewById(R.id.textViewSubTitle);
                        viewHolder.switchCompat = view.findViewById(R.id.switchOption);

                        view.setTag(viewHolder);

                        viewHolder.title.setTypeface(centuryGothic);
                        viewHolder.subTitle.setTypeface(centuryGothic);

                    } else {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();
                    }

                    TextView title = viewHolder.title;
                    TextView subTitle = viewHolder.subTitle;
                    final SwitchCompat switchCompat = viewHolder.switchCompat;

                    final RootObject objectOptionsSwitch = (RootObject) customFields.get(position);

                    title.setText(objectOptionsSwitch.title);

                    if(objectOptionsSwitch.reference.equals(Utility.PREFERENCES_OPTIONS_NOTIFICATIONS)) {
                        subTitle.setText(R.string.option_notification_text);
                    }
                    else if(objectOptionsSwitch.reference.equals(Utility.PREFERENCES_OPTIONS_EXTERNAL)) {
                        subTitle.setText(R.string.option_persistence_text);
                    }
                    else if(objectOptionsSwitch.reference.equals(Utility.PREFERENCES_OPTIONS_LOCALMUSIC)) {
                        subTitle.setText(R.string.option_localaudio_text);
                    }

                    if(Utility.getSharedPreference(context, objectOptionsSwitch.reference).equals(objectOptionsSwitch.subtext)) {
                        switchCompat.setChecked(true);
                        Utility.EldaRexLog("d", "FieldsAdapter", String.format("Load: %s %s", objectOptionsSwitch.reference, Utility.BOOLEAN_TRUE));
                    }
                    else {
                        switchCompat.setChecked(false);
                        Utility.EldaRexLog("d", "FieldsAdapter", String.format("Load %s %s", objectOptionsSwitch.reference, Utility.BOOLEAN_FALSE));
                    }

                    // Changes are handled on click rather than on checked-change because
                    // setChecked during binding fires checked-change listeners but not click
                    // listeners, so binding never writes preferences.
                    switchCompat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SwitchCompat switchCompat = (SwitchCompat)v;
                            String value;

                            if(switchCompat.isChecked()) {
                                value = Utility.BOOLEAN_TRUE;
                            }
                            else {
                                value = Utility.BOOLEAN_FALSE;
                            }

                            Utility.setSharedPreference(context, objectOptionsSwitch.reference, value);
                            optionsManager.uploadOptionOnline(objectOptionsSwitch.reference, value);

                            Utility.EldaRexLog("d", "FieldsAdapter", String.format("Change: %s %s", objectOptionsSwitch.reference, value));

                            // After storing and uploading, a "musicNeedRefesh" local broadcast
                            // tells other parts of the app to reload music.
                            Intent refreshMusicIntent = new Intent("musicNeedRefesh");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(refreshMusicIntent);

                        }
                    });

                    // Replaces any checked-change listener a recycled switch might carry with one
                    // that does nothing.
                    switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        }
                    });


                    return view;
                }
                // Bold title row for the CELLTYPE_ELDAREX items.
                case 21:
                {
                    TextView title;

                    if (convertView == null) {
                        view = inflater.inflate(R.layout.cell_eldarex, null);
                        viewHolder = new ViewHolder();
                        viewHolder.title = view.findViewById(R.id.textViewTitle);
                        view.setTag(viewHolder);

                        title = viewHolder.title;
                        title.setTypeface(centuryGothicBold);
                    } else {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();

                        title = viewHolder.title;
                    }

                    final RootObject rootObjectEldaRex = (RootObject) customFields.get(position);

                    title.setText(rootObjectEldaRex.title);

                    return view;
                }
                // Footer spacer: its height in pixels comes from the item's count, so a count of
                // 200 gives a 200-pixel spacer; errors while setting layout params are ignored.
                case 22:
                {
                    if (convertView == null)
                    {
                        view = inflater.inflate(R.layout.cell_footer, null);
                        viewHolder = new ViewHolder();
                        viewHolder.linearLayout = view.findViewById(R.id.linearLayoutContainer);
                        view.setTag(viewHolder);
                    }
                    else
                    {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();
                    }

                    LinearLayout linearLayout = viewHolder.linearLayout;

                    final RootObject objectFooter = (RootObject) customFields.get(position);

                    try {
                        if (linearLayout.getWidth() != objectFooter.count)
                        {
                            RelativeLayout.LayoutParams params;
                            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, objectFooter.count);
                            linearLayout.setLayoutParams(params);
                        }
                    }
                    catch (Exception ex)
                    {
                    }

                    return view;
                }
                // Song notification row: notification title and relative date plus the nested
                // song's title, artists, thumbnail and play mark.
                case 23:
                {
                    if (convertView == null) {
                        view = inflater.inflate(R.layout.cell_songnotification, null);
                        viewHolder = new ViewHolder();
                        viewHolder.title = view.findViewById(R.id.textViewTitle);
                        viewHolder.subTitle = view.findViewById(R.id.textViewSubTitle);
                        viewHolder.textViewNotification = view.findViewById(R.id.textViewMessage);
                        viewHolder.textViewDate = view.findViewById(R.id.textViewDate);

                        viewHolder.imageViewControl = view.findViewById(R.id.imageViewControl);
                        viewHolder.imageViewMediaAction = view.findViewById(R.id.imageViewMediaAction);
                        viewHolder.imageViewEditAction = view.findViewById(R.id.imageViewEditAction);

                        viewHolder.title.setTypeface(centuryGothic);
                        viewHolder.subTitle.setTypeface(centuryGothic);
                        viewHolder.textViewNotification.setTypeface(centuryGothic);
                        viewHolder.textViewDate.setTypeface(centuryGothicBold);

                        view.setTag(viewHolder);

                    } else {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();
                    }

                    TextView title = viewHolder.title;
                    TextView subTitle = viewHolder.subTitle;
                    TextView textViewNotification = viewHolder.textViewNotification;
                    TextView textViewDate = viewHolder.textViewDate;

                    ImageView imageViewControl = viewHolder.imageViewControl;
                    ImageView imageViewMediaAction = viewHolder.imageViewMediaAction;
                    ImageButton imageViewEditAction = viewHolder.imageViewEditAction;

                    final NotificationObject objectNotificationSong = (NotificationObject) customFields.get(position);

                    title.setText(objectNotificationSong.songObject.title);
                    subTitle.setText(objectNotificationSong.songObject.artistsText);

                    textViewNotification.setText(objectNotificationSong.title);
                    textViewDate.setText(Utility.SinceDifference(context, objectNotificationSong.notificationdate));

                    if (objectNotificationSong.songObject.hasThumbSmall()) {
                        imageDownloader.download(objectNotificationSong.songObject.thumbSmall, imageViewControl, Utility.CACHE_PERSIST_NORMAL);
                    } else {
                        imageViewControl.setImageResource(R.drawable.placeholder100);
                    }

                    int songIdentityNoti;

                    try {
                        songIdentityNoti = Integer.valueOf(Utility.getSharedPreference(context, Utility.PLAYER_SONGIDENTITY));
                    }
                    catch (Exception e) {
                        songIdentityNoti = 0;
                    }

                    // Same play-mark rule as song rows, using the nested song's identity.
                    if (songIdentityNoti == objectNotificationSong.songObject.identity) {
                        imageViewMediaAction.setVisibility(View.VISIBLE);

                        if(Utility.getSharedPreference(context, Utility.PLAYER_STATE_CURRENT).equals(Utility.PLAYER_STATE_PAUSE))
                        {
                            imageViewMediaAction.setImageResource(R.drawable.playcirculo);
                        }
                        else
                        {
                            imageViewMediaAction.setImageResource(R.drawable.pausacirculo);
                        }
                    }
                    else {
                        imageViewMediaAction.setVisibility(View.INVISIBLE);
                    }

                    // The remove button reports MEMBER_NOTIFICATION with the bound position to the
                    // event listener, if one is set.
                    imageViewEditAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(FieldsAdapter.this.eldaRexAdapterEventListener != null) {
                                FieldsAdapter.this.eldaRexAdapterEventListener.OnTriggerAction(Utility.MEMBER_NOTIFICATION, "remove", position);
                            }
                        }
                    });

                    return view;
                }
                // Message notification row: text, relative date and a remove button reporting the
                // bound position.
                case 24:
                {
                    if (convertView == null)
                    {
                        view = inflater.inflate(R.layout.cell_messagenotification, null);
                        viewHolder = new ViewHolder();
                        viewHolder.textViewNotification = view.findViewById(R.id.textViewMessage);
                        viewHolder.imageViewEditAction = view.findViewById(R.id.imageViewEditAction);
                        viewHolder.textViewDate = view.findViewById(R.id.textViewDate);

                        viewHolder.textViewNotification.setTypeface(centuryGothic);
                        viewHolder.textViewDate.setTypeface(centuryGothicBold);

                        view.setTag(viewHolder);
                    }
                    else
                    {
                        view = convertView;
                        viewHolder = (ViewHolder) view.getTag();
                    }

                    TextView textViewNotification = viewHolder.textViewNotification;
                    ImageButton imageViewEditAction = viewHolder.imageViewEditAction;
                    TextView textViewDate = viewHolder.textViewDate;

                    final NotificationObject objectNotificationMessage = (NotificationObject) customFields.get(position);

                    textViewNotification.setText(objectNotificationMessage.title);
                    textViewDate.setText(Utility.SinceDifference(context, objectNotificationMessage.notificationdate));

                    imageViewEditAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(FieldsAdapter.this.eldaRexAdapterEventListener != null) {
                                FieldsAdapter.this.eldaRexAdapterEventListener.OnTriggerAction(Utility.MEMBER_NOTIFICATION, "remove", position);
                            }
                        }
                    });

                    return view;
                }
                // View types 0 and 11 have no layout here, so the recycled view is returned
                // unchanged, or an empty view the first time.
                default:
                    // View types 0 and 11 fall through here.
                    return convertView != null ? convertView : new View(context);
            }


        }
        catch (Exception e) {
            // Any failure while binding a row is logged with its position, and the method then
            // returns null.
            Utility.LogException("FieldsAdapter/getView [Position" + String.valueOf(position) + "]", e);
        }
        return null;
    }

    /**
     * Child views cached per row view through its tag; a field is filled only by the row types
     * that use it, and some fields carry views of another kind in particular types.
     */
    static class ViewHolder {

        public LinearLayout linearLayout;
        public SwitchCompat switchCompat;
        public RelativeLayout relativeLayout;
        public TextView title;
        public TextView subTitle;
        public ImageView imageViewControl;
        public ImageView imageViewDownload;
        public ImageView imageViewMediaAction;
        public ProgressBar progressBarLoading;
        public ImageButton imageButtonOptions;
        public ImageButton imageViewEditAction;
        public ImageView imageViewMove;
        public ImageButton imageButtonStatus;
        public ImageView imageButtonAddList;
        public ImageView imageButtonShare;
        public ImageView imageButtonLike;
        public TextView textListenedCount;
        public TextView textAddListCount;
        public TextView textDownloadCount;
        public TextView textShareCount;
        public TextView textViewDownloadMessage;
        public TextView textLikesCount;
        public ImageView imageViewAndroid;
        public TextView textViewLike;
        public TextView textViewFollow;
        public TextView textViewNotification;
        public ImageView imageButtonFollow;
        public TextView textViewDate;
        public VelocityViewPager viewPager;

        public ImageView imageViews[];

    }

    /**
     * On each player-state broadcast, when allowed, the list is refilled from a copy — refill
     * clears the list before adding — so every visible row rebinds against the new player state.
     */
    private BroadcastReceiver playerStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(canRefreshOnPlayerBroadcast)
            {
                Utility.EldaRexLog("d", "onReceive", "playerStateChangeReceiver");
                if(customFields != null) {
                    ArrayList<T> tempFields = new ArrayList<>();
                    tempFields.addAll(customFields);
                    refill(tempFields);
                }
            }
        }
    };

    /**
     * Registered on the app-wide LocalBroadcastManager for the "playerStateChangeReceiver" action;
     * destroy removes it with the same context.
     */
    private void initializeBroadcastReceivers() {
        LocalBroadcastManager.getInstance(context).registerReceiver(playerStateChangeReceiver, new IntentFilter("playerStateChangeReceiver"));
    }

}
