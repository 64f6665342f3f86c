/*
 * Keeps a persistent high-score table per game mode and drives the dialogs that show it. attach
 * builds the arrays from the owner's score-table description and loads or creates the "HoF"
 * record; lookup ranks a new result, and insertScore places it and saves. Screens are requested by
 * writing a code into state; onFrame rebuilds the dialog once through refreshCommands, which
 * records the shown screen in lastState. Key and command events set inputPending, and the next
 * frame's handleState turns that into the next state, so refreshCommands must run before
 * handleState reads lastState.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class HighScoreScreen implements Launcher
{
    private Display display;
    /**
     * Names per table; nine slots so that insertScore can push the eighth entry down one place,
     * but only the first eight are saved or shown.
     */
    private String[][] playerNames = null;
    /**
     * Indexed [table][slot][column]; column 0 is the value used for ranking.
     */
    private int[][][] scores = null;
    private String playerName;
    private int[] currentScore;
    /**
     * Index into rowData and the first index of scores, chosen by lookup, the chooser or the
     * single-table shortcut.
     */
    private int selectedRow;
    private GameMIDlet midlet;
    /**
     * One-based place of the last result; it stays 9 when the result did not enter the top eight.
     */
    private int rank;
    private Renderer manager;
    /**
     * Screen requested for the next frame; 0 means nothing to rebuild, and -1 or -2 become an
     * action for tick.
     */
    private int state;
    /**
     * Screen currently shown; event handlers branch on it rather than on state, which onFrame
     * clears to 0.
     */
    private int lastState;
    /**
     * State that Back or Cancel moves to from the current screen.
     */
    private int returnState;

    /**
     * Set by a confirm key or command and consumed by handleState on the next frame.
     */
    private boolean inputPending;
    private Command[] pendingCommands;
    /**
     * Option code passed to the manager by tick; 0 means none.
     */
    private int pendingAction = 0;

    private static CommandBar commandBar;
    private static boolean rankChanged = false;
    private static boolean flag = false;
    /**
     * Per table: element 0 is the title string id and the rest are column header string ids, so
     * each table has length minus one score columns.
     */
    private static int[][] rowData;
    private static Command firstCommand = null;
    private static Command backCommand = null;
    private static Command retryCommand = null;

    public HighScoreScreen()
    {
    }

    public void attach(GameMIDlet owner, Renderer screenManager, CommandBar bar)
    {
        // A table with only a title still gets one score column.
        int columns = 0;

        commandBar = bar;
        this.midlet = owner;
        manager = screenManager;
        this.display = Display.getDisplay(owner);

        rowData = this.midlet.getScoreTables();
        playerNames = new String[rowData.length][9];

        // Column count comes from the first table only, so every table gets the same number of
        // columns.
        columns = rowData[0].length - 1;
        if (columns == 0)
        {
            columns = 1;
        }

        currentScore = new int[columns];

        this.scores = new int[rowData.length][9][columns];

        try
        {
            // A null stream means no saved table exists; an existing one is closed here and reread
            // by loadScores.
            DataInputStream stream = SettingsStore.openInput("HoF");

            if (stream == null)
            {
                // no stored table yet: create an empty one
                SettingsStore.flushStore();
                playerName = " ";
                for (int i = 0; i < this.scores.length; i++)
                    for (int j = 0; j < this.scores[i].length; j++)
                    {
                        playerNames[i][j] = " ";
                        for (int k = 0; k < this.scores[i][j].length; k++)
                        {
                            this.scores[i][j][k] = 0;
                        }
                    }
                saveScores();
            } else
            {
                stream.close();
                stream = null;
                SettingsStore.flushStore();
                loadScores();
            }
        } catch (Exception e)
        {
        }
    }

    private void saveScores()
    {
        try
        {
            DataOutputStream stream = SettingsStore.openOutput("HoF");
            // Record layout: the last player name, then for each table eight entries of a name
            // followed by one int per column; loadScores reads the same order.
            stream.writeUTF(playerName);
            for (int i = 0; i < rowData.length; i++)
            {
                for (int j = 0; j < 8; j++)
                {
                    stream.writeUTF(playerNames[i][j]);
                    for (int k = 0; k < this.scores[i][j].length; k++)
                        stream.writeInt(this.scores[i][j][k]);
                }
            }
            stream.close();
            stream = null;
            SettingsStore.flushStore();
        } catch (Exception e)
        {
        }
    }

    /**
     * Copies values into currentScore, so values must be no longer than the column count. Only a
     * value above the eighth entry's column 0 is inserted; in both cases the table screen (state
     * 4) is shown next.
     */
    public int lookup(int row, int[] values, String name)
    {
        rankChanged = true;

        // Starts below the last place; insertScore lowers it once per entry the new value passes.
        rank = 9;

        for (int i = 0; i < values.length; i++)
        {
            currentScore[i] = values[i];
        }

        selectedRow = row;

        if (currentScore[0] > this.scores[row][7][0])
        {
            // The result is stored under a blank name here.
            name = " ";

            insertScore(currentScore, name);

            state = 4;
        } else
        {
            state = 4;
        }

        return this.rank;
    }

    public void dispose()
    {
    }

    /**
     * Removes the previous screen's commands from the bar, then builds the dialog for state and
     * opens it in the manager with its commands.
     */
    private void refreshCommands()
    {
        if (pendingCommands != null)
        {
            for (int i = 0; i < pendingCommands.length; i++)
            {
                commandBar.clearCommand(this.pendingCommands[i]);
            }

            this.pendingCommands = null;
        }
        if (state == 5)
        {
            // choose one of several tables, or go straight to the only one
            if (rowData.length != 1)
            {
                int j = rowData.length;
                // Lists one item per table, labelled with the table's title string.
                MessageDialog.showList(j, null, 123, 0, 0, 0, -1, -1);
                for (int ii = 0; ii < j; ii++)
                {
                    MessageDialog.setItem(ii, null, ResourceLoader.getString(rowData[ii][0]), 0);
                }
                returnState = -2;
                firstCommand = new Command(ResourceLoader.getString(69), 4, 1);
                backCommand = new Command(ResourceLoader.getString(71), 2, 1);
                pendingCommands = new Command[] {firstCommand, backCommand};
                manager.open(0, j, pendingCommands);
            } else
            {
                selectedRow = 0;

                state = 2;
                // Recursion with state 2 builds the single table directly.
                refreshCommands();
            }
        } else
        {
            if (state == 6)
            {
                MessageDialog.showDialog(null, 125, 0, 0, 0, -1, -1);

                // Prefills string setting 0 with the stored player name; handleState reads it back
                // from there.
                SettingsStore.setString(0, playerName);

                firstCommand = new Command(ResourceLoader.getString(70), 4, 1);
                pendingCommands = new Command[] {firstCommand};
                manager.open(3, 0, pendingCommands);

            } else if (state == 2)
            {
                returnState = -2;

                MessageDialog.showDialog(null, rowData[selectedRow][0], 0, 0, 0, -1, -1);

                MessageDialog.setText(describeScores());

                retryCommand = new Command(ResourceLoader.getString(122), 4, 1);
                backCommand = new Command(ResourceLoader.getString(71), 2, 1);

                // retryCommand is created but only Back is passed to the manager.
                pendingCommands = new Command[] {backCommand};

                manager.open(1, 1, pendingCommands);
            } else
            {
                if (state == 4)
                {
                    returnState = -2;

                    MessageDialog.showDialog(null, rowData[selectedRow][0], 0, 0, 0, -1, -1);

                    MessageDialog.setText(describeScores());

                    retryCommand = new Command(ResourceLoader.getString(122), 2, 1);
                    firstCommand = new Command(ResourceLoader.getString(71), 2, 1);

                    pendingCommands = new Command[] {firstCommand};

                    manager.open(1, 1, pendingCommands);
                }
            }
        }
        // Runs after the branches above and replaces the -2 set for state 2, so Back returns to
        // the chooser only when there are several tables.
        if (state == 2)
        {
            if (rowData.length != 1)
            {
                returnState = 5;
            } else
            {
                returnState = -2;
            }

        }

        if (state == -2)
        {
            pendingAction = 2;
        }
        if (state == -1)
        {
            pendingAction = 1;
        }
        lastState = state;
    }

    /**
     * Called once per confirm, on the frame after the event. Example: with the chooser shown
     * (lastState 5) and the second item picked, selectedRow becomes 1 and state 2 builds that
     * table on the same frame pass.
     */
    private void handleState()
    {
        switch (lastState)
        {
            case 2:
            case 4:
                state = 1;
                break;
            case 5:
                // SettingsStore.selectedItem holds the list item picked in the chooser dialog.
                selectedRow = SettingsStore.selectedItem;
                state = 2;
                break;
            case 6:
                state = 4;
                playerName = SettingsStore.getString(0);

                // Stores the current result under the entered name and saves the whole record.
                insertScore(currentScore, this.playerName);
        }
    }

    private void loadScores()
    {
        try
        {
            DataInputStream stream = SettingsStore.openInput("HoF");
            playerName = stream.readUTF();
            for (int i = 0; i < rowData.length; i++)
            {
                for (int j = 0; j < 8; j++)
                {
                    playerNames[i][j] = stream.readUTF();
                    // Relies on the stored column count matching the current table description.
                    for (int k = 0; k < scores[i][j].length; k++)
                        scores[i][j][k] = stream.readInt();
                }
            }
            stream.close();
            stream = null;
            SettingsStore.flushStore();
        } catch (Exception e)
        {
        }
    }

    /**
     * Builds the text of the selected table: an optional rank line, a header row when there are
     * two or more columns, then eight numbered lines formatted by the owner.
     */
    private String describeScores()
    {
        StringBuffer buffer = new StringBuffer();

        // The rank line appears only once after lookup, since rankChanged is cleared at the end; a
        // rank of 9 prints string 119 followed by 8.
        if ((rank <= 8) && (rankChanged))
        {
            // Fills the single placeholder of string 118 with the rank number.
            buffer.append(new StringBuffer().append(ResourceLoader.formatString(118, new String[] {new StringBuffer().append("").append(rank).toString()})).append("\\n").toString());
        } else if (rankChanged)
        {
            buffer.append(new StringBuffer().append(ResourceLoader.getString(119)).append(8).append("\\n").toString());
        }

        if (rowData[selectedRow].length > 2)
        {
            buffer.append("  ");
            for (int i = 1; i < rowData[selectedRow].length; i++)
            {
                buffer.append(new StringBuffer().append(ResourceLoader.getString(rowData[selectedRow][i])).append("  ").toString());
            }
            buffer.append("\\n");
        }

        for (int j = 0; j < 8; j++)
        {
            buffer.append(new StringBuffer().append(j + 1).append(".").toString());
            for (int l = 0; l < scores[selectedRow][j].length; l++)
            {
                buffer.append(new StringBuffer().append("  ").append(midlet.formatValue(selectedRow, l, scores[selectedRow][j][l])).toString());
            }
            // No line break after the eighth line.
            if (j < 7)
            {
                buffer.append("\\n");
            }
        }

        rankChanged = false;
        return buffer.toString();
    }

    /**
     * Ranks by column 0 only, and an equal value is placed below the existing entry. Example:
     * column 0 values 100,90,80,70,60,50,40,30 and a new 75: slots 7 down to 3 are each shifted
     * one place down (rank 9 becomes 4), at slot 2 the value 80 is not passed, so the copy goes
     * into slot 3.
     */
    private void insertScore(int[] values, String name)
    {
        // The copy keeps later changes to currentScore out of the table.
        int[] copy = new int[values.length];

        for (int i = 0; i < values.length; i++)
        {
            copy[i] = values[i];
        }

        // walk up from the last place, shifting lower entries down until the slot is found
        boolean searching = true;
        for (int j = 7; j >= 0; j--)
        {
            if ((values[0] > scores[selectedRow][j][0]) && (searching))
            {
                // Moves the row reference, so slot j and j+1 share one array until slot j is
                // overwritten.
                scores[selectedRow][(j + 1)] = scores[selectedRow][j];
                playerNames[selectedRow][(j + 1)] = playerNames[selectedRow][j];
                rank -= 1;
                if (j == 0)
                {
                    scores[selectedRow][j] = copy;
                    playerNames[selectedRow][j] = name;
                    searching = false;
                }
            }
            if ((values[0] > scores[selectedRow][j][0]) || (!searching))
            {
                continue;
            }
            scores[selectedRow][(j + 1)] = copy;
            playerNames[selectedRow][(j + 1)] = name;
            searching = false;
        }

        saveScores();
    }

    public void tick()
    {
        // Hands a leave or back request to the manager once, then clears it.
        if (pendingAction != 0)
        {
            manager.handleOption(pendingAction);
            pendingAction = 0;
        }
    }

    public void enter()
    {
        // Setting 5 equal to 1 requests the chooser on entry; it is reset to 0 so the request is
        // used once.
        if (SettingsStore.getSetting(5) == 1)
        {
            rankChanged = false;
            state = 5;
            SettingsStore.saveSetting(5, 0);
        }
    }

    public void onFrame(int delta, int elapsed)
    {
        // Resetting to 0 after rebuilding keeps the dialog from being rebuilt on every frame.
        if (state != 0)
        {
            refreshCommands();
            state = 0;
        }

        if (inputPending)
        {
            handleState();
            inputPending = false;
        } else
        {
            manager.onFrame(delta, elapsed);
        }
    }

    public void paint(Graphics graphics, boolean redraw)
    {
        MessageDialog.paint(graphics);
    }

    public void onPress(int keyCode, int action)
    {
        // Key code 53 is KEY_NUM5 and game action 8 is FIRE; they confirm only on the chooser and
        // are swallowed on other screens, while the name screen (6) receives every key through the
        // manager.
        if (((keyCode == 53) || (action == 8)) && (lastState != 6))
        {
            if (lastState == 5)
            {

                inputPending = true;
            }
        } else
        {
            manager.onPress(keyCode, action);
        }
    }

    public void onRepeat(int code, int action)
    {
    }

    public void onRelease(int code, int action)
    {
    }

    public void onCommand(Command command)
    {
        // Command types 2, 3 and 4 are BACK, CANCEL and OK.
        switch (command.getCommandType())
        {
            case 2:
            case 3:
                if (lastState == 6)
                {
                    manager.onCommand(command);
                } else
                {
                    // Back or cancel goes to the state chosen when the screen was built: the
                    // chooser, or -2 to leave.
                    state = this.returnState;
                }
                break;
            case 4:
                inputPending = true;
                break;
        }
    }
}
