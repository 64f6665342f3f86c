import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays MIDI resources through one Player at a time; load does nothing because each play reads the
 * resource again.
 */
public class MusicPlayer
    implements PlayerListener, SoundControl {

  private Player player = null; // player to use if enabled
  private boolean enabled = true; // true while sound enabled
  private boolean playing = false; // true when player clip is playing or can play

  // nothing to preload for this player
  public void load(int resource) {
  }

  // enables or disables music, stopping it when disabled
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    if (!this.enabled) {
      release();
    }
  }

  // starts playing a resource with the given loop count if enabled
  public void play(int resource, int loop) {
    // Resource -1 is ignored, so play(-1, -1) never starts music.
    if (enabled && resource != -1) {
      // The previous player is closed first so only one runs at a time.
      stop();
      playing = true;
      startPlayer(resource, loop);
    }
  }

  // closes a player that is not marked as playing
  public void closeIdlePlayer() {
    if (player != null && !playing) {
      closePlayer();
    }
  }

  // stops playing the music
  public void stop() {
    if (player != null && playing) {
      closePlayer();
    }
    playing = false;
  }

  // stops the music and releases the player
  public void release() {
    stop();
    closeIdlePlayer();
  }

  // tries to start the player again on a deviceAvailable event
  public void playerUpdate(Player source, String event, Object eventData) {
    // Compared by reference, which works because the event is the library's string constant.
    if (event == PlayerListener.DEVICE_AVAILABLE) {
      try {
        // Uses the field, not source: it may be a newer player or null; a failure is only logged.
        this.player.start();
      }
      catch (Exception e) {
        DebugMenu.log("Unable to continue music");
      }
    }
  }

  // creates the player and begins playing
  private void startPlayer(int resource, int loop) {
    try {
      // A failure leaves playing true with player possibly null; stop then closes nothing.
      player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.readBytes(resource, "r")), "audio/midi");
      player.addPlayerListener(this);
      player.prefetch();
      VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
      if (volume != null) {
        volume.setLevel(50);
      }
      // A loop count of -1 repeats until stopped.
      player.setLoopCount(loop);
      player.start();
    }
    catch (Exception e) {
    }
  }

  // closes the player
  private void closePlayer() {
    try {
      player.close();
    }
    catch (Exception e) {
    }
    player = null;
  }
}
