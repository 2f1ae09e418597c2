/*
 * Starts MusicPlaybackService and binds to it from the application context, then becomes its
 * listener once the binder arrives. Each state change reported by the service, and each resume,
 * reloads the list from the download manager and redraws the controls. While resumed, a handler
 * also repeats updateProgress once a second. Until the binding arrives, service is null: list taps
 * and the play, next and previous buttons do nothing, while shuffle and repeat still work because
 * they only touch PlaybackOrder.
 */
package com.evrirex.musicplayernew.tinytunes.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrirex.musicplayernew.ApplicationClassApp;
import com.evrirex.musicplayernew.R;
import com.evrirex.musicplayernew.tinytunes.data.DownloadManager;
import com.evrirex.musicplayernew.tinytunes.data.PlaybackOrder;
import com.evrirex.musicplayernew.tinytunes.data.PlaybackState;
import com.evrirex.musicplayernew.tinytunes.model.Song;
import com.evrirex.musicplayernew.tinytunes.service.MusicPlaybackService;
import com.evrirex.musicplayernew.tinytunes.time.DurationFormatter;

/**
 * The queue tab: lists the play queue (the current song in bold) and drives MusicPlaybackService
 * through its binder; shuffle and repeat are saved in PlaybackOrder.
 */
public class QueueFragment extends Fragment implements MusicPlaybackService.PlaybackListener {
	private ApplicationClassApp app;
	private DownloadManager queue;
	private PlaybackOrder playbackOrder;
	private MusicPlaybackService service;
	private ArrayAdapter<Song> adapter;
	private TextView positionView;
	private TextView durationView;
	private ProgressBar progressBar;
	private ImageButton playButton;
	private ImageButton shuffleButton;
	private ImageButton repeatButton;
	/**
	 * Bound to the looper of the thread that creates the fragment, so progressUpdater runs on that
	 * thread.
	 */
	private final Handler handler = new Handler();

	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			// Reposts itself, so ticks continue about once a second until onPause removes the
			// callback.
			handler.postDelayed(this, 1000);
		}
	};

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((MusicPlaybackService.LocalBinder) binder).getService();
			// Pushes the current state through onStateChanged right away, so the screen matches
			// the service without waiting for its next change.
			service.setListener(QueueFragment.this);
			onStateChanged(service.getState());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called only when the service's process goes away unexpectedly, not on unbindService.
			service = null;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.queue_viewtiny, container, false);
		app = (ApplicationClassApp) getActivity().getApplication();
		queue = app.getDownloadManager();
		playbackOrder = new PlaybackOrder(app);
		positionView = (TextView) view.findViewById(R.id.position_time);
		durationView = (TextView) view.findViewById(R.id.duration_time);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		playButton = (ImageButton) view.findViewById(R.id.play_button);
		shuffleButton = (ImageButton) view.findViewById(R.id.shuffle_button);
		repeatButton = (ImageButton) view.findViewById(R.id.repeat_button);

		adapter = new ArrayAdapter<Song>(getActivity(), R.layout.library_type_rowtiny) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.library_type_rowtiny, parent, false);
				Song song = getItem(position);
				TextView title = (TextView) row.findViewById(R.id.title);
				title.setText(song.getTitle());
				// The saved index is checked for each row as it is drawn; refresh's clear and
				// addAll redraw the list, so the bold row moves with it.
				title.setTypeface(null, position == playbackOrder.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
				((TextView) row.findViewById(R.id.count)).setText(song.getArtist());
				return row;
			}
		};
		ListView listView = (ListView) view.findViewById(R.id.queue_list);
		listView.setEmptyView(view.findViewById(R.id.queue_empty));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				if (service != null) {
					service.play(adapter.getItem(position).getId());
				}
			}
		});

		View.OnClickListener controls = new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				switch (button.getId()) {
					case R.id.shuffle_button:
						playbackOrder.setShuffle(!playbackOrder.isShuffle());
						break;
					case R.id.repeat_button:
						// Cycles 0 → 1 → 2 → 0: off, whole queue, current song.
						playbackOrder.setRepeatMode((playbackOrder.getRepeatMode() + 1) % 3);
						break;
					default:
						if (service == null) {
							break;
						} else if (button.getId() == R.id.next_button) {
							service.next();
						} else if (button.getId() == R.id.previous_button) {
							service.previous();
						} else if (service.getState() == PlaybackState.PLAYING) {
							service.pause();
						} else if (service.getState() == PlaybackState.PAUSED) {
							service.resume();
						} else {
							service.play(null);
						}
				}
				// Runs after every button, so the shuffle and repeat looks change at once rather
				// than on the next state change.
				updateButtons();
			}
		};
		for (int id : new int[]{R.id.play_button, R.id.next_button, R.id.previous_button, R.id.shuffle_button, R.id.repeat_button}) {
			view.findViewById(id).setOnClickListener(controls);
		}

		Context context = app.getApplicationContext();
		Intent intent = new Intent(context, MusicPlaybackService.class);
		// A started service keeps running after unbindService, so playback outlives this view.
		context.startService(intent);
		// Bound with the application context, so the binding is not tied to the activity;
		// onDestroyView unbinds with the same context.
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		return view;
	}

	/** Reloads the queue from the database and the controls from the service. */
	private void refresh() {
		// Syncs first so getQueue returns rows added elsewhere, for example by LibrarySongView.
		queue.sync();
		adapter.clear();
		adapter.addAll(queue.getQueue());
		updateButtons();
		updateProgress();
	}

	private void updateButtons() {
		playButton.setImageResource(service != null && service.getState() == PlaybackState.PLAYING ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
		shuffleButton.setAlpha(playbackOrder.isShuffle() ? 1f : 0.4f);
		int repeatMode = playbackOrder.getRepeatMode();
		repeatButton.setImageResource(repeatMode == 2 ? R.drawable.ic_repeat_one_black_24dpoo : R.drawable.ic_repeat_black_24dpoo);
		repeatButton.setAlpha(repeatMode == 0 ? 0.4f : 1f);
	}

	private void updateProgress() {
		int position = service != null ? service.getPosition() : 0;
		int duration = service != null ? service.getDuration() : 0;
		positionView.setText(DurationFormatter.formatDuration(position));
		durationView.setText(DurationFormatter.formatDuration(duration));
		// The long multiply keeps 100 × position from overflowing int; 30000 of 120000 gives 25,
		// and a duration of 0 gives 0 instead of dividing by zero.
		progressBar.setProgress(duration > 0 ? (int) (100L * position / duration) : 0);
	}

	@Override
	public void onStateChanged(PlaybackState state) {
		// Skips the refresh while no adapter exists yet.
		if (adapter != null) {
			refresh();
		}
	}

	@Override
	public void onBufferUpdate(int percent) {
		progressBar.setSecondaryProgress(percent);
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
		handler.post(progressUpdater);
	}

	@Override
	public void onPause() {
		// Stops the ticks while the fragment is not resumed.
		handler.removeCallbacks(progressUpdater);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		if (service != null) {
			// Detached before unbinding so the service stops calling back into views that are
			// being destroyed.
			service.setListener(null);
		}
		app.getApplicationContext().unbindService(connection);
		super.onDestroyView();
	}
}
