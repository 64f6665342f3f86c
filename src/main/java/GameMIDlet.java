import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Owns the main loop thread, frame timing, start-up menus and screen switching; subclasses supply
 * the start-up sequence and game hooks.
 */
public abstract class GameMIDlet extends MIDlet
  implements Runnable, CommandListener, Screen {

  private int elapsedTotal = -1; // milliseconds accumulated since the last timing reset
  private long lastTickMillis = -1; // timestamp of the last frame
  private int sampleIndex = -1; // index of the current delta sample
  private int[] frameTimes = null; // recent delta samples
  private int smoothedDelta = -1; // sum of the recent delta samples
  private Screen currentScreen = null; // screen currently visible
  protected CommandBar canvas = null; // canvas the game draws on
  protected SoundControl sound = null; // sound control
  protected SumeaVibra vibration = null;
  protected Renderer menuScreen = null; // menu screen
  protected Launcher launcher = null; // launcher screen
  private boolean exitRequested = false; // true when exit requested
  private boolean started = false; // true once the app has been started
  private boolean destroyed = false; // true once destroyApp has been called
  private boolean paused = false; // true while the app is paused
  private boolean cleanedUp = false; // true when cleanup called
  private boolean paintFlag = false; // passed to the screen when painting
  private boolean repainting = false; // true while a repaint requested by repaintNow is in progress
  private boolean loaded = false;
  private static Thread workerThread = null; // unused
  private static int launchCount = 0; // unused
  private static boolean vibrationEnabled = false; // unused
  private boolean running = false; // true while the start-up menus run
  public int menuState = -1; // -1: init, 1: language select, 2: sound select, 3: intro and loading
  private Command pendingCommand = null; // command not yet processed
  private boolean menuBuilt = false; // true once the sound question has been set up
  private Command okCommand = null; // ok command of the start-up menus
  private Command backCommand = null; // cancel command of the sound question
  private int menuIndex, menuCount; // index of menu selected item, count of how many items in the menu
  String[] menuLabels = null; // array of labels
  private boolean menuReady = false; // true once the language menu has been set up
  private Thread gameThread = null; // thread running the main loop
  public static int screenWidth, screenHeight; // width/height used for game
  private static GameMIDlet instance; // instance of GameMIDlet within MIDlet

  // called once when the app releases its resources
  protected abstract void cleanup();
  // called when the app is first started, loads saved progress
  protected abstract void loadProgress();
  // called on resume while the start-up menus are not active
  protected abstract void clearPaused();
  // called when the app is paused
  protected abstract void onPause();
  // called when the app is destroyed
  protected abstract void onDestroy();
  // called when the app is first started
  protected abstract void onStart();
  // called when the app is stopping
  protected abstract void onStop();
  // called when the start-up menus are built
  protected abstract void loadImages();
  // called when the start-up menus are finished
  protected abstract void unloadImages();
  // updates the start-up sequence, returns false when it is done
  protected abstract boolean update(int delta, int elapsed);
  // paints the start-up sequence
  protected abstract void paintState(Graphics g);
  // paints under the current screen when a full repaint is requested
  protected abstract void paintOverlay(Graphics g);
  // called every frame before the current screen is updated
  protected abstract void beforeFrame(int delta, int elapsed);
  // called every frame while the menu screen stays current
  protected abstract void refreshSound();
  // gets array of codes
  public abstract int[][] getScoreTables();
  // formats a value for display
  public abstract String formatValue(int table, int column, int value);
  // called when a key is pressed
  public abstract void onPress(int code, int action);

  public GameMIDlet() {
    instance = this;
    try {
      frameTimes = new int[8];
      resetTiming();
      canvas = Platform.createCanvas();
      screenWidth = ((Canvas) canvas).getWidth();
      screenHeight = ((Canvas) canvas).getHeight();
      sound = Platform.createSound();
      // Setting 0 is set to 1 before settings are loaded, so a stored value can replace it.
      SettingsStore.setValue(0, 1);
      menuScreen = new Renderer(canvas);
      SettingsStore.loadSettings();
      ResourceLoader.load();
      // With only one locale, setting 2 is set to 1 up front.
      if (ResourceLoader.readLocales().length == 1) {
        SettingsStore.setValue(2, 1);
      }
      MessageDialog.initialize(menuScreen.getColors());
      SettingsStore.setValue(4, 1);
      launcher = Platform.createLauncher();
      launcher.attach(this, menuScreen, canvas);
    }
    catch (Throwable e) {
    }
  }
 
  // called to get the instance of GameMIDlet, used to get values
  public static GameMIDlet getInstance() {
    return instance;
  }

  // called to do cleanup exactly once
  private void releaseAll() {
    // cleanedUp makes this safe to call from both destroyApp and the end of run.
    if (!cleanedUp) {
      cleanup();
      ResourceLoader.closeStreams();
      cleanedUp = true;
    }
  }

  // called when the app is started, resumes if it was started before
  protected void startApp() {
    try {
      // startApp is called again after each pause, so a later call only resumes instead of
      // rebuilding.
      if (started) {
        resume();
      } else {
        running = true;
        SettingsStore.setValue(1, 1);
        loadProgress();
        onStart();
        canvas.setGame(this);
        canvas.show(true);
        // Only one loop thread is created over the app's life.
        if(gameThread == null) {
          gameThread = new Thread(this);
          gameThread.start();
        }
        started = true;
      }
    }
    catch (Throwable e) {
    }
  }

  // called when the app is paused, also from the canvas when it is hidden
  protected void pauseApp() {
    try {
      paused = true;
      onPause();
    }
    catch (Throwable e) {
    }
  }

  // called when the app continues after a pause, also from the canvas when it is shown again
  protected void resume() {
    try {
      // menuState -1 means the start-up menus are not running; then the game's pause flag is
      // cleared.
      if (menuState == -1) {
        clearPaused();
      }
      // Both flags are set so the first frame after a resume repaints everything.
      SettingsStore.repaintDialog = true;
      SettingsStore.repaintAll = true;
      // Resetting the timestamp keeps the paused time out of the next frame delta.
      lastTickMillis = System.currentTimeMillis();
      paused = false;
      if (menuState != -1) {
        MessageDialog.scroll(0);
      }
    }
    catch (Throwable e) {
    }
  }

  // stops the main loop and releases everything
  protected void destroyApp(boolean unconditional) {
    try {
      destroyed = true;
	  exitRequested = true;
	  if (gameThread != null) {
		try {
		  // Waits for run to leave its loop so no frame runs while resources are released.
		  gameThread.join();
		  gameThread = null;
		}
		catch (InterruptedException e) {
		}
	  }
      onStop();
      onDestroy();
      launcher.dispose();
      releaseAll();
    }
    catch (Throwable e) {
    }
  }

  // main loop
  public void run() {
    try {
      while (!exitRequested) {
        if (!paused) {
          // measureFrame runs every unpaused pass, even when nothing is drawn, so the timing keeps
          // up.
          int delta = measureFrame();
          currentScreen = selectScreen();
          if (currentScreen != null) {
            currentScreen.tick();
            // tick may change the level setting, so the screen is chosen again to see if it
            // switched.
            Screen newScreen = selectScreen();
            if (currentScreen != newScreen) {
              if (newScreen != null) {
                newScreen.enter();
                // Timing restarts after the switch so the new screen does not get the time spent
                // entering it.
                resetTiming();
              }
              currentScreen = newScreen;
            } else if (currentScreen == menuScreen) {
              refreshSound();
            }
            if (!exitRequested && !paused) {
              if (currentScreen != this) {
                // The game hook runs before every screen except this one, giving a full repaint on
                // those screens each frame.
                beforeFrame(delta, elapsedTotal);
              }
              currentScreen.onFrame(delta, elapsedTotal);
              repaintNow();
            }
          } else if (running) {
            boolean paint = updateMenu(delta, elapsedTotal);
            if (!exitRequested && !paused) {
              if (paint) {
                repaintNow();
              }
            }
          }
        }
        try {
          // let other threads run; a frame lasts about the 40 ms that resetTiming seeds the frame
          // times with, and never less than the 10 ms that Stage.update counts for it
          Thread.sleep(40);
        }
        catch (Exception e) {
        }
      }
	  sound.release();
      // destroyApp sets destroyed, so this path runs only when the loop ended from level 4, not
      // from the system.
      if (exitRequested && !destroyed && !paused) {
        onStop();
        onDestroy();
        launcher.dispose();
        releaseAll();
        notifyDestroyed();
      }
    }
    catch (Throwable e) {
    }
  }

  // called from run loop, repaints the canvas and waits for it
  public void repaintNow() {
    // paintFrame ignores paints outside this window, so only the loop thread's repaints draw.
    repainting = true;
    Canvas c = (Canvas) canvas;
    c.repaint();
    // serviceRepaints blocks until paint returns, so frame state is not changed while drawing.
    c.serviceRepaints(); // returns when drawing done
	repainting = false;
  }

  // called by the canvas to paint, only paints during repaintNow
  public void paintFrame(Graphics g) {
    if (!repainting) {
      return;
    }
    if (currentScreen != null) {
      if (currentScreen != this) {
        if (SettingsStore.repaintAll) { // we need to repaint the entire screen
          paintOverlay(g);
          SettingsStore.repaintAll = false;
          SettingsStore.repaintDialog = true;
        }
      }
      currentScreen.paint(g, paintFlag);
    } else if (running) {
      paintMenu(g);
    }
  }

  /**
   * Called by the canvas to notify that a key has been
   * pressed.
   *
   * @param keyCode The key code of the key that was
   * pressed.
   */
  public void onKeyPressed(int keyCode) {
    // Stays 0 if the key has no game action mapping and getGameAction throws.
    int action = 0;
    try {
      action = canvas.getGameAction(keyCode);
    }
    catch(java.lang.Exception e) {
    }
    if (currentScreen != null) {
      currentScreen.onPress(keyCode, action);
    } else if (running) {
      handleMenuKeys(keyCode, action);
    }
  }

  /**
   * Called by the canvas to notify that a key has been
   * repeated.
   *
   * @param keyCode The key code of the key that was
   * repeated.
   */
  public void onKeyRepeated(int keyCode) {
    if (currentScreen != null) {
      currentScreen.onRepeat(keyCode, canvas.getGameAction(keyCode));
    } else if (running) {
      // no action
    }
  }

  /**
   * Called by the canvas to notify that a key has been
   * released.
   *
   * @param keyCode The key code of the key that was
   * released.
   */
  public void onKeyReleased(int keyCode) {
    if (currentScreen != null) {
      currentScreen.onRelease(keyCode, canvas.getGameAction(keyCode));
    } else if (running) {
      // no action
    }
  }

  /**
   * Called by the canvas to notify that a command
   * has been selected from the menu.
   *
   * @param c The command that was selected.
   * @param d The <code>Displayable</code> on which
   * the command was selected on.
   */
  public void commandAction(Command c, Displayable d) {
    if (currentScreen != null) {
      currentScreen.onCommand(c);
    } else if (running) {
      // Commands during the start-up menus are stored and handled by updateMenu on the loop
      // thread.
      pendingCommand = c;
    }
  }

  // creates menu elements
  private void buildMenu() {
    loadImages();
  }

  // destroys menu elements
  private void destroyMenu() {
    unloadImages();
  }

  // called to handle special menu keys
  private void handleMenuKeys(int code, int action) {
    switch (menuState) {
      case 1 :
        if (code == '8' || action == Canvas.DOWN) {
          if (menuIndex < menuCount - 1) {
            // SettingsStore.selectedItem is the highlighted item; MessageDialog.scroll moves the
            // list the same way.
            SettingsStore.selectedItem++;
            MessageDialog.scroll(1);
            menuIndex++;
            canvas.clearCommand(okCommand);
            // The left soft key label always shows the highlighted locale's name.
            okCommand = new Command(menuLabels[menuIndex], Command.OK, 1);
            canvas.setCommand(okCommand, null);
          }
        } else if (code == '2' || action == Canvas.UP) {
          if (menuIndex > 0) {
            SettingsStore.selectedItem--;
            MessageDialog.scroll( -1);
            menuIndex--;
            canvas.clearCommand(okCommand);
            okCommand = new Command(menuLabels[menuIndex], Command.OK, 1);
            canvas.setCommand(okCommand, null);
          }
        } else if (code == '5' || action == Canvas.FIRE) {
          pendingCommand = okCommand;
        }
        break;
      case 3 :
        onPress(code, action);
        break;
    }
  }

  // updates current screen only if in menu, returning true if
  // the renderer should be drawn
  private boolean updateMenu(int delta, int elapsed) {
    boolean paint = true;
    switch (menuState) {
      case -1 : // first state of creating menu screen
        buildMenu();
        menuState = 1;
        // Recurses once so the language menu is set up on the same pass.
        paint = updateMenu(delta, elapsed);
        break;
      case 1 : // wait for language selection
        // With no changed settings, both language and sound questions are skipped.
        if (!SettingsStore.settingsDirty) {
          menuState = 2;
          break;
        }
        if (!menuReady) {
          String[] locales = ResourceLoader.readLocales();
          menuCount = locales.length;
          menuLabels = new String[menuCount];
          for (int i = 0; i < menuCount; i++) {
            // Loading each locale's strings in turn fetches string 69 in that language; menuIndex
            // selects the one loaded for use afterwards.
            ResourceLoader.loadStrings(i);
            menuLabels[i] = ResourceLoader.getString(69);
          }
          menuIndex = ResourceLoader.findLocaleIndex();
          // Falls back to the first locale when none matches.
          if (menuIndex == -1) {
            menuIndex = 0;
          }
          okCommand = new Command(menuLabels[menuIndex], Command.OK, 1);
          canvas.setCommand(okCommand, null);
          MessageDialog.showList(locales.length, null, -1, 1, 0, 0, screenWidth, screenHeight);
          for (int i = 0; i < locales.length; i++) {
            MessageDialog.setItem(i, null, locales[i], 0);
          }
          SettingsStore.selectedItem = menuIndex;
          menuReady = true;
        } else if (pendingCommand != null) {
          if (pendingCommand == okCommand) {
            // ok pressed, option selected
            ResourceLoader.loadStrings(menuIndex);
            SettingsStore.saveSetting(2, menuIndex);
            MessageDialog.refresh();
            canvas.clearCommand(okCommand);
            okCommand = null;
            menuState = 2;
          }
          pendingCommand = null;
        }
        break;
      case 2 : // wait for soft key selection (sound option)
        if (!menuBuilt) {
          okCommand = new Command(ResourceLoader.getString(73), Command.OK, 1);
          backCommand = new Command(ResourceLoader.getString(74), Command.CANCEL, 1);
          canvas.setCommand(okCommand, null);
          canvas.setCommand(backCommand, null);
          MessageDialog.showDialog(ResourceLoader.loadImage(0, "r"), -1, 1, 0, 0, screenWidth, screenHeight);
          MessageDialog.setText(ResourceLoader.getString(75));
          SettingsStore.repaintDialog = true;
          menuBuilt = true;
        } else if (pendingCommand != null) {
          if (pendingCommand == okCommand) {
            SettingsStore.saveSetting(3, 0);
            if (sound != null) {
              sound.setEnabled(true);
            }
          } else if (pendingCommand == backCommand) {
            SettingsStore.saveSetting(3, 1);
            if (sound != null) {
              sound.setEnabled(false);
            }
          }
          MessageDialog.refresh();
          canvas.clearCommand(okCommand);
          canvas.clearCommand(backCommand);
          okCommand = null;
          backCommand = null;
          menuState = 3;
          // Clearing settingsDirty keeps the questions from showing again on the next start-up.
          SettingsStore.settingsDirty = false;
        }
        break;
      case 3 :
        if (!update(delta, elapsed)) {
          destroyMenu();
          menuState = -1;
          running = false; // exit the menu
          paint = false;
          // Level 0 makes selectScreen return the menu screen next frame.
          SettingsStore.setLevel(0);
        }
        break;
    }
    return paint;
  }

  // paints current menu if have one
  private void paintMenu(Graphics g) {
    switch (menuState) {
      case 1 :
        // Both flags are set on each language list paint so the whole list redraws.
        SettingsStore.repaintAll = true;
        SettingsStore.repaintDialog = true;
        MessageDialog.paint(g);
        break;
      case 2 :
        MessageDialog.paint(g);
        break;
      case 3 :
        paintState(g);
        break;
    }
  }

  // resets timing calculations
  protected void resetTiming() {
    elapsedTotal = 0;
    lastTickMillis = System.currentTimeMillis();
    sampleIndex = 0;
    for (int i = 0; i < 8; i++) {
      // Eight samples of 40 ms seed the average, so it starts at 320 / 8 = 40 ms.
      frameTimes[i] = 40;
    }
    smoothedDelta = 320;
  }

  // measures a frame for smoothed delta time in milliseconds
  private int measureFrame() {
    long current = System.currentTimeMillis();
    int delta = (int) (current - lastTickMillis);
    // elapsedTotal keeps the raw delta; only the smoothed sample is capped.
    elapsedTotal += delta;
    lastTickMillis = current;
    // Capped so one long stall moves the average by at most 500 / 8 = 62 ms.
    if (delta > 500) {
      delta = 500;
    }
    smoothedDelta -= frameTimes[sampleIndex];
    smoothedDelta += delta;
    frameTimes[sampleIndex] = delta;
    // & 7 wraps the index over the eight slots; it needs the array size to stay a power of two.
    sampleIndex = (sampleIndex + 1) & 7;
    return smoothedDelta >> 3;
  }

  // returns the screen to show, null if menu should be active
  private Screen selectScreen() {
    // While the start-up menus run, no screen is current and run drives updateMenu instead.
    if (running) {
      return null;
    }
    switch (SettingsStore.getLevel()) {
      case 0 :
        return menuScreen;
      case 1 :
        return this;
      case 2 :
        return launcher;
      case 3 :
        // Level 3 keeps the current screen, as does any level other than 0 to 4.
        return currentScreen;
      case 4 :
        // Level 4 ends the main loop.
        exitRequested = true;
        return null;
    }
    return currentScreen;
  }
}
