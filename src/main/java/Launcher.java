/**
 * Screen that also receives the midlet, menu renderer and canvas it works with.
 */
public interface Launcher extends Screen {

  // sets the different parts of the launcher screen
  void attach(GameMIDlet m, Renderer r, CommandBar c);

  // look up into array
  int lookup(int index, int[] table, String type);

  // releases the launcher screen when the app ends
  void dispose();
}
