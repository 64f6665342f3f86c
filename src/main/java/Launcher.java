/**
 * Screen that also receives the midlet, menu renderer and canvas it works with.
 */
public interface Launcher extends Screen {

  // sets the different parts of the launcher screen
  void attach(GameMIDlet m, Renderer r, CommandBar c);

  // records a result in a table row and returns its rank
  int lookup(int row, int[] values, String name);

  // releases the launcher screen when the app ends
  void dispose();
}
