/*
 * Models one song for lists, the player, downloads and saved screen state, and holds the actions
 * its context menu offers. Data comes either from an API JSON object through loadFromJsonObject or
 * from a local database row through loadFromDataBase. Both paths rebuild the artist and category
 * lists from JSON arrays kept as bytes in artistsData and categoriesData, then build the
 * upper-cased subtext from title, artists and categories. The object moves between components as a
 * Parcelable, so writeToParcel and the Parcel constructor must keep the same field order.
 * showSongOptions builds menu items with ids 1 to 8, and optionSelected handles them by starting
 * PlayerService, opening the playlist picker, or calling the download, delete, cancel and
 * cloud-removal methods.
 */
package com.eldarex.alofokeplay.utilities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.activities.ActivityAddToPlaylist;
import com.eldarex.alofokeplay.fragments.FragmentDownloads;
import com.eldarex.alofokeplay.services.PlayerService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends RootObject with song data. Identity, title, subtext, reference, count, section, celltype
 * and stableId come from the parent and are copied, parcelled and saved with the song-specific
 * fields below.
 */
public class SongObject extends RootObject {

    /**
     * artistsText and categoriesText are display strings built by the load methods, such as "A, B
     * & C", and they also feed subtext.
     */
    public String                   artistsText = "";
    public String                   categoriesText = "";
    public String                   album = "";
    public String                   thumbSmall = "";
    public String                   thumbMedium = "";
    public String                   mediaUrl = "";

    /**
     * Rebuilt from artistsData and categoriesData on each load. The load methods append to these
     * lists, so callers replace or clear them first.
     */
    public ArrayList <RootObject>   categories = new ArrayList <RootObject>();
    public ArrayList <ArtistObject> artists = new ArrayList <ArtistObject>();

    /**
     * Bytes of the JSON array text the artist and category objects were parsed from. They are
     * stored in the database so the lists can be rebuilt offline, and they start as zero-length
     * arrays, never null, so writeToParcel can read their length.
     */
    public byte[]   artistsData;
    public byte[]   categoriesData;

    //For Downloads...
    public int      progress;
    /**
     * Download state. downloading is parcelled and saved as the int 1 or 0, and status is compared
     * with Utility's SONG_STATUS_ONLINE and MEDIA_SOURCE_ANDROID values.
     */
    public boolean  downloading;
    public String   status;

    //Song Score...
    public int      listened;
    /**
     * Counters filled from the "interactions" JSON object. Note that addlists comes from the key
     * "addlist" and shares from "share".
     */
    public int      downloaded;
    public int      likes;
    public int      addlists;
    public int      shares;

    //For HLS...
    public String hlslow;
    /**
     * Stream URLs, one per quality, plus hlsauto, which holds the "auto" URL of whichever HLS
     * version the device supports.
     */
    public String hlsmedium;
    public String hlshigh;
    public String hlsauto;

    /**
     * Saved by saveInstanceStateIntoDataBase under the column name "orderValue", not "order".
     */
    public int order;
    public String date;

    /**
     * Re-assigns every field to empty or zero, so a fresh object never holds nulls in its strings,
     * arrays or lists.
     */
    public SongObject() {

        super();

        artistsText = "";
        categoriesText = "";
        album = "";
        thumbSmall = "";
        thumbMedium = "";
        mediaUrl = "";

        categories = new ArrayList <RootObject>();

        artists = new ArrayList <ArtistObject>();

        artistsData = new byte[0];
        categoriesData = new byte[0];

        progress = 0;
        downloading = false;
        status = "";

        listened = 0;
        downloaded = 0;
        likes = 0;
        addlists = 0;
        shares = 0;

        hlslow = "";
        hlsmedium = "";
        hlshigh = "";
        hlsauto = "";

        order = 0;

        date = "";
    }

    /**
     * Used only by CREATOR. The list fields already exist from their initializers, which readList
     * needs because it fills an existing list. Every read below must match writeToParcel in type
     * and order, or later fields come out shifted.
     */
    private SongObject(Parcel in) {

        artistsData = new byte[0];
        categoriesData = new byte[0];

        progress = 0;
        downloading = false;
        status = "";

        listened = 0;
        downloaded = 0;
        likes = 0;
        addlists = 0;
        shares = 0;

        hlslow = "";
        hlsmedium = "";
        hlshigh = "";
        hlsauto = "";

        order = 0;

        date = "";

        identity = in.readInt();
        title = in.readString();
        subtext = in.readString();
        reference = in.readString();
        count = in.readInt();
        section = in.readInt();
        celltype = in.readString();
        stableId = in.readLong();

        artistsText = in.readString();
        categoriesText = in.readString();
        album = in.readString();
        thumbSmall = in.readString();
        thumbMedium = in.readString();
        mediaUrl = in.readString();

        // The class loader lets the Parcel rebuild the RootObject and ArtistObject elements that
        // writeList stored.
        in.readList(categories, getClass().getClassLoader());
        in.readList(artists, getClass().getClassLoader());

        // The array is sized from the length written just before it, because readByteArray needs
        // an array of exactly the written length.
        artistsData = new byte[in.readInt()];
        in.readByteArray(artistsData);
        categoriesData = new byte[in.readInt()];
        in.readByteArray(categoriesData);

        progress = in.readInt();
        status = in.readString();

        listened = in.readInt();
        downloaded = in.readInt();
        likes = in.readInt();
        addlists = in.readInt();
        shares = in.readInt();

        downloading = (in.readInt() == 1);

        hlsauto = in.readString();
        hlslow = in.readString();
        hlsmedium = in.readString();
        hlshigh = in.readString();

        order = in.readInt();

        date = in.readString();

    }

    /**
     * Builds a bare object with only celltype and title set, for example a placeholder cell. The
     * display strings keep the "" values from their field initializers.
     */
    public SongObject(String celltype, String title) {

        super();

        artistsData = new byte[0];
        categoriesData = new byte[0];

        this.progress = 0;
        this.downloading = false;
        this.status = "";

        this.listened = 0;
        this.downloaded = 0;
        this.likes = 0;
        this.addlists = 0;
        this.shares = 0;

        this.hlslow = "";
        this.hlsmedium = "";
        this.hlshigh = "";
        this.hlsauto = "";

        this.order = 0;

        this.date = "";

        this.celltype = celltype;
        this.title = title;
    }

    /**
     * Neste construtor o parâmetro informado está como RootObject,
     * não SongObject. Passamos os atributos do objeto recebido para
     * o novo objeto...
     */
    public SongObject(RootObject ro) {

        // Copies only the RootObject fields. Song data such as mediaUrl, the lists and the HLS
        // URLs stays at its defaults, so the result cannot be played until a load method fills it.
        super();

        this.artistsData = new byte[0];
        this.categoriesData = new byte[0];

        this.progress = 0;
        this.downloading = false;
        this.status = "";

        this.listened = 0;
        this.downloaded = 0;
        this.likes = 0;
        this.addlists = 0;
        this.shares = 0;

        this.hlslow = "";
        this.hlsmedium = "";
        this.hlshigh = "";
        this.hlsauto = "";

        this.order = 0;

        this.date = "";

        // If ro is null, the NullPointerException is caught and the object keeps the defaults set
        // above.
        try {
            //Transferimos as informações do RootObject enviado para o Objeto...

            this.identity = ro.identity;
            this.title = ro.title;
            this.subtext = ro.subtext;
            this.reference = ro.reference;
            this.celltype = ro.celltype;
            this.count = ro.count;
            this.section = ro.section;
            this.stableId = ro.stableId;

        } catch (Exception e) {

        }

    }

    /**
     * Construtor que copia todos os atributos de outro SongObject...
     */
    public SongObject(SongObject so) {

        // The defaults set first are all overwritten in the try block when so is non-null. If so
        // is null, they remain.
        super();

        this.artistsData = new byte[0];
        this.categoriesData = new byte[0];

        this.progress = 0;
        this.downloading = false;
        this.status = "";

        this.listened = 0;
        this.downloaded = 0;
        this.likes = 0;
        this.addlists = 0;
        this.shares = 0;

        this.hlslow = "";
        this.hlsmedium = "";
        this.hlshigh = "";
        this.hlsauto = "";

        this.order = 0;

        this.date = "";

        try {
            //Transferimos todas as informações...

            this.identity = so.identity;
            this.title = so.title;
            this.subtext = so.subtext;
            this.reference = so.reference;
            this.count = so.count;
            this.section = so.section;
            this.celltype = so.celltype;

            this.artistsText = so.artistsText;
            this.categoriesText = so.categoriesText;
            this.album = so.album;
            this.thumbSmall = so.thumbSmall;
            this.thumbMedium = so.thumbMedium;
            this.mediaUrl = so.mediaUrl;

            // The lists and byte arrays are assigned by reference, so the copy and so share them,
            // and a change made through one shows in the other.
            this.categories = so.categories;
            this.artists = so.artists;

            this.artistsData = so.artistsData;
            this.categoriesData = so.categoriesData;

            this.progress = so.progress;
            this.status = so.status;

            this.listened = so.listened;
            this.downloaded = so.downloaded;
            this.likes = so.likes;
            this.addlists = so.addlists;
            this.shares = so.shares;

            this.downloading = so.downloading;
            this.stableId = so.stableId;

            this.hlsauto = so.hlsauto;
            this.hlslow = so.hlslow;
            this.hlsmedium = so.hlsmedium;
            this.hlshigh = so.hlshigh;

            this.order = so.order;

            this.date = so.date;

        } catch (Exception e) {

        }

    }

    /**
     * Writes the parent fields first, then the song fields, in the exact order the Parcel
     * constructor reads them. When adding a field, update both methods in the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(identity);
        dest.writeString(title);
        dest.writeString(subtext);
        dest.writeString(reference);
        dest.writeInt(count);
        dest.writeInt(section);
        dest.writeString(celltype);
        dest.writeLong(stableId);

        dest.writeString(artistsText);
        dest.writeString(categoriesText);
        dest.writeString(album);
        dest.writeString(thumbSmall);
        dest.writeString(thumbMedium);
        dest.writeString(mediaUrl);

        dest.writeList(categories);
        dest.writeList(artists);

        // The length goes first so the reader can allocate the array before readByteArray.
        // artistsData must not be null here.
        dest.writeInt(artistsData.length);
        dest.writeByteArray(artistsData);
        dest.writeInt(categoriesData.length);
        dest.writeByteArray(categoriesData);

        dest.writeInt(progress);
        dest.writeString(status);

        dest.writeInt(listened);
        dest.writeInt(downloaded);
        dest.writeInt(likes);
        dest.writeInt(addlists);
        dest.writeInt(shares);

        // Parcel has no boolean write in this form, so the flag travels as 1 or 0 and is read back
        // as readInt() == 1.
        dest.writeInt(downloading ? 1 : 0);

        dest.writeString(hlsauto);
        dest.writeString(hlslow);
        dest.writeString(hlsmedium);
        dest.writeString(hlshigh);

        dest.writeInt(order);

        dest.writeString(date);

    }

    /**
     * Required by Parcelable. It lets Intents carry the object under extras such as "songObject"
     * and "selectSong".
     */
    public static final Parcelable.Creator<SongObject> CREATOR = new Parcelable.Creator<SongObject>() {
        @Override
        public SongObject createFromParcel(Parcel in) {
            return new SongObject(in);
        }

        @Override
        public SongObject[] newArray(int size) {
            return new SongObject[size];
        }
    };

    /**
     * Fills the object from one API song entry. identity, title and mediaurl are required, and if
     * any of them is missing, the JSONException is logged and the fields set before the failure
     * stay set. Other sections are read only when present, and artist and category lists are
     * replaced, not merged.
     */
    public void loadFromJsonObject(JSONObject jsonObject) {

        try {
            identity    = jsonObject.getInt("identity");
            title       = jsonObject.getString("title");
            mediaUrl    = jsonObject.getString("mediaurl");

            // has() is used instead of isNull(), so an explicit JSON null would still be read
            // through getString.
            if (jsonObject.has("date")) {
                date = jsonObject.getString("date");
            }

            // HLS fields are read only when Utility.supportHLS() is true and the "hls" object is
            // present. Otherwise the HLS strings keep their earlier values.
            if (Utility.supportHLS() && !jsonObject.isNull("hls")) {

                JSONObject hls = jsonObject.getJSONObject("hls");
                hlslow = hls.getString("low");
                hlsmedium = hls.getString("medium");
                hlshigh = hls.getString("high");

                // A missing or null "v3" or "v4" block leaves that candidate as "".
                String autov3 = "";
                if (!hls.isNull("v3")) {
                    JSONObject v3 = hls.getJSONObject("v3");
                    autov3 = v3.getString("auto");
                }

                String autov4 = "";
                if (!hls.isNull("v4")) {
                    JSONObject v4 = hls.getJSONObject("v4");
                    autov4 = v4.getString("auto");
                }

                // v4 is preferred over v3. For example, when both supports are true, hlsauto takes
                // v4's "auto". When neither is true, hlsauto is left unchanged.
                if (Utility.supportHLSv4()) {
                    hlsauto = autov4;
                } else if (Utility.supportHLSv3()) {
                    hlsauto = autov3;
                }
            }

            if (!jsonObject.isNull("images")) {
                JSONObject images = jsonObject.getJSONObject("images");

                // Each thumbnail is set to null before the optional read. A missing key therefore
                // leaves null, which lets loadArtistsFromJsonArray fill it from an artist's
                // images. When the whole "images" object is absent, the thumbnails keep their
                // earlier values and are not nulled.
                this.thumbSmall = null;
                if (!images.isNull("thumbSmall")) {
                    this.thumbSmall = images.getString("thumbSmall");
                }

                this.thumbMedium = null;
                if (!images.isNull("thumbMedium")) {
                    this.thumbMedium = images.getString("thumbMedium");
                }
            }

            // celltype is forced to the song value whatever the JSON holds, so any object loaded
            // from JSON is treated as a song cell.
            this.celltype = Utility.CELLTYPE_SONGOBJECT;

            // The text and list are reset before parsing because loadArtistsFromJsonArray appends.
            // Without the reset, reloading would duplicate artists.
            this.artistsText = "";
            this.artists = new ArrayList<>();
            if (!jsonObject.isNull("artists")) {
                JSONArray artistArray = jsonObject.getJSONArray("artists");
                loadArtistsFromJsonArray(artistArray);
            }

            this.categoriesText = "";
            this.categories = new ArrayList<>();
            if (!jsonObject.isNull("categories")) {
                JSONArray categoryArray = jsonObject.getJSONArray("categories");
                loadCategoriesFromJsonArray(categoryArray);
            }

            // Every counter key is read with getInt, so one missing counter throws and skips the
            // subtext and progress steps below.
            if (!jsonObject.isNull("interactions")) {
                JSONObject scores = jsonObject.getJSONObject("interactions");
                this.listened = scores.getInt("listened");
                this.downloaded = scores.getInt("downloaded");
                this.likes = scores.getInt("likes");
                this.addlists = scores.getInt("addlist");
                this.shares = scores.getInt("share");
            }

            // For example, title "Song", artists "A & B" and categories "Pop" give "SONG A & B
            // POP" before accents are replaced.
            subtext = String.format("%s %s %s", title, artistsText, categoriesText);
            subtext = Utility.replaceAccentsOfString(subtext.toUpperCase());

            // Progress is reset so a freshly loaded entry never shows leftover download progress.
            this.progress = 0;

        } catch (JSONException e) {
            // Errors are logged and not rethrown, so callers cannot tell whether loading finished.
            e.printStackTrace();
            Utility.LogException("loadFromJsonObject", e);
        }

    }

    /**
     * Método para Carregar dados do SongObject a partir do Banco de Dados...
     *
     * @return true
     */

    public boolean loadFromDataBase(Context context, int identity) {

        //Criamos o Cursor para ser usado no Processo...
        final DataBaseManager dbm = Utility.getDataBaseInstance(context);
        // songFromIdentity returns a cursor over the stored row for this identity. Only the first
        // row is used.
        Cursor cursor = dbm.songFromIdentity(identity);

        // When no row exists, only status changes, to online. All other fields keep their values,
        // so this object still describes the song given by its earlier state.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            loadFromDataBase(cursor);

        } else {
            // Marks the song as not stored on the device.
            this.status = Utility.SONG_STATUS_ONLINE;
        }

        cursor.close();

        // Returns true whether or not a row was found. Callers check identity or status instead.
        return true;
    }

    /**
     * Reads columns by position, so it depends on the column order of the cursor it receives.
     * Index 10 is not read, and the cursor must already be positioned on a row. Returns whether
     * the row yields a usable song.
     */
    public boolean loadFromDataBase(Cursor cursor) {
        boolean valid = false;

        this.celltype = Utility.CELLTYPE_SONGOBJECT;

        // The blobs hold the JSON array text written by the load methods. They are parsed again
        // below to rebuild the lists.
        this.artistsData    = cursor.getBlob(0);
        this.artistsText    = cursor.getString(1);
        this.categoriesData = cursor.getBlob(2);
        this.categoriesText = cursor.getString(3);
        this.identity       = cursor.getInt(4);
        this.mediaUrl       = cursor.getString(5);
        this.title          = cursor.getString(6);
        this.status         = cursor.getString(7);
        this.thumbMedium    = cursor.getString(8);
        this.thumbSmall     = cursor.getString(9);

        // Null HLS and media URLs are turned into "" below. Null thumbnails stay null, which
        // hasThumbSmall and hasThumbMedium treat as absent.
        this.hlsauto        = cursor.getString(11);
        this.hlslow         = cursor.getString(12);
        this.hlsmedium      = cursor.getString(13);
        this.hlshigh        = cursor.getString(14);

        //Garantimos que a URL das músicas não tenham o caminho sem o "s" no HTTPS
        if (this.mediaUrl == null) {
            this.mediaUrl = "";
        } else {
            this.mediaUrl = this.mediaUrl.replaceFirst("http:", "https:");
        }

        if (this.hlsauto == null) {
            this.hlsauto = "";
        } else {
            this.hlsauto = this.hlsauto.replaceFirst("http:", "https:");
        }

        if (this.hlslow == null) {
            this.hlslow = "";
        } else {
            this.hlslow = this.hlslow.replaceFirst("http:", "https:");
        }

        if (this.hlsmedium == null) {
            this.hlsmedium = "";
        } else {
            this.hlsmedium = this.hlsmedium.replaceFirst("http:", "https:");
        }

        if (this.hlshigh == null) {
            this.hlshigh = "";
        } else {
            this.hlshigh = this.hlshigh.replaceFirst("http:", "https:");
        }

        // Thumbnails get the same HTTPS rewrite but no null-to-empty default.
        if (this.thumbSmall != null) {
            this.thumbSmall = this.thumbSmall.replaceFirst("http:", "https:");
        }

        if (this.thumbMedium != null) {
            this.thumbMedium = this.thumbMedium.replaceFirst("http:", "https:");
        }

        //Após recebermos os dados de Artists e Categories, vamos redistribuir como objetos...
        if (artists == null) {
            // A copied object may share its lists with another one. Clearing here also empties the
            // other holder's list.
            artists = new ArrayList<>();
        }
        artists.clear();

        if (categories == null) {
            categories = new ArrayList<>();
        }
        categories.clear();

        try {
            // Artists and categories are parsed in separate try blocks, so a broken artist blob
            // does not stop the categories from loading. The bytes are decoded as UTF-8.
            if (artistsData != null && artistsData.length > 0) {
                loadArtistsFromJsonArray(new JSONArray(new String(artistsData, "UTF-8")));
            }
        } catch (Exception e) {
            Utility.LogException("loadFromDataBase - artist", e);
        }

        try {
            if (categoriesData != null && categoriesData.length > 0) {
                loadCategoriesFromJsonArray(new JSONArray(new String(categoriesData, "UTF-8")));
            }
        } catch (Exception e) {
            Utility.LogException("loadFromDataBase - categories", e);
        }

        // Built the same way as in loadFromJsonObject, so subtext matches whether the song came
        // from the API or the database.
        subtext = String.format("%s %s %s", title, artistsText, categoriesText);
        subtext = Utility.replaceAccentsOfString(subtext.toUpperCase());

        // Returns false when identity is 0 or less or the title is empty.
        valid = (identity > 0 && title.length() > 0);

        // For example, identity 12 with title "Song" returns true, while identity 0 returns false.
        return valid;
    }

    /**
     * Método para obter os dados do arrayObject retornado pela API
     * <p>
     * Criaremos a lista de Artistas relacionados e guardaremos o JSONString
     * destes dados em artistsData. Posteriormente, vamos carregar os dados do JSONString
     * com o mesmo formato do JSONObject para já termos os dados carregados ao reiniciar
     * a aplicação.
     */

    public void loadArtistsFromJsonArray(JSONArray jsonArray) {

        // Parses artists in array order, appends each one to artists, and builds artistsText. A
        // JSONException stops the loop, leaving the artists parsed so far in the list.
        try {
            // Stores the raw array text first, so the bytes hold the whole array even if parsing
            // fails later. loadFromDataBase decodes these bytes as UTF-8.
            artistsData = jsonArray.toString().getBytes();

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject artistObject = jsonArray.getJSONObject(i);

                ArtistObject artist = new ArtistObject();
                artist.identity = artistObject.getInt("identity");
                artist.title = artistObject.getString("title");
                artist.celltype = Utility.CELLTYPE_ARTISTOBJECT;

                if (!artistObject.isNull("images")) {
                    JSONObject images = artistObject.getJSONObject("images");

                    // As with the song thumbnails, a missing key leaves null.
                    artist.thumbSmall = null;
                    if (!images.isNull("thumbSmall")) {
                        artist.thumbSmall = images.getString("thumbSmall");
                    }

                    artist.thumbMedium = null;
                    if (!images.isNull("thumbMedium")) {
                        artist.thumbMedium = images.getString("thumbMedium");
                    }

                }

                // Artist image URLs get the same "http:" to "https:" rewrite as the song's URLs.
                if (artist.thumbSmall != null) {
                    artist.thumbSmall = artist.thumbSmall.replaceFirst("http:", "https:");
                }

                if (artist.thumbMedium != null) {
                    artist.thumbMedium = artist.thumbMedium.replaceFirst("http:", "https:");
                }

                // Appends without clearing. The caller decides whether the list starts empty.
                artists.add(artist);

                // The song uses the first available artist image only where its own thumbnail is
                // null. A thumbnail that is "" is not replaced.
                if (this.thumbSmall == null && artist.thumbSmall != null) {
                    this.thumbSmall = artist.thumbSmall;
                }

                // If no artist offers a medium image but the song has a small one, the small image
                // is also used as the medium one.
                if (this.thumbMedium == null && artist.thumbMedium != null) {
                    this.thumbMedium = artist.thumbMedium;
                } else if (this.thumbSmall != null && this.thumbMedium == null) {
                    this.thumbMedium = this.thumbSmall;
                }

                // Joins names with commas and puts "&" before the last one. For A, B and C, the
                // text goes "A", then "A, B", then "A, B & C". Two names give "A & B", and one
                // gives "A".
                if (i == 0) {
                    artistsText = artist.title;
                } else if (i == jsonArray.length() - 1) {
                    artistsText = String.format("%s & %s", artistsText, artist.title);
                } else {
                    artistsText = String.format("%s, %s", artistsText, artist.title);
                }

            }

        } catch (JSONException e) {
            Utility.LogException("loadArtistsFromJsonArray", e);
        }

    }

    /**
     * Método para obter os dados do arrayObject retornado pela API
     * <p>
     * Criaremos a lista de Estilos (Categorias) relacionadas e guardaremos o
     * JSONString destes dados em categoriesData. Posteriormente, vamos carregar os
     * dados do JSONString com o mesmo formato do JSONObject para já termos os dados
     * carregados ao reiniciar a aplicação.
     */

    public void loadCategoriesFromJsonArray(JSONArray jsonArray) {

        try {
            // Stores the array text as bytes first, like artistsData, so it can be parsed again
            // from the database.
            this.categoriesData = jsonArray.toString().getBytes();

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject categoryObject = jsonArray.getJSONObject(i);

                RootObject rootCategory = new RootObject();
                rootCategory.celltype = Utility.CELLTYPE_ROOTOBJECT;
                rootCategory.identity = categoryObject.getInt("identity");
                rootCategory.title    = categoryObject.getString("title");

                // Appends to categories. Both load methods reset or clear the list before calling
                // this method.
                categories.add(rootCategory);

                // Uses the same joining as artistsText. For example, "Pop", "Rock" and "Jazz" give
                // "Pop, Rock & Jazz".
                if (i == 0){
                    categoriesText = rootCategory.title;
                } else if (i == jsonArray.length() -1) {
                    categoriesText = String.format("%s & %s", categoriesText, rootCategory.title);
                } else {
                    categoriesText = String.format("%s, %s", categoriesText, rootCategory.title);
                }

            }

        } catch (Exception e) {
            // Catches any Exception, not just JSONException, so a bad entry is logged and the
            // categories parsed before it remain.
            Utility.LogException("loadCategoriesFormJsonObject", e);
        }

    }

    /**
     * Método para verificar se o SongObject possui a foto
     * denominada de "TumbSmall", que é o utilizado na lista
     * de músicas...
     */

    public boolean hasThumbSmall() {

        // Whitespace-only URLs count as absent. For example, "  " returns false.
        return (thumbSmall != null && thumbSmall.trim().length() > 0);
    }

    /**
     * Método para verificar se o SongObject possui a foto
     * denominada de "TumbMedium", que é o utilizado na Tela
     * do Player...
     */

    public boolean hasThumbMedium() {

        // Same test as hasThumbSmall, applied to the medium image.
        return (thumbMedium != null && thumbMedium.trim().length() > 0);
    }

    /**
     * Método para Verificar a Situação do Arquivo...
     * No SongObject que está na Lista deve ser verificado o estado
     * ( saveToDataBase )
     */

    public void checkDataBaseStatus(Context context) {

        //O objeto localObject deve ser criado devido ao fato que usaremos este método
        //Em telas onde ainda não foram carregados os dados do banco de dados...
        SongObject localObject = new SongObject();
        // Works on a separate object, so only status is copied back and the other fields of this
        // object stay untouched.
        localObject.loadFromDataBase(context, this.identity);

        // Status is copied only when the lookup produced a positive identity. Otherwise the song
        // is marked online.
        if (localObject.identity > 0) {
            this.status = localObject.status;
        } else {
            this.status = Utility.SONG_STATUS_ONLINE;
        }

    }

    /**
     * Método Auxiliar na gravação de arquivos no banco de dados...
     * Grava a música sem o MediaData...
     */

    public void saveSongToDataBase(Context context) {

        // Passing null media skips the download notification in the overload below.
        saveSongToDataBase(context, null);

    }

    /**
     * Writes this song's metadata, plus any media bytes, through DataBaseManager.InsertSong with
     * the current time as its date. The argument order must match InsertSong's parameter list.
     */
    public void saveSongToDataBase(Context context, byte[] internalMediaData) {

        Calendar cal = Calendar.getInstance();
        // The pattern gives date, time and a numeric time-zone offset in the device's default
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        String format = sdf.format(cal.getTime());

        Utility.getDataBaseInstance(context).InsertSong(
                artistsData, artistsText,
                categoriesData, categoriesText,
                internalMediaData, identity,
                format, mediaUrl,
                title, status,
                thumbMedium, thumbSmall,
                hlsauto, hlslow, hlsmedium, hlshigh);

        // The server is told about a download only when actual media bytes were stored, not for
        // metadata-only saves.
        if (internalMediaData != null && internalMediaData.length > 0) {
            //Enviando informação da Música sendo baixada...
            sendDownloadInfo(context);
        }

    }

    /**
     * Método para notificarmos a nossa API que um arquivo
     * está sendo baixado e salvo no banco de dados do celular...
     */

    private void sendDownloadInfo(Context context) {

        // The invalid-user marker is turned into "" so the isValid check below skips the request.
        String userid = Utility.getUserId(context);
        if (userid.equals(Utility.INVALID_USER)) {
            userid = "";
        }

        // String.valueOf of an int always gives digits, for example "42", so the id text is never
        // empty.
        String objectid = String.valueOf(this.identity);
        if (objectid == null) {
            objectid = "";
        }

        boolean isValid = (userid.length() > 0 && objectid.length() > 0);

        if (isValid) {

            final String paramObjectId = objectid;
            final String paramUserId   = userid;

            // Runs the request on a new thread so the network call does not block the caller. The
            // response is only logged, and failures are logged and dropped.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        ArrayList<BasicNameValuePair> nameValuePairs;
                        nameValuePairs = new ArrayList<>();

                        nameValuePairs.add(new BasicNameValuePair("objectid", paramObjectId));
                        nameValuePairs.add(new BasicNameValuePair("userid", paramUserId));

                        Utility.EldaRexLog("w", "sendDownloadInfo",
                                Utility.getConnectionData(
                                        "https://api.musicservice.example/service/v1/users.download.json.php",
                                        nameValuePairs
                                )
                        );

                    } catch (Exception e) {
                        Utility.LogException("sendDownloadInfo", e);
                    }

                }
            }).start();

        }

    }

    /**
     * Sends the same user and object id pair to a different endpoint to remove the song from the
     * user's download history.
     */
    private void deleteFromCloud(Context context) {

        String userid = Utility.getUserId(context);
        if (userid.equals(Utility.INVALID_USER)) {
            userid = "";
        }

        String objectid = String.valueOf(this.identity);
        if (objectid == null) {
            objectid = "";
        }

        boolean isValid = (userid.length() > 0 && objectid.length() > 0);

        if (isValid) {

            final String paramObjectId = objectid;
            final String paramUserId   = userid;

            // Runs in the background like sendDownloadInfo. The broadcast below is sent right away
            // and does not wait for the request.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        ArrayList<BasicNameValuePair> nameValuePairs;
                        nameValuePairs = new ArrayList<>();

                        nameValuePairs.add(new BasicNameValuePair("objectid", paramObjectId));
                        nameValuePairs.add(new BasicNameValuePair("userid", paramUserId));

                        Utility.EldaRexLog("w", "deleteFromCloud",
                                Utility.getConnectionData(
                                        "https://api.musicservice.example/service/v1/users.deletedownload.json.php",
                                        nameValuePairs
                                )
                        );

                    } catch (Exception e) {
                        Utility.LogException("deleteFromCloud", e);
                    }

                }
            }).start();

        }

        //Avisando que a musica foi retirada da Nuvem...
        Intent localIntent = new Intent("songObjectCloudReceiver");
        // The broadcast goes out even when no request was sent for an invalid user, so receivers
        // always hear about the removal.
        localIntent.putExtra("songObject", this);
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);

    }

    /**
     * Same insert as saveSongToDataBase, but with an empty date and no media bytes, so no download
     * notification is sent.
     */
    public void saveSongToDataBaseWithoutDate(Context context) {

        Utility.getDataBaseInstance(context).InsertSong(
                artistsData, artistsText,
                categoriesData, categoriesText,
                null, identity,
                "", mediaUrl,
                title, status,
                thumbMedium, thumbSmall,
                hlsauto, hlslow, hlsmedium, hlshigh);

    }

    /**
     * Método para Realizar Download da Música
     * A música é adicionada à fila do MusicDownloader...
     */

    public void downloadSong(Context context) {

        // Only queues the song. The downloader performs the actual transfer and storage.
        MusicDownloader mds = Utility.getMusicDownloaderInstance(context);
        mds.addToMusicQueue(this);

    }

    /**
     * Método para Retornar o Valor do MediaData no Banco de Dados...
     *
     * @return byte[]
     */

    public byte[] getMedia(Context context) {
        // Returns the media bytes stored for this song's identity, read directly from the
        // database.
        return Utility.getDataBaseInstance(context).mediaFromSongWithIdentity(this.identity);
    }

    /**
     * Método para excluir a música do aparelho...
     */

    public void deleteSong(Context context) {

        // Removal happens only after the user confirms. Cancelling closes the dialog and leaves
        // the song and its state unchanged.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setTitle(R.string.alert_warning);

        String message = context.getResources().getString(R.string.alert_deletesong, this.title);
        alertDialog.setMessage(message);

        alertDialog.setPositiveButton(R.string.alert_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The stored row is deleted by identity before the in-memory state is reset, so
                // listeners receive an object already marked online.
                final DataBaseManager dbm = Utility.getDataBaseInstance(context);
                dbm.DeleteSongWithIdentity(identity);

                // The song is marked online with no progress, matching a song that is not stored
                // on the device.
                status = Utility.SONG_STATUS_ONLINE;
                progress = 0;
                downloading = false;

                //Avisando que a musica foi retirada do celular...
                Intent localIntent = new Intent("songObjectDeleteReceiver");
                // SongObject.this refers to the song, since plain this here would be the click
                // listener. The song is parcelled into the broadcast.
                localIntent.putExtra("songObject", SongObject.this);
                LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);

                Toast.makeText(context,
                        context.getResources().getString(R.string.alert_deletesongconfirm, title),
                        Toast.LENGTH_LONG).show();

            }
        });

        // An empty listener is still needed so the dialog shows a cancel button.
        alertDialog.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // show() builds the dialog itself, so the result of create() is not needed.
        alertDialog.create();
        alertDialog.show();

    }

    /**
     * Asks the downloader to cancel only when it reports this identity as in progress. Otherwise
     * nothing happens.
     */
    public void cancelDownload(Context context) {

        MusicDownloader mds = Utility.getMusicDownloaderInstance(context);

        //Removendo do Music Downloader...
        if (mds.getDownloadingSong(this.identity)!=null){
            mds.cancelMusic(this);
        }

    }

    /**
     * Entry point for the downloads screen. It adds the "delete history" option, id 8, when the
     * song is not stored.
     */
    public void showSongOptions(FragmentDownloads context, ContextMenu menu) {
        showSongOptions(context.getContext(), menu, true);
    }

    /**
     * Método para Montar o Menu de Opções das Músicas do Sistema...
     */

    public void showSongOptions(Context menuContext, ContextMenu menu) {
        // Entry point for other screens. It never offers id 8.
        showSongOptions(menuContext, menu, false);
    }

    /**
     * Builds the menu. The ids passed to menu.add are the ones optionSelected switches on, so both
     * must change together.
     */
    private void showSongOptions(Context menuContext, ContextMenu menu, boolean isDownload) {
        menu.setHeaderTitle(title + " - " + artistsText);

        //Preparando as Opções....
        int songIdentityValue = 0;
        // The player's current song id and state are read from shared preferences, not from
        // PlayerService directly.
        boolean isPlaying = false;

        //Efetuando o Try para evitar Erros...
        try {
            String songIdentityText = Utility.getSharedPreference(menuContext, Utility.PLAYER_SONGIDENTITY);
            // If the preference is missing or not a number, the exception is caught and the id
            // stays 0, which is treated as another song playing.
            songIdentityValue = Integer.valueOf(songIdentityText);

        } catch (Exception e) {
            //Nada a ser feito
        }

        String songStatus = Utility.getSharedPreference(menuContext, Utility.PLAYER_STATE_CURRENT);
        // Any state other than the pause constant counts as playing.
        isPlaying = !(songStatus.equals(Utility.PLAYER_STATE_PAUSE));

        // If another song is current, the menu offers play now (1) and queue (2).
        if (songIdentityValue != this.identity) {
            menu.add(0, 1, 1, R.string.song_menu_playnow);
            menu.add(0, 2, 2, R.string.song_menu_queue);
        } else {
            // If this song is current, the menu offers pause (3) while playing or play now (1)
            // while paused.
            if (isPlaying) {
                menu.add(0, 3, 3, R.string.song_menu_pause);
            } else {
                menu.add(0, 1, 1, R.string.song_menu_playnow);
            }
        }

        // Add to playlist (4) is always offered.
        menu.add(0, 4, 4, R.string.song_menu_addlist);

        //Verificando se o SongObject em questão pertence ao Banco de Dados...
        //Os arquivos "Normais" possuem o "status" igual a variável selecionada em Utility...
        if (!this.status.equals(Utility.MEDIA_SOURCE_ANDROID)) {
            // The download options apply only when status is not MEDIA_SOURCE_ANDROID.
            MusicDownloader mds = Utility.getMusicDownloaderInstance(menuContext);

            //Adicionamos a possibilidade de Cancelar o Download...
            if (mds.getDownloadingSong(this.identity) != null) {
                // Cancel (7) takes priority while this song is in the downloader's queue.
                menu.add(0, 7, 7, R.string.song_menu_cancel);

            } else {
                final DataBaseManager dbm = Utility.getDataBaseInstance(menuContext);

                // Delete (6) is offered when media data is stored for this song. Otherwise
                // download (5) is offered.
                if (dbm.dataFromSongWithIdentity(this.identity) != null) {
                    menu.add(0, 6, 6, R.string.song_menu_delete);
                } else {
                    menu.add(0, 5, 5, R.string.song_menu_download);

                    if (isDownload) {
                        menu.add(0, 8, 8, R.string.song_menu_deletehistory);
                    }

                }

            }

        }

    }

    /**
     * Método para verificar o ItemMenu selecionado...
     * A chamada do Service de Música é feita aqui.
     */

    public void optionSelected(Context menuContext, MenuItem item) {

        // Ids 1 to 3 reuse this PlayerService intent. The "action" extra tells the service what to
        // do, and play and queue also carry the song.
        Intent intent = new Intent(menuContext, PlayerService.class);

        switch (item.getItemId()) {
            case 1:

                intent.putExtra("action", PlayerService.ACTION_PLAY_SONG);
                intent.putExtra("songObject", this);
                menuContext.startService(intent);

                break;
            case 2:

                intent.putExtra("action", PlayerService.ACTION_INSERT_SONG);
                intent.putExtra("songObject", this);
                menuContext.startService(intent);

                break;
            case 3:

                intent.putExtra("action", PlayerService.ACTION_PAUSE);
                menuContext.startService(intent);

                break;
            case 4:

                // Id 4 sends a copy with celltype forced to the song value, so the playlist screen
                // gets a song cell whatever this object's celltype is. menuContext must be an
                // Activity here, or the cast throws a ClassCastException.
                Intent intentAddSong = new Intent(menuContext, ActivityAddToPlaylist.class);

                SongObject selectSong = new SongObject(this);
                selectSong.celltype = Utility.CELLTYPE_SONGOBJECT;
                intentAddSong.putExtra("selectSong", selectSong);

                ((Activity) menuContext).startActivityForResult(intentAddSong, 0);

                break;
            case 5:

                // Ids 5 to 8 call this object's own download, delete, cancel and cloud-removal
                // methods.
                downloadSong(menuContext);

                break;
            case 6:

                deleteSong(menuContext);

                break;
            case 7:

                cancelDownload(menuContext);

                break;
            case 8:

                deleteFromCloud(menuContext);

                break;
        }

    }

    /**
     * Saves the full object as one row of saved screen state. contextDescriptor names the screen
     * and index is its position there. The keys are column names DataBaseManager.insertSavedState
     * expects.
     */
    @Override
    public void saveInstanceStateIntoDataBase(String contextDescriptor, float index, DataBaseManager dbm) {

        ContentValues values = new ContentValues();
        values.put("contextDescriptor", contextDescriptor);
        // The position is a float, which lets callers place an entry between two existing
        // positions.
        values.put("contextOrder", index);

        //RootObject
        values.put("identity", this.identity);
        values.put("title", this.title);
        values.put("subtext", this.subtext);
        values.put("reference", this.reference);
        values.put("count", this.count);
        values.put("section", this.section);
        values.put("celltype", this.celltype);
        values.put("stableId", this.stableId);

        //SongObject
        values.put("artistsText", this.artistsText);
        values.put("categoriesText", this.categoriesText);
        values.put("album", this.album);
        values.put("thumbSmall", this.thumbSmall);
        values.put("thumbMedium", this.thumbMedium);
        values.put("mediaUrl", this.mediaUrl);
        values.put("artistsData", this.artistsData);
        values.put("categoriesData", this.categoriesData);

        values.put("progress", this.progress);
        values.put("status", this.status);
        values.put("listened", this.listened);
        values.put("downloaded", this.downloaded);
        values.put("likes", this.likes);
        values.put("addlists", this.addlists);
        values.put("shares", this.shares);
        // Stored as 1 or 0, matching the Parcel encoding.
        values.put("downloading", (this.downloading ? 1 : 0));

        values.put("hlsauto", this.hlsauto);
        values.put("hlslow", this.hlslow);
        values.put("hlsmedium", this.hlsmedium);
        values.put("hlshigh", this.hlshigh);
        // The column is "orderValue" rather than "order", which is an SQL keyword.
        values.put("orderValue", this.order);
        values.put("date", this.date);

        //Enviando as Informações para o Banco de Dados...
        dbm.insertSavedState(values);

    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

}
