/*
 * Loads and plays short sounds from bundled resources through two groups of players: three WAV
 * effects for ids 0 to 2, and music slots that hold either the intro theme (id 3) or three game
 * tracks (ids 4 to 6). Each id maps to a resource name, group, extension and MIME type, and is
 * loaded into a prefetched player that reports back to playerUpdate. At most one track is tracked
 * as playing at a time. playSound waits for silence, while playCollision interrupts. pauseAll
 * closes every player, and resumeAll rebuilds them for whichever music mode was active.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener{
	
	private GameMidlet midlet;
	  private int musicCount;        
	  private int effectCount;       
	  /**
	   * players[0] holds the effect players and players[1] the music players. A slot is null when
	   * nothing is loaded there or loading failed.
	   */
	  private Player[][] players;    
	  private Display display;       
	  private static final byte EFFECT_GROUP = 0; 
	    private static final byte MUSIC_GROUP  = 1; 
	    private static final byte EFFECT_CHANNEL    = 0;
	    private static final byte INTRO_CHANNEL     = 3;
	    private static final byte GAME_MUSIC_CHANNEL = 4;
	    /**
	     * trackIndex and group locate the track started last, and playing says whether it is still
	     * sounding.
	     */
	    private byte trackIndex;
	    private byte group;
	    private boolean playing;
	    /**
	     * Chooses which id range playSound accepts and which music set resumeAll reloads.
	     */
	    private boolean introMode;
	    /**
	     * Set when a collision cuts off the intro theme, so the end of the collision sound starts
	     * the intro again.
	     */
	    private boolean pendingRestart;
	    public boolean paused;
	    
	    public SoundManager(GameMidlet midlet) {
		        this.effectCount = 3;
		        this.musicCount  = 3;
		        this.midlet  = midlet;
		        this.display     = Display.getDisplay(midlet);
		        this.playing     = false;
		        this.paused      = false;
		        this.players     = new Player[2][];
		        this.players[EFFECT_GROUP] = new Player[effectCount];
		        for (int i = 0; i < players[EFFECT_GROUP].length; i++)
		            players[EFFECT_GROUP][i] = createPlayer(i + EFFECT_CHANNEL);
		        this.players[MUSIC_GROUP] = new Player[musicCount];
		        loadIntroMusic();
	    }
	    
	    
	    /**
	     * Rewinds and closes any loaded music, then loads only slot 0 from id 3, leaving slots 1
	     * and 2 null. Failures are swallowed and introMode is set regardless.
	     */
	    public final void loadIntroMusic() {
		        try {
		            try {
		                for (int i = 0; i < players[MUSIC_GROUP].length; i++)
		                    if (players[MUSIC_GROUP][i] != null) {
		                        rewind(players[MUSIC_GROUP][i]);
		                        players[MUSIC_GROUP][i].deallocate();
		                        players[MUSIC_GROUP][i].close();
		                        players[MUSIC_GROUP][i] = null;
		                    }
		            } catch (Exception e) {}
		            for (int i = 0; i < Math.min(musicCount, 1); i++)      
		                players[MUSIC_GROUP][i] = createPlayer(i + INTRO_CHANNEL);
		        } catch (Exception e) {}
		        introMode = true;
    }
    
    
    /**
     * Uses the same cleanup, then fills slots 0 to 2 from ids 4, 5 and 6. getSoundName maps these
     * to lowtone, hightone (its default case) and warningtone.
     */
    public final void loadGameMusic() {
		        try {
		            try {
		                for (int i = 0; i < players[MUSIC_GROUP].length; i++)
		                    if (players[MUSIC_GROUP][i] != null) {
		                        rewind(players[MUSIC_GROUP][i]);
		                        players[MUSIC_GROUP][i].deallocate();
		                        players[MUSIC_GROUP][i].close();
		                        players[MUSIC_GROUP][i] = null;
		                    }
		            } catch (Exception e) {}
		            for (int i = 0; i < Math.min(musicCount, 3); i++)      
		                players[MUSIC_GROUP][i] = createPlayer(i + GAME_MUSIC_CHANNEL);
		        } catch (Exception e) {}
		        introMode = false;
    }
    
    
    /**
     * Afterward players and midlet are null, so no other method here may be called.
     */
    public final void release() {
		        for (int i = 0; i < players.length; i++)
		            for (int j = 0; j < players[i].length; j++) {
		                if (players[i][j] != null) {
		                    rewind(players[i][j]);
		                    players[i][j].deallocate();
		                    players[i][j].close();
		                    players[i][j] = null;
		                }
		            }
		        display = null;
		        players = null;
		        midlet  = null;
		        Runtime.getRuntime().gc();
    }
    
    
    /**
     * Always starts effect 0 and stops whatever was playing first. If that was the intro theme,
     * pendingRestart lets playerUpdate resume it after the collision sound. A failed start clears
     * both flags.
     */
    public final void playCollision() {
		        byte index        = 0;                          
		        byte channelGroup = getGroup(0);
		        if (playing) {
		            try {
		                players[group][trackIndex].stop();
		                if (introMode && group == MUSIC_GROUP) pendingRestart = true;
		            } catch (Exception e) {}
		            playing = false;
		        }
		        try {
		            trackIndex  = index;
		            group   = channelGroup;
		            playing = true;
		            players[channelGroup][index].start();
		            midlet.requestBackgroundPause();
		        } catch (Exception e) {
		            playing = false;
		            pendingRestart = false;
		        }
    }
    
    
    /**
     * Accepts the id only within its group's range for the current mode, and only while nothing
     * plays, so a request during another sound is dropped. For example, in game mode id 5 gives
     * music index 1 and plays, but in intro mode it gives index 2, beyond the single intro slot,
     * and is ignored. Catching Throwable also covers a slot left null by a failed load.
     */
    public final synchronized void playSound(byte soundId) {
		        byte channelGroup = getGroup(soundId);
		        int index        = 0;
		        boolean valid;
		        if (channelGroup == EFFECT_GROUP) {
		            index = soundId - EFFECT_CHANNEL;
		            valid = (index >= 0 && index < Math.min(effectCount, 3));
		        } else if (introMode) {
		            index = soundId - INTRO_CHANNEL;
		            valid = (index >= 0 && index < Math.min(musicCount, 1));
		        } else {
		            index = soundId - GAME_MUSIC_CHANNEL;
		            valid = (index >= 0 && index < Math.min(musicCount, 3)); 
		        }
		        if (!playing && valid) {
		            try {
		                trackIndex  = (byte) index;
		                group   = channelGroup;
		                playing = true;
		                players[channelGroup][index].start();
		                midlet.requestBackgroundPause();
		            } catch (Throwable t) {
		                playing = false;
		            }
		        }
    }
    
    
    /**
     * Each release step has its own catch, so one failing call doesn't skip the rest. Every slot
     * ends null until resumeAll reloads them.
     */
    public final void pauseAll() {
		        paused = true;
		        for (int i = 0; i < players.length; i++)
		            for (int j = 0; j < players[i].length; j++) {
		                if (players[i][j] != null) {
		                    try { players[i][j].stop(); }       catch (Exception e) {}
		                    try { players[i][j].deallocate(); } catch (Exception e) {}
		                    try { players[i][j].close(); }      catch (Exception e) {}
		                    players[i][j] = null;
		                }
		            }
		        playing = false;
    }
    
    
    public final void resumeAll() {
		        if (paused) {
		            paused = false;
		            for (int i = 0; i < players[EFFECT_GROUP].length; i++)
		                players[EFFECT_GROUP][i] = createPlayer(i + EFFECT_CHANNEL);
		            if (introMode) loadIntroMusic(); else loadGameMusic();
		        }
    }
    
    
    /**
     * Effects are always rewound, but music only in game mode, so the intro theme keeps its
     * position.
     */
    public final void rewindAll() {
		        for (int i = 0; i < players.length; i++)
		            for (int j = 0; j < players[i].length; j++)
		                if (i == EFFECT_GROUP && players[i][j] != null)  rewind(players[i][j]);
		                else if (i == MUSIC_GROUP && !introMode && players[i][j] != null) rewind(players[i][j]);
    }
    
    
    public final void rewindMusic() {
		        if (players[MUSIC_GROUP][0] != null) rewind(players[MUSIC_GROUP][0]);
    }
    
    
    public final void vibrate() {
		        try { display.vibrate(500); } catch (Exception e) {}
    }
    
    
    public final boolean isIntro(int id) {
		        switch (id) {
		            case 3:  return true;
		            default: return false;
		        }
    }
    
    
    /**
     * Stop and rewind are guarded separately, so a failing stop still resets the media time to 0.
     */
    private void rewind(Player p) {
		        if (p != null) {
		            try { p.stop(); } catch (Exception e) {}
		            try { p.setMediaTime(0); } catch (Exception e) {}
		        }
    }
    
    
    /**
     * Builds the path from the id's name and its group's extension. For example, id 1 gives
     * /nos.wav as audio/x-wav, and id 3 gives /introtheme.mid as audio/midi.
     */
    private Player createPlayer(int soundId) {
		        byte   grp = getGroup(soundId);
		        String url = "/" + getSoundName(soundId) + "." + getExtension(grp);
		        return loadPlayer(url, getMimeType(grp));
    }
    
    
    /**
     * Any exception returns what was built so far: null if creation failed, otherwise a player
     * that may lack the later settings. The volume level 65 is on VolumeControl's 0 to 100 scale.
     */
    private Player loadPlayer(String url, String mime) {
		        Player external = null;
		        InputStream is  = null;
		        try {
		            is = getClass().getResourceAsStream(url);
		            external = Manager.createPlayer(is, mime);
		            external.prefetch();
		            external.setLoopCount(1); 
		            external.addPlayerListener(this);
		            VolumeControl vc = (VolumeControl) ((Controllable) external).getControl("VolumeControl");
		            vc.setLevel(65);
		        } catch (Exception e) {}
		        return external;
    }
    
    
    private String getSoundName(int soundId) {
		        switch (soundId) {
		            case 0:  return "collision";
		            case 1:  return "nos";
		            case 2:  return "skid";
		            case 3:  return "introtheme";
		            case 4:  return "lowtone";
		            case 6:  return "warningtone";
		            default: return "hightone";
		        }
    }
    
    
    /**
     * Every id other than 0 to 2, including negative ones, falls into the music group.
     */
    private byte getGroup(int soundId) {
		        switch (soundId) {
		            case 0: 
		            case 1: 
		            case 2: return EFFECT_GROUP;
		            default: return MUSIC_GROUP;
		        }
    }
    
    
    private String getMimeType(int grp) { return grp == EFFECT_GROUP ? "audio/x-wav" : "audio/midi"; }
    private String getExtension(int grp) { return grp == EFFECT_GROUP ? "wav" : "mid"; }
    
	
	/**
	 * Every player built here reports to this method, and any stop or end of media clears playing.
	 * The intro restarts only if a collision set pendingRestart, sound is on and supported, and
	 * the music slots still hold the intro.
	 */
	public final void playerUpdate(Player p, String nativeEvent, Object data) {
		        if (nativeEvent.equals("stopped"))
		            playing = false;
		        else if (nativeEvent.equals("endOfMedia")) {
		            playing = false;
		            if (pendingRestart && midlet.soundOn&& midlet.soundSupported&& introMode) {
		                pendingRestart = false;
		                playSound(INTRO_CHANNEL);
		            }
		        }
	}

}
