/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback by binding to a playback
 * service and sending it intents for play, pause, stop, next and previous. The playlist is built
 * from four string-array resources, or, when it is expandable, loaded or expanded by
 * Audio20789_PlaylistManager; results come back as local broadcasts that PlaylistManagerReceiver
 * merges into the shared playlist field. onStart binds the playback service and registers three
 * local receivers, and onStop undoes both; the binding callback reconciles the activity's playlist
 * with the service's. Context-menu entries route a track index to ringtone setting (after a
 * settings and storage permission chain), sharing, caching or a track-info dialog. Dialog 3
 * fetches tags or stream stats in a background task and then swaps to dialog 2; CacheSyncTask
 * reconciles cache entries with files on storage.
 */
package com.mivorio.dev230101.app214458;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio20789 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * Filled from the binder in playbackConnection and set back to null in onDestroy; many paths
	 * test it for null before sending intents.
	 */
	private AudioService audioService;
	/**
	 * The activity's working playlist; it can be swapped for the service's own instance when both
	 * describe the same playlist, so that the current index and state stay in step.
	 */
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Registers receivers in onStart and removes them in onStop; these broadcasts stay inside this
	 * app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private static boolean unusedFlag = true;

	/**
	 * Shared across instances and used only by isParentReachable.
	 */
	private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and the track index are kept across the
	 * settings-screen and runtime-permission round trips; -1 in either means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	private int toolbarColor;


	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Overwritten from PodcastPreferences on each onStart.
	 */
	private RepeatMode playerPreference = RepeatMode.STREAM;

	private Toast toast = null;

	private int lastStatusFlag = -536870913;
	private int previousStatusFlag = -536870913;



	/**
	 * Position of this class in the activity_000_classes array, or -1 when it isn't listed; it
	 * picks the title used as the share fallback text.
	 */
	int activityIndex = -1;

	/**
	 * serviceBound turns true only in onServiceConnected. serviceBindRequested turns true as soon
	 * as bindService is called, so onStart doesn't bind twice and onStop still unbinds while the
	 * connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Last text put in the track title view; it is saved in the Bundle and shown again in
	 * onCreate.
	 */
	private String statusText;

	/**
	 * Gates which entries onCreateTrackContextMenu adds and which ones onContextItemSelected acts
	 * on; share is off by default.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = false;

	/**
	 * True when the playlist comes through the playlist manager (load or expand) rather than being
	 * built directly from resources.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, track 0 starts once both the service and the playlist are ready; onCreate resets
	 * it to false.
	 */
	private boolean needsAutoStart;

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; it is played at most once and
	 * then reset to -1.
	 */
	private int autoPlayTrack = -1;


	/**
	 * Set when the activity is being recreated for a configuration change, so onDestroy and
	 * onUserLeaveHint leave playback running; onPause clears it again.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh progress was asked for before the menu item existed, so
	 * onCreateOptionsMenu can expand it later.
	 */
	private boolean progressWhenActionReady;
	/**
	 * Decides whether the options menu keeps the refresh item.
	 */
	private boolean needRefreshAction;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;

	private View trackInfoView;
	/**
	 * Track-info dialog state; all these fields are written to the Bundle in onSaveInstanceState
	 * and read back in onCreate, so the dialog survives recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 is fetching; it is saved in the Bundle so the fetch restarts after
	 * recreation.
	 */
	AudioItem pendingItem;
	PendingLoadTask pendingTask;
	/**
	 * URI of the last stream whose stats came back null; shouldFetchStats skips that one URI.
	 */
	volatile String lastBadStatus;

	/**
	 * Created during construction on the main thread, so posted runnables run there; task
	 * callbacks use it to switch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation captured in onCreate; onPause compares it to tell a rotation from the user leaving.
	 */
	private int displayRotation = -1;

	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareVisible = false;

	private boolean timeVisible = false;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheController cacheController;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Binding callback for the playback service. It stores the service, then adopts or hands over
	 * the playlist and starts any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// The binder holds a reference to the service, and get() can yield null; that case is
			// handled below by returning early.
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			refreshSeekBar();

			// Without a playlist yet (for example while the manager is still loading), the
			// connection only records the binding; refreshPlaylistView starts auto-play later.
			if (playlist == null || audioService == null) {
				return;
			}

			// A non-empty service playlist is adopted only when isSamePlaylist matches; if the
			// service holds some other playlist, nothing is handed over, so playback of that
			// playlist isn't disturbed.
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null && servicePlaylist.size() != 0) {
				if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;

					audioService.playerType = 1;
					// refreshCacheStatus returns false, so continuous playback is switched off
					// here.
					audioService.setContinuousPlayback(refreshCacheStatus());
					refreshCacheStatus();

					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			} else {
				// The service has no tracks, so it gets the activity's playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				audioService.setContinuousPlayback(refreshCacheStatus());
			}
			refreshCacheStatus();

			// An explicit track from the launch intent takes precedence over the start-at-zero
			// flag; both are cleared, so each fires once.
			if (autoPlayTrack >= 0) {
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				needsAutoStart = false;
				return;
			}
			if (needsAutoStart) {
				playTrack(0);
				needsAutoStart = false;
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			// Only the flag changes; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Binding callback for the cache service. It makes "audio_cache.dat" the current cache file,
	 * then merges an older per-activity file when one exists.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			final AudioCacheService cacheService = audioCacheService;
			if (cacheService.cacheMap != null) {
				// If a map is loaded under a different non-empty name, it is registered and saved
				// under that name before switching, so its entries persist; the second selectCache
				// argument differs between the no-name and the named case.
				if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
					if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
						cacheService.selectCache("audio_cache.dat", true);
					} else {
						AudioCacheService.registerCache(cacheService.currentFileName, cacheService.cacheMap);
						cacheService.saveFile(cacheService.currentFileName);
						cacheService.selectCache("audio_cache.dat", false);
					}
				}
			} else {
				cacheService.selectCache("audio_cache.dat", false);
			}

			// When "Audio20789_cache.dat" exists and isn't the current file, AudioCacheLoader is
			// started with MERGE_AND_DELETE set to true.
			if (!AudioCacheService.isNotFound(cacheService, "Audio20789_cache.dat") && !"Audio20789_cache.dat".equals(cacheService.currentFileName)) {
				final Intent getCacheIntent = new Intent(cacheService, AudioCacheLoader.class);
				getCacheIntent.putExtra("com.mivorio.dev230101.app214458.extra.FILENAME", "Audio20789_cache.dat");
				getCacheIntent.putExtra("com.mivorio.dev230101.app214458.extra.MERGE_AND_DELETE", true);
				cacheService.startService(getCacheIntent);
			}
			refreshCacheStatus();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The controller belongs to the lost binding, so it is dropped with it.
			cacheController = null;
			refreshCacheStatus();
		}
	};

	/**
	 * Each run flips the time view between visible and invisible; the flag flips only while the
	 * view exists.
	 */
	private BlinkRunner blinkRunner = new BlinkRunner(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time label to the service position and reposts itself once per second
	 * while the service reports playing. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				final int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(Audio20789.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
				return;
			}
			// Without a seek bar, it falls back to refreshSeekBar and doesn't repost.
			refreshSeekBar();
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		boolean needPendingTrackInfo = false;
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio20789_activity_title);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looks for an entry whose package-qualified name equals this class. For example, package
		// "a.b" and entry "Audio20789" match the class "a.b.Audio20789"; if the loop runs off the
		// end, i equals length and the index becomes -1.
		if (activityIndex == -1) {
			final String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
			final String thisClass = getClass().getName();
			final String packageName = getPackageName() + ".";
			int i;
			final int length = activityNames.length;
			for (i = 0; i < length; i++) {
				if (thisClass.equals(packageName + activityNames[i])) {
					break;
				}
			}
			activityIndex = i >= length ? -1 : i;
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Set when a dialog was showing or a fetch was pending; it chooses max age 0 for the
			// playlist load below.
			needPendingTrackInfo = showingTrackInfo;
			lastBadStatus = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				needPendingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A relaunch carries its own "AutoPlayTrack" extra, which is -1 when absent.
		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsAutoStart = false;

		// Three paths: no manager playlist and expandable, so ask the manager to load; no manager
		// playlist and not expandable, so build from resources now; otherwise reuse the playlist
		// the manager already holds.
		if (!Audio20789_PlaylistManager.hasPlaylist(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				// Keeps the refresh item in the menu. While a track-info dialog is being restored,
				// max age 0 is passed instead of a day.
				needRefreshAction = true;
				// 24 hours is the largest age of a stored playlist this request accepts.
				loadPlaylist(!showingTrackInfo && !needPendingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// The four arrays are read in parallel, one entry per track; the name and owner
				// class tie this playlist to this activity when isSamePlaylist compares it later.
				final Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio20789/playlist_0";
				builder.source = Playlist.Builder.Source.ARRAY_RESOURCES;
				final Resources resources = getResources();
				builder.setTracks(resources.getStringArray(R.array.Audio20789_track_files),
						resources.getStringArray(R.array.Audio20789_track_titles),
						resources.getStringArray(R.array.Audio20789_track_descriptions),
						resources.getStringArray(R.array.Audio20789_track_types));
				builder.ordering = Playlist.Ordering.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		} else {
			// On a fresh start expandability is recomputed; on recreation the restored Bundle
			// values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}

			// If the manager is mid-expansion, the refresh spinner is shown (or deferred until the
			// menu exists).
			if (Audio20789_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
			playlist = Audio20789_PlaylistManager.getCurrentPlaylist();
			refreshPlaylistView();
		}

		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		AdManager.loadBannerAd(this, findViewById(R.id.contentAdLayout));

		// Rotation baseline for the check in onPause.
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// Both dismiss paths clear the flag, so the dialog isn't restored
								// after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the fetch and removes dialog 3, so
						// the next showDialog(3) builds a fresh one.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream stats and description follow one pattern: a null or
				// empty value hides the heading, the divider line and the text; otherwise all
				// three are shown.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout; scrolling before the text
						// is measured would have no effect.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// Description is the last section, so returning here skips nothing.
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			// A pending item picks the fetch: stream stats for live streams, embedded tags for
			// assets and files.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// The stats task runs unless this URI is the last one that failed; in that
					// case the dialog opens at once with the empty status.
					if (shouldFetchStats(item.uri)) {
						pendingItem = item;
						final ShoutcastStatsTask statsTask = new ShoutcastStatsTask(new ShoutcastStatsTask.Listener() {
							@Override
							public void onStatsLoaded(ShoutcastStatus status) {
								// A null result records the URI, so the next request for it skips
								// the network fetch.
								if (status == null) {
									lastBadStatus = item.uri;
								}
								showStreamTrackInfo(item, status);
							}
						});
						pendingTask = statsTask;
						statsTask.execute(item.uri);
						return;
					}
					showStreamTrackInfo(item, ShoutcastStatus.empty());
					return;
				}

				pendingItem = item;
				// Shared by the asset and file tasks: it clears the pending state and posts the
				// swap from dialog 3 to dialog 2.
				final TrackTagListener tagListener = new TrackTagListener() {
					@Override
					public void onTagsLoaded(final AudioItem tags) {
						pendingTask = null;
						pendingItem = null;
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								// The tag title is used only when non-empty; otherwise the
								// playlist title stays.
								trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0 ? tags.title : item.title;
								trackInfoAlbum = tags != null ? tags.album : "";
								trackInfoArtist = tags != null ? tags.artist : "";
								trackInfoYear = tags != null ? tags.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				};
				// Asset paths are relative to the playlist folder: folder "sounds" and uri "a.mp3"
				// give "sounds/a.mp3", while a null or empty folder leaves "a.mp3".
				if (item.isAsset()) {
					final AssetTagTask assetTask = new AssetTagTask(tagListener);
					pendingTask = assetTask;
					try {
						final String uri = item.uri;
						final String folder = playlist.folder;
						final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						// When the asset can't be opened, the dialog still appears, with the
						// playlist title and description only.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								trackInfoTitle = item.title;
								trackInfoAlbum = "";
								trackInfoArtist = "";
								trackInfoYear = "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
						return;
					}
				}
				// Non-asset items are read by URI in a file tag task.
				final FileTagTask fileTask = new FileTagTask(tagListener);
				pendingTask = fileTask;
				fileTask.execute(item.uri);
				return;
			}
			// Nothing to fetch, so the progress dialog is removed after this call returns.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// When visible, share is promoted to an always-shown action with its own icon.
		if (shareVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Honors a refresh spinner requested before this menu existed.
			if (progressWhenActionReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Yields "soundboard_event".
	 */
	private static String getAnalyticsEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	public final void onTrackSelected(final int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);

		// These return values are discarded.
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist == null) {
			return;
		}

		// Out-of-range indexes get no menu at all.
		if (!playlist.isValidIndex(index)) {
			return;
		}

		final AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone is offered only on devices that report a phone radio.
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundAllowed) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundAllowed) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					// Groups 1 to 3 first need system-settings write access: without it the
					// settings screen comes first, and onActivityResult continues to the storage
					// permission.
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(1, id);
					} else {
						requestRingtonePermission(1, id);
					}
				}
				break;

			case 2:
				if (notificationSoundAllowed) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(2, id);
					} else {
						requestRingtonePermission(2, id);
					}
				}
				break;

			case 3:
				if (alarmSoundAllowed) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(3, id);
					} else {
						requestRingtonePermission(3, id);
					}
				}
				break;

			case 4:
				if (shareAllowed) {
					// The share text comes from buildNowPlayingText, which wraps it in the
					// listening_to string; the activity title is the fallback when the result is
					// empty.
					Intent shareIntent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String message = buildNowPlayingText(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 6:

				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						// Showing dialog 3 makes onPrepareDialog start the fetch for this item.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Group 11 downloads and then plays. It builds a PendingIntent that asks
						// AudioService to play this index in this playlist, carrying a nested
						// PendingIntent that reloads the playlist JSON; two separate
						// NotificationIds.next() request codes keep the two PendingIntents from
						// matching each other.
						final int requestCode = NotificationIds.next();
						final String audioItemTitle = audioItem.title;
						final Intent contentIntent = new Intent("com.mivorio.dev230101.app214458.audio.action.PLAY", null, this, AudioService.class);
						contentIntent.putExtra("com.mivorio.dev230101.app214458.extra.TRACK_INDEX", id);
						contentIntent.putExtra("com.mivorio.dev230101.app214458.extra.PLAYER_TYPE", 1);
						contentIntent.putExtra("com.mivorio.dev230101.app214458.extra.PLAYLIST_ID", playlist.id);
						contentIntent.putExtra("com.mivorio.dev230101.app214458.extra.PLAYLIST_MANAGER_PREFIX", Audio20789_PlaylistManager.getPrefix());
						if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
							contentIntent.putExtra("com.mivorio.dev230101.app214458.extra.TITLE", audioItemTitle);
						}

						final Intent playlistLoadIntent = Audio20789_PlaylistManager.createLoadIntent(this, "Audio20789_playlist.json");
						contentIntent.putExtra("com.mivorio.dev230101.app214458.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, NotificationIds.next(), playlistLoadIntent, 0));
						final PendingIntent contentAction = PendingIntent.getService(this, requestCode, contentIntent, 0);

						// The autoplay intent goes to the bound cache service if present;
						// otherwise a DOWNLOAD intent with AUTOPLAY true starts the service.
						if (contentAction != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, contentAction);
							} else {
								final Intent downloadIntent = new Intent("com.mivorio.dev230101.app214458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev230101.app214458.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev230101.app214458.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev230101.app214458.extra.AUTOPLAY_INTENT", contentAction);
								startService(downloadIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Group 12 queues a download without autoplay, only for cacheable items that aren't
			// live streams.
			case 12:
				if (playlist == null) {
					break;
				}

				final AudioItem audioItem = playlist.getItem(id);
				if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
					break;
				}

				if (audioCacheService != null) {
					audioCacheService.enqueueDownload(audioItem.uri);
				} else {
					final Intent downloadIntent = new Intent("com.mivorio.dev230101.app214458.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev230101.app214458.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.mivorio.dev230101.app214458.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;

			// Group 13 needs the bound cache service, because it reads the cache map to learn the
			// status.
			case 13:
				if (playlist == null || audioCacheService == null) {
					break;
				}

				final AudioItem cancelItem = playlist.getItem(id);
				if (cancelItem == null) {
					break;
				}

				final AudioCacheService cacheService = audioCacheService;
				final String downloadUri = cancelItem.uri;
				if (cacheService.cacheMap != null && downloadUri != null && downloadUri.length() > 0) {
					final CacheItem.Status downloadStatus = cacheService.cacheMap.getStatus(downloadUri);
					// Cancel is sent only for QUEUED or DOWNLOADING entries, along with a
					// timestamp and the current cache file name.
					if (downloadStatus == CacheItem.Status.QUEUED || downloadStatus == CacheItem.Status.DOWNLOADING) {
						final Intent cancelIntent = new Intent("com.mivorio.dev230101.app214458.FileDownloader.action.CANCEL", null,
								cacheService.getApplicationContext(), FileDownloader.class);
						cancelIntent.putExtra("com.mivorio.dev230101.app214458.extra.FROM_URI", downloadUri);
						cancelIntent.putExtra("com.mivorio.dev230101.app214458.extra.TIMESTAMP", System.currentTimeMillis());
						cancelIntent.putExtra("com.mivorio.dev230101.app214458.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
						cacheService.startService(cancelIntent);
					}
				}
				break;

			// Groups 14 and 15 both start the track.
			case 14:
			case 15:
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Groups 16 and 17 act only when this index is the service's current track in the same
			// playlist; continuous playback is switched off first.
			case 16:
				if (audioService != null && playlist != null) {
					final boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (isSelected) {
						audioService.playerType = 1;
						audioService.setContinuousPlayback(false);
						final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					final boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (isSelected) {
						audioService.playerType = 1;
						audioService.setContinuousPlayback(false);
						final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			// Group 18 rewinds. For the current track the player is reset and the stored progress
			// set to 0; for other tracks only the progress is reset, and that needs the cache
			// service.
			case 18:
				if (audioService != null && playlist != null) {
					final boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

					boolean listItemChanged = false;
					if (isSelected) {
						audioService.playerType = 1;
						audioService.setContinuousPlayback(false);
						audioService.resetPlayer();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(id), 0);
						}
						listItemChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(id), 0);
						listItemChanged = true;
					}

					if (listItemChanged) {
						// The list is redrawn so that its progress display updates.
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Group 19 deletes the cached copy, either directly or through a DELETE intent when
			// the cache service isn't bound.
			case 19:
				if (playlist == null) {
					break;
				}

				final AudioItem deleteItem = playlist.getItem(id);
				if (deleteItem == null) {
					break;
				}

				if (audioCacheService != null) {
					audioCacheService.deleteCache(deleteItem.uri);
				} else {
					final Intent removeIntent = new Intent("com.mivorio.dev230101.app214458.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					removeIntent.putExtra("com.mivorio.dev230101.app214458.extra.FROM_URI", deleteItem.uri);
					startService(removeIntent);
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group reports the item as consumed.
		return true;
	}

	/**
	 * Second step of the set-as-sound flow: it checks storage permission and, when granted, sets
	 * the sound right away; otherwise the result arrives in onRequestPermissionsResult with
	 * requestCode as the request code.
	 */
	private void requestRingtonePermission(int requestCode, int id) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = id;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the explanation dialog comes first; OK requests the
			// permission using the stored code, and Cancel or dismissal clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio20789.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);

										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
								}

							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						});
				return;
			}

			// No rationale needed, so the system prompt appears directly.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}


		// The request code maps to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
		switch (requestCode) {
			case 1:
				setAsSound(id, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(id, RingtoneManager.TYPE_ALARM);
				break;
		}

		// Done synchronously, so nothing is left pending.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;

	}

	/**
	 * First step when settings write access is missing: after the explanation dialog, OK opens the
	 * system screen for this package with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettingsPermission(int request, int id) {
		pendingPermissionRequest = request;
		pendingPermissionTrack = id;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev230101.app214458"));
								startActivityForResult(intent, 50);

								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}

					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Below API 23 the write-settings right is granted at install, and Settings.System.canWrite
	 * exists only from API 23.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}

		return Settings.System.canWrite(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the write-settings screen from requestWriteSettingsPermission. If access is now
		// granted and a request is pending, it continues to the storage step; otherwise the
		// pending pair is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String infoText,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(infoText)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// pendingPermissionTrack holds the track index saved when the request began. The pending
		// pair is cleared whatever the result.
		switch (requestCode) {
			case 1:
				// grantResults can be empty when the prompt is interrupted, so length is checked
				// before reading index 0.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Builds the share line. Title "Song", artist "A" and year "1999" give "Song (A, 1999)"; title
	 * alone gives "Song"; a shareable URI is appended after a space; with no title the URI is used
	 * by itself. A null item leaves an empty title.
	 */
	private String buildNowPlayingText(AudioItem item) {


		String trackTitle = "";
		if (item != null) {
			final String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				final String itemArtist = item.artist;
				final String itemAlbum = item.album;
				final String itemYear = item.year;
				final boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				final boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				final boolean hasYear = itemYear != null && itemYear.length() > 0;
				// Details in parentheses follow the order artist, album, year, joined by ", ".
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle = itemTitle + " (";
					if (hasArtist) {
						trackTitle += itemArtist;
						if (hasAlbum) {
							trackTitle += ", " + itemAlbum;
						}
						if (hasYear) {
							trackTitle += ", " + itemYear;
						}
					} else if (hasAlbum) {
						trackTitle += itemAlbum;
						if (hasYear) {
							trackTitle += ", " + itemYear;
						}
					} else if (hasYear) {
						trackTitle += itemYear;
					}
					trackTitle += ")";
				} else {
					trackTitle = itemTitle;
				}

				if (item.hasShareableUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
			} else {
				final String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0) {
					trackTitle = item.uri;
				}
			}
		}

		// The result is always the listening_to string, whatever is inside it.
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Fills the dialog fields for a live stream. A real status (non-null and not the empty()
	 * instance) adds the current song under the station title and builds five stat lines.
	 */
	private void fillStreamTrackInfo(AudioItem item, ShoutcastStatus status) {
		final String shoutcastText;
		// empty() is compared by reference, so only that instance counts as no data.
		if (status != null && status != ShoutcastStatus.empty()) {
			// Line breaks use the platform separator, so the dialog shows the blank line between
			// station and song.
			final String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = status.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + status.getSongTitle() : item.title;
			// Status lines: online when streamStatus is non-zero, then current and unique
			// listeners, peak, maximum and bitrate.
			shoutcastText = new StringBuilder()
					.append(getString(status.streamStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							status.currentListeners, status.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							status.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							status.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							status.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Tag sections don't apply to streams and are cleared, so the dialog hides them.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending fetch, then posts the swap from progress dialog 3 to info dialog 2 with
	 * the scroll reset to the top.
	 */
	private void showStreamTrackInfo(final AudioItem item, final ShoutcastStatus status) {
		pendingTask = null;
		pendingItem = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				fillStreamTrackInfo(item, status);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				shouldFetchStats(item.uri);
			}
		});
	}

	/**
	 * Holds a single URI: after A fails, A is skipped; after B then fails, lastBadStatus becomes B
	 * and A is fetched again. A null URI is never fetched.
	 */
	private boolean shouldFetchStats(String url) {
		return url != null && !url.equals(lastBadStatus);
	}

	// No-op in this activity; always returns false.
	private static boolean refreshSeekBar() {
		return false;
	}

	// No-op in this activity; always returns false.
	private static boolean refreshNowPlaying() {
		return false;
	}

	// No-op in this activity; always returns false.
	private static boolean refreshCacheStatus() {
		return false;
	}

	// No-op in this activity; always returns false.
	private static boolean refreshPlaylistInfo() {
		return false;
	}

	/**
	 * Requires the bound cache service and a non-empty name; it checks the file at the service's
	 * cache path.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * The view is looked up lazily and kept; onStop doesn't clear this one.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Hands p to the playback service while keeping the service's position. If the service holds a
	 * playlist that differs from the field but is the same playlist as p, the playing track is
	 * located in p and made current.
	 */
	private void syncServicePlaylist(Playlist p) {
		if (audioService == null || p == null) {
			return;
		}

		final Playlist currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null) {
			Playlist.overridesEquals();
			final Playlist own = playlist;
			final boolean playlistEquals;
			// Same instance counts as equal; otherwise ten fields are compared one by one.
			if (own != currentPlaylist) {
				if (own != null) {
					playlistEquals = ObjectUtil.equals(currentPlaylist.ordering, own.ordering)
							&& ObjectUtil.equals(currentPlaylist.id, own.id)
							&& ObjectUtil.equals(currentPlaylist.sourceUrl, own.sourceUrl)
							&& ObjectUtil.equals(currentPlaylist.folder, own.folder)
							&& ObjectUtil.equals(currentPlaylist.shuffleMode, own.shuffleMode)
							&& ObjectUtil.equals(currentPlaylist.description, own.description)
							&& ObjectUtil.equals(currentPlaylist.repeatMode, own.repeatMode)
							&& ObjectUtil.equals(currentPlaylist.version, own.version)
							&& ObjectUtil.equals(currentPlaylist.items, own.items)
							&& ObjectUtil.equals(currentPlaylist.title, own.title);
				} else {
					playlistEquals = false;
				}
			} else {
				playlistEquals = true;
			}

			if (!playlistEquals) {
				// A different playlist in the service means p isn't handed over at all.
				if (!currentPlaylist.isSamePlaylist(p)) {
					return;
				}
				// The service's current index is kept when the item there is still the playing
				// track; otherwise p is searched.
				int selectedIndex = currentPlaylist.getCurrentIndex();
				findUri:
				{
					if (selectedIndex == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							find:
							{
								if (p.items != null) {
									final int playlistSize = p.items.size();
									for (selectedIndex = 0; selectedIndex < playlistSize; selectedIndex++) {
										if (currentItem.equals(p.items.get(selectedIndex))) {
											break find;
										}
									}
								}
								selectedIndex = -1;
							}

							if (selectedIndex == -1) {
								final String targetUri = currentItem.uri;
								if (p.items != null && targetUri != null) {
									final int size = p.items.size();
									for (int j = 0; j < size; j++) {
										if (targetUri.equalsIgnoreCase(p.items.get(j).uri)) {
											selectedIndex = j;
											break findUri;
										}
									}
									selectedIndex = -1;
								} else {
									selectedIndex = -1;
								}
							}
						} else {
							selectedIndex = -1;
						}
					}
				}
				// An invalid index, including -1, leaves p's current index unchanged.
				if (p.isValidIndex(selectedIndex)) {
					p.setCurrentIndex(selectedIndex);
				}
			}
			// The service's shuffle order is copied, so next and previous follow the order the
			// service is already using.
			p.shuffleOrder = audioService.getShuffleOrder();
		}

		// Reached also when the service holds no playlist.
		audioService.setPlaylist(p);
		audioService.playerType = 1;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev230101.app214458.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev230101.app214458.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshCacheStatus();
		}
	}

	/**
	 * Applies playlist manager results: loaded and expanded playlists replace the field, a failed
	 * load triggers expansion from resources, and an expand error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev230101.app214458.Audio20789.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the field is replaced: the service is updated only if it has no
				// playlist or holds the previous one.
				boolean updatePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio20789_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The user's saved repeat and shuffle choices override the ones stored with
					// the loaded playlist.
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Writes the merged playlist back through the manager.
					savePlaylist();

					if (updatePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					refreshPlaylistInfo();
					refreshSeekBar();
					refreshCacheStatus();
				}
			} else if ("com.mivorio.dev230101.app214458.Audio20789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing stored, or it was too old, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev230101.app214458.Audio20789.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameAudioPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio20789_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (sameAudioPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					refreshCacheStatus();
				}

				// The spinner is collapsed even when the manager has no playlist.
				hideRefreshAction();
			} else if ("com.mivorio.dev230101.app214458.Audio20789.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev230101.app214458.Audio20789.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev230101.app214458.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Enum.valueOf throws IllegalArgumentException for a name the enum doesn't
					// have.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:

							hideRefreshAction();

							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist afterwards, then restores the
	 * scroll and starts any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			((PlaylistAdapter) adapter).setPlaylist(playlist);
		}

		// Scrolls to the position saved by saveScrollPosition, 0 if none was saved.
		restoreScrollPosition();

		// Auto-play needs both the playlist and the service; until the binding connects, the flags
		// stay set and onServiceConnected handles them.
		if (playlist != null && audioService != null) {
			boolean startPlaying;
			boolean sameAudioPlaylist;
			if (autoPlayTrack >= 0) {
				sameAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on another playlist;
				// paused on this playlist leaves it for the user to resume.
				startPlaying = audioService.isStopped() || (audioService.isPaused() && !sameAudioPlaylist);
				if (startPlaying) {
					playTrack(autoPlayTrack);
				}
				// Cleared even when playback didn't start, so a later refresh doesn't replay it.
				autoPlayTrack = -1;
			} else if (needsAutoStart) {
				sameAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				startPlaying = audioService.isStopped() || (audioService.isPaused() && !sameAudioPlaylist);
				if (startPlaying) {
					playTrack(0);
				}
			} else {
				return;
			}
			needsAutoStart = false;
		}
	}

	/**
	 * The stored preference comes first; the playlist, the service and OFF follow in turn only
	 * when it is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Starts from SEQUENTIAL; the playlist, service and SEQUENTIAL fallbacks apply only when that
	 * value is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Shares its preference file and key with setRepeatMode; OFF is the default.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev230101.app214458.SoundBoardActivity", MODE_PRIVATE);
		// valueOf throws if the stored string isn't a RepeatMode name.
		return preferences != null
				? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Reads the index from this activity's own preferences, 0 when absent.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

	}

	private void saveScrollPosition() {
		int listIndex = 0;
		final int scrollToPosition;

		if (layoutManager != null) {
			scrollToPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example an empty list, is stored as 0.
			listIndex = scrollToPosition == RecyclerView.NO_POSITION ? 0 : scrollToPosition;
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// commit writes synchronously, so the value is on disk before the activity
					// goes away.
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		}

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (audioService != null && audioService.isPlaying()) {
			final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				final int rotation = display.getRotation();
				if (displayRotation == rotation) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
		}

		saveScrollPosition();
		// Reset here so that only the current configuration change counts.
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onRestart();
			final PlaylistStatus status = Audio20789_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		playerPreference = PodcastPreferences.getPlaybackMode(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			// The bind intent targets SoundboardService with player type 1; BIND_AUTO_CREATE
			// creates the service if it isn't running.
			final Intent startIntent = new Intent("com.mivorio.dev230101.app214458.soundboard.action.START", null, this, SoundboardService.class);
			startIntent.putExtra("com.mivorio.dev230101.app214458.extra.PLAYER_TYPE", 1);

			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214458.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev230101.app214458.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev230101.app214458.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev230101.app214458.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev230101.app214458.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214458.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev230101.app214458.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app214458.Audio20789.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev230101.app214458.Audio20789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev230101.app214458.Audio20789.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev230101.app214458.Audio20789.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev230101.app214458.Audio20789.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio20789_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even if the connection hasn't completed yet; both flags are reset, so the next
		// onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}


		// These views are found again lazily by setTrackTitle and the seek bar code.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadStatus);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing; otherwise the last stored
		// value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager to load the JSON file, rejecting data older than maxAge; the answer arrives
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		final Intent intent = new Intent("com.mivorio.dev230101.app214458.Audio20789.PlaylistManager.action.LOAD", null, this, Audio20789_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev230101.app214458.PlaylistManager.extra.FILENAME", "Audio20789_playlist.json");
		intent.putExtra("com.mivorio.dev230101.app214458.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev230101.app214458.Audio20789.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio20789_PlaylistManager.class);

		// Seeds the manager with an empty playlist that carries name, ordering, modes and owner;
		// the tracks come from the resource ids passed below.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio20789/playlist_0";
		builder.ordering = Playlist.Ordering.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio20789_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev230101.app214458.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20789_track_files);
		intent.putExtra("com.mivorio.dev230101.app214458.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20789_track_titles);
		intent.putExtra("com.mivorio.dev230101.app214458.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20789_track_descriptions);
		intent.putExtra("com.mivorio.dev230101.app214458.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20789_track_types);

		intent.putExtra("com.mivorio.dev230101.app214458.PlaylistManager.extra.FILENAME", "Audio20789_playlist.json");
		// The request asks the manager to save the result to the same JSON file once expanded.
		intent.putExtra("com.mivorio.dev230101.app214458.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);


		// The spinner stays until PLAYLIST_EXPANDED or an ERROR broadcast.
		showRefreshAction();
	}

	/**
	 * If the menu isn't built yet, the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenActionReady = false;
		} else {
			progressWhenActionReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenActionReady = false;
	}

	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev230101.app214458.Audio20789.PlaylistManager.action.SAVE", null, this, Audio20789_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev230101.app214458.PlaylistManager.extra.FILENAME", "Audio20789_playlist.json");

		// The manager reads the playlist from this static slot when it handles SAVE, so it is set
		// before the service starts.
		Audio20789_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}


	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBannerAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Remembers the text for the Bundle and finds the view lazily.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Marks the index current, then starts the service's play action for it. This needs both an
	 * adapter item and a bound service; without the service, only the index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setContinuousPlayback(false);
			final Intent loadIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			loadIntent.putExtra("com.mivorio.dev230101.app214458.extra.TRACK_INDEX", index);
			startService(loadIntent);

			// Forces setTrackTitle to look the view up again.
			titleView = null;

			// If the binding dropped, the play intent is reused to bind again.
			if (!serviceBound) {
				serviceBindRequested = true;

				bindService(loadIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Checks run in order (storage mounted, playlist present, valid index, not a live stream,
	 * phone radio for ringtones), each with its own toast; then SetRingtoneService gets the item,
	 * folder and type.
	 */
	private void setAsSound(int index, int soundType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist.isValidIndex(index)) {
			audioItem = playlist.getItem(index);
		}
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The service reports back through the RINGTONE_SET and ERROR broadcasts registered in
		// onStart.
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev230101.app214458.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev230101.app214458.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev230101.app214458.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	/**
	 * Only full read-write mounting counts.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


	/**
	 * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE means no voice radio,
	 * as on Wi-Fi-only tablets.
	 */
	private boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getSoundTypeName(int type) {
		int nameId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;

			// Only the three RingtoneManager types used here have names.
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				final MenuItem modeMenuItem = repeatSubMenu.findItem(itemId);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();
		boolean handled = true;
		switch (id) {
			// Saves the scroll first, so the list can return to it after the expanded playlist
			// arrives.
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Shuffle entries are left to the base class.
			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on:
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				break;

			case R.id.share:
				String message = "";

				// The service's now-playing text is preferred unless it is the no_track
				// placeholder; a shareable URI is appended after a space.
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackName);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}

				// Falls back to the activity title when nothing else produced text.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
				}

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);


				break;

			default:
				handled = false;
				break;
		}

		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}

		final int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// A null playlist plays index 0.
				playIntent.putExtra("com.mivorio.dev230101.app214458.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev230101.app214458.extra.PLAYER_TYPE", 1);
				startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			} else {
				return;
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			} else {
				return;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			} else {
				return;
			}
		} else if (id == R.id.prev) {
			// When the service is on another playlist, only the local selection moves and nothing
			// plays.
			if (isPlayingPlaylist()) {
				final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.Trigger.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
		} else if (id == R.id.indicator_shuffle) {
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			final Playlist.ShuffleMode newShuffleMode;
			final String toastString;
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				toastString = getString(R.string.audio_shuffle_is_on);
			} else {
				newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				toastString = getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			Playlist.RepeatMode newRepeatMode;
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, with a toast for each step.
			switch (repeatMode) {
				case OFF:
					newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					String toastString = getString(R.string.repeating_current_song);
					setRepeatMode(newRepeatMode, toastString);
					break;

				case ONE_TRACK:
					newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					toastString = getString(R.string.repeating_all_songs);
					setRepeatMode(newRepeatMode, toastString);
					break;

				case ALL_TRACKS:
					newRepeatMode = Playlist.RepeatMode.OFF;
					toastString = getString(R.string.repeat_is_off);
					setRepeatMode(newRepeatMode, toastString);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * True whenever the service holds this playlist, whether playing, paused or stopped.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Applies the mode to the service and the playlist, then stores it where loadRepeatMode reads
	 * it, so the choice survives restarts and playlist reloads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Same file and key as loadRepeatMode; commit writes synchronously.
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev230101.app214458.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			// A single toast is reused so repeated taps replace the text.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Updates the UI from playback broadcasts, but only while the service holds this activity's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so this list doesn't react to them.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev230101.app214458.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev230101.app214458.extra.STATE");
				intent.getIntExtra("com.mivorio.dev230101.app214458.extra.PLAYER_TYPE", 0);

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev230101.app214458.broadcast.POSITION_CHANGED".equals(action)) {
				// Uses the position in the broadcast, defaulting to 0, rather than querying the
				// service.
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev230101.app214458.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
					return;
				}
				refreshSeekBar();
			} else if ("com.mivorio.dev230101.app214458.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				refreshNowPlaying();
			} else if ("com.mivorio.dev230101.app214458.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev230101.app214458.broadcast.ERROR".equals(action)) {
				// Service errors replace the track title, and setTrackTitle saves the text for
				// recreation.
				String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app214458.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio20789_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Same array that onCreate scans to compute activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the "material" argument.
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(final int color, final int textColor) {
		// -1 leaves the previous toolbar color.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles cache entries for each playlist track with the files on storage and the service's
	 * playback state, in the background; the adapter is redrawn only if something changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by the creator before execute; every member is read through it.
		 */
		Audio20789 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void... voids) {
			final Playlist p = activity.playlist;
			boolean changed = false;
			if (p != null && activity.audioCacheService != null) {
				final String state = Environment.getExternalStorageState();
				// Read-only storage still counts as ready, since existing cached files can be
				// played.
				final boolean extStorageReady = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

				// Queued downloads are resubmitted only while the network is up.
				final boolean networkAvailable = NetworkChecker.isNetworkAvailable();

				// With the service bound, play states are updated as well as cache flags.
				if (activity.audioService != null) {
					final boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, the empty item stands in as the
					// current track, and every PLAYING or STREAMING entry here becomes STOPPED.
					final AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						final String uri = item.uri;
						// URIs are normalized and compared without case, so differing spellings of
						// one address still match.
						final boolean sameUri = currentItem != null && item.uri != null && currentItem.uri != null
								&& AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
						if (activity.audioCacheService.hasItem(uri)) {
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// A cached flag whose file is gone or unreadable is cleared; a
							// DOWNLOADED entry without the flag gets it back if the file exists,
							// or drops to NONE.
							if (cacheItem.cached) {
								if (!(extStorageReady && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								if (extStorageReady && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
								}
								changed = true;
							}

							final CacheItem.Status status = cacheItem.status;
							// QUEUED entries are resubmitted; playing or streaming marks on a
							// track the service isn't playing become STOPPED.
							if (networkAvailable && status == CacheItem.Status.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.enqueueDownload(item.uri);
								}
							} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
									&& (!isPlaying || !sameUri)) {
								activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
								changed = true;
							}
						}

						// The service's current track gets STREAMING, PLAYING or PAUSED from the
						// service state.
						if (isPlaying && sameUri) {
							final CacheItem.Status newStatus;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newStatus = CacheItem.Status.STREAMING;
								} else {
									newStatus = CacheItem.Status.PLAYING;
								}
							} else {
								// A stopped service leaves this entry unchanged.
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newStatus = CacheItem.Status.PAUSED;
							}

							activity.audioCacheService.setStatus(uri, newStatus);
							changed = true;
						}
					}
				} else {
					// Without the service only the flag and file checks run; unaffected entries
					// continue without counting as a change.
					final int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						final String uri = item.uri;

						if (activity.audioCacheService.hasItem(uri)) {
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								if (extStorageReady && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(uri, false);
							} else {
								if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
									continue;
								}
								if (extStorageReady && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}

			// True if any entry was modified, which tells onPostExecute to redraw.
			return changed;
		}

		@Override
		protected final void onPostExecute(final Boolean changed) {
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
