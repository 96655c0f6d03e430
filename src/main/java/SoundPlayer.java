/*
 * Plays music and effects on a polling thread. Callers post a track with requestPlay; the thread
 * started by the constructor checks pending every 20 ms and calls playPending, which builds a
 * Player from bytes preloaded out of BGM.pak, treating tracks 0 to 7 as MIDI and the rest as WAV.
 * A running track gives way only by the priority rule in shouldReplace, and player changes happen
 * under Game.soundLock.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements Runnable {
	public boolean running = false;
	public static boolean pending = false;
	// Nothing turns sound and vibration output off as a whole on this host.
	public static boolean disabled = false;
	/**
	 * Reads entry i of whichever pack is currently open, using Game.entryLengths[i] as its size;
	 * disabled tracks are skipped and a track already loaded is not read again.
	 */
	public static final void loadTrack(int i){
		try{
			if(!trackEnabled[i]) return;
			if(midiData==null) midiData = new byte[20][];
			if(midiData[i]==null){
				Game.seekEntry(i);
				int pos = Game.entryLengths[i];
				midiData[i] = new byte[pos];
				Game.readBytes(midiData[i], pos);
			} 
		} catch(Exception e){ 
			System.out.println("MIDI LOAD EXCEPTION : "+ e); 	
		}
	}
	public static int activeTrack;
	public static int requestParam;

	public static volatile int requestedTrack;
	public static final void requestPlay(int trackNo, int param){
		// Tracks 0 and 1 are dropped while already current, while track 8 is current, or while the
		// sound thread is inside playPending.
		if((trackNo == 0 && (currentTrack == 0 || currentTrack == 8 || playingNow)) || (trackNo == 1 && (currentTrack == 1 || currentTrack == 8 || playingNow)))
			return;
		requestedTrack = trackNo;
		requestParam = param;
		pending = true;
	}

	public static void requestStop()	{
		stopPlayer();
		// Clearing the request makes a still-pending play a no-op, since shouldReplace rejects -1.
		requestedTrack = -1;
	}

	public SoundPlayer(){
		pending=false;
		// The thread starts before the tracks are loaded; it only acts once requestPlay sets
		// pending.
		new Thread(this).start();
		Game.openResource("/BGM.pak");
		final int count = 20;
		for(int i=0; i<count;i++){
			loadTrack(i);
		}
		Game.releaseResource();
		System.gc();
	}

	public static byte[][] midiData;
	public static int currentTrack = -1;
	public static volatile boolean playingNow = false;
	public static int playCount = 0;
	public static void stopPlayer() {
		// Java monitors are reentrant, so playPending can call this while already holding the
		// lock.
		synchronized(Game.soundLock){
			int stopTrack = currentTrack;
			if(currentTrack == -1) 	return;
			try{
				if(player != null){
					if(player.getState()==Player.STARTED) player.stop();
						player.deallocate();
					player.close();
					player = null;
				}
			} catch(Exception e){ System.out.println("Sound stop exception" + stopTrack +
			" " + e);
		}
	currentTrack = -1;
		}
	}

	// a new track replaces the current one if nothing plays or its priority is not lower
	public static final boolean shouldReplace(int newTrack, int current){
		if(newTrack==-1) return false;
		if(!isTrackPlaying(current)) return true;  
		// Track 2 (priority 5) replaces track 7 (priority 3), but track 8 (priority 0) replaces a
		// playing track only when that track also has priority 0.
		if(trackPriority[newTrack] >= trackPriority[current])
			return true;

		return false;
	}

	public static final void playPending(){
		synchronized(Game.soundLock){
			pending=false;
			activeTrack = requestedTrack;
			if(!shouldReplace(activeTrack, currentTrack)) 
				return;

			try{
				if(!trackEnabled[activeTrack]) return;
				// Nothing is played while Game.optionIndex is 0.
				if(Game.optionIndex == 0) return;
				if(activeTrack < 0 || activeTrack >= 20) return;
				if(activeTrack == currentTrack && player != null && player.getState()==Player.STARTED) return;
				stopPlayer();
				try{
					ByteArrayInputStream fis = new ByteArrayInputStream(midiData[activeTrack]);
					if(activeTrack <= 7) player = Manager.createPlayer(fis,"audio/midi");
					else player = Manager.createPlayer(fis,"audio/x-wav");
					// MicroEmulator, the host here, answers a MIDI player it could not open (no
					// sequencer without an audio line) CLOSED instead of throwing; started, it
					// would stay STARTED for ever, so it fails here as a device's would.
					if(player.getState() == Player.CLOSED) throw new MediaException("no sequencer");

					fis.close();
					fis=null;
					playCount++;
					// periodically force a collection to limit heap fragmentation
					if(playCount%10==0){
						Game.textChars = new char[100000];
						Game.textChars=null;
						System.gc();
					}
					player.realize();
					player.prefetch();
					((VolumeControl)((Controllable) player).getControl("VolumeControl")).setLevel(80);
					player.start();
				} catch(Exception e){
					System.out.println("createPlayer failed: " + e);
					// stopPlayer has already set currentTrack to -1, so after a failure no track
					// counts as current.
					Player failed = player;
					player = null;
					if(failed != null) failed.close();
					return;
				}
				currentTrack = activeTrack;
			} catch(Exception e){
				System.out.println("playMidi failed: " + e);
			}
		}
	}
	
	public static byte[]  trackPriority = new byte[]{
		1,1,5,5,1,5,1,3,0,  1,2,2,  2,3,  4,4,1,4,2,4 
	};
	
	
	
	public void run() {  
		if(running) return;
		running = true;    
		while(running) {      
			if(pending) 
			{  
				playingNow = true;
				playPending();
				playingNow = false;
			}    
			try{ Thread.sleep(20); } catch(Exception e){}   
		}  
	}  

	public static Player player;
	public static final boolean isPlaying(){
		if(currentTrack != -1 && isTrackPlaying(currentTrack))
			return true;
		return false;
	}
	
	/**
	 * Checks the single shared player, not which track it holds, so any started player counts for
	 * every track number other than -1.
	 */
	public static final boolean isTrackPlaying(int trackNo){
		if(trackNo==-1) return false;
		// read once: the sound thread may drop the player between a check and its use
		Player p = player;
		if(p != null && p.getState()==Player.STARTED) 
			return true; 
		return false;
	}
	
	public static boolean[] trackEnabled = new boolean[]{
		true,true,true,true,true,  true,true,true,true,     true,true, true,true,true,true,true,true,true,true,true
	};
}
