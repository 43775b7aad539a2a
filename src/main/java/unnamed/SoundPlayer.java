package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound manager: keeps a registry of sound resources and plays one of them at a time.
 */
public class SoundPlayer implements PlayerListener {
    /**
     * Holds sound resources and plays one at a time. Sound plays only while enabled is 1.
     */
    static byte enabled = 1;
    static byte[] volumeLevels;
    static byte volume;
    Hashtable players;
    String currentName;
    Player current;
    boolean unavailable = true;
    static String TAG;

    static {
        // Volume index 0 to 3 maps to player levels 0, 16, 48 and 127.
        volumeLevels = new byte[]{0, 16, 48, 127};
        volume = 2;
        TAG = "";
    }

    public SoundPlayer() {
        this.players = new Hashtable();
        this.currentName = "";
    }


    /**
     * Stop and deallocate all registered players.
     */
    public final void stopAll() {
        Enumeration keys = this.players.keys();
        while (keys.hasMoreElements()) {
            try {
                String key = (String) keys.nextElement();
                // Slot 4 holds the entry's last built player; an entry without one, or whose
                // player is closed already, throws and the catch skips it.
                Player player = (Player) ((Object[]) this.players.get(key))[4];
                player.stop();
                player.deallocate();
                player.close();
            } catch (Exception ex) {
            }
        }
    }


    /**
     * Register a sound resource.
     */
    public final void register(String name, String resource, String mimeType, boolean loop, int loopCount) {
        // Entry layout: resource (path string or ByteArrayInputStream), mime type, loop flag, loop
        // count, player slot.
        Object[] entry = new Object[]{resource, mimeType, new Boolean(loop), new Integer(loopCount), null};
        this.players.put(name, entry);
    }

    /**
     * Play a sound by name. The same sound is restarted only if its player is missing or closed.
     */
    public final void play(String name) {
        if (enabled == 1) {
            System.out.println(new StringBuffer().append("Sound on ").append(this.currentName).append(" player ").append(this.current).append(" name ").append(name).toString());
            // Asking for the sound that is already current restarts it only when it has no player
            // or its player is closed (state 0); otherwise the call does nothing.
            if (this.currentName.equals(name)) {
                if (this.current == null || this.current.getState() == 0) {
                    try {
                        if (this.current != null && this.current.getState() != 0) {
                            this.current.stop();
                            this.current.deallocate();
                            this.current.close();
                            // The old player, unless closed already, is stopped, freed and closed
                            // before the new one is built, so only one player holds the audio
                            // device at a time.
                            System.gc();
                        }
                        Player newPlayer = buildPlayer(name);
                        this.currentName = name;
                        this.current = newPlayer;
                        this.current.start();
                    } catch (Exception ex) {
                        System.err.println(new StringBuffer().append("play (stop) ").append(ex).toString());
                    }
                }
            } else {
                try {
                    if (this.current != null && this.current.getState() != 0) {
                        this.current.stop();
                        this.current.deallocate();
                        this.current.close();
                        System.gc();
                    }
                    Player newPlayer = buildPlayer(name);
                    this.currentName = name;
                    this.current = newPlayer;
                    this.current.start();
                } catch (Exception ex) {
                    System.err.println(new StringBuffer().append("play (stop) ").append(ex).toString());
                }
            }
        }
    }


    public final void setVolume(byte vol) {
        volume = vol;
        // Volume 0 stops playback outright; values above 3 would overrun volumeLevels.
        if (vol == 0) {
            stop();
        } else if (this.current != null && vol >= 0) {
            try {
                VolumeControl control = (VolumeControl) this.current.getControl("VolumeControl");
                control.setLevel(volumeLevels[vol]);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Build and realize a player for the given name.
     */
    public final Player buildPlayer(String name) {
        Player player = null;
        try {
            Object[] entry = (Object[]) this.players.get(name);
            Object stream = null;
            if (entry[0] instanceof String) {
                // A string entry is read as a classpath resource.
                stream = "a".getClass().getResourceAsStream((String) entry[0]);
            } else {
                stream = (ByteArrayInputStream) entry[0];
            }
            player = Manager.createPlayer((InputStream) stream, (String) entry[1]);
            entry[4] = player;
            player.realize();
            player.prefetch();
            // An unregistered name returns null, and play then throws on start and logs it. A
            // failure after the player is built is logged and the player returned: start then
            // throws where it is not ready, and it plays at its own level without a volume control.
            this.unavailable = ((Boolean) entry[2]).booleanValue();
            player.setLoopCount(((Integer) entry[3]).intValue());
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            control.setLevel(volumeLevels[volume]);
        } catch (Exception ex) {
            System.err.println(new StringBuffer().append(name).append("Add Sound ").append(ex).toString());
        }
        return player;
    }

    public final void stop() {
        if (this.current != null) {
            try {
                this.current.stop();
                this.current.deallocate();
                this.current.close();
                this.current = null;
                this.currentName = "";
            } catch (Exception ex) {
                System.err.println(new StringBuffer().append("stop ").append(ex).toString());
            }
        }
    }

    /**
     * Only sets the unavailable flag, and only for the deviceUnavailable event.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        if (event.equals("deviceUnavailable")) {
            try {
                this.unavailable = true;
            } catch (Exception ex) {
            }
        }
    }
}
