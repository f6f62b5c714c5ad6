/*
 * IntentService that loads, expands and saves a shared current playlist on its worker thread, one
 * queued intent at a time, and reports each result by local broadcast. Progress is kept as a
 * PlaylistStatus both in a field and in private SharedPreferences under the key STATUS, so the
 * static checks can read it from any ContextWrapper. EXPAND and SAVE work on the playlist left in
 * currentPlaylist by an earlier LOAD, EXPAND or setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread, where it sets the volatile fields that the worker checks.
 */
package com.Telnovio.inc.galau;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1627877366_520cec897c_PlaylistManager extends IntentService
{
	/**
	 * Shared by all instances and static callers; replaced only after a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError copies its name into the error intent.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander are volatile so that a CANCEL handled on the main thread sees the ones
	 * the worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand and never reset in this class; checked after loading,
	 * and both before and after expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Audioplayer_1627877366_520cec897c_PlaylistManager() 
	{
		super("Audioplayer_1627877366_520cec897c_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no age limit,
	 * unlike the one-day default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context,String file)
	{
		Intent intent=new Intent("com.Telnovio.inc.galau.Audioplayer_1627877366_520cec897c.PlaylistManager.action.LOAD",null,context,
			Audioplayer_1627877366_520cec897c_PlaylistManager.class);
		intent.putExtra("com.Telnovio.inc.galau.PlaylistManager.extra.FILENAME",file);
		intent.putExtra("com.Telnovio.inc.galau.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);
		return intent;
	}
	
	/**
	 * Reads and parses the file and returns null on failure, cancellation or a stale file, with
	 * the status set to say which. A cancelled load sets no status here, so it stays LOADING until
	 * onHandleIntent reports CANCELLED_LOADING. On success the playlist goes to AudioService
	 * before the caller has checked for cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist=null;
		
		// FileNotFoundException must be caught ahead of IOException because it is a subclass; a
		// missing file sets NOT_FOUND, and any other read error sets ERROR_LOADING.
		try
		{
			loader=new Playlist.PlaylistLoader();
			
			if(loader!=null)
			{
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long currentTimeMillis=System.currentTimeMillis();
				
				loader.load(this,filename);
				
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// For example, with the one-day default of 86,400,000 ms, a file last modified
					// two days earlier has an age of 172,800,000 ms and is reported STALE.
					long ageMillis=currentTimeMillis-loader.lastModified;
					
					// A positive maximum age rejects files that are too old or dated in the future
					if(maxAgeMillis<=0 || (ageMillis>=0 && ageMillis<=maxAgeMillis))
					{
						playlist=loader.parse(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
						playlist=null;
					}
				}
				else
				{
					if(loader.hasFailed())
					{ setStatus(PlaylistStatus.ERROR_LOADING); }
					playlist=null;
				}
			}
		}
		catch(FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
		catch(IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it shows the last step of any instance; an absent key gives
	 * UNKNOWN, and a stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences preferences=contextWrapper.getSharedPreferences("com.Telnovio.inc.galau.Audioplayer_1627877366_520cec897c.PlaylistManager",MODE_PRIVATE);
		
		if(preferences!=null && preferences.contains("STATUS"))
		{
			String name=preferences.getString("STATUS",PlaylistStatus.UNKNOWN.name());
			
			status=PlaylistStatus.valueOf(name);
		}
		
		return status;
	}
	
	public static String getPrefix() { return "com.Telnovio.inc.galau.Audioplayer_1627877366_520cec897c.PlaylistManager."; }
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1627877366_520cec897c_PlaylistManager.currentPlaylist=playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
	 * status goes to SAVING and then to SAVED or ERROR_SAVING, each followed by a broadcast.
	 */
	private void savePlaylist(Playlist playlist,String filename)
	{
		if(playlist==null || filename==null || "".equals(filename))
		{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename,null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader=new Playlist.PlaylistLoader(playlist);
			
			if(loader!=null)
			{
				try
				{
					loader.save(this,filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
				}
				catch(IOException e)
				{
					e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Each status change is written with commit(), which stores it synchronously on the calling
	 * thread; every caller here runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status=status;
		saveStatus("STATUS",status);
	}
	
	private void broadcastSaved(String filename)
	{
		Intent intent=new Intent();
		intent.setAction("com.Telnovio.inc.galau.Audioplayer_1627877366_520cec897c.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Telnovio.inc.galau.PlaylistManager.extra.FILENAME",filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key,PlaylistStatus status)
	{
		SharedPreferences preferences=getSharedPreferences("com.Telnovio.inc.galau.Audioplayer_1627877366_520cec897c.PlaylistManager",MODE_PRIVATE);
		
		if(preferences!=null)
		{
			SharedPreferences.Editor editor=preferences.edit();
			
			if(editor!=null)
			{
				editor.putString(key,status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Must come after setStatus because it sends the status field's current name; the filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent=new Intent();
		intent.setAction("com.Telnovio.inc.galau.Audioplayer_1627877366_520cec897c.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Telnovio.inc.galau.PlaylistManager.extra.STATUS",status.name());
		
		if(filename!=null)
		{ intent.putExtra("com.Telnovio.inc.galau.PlaylistManager.extra.FILENAME",filename); }
		
		if(playlistId!=null)
		{ intent.putExtra("com.Telnovio.inc.galau.PlaylistManager.extra.PLAYLIST_ID",playlistId); }
		
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{ return currentPlaylist; }
	
	/**
	 * These checks read the persisted status rather than the field, so they work from outside the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{ return getStatus(contextWrapper)==PlaylistStatus.EXPANDING; }
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status=getStatus(contextWrapper);
		
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status=getStatus(contextWrapper);
		
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
			localBroadcastManager=LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread. While the status is SAVING the loader is left running, so a save is
	 * not cut short; otherwise an active loader is marked CANCELLED. A started or running expander
	 * is cancelled either way.
	 */
	@Override
	public void onDestroy()
	{
		if(status!=PlaylistStatus.SAVING)
		{
			if(loader!=null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(expander!=null && (expander.isStarted() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one intent at a time. Each branch sets its in-progress status
		// first, so the static checks see it while the work runs. A CANCEL intent also arrives
		// here but does nothing, having already been acted on in onStartCommand.
		if(intent!=null)
		{
			final String action=intent.getAction();
			
			if("com.Telnovio.inc.galau.Audioplayer_1627877366_520cec897c.PlaylistManager.action.LOAD".equals(action))
			{
					setStatus(PlaylistStatus.LOADING);
					final String filename=intent.getStringExtra("com.Telnovio.inc.galau.PlaylistManager.extra.FILENAME");
					final long maxAgeMillis=intent
					.getLongExtra("com.Telnovio.inc.galau.PlaylistManager.extra.MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);
					// A missing or empty filename fails before any file is touched.
					if(filename==null || "".equals(filename))
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename,null);
					}
					else
					{
						final Playlist playlist=loadPlaylist(filename,maxAgeMillis);
						
						// Cancellation overrides the result: even a parsed playlist is dropped
						// here, although loadPlaylist has already passed it to AudioService.
						if(cancelled || (loader!=null && loader.isCancelled()) || 
						(expander!=null && expander.isCancelled()))
						{
								setStatus(PlaylistStatus.CANCELLED_LOADING);
						        broadcastError(filename,null);
						}
						else
						{
							if(playlist!=null)
							{
								if(playlist!=null)
								{
									Intent broadcastIntent=new Intent();
									broadcastIntent.setAction("com.Telnovio.inc.galau.Audioplayer_1627877366_520cec897c.PlaylistManager.broadcast.PLAYLIST_LOADED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The shared playlist is replaced before the broadcast, so
									// receivers that call getCurrentPlaylist get the new one.
									currentPlaylist=playlist;
									broadcastIntent.putExtra("com.Telnovio.inc.galau.PlaylistManager.extra.FILENAME",filename);
									broadcastIntent.putExtra("com.Telnovio.inc.galau.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
									localBroadcastManager.sendBroadcast(broadcastIntent);
								}
							}
							else
							{
								// A null result that was not cancelled carries the status
								// loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
								Intent broadcastIntent=new Intent();
								broadcastIntent.setAction("com.Telnovio.inc.galau.Audioplayer_1627877366_520cec897c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra("com.Telnovio.inc.galau.PlaylistManager.extra.STATUS",status.name());
								broadcastIntent.putExtra("com.Telnovio.inc.galau.PlaylistManager.extra.FILENAME",filename);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
			}
			else if("com.Telnovio.inc.galau.Audioplayer_1627877366_520cec897c.PlaylistManager.action.EXPAND".equals(action))
			{
				// Expansion needs a current playlist; without one it fails with ERROR_EXPANDING
				// and an error broadcast that carries no filename or id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expansion=null;
				final Playlist sourcePlaylist=currentPlaylist;
				
				if(sourcePlaylist==null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
				
				// The id is copied so that errors after this point can name the source playlist.
				final String playlistId=sourcePlaylist.id;
				boolean save=false;
				
				// Each of the four string-array resource ids defaults to 0 when its extra is
				// absent; the arrays are passed to addTracks in this order.
				final int filesResId= intent.getIntExtra
				("com.Telnovio.inc.galau.PlaylistManager.extra.FILES_RES_ID",0);
				
				final int titlesResId=intent.getIntExtra
				("com.Telnovio.inc.galau.PlaylistManager.extra.TITLES_RES_ID",0);
				
				final int descriptionsResId=intent.getIntExtra
				("com.Telnovio.inc.galau.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
				
				final int trackTypesResId=intent.getIntExtra
				("com.Telnovio.inc.galau.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
				
				final String filename=intent.getStringExtra
				("com.Telnovio.inc.galau.PlaylistManager.extra.FILENAME");
				
				// Saving is requested only when the flag is set and the filename is not empty; a
				// null filename still passes this check and later fails in savePlaylist with
				// ERROR_SAVING.
				if(!"".equals(filename) && intent.getBooleanExtra("com.Telnovio.inc.galau.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false))
				{
					save=true;
				}
				
				// A CANCEL that arrived before this intent ran stops the work before any resources
				// are read.
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,sourcePlaylist.id);
					return;
				}
				else
				{
					if(sourcePlaylist!=null)
					{
						final Resources resources=getResources();
						
						if(resources!=null)
						{
							// The expander starts from the source playlist's id and name and
							// copies its description, artwork, author and extras before the tracks
							// from the arrays are added.
							expander=new Playlist.PlaylistExpander(sourcePlaylist.id,
							sourcePlaylist.name);
							
							if(expander!=null)
							{
								final String[] files=resources.getStringArray(filesResId);
								final String[] titles=resources.getStringArray(titlesResId);
								final String[] descriptions=resources.getStringArray(descriptionsResId);
								final String[] trackTypes=resources.getStringArray(trackTypesResId);
								expander.description=sourcePlaylist.description;
								expander.artwork=sourcePlaylist.artwork;
								expander.author=sourcePlaylist.author;
								expander.extras=sourcePlaylist.extras;
								expansion=expander.addTracks(files,titles,
								descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// A request cancelled while expanding has no expansion and is reported below
				if(cancelled || (expander!=null && expander.isCancelled()))
				{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
				}
				else if(expansion!=null)
				{
						// On success the order is: status EXPANDED, AudioService notified, shared
						// playlist replaced, broadcast sent, then the optional save, which moves
						// the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expansion);
						
						if(expansion!=null)
						{
							final Intent broadcastIntent=new Intent();
							broadcastIntent.setAction("com.Telnovio.inc.galau.Audioplayer_1627877366_520cec897c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist=expansion;
							broadcastIntent.putExtra("com.Telnovio.inc.galau.PlaylistManager.extra.PLAYLIST_ID",expansion.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if(save)
						{ savePlaylist(expansion,filename); }
				}
				else
				{
						// Reached when no resources or expander were available or build() returned
						// null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
				}
			}
			else if("com.Telnovio.inc.galau.Audioplayer_1627877366_520cec897c.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again itself; a null current playlist or filename ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING); savePlaylist(currentPlaylist,
				intent.getStringExtra("com.Telnovio.inc.galau.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.Telnovio.inc.galau.Audioplayer_1627877366_520cec897c.PlaylistManager.action.CANCEL".equals(action))
			{}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can
	 * interrupt work in progress. It sets cancelled, marks the loader CANCELLED, cancels the
	 * expander and calls stopSelf, which leads to onDestroy. Every intent, CANCEL included, is
	 * still handed to super to be queued.
	 */
	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		if(intent!=null)
		{
			final String action=intent.getAction();
			
			if("com.Telnovio.inc.galau.Audioplayer_1627877366_520cec897c.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled=true;
				
				if(loader!=null)
				{ loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				
				if(expander!=null)
				{ expander.cancel(); }
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent,flags,startId);
	}
}
