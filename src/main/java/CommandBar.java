import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * The canvas as the game sees it: it shows itself, carries the soft key commands and maps key
 * codes to game actions.
 */
public interface CommandBar {

  // sets the game that receives the events
  void setGame(GameMIDlet g);

  // makes the canvas current, or expects it to be hidden
  void show(boolean disp);

  // puts a command on the soft key its type maps to, with an optional image label
  void setCommand(Command c, Image image);

  // clears the soft key the command's type maps to
  void clearCommand(Command c);

  // returns the game action of a key code
  int getGameAction(int keyCode);
}
