import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Contract for a view driven by the main loop in GameMIDlet.
 */
public interface Screen {
  // update screen state
  void tick();

  // screen became current
  void enter();

  // called every frame with the smoothed delta and the elapsed time
  void onFrame(int delta, int elapsed);

  // paints the screen
  void paint(Graphics g, boolean valid);

  // called when a key is pressed
  void onPress(int code, int action);

  // called when a key repeats
  void onRepeat(int code, int action);

  // called when a key is released
  void onRelease(int code, int action);

  // called when a command is chosen
  void onCommand(Command command);
}
