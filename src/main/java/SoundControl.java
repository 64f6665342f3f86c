/**
 * Music as the game sees it: resources are played by their index in the "r" file.
 */
public interface SoundControl {

  // prepares a resource for playing
  void load(int resource);

  // enables or disables music
  void setEnabled(boolean enabled);

  // starts playing a resource with the given loop count
  void play(int resource, int loop);

  // stops the music and releases the player
  void release();
}
