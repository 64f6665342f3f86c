import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws its own two soft keys and forwards key, show and hide events to
 * the midlet.
 */
public class GameCanvas extends FullCanvas implements CommandBar{

  protected GameMIDlet game = null; // receives the commands and the key, show and hide events
  private boolean ignoreNextShow = false; // skips the next showNotify after show(true)
  private boolean ignoreNextHide = false; // skips the next hideNotify after show(false)
  private Command leftCommand = null; // command on left soft key
  private Command rightCommand = null; // command on right soft key
  private Image leftImage = null; // image on left soft label instead of String
  private Image rightImage = null; // image on right soft label instead of String
  private Font labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

  // sets the game that receives the events
  public void setGame(GameMIDlet g) {
    game = g;
  }

  // paint game elements
  public void paint(Graphics g) {
    try {
      game.paintFrame(g);
      paintSoftKeys(g);
    } catch (Throwable t) {
    }
  }

  // key was pressed down
  protected void keyPressed(int keyCode) {
    try {
      // -6 and -7 are treated as the left and right soft keys, sent as commands instead of key
      // presses.
      if (keyCode == -6) {
        if (leftCommand != null) {
          game.commandAction(leftCommand, this);
        }
      } else if (keyCode == -7) {
        if (rightCommand != null) {
          game.commandAction(rightCommand, this);
        }
      } else {
        game.onKeyPressed(keyCode);
      }
    }
    catch (Throwable t) {
    }
  }

  // key repeated
  protected void keyRepeated(int keyCode) {
    try {
      // Soft keys never reach the game as repeats or releases, only as commands.
      if (keyCode != -6 && keyCode != -7) {
        game.onKeyRepeated(keyCode);
      }
    }
    catch (Throwable t) {
    }
  }

  // key was released
  protected void keyReleased(int keyCode) {
    try {
      if (keyCode != -6 && keyCode != -7) {
        game.onKeyReleased(keyCode);
      }
    }
    catch (Throwable t) {
    }
  }

  // called when the canvas is hidden, pauses the game
  protected void hideNotify() {
    try {
      // Skips one hide that show(false) announced in advance, so it does not pause the game.
      if (ignoreNextHide) {
        ignoreNextHide = false;
      } else {
        game.pauseApp();
      }
    }
    catch (Throwable t) {
    }
  }

  // called when the canvas is shown, resumes the game
  protected void showNotify() {
    try {
      // Skips the show caused by show(true) so the first display does not run resume.
      if (ignoreNextShow) {
        ignoreNextShow = false;
      } else {
        game.resume();
      }
    }
    catch (Throwable t) {
    }
  }

  // makes the canvas current, or expects it to be hidden
  public void show(boolean disp) {
    if (disp) {
      ignoreNextShow = true;
      Display.getDisplay(game).setCurrent(this);
    } else {
      ignoreNextHide = true;
    }
  }

  public void setCommand(Command c, Image image) {
    // Command type picks the soft key: OK-like types go left, back-like types right; a new command
    // replaces the one on that side.
    switch (c.getCommandType()) {
      case Command.SCREEN :
      case Command.OK :
      case Command.HELP :
      case Command.ITEM :
        leftCommand = c;
        leftImage = image;
        break;
      case Command.BACK :
      case Command.CANCEL :
      case Command.STOP :
      case Command.EXIT :
        rightCommand = c;
        rightImage = image;
        break;
    }
  }

  public void clearCommand(Command c) {
    // Clears the whole side the command's type maps to, whichever command is there now.
    switch (c.getCommandType()) {
      case Command.SCREEN :
      case Command.OK :
      case Command.HELP :
      case Command.ITEM :
        leftCommand = null;
        leftImage = null;
        break;
      case Command.BACK :
      case Command.CANCEL :
      case Command.STOP :
      case Command.EXIT :
        rightCommand = null;
        rightImage = null;
        break;
    }
  }

  // paints soft keys if used
  private void paintSoftKeys(Graphics g) {
    int rootX = 2;
    int rootY = GameMIDlet.screenHeight - 2;
    // Clip height is the font height plus a 6 pixel margin at the screen bottom.
    int rootH = labelFont.getHeight() + 2 + 4;
    int topX = 3;
    int topY = rootY - 1;
    g.setClip(0, GameMIDlet.screenHeight - rootH, GameMIDlet.screenWidth, rootH);
    g.setFont(labelFont);
    if (leftCommand != null) {
      if (leftImage != null) {
        g.drawImage(leftImage, rootX, rootY, Graphics.BOTTOM | Graphics.LEFT);
      } else {
          // Black copies offset one pixel each way outline the white label so it reads on any
          // background.
          g.setColor(0x000000);
          g.drawString(leftCommand.getLabel(), topX - 1, topY, Graphics.BOTTOM | Graphics.LEFT);
          g.drawString(leftCommand.getLabel(), topX, topY - 1, Graphics.BOTTOM | Graphics.LEFT);
          g.drawString(leftCommand.getLabel(), topX + 1, topY, Graphics.BOTTOM | Graphics.LEFT);
          g.drawString(leftCommand.getLabel(), topX, topY + 1, Graphics.BOTTOM | Graphics.LEFT);
          g.setColor(0xFFFFFF);
          g.drawString(leftCommand.getLabel(), topX, topY, Graphics.BOTTOM | Graphics.LEFT);
      }
    }
    if (rightCommand != null) {
      if (rightImage != null) {
        g.drawImage(rightImage, GameMIDlet.screenWidth - 2, rootY, Graphics.BOTTOM | Graphics.RIGHT);
      } else {
          topX = GameMIDlet.screenWidth - 3;
          g.setColor(0x000000);
          g.drawString(rightCommand.getLabel(), topX - 1, topY, Graphics.BOTTOM | Graphics.RIGHT);
          g.drawString(rightCommand.getLabel(), topX, topY - 1, Graphics.BOTTOM | Graphics.RIGHT);
          g.drawString(rightCommand.getLabel(), topX + 1, topY, Graphics.BOTTOM | Graphics.RIGHT);
          g.drawString(rightCommand.getLabel(), topX, topY + 1, Graphics.BOTTOM | Graphics.RIGHT);
          g.setColor(0xFFFFFF);
          g.drawString(rightCommand.getLabel(), topX, topY, Graphics.BOTTOM | Graphics.RIGHT);
      }
    }
  }
}
