/*
 * Keeps a fixed number of sound slots, each holding a source string and a MIME type chosen by its
 * file extension, and plays one slot at a time through a single MMAPI Player. startPlayback either
 * rewinds the player when it already holds the requested slot, or discards it and starts a
 * background thread whose run method builds and starts a new one. The synchronized startPlayback
 * and stopPlayer each join that thread first through awaitPlayer, so neither touches a half-built
 * player. A stored volume is reapplied whenever playback starts, and while paused, play requests
 * are ignored.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/** Mobile-specific sound playback functionality. */
public final class SoundPlayer implements PlayerListener, Runnable
{
    /**
     * The number of slots, fixed by the constructor.
     */
    private int capacity;
    public boolean paused;
    private Player player;
    /**
     * The slot the current player holds, or -1. It is set only after a start succeeds.
     */
    private int currentIndex = -1;
    private int[] types; // Index into MIME_TYPES, -1 if the extension is unknown
    private String[] sources;

    private static GfxUtil resolver = new GfxUtil();

    /** Background thread that creates and starts a new player. */
    private volatile Thread thread;

    /**
     * Handed from startPlayback to run before the thread starts.
     */
    private int pendingIndex = -1;
    private int loopCount = 1;
    /**
     * A negative value means no level has been set, so applyVolume leaves the player's own level.
     */
    private int volume = -1;

    private static final String[] MIME_TYPES = new String[] {
        "audio/midi",
        "audio/amr",
        "audio/mpeg",
        "audio/x-wav",
        "audio/x-mmf"
    };

    private static final String[] FILE_EXTENSIONS = new String[] {
        ".mid",
        ".amr",
        ".mp3",
        ".wav",
        ".mmf"
    };

    
    private final void allocate(int count) {
        sources = new String[count];
        types = new int[count];
    }


    /**
     * Failures in realize, prefetch or setLoopCount are swallowed, so start is still attempted.
     * Any other failure leaves currentIndex unchanged.
     */
    public final void run() {
        if (player == null) {
            try {
                player = Manager.createPlayer(GfxUtil.resolve(sources[pendingIndex]), MIME_TYPES[types[pendingIndex]]);
                try {
                    player.realize();
                    player.prefetch();
                } catch(Exception e1) {}
                try {
                    player.setLoopCount(loopCount);
                } catch(Exception e2) {}
                applyVolume();
                player.start();
                applyVolume();
                currentIndex = pendingIndex;
            } catch(Exception e3) {}
        }
        
        
        // Clearing the field tells awaitPlayer and startPlayback that no creation is under way.
        thread = null;
    }
    
    
    public final void playerUpdate(Player sourcePlayer, String event, Object eventData) {
    }

    /** Stores the source in the first free slot.
     * Returns index of the added resource, or -1 if all slots are taken. */
    private final int storeSource(String source) {
        // Takes the first free slot, so slots freed by clearSlot are reused. With capacity 3 and
        // slots 0 and 2 taken, the result is 1.
        int index = 0;
        for (index = 0; index < capacity; index++) {
            if (sources[index] == null) {
                break;
            }
        }

        if (index == capacity) {
            return -1;
        }

        // The extension check is case-sensitive. "a.mp3" gives 2, which is "audio/mpeg", while
        // "a.MP3" gives -1.
        int mime = 0;
        for (mime = 0; mime < FILE_EXTENSIONS.length; mime++) {
            if (source.endsWith(FILE_EXTENSIONS[mime])) {
                break;
            }
        }

        if (mime == FILE_EXTENSIONS.length) {
            types[index] = -1;
        } else {
            types[index] = mime;
        }

        sources[index] = source;
        return index;
    }

    /** Remove exactly one sound source. */
    private final void clearSlot(int index) {
        if (sources[index] == null) {
            return;
        }

        sources[index] = null;
        types[index] = -1;
        // currentIndex is reset whichever slot is cleared, so the next play builds a new player
        // instead of rewinding.
        currentIndex = -1;
    }
 
    /** Actually start playing with one of the sources. */
    private final synchronized void startPlayback(int index, int repeatCount) {
        if(sources[index] == null) {
            return;
        }
        
        // Player.setLoopCount treats -1 as looping without end. Other counts pass through
        // unchanged.
        if (repeatCount == 0) {
            // -1 means "infinitely many times"
            repeatCount = -1;
        }
        
        try {
            awaitPlayer();
            if (player != null && currentIndex == index) {
                // The current player already holds this sound,
                // so restart it from the beginning.
                try {
                    player.stop();
                } catch(Exception e1) {}
                try {
                    player.setMediaTime(0L);
                } catch(Exception e2) {}
                try {
                    player.setLoopCount(repeatCount);
                } catch(Exception e3) {}
                
                applyVolume();
                player.start();
                applyVolume();
                currentIndex = index;
            } else {
                // Throw away old player.
                try {
                    if (player != null) {
                        player.stop(); 
                    }
                } catch(Exception e4) {}                
                try {
                    if (player != null) {
                        player.deallocate(); 
                    }
                } catch(Exception e5) {}                
                try {
                    if (player != null) {
                        player.close(); 
                    }
                } catch(Exception e6) {}
                player = null;
                
                // Create the new player on a background thread;
                // awaitPlayer left none being created.
                if (thread == null) {
                    thread = new Thread(this);
                    // These are set before start so that run reads the values for this request.
                    pendingIndex = index;
                    loopCount = repeatCount;
                    thread.start();                                        
                }
            }
        } catch(Exception e7) {}
    }

    
    /** Stops all sounds. */
    private final synchronized void stopPlayer() {
        try {
            awaitPlayer();
        } catch(Exception e1) {}
        if (player == null) {
            return;
        }
        
        // Only the volume field is restored. The player keeps level 0 until applyVolume runs again
        // on the next start.
        int v = volume;
        setVolume(0);
		volume = v; // Preserve logical state

        try {
            player.stop();
        } catch(Exception e) {}
        // Resetting to 1 means a later player gets one play unless startPlayback passes a new
        // count.
        loopCount = 1;
    }
    
    /** Waits for a player still being created, so that it is neither dropped, closed half-built
     * nor started after a stop. */
    private final void awaitPlayer() throws InterruptedException {
        // The volatile field is copied once so that run clearing it between the check and join
        // cannot cause a null dereference.
        Thread creating = thread;
        if (creating != null) {
            creating.join();
        }
    }

    private final void applyVolume() {
        try {
            if(player == null || volume < 0) {
                return;
            }
        
            VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }                
        } catch(Exception e) {
            // Not available
        }
    }

    public SoundPlayer(int defaultPlayableCount) throws IllegalArgumentException {
        if (defaultPlayableCount <= 0) {
            throw new IllegalArgumentException("0");
        }
        allocate(defaultPlayableCount);
        capacity = defaultPlayableCount;
    }

    public final int addSource(String source) {
        return storeSource(source);
    }

    /** If sound is already playing, it is restarted, from the beginning. */
    public final void play(int index, int repeatCount) {
        if(!paused) {
            startPlayback(index, repeatCount);
        }
    }
    
    
    public final void stop() {
        stopPlayer();
    }

    /**
     * A negative index clears every slot; clearing an empty slot does nothing.
     */
    public final void remove(int index) {
        if (index < 0) {
            for (int i = 0; i < capacity; i++) {
                clearSlot(i);
            }
        } else {
            clearSlot(index);
        }
    }
    
    private void setVolume(int v) {
        volume = v;
        applyVolume();
    }
    
    /**
     * The player stops before the flag is stored. Unpausing restarts nothing; it only lets later
     * play calls through.
     */
    public final void setPaused(boolean flag) {
        if(flag) {
            stopPlayer();
        }
        paused = flag;    
    }
}
