/*
 * Runs one search term against every source that PlaybackOrder lists and shows the merged songs in
 * a selectable list, with a contextual action bar for playing, queueing or downloading the
 * selection. search() starts a fresh thread pool and one SearchTask per source. Each task fetches
 * a page off the main thread and posts its songs back through the handler. There they are appended
 * to the application's shared result list, and refreshViews() works out which of the loader, empty
 * view, list and footer to show. loadMore() re-submits each source's stored request for its next
 * page. onCreateView must run first, since it sets the app, activity and views that the other
 * methods read.
 */
package com.evrirex.musicplayernew.tinytunes.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrirex.musicplayernew.ApplicationClassApp;
import com.evrirex.musicplayernew.R;
import com.evrirex.musicplayernew.tinytunes.MainActivity;
import com.evrirex.musicplayernew.tinytunes.SearchActivity;
import com.evrirex.musicplayernew.tinytunes.data.DownloadManager;
import com.evrirex.musicplayernew.tinytunes.data.PlaybackOrder;
import com.evrirex.musicplayernew.tinytunes.model.Song;
import com.evrirex.musicplayernew.tinytunes.model.Source;
import com.evrirex.musicplayernew.tinytunes.AdRotator;
import com.evrirex.musicplayernew.tinytunes.provider2.SearchProvider;
import com.evrirex.musicplayernew.tinytunes.util.result.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchView extends Fragment {
	private static final String TAG = SearchView.class.getName();
	/**
	 * Used with find(): the lazy prefix first matches nothing and the group may also match
	 * nothing, so every non-empty string matches at index 0 and the group holds only its leading
	 * run of digits and dots.
	 */
	private static final Pattern NUMBER_PATTERN = Pattern.compile(".*?([0-9\\.]*)");
	
	private View loaderView;
	private View emptyView;
	private Button searchButton;
	private Button chartButton;
	
	/**
	 * Supplies the sources for search() and loadMore(), and takes the play position set by
	 * playSelected().
	 */
	private PlaybackOrder playbackOrder;
	
	private MenuItem searchMenuItem;
	
	private SearchActivity activity;
	private ApplicationClassApp app;
	private com.evrirex.musicplayernew.tinytunes.data.DownloadManager queue;
	
	private View resultsView;
	private ListView listView;

	private View headerView;

	private View footerView;

	private View loadingMoreView;

	private View loadMoreButton;

	/**
	 * Built with the no-argument constructor, so it posts to the Looper of the thread that created
	 * this fragment; SearchTask uses it to bring results back from the pool.
	 */
	private Handler handler = new Handler();

	/**
	 * Holds futures only for tasks started by search(), which the next search() cancels; tasks
	 * from loadMore() are not kept here.
	 */
	private Stack<Future> futures = new Stack<Future>();

	private SongAdapter resultsAdapter;

	private String searchTerm;

	/**
	 * Replaced by each search() and shut down by the next one or by onDestroy(); once it is shut
	 * down, loadMore() submits nothing.
	 */
	private ExecutorService executor;

	/**
	 * Latest request per source, written by each SearchTask constructor and kept after its task
	 * finishes, so loadMore() and the load-more button can read its page counts.
	 */
	private Map<Source,SearchRequest> pendingRequests = new HashMap<Source,SearchRequest>();
	private List<Song> selectedSongs = new ArrayList<Song>();

	/**
	 * Finishing this bar, by the user or by updateActionMode() on an empty selection, clears the
	 * selection and the mode stored on the application.
	 */
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback(){
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing here is what empties the selection when the bar closes, so the rows are
			// refreshed to untick their checkboxes.
			selectedSongs.clear();
			refreshViews();
			app.setActionMode(null);
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.search_contexttiny, menu);
			return true;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = true;
		    switch (item.getItemId()) {
		        case R.id.song_menu_play:
		        	AdRotator.rotateAds(getActivity());
		        	playSelected();
		            break;
		        case R.id.song_add_queue:
		        	AdRotator.rotateAds(getActivity());
					queue.addSongs(DownloadManager.DEFAULT_QUEUE,selectedSongs);
					// The count is read before the selection is cleared below, so it reports how
					// many songs were added.
					Toast.makeText(activity, activity.getResources().getString(R.string.added_to_queue,selectedSongs.size()), Toast.LENGTH_SHORT).show();
					
					selectedSongs.clear();
					// The selection is now empty, so this finishes the bar, which runs
					// onDestroyActionMode.
					updateActionMode();
		        	break;
		        case R.id.song_download:
		        	AdRotator.rotateAds(getActivity());
		        	downloadSelected();
		        	break;
		        default:
		            result = false;
		            break;
		    }
			return result;
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.search_maintiny,menu);
		searchMenuItem = menu.findItem(R.id.search_menu_item);
		// The item's action view is the support SearchView; searchMenuItem is kept so the buttons
		// and the submit handler can expand and collapse it.
		android.support.v7.widget.SearchView searchView = (android.support.v7.widget.SearchView)MenuItemCompat.getActionView(searchMenuItem);
	    setupSearchView(searchView);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.search_results_viewtiny,container,false);
		
		// activity and app are assigned before bindListeners, setupAdapter and refreshViews, which
		// all read them.
		activity = (SearchActivity)getActivity();
		app = (ApplicationClassApp)activity.getApplicationContext();
		
		queue = app.getDownloadManager();
		
		playbackOrder = new PlaybackOrder(app);
		
		loaderView = view.findViewById(R.id.loader);
		emptyView = view.findViewById(R.id.empty);
		searchButton = (Button)view.findViewById(R.id.empty_search_button);
		chartButton = (Button)view.findViewById(R.id.empty_chart_button);
		resultsView = view.findViewById(R.id.results_view);
		listView = (ListView)view.findViewById(R.id.search_list);
		
		footerView = inflater.inflate(R.layout.search_footertiny, null, false);
		loadingMoreView = footerView.findViewById(R.id.loading_more);
		loadMoreButton = footerView.findViewById(R.id.load_more);
		// Added before setupAdapter sets the adapter, since older ListView versions reject
		// addFooterView after setAdapter; the footer's position equals the result count.
		listView.addFooterView(footerView);

		headerView = inflater.inflate(R.layout.search_headertiny, null, false);
		
		bindListeners();
		setupAdapter();
		refreshViews();
		
		// Without this, onCreateOptionsMenu is not called and searchMenuItem stays null.
		setHasOptionsMenu(true);
		
        return view;
	}

	/**
	 * Rows are bound from app.getSearchResults(), the same list setupAdapter hands to the adapter, so
	 * the two must stay the same instance.
	 */
	class SongAdapter extends ArrayAdapter<Song>{
		private Context context;

		public SongAdapter(Context context,int textViewResourceId,List<Song> songs){
			super(context,textViewResourceId,songs);
			this.context = context;
		}

		/**
		 * Reads the song by position from the shared results, not from getItem(). On any exception
		 * it logs and returns the row unbound, so a recycled row can still show its old song.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if(view == null){
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.search_rowtiny, null);
			}
			try{
				final Song song = app.getSearchResults().get(position);
					
				TextView songView = (TextView)view.findViewById(R.id.song);	
				TextView artistView = (TextView)view.findViewById(R.id.artist);
				TextView albumView = (TextView)view.findViewById(R.id.album);
				TextView durationView = (TextView)view.findViewById(R.id.song_duration);
				TextView qualityView = (TextView)view.findViewById(R.id.quality);
				CheckBox songCheckbox = (CheckBox)view.findViewById(R.id.song_checkbox);
				
				// Falls back to the name when a song has no title.
				songView.setText(song.getTitle() != null ? song.getTitle() : song.getName());
				artistView.setText(song.getArtist());
				albumView.setText(song.getAlbum());
				durationView.setText(song.getDuration());
				// Bitrate "320 kbps" and size "8 MB" give "320 kbps - 8 MB"; the separator is
				// added only when both are present, and the arrow and source type ordinal follow.
				String quality = song.getBitrate() != null ? song.getBitrate() : "";
				if(song.getSize() != null){
					if(quality.length() > 0){
						quality += " - ";
					}
					quality += song.getSize();
				}
				quality += "  \u2192 " + song.getSourceType().ordinal();
				qualityView.setText(quality);
				
				// The source suffix is always appended, so this text is never empty.
				qualityView.setVisibility(quality.length() > 0 ? View.VISIBLE : View.GONE);
				durationView.setVisibility(song.getDuration() != null ? View.VISIBLE : View.GONE);
				artistView.setVisibility(song.getArtist() != null ? View.VISIBLE : View.GONE);
				albumView.setVisibility(song.getAlbum() != null ? View.VISIBLE : View.GONE);
				
				// A recycled row is re-ticked from selectedSongs and gets a new listener bound to
				// this row's song.
				songCheckbox.setChecked(selectedSongs.contains(song));
				songCheckbox.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						if(selectedSongs.contains(song)){
							selectedSongs.remove(song);
						}else{
							selectedSongs.add(song);
						}
						// Unlike the long-press path, a checkbox tap refreshes every row after
						// updating the bar.
						updateActionMode();
						refreshViews();
					}
				});
			}catch(Exception e){
				Log.e(TAG,"Failed getting view",e);
			}
			
			return view;
		}
	}
	
	/**
	 * One object per source is reused for every page: loadMore() increments currentPage and each
	 * result overwrites totalPages.
	 */
	class SearchRequest{
		public SearchProvider source;
		public String term;
		public int totalPages;
		public int currentPage;
		
		/**
		 * search() passes 1 as totalPages, so no further page is offered until a result reports
		 * "total".
		 */
		public SearchRequest(SearchProvider source,String term,int totalPages,int currentPage){
			this.source = source;
			this.term = term;
			this.totalPages = totalPages;
			this.currentPage = currentPage;
		}
	}
	
	/**
	 * Fetches one page for one request. The constructor registers the request in pendingRequests
	 * at once, while the caller adds the task to pendingTasks.
	 */
	class SearchTask implements Runnable {

		private SearchRequest request;

		public SearchTask(SearchRequest request){
			this.request = request;
			pendingRequests.put(request.source.getSourceType(), request);
		}
		
		@Override
		public void run() {
			// The provider's search runs on a pool thread; onResult hands the result to the
			// handler so that views are touched only there.
			onResult(this.request.source.search(this.request.term, this.request.currentPage));
		}

		private void onResult(final SearchResult result){
			handler.post(new Runnable(){
				@Override
				public void run() {
					// The task is removed on this thread, before the refresh, so the refresh no
					// longer counts it as pending and can hide the loading footer. A task that a
					// newer search dropped from pendingTasks adds nothing to its results.
					if(!pendingTasks.remove(SearchTask.this)){
						return;
					}
					// A failed result adds no songs and leaves totalPages unchanged, but the
					// refresh below still runs so the footer spinner can clear.
					if(result.isSuccess()){
						@SuppressWarnings("unchecked")
						Map<String,Object> resultData = (Map<String,Object>)result.getData();
						// The data must be a map whose "songs" entry is a List of Song; songs from
						// every source are appended in the order their results arrive.
						app.getSearchResults().addAll((List<Song>)resultData.get("songs"));
						// A missing "total" ends paging for this source: with currentPage 1 and
						// totalPages 1 no load-more button shows, while a total of 3 keeps the
						// button until page 3 has loaded.
						request.totalPages = resultData.containsKey("total") ? (Integer)resultData.get("total") : 1;
						Log.d(TAG,request + " results total pages: " + request.totalPages);
					}
					refreshViews();
				}
			});
		}
	}

	/**
	 * Tasks whose result has not been handled yet; search() clears it, and refreshViews and
	 * hasNoResults read its size.
	 */
	private List<SearchTask> pendingTasks = new ArrayList<SearchTask>();

	private void setupSearchView(android.support.v7.widget.SearchView searchView){
		searchView.setSubmitButtonEnabled(true);
	    searchView.setQueryHint(getResources().getString(R.string.menu_search_hint));
	    searchView.setOnSearchClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Pre-fills the box with the last searched term, which search() stores.
				searchView.setQuery(app.getSearchTerm(),false);
				// The text field is looked up inside the clicked view and skipped when it is
				// absent.
				EditText searchText = (EditText)view.findViewById(R.id.search_src_text);
				if(searchText != null){
					searchText.selectAll();
				}
			}
	    });
	    searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener(){
			@Override
			public boolean onQueryTextSubmit(String term) {
				// Submitting does not search in this fragment; it starts SearchActivity with the
				// term in the "searchTerm" extra and collapses the box.
				Intent searchIntent = new Intent(activity,SearchActivity.class);
				searchIntent.putExtra("searchTerm", term);
				startActivity(searchIntent);
				MenuItemCompat.collapseActionView(searchMenuItem);
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String term) {
				// Returning false leaves typing to the widget's default handling.
				return false;
			}
	    });
	}

	private void bindListeners(){
		searchButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				AdRotator.rotateAds(getActivity());
				// Relies on onCreateOptionsMenu having stored searchMenuItem.
				MenuItemCompat.expandActionView(searchMenuItem);
			}
		});
		chartButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				AdRotator.rotateAds(getActivity());

				Intent chartIntent = new Intent(activity,MainActivity.class);
				// MainActivity receives the string resource id as the "tab" extra, not the string
				// itself.
				chartIntent.putExtra("tab", R.string.search_tab);
				startActivity(chartIntent);
			}
		});
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				AdRotator.rotateAds(getActivity());
				// Positions at or past the result count are the footer: with 3 results the footer
				// is position 3 and is ignored.
				if(position > -1 && position < app.getSearchResults().size()){
					try{
						Song song = app.getSearchResults().get(position);
						if(selectedSongs.contains(song)){
							selectedSongs.remove(song);
						}else{
							selectedSongs.add(song);
						}
						refreshViews();
						updateActionMode();
					}catch(Exception e){
						Log.e(TAG,"Failed selecting row",e);
					}
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
				AdRotator.rotateAds(getActivity());
				if(position > -1 && position < app.getSearchResults().size()){
					try{
						Song song = app.getSearchResults().get(position);
						// The checkbox is set directly on the pressed row instead of refreshing
						// every row.
						CheckBox songCheckbox = (CheckBox)view.findViewById(R.id.song_checkbox);
						if(selectedSongs.contains(song)){
							songCheckbox.setChecked(false);
							selectedSongs.remove(song);
						}else{
							songCheckbox.setChecked(true);
							selectedSongs.add(song);
						}
						updateActionMode();
					}catch(Exception e){
						Log.e(TAG,"Failed long click on row",e);
					}
				}
				// Returning true consumes the long press, so onItemClick does not toggle the song
				// back.
				return true;
			}
		});
		loadMoreButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				AdRotator.rotateAds(getActivity());
				loadMore();
			}
		});
		headerView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				MenuItemCompat.expandActionView(searchMenuItem);
			}
		});
	}

	private void setupAdapter(){
		// The adapter wraps the application's result list itself, so songs appended to it appear
		// after notifyDataSetChanged in refreshViews.
		resultsAdapter = new SongAdapter(activity,R.layout.search_rowtiny,app.getSearchResults());
		listView.setAdapter(resultsAdapter);
	}
	
	private void playSelected(){
		// The selection is still non-empty here, so this only retitles the bar.
		updateActionMode();
		
		// The size is read before the selection is queued, so it is the position of the first
		// queued song.
		int queueSize = app.getQueueSize();
		
		queue.addSongs(DownloadManager.DEFAULT_QUEUE,selectedSongs);
		
		playbackOrder.setPosition(queueSize);
		// The selection is not cleared, so the bar stays open after playback starts.
		queue.startPlayback();
		activity.onPlaybackStarted();
		
		Intent queueIntent = new Intent(activity,MainActivity.class);
		queueIntent.putExtra("tab", R.string.queue_tab);
		startActivity(queueIntent);
	}
	
	private void downloadSelected(){
		// Queues the selection for download without clearing it, so the bar stays open.
		queue.addSongs(DownloadManager.DOWNLOAD_QUEUE,selectedSongs);
		activity.onDownloadsQueued();
	}
	
	private boolean hasNoResults(){
		// Counts as empty only when no songs have arrived and no task is pending, so a running
		// search never shows the empty view.
		return app.getSearchResults().size() < 1 && pendingTasks.size() < 1;
	}
	
	/**
	 * Advances every source whose last result reported more pages, reusing its stored request. The
	 * footer button that calls this shows only when no task is pending.
	 */
	public void loadMore(){
		for(Source searchSource : this.playbackOrder.getSearchSources()){
			// Expects a request stored under each listed source by an earlier search().
			SearchRequest oldRequest = pendingRequests.get(searchSource);
			
			if(oldRequest.currentPage < oldRequest.totalPages){
				// Checked before currentPage is incremented, so a shut-down pool leaves the page
				// count as it was.
				if(executor != null && !executor.isShutdown()){
					oldRequest.currentPage++;
					SearchTask task = new SearchTask(oldRequest);
					pendingTasks.add(task);
					// This future is not pushed onto futures, so the next search() stops the task
					// only through shutdownNow().
					executor.submit(task);
					refreshViews();
				}
			}
		}
	}
	
	/**
	 * Sorts the shared results in place; sortOrder takes the SORT_ values. Any other value makes
	 * every pair equal, so the stable sort keeps the current order.
	 */
	public void sortResults(final int sortOrder){
		Collections.sort(app.getSearchResults(),new Comparator<Song>(){
			@Override
			public int compare(Song a, Song b) {
				int result = 0;
				switch(sortOrder){
					case 0:
						result = compareNames(a.getName(), b.getName());
						break;
					case 1:
						// Negated so the higher number comes first: "320 kbps" sorts before "128
						// kbps".
						result = compareNumbers(a.getBitrate(), b.getBitrate()) * -1;
						break;
					case 2:
						result = compareNumbers(a.getSize(), b.getSize()) * -1;
						break;
				}
				return result;
			}
		});
		refreshViews();
	}
	
	/**
	 * Compares the leading numbers, using 0 for a null, empty or unparsable string: "8.5 MB" gives
	 * 8.5, while "about 5 MB" and "1.2.3" make valueOf throw and stay 0.
	 */
	private int compareNumbers(String aValue, String bValue){
		Float a = Float.valueOf(0);
		Float b = Float.valueOf(0);
		
        Matcher matcher;
		try{
	        if(aValue != null && aValue.length() > 0){
		        matcher = NUMBER_PATTERN.matcher(aValue);
		        a = Float.valueOf(matcher.find() ? matcher.group(1) : "0");
	        }
		}catch(Exception e){}
		try{
	        if(bValue != null && bValue.length() > 0){
		        matcher = NUMBER_PATTERN.matcher(bValue);
		        b = Float.valueOf(matcher.find() ? matcher.group(1) : "0");
	        }
		}catch(Exception e){}

        return a.compareTo(b);
	}
	
	/**
	 * Case-insensitive ascending order with nulls after every name; Locale.US keeps the lowering
	 * independent of the device locale.
	 */
	private int compareNames(String a, String b){
		int result = -1;
		if(a == null && b == null){
			result = 0;
		}else if(a == null){
			result = 1;
		}else if(b == null){
			result = -1;
		}else{
			result = a.toLowerCase(Locale.US).compareTo(b.toLowerCase(Locale.US));
		}
		return result;
	}
	
	public static final Integer SORT_BITRATE = 1;
	public static final Integer SORT_SIZE = 2;
	public static final Integer SORT_NAME = 0;

	@Override
	public void onDestroy(){
		super.onDestroy();
		// The last search's pool goes with the screen.
		if(executor != null){
			executor.shutdownNow();
		}
	}

	/**
	 * Stores the term on the application even when no source is set, then stops the previous pool
	 * and tasks before clearing the shared results and submitting one request per source.
	 */
	public void search(String term){
		Log.d(TAG,"Start search for term: " + term);
		
		app.setSearchTerm(term);
		
		if(executor != null && !executor.isShutdown()){
			executor.shutdownNow();
		}
		
		// Cancels each future from the previous search(), interrupting its task if it is running.
		while(!futures.empty()){
			futures.pop().cancel(true);
		}
		
		// A new pool of 10 threads for each search, so up to 10 sources fetch at once.
		executor = Executors.newFixedThreadPool(10);

		if(playbackOrder.getSearchSources().size() > 0){
			this.searchTerm = term;
			app.getSearchResults().clear();
			// Clearing this is what makes onResult drop results posted by the old search's tasks.
			pendingTasks.clear();
			setupAdapter();
			showLoader();
			for(Source source : playbackOrder.getSearchSources()){
				try{
					SearchTask task = new SearchTask(new SearchRequest(source.provider,term,1,1));
					pendingTasks.add(task);
					futures.push(executor.submit(task));
				}catch(Exception e){
					Log.e(TAG,"Failed adding search source: " + source.name,e);
				}
			}
		}else{
			// With no sources, the previous results and views stay as they were.
			Toast.makeText(activity, getResources().getString(R.string.no_search_sources), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Works out visibility from pendingTasks, the shared results and pendingRequests; the null
	 * checks let it run before onCreateView has set the views.
	 */
	public void refreshViews(){
		synchronized(this){
			synchronized(this){
				boolean isEmpty = hasNoResults();
				if(resultsAdapter != null){
					resultsAdapter.notifyDataSetChanged();
				}
				if(loaderView != null){
					// The loader shown by showLoader() is always hidden here, so the first result
					// after a search replaces it.
					loaderView.setVisibility(View.GONE);
				}
				if(emptyView != null){
					emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
				}
				if(listView != null){
					// While any task is pending, the list stays visible even with no rows, so the
					// footer spinner shows instead of the empty view.
					listView.setVisibility(!isEmpty ? View.VISIBLE : View.GONE);
				}
				if(footerView != null){
					loadingMoreView.setVisibility(View.GONE);
					loadMoreButton.setVisibility(View.GONE);
					// A pending task shows the spinner. Otherwise the load-more button shows if
					// any source still has pages, as with currentPage 1 of totalPages 3.
					if(pendingTasks.size() > 0){
						loadingMoreView.setVisibility(View.VISIBLE);
					}else{
						Set<Source> finishedSearches = pendingRequests.keySet();
						Iterator<Source> searches = finishedSearches.iterator();
						while(searches.hasNext()){
							Source search = searches.next();
							SearchRequest request = pendingRequests.get(search);
							if(request.currentPage < request.totalPages){
								loadMoreButton.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			}	
		}
	}

	/**
	 * Shows only the loader until the next refreshViews(). Unlike refreshViews, it assumes the
	 * views are already set.
	 */
	public void showLoader() {
		loaderView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
	}

	/**
	 * The action mode is held on the application, so one already stored there is only retitled. An
	 * empty selection finishes it, and onDestroyActionMode clears the stored reference.
	 */
	public void updateActionMode(){
		if(selectedSongs.size() > 0){
			if(app.getActionMode() == null){
				app.setActionMode(activity.startSupportActionMode(actionModeCallback));
			}
			app.getActionMode().setTitle(activity.getResources().getString(R.string.selected,selectedSongs.size()));
		}else if(app.getActionMode() != null){
			app.getActionMode().finish();
		}
	}
	
	public void selectAllResults(){
		// Replaces the selection with every current result, then refreshes the rows and opens or
		// retitles the bar.
		selectedSongs.clear();
		selectedSongs.addAll(app.getSearchResults());
		refreshViews();
		updateActionMode();
	}
}
