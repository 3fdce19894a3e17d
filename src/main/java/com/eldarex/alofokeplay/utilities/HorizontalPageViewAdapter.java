/*
 * Supplies the pages of a horizontal VelocityViewPager, one page per entry in a CollectionObject's
 * list. Entries of the ad cell type get a container that holds one native ad view, shared by all
 * such entries. Other entries show artist, title and thumbnail, plus a play or pause badge when
 * the entry matches the song identity stored in shared preferences. Tapping a song page starts
 * PlayerService with a queue and index built by Utility. A long press or the options button stores
 * the song identity and then opens the parent ListView's context menu, so setParentListView must
 * be called first. destroy clears the fonts, context, inflater, downloader, ads manager, ListView
 * and ad view references, but not the collection.
 */
package com.eldarex.alofokeplay.utilities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.managers.AdsManager;
import com.eldarex.alofokeplay.services.PlayerService;

public class HorizontalPageViewAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater inflater;
    private CollectionObject collectionObject;
    private ListView parentListView;
    /**
     * Made by the ads manager on the first ad page and then reused for every later ad page.
     * removeNativeView and insertNativeView do nothing until it exists.
     */
    private View nativeAdsView;
    private ImageDownloader imageDownloader;
    Typeface centuryGothic;
    Typeface centuryGothicBold;
    private AdsManager adsManager;

    //Constructor
    public HorizontalPageViewAdapter(Context context, CollectionObject collectionObject) {
        this.context = context;
        this.collectionObject = collectionObject;
        imageDownloader = Utility.getImageDownloaderInstance(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        centuryGothic = Typeface.createFromAsset(context.getAssets(), "fonts/centurygothic.ttf");
        centuryGothicBold = Typeface.createFromAsset(context.getAssets(), "fonts/centurygothicbold.ttf");
        adsManager = Utility.getAdsManagerInstance(context);
    }

    //Destroy
    public void destroy() {
        context = null;
        inflater = null;
        imageDownloader = null;
        parentListView = null;
        nativeAdsView = null;
        adsManager = null;
        centuryGothic = null;
        centuryGothicBold = null;
    }

    public void setParentListView(ListView parentListView) {
        this.parentListView = parentListView;
    }

    public void removeNativeView() {
        if (nativeAdsView != null) {
            adsManager.removeNativeAdFromView(nativeAdsView);
        }
    }

    public void insertNativeView(View view) {
        if (nativeAdsView != null) {
            adsManager.insertNativeAdInsideView(nativeAdsView, view);
        }
    }

    //SSecond grid (Horitzontal), position in horizontal
    public SongObject getSongObjectAtPosition(int position) {
        // Returns null rather than throwing when the collection or its list is missing, or when
        // position is at or past the size; for example, position 5 of a five-item list gives null.
        if (collectionObject != null && collectionObject.objects != null && position < collectionObject.objects.size())
            return collectionObject.objects.get(position);
        else
            return null;
    }

    @Override
    public int getCount() {
        // Unlike getSongObjectAtPosition, this assumes the collection and its list are non-null.
        return collectionObject.objects.size();
    }

    @Override
    public float getPageWidth(int position) {
        // Page width as a fraction of the display width. If GetDIP(context, 165) gives 495 on a
        // 1080-pixel-wide display, each page is about 0.458 wide, so a little over two pages show
        // at once.
        return (float) Utility.GetDIP(context, 165) / Utility.GetDisplayMetrics(context).widthPixels;
    }

    //Destroy Item
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((VelocityViewPager) container).removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        final SongObject songObject = collectionObject.objects.get(position);

        // The cell type alone decides which layout is built. Ad pages get no click listeners.
        if (songObject.celltype.equals(Utility.CELLTYPE_ADS)) {
            View view = inflater.inflate(R.layout.cell_ads_native_container, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageViewControl);

            //Placeholder
            String placeholder = Utility.getSharedPreference(context, Utility.ADS_NATIVE_PLACEHOLDER);
            // No placeholder image is loaded when the stored preference is "-" or empty.
            if (!placeholder.equals("-") && !placeholder.equals("")) {
                imageDownloader.download(placeholder, imageView, Utility.CACHE_PERSIST_SUPERHIGH);
            }

            //Si no creo vista, crear una, de lo contrario ese mismo contenedor lo llena.
            if (nativeAdsView == null) {
                // The adapter itself is passed to the ads manager when the shared ad view is first
                // created.
                nativeAdsView = adsManager.initializeNativeAdView(this);
            }

            // The one shared ad view goes into each new ad container, so only the most recently
            // built ad page holds it.
            adsManager.insertNativeAdInsideView(nativeAdsView, view);
            // The tag maps the page view back to its entry, for both ad and song pages.
            view.setTag(songObject);
            ((VelocityViewPager) container).addView(view);
            return view;
        }

        final View view = inflater.inflate(R.layout.cell_horizontalscrollsingleview, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageViewControl);
        TextView textViewArtist = (TextView) view.findViewById(R.id.textViewTitle);
        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewSubTitle);
        ImageView imageViewMediaControl = (ImageView) view.findViewById(R.id.imageViewMediaAction);

        textViewArtist.setTypeface(centuryGothic);
        textViewTitle.setTypeface(centuryGothic);

        int songIdentity = 0;
        try {
            // The playing song's identity is stored as a string, and if parsing fails it stays 0.
            songIdentity = Integer.valueOf(Utility.getSharedPreference(context, Utility.PLAYER_SONGIDENTITY));
        } catch (Exception e) {
            // An unreadable stored identity counts as 0
        }

        // The badge shows only on the stored playing song: the play icon when the state is pause,
        // and the pause icon for any other state.
        if (songIdentity == songObject.identity) {
            imageViewMediaControl.setVisibility(View.VISIBLE);
            String estadoActualPlayer = Utility.getSharedPreference(context, Utility.PLAYER_STATE_CURRENT);
            if (estadoActualPlayer.equals(Utility.PLAYER_STATE_PAUSE)) {
                imageViewMediaControl.setImageResource(R.drawable.playcirculo);
            } else {
                imageViewMediaControl.setImageResource(R.drawable.pausacirculo);
            }
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so every song page has the same
            // layout.
            imageViewMediaControl.setVisibility(View.INVISIBLE);
        }

        textViewArtist.setText(songObject.artistsText);
        textViewTitle.setText(songObject.title);

        if (songObject.hasThumbMedium()) {
            imageDownloader.download(songObject.thumbMedium, imageView, Utility.CACHE_PERSIST_NORMAL);
        } else {
            // A bundled placeholder is shown when the song has no medium thumbnail.
            imageView.setImageResource(R.drawable.placeholder400);
        }

        LinearLayout linearLayoutContainerSingleView = (LinearLayout)view.findViewById(R.id.linearLayoutContainer);
        //Click en el cellHorizontal
        linearLayoutContainerSingleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PlayerService.class);
                intent.putExtra("action", PlayerService.ACTION_PLAY_QUEUE);
                // The playlist is handed over through the application's setData under the key
                // "playlist", and the extra carries whatever setData returns. The index is
                // converted from the page position by Utility.
                intent.putExtra("playlist", AlofokePlayApplication.getInstance().setData("playlist", Utility.getNormalizePlaylist(position, collectionObject)));
                intent.putExtra("index", Utility.getNormalizeIndex(position, collectionObject));
                intent.putExtra("title", collectionObject.title);
                context.startService(intent);
            }
        });

        //Pulsar prolongadamente en el cellHorizontal hace lo mismo que el ImageButton, que es abrir menu multiple seleccion.
        linearLayoutContainerSingleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The identity is saved before the menu opens, so the menu handler can read which
                // song was chosen. parentListView must already be set.
                Utility.setSharedPreference(context, Utility.CONTEXT_MENU_SONGIDENTITY, String.valueOf(songObject.identity));
                parentListView.showContextMenuForChild(v);
                return true;
            }
        });

        // Both this cast and destroyItem require the container to be a VelocityViewPager.
        final VelocityViewPager velocityViewPager = (VelocityViewPager) container;
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageButtonOptions);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.setSharedPreference(context, Utility.CONTEXT_MENU_SONGIDENTITY, String.valueOf(songObject.identity));
                parentListView.showContextMenuForChild(v);
                Utility.EldaRexLog("d", "imageButton", "CLICK");
            }
        });

        view.setTag(songObject);

        velocityViewPager.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the inflated views themselves, as returned from instantiateItem.
        return view == ((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, which
        // refreshes the play badge and the ad placement.
        return POSITION_NONE;
    }
}
