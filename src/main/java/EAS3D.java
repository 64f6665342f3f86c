import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Start-up screen and gameplay screen in one class: update and paintState drive intro, splash and
 * loading, the Screen methods drive play once state reaches 3.
 */
public class EAS3D extends GameMIDlet
  implements Screen {

  static final int[][] scoreTables = { {130} };
  private int state = -1; // -1: init, 0: intro, 1: splash, 2: loading, 3: done
  private int stateTimer = -1; // time at which the current state ends
  private boolean skipRequested = false; // set when a key is pressed during intro/splash
  private Image introImage = null; // intro logo image
  private Image splashImage = null; // splash image
  private Image bannerImage = null; // banner image drawn at the bottom of the screen
  private Image loadingImage = null; // image shown above the loading bar
  private Stage game; // game being played
  private boolean loadingDone = false; // true when loading is done
  private int nextAction = 0; // 0: nothing, 1 or 2: menu mode to switch to
  private Command leaveCommand = null; // command that leaves the game for the menu
  private Image commandImage = null; // image for that command
  private int[] backgroundColor = { 0xFF, 0xFF, 0xFF };
  private boolean soundOn = true; // if sound on
  private boolean vibrationOn = true;
  private boolean musicOn = true;
  private int loadStep = 0; // index of the current loading step
  private static boolean gamePaused = false; // set once the game has been paused

  // called at cleanup, should dispose of resources
  protected void cleanup() {
    // not used
  }

  public String formatValue(int table, int column, int value) {
    return value + "";
  }

  // called when app started, loads which levels are open and sets up the tracker
  protected void loadProgress() {
    // Setting 6 is set to 1 here and cleared to 0 only in enter, so it stays 1 until a game screen
    // has been entered.
    SettingsStore.setValue(6, 1);
    byte[] openLevels = new byte[10];
    try {
      // Exactly ten bytes are read; a shorter stored record throws, the catch swallows it, and the
      // remaining entries stay 0.
      DataInputStream in = SettingsStore.openInput("OpenLevels");
      if (in != null) {
        for (int i = 0; i < 10; i++) {
          openLevels[i] = in.readByte();
          SettingsStore.setValue(13 + i, openLevels[i]);
        }
      } else {
        // On first run every one of the ten levels is written as 2 and mirrored into settings 13
        // to 22.
        DataOutputStream out = SettingsStore.openOutput("OpenLevels");
        for (int i = 0; i < 10; i++) {
          openLevels[i] = 2;
          out.writeByte(2);
          SettingsStore.setValue(13 + i, 2);
        }
      }
      SettingsStore.flushStore();
    }
    catch (Exception e) {
    }
    // Runs even after a failed read or write, with whatever openLevels holds by then.
    LevelTracker.setup(openLevels, launcher);
  }

  // called on resume while the start-up menus are not active
  protected void clearPaused() {
    gamePaused = false;
  }

  // called when app paused
  protected void onPause() {
    // Music is stopped before the game is paused so nothing keeps playing in the background.
    sound.release();
    game.resetPlayer();
    // gamePaused guards game.pause so a second pause, here or in tick, does not pause again;
    // nextAction 2 sends the next tick to the menu.
    if (!gamePaused) {
      game.pause();
      gamePaused = true;
      nextAction = 2;
    } else {
      nextAction = 0;
    }
  }

  // called when app is destroyed
  protected void onDestroy() {
    // not used
  }

  // called when app is first started
  protected void onStart() {
    // not used
  }

  // called when app stops
  protected void onStop() {
    // not used
  }

  // called when the start-up menus are built, loads images and sounds
  protected void loadImages() {
    introImage = ResourceLoader.loadImage(4, "r");
    splashImage = ResourceLoader.loadImage(5, "r");
    loadingImage = ResourceLoader.loadImage(2, "r");
    sound.load(19);
    sound.load(-1);
    sound.load(20);
    sound.load(22);
    sound.load(21);
    bannerImage = ResourceLoader.loadImage(6, "r");
  }

  // called when supposed to unload images
  protected void unloadImages() {
    loadingImage = null;
  }

  // called by GameMIDlet, updates intro/splash/loading states
  protected boolean update(int delta, int elapsed) {
    boolean updateMore = true;
    if (state == -1) { // first call, start the intro
      // The intro lasts about 2000 ms of elapsed time.
      stateTimer = elapsed + 2000;
      state = 0;
      game = new Stage();
    }
    if (state == 0 && (stateTimer < elapsed || skipRequested)) {
      // The splash lasts 5000 ms from this point, or until a key sets skipRequested.
      stateTimer = elapsed + 5000;
      state = 1;
      skipRequested = false;
      if (SettingsStore.getSetting(3) == 0) {
        // Setting 3 is 0 when sound was accepted at the sound question.
        sound.play(19, -1);
      }
    }
    if (state == 1) { // splash shown
      if (stateTimer < elapsed || skipRequested) {
        state = 2;
        skipRequested = false;
      }
    } else if (state == 2) { // loading
      introImage = null;     // unload images
      splashImage = null;
      // Intro and splash images are dropped before loading so their memory can be reclaimed for
      // the game's assets.
      System.gc();
      if (!loadingDone) { // one step per tick
        int result = game.loadAssets(loadStep);
        // A result of -1 restarts loading from step 0; any other value besides 0 and 1 leaves
        // loadStep unchanged and retries the same step next tick.
        if (result == -1) {
          loadStep = 0;
        } else if (result == 1) { // 1: next step
          loadStep++;
        } else if (result == 0) { // 0: done with loading
          loadingDone = true;
          // Returning false tells updateMenu the start-up sequence is done, which ends the
          // start-up menus and selects level 0.
          updateMore = false;
          skipRequested = false;
          state = 3;
        }
      }
    }
    return updateMore;
  }

  // called by GameMIDlet, paints intro/splash/loading based on state
  protected void paintState(Graphics g) {
    if (state == 0) { // intro state
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (introImage != null) {
        g.drawImage(introImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      }
    } else if (state == 1) { // splash state
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0x000000);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (splashImage != null) {
        g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
    } else if (state == 2) { // load bar state
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0x6EBDD6);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (loadingImage != null) {
        g.drawImage(loadingImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        int h = loadingImage.getHeight();
        int w = loadingImage.getWidth();
        g.setColor(0xFFFFFF);
        g.drawRect((screenWidth >> 1) - (w >> 1), (screenHeight >> 1) + h, w, 5);
        // Bar fill assumes ten steps: at loadStep 4 with an image 60 wide, the fill is (5 * 60)
        // / 10 = 30 pixels.
        g.fillRect((screenWidth >> 1) - (w >> 1), (screenHeight >> 1) + h, ((loadStep + 1) * w) / 10, 5);
      }
    }
  }

  // called by the main loop every frame, updates game state
  public void onFrame(int delta, int elapsed) {
    game.update(delta);
  }

  // called to sync up sound control with the sound setting
  protected void refreshSound() {
    boolean oldSound = soundOn;
    if (SettingsStore.getSetting(3) == 0) {
      soundOn = true;
    } else {
      soundOn = false;
    }
    sound.setEnabled(soundOn);
    // Only a switch from off to on triggers play; play ignores resource -1, so this call has no
    // effect on MusicPlayer.
    if (!oldSound && soundOn) {
      sound.play(-1, -1);
    }
  }

  // called when this screen becomes current, sets up the screen for gameplay
  public void enter() {
    // The back command and its image are built once and reused on every later enter.
    if (leaveCommand == null) {
      commandImage = ResourceLoader.loadImage(3, "r");
      leaveCommand = new Command(ResourceLoader.getString(71), Command.BACK, 1);
    }
    // Setting 4 is set to 1 in the GameMIDlet constructor, so the saved message box branch is
    // taken unless something resets it.
    if (SettingsStore.getSetting(4) == 1) { // show saved message box
      if (MessageDialog.hasSavedArgs) {
        MessageDialog.showBox(MessageDialog.savedX, MessageDialog.savedY, MessageDialog.savedWidth, MessageDialog.savedHeight, MessageDialog.savedFill, MessageDialog.savedAlign, MessageDialog.savedColors);
        MessageDialog.setText(MessageDialog.savedText);
      }
    } else {
      game.setStage();
    }
    sound.play(20, -1);
    game.resume(); // let game know should start
    // Cleared so the next pause or menu switch pauses the game again.
    gamePaused = false;
    canvas.setCommand(leaveCommand, commandImage);
    SettingsStore.setValue(6, 0);
  }

  // called every frame, switches to the menu when the game is finished or the command was chosen
  public void tick() {
    if (game.isFinished()) {
      SettingsStore.setValue(6, 1);
      nextAction = 2;
    }
    // nextAction is consumed and reset every tick, so a request from onCommand or onPause acts
    // only once.
    switch (nextAction) {
      case 1 :
        canvas.clearCommand(leaveCommand);
        menuScreen.handleOption(1);
        break;
      case 2 :
        if (!gamePaused) {
          game.pause();
          gamePaused = true;
        }
        canvas.clearCommand(leaveCommand);
        menuScreen.handleOption(2);
        sound.play(-1, -1);
        break;
    }
    nextAction = 0;
  }

  // called when game should be painted, paints game
  public void paint(Graphics g, boolean showFPS) {
    game.render(g);
  }

  // called when a key is pressed, skips intro/splash until the game has started
  public void onPress(int code, int action) {
    if (state == 3) {
      game.onKey(code, action);
    } else {
      skipRequested = true;
    }
  }

  // called when a key repeats
  public void onRepeat(int code, int action) {
    // not used
  }

  // called when a key is released, updates gameplay if it is started
  public void onRelease(int code, int action) {
    if (state == 3) {
      game.onKeyReleased(code, action);
    }
  }

  // called when a command is chosen, leaves the game for the menu
  public void onCommand(Command c) {
    if (c == leaveCommand) {
      nextAction = 2;
    }
  }

  // gets constant integer version of codes
  public int[][] getScoreTables() {
    return scoreTables;
  }

  // called every frame before the game updates, requests a full repaint
  protected void beforeFrame(int delta, int elapsed) {
    // Forces paintOverlay to repaint the whole background on this frame.
    SettingsStore.repaintAll = true;
    game.updateMenuScene(delta);
  }

  // called by GameMIDlet before the screen paints, paints background, banner and scene when a full repaint is requested
  protected void paintOverlay(Graphics g) {
    // A full repaint clears repaintAll and sets repaintDialog, so this runs once per request.
    if (SettingsStore.repaintAll) {
      g.setColor(0x6EBDD6);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(bannerImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
      game.renderMenuScene(g);
      SettingsStore.repaintAll = false;
      SettingsStore.repaintDialog = true;
    }
  }

}
