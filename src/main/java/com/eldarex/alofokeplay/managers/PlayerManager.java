/*
 * Drives the music player screen inside a container view: a sliding panel with a full player and a
 * mini-player, a list of rows, media buttons and seek bars. Button presses, list taps and seek
 * releases are turned into intents with an "action" extra and sent to PlayerService with
 * startService. The owner calls the public methods (playerStateChanged, updateDuration,
 * setRepeatStatus and the others) to reflect playback back into the views. Panel callbacks share
 * lastSliderOffset and the view tags on the player block and volume bar. Download progress and
 * local broadcasts update the cover row and the secondary progress. onDestroy must undo what the
 * constructor registers.
 */
package com.eldarex.alofokeplay.managers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.eldarex.alofokeplay.R;
import com.eldarex.alofokeplay.activities.ActivityCurrentPlaylist;
import com.eldarex.alofokeplay.activities.ActivityMain;
import com.eldarex.alofokeplay.services.PlayerService;
import com.eldarex.alofokeplay.utilities.AlofokePlayApplication;
import com.eldarex.alofokeplay.utilities.ArtistObject;
import com.eldarex.alofokeplay.utilities.FieldsAdapter;
import com.eldarex.alofokeplay.utilities.ImageDownloader;
import com.eldarex.alofokeplay.utilities.RootObject;
import com.eldarex.alofokeplay.utilities.EldaRexDownloadListener;
import com.eldarex.alofokeplay.utilities.SongObject;
import com.eldarex.alofokeplay.utilities.Utility;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.util.ArrayList;

/**
 * Every view is looked up once from the container in the constructor or looked up again by id
 * inside each method. Several methods cast the context to ActivityMain, so it must be that
 * activity.
 */
public class PlayerManager {

	/**
	 * Cast to ActivityMain in loadListView, initializeListView and showCurrentPlayList, so passing
	 * any other context fails with a ClassCastException there.
	 */
	private Context				context;

	/**
	 * Root in which every view id is looked up, both for the full player and for the mini-player
	 * inside it.
	 */
	private RelativeLayout		container;
	/**
	 * Its state decides what shows: HIDDEN shows no player, COLLAPSED shows the mini-player strip,
	 * EXPANDED shows the full player, and ANCHORED is resolved right away in onPanelStateChanged.
	 */
	private SlidingUpPanelLayout slidingUpPanelLayout;
	/**
	 * Used only to take its height off the list's bottom margin when the player block is moved up
	 * and the tabs are visible.
	 */
	private com.google.android.material.tabs.TabLayout tabLayout;

	/**
	 * Block of full-player controls that is moved up by 110 dip when the panel expands; its tag, 0
	 * at rest and 1 when moved, stops the move from being run twice.
	 */
	private RelativeLayout		relativeLayoutMediaPlayer;
	private TextView			textViewCurrentTime;
	private TextView			textViewTotalDuration;
	/**
	 * Its max is set to the total duration in updateDuration, so progress is in the same units as
	 * the positions the owner passes in; secondary progress shows how much of the playing song is
	 * downloaded.
	 */
	private SeekBar				seekBarProgress;
	/**
	 * Max and progress come from the music stream's volume index; its tag is 1 while the user
	 * drags it, so updateVolume does not move it under the finger.
	 */
	private SeekBar				volumeSeekbar;
	private ImageView			imageViewSound;
	private ProgressBar			progressBarLoading;

	/**
	 * Mini-player strip; its alpha and visibility follow the panel's slide offset.
	 */
	private View				relativeLayoutPlayerMini;
	/**
	 * Mirrors seekBarProgress with the same max and progress, but takes no input here.
	 */
	private SeekBar				seekBarProgressMini;

	//for current song start position
	private int					progressChanged		= 0;

	private Typeface			centuryGothic;
	private AudioManager		audioManager;
	/**
	 * Written by onPanelSlide and read by onPanelStateChanged, which uses it to turn an ANCHORED
	 * stop into EXPANDED or COLLAPSED.
	 */
	private float				lastSliderOffset	= 0;

	//our listview
	private ListView			listView;
	/**
	 * Null until the first loadListView call; after that it is reused and refilled, so methods
	 * that run before any list is loaded check it for null.
	 */
	private FieldsAdapter		fieldsAdapter;
	/**
	 * Shared instance from Utility, used for the mini-player thumbnail.
	 */
	private ImageDownloader		imageDownloader;
	/**
	 * Kept in a field so onDestroy can remove the same listener instance that was added.
	 */
	private EldaRexDownloadListener	downloadListener;

	/**
	 * The view lookups must come first because every initializer below uses those fields.
	 */
	public PlayerManager(Context context, RelativeLayout container) {
		this.context = context;
		this.container = container;

		this.slidingUpPanelLayout = (SlidingUpPanelLayout) this.container.findViewById(R.id.slidingLayout);
		this.tabLayout = (com.google.android.material.tabs.TabLayout) this.container.findViewById(R.id.tabLayout);

		//we store reference to our views
		this.relativeLayoutMediaPlayer = (RelativeLayout) this.container.findViewById(R.id.relativeLayoutMediaPlayer);
		this.textViewCurrentTime = (TextView) this.container.findViewById(R.id.textViewCurrentTime);
		this.textViewTotalDuration = (TextView) this.container.findViewById(R.id.textViewTotalTime);
		this.seekBarProgress = (SeekBar) this.container.findViewById(R.id.seekBarProgress);
		// setPadding takes pixels: 8 on the left and right, none on top and bottom.
		this.seekBarProgress.setPadding(8, 0, 8, 0);
		this.volumeSeekbar = (SeekBar) this.container.findViewById(R.id.seekBarSound);
		this.imageViewSound = (ImageView) this.container.findViewById(R.id.imageViewSound);
		this.progressBarLoading = (ProgressBar) this.container.findViewById(R.id.progressBarLoading);

		//we store reference to views for mini-player
		this.relativeLayoutPlayerMini = this.container.findViewById(R.id.linearLayoutPlayerMini);
		this.seekBarProgressMini = (SeekBar) this.relativeLayoutPlayerMini.findViewById(R.id.seekBarProgressMini);
		// Clears all padding on the mini progress bar.
		this.seekBarProgressMini.setPadding(0, 0, 0, 0);

		//for animations and movement tagging
		this.relativeLayoutMediaPlayer.setTag(0);
		// Tag 0 marks the control block at translationY 0; onPanelStateChanged reads it as an
		// Integer, so it must be set before any panel state change arrives.
		this.relativeLayoutMediaPlayer.setEnabled(true);

		//custom font
		this.centuryGothic = Typeface.createFromAsset(this.context.getAssets(), "fonts/centurygothic.ttf");
		this.textViewCurrentTime.setTypeface(this.centuryGothic);
		this.textViewTotalDuration.setTypeface(this.centuryGothic);

		this.imageDownloader = Utility.getImageDownloaderInstance(this.context);

		//and now start with our initializations
		this.slidingUpPanelLayout.setPanelState(PanelState.HIDDEN);
		// The panel is set to HIDDEN before the slide listener is attached below, so that first
		// state change does not run this class's margin and animation code.
		this.initializeListView();
		this.initializeMediaButtons();
		this.initializeSlidingUpPanelLayoutListeners();
		// Adds a listener to the shared music downloader; onDestroy removes it again.
		this.initializeDownloadListener();
		// Registers two local receivers; onDestroy unregisters them, and without that call they
		// keep a reference to this manager.
		this.initializeBroadcastReceivers();

		//and finally resize our layouts
		this.resizeLayouts();
	}

	//=====================================================================================
	//*************************************************************************************
	//** SLIDER
	//*************************************************************************************
	//=====================================================================================

	private void resizeLayouts() {

		//we delay the resize operation and remove the bottom margin reserved for the mini player
		new Handler().postDelayed(new Runnable() {

			@SuppressLint("NewApi")
			@Override
			public void run() {
				// Any failure, such as a missing view or layout params that are not
				// LinearLayout.LayoutParams, is swallowed, so the resize only happens when the
				// layout matches.
				try {
					// Looked up inside the delayed task, one second after construction, when the
					// layout is in place.
					RelativeLayout relativeLayoutContainerMain = (RelativeLayout) PlayerManager.this.container.findViewById(R.id.relativeLayoutContainerMain);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) relativeLayoutContainerMain.getLayoutParams();

					// Undoes the bottom reserve that showMiniPlayer and onPanelStateChanged set to
					// GetDIP(context, 50): a margin of that size or more drops to 0, and a smaller
					// margin is left alone.
					if (params.bottomMargin >= Utility.GetDIP(PlayerManager.this.context, 50)) {
						params.bottomMargin = 0;

						//we set the new parameters to the layout
						relativeLayoutContainerMain.setLayoutParams(params);
					}
				} catch (Exception e) {
				}
			}

		}, 1000);
	}

	//expands slider if located on lower bound
	public void expandPlayer() {
		// Acts only from COLLAPSED, so a hidden player is not opened and an already expanded one
		// is left as it is.
		if (this.slidingUpPanelLayout.getPanelState() == PanelState.COLLAPSED) {
			this.slidingUpPanelLayout.setPanelState(PanelState.EXPANDED);
		}
	}

	//returns true if slider is being presented
	public boolean isPresenting() {
		// COLLAPSED counts as presenting too, since the mini-player strip is then on screen.
		return this.slidingUpPanelLayout.getPanelState() != PanelState.HIDDEN;
	}

	//return true if slider is expanded
	public boolean isExpanded() {
		return this.slidingUpPanelLayout.getPanelState() == PanelState.EXPANDED;
	}

	//closes the slider if is being presented
	public void closePlayer() {
		// Closing the full player collapses it to the mini-player; only closeMiniPlayer hides the
		// panel entirely.
		if (this.isPresenting()) {
			this.slidingUpPanelLayout.setPanelState(PanelState.COLLAPSED);
		}
	}

	//======================================================
	//* MINI PLAYER
	//======================================================

	//shows the mini player on the lower bound of the screen
	public void showMiniPlayer() {
		// Does nothing unless the panel is HIDDEN, so an expanded player is not pulled down to the
		// strip.
		if (!this.isPresenting()) {
			// The state change is queued on the panel's thread, after work already waiting there.
			this.slidingUpPanelLayout.post(new Runnable() {

				@Override
				public void run() {
					PlayerManager.this.slidingUpPanelLayout.setPanelState(PanelState.COLLAPSED);

					//here we delay the reduction of material player (so we don't see the flip of resize) | we resize the main layout the height of our mini-player
					try {
						// One second after collapsing, the main container gets a bottom margin
						// equal to the mini-player height, so its content is not drawn under the
						// strip.
						new Handler().postDelayed(new Runnable() {

							@SuppressLint("NewApi")
							@Override
							public void run() {
								RelativeLayout relativeLayoutContainerMain = (RelativeLayout) PlayerManager.this.container.findViewById(R.id.relativeLayoutContainerMain);
								LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) relativeLayoutContainerMain.getLayoutParams();

								// The params are written back only when the margin differs, which
								// avoids a needless layout pass.
								if (params.bottomMargin != Utility.GetDIP(PlayerManager.this.context, 50)) {
									params.bottomMargin = Utility.GetDIP(PlayerManager.this.context, 50);

									//we set the new parameters to the layout
									relativeLayoutContainerMain.setLayoutParams(params);
								}
							}

						}, 1000);
					} catch (Exception e) {
					}
				}
			});
		}

	}

	//closes mini player
	public void closeMiniPlayer() {
		this.slidingUpPanelLayout.setPanelState(PanelState.HIDDEN);
	}

	//update mini player controls
	public void updateMiniPlayer(SongObject songObject) {
		// Only the typeface is set on this title; the texts are set on the mini-player views
		// below.
		TextView textViewTitle = (TextView) this.container.findViewById(R.id.textViewTitle);
		TextView textViewMiniTitle = (TextView) this.relativeLayoutPlayerMini.findViewById(R.id.textViewTitle);
		TextView textViewMiniSubTitle = (TextView) this.relativeLayoutPlayerMini.findViewById(R.id.textViewSubTitle);
		ImageView imageViewControl = (ImageView) this.relativeLayoutPlayerMini.findViewById(R.id.imageViewControl);

		ImageButton buttonMediaActionMini = (ImageButton) this.relativeLayoutPlayerMini.findViewById(R.id.imageButtonMediaActionMini);
		// The listeners are assigned again on each call, replacing the earlier ones; this one
		// sends ACTION_PLAY_SONG with no song extra, the same intent as the full player's main
		// action button.
		buttonMediaActionMini.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PlayerManager.this.context, PlayerService.class);
				intent.putExtra("action", PlayerService.ACTION_PLAY_SONG);
				PlayerManager.this.context.startService(intent);
			}
		});

		// Sends ACTION_NEXT, the same intent as the full player's next button.
		ImageButton buttonMediaActionNext = (ImageButton) this.relativeLayoutPlayerMini.findViewById(R.id.imageButtonMediaNextActionMini);
		buttonMediaActionNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(PlayerManager.this.context, PlayerService.class);
				intent.putExtra("action", PlayerService.ACTION_NEXT);
				PlayerManager.this.context.startService(intent);
			}
		});

		//custom fonts
		textViewTitle.setTypeface(this.centuryGothic);
		textViewMiniTitle.setTypeface(this.centuryGothic);
		textViewMiniSubTitle.setTypeface(this.centuryGothic);

		//update texts
		textViewMiniTitle.setText(songObject.title);
		textViewMiniSubTitle.setText(songObject.artistsText);

		// The thumbnail is downloaded into the mini image with the normal cache setting when the
		// song has one; otherwise the placeholder drawable is shown.
		if (songObject.hasThumbSmall()) {
			this.imageDownloader.download(songObject.thumbSmall, imageViewControl, Utility.CACHE_PERSIST_NORMAL);
		} else {
			imageViewControl.setImageResource(R.drawable.placeholder100);
		}

		// The stored player state decides the loading spinner: while buffering, it keeps whatever
		// visibility playerStateChanged gave it; in any other state it is hidden here.
		String playerState = Utility.getSharedPreference(this.context, Utility.PLAYER_STATE_CURRENT);
		if (!playerState.equals(Utility.PLAYER_STATE_BUFFERING)) {
			//if it is buffering, we don't disable the loading indicator, we starts visible | so we start invisible when not buffering
			ProgressBar progressBarMini = (ProgressBar) this.relativeLayoutPlayerMini.findViewById(R.id.progressBarLoadingMini);
			progressBarMini.setVisibility(View.GONE);
		}
		// Shows the strip only if the panel is still hidden.
		this.showMiniPlayer();
	}

	//slider listeners
	private void initializeSlidingUpPanelLayoutListeners() {
		// Slide callbacks fade the mini-player and the list against each other, and state
		// callbacks resolve anchoring, keep the bottom margin and move the control block.
		this.slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

			@SuppressLint("NewApi")
			@Override
			public void onPanelSlide(View panel, float offSet) {

				// Logs every slide offset.
				Utility.EldaRexLog("d", "onPanelSlide", "Offset: " + String.valueOf(offSet));

				//we need to make mini-player disappear while opening | appear while closing at the last configuration
				PlayerManager.this.relativeLayoutPlayerMini.setAlpha(1 - offSet);

				// From 0.9 upward the strip is made INVISIBLE, which keeps its space in the
				// layout; below that it is visible again.
				if (offSet >= 0.9) {
					PlayerManager.this.relativeLayoutPlayerMini.setVisibility(View.INVISIBLE);
				} else {
					PlayerManager.this.relativeLayoutPlayerMini.setVisibility(View.VISIBLE);
				}

				// The list fades the other way: offset 0.4 gives the list alpha 0.4.
				PlayerManager.this.listView.setAlpha(offSet);
				// Remembered so that an ANCHORED stop can be resolved in onPanelStateChanged.
				PlayerManager.this.lastSliderOffset = offSet;

			}

			@SuppressLint("NewApi")
			@Override
			public void onPanelStateChanged(View panel, PanelState previousPanelState, PanelState newPanelState) {
				Utility.EldaRexLog("d", "onPanelStateChanged", "State: " + newPanelState);

				// Resolves an anchor stop by the last offset: 0.7 gives EXPANDED and 0.3 gives
				// COLLAPSED. The return leaves the margin and animation work to the EXPANDED or
				// COLLAPSED state that follows.
				if (newPanelState == PanelState.ANCHORED) {
					//the panelState remains in ANCHORED so we move it to EXPANDED or COLLAPSED state to remove the anchor state

					if (PlayerManager.this.lastSliderOffset >= 0.5) {
						PlayerManager.this.slidingUpPanelLayout.setPanelState(PanelState.EXPANDED);
					} else {
						PlayerManager.this.slidingUpPanelLayout.setPanelState(PanelState.COLLAPSED);
					}

					return;
				}

				// Logs the panel's anchor point on every state change other than ANCHORED.
				Utility.EldaRexLog("w", "AnchorPoint", String.valueOf(PlayerManager.this.slidingUpPanelLayout.getAnchorPoint()));

				//if there's a music player, we make sure the main layout keeps room for it
				if (newPanelState != PanelState.HIDDEN) {

					// For every state other than HIDDEN, the main container keeps a bottom margin
					// equal to the mini-player height; resizeLayouts is what clears it.
					RelativeLayout relativeLayoutContainerMain = (RelativeLayout) PlayerManager.this.container.findViewById(R.id.relativeLayoutContainerMain);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) relativeLayoutContainerMain.getLayoutParams();

					// The params are written only when the margin differs, so repeated states
					// cause no extra relayout.
					if (params.bottomMargin != Utility.GetDIP(PlayerManager.this.context, 50)) {
						params.bottomMargin = Utility.GetDIP(PlayerManager.this.context, 50);

						//we set the new parameters to the layout
						relativeLayoutContainerMain.setLayoutParams(params);
					}
				}

				// On EXPANDED with tag 0, the control block slides up 110 dip in 200 ms with an
				// accelerating curve; the tag changes only when the animation ends.
				if (newPanelState == PanelState.EXPANDED) {
					int tag = (Integer) PlayerManager.this.relativeLayoutMediaPlayer.getTag();
					if (tag == 0) {
						// Animates translationY from its current value to minus 110 dip.
						ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(PlayerManager.this.relativeLayoutMediaPlayer, "translationY", -Utility.GetDIP(PlayerManager.this.context, 110));
						objectAnimator.setInterpolator(new AccelerateInterpolator());

						// The set holds a single animator; the duration set on the set applies to
						// that animator.
						AnimatorSet animSetXY = new AnimatorSet();
						animSetXY.play(objectAnimator);
						animSetXY.setDuration(200);

						//we set a listener for the animation
						objectAnimator.addListener(new Animator.AnimatorListener()
						{

							@Override
							public void onAnimationStart(Animator animation) {
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								// Tag 1 records that the block is raised, so a later non-EXPANDED
								// state knows to bring it back.
								PlayerManager.this.relativeLayoutMediaPlayer.setTag(1);

								// The list's bottom margin is the raise minus the tab strip's
								// height when the tabs are visible. For example, if GetDIP returns
								// 330 and the tabs are 144 tall, the margin is 186; with the tabs
								// gone, it is 330.
								int remove = Utility.GetDIP(PlayerManager.this.context, 110);
								int tab = (PlayerManager.this.tabLayout.getVisibility() == View.VISIBLE) ? PlayerManager.this.tabLayout.getHeight() : 0;
								int total = (remove - tab);

								// When the list sits in a SwipeRefreshLayout, the margin goes into
								// the params object taken from that layout; when its parent is a
								// RelativeLayout, it goes into the list's own params. With any
								// other parent, nothing changes.
								if (PlayerManager.this.listView.getParent() instanceof SwipeRefreshLayout) {
									RelativeLayout.LayoutParams parent = (RelativeLayout.LayoutParams) ((SwipeRefreshLayout) PlayerManager.this.listView.getParent()).getLayoutParams();
									parent.bottomMargin = total;
									PlayerManager.this.listView.setLayoutParams(parent);
								} else if (PlayerManager.this.listView.getParent() instanceof RelativeLayout) {
									RelativeLayout.LayoutParams parent = (RelativeLayout.LayoutParams) PlayerManager.this.listView.getLayoutParams();
									parent.bottomMargin = total;
									PlayerManager.this.listView.setLayoutParams(parent);
								}
							}

							@Override
							public void onAnimationCancel(Animator animation) {
							}
						});

						animSetXY.start();
					}
				} else {
					// Any state other than EXPANDED, while the block is raised (tag 1), slides it
					// back to translationY 0 in 200 ms.
					int tag = (Integer) PlayerManager.this.relativeLayoutMediaPlayer.getTag();
					if (tag == 1) {
						// ofFloat with one value animates from the current translation to 0.
						ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(PlayerManager.this.relativeLayoutMediaPlayer, "translationY", 0);
						objectAnimator.setInterpolator(new AccelerateInterpolator());

						AnimatorSet animSetXY = new AnimatorSet();
						animSetXY.play(objectAnimator);
						animSetXY.setDuration(200);

						//we set a listener for the animation
						objectAnimator.addListener(new Animator.AnimatorListener()
						{

							@Override
							public void onAnimationStart(Animator animation) {
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								// Tag 0 lets the next EXPANDED state raise the block again.
								PlayerManager.this.relativeLayoutMediaPlayer.setTag(0);

								// Clears the bottom margin set on raise, using the same choice of
								// params object by the list's parent type.
								if (PlayerManager.this.listView.getParent() instanceof SwipeRefreshLayout) {
									RelativeLayout.LayoutParams parent = (RelativeLayout.LayoutParams) ((SwipeRefreshLayout) PlayerManager.this.listView.getParent()).getLayoutParams();
									parent.bottomMargin = 0;
									PlayerManager.this.listView.setLayoutParams(parent);
								} else if (PlayerManager.this.listView.getParent() instanceof RelativeLayout) {
									RelativeLayout.LayoutParams parent = (RelativeLayout.LayoutParams) PlayerManager.this.listView.getLayoutParams();
									parent.bottomMargin = 0;
									PlayerManager.this.listView.setLayoutParams(parent);
								}
							}

							@Override
							public void onAnimationCancel(Animator animation) {
							}
						});

						animSetXY.start();
					}
				}

			}

		});
	}

	//=====================================================================================
	//*************************************************************************************
	//** LISTVIEW
	//*************************************************************************************
	//=====================================================================================

	public void loadListView(ArrayList<Object> arrayList) {
		// The first call creates the adapter for the player field type and attaches it; later
		// calls refill the same adapter, so the list never gets a second adapter.
		if (this.fieldsAdapter == null) {
			this.fieldsAdapter = new FieldsAdapter((ActivityMain) this.context, arrayList, Utility.FIELDDATA_TYPE_PLAYER);

			//we assign the new adapters
			this.listView.setAdapter(this.fieldsAdapter);
		} else {
			this.fieldsAdapter.refill(arrayList);
		}
	}

	private void initializeListView() {

		// Must be found before the slide listener or any click can run, since both use this field.
		this.listView = (ListView) this.container.findViewById(R.id.listView);

		//we register the custom context menu to be shown when appropriate
		((ActivityMain) this.context).registerForContextMenu(this.listView);

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Positions past the adapter's field list are ignored.
				if (position >= PlayerManager.this.fieldsAdapter.getCustomFields().size()) {
					return;
				}

				// A song row starts playback of that song in the service, then scrolls the list to
				// the top 500 ms later.
				if (((RootObject) PlayerManager.this.fieldsAdapter.getCustomFields().get(position)).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
					Intent intent = new Intent(PlayerManager.this.context, PlayerService.class);
					intent.putExtra("action", PlayerService.ACTION_PLAY_SONG);
					intent.putExtra("songObject", (SongObject) PlayerManager.this.fieldsAdapter.getCustomFields().get(position));
					PlayerManager.this.context.startService(intent);

					//we schedule the change of position
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							//we move to the top of the list
							PlayerManager.this.listView.smoothScrollToPosition(0);
						}
					}, 500);
				}

				// An artist row opens the artist fragment in the activity and collapses the panel
				// to the mini-player so the fragment shows. Since each check compares the celltype
				// for equality, a row matches at most one of the two.
				if (((RootObject) PlayerManager.this.fieldsAdapter.getCustomFields().get(position)).celltype.equals(Utility.CELLTYPE_ARTISTOBJECT)) {

					//then we open the artist fragment
					((ActivityMain) PlayerManager.this.context).openFragmentArtist((ArtistObject) PlayerManager.this.fieldsAdapter.getCustomFields().get(position));

					//we collapse the player
					PlayerManager.this.slidingUpPanelLayout.setPanelState(PanelState.COLLAPSED);
				}
			}
		});

	}

	//=====================================================================================
	//*************************************************************************************
	//** CONTROLS
	//*************************************************************************************
	//=====================================================================================

	public void setRandomStatus(boolean enabled) {
		// Changes only the icon; the random mode itself lives in the service.
		ImageButton imageButtonRandom = (ImageButton) this.container.findViewById(R.id.imageButtonRandom);
		imageButtonRandom.setImageResource(enabled ? R.drawable.aleatorioazul : R.drawable.aleatorio);
	}

	public void setRepeatStatus(int status) {
		ImageButton imageButtonRepeat = (ImageButton) this.container.findViewById(R.id.imageButtonRepeat);
		// The status constants come from PlayerService; any other value leaves the icon unchanged.
		switch (status) {
			case PlayerService.REPEAT_STATUS_NONE:
				imageButtonRepeat.setImageResource(R.drawable.repetir);
				break;

			case PlayerService.REPEAT_STATUS_ONE:
				imageButtonRepeat.setImageResource(R.drawable.repetiruno);
				break;

			case PlayerService.REPEAT_STATUS_ALL:
				imageButtonRepeat.setImageResource(R.drawable.repetirazul);
				break;
		}
	}

	/**
	 * Each button only sends an action to PlayerService and changes no view here; its icon changes
	 * only when setRandomStatus, setRepeatStatus or the button-status methods are called.
	 */
	private void initializeMediaButtons() {

		ImageButton imageButtonRandom = (ImageButton) this.container.findViewById(R.id.imageButtonRandom);
		imageButtonRandom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.EldaRexLog("d", "buttonRandom", "onClick");
				Intent intent = new Intent(PlayerManager.this.context, PlayerService.class);
				intent.putExtra("action", PlayerService.ACTION_RANDOM);
				PlayerManager.this.context.startService(intent);
			}
		});

		ImageButton imageButtonRepeat = (ImageButton) this.container.findViewById(R.id.imageButtonRepeat);
		imageButtonRepeat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.EldaRexLog("d", "buttonRepeat", "onClick");
				Intent intent = new Intent(PlayerManager.this.context, PlayerService.class);
				intent.putExtra("action", PlayerService.ACTION_REPEAT);
				PlayerManager.this.context.startService(intent);
			}
		});

		ImageButton imageButtonPrevious = (ImageButton) this.container.findViewById(R.id.imageButtonPrevious);
		imageButtonPrevious.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.EldaRexLog("d", "buttonPrevious", "onClick");
				Intent intent = new Intent(PlayerManager.this.context, PlayerService.class);
				intent.putExtra("action", PlayerService.ACTION_PREVIOUS);
				PlayerManager.this.context.startService(intent);
			}
		});

		ImageButton imageButtonMediaAction = (ImageButton) this.container.findViewById(R.id.imageButtonMediaAction);
		imageButtonMediaAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.EldaRexLog("d", "buttonMediaAction", "onClick");
				Intent intent = new Intent(PlayerManager.this.context, PlayerService.class);
				intent.putExtra("action", PlayerService.ACTION_PLAY_SONG);
				PlayerManager.this.context.startService(intent);
			}
		});

		ImageButton imageButtonNext = (ImageButton) this.container.findViewById(R.id.imageButtonNext);
		imageButtonNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.EldaRexLog("d", "buttonNext", "onClick");
				Intent intent = new Intent(PlayerManager.this.context, PlayerService.class);
				intent.putExtra("action", PlayerService.ACTION_NEXT);
				PlayerManager.this.context.startService(intent);
			}
		});

		ImageButton imageButtonList = (ImageButton) this.container.findViewById(R.id.imageButtonList);
		imageButtonList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.EldaRexLog("d", "buttonList", "onClick");
				Intent intent = new Intent(PlayerManager.this.context, PlayerService.class);
				intent.putExtra("action", PlayerService.ACTION_SHOW_LIST);
				PlayerManager.this.context.startService(intent);
			}
		});

		//seekbar behaviour -> the position is sent when the user releases the seekbar
		this.seekBarProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Releasing the bar sends the last dragged value as ACTION_POSITION_CHANGED with a
			// "position" extra.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				//we send the new position to the player service
				Intent intent = new Intent(PlayerManager.this.context, PlayerService.class);
				intent.putExtra("action", PlayerService.ACTION_POSITION_CHANGED);
				intent.putExtra("position", PlayerManager.this.progressChanged);
				PlayerManager.this.context.startService(intent);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Reset at each touch start, so a value from an earlier drag is never sent again.
				PlayerManager.this.progressChanged = 0;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user changes count, so setProgress calls from updateDuration neither
				// overwrite progressChanged nor the time label during a drag.
				if (fromUser) {
					PlayerManager.this.progressChanged = progress;
					// While dragging, the current-time label shows the position under the thumb,
					// formatted by Utility.getTimeString.
					PlayerManager.this.textViewCurrentTime.setText(Utility.getTimeString(PlayerManager.this.progressChanged));
				}
			}
		});

		//shows the volume level for audio mannager
		this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		// The bar's steps match the music stream's volume index; for example, a stream maximum of
		// 15 gives a bar from 0 to 15.
		this.volumeSeekbar.setMax(this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		this.volumeSeekbar.setProgress(this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		this.imageViewSound = (ImageView) this.container.findViewById(R.id.imageViewSound);

		//updateVolume only updates the seekbar while this tag is 0 (user not dragging)
		this.volumeSeekbar.setTag(0);
		this.volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				PlayerManager.this.volumeSeekbar.setTag(0);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				PlayerManager.this.volumeSeekbar.setTag(1);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user changes are written to the music stream, with flags 0.
				if (fromUser) {
					PlayerManager.this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}

				// The icon follows the level for both user and programmatic changes, so
				// updateVolume refreshes it too. For example, with max 15, 0 gives volumen, 15
				// gives volumenfull and 1 to 14 give volumenmedium.
				if (progress == 0) {
					PlayerManager.this.imageViewSound.setImageResource(R.drawable.volumen);
				} else if (progress == seekBar.getMax()) {
					PlayerManager.this.imageViewSound.setImageResource(R.drawable.volumenfull);
				} else {
					PlayerManager.this.imageViewSound.setImageResource(R.drawable.volumenmedium);
				}
			}
		});

	}

	/**
	 * Changes only the icon; the click listener stays attached either way.
	 */
	public void setButtonPreviousStatus(boolean enabled) {
		ImageButton imageButtonPrevious = (ImageButton) this.container.findViewById(R.id.imageButtonPrevious);
		imageButtonPrevious.setImageResource(enabled ? R.drawable.anterior : R.drawable.anteriordisabled);
	}

	public void setButtonNextStatus(boolean enabled) {
		ImageButton imageButtonNext = (ImageButton) this.container.findViewById(R.id.imageButtonNext);
		imageButtonNext.setImageResource(enabled ? R.drawable.siguiente : R.drawable.siguientedisabled);

		//we also set the same state to the next button in the mini player
		ImageButton buttonMediaNextActionMini = (ImageButton) this.relativeLayoutPlayerMini.findViewById(R.id.imageButtonMediaNextActionMini);
		// The mini-player's next button gets the same state as the full player's, with the
		// condition written the other way round.
		buttonMediaNextActionMini.setImageResource(!enabled ? R.drawable.siguientedisabled : R.drawable.siguiente);
	}

	//called when downloaded completely, so TOTAL progress is set | used to inform that we have downloaded the song
	public void setOfflineSongStatus(SongObject songObject) {

		//(secondaryProgress)
		this.seekBarProgress.setSecondaryProgress(this.seekBarProgress.getMax());

		// Only a cover row on screen is found, so with no such row just the secondary progress
		// changes.
		View view = this.getCoverView(songObject);
		if (view != null) {
			// Either view may be absent from the row's layout, so each is checked before use.
			ImageView imageViewDownload = (ImageView) view.findViewById(R.id.imageViewDownload);
			if (imageViewDownload != null) {
				imageViewDownload.setImageResource(R.drawable.descargacompleta);
			}

			TextView textViewDownload = (TextView) view.findViewById(R.id.textViewDownload);
			if (textViewDownload != null) {
				textViewDownload.setText(R.string.word_downloaded);
			}
		}
	}

	//called to put progress icons to default | showing the default "DOWNLOAD" message and NO data transfer complete
	public void setOnlineSongStatus(SongObject songObject) {
		//(secondaryProgress)
		this.seekBarProgress.setSecondaryProgress(0);

		// With no visible cover row for this song, only the secondary progress is cleared.
		View view = this.getCoverView(songObject);
		if (view != null) {
			ImageView imageViewDownload = (ImageView) view.findViewById(R.id.imageViewDownload);
			if (imageViewDownload != null) {
				imageViewDownload.setImageResource(R.drawable.descarga);
			}

			TextView textViewDownload = (TextView) view.findViewById(R.id.textViewDownload);
			if (textViewDownload != null) {
				textViewDownload.setText(R.string.word_download);
			}
		}

	}

	//if we have an error playing the song, or a forced stop, then we have to reset all on in the active layout
	public void resetViews() {
		// The times are reset to the literal "0:00" rather than through getTimeString.
		this.textViewCurrentTime.setText("0:00");
		this.textViewTotalDuration.setText("0:00");
		this.seekBarProgress.setProgress(0);
		this.seekBarProgress.setSecondaryProgress(0);

		this.seekBarProgressMini.setProgress(0);

		// Only cover rows on screen are reset. The child index is the position minus the first
		// visible position; for example, with row 3 first, row 5 is child 2. Row 1 gives -2, for
		// which getChildAt returns null, so it is skipped.
		if (this.fieldsAdapter != null) {
			for (int i = 0; i < this.fieldsAdapter.getCustomFields().size(); i++) {
				if (((RootObject) this.fieldsAdapter.getCustomFields().get(i)).celltype.equals(Utility.CELLTYPE_COVERSONG)) {
					//child views are indexed from the first visible position
					View view = this.listView.getChildAt(i - this.listView.getFirstVisiblePosition());
					if (view != null) {
						TextView textViewDownload = (TextView) view.findViewById(R.id.textViewDownload);
						if (textViewDownload != null) {
							textViewDownload.setText(R.string.word_download);
						}
					}
				}
			}
		}
	}

	//updates the controls according to the player state
	public void playerStateChanged(String playerState) {
		// The mini-player views are looked up on each call.
		ProgressBar progressBarMini = (ProgressBar) this.relativeLayoutPlayerMini.findViewById(R.id.progressBarLoadingMini);
		ImageButton buttonMediaActionMini = (ImageButton) this.relativeLayoutPlayerMini.findViewById(R.id.imageButtonMediaActionMini);

		// Four states are handled, and any other string changes nothing. PLAYING and PAUSE show
		// the time, hide both spinners and set the pause or play icons.
		if (playerState.equals(Utility.PLAYER_STATE_PLAYING)) {
			this.textViewCurrentTime.setVisibility(View.VISIBLE);
			this.progressBarLoading.setVisibility(View.INVISIBLE);

			ImageButton imageButtonMediaAction = (ImageButton) this.container.findViewById(R.id.imageButtonMediaAction);
			imageButtonMediaAction.setImageResource(R.drawable.pausa);

			buttonMediaActionMini.setImageResource(R.drawable.pausamini);
			progressBarMini.setVisibility(View.GONE);

		} else if (playerState.equals(Utility.PLAYER_STATE_PAUSE)) {
			this.textViewCurrentTime.setVisibility(View.VISIBLE);
			this.progressBarLoading.setVisibility(View.INVISIBLE);

			ImageButton imageButtonMediaAction = (ImageButton) this.container.findViewById(R.id.imageButtonMediaAction);
			imageButtonMediaAction.setImageResource(R.drawable.play);

			buttonMediaActionMini.setImageResource(R.drawable.playmini);
			progressBarMini.setVisibility(View.GONE);

		} else if (playerState.equals(Utility.PLAYER_STATE_BUFFERING)) {
			// Both buffering states show the spinners and hide the current time, but leave the
			// play and pause icons as they were.
			this.progressBarLoading.setVisibility(View.VISIBLE);
			this.textViewCurrentTime.setVisibility(View.INVISIBLE);
			progressBarMini.setVisibility(View.VISIBLE);
		} else if (playerState.equals(Utility.PLAYER_STATE_BUFFERING_MANUAL)) {
			this.progressBarLoading.setVisibility(View.VISIBLE);
			this.textViewCurrentTime.setVisibility(View.INVISIBLE);
			progressBarMini.setVisibility(View.VISIBLE);
		}
	}

	//updates player duration
	public void updateDuration(int currentPosition, int totalDuration) {
		// The max is set before the progress, or the progress would be clamped to the old max:
		// with an old max of 100, a position of 150000 would show as 100.
		this.seekBarProgress.setMax(totalDuration);
		this.seekBarProgress.setProgress(currentPosition);

		this.seekBarProgressMini.setMax(totalDuration);
		this.seekBarProgressMini.setProgress(currentPosition);

		// Both labels are formatted by Utility.getTimeString from the same units the seek bar
		// uses.
		this.textViewCurrentTime.setText(Utility.getTimeString(currentPosition));
		this.textViewTotalDuration.setText(Utility.getTimeString(totalDuration));
	}

	//change if the volume changed
	public void updateVolume() {
		// audioManager is assigned in initializeMediaButtons, and the tag check skips the update
		// while the user is dragging the bar.
		if (this.audioManager != null) {
			if ((Integer) this.volumeSeekbar.getTag() == 0) {
				//update seekBar
				this.volumeSeekbar.setProgress(this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			}
		}
	}

	//shows CurrentPlayList
	public void showCurrentPlayList(SongObject currentSongObject, ArrayList<SongObject> previousPlaylist, ArrayList<SongObject> nextPlaylist, ArrayList<SongObject> followPlaylist, String playlistName) {

		// The three lists are handed to the application object under fixed keys, and each intent
		// extra carries what setData returns for its key.
		Intent intentCurrentPlaylist = new Intent(this.context, ActivityCurrentPlaylist.class);
		intentCurrentPlaylist.putExtra("previousPlaylist", AlofokePlayApplication.getInstance().setData("previousPlaylist", previousPlaylist));
		intentCurrentPlaylist.putExtra("nextPlaylist", AlofokePlayApplication.getInstance().setData("nextPlaylist", nextPlaylist));
		intentCurrentPlaylist.putExtra("followPlaylist", AlofokePlayApplication.getInstance().setData("followPlaylist", followPlaylist));
		intentCurrentPlaylist.putExtra("title", playlistName);
		// A missing current song is replaced by a new empty SongObject, so the "songObject" extra
		// is always present.
		intentCurrentPlaylist.putExtra("songObject", currentSongObject != null ? currentSongObject : new SongObject());

		((ActivityMain) this.context).startActivityForResult(intentCurrentPlaylist, Utility.ACTIVITY_RESULT_IDENTITY_CURRENTPLAYLIST);
	}

	//**************************************************************************//
	//**************************************************************************//
	//**************************************************************************//

	//we return coverView for the Download icon
	private View getCoverView(SongObject songObject) {
		// Scans only the rows on screen. For example, with row 4 first and 6 children, rows 4 to 9
		// are checked, also bounded by the field count. It returns the first cover row whose
		// identity equals the song's.
		if (this.fieldsAdapter != null) {

			//TODO: this may fail if the cover song object is not in the visible area
			for (int i = this.listView.getFirstVisiblePosition(); i < this.fieldsAdapter.getCustomFields().size() && i < this.listView.getFirstVisiblePosition() + this.listView.getChildCount(); i++) {
				RootObject rootObject = (RootObject) this.fieldsAdapter.getCustomFields().get(i);
				if (rootObject.celltype.equals(Utility.CELLTYPE_COVERSONG) && rootObject.identity == songObject.identity) {
					//child views are indexed from the first visible position
					View view = this.listView.getChildAt(i - this.listView.getFirstVisiblePosition());
					if (view != null) {
						return view;
					}
				}

			}
		}

		return null;
	}

	private SongObject getCoverObject() {

		if (this.fieldsAdapter != null) {
			// Returns the first cover row on screen. The object comes from the adapter's own list,
			// so the like counts changed on it show after notifyDataSetChanged.
			for (int i = this.listView.getFirstVisiblePosition(); i < this.fieldsAdapter.getCustomFields().size() && i < this.listView.getFirstVisiblePosition() + this.listView.getChildCount(); i++) {
				RootObject rootObject = (RootObject) this.fieldsAdapter.getCustomFields().get(i);
				if (rootObject.celltype.equals(Utility.CELLTYPE_COVERSONG)) {
					//we got the cover object
					return (SongObject) rootObject;
				}
			}
		}

		return null;
	}

	private void initializeLikeWithCoverSongObject(SongObject songObject) {
		// A null song is ignored.
		if (songObject == null) {
			return;
		}

		View view = this.getCoverView(songObject);
		if (view != null) {

		}
	}

	//=====================================================================================
	//*************************************************************************************
	//** DOWNLOAD LISTENER
	//*************************************************************************************
	//=====================================================================================

	private void initializeDownloadListener() {
		this.downloadListener = new EldaRexDownloadListener() {

			@Override
			public void OnDownloadProgressChange(Object object, int progress) {
				// A null object is ignored, so later cast failures cannot come from null.
				if (object == null) {
					return;
				}

				final SongObject songObject = (SongObject) object;

				// The playing song's identity is read from shared preferences; if it is missing or
				// not a number, it stays 0.
				int playingSongIdentity = 0;
				try {
					playingSongIdentity = Integer.valueOf(Utility.getSharedPreference(PlayerManager.this.context, Utility.PLAYER_SONGIDENTITY));
				} catch (Exception e) {
				}

				// Only the song that is playing moves the secondary progress and the cover row
				// label.
				if (songObject.identity != playingSongIdentity) {
					return;
				}

				// Converts a percentage to the bar's scale. For example, with max 200000, 40 gives
				// 80000; multiplying before dividing keeps that precision, while 40/100 first
				// would give 0.
				int seekProgress = (PlayerManager.this.seekBarProgress.getMax() * progress) / 100;
				PlayerManager.this.seekBarProgress.setSecondaryProgress(seekProgress);

				View view = PlayerManager.this.getCoverView(songObject);
				if (view != null) {
					TextView textViewDownload = (TextView) view.findViewById(R.id.textViewDownload);
					if (textViewDownload != null) {
						// Shows the percentage, for example "40%", and the in-progress icon.
						textViewDownload.setText(String.format("%d%%", progress));
					}

					ImageView imageViewDownload = (ImageView) view.findViewById(R.id.imageViewDownload);
					if (imageViewDownload != null) {
						imageViewDownload.setImageResource(R.drawable.descargarelleno);
					}
				}
			}

			@Override
			public void OnDownloadError(Object object) {

			}

			@Override
			public void OnDownloadComplete(Object object) {
				// The object is cast to SongObject, so the downloader must pass songs here;
				// completion marks the bar full and the row as downloaded.
				final SongObject songObject = (SongObject) object;
				PlayerManager.this.setOfflineSongStatus(songObject);
			}

			@Override
			public void OnDownloadAdd(Object object) {
			}

			@Override
			public void OnDownloadCancel(Object object) {
				// A cancelled download returns the row and the bar to the not-downloaded state.
				final SongObject songObject = (SongObject) object;
				PlayerManager.this.setOnlineSongStatus(songObject);
			}
		};
		// Added to the shared downloader instance and removed from the same instance in onDestroy.
		Utility.getMusicDownloaderInstance(this.context).addEldaRexDownloadListener(this.downloadListener);
	}

	//=====================================================================================
	//*************************************************************************************
	//** BROADCAST RECEIVERS
	//*************************************************************************************
	//=====================================================================================

	private void initializeBroadcastReceivers() {
		// Local broadcasts within the app; each filter's action string matches its receiver
		// field's name.
		LocalBroadcastManager.getInstance(this.context).registerReceiver(this.songObjectDeleteReceiver, new IntentFilter("songObjectDeleteReceiver"));
		LocalBroadcastManager.getInstance(this.context).registerReceiver(this.likeChangeActionReceiver, new IntentFilter("likeChangeActionReceiver"));
	}

	/**
	 * Declared as a field initializer, so it exists before the constructor calls
	 * initializeBroadcastReceivers.
	 */
	private BroadcastReceiver	songObjectDeleteReceiver	= new BroadcastReceiver() {
																@Override
																public void onReceive(Context context, Intent intent) {
																	Utility.EldaRexLog("d", "onReceive", "songObjectDeleteReceiver");

																	// Intents without extras or without a "songObject"
																	// extra are ignored.
																	if (intent == null) {
																		return;
																	}
																	if (intent.getExtras() == null) {
																		return;
																	}
																	if (!intent.getExtras().containsKey("songObject")) {
																		return;
																	}

																	//we got the deleted song
																	SongObject songObject = intent.getExtras().getParcelable("songObject");
																	if (songObject != null) {

																		// A deleted song goes back to the not-downloaded
																		// look: empty secondary progress, and the download
																		// icon and text on its visible cover row.
																		PlayerManager.this.setOnlineSongStatus(songObject);
																	}
																}
															};

	/**
	 * Adjusts the like count of the cover row on screen. "insert" adds 1, and "delete" subtracts 1
	 * but never below 0, so 0 stays 0. Other actions leave the count but still refresh the list.
	 */
	private BroadcastReceiver	likeChangeActionReceiver	= new BroadcastReceiver() {
																@Override
																public void onReceive(Context context, Intent intent) {
																	Utility.EldaRexLog("d", "onReceive", "likeChangeActionReceiver");

																	if (intent == null) {
																		return;
																	}
																	if (intent.getExtras() == null) {
																		return;
																	}
																	// Intents without an "action" extra are ignored.
																	if (!intent.getExtras().containsKey("action")) {
																		return;
																	}

																	//we got the like notification
																	String action = intent.getExtras().getString("action");

																	SongObject coverSong = PlayerManager.this.getCoverObject();
																	if (coverSong != null) {
																		if (action.equals("insert")) {
																			coverSong.likes += 1;
																		} else if (action.equals("delete")) {
																			if (coverSong.likes > 0) {
																				coverSong.likes -= 1;
																			}
																		}

																		// The adapter holds the same object whose likes were
																		// changed, so this redraw shows the new count.
																		PlayerManager.this.fieldsAdapter.notifyDataSetChanged();
																	}

																}
															};

	//=====================================================================================
	//*************************************************************************************
	//** ACTIVITY LIFE CYCLE
	//*************************************************************************************
	//=====================================================================================

	/**
	 * we save up to 60 cells of the list and the definitions of their cell types.
	 */
	public void onSaveInstanceState(Bundle outState) {

		// With no adapter, nothing is saved, and restoring finds no definitions.
		if (this.fieldsAdapter == null) {
			return;
		}

		// Each saved cell is stored under its celltype plus its index. For example, a cover row at
		// index 3 is stored under CELLTYPE_COVERSONG plus "3", and onRestoreInstanceState rebuilds
		// the same keys.
		ArrayList<RootObject> items = this.fieldsAdapter.getCustomFields();

		if (items != null) {
			//new list to store the cell type of each saved cell
			ArrayList<RootObject> definitions = new ArrayList<RootObject>();
			// With a list of 75 rows, only indices 0 to 59 are saved.
			int maxSavedCells = 60;
			for (int i = 0; i < items.size(); i++) {
				if (i >= maxSavedCells) {
					break;
				}

				//we store the cells
				if (items.get(i).celltype.equals(Utility.CELLTYPE_LOADING)) {
					RootObject rootObject = items.get(i);
					outState.putParcelable(rootObject.celltype + String.valueOf(i), rootObject);
				}

				if (items.get(i).celltype.equals(Utility.CELLTYPE_HEADERSIMPLE)) {
					RootObject rootObject = items.get(i);
					outState.putParcelable(rootObject.celltype + String.valueOf(i), rootObject);
				}

				if (items.get(i).celltype.equals(Utility.CELLTYPE_COVERSONG)) {
					SongObject songObject = (SongObject) items.get(i);
					outState.putParcelable(songObject.celltype + String.valueOf(i), songObject);

				}

				if (items.get(i).celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
					SongObject songObject = (SongObject) items.get(i);
					outState.putParcelable(songObject.celltype + String.valueOf(i), songObject);
				}

				if (items.get(i).celltype.equals(Utility.CELLTYPE_ARTISTOBJECT)) {
					ArtistObject artistObject = (ArtistObject) items.get(i);
					outState.putParcelable(artistObject.celltype + String.valueOf(i), artistObject);
				}

				//then we store the definitions for them
				RootObject rootObject = new RootObject();
				// Each definition is a bare RootObject carrying only the celltype, which keeps
				// index i in step with the key suffix used above.
				rootObject.celltype = items.get(i).celltype;
				definitions.add(rootObject);
			}

			//we save the definitions of the first 'maxSavedCells' cells
			outState.putParcelableArrayList("definitions", definitions);
		}
	}

	/**
	 * Rebuilds the rows in their saved order from the definitions list and the celltype-plus-index
	 * keys, hides the panel and loads the rows through loadListView.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		try {

			//new list to store the restored cells
			ArrayList<Object> restoredCells = new ArrayList<Object>();

			if (restoredCells.size() > 0) {
				Utility.EldaRexLog("d", "restoreFromSavedInstanceState", "Fields already loaded");
				return;
			}

			// Without definitions, an empty list is loaded.
			ArrayList<RootObject> savedDefinitions = savedInstanceState.getParcelableArrayList("definitions");

			if (savedDefinitions != null) {
				Utility.EldaRexLog("d", "restoreFromSavedInstanceState", "definitions = success");
				for (int i = 0; i < savedDefinitions.size(); i++) {
					String celltype = savedDefinitions.get(i).celltype;

					if (celltype.equals(Utility.CELLTYPE_LOADING)) {
						// Uses the same key pattern as onSaveInstanceState, so the index must
						// match the saved position.
						RootObject rootObject = savedInstanceState.getParcelable(celltype + String.valueOf(i));
						restoredCells.add(rootObject);
					}
					if (celltype.equals(Utility.CELLTYPE_HEADERSIMPLE)) {
						RootObject rootObject = savedInstanceState.getParcelable(celltype + String.valueOf(i));
						restoredCells.add(rootObject);
					}
					if (celltype.equals(Utility.CELLTYPE_COVERSONG)) {
						SongObject songObject = savedInstanceState.getParcelable(celltype + String.valueOf(i));
						restoredCells.add(songObject);
					}
					if (celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
						SongObject songObject = savedInstanceState.getParcelable(celltype + String.valueOf(i));
						restoredCells.add(songObject);
					}
					if (celltype.equals(Utility.CELLTYPE_ARTISTOBJECT)) {
						ArtistObject artistObject = savedInstanceState.getParcelable(celltype + String.valueOf(i));
						restoredCells.add(artistObject);
					}
				}
			} else {
				Utility.EldaRexLog("d", "restoreFromSavedInstanceState", "definitions = NULL");
			}

			//the player starts hidden
			this.slidingUpPanelLayout.setPanelState(PanelState.HIDDEN);

			//loads and restores the saved definitions
			this.loadListView(restoredCells);
		} catch (Exception ex) {
			// Any failure, such as a null bundle, is only logged, and the list is left as it was.
			Utility.LogException("restoreFromSavedInstanceState", ex);
		}
	}

	/**
	 * Removes the receivers and the download listener that the constructor registered.
	 */
	public void onDestroy() {
		// Must be called by the owner when the screen goes away; the receivers and the listener
		// are inner objects that hold this manager.
		LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.songObjectDeleteReceiver);
		LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.likeChangeActionReceiver);
		Utility.getMusicDownloaderInstance(this.context).removeEldaRexDownloadListener(this.downloadListener);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a successful search result is handled: it needs data, extras and a "songObject"
		// extra, and identity 0 counts as no song.
		if (requestCode == Utility.ACTIVITY_RESULT_IDENTITY_SEARCH) {
			// Make sure the request was successful
			if (resultCode == Activity.RESULT_OK) {
				if (data == null) {
					return;
				}

				Bundle bundle = data.getExtras();
				if (bundle == null) {
					return;
				}

				if (bundle.containsKey("songObject")) {
					SongObject songObject = bundle.getParcelable("songObject");
					if (songObject.identity == 0) {
						return;
					}
					// The chosen song is sent to the service to play, the same way a tapped list
					// row is.
					Intent intent = new Intent(this.context, PlayerService.class);
					intent.putExtra("action", PlayerService.ACTION_PLAY_SONG);
					intent.putExtra("songObject", songObject);
					this.context.startService(intent);
				}
			}
		}

	}

	//=====================================================================================
	//*************************************************************************************
	//** CONTEXT MENU
	//*************************************************************************************
	//=====================================================================================

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Menus for other views are left untouched.
		if (v.equals(this.listView)) {

			//we show the song options
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			//only attach for the right cell types
			RootObject selectedCell = (RootObject) this.listView.getItemAtPosition(info.position);
			// Only song rows get options, which the song object itself adds to the menu.
			if (selectedCell.celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
				SongObject songObject = (SongObject) this.listView.getItemAtPosition(info.position);
				songObject.showSongOptions(this.context, menu);
			}
		}
	}

	//handles the selected option only while the player is expanded
	public boolean onContextItemSelected(MenuItem item) {

		// Returning false when the player is not expanded lets the selection go on to the
		// activity's other handlers.
		if (this.slidingUpPanelLayout.getPanelState() != PanelState.EXPANDED) {
			return false;
		}

		Utility.EldaRexLog("w", "onContextItemSelected", "CALL");
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			RootObject selectedCell = (RootObject) this.listView.getItemAtPosition(info.position);

			// The song object handles its own option.
			if (selectedCell.celltype.equals(Utility.CELLTYPE_SONGOBJECT)) {
				SongObject songObject = (SongObject) this.listView.getItemAtPosition(info.position);
				songObject.optionSelected(this.context, item);
				// The item counts as handled once the song has processed it.
				return true;
			}

		} catch (Exception e) {
			// Failures such as missing menu info are only logged.
			Utility.LogException("onContextItemSelected", e);
		}

		// Returns true even for non-song rows or after a failure, so while expanded the selection
		// is consumed here.
		return true;
	}
}
