import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Contract for a view driven by the main loop in GameMIDlet; names of the key hooks do not match
 * the events they get.
 */
public interface Screen {
  // update screen state
  void tick();

  // screen became current
  void enter();

  // called every frame with the smoothed delta and the elapsed time
  void onDrag(int delta, int state);

  // paints the screen
  void paint(Graphics g, boolean valid);

  // called when a key is pressed
  void onPress(int code, int action);

  // called when a key repeats
  void onRelease(int code, int action);

  // called when a key is released
  void onHold(int code, int action);

  // called when a command is chosen
  void onCommand(Command command);
}
