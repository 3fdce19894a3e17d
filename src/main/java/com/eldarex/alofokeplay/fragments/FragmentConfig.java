/*
 * Builds a settings screen as a list of RootObject rows (section headers, switches, radio choices,
 * action rows and a version footer) and shows them in a ListView through a FieldsAdapter. Each
 * onStart rebuilds the row list from scratch and either creates the adapter or refills the
 * existing one. The click listener reads the same customFields list, so row positions and list
 * indexes must stay aligned. Action rows clear the image cache, delete downloaded music or close
 * the session after a confirmation dialog, or open the QR reader activity.
 */
package com.eldarex.alofokeplay.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.activities.ActivityMain;
import com.eldarex.alofokeplay.activities.ActivityQRReader;
import com.eldarex.alofokeplay.services.PlayerService;
import com.eldarex.alofokeplay.utilities.DataBaseManager;
import com.eldarex.alofokeplay.utilities.FieldsAdapter;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.Utility;

import java.util.ArrayList;

/**
 * Settings fragment; the row list and adapter outlive a recreated view and are released only in
 * onDestroy.
 */
public class FragmentConfig extends Fragment {

    /**
     * Captured once in onCreate and nulled in onDestroy; dialogs, toasts and database calls all
     * use it, so they must run between those two callbacks.
     */
    private Context                 context;
    /**
     * Looked up in onCreateView, and again in loadDataInsideListView if onDestroy has nulled it.
     */
    private ListView                listView;
    /**
     * Created lazily on the first load and reused afterwards through refill, so a rebuilt row list
     * never replaces the adapter object.
     */
    private FieldsAdapter           fieldsAdapter;
    /**
     * Shared by initialize, which fills it, and by the click listener, which maps a clicked
     * position straight to an index in it.
     */
    private ArrayList<Object>       customFields;


    /**
     * The framework recreates fragments through a public no-argument constructor, so this must
     * stay and take no arguments.
     */
    public FragmentConfig() {
    }


    /*---------------------------------------------------------------------------------------------*
     | LIFECYCLE
     *--------------------------------------------------------------------------------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null if the fragment is not yet attached; later code assumes it is set.
        context = getContext();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_config, container, false);

        // Each new view gets a fresh ListView, so the adapter and the click listener must be
        // attached to it again.
        listView = (ListView) view.findViewById(R.id.listView);
        // A view made again for a fragment that kept its adapter gets that adapter back.
        if (fieldsAdapter != null) listView.setAdapter(fieldsAdapter);
        // Registered on every view creation because the listener belongs to the ListView, not to
        // the fragment.
        initializeListViewListeners();

        return view;
    }


    /**
     * Called when the Fragment is no longer in use; releases the list and its adapter.
     */
    @Override
    public void onDestroy() {
        // Context, list view and adapter are all dropped here, so nothing below may run after
        // onDestroy.
        context = null;
        if (listView != null) {
            listView.setOnItemClickListener(null);
            // Undoes any context-menu registration on the list; calling it without an earlier
            // registration has no effect.
            unregisterForContextMenu(listView);
        }
        listView = null;

        // The adapter is told to release its own resources before the reference is dropped; a
        // later load creates a new one.
        if (fieldsAdapter != null) fieldsAdapter.destroy();
        fieldsAdapter = null;

        super.onDestroy();
    }


    /**
     * Called when the Fragment is visible to the user.  This is generally
     * tied to Activity.onStart of the containing Activity's lifecycle.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Rebuilding on every start keeps the titles and the version text current; initialize
        // clears the list first, so repeated starts do not duplicate rows.
        initialize();
    }



    /*---------------------------------------------------------------------------------------------*
     | UTILITY
     *--------------------------------------------------------------------------------------------*/

    private void loadDataInsideListView() {
        // Any failure, such as getView() returning null before a view exists, is caught and
        // logged, so the list simply stays unchanged.
        try {

            if (listView == null) {
                // Needed when the view outlives the field, for example after onDestroy has set
                // listView to null.
                listView = (ListView) getView().findViewById(R.id.listView);
            }

            if (fieldsAdapter == null) {
                // The adapter receives the fragment itself plus the shared list; later loads only
                // hand it the new contents.
                fieldsAdapter = new FieldsAdapter(this, customFields);
                listView.setAdapter(fieldsAdapter);
            } else {
                fieldsAdapter.refill(customFields);
            }

        } catch (Exception ex) {
            Utility.LogException("loadDataInsideListView", ex);
        }
    }


    private void initialize() {
        // Created on the first start and cleared on later ones, so the same list object stays
        // shared with the adapter and the listener.
        if (customFields == null) customFields = new ArrayList<Object>();
        customFields.clear();

        {
            RootObject object = new RootObject();
            object.celltype = Utility.CELLTYPE_HEADERSIMPLE;
            // Identity is taken as the size before adding, so each row's identity equals its
            // index: this header is 0, the notification switch 1, the persistence switch 2, the
            // local audio switch 3.
            object.identity = customFields.size();
            object.title = getContext().getResources().getString(R.string.option_general_header);
            customFields.add(object);
        }

        {
            RootObject object = new RootObject();
            object.celltype = Utility.CELLTYPE_OPTIONS_SWITCH;
            object.identity = customFields.size();
            object.title = getContext().getResources().getString(R.string.option_notification);
            // Switch rows carry a default value in subtext and name the preference they control in
            // reference.
            object.subtext = Utility.BOOLEAN_TRUE;
            object.reference = Utility.PREFERENCES_OPTIONS_NOTIFICATIONS;
            customFields.add(object);
        }

        {
            RootObject object = new RootObject();
            object.celltype = Utility.CELLTYPE_OPTIONS_SWITCH;
            object.identity = customFields.size();
            object.title = getContext().getResources().getString(R.string.option_persistence);
            object.subtext = Utility.BOOLEAN_TRUE;
            object.reference = Utility.PREFERENCES_OPTIONS_EXTERNAL;
            customFields.add(object);
        }

        {
            RootObject object = new RootObject();
            object.celltype = Utility.CELLTYPE_OPTIONS_SWITCH;
            object.identity = customFields.size();
            object.title = getContext().getResources().getString(R.string.option_localaudio);
            object.subtext = Utility.BOOLEAN_TRUE;
            object.reference = Utility.PREFERENCES_OPTIONS_LOCALMUSIC;
            customFields.add(object);
        }

        {
            RootObject object = new RootObject();
            object.celltype = Utility.CELLTYPE_HEADERSIMPLE;
            object.identity = customFields.size();
            object.title = getContext().getResources().getString(R.string.option_alofokeplayweb_header);
            customFields.add(object);
        }

        {
            RootObject object = new RootObject();
            object.celltype = Utility.CELLTYPE_OPTIONS_ACTION;
            object.identity = customFields.size();
            object.title = getContext().getResources().getString(R.string.option_alofokeplayweb_title);
            object.subtext = getContext().getResources().getString(R.string.option_alofokeplayweb_text);
            // Action rows are told apart by this reference string; the click listener compares
            // against the same literal, so both must change together.
            object.reference = "alofokeplayweblogin";
            customFields.add(object);
        }

        // The quality section appears only when HLS is supported, which shifts every later
        // identity: the screen header is index 12 with it and 6 without it.
        if (Utility.supportHLS()) {
            {
                RootObject object = new RootObject();
                object.celltype = Utility.CELLTYPE_HEADERSIMPLE;
                object.identity = customFields.size();
                object.title = getContext().getResources().getString(R.string.option_quality_header);
                customFields.add(object);
            }

            {
                RootObject object = new RootObject();
                object.celltype = Utility.CELLTYPE_OPTIONS_RADIO;
                object.identity = customFields.size();
                object.title = getContext().getResources().getString(R.string.option_quality_auto);
                object.subtext = Utility.QUALITY_AUTO;
                // All five quality radios share one reference key and differ only in subtext,
                // which holds the value each one stands for.
                object.reference = Utility.PREFERENCES_OPTIONS_PREFERREDQUALITY;
                customFields.add(object);
            }


            {
                RootObject object = new RootObject();
                object.celltype = Utility.CELLTYPE_OPTIONS_RADIO;
                object.identity = customFields.size();
                object.title = getContext().getResources().getString(R.string.option_quality_high);
                object.subtext = Utility.QUALITY_HIGH;
                object.reference = Utility.PREFERENCES_OPTIONS_PREFERREDQUALITY;
                customFields.add(object);
            }

            {
                RootObject object = new RootObject();
                object.celltype = Utility.CELLTYPE_OPTIONS_RADIO;
                object.identity = customFields.size();
                object.title = getContext().getResources().getString(R.string.option_quality_medium);
                object.subtext = Utility.QUALITY_MEDIUM;
                object.reference = Utility.PREFERENCES_OPTIONS_PREFERREDQUALITY;
                customFields.add(object);
            }

            {
                RootObject object = new RootObject();
                object.celltype = Utility.CELLTYPE_OPTIONS_RADIO;
                object.identity = customFields.size();
                object.title = getContext().getResources().getString(R.string.option_quality_low);
                object.subtext = Utility.QUALITY_LOW;
                object.reference = Utility.PREFERENCES_OPTIONS_PREFERREDQUALITY;
                customFields.add(object);
            }

            {
                RootObject object = new RootObject();
                object.celltype = Utility.CELLTYPE_OPTIONS_RADIO;
                object.identity = customFields.size();
                object.title = getContext().getResources().getString(R.string.option_quality_compatibility);
                object.subtext = Utility.QUALITY_COMPATIBILITY;
                object.reference = Utility.PREFERENCES_OPTIONS_PREFERREDQUALITY;
                customFields.add(object);
            }
        }

        {
            RootObject object = new RootObject();
            object.celltype = Utility.CELLTYPE_HEADERSIMPLE;
            object.identity = customFields.size();
            object.title = getContext().getResources().getString(R.string.option_screen_header);
            customFields.add(object);
        }

        {
            RootObject object = new RootObject();
            object.celltype = Utility.CELLTYPE_OPTIONS_RADIO;
            object.identity = customFields.size();
            object.title = getContext().getResources().getString(R.string.option_screen_recents);
            object.subtext = Utility.SCREEN_RECENTS;
            // The two first-screen radios share a key in the same way, choosing between the
            // recents and user screens.
            object.reference = Utility.PREFERENCES_OPTIONS_FIRSTSCREEN;
            customFields.add(object);
        }

        {
            RootObject object = new RootObject();
            object.celltype = Utility.CELLTYPE_OPTIONS_RADIO;
            object.identity = customFields.size();
            object.title = getContext().getResources().getString(R.string.option_screen_music);
            object.subtext = Utility.SCREEN_USER;
            object.reference = Utility.PREFERENCES_OPTIONS_FIRSTSCREEN;
            customFields.add(object);
        }

        {
            RootObject object = new RootObject();
            object.celltype = Utility.CELLTYPE_HEADERSIMPLE;
            object.identity = customFields.size();
            object.title = getContext().getResources().getString(R.string.option_user_header);
            customFields.add(object);
        }

        {
            RootObject object = new RootObject();
            object.celltype = Utility.CELLTYPE_OPTIONS_ACTION;
            object.identity = customFields.size();
            object.title = getContext().getResources().getString(R.string.option_user_local);
            object.subtext = getContext().getResources().getString(R.string.option_user_local_text);
            // Clears only stored images; the click listener runs it at once without a confirmation
            // dialog.
            object.reference = "deletecache";
            customFields.add(object);
        }

        {
            RootObject object = new RootObject();
            object.celltype = Utility.CELLTYPE_OPTIONS_ACTION;
            object.identity = customFields.size();
            object.title = getContext().getResources().getString(R.string.option_user_music);
            object.subtext = getContext().getResources().getString(R.string.option_user_music_text);
            object.reference = "music";
            customFields.add(object);
        }

        {
            RootObject object = new RootObject();
            object.celltype = Utility.CELLTYPE_OPTIONS_ACTION;
            object.identity = customFields.size();
            object.title = getContext().getResources().getString(R.string.option_user_sesion);
            object.subtext = getContext().getResources().getString(R.string.option_user_session_text);
            // This reference is matched literally as "sesion" in the listener, not "session".
            object.reference = "sesion";
            customFields.add(object);
        }

        {
            RootObject object = new RootObject();
            object.celltype = Utility.CELLTYPE_ELDAREX;
            object.identity = customFields.size();
            // The version row uses the context field, unlike the rows above, which call
            // getContext() again.
            object.title = getContext().getResources().getString(R.string.option_version, Utility.getVersionName(context));
            customFields.add(object);
        }

        // Must run after the list is complete, because the adapter is created from or refilled
        // with this list.
        loadDataInsideListView();
    }


    /**
     * Only rows whose celltype is the action type react here; headers, switches, radios and the
     * version row fall through without any effect.
     */
    private void initializeListViewListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Skips positions past the current rows, so the get call below cannot go out of
                // range.
                if (position >= customFields.size()) return;
                // The cast holds because initialize only ever adds RootObject rows.
                final RootObject object = (RootObject) customFields.get(position);

                if (object.celltype.equals(Utility.CELLTYPE_OPTIONS_ACTION)) {
                    if (object.reference.equals("deletecache")) {
                        deleteCache();
                    } else if (object.reference.equals("music")) {
                        // Deleting downloaded music is destructive, so it waits for the positive
                        // button; the negative button does nothing and lets the dialog close.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.alert_deletemusic_title);
                        builder.setMessage(R.string.alert_deletemusic_text);
                        builder.setPositiveButton(R.string.alert_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                deleteMusic();
                            }
                        });
                        builder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {

                            }
                        });
                        // The show call builds its own dialog, so the result of this create call
                        // is discarded.
                        builder.create();
                        builder.show();

                    } else if (object.reference.equals("sesion")) {
                        // The stored user name is put into the confirmation text, so the user sees
                        // which account will be signed out.
                        String user = Utility.getSharedPreference(context, Utility.PREFERENCES_USER_NAME);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.alert_session_title);
                        builder.setMessage(getContext().getResources().getString(R.string.alert_session_text, user));
                        builder.setPositiveButton(R.string.alert_closession, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                closeSession();
                            }
                        });
                        builder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {

                            }
                        });
                        builder.create();
                        builder.show();
                    } else if (object.reference.equals("alofokeplayweblogin")) {
                        Intent intent = new Intent(getContext(), ActivityQRReader.class);
                        // Opens the QR reader with request code 0; any result comes back through
                        // the fragment's result callback.
                        startActivityForResult(intent, 0);
                    }
                }

            }
        });
    }


    private void deleteCache() {
        // The database instance is obtained through Utility on each call rather than held in a
        // field.
        DataBaseManager manager = Utility.getDataBaseInstance(context);
        manager.clearAllImages();

        Toast.makeText(context, R.string.alert_deletecache, Toast.LENGTH_LONG).show();
    }


    private void deleteMusic() {
        DataBaseManager manager = Utility.getDataBaseInstance(context);
        // The context is passed along because removing downloaded music needs it as well as the
        // database.
        manager.deleteAllDownloadMusic(context);

        Toast.makeText(context, R.string.alert_deletemusic, Toast.LENGTH_LONG).show();
    }


    private void closeSession() {
        // Each stored user, subscription and notification value is set to an empty string.
        Utility.setSharedPreference(context, Utility.PREFERENCES_USER_SERVICEID, "");
        Utility.setSharedPreference(context, Utility.PREFERENCES_USER_SERVICETYPE, "");
        Utility.setSharedPreference(context, Utility.PREFERENCES_USER_NAME, "");
        Utility.setSharedPreference(context, Utility.PREFERENCES_USER_EMAIL, "");
        Utility.setSharedPreference(context, Utility.PREFERENCES_USER_PICTURE, "");
        Utility.setSharedPreference(context, Utility.PREFERENCES_USER_ID, "");
        Utility.setSharedPreference(context, Utility.PREFERENCES_USER_SUSCRIPTION_ACTIVE, "");
        Utility.setSharedPreference(context, Utility.PREFERENCES_USER_SUSCRIPTION_FINISH, "");
        Utility.setSharedPreference(context, Utility.PREFERENCES_DATA_NEWNOTIFICATIONS, "");
        Utility.setSharedPreference(context, Utility.PREFERENCES_DATA_NEWNOTIFICATIONSCOUNT, "");

        // After the preferences, every stored user table is wiped, including downloads, songs,
        // lists, likes, follows, images, notifications and the playlist.
        DataBaseManager manager = Utility.getDataBaseInstance(context);
        manager.deleteAllDownloadMusic(context);
        manager.deleteAllSongs();
        manager.deleteAllLists();
        manager.clearLikes();
        manager.clearFollows();
        manager.clearAllImages();
        manager.clearNotifications();
        manager.clearPlaylist();

        Intent serviceIntent = new Intent(context, PlayerService.class);
        // Stopping the player keeps it from playing content that belonged to the closed session.
        context.stopService(serviceIntent);

        // The toast is shown before the fragment is removed, while the context field is still set;
        // the cast on the next line requires the host activity to be an ActivityMain.
        Toast.makeText(context, R.string.alert_sessionclosed, Toast.LENGTH_LONG).show();
        ((ActivityMain) getActivity()).removeFragment();
    }
}
