/*
 * Plays a menu flow stored as one packed byte resource. The constructor copies the resource into
 * rawData, reads its header, and opens screen 1. loadScreen finds a screen's record through an
 * offset table, follows branch records, and leaves the static reader positioned for buildScreen,
 * which reads the rest of the record into itemTable, itemLabels, itemOptions and commands. Key and
 * command handlers only set flags; onFrame consumes them in a fixed order and may load another
 * screen. Level changes are staged in pendingState and applied by tick through SettingsStore.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives list, text, page and edit screens described by the packed resource "m". Most state is
 * static and shared.
 */
public class Renderer implements Screen {
    /**
     * These values are compared with screenType, and MODE_LIST and MODE_TEXT are also compared
     * with inputMode.
     */
    private final static int MODE_LIST=0,MODE_TEXT=1,MODE_PAGE=2,MODE_EDIT=3;
    private final static String resourcePath=new String("m");
    /**
     * Nine ints read from the resource header, returned as-is by getColors.
     */
    private static int[] params;
    /**
     * One row per visible item with eight columns: key or setting id, target screen, action bit
     * mask, sub-label count, first sub-label index, option count, first option index, and state.
     */
    private static int[][] itemTable;
    private static String[] itemLabels;
    private static int[] itemOptions;
    private static int itemCount;
    private static byte[] rawData;
    private static int primaryTarget,secondaryTarget,screenType;
    private static DataInputStream reader;
    private static boolean pendingBuild=false,selectPending=false,backPending=false;
    private static int scrollDelta,actionPending;
    private static CommandBar display;
    private static Command[] commands;
    private static boolean needsRefresh;
    private static int pendingState;
    /**
     * One string per numeric key, cycled through by repeated presses while editing.
     */
    private static String[] digitChars=new String[10];
    private StringBuffer inputText;
    /**
     * idleTimer counts down in onFrame; when it reaches zero the multi-tap cycle on lastDigit
     * ends.
     */
    private int lastDigit=-1,charIndex,idleTimer;
    private boolean inputCommitted=true;
    private int inputField,inputMode;
    private Command inputCommand;

    public Renderer(CommandBar screen) {
        int screenCount,digit;

        try {
            display=screen;
            reader=new DataInputStream(getClass().getResourceAsStream(resourcePath));
            // Exactly 586 bytes are copied, so a longer resource is cut short and a shorter one
            // fails inside the silent catch.
            rawData=new byte[586];
            for (int i=0;i<rawData.length;i++) rawData[i]=reader.readByte();
            reader.close();
            reader=new DataInputStream(new ByteArrayInputStream(rawData));
            params=new int[9];
            // The header starts with a screen count byte followed by one short offset per screen,
            // which is skipped here and read again in loadScreen.
            screenCount=readValue(2);
            readValue(-screenCount*2);
            for (int i=0;i<9;i++) params[i]=readValue(4);
            // A short length followed by that many bytes is skipped.
            readValue(-readValue(3));
            digit=0;
            do {
                StringBuffer buffer=new StringBuffer();
                int len=readValue(2);
                for (int i=0;i<len;i++) buffer.append((char)readValue(2));
                digitChars[digit]=buffer.toString();
            } while (++digit<10);
            reader.close();
            reader=null;
            // One remembered cursor per screen, indexed by screen number minus one.
            SettingsStore.savedSelections=new int[screenCount];
            loadScreen(1); 
        } catch (Exception e) {}
    }

    public int[] getColors() {
        return params;
    }

    public void open(int mode,int data,Command[] commands_) {
        screenType=mode;
        itemCount=data;
        // The cursor is restored from the current screen's saved slot before the dialog is
        // scrolled.
        SettingsStore.selectedItem=SettingsStore.savedSelections[SettingsStore.screenNumber-1];
        MessageDialog.scroll(0);
        if (screenType==MODE_EDIT) {
            // Type 3 is the MIDP CANCEL type, which onCommand handles by deleting the last
            // character.
            inputCommand=new Command(ResourceLoader.getString(129),3,1);
            inputMode=data;
            inputField=0;
            String value=SettingsStore.getString(0);
            inputText=new StringBuffer();
            if (value!=null) inputText.append(value);
            MessageDialog.setText(new StringBuffer().append(inputText.toString()).append("_").toString());
            screenType=MODE_EDIT;
        }
        commands=commands_;
        if (commands_!=null) refreshCommands();
    }

    /**
     * The level is reset to 0 before either target loads; options other than 1 and 2 only reset
     * the level.
     */
    public void handleOption(int option) {
        SettingsStore.setLevel(0);
        switch (option) {
        case 1:
            loadScreen(primaryTarget);
            break;
        case 2:
            loadScreen(secondaryTarget);
            break;
        }
    }

    public void loadScreen(int screen) {
        int x;

        // A fresh reader over rawData starts each lookup at offset zero; buildScreen later reads
        // from where this method stops.
        reader=new DataInputStream(new ByteArrayInputStream(rawData));
        // Skips the count byte and the offsets of earlier screens. For screen 3, five bytes are
        // skipped: one count byte and two shorts.
        readValue(-(2*screen-1));
        // The short read here is a relative offset, so skipping it lands on the screen's record.
        readValue(-readValue(3));
        screenType=readValue(2);
        // Type 7 is a branch: it reads a setting id, skips that setting's value in bytes, and
        // reads the screen number found there. With a setting value of 2, the third byte of the
        // table is the screen that gets loaded.
        if (screenType==7) {
            readValue(2);
            x=SettingsStore.getSetting(readValue(2));
            readValue(-x);
            loadScreen(readValue(2));
        } else {
            primaryTarget=readValue(2);
            secondaryTarget=readValue(2);
            // Types 4, 5 and 6 only request levels 1, 2 and 3. Every other type requests level 0
            // and sets pendingBuild, so the next onFrame reads the rest of the record.
            switch (screenType) {
            case 4:
                pendingState=1;
                break;
            case 5:
                pendingState=2;
                break;
            case 6:
                pendingState=3;
                break;
            default:
                pendingState=0;
                pendingBuild=true;
                break;
            }
            // The request is applied by tick, and only when the level actually changes.
            if (SettingsStore.getLevel()!=pendingState) needsRefresh=true;
            // Screens are numbered from 1, and savedSelections keeps one cursor per screen at index
            // screen-1.
            SettingsStore.screenNumber=screen; 
        }
        // The old screen's commands are removed here, and buildScreen creates new ones.
        if (commands!=null) {
            for (int i=0;i<commands.length;i++) if (commands[i]!=null) display.clearCommand(commands[i]);
        }
        commands=null;
        if (inputCommand!=null) display.clearCommand(inputCommand);
        inputCommand=null;
    }

    public void tick() {
        // MessageDialog is reset before the staged level is stored.
        if (needsRefresh) {
            MessageDialog.reset();
            SettingsStore.setLevel(pendingState);
            needsRefresh=false;
        }
    }

    public void enter() {

    }

    public void onFrame(int delta,int elapsed) {
       // delta is subtracted from idleTimer, which is clamped at 0.
       idleTimer-=delta;
       idleTimer=Math.max(0,idleTimer);
       // After the idle time ends an unfinished edit, the cursor underscore is shown again. This
       // only happens when inputMode is 0 and the text is under the 20-character limit.
       if (idleTimer==0&&!inputCommitted&&screenType==MODE_EDIT&&inputText.length()<20) {
           lastDigit=-1;
           if (inputMode==MODE_LIST) MessageDialog.setText(new StringBuffer().append(inputText.toString()).append("_").toString()); else MessageDialog.setText(inputText.toString());
           MessageDialog.scroll(0);
           inputCommitted=true;
       }
       // The build runs before the queued input is handled, and any input queued before the build
       // is then discarded.
       if (pendingBuild) {
            buildScreen();
            pendingBuild=false;
            scrollDelta=actionPending=0;
            selectPending=false;
       }
       if (scrollDelta!=0) {
           if (screenType==MODE_LIST) {
               // Moves that would leave the range are ignored. With itemCount 5 and the cursor at
               // 4, a down press gives 5 and nothing changes.
               if ((SettingsStore.selectedItem+scrollDelta>=0)&&(SettingsStore.selectedItem+scrollDelta<itemCount)) {
                   SettingsStore.selectedItem+=scrollDelta;
                   MessageDialog.scroll(scrollDelta);
                   SettingsStore.savedSelections[SettingsStore.screenNumber-1]=SettingsStore.selectedItem;
               }
           } else {
               // On a page screen, moving down from the last page goes on to secondaryTarget
               // instead of scrolling.
               if ((screenType==MODE_PAGE)&&(scrollDelta==1)&&MessageDialog.isLastPage()) {
                   MessageDialog.reset();
                   loadScreen(secondaryTarget);
               } else MessageDialog.scroll(scrollDelta);
           }
           scrollDelta=0;
       }
       if (actionPending!=0) {
            // Left and right only act on visible items whose action mask is exactly 4.
            // actionPending, which is -1 or 1, becomes the step direction in applyActions.
            if (screenType==MODE_LIST&&itemTable[SettingsStore.selectedItem][2]==4&&itemTable[SettingsStore.selectedItem][7]==0) applyActions(4);
            actionPending=0;
        }
        if (selectPending) {
            selectPending=false;
            if (screenType==MODE_PAGE) {
                MessageDialog.reset();
                loadScreen(secondaryTarget);
            } else {
                // Screen 10 is the readLocales list; its choice is stored in setting 2 and its
                // strings are loaded.
                if (SettingsStore.screenNumber==10) {
                    SettingsStore.saveSetting(2,SettingsStore.selectedItem);
                    ResourceLoader.loadStrings(SettingsStore.selectedItem);
                    MessageDialog.reset();
                    loadScreen(primaryTarget);
                } else {
                    // Only items whose state is 0 react to selection.
                    if (itemTable[SettingsStore.selectedItem][7]==0) {
                        if (itemTable[SettingsStore.selectedItem][2]==4) {
                            // For a cycle item, selecting steps it forward. actionPending is set
                            // to 1 for the call and cleared afterwards.
                            actionPending=1;
                            applyActions(itemTable[SettingsStore.selectedItem][2]);
                            actionPending=0;
                        } else applyActions(itemTable[SettingsStore.selectedItem][2]);
                    }
                }
            }
        }
        // Back is handled last, after select, so both can take effect in the same frame.
        if (backPending) {
            loadScreen(secondaryTarget);
            backPending=false;
        }
    }
    
    public void paint(Graphics g,boolean valid) {
        MessageDialog.paint(g);
    }
    
    /**
     * Outside edit mode, keys 2, 8, 5, 4 and 6 or the game actions UP, DOWN, FIRE, LEFT and RIGHT
     * only queue input; onFrame acts on it.
     */
    public void onPress(int code,int action) {
        if (screenType==MODE_EDIT) {
            if (code>=Canvas.KEY_NUM0&&code<=Canvas.KEY_NUM9) {
                int digit=code-Canvas.KEY_NUM0;
                // In digit mode each key adds its own digit, from '0' to '9'.
                if (inputMode==MODE_TEXT) editInput((char)(digit+48)); else {
                    // Pressing the same key again replaces the last character with the next one in
                    // that key's string, wrapping around. Three presses of a key whose string has
                    // four characters leave charIndex at 2.
                    if (digit==lastDigit) {
                        charIndex=(charIndex+1)%digitChars[digit].length();
                        inputText.setCharAt(inputText.length()-1,digitChars[digit].charAt(charIndex));
                        SettingsStore.setString(inputField,inputText.toString());
                    } else {
                        charIndex=0;
                        editInput(digitChars[digit].charAt(charIndex));
                    }
                }
                // The first character swaps the back command for the clear command.
                if (inputText.length()==1) refreshCommands();
                lastDigit=digit;
                // A 1200 idle window lets the same key keep cycling. onFrame counts it down.
                idleTimer=1200;
                MessageDialog.setText(inputText.toString());
                MessageDialog.scroll(0);
            } else if (code==Canvas.KEY_POUND||code==Canvas.KEY_NUM8||action==Canvas.DOWN) {
                idleTimer=0;
                lastDigit=-1;
            }
            inputCommitted=false;
            // Key code -8 deletes one character.
            if (code==-8&&screenType==MODE_EDIT&&inputText.length()!=0) editInput((char)0);
        } else if (code==Canvas.KEY_NUM2||action==Canvas.UP) scrollDelta=-1;
        else if (code==Canvas.KEY_NUM8||action==Canvas.DOWN) scrollDelta=1;
        else if (code==Canvas.KEY_NUM5||action==Canvas.FIRE) selectPending=true;
        else if (code==Canvas.KEY_NUM4||action==Canvas.LEFT) actionPending=-1;
        else if (code==Canvas.KEY_NUM6||action==Canvas.RIGHT) actionPending=1;
    }

    public void onRepeat(int code,int action) {

    }

    public void onRelease(int code,int action) {

    }

    public void onCommand(Command command) {
        // Types follow MIDP: 2 is BACK, 4 is OK, 7 is EXIT and 3 is CANCEL. EXIT only requests
        // level 4 through applyActions(2).
        switch (command.getCommandType()) {
        case 2:
            // Back is only queued on list, text and edit screens.
            if (screenType==0||screenType==1||screenType==3) backPending=true;
            break;
        case 4:
            selectPending=true;
            break;
        case 7:
            applyActions(2);
            break;
        case 3:
            if (screenType==MODE_EDIT&&inputText.length()!=0) editInput((char)0);
            break;
        }
    }

    private void editInput(char c) {
        if (c==0) {
            inputText.deleteCharAt(inputText.length()-1);
            inputCommitted=false;
            // the deleted character can no longer be cycled by repeated key presses
            lastDigit=-1;
            if (inputText.length()==0) refreshCommands();
        } else if (inputText.length()<20) inputText.append(c); else inputText.setCharAt(inputText.length()-1,c);
        // Every change is written to SettingsStore right away under inputField.
        SettingsStore.setString(inputField,inputText.toString());
    }

    private void buildScreen() {
        int i,alignment,textId,commandCount;
        Image image;

        // The reader continues right after the two target bytes read by loadScreen.
        alignment=readValue(2);
        textId=readValue(3);
        itemTable=new int[1][8];
        if (screenType==MODE_PAGE) {
            // Page screens use a box inset 20 pixels from each screen edge.
            MessageDialog.showBox(20,20,GameMIDlet.screenWidth-40,GameMIDlet.screenHeight-40,255,alignment,new int[]{-1,-1,-1});
            MessageDialog.setText(ResourceLoader.getString(textId));
        } else {
            image=ResourceLoader.loadImage(readValue(4),"r");
            commandCount=readValue(2);
            commands=new Command[commandCount];
            // Java evaluates arguments left to right, so the label short is read before the
            // command type byte.
            for (i=0;i<commandCount;i++) commands[i]=new Command(ResourceLoader.getString(readValue(3)),readValue(2),1);
            if (screenType==0) {
                itemCount=0;
                if (SettingsStore.screenNumber==10) {
                    String[] list=ResourceLoader.readLocales();
                    MessageDialog.showList(list.length,image,textId,alignment,0,0,-1,-1);
                    itemTable=new int[list.length][8];
                    for (i=0;i<list.length;i++) {
                        MessageDialog.setItem(i,null,list[i],0);
                        itemCount++;
                    }
                    // The cursor starts on the saved choice in setting 2.
                    SettingsStore.savedSelections[SettingsStore.screenNumber-1]=SettingsStore.getSetting(2);
                } else {
                    int itemTotal=readValue(2);
                    MessageDialog.showList(itemTotal,image,textId,alignment,0,0,-1,-1);
                    itemTable=new int[itemTotal][8];
                    itemLabels=new String[readValue(2)];
                    itemOptions=new int[readValue(2)];
                    int labelIndex=0;
                    int optionIndex=0;
                    for (i=0;i<itemTotal;i++) {
                        int key=readValue(2);
                        int state=readValue(2);
                        // A nonzero state flag means the real state comes from SettingsStore. A
                        // state of 1 hides the item.
                        if (state!=0) state=SettingsStore.getValue(key);
                        // Rows are filled by itemCount, so hidden items take no row, and trailing
                        // rows stay unused.
                        itemTable[itemCount][7]=state;
                        if (state!=1) {
                            itemTable[itemCount][0]=key;
                            String label=ResourceLoader.getString(readValue(3));
                            Image itemImage=ResourceLoader.loadImage(readValue(4),"r");
                            itemTable[itemCount][1]=readValue(2);
                            itemTable[itemCount][2]=readValue(2);
                            int subCount=readValue(2);
                            itemTable[itemCount][3]=subCount;
                            itemTable[itemCount][4]=labelIndex;
                            // A cycle item uses the key read next as the setting that picks among
                            // its sub-labels.
                            if (subCount>0) {
                                itemTable[itemCount][0]=readValue(2);
                                // The shown label is the one for the setting's current value. With
                                // the sub-labels On and Off and a value of 1, the label becomes
                                // the Off entry.
                                int labelStart=labelIndex+SettingsStore.getSetting(itemTable[itemCount][0]);
                                for (int sub=0;sub<subCount;sub++) {
                                    itemLabels[labelIndex]=new StringBuffer().append(label).append(" [").append(ResourceLoader.getString(readValue(3))).append("]").toString();
                                    labelIndex++;
                                }
                                label=itemLabels[labelStart];
                            }
                            int optionCount=readValue(2);
                            itemTable[itemCount][5]=optionCount;
                            itemTable[itemCount][6]=optionIndex;
                            if (optionCount>0) {
                                for (int i2=0;i2<optionCount;i2++) {
                                    itemOptions[optionIndex]=readValue(2);
                                    optionIndex++;
                                }
                            }
                            MessageDialog.setItem(itemCount,itemImage,label,state);
                            itemCount++;
                        } else {
                            // A hidden item's record is skipped: 8 bytes of label, image, target
                            // and mask, then the sub-label shorts, plus one setting byte when
                            // there are any, then the option bytes.
                            readValue(-8);
                            int subCount=readValue(2);
                            readValue(-(subCount*2+Math.min(1,subCount)));
                            readValue(-readValue(2));
                        }
                    }
                }
            } else {
                String text=null;
                if (screenType==MODE_EDIT) {
                    inputCommand=new Command(ResourceLoader.getString(129),3,1);
                    inputField=readValue(2);
                    inputMode=readValue(2);
                    String value=SettingsStore.getString(inputField);
                    inputText=new StringBuffer();
                    if (value!=null) inputText.append(value);
                    text=inputText.toString();
                    inputCommitted=false;
                } else if (screenType==MODE_TEXT) {
                    text=ResourceLoader.getString(readValue(3));
                }
                itemTable[0][7]=0;
                // Non-list screens keep one row, so bit 0 of the action mask goes to
                // primaryTarget.
                itemTable[0][1]=primaryTarget;
                itemTable[0][2]=readValue(2);
                int optionTotal=readValue(2);
                itemTable[0][5]=optionTotal;
                // Only optionTotal entries are read, starting at index 0, which matches the
                // default start column of row 0.
                itemOptions=new int[optionTotal*2];
                for (i=0;i<optionTotal;i++) itemOptions[i]=readValue(2);
                MessageDialog.showDialog(image,textId,alignment,0,0,-1,-1);
                MessageDialog.setText(text);
            }
            try {
                reader.close();
            } catch (Exception e) {}
            reader=null;
            // Restores the cursor for the screen just built.
            SettingsStore.selectedItem=SettingsStore.savedSelections[SettingsStore.screenNumber-1];
            refreshCommands();
            MessageDialog.scroll(0);
        }
    }

    private void refreshCommands() {
        if (inputCommand!=null) display.clearCommand(inputCommand);

        // Expects commands to be non-null. Every command is cleared and then added again, so the
        // order stays stable.
        for (int i=0;i<commands.length;i++) {
            display.clearCommand(commands[i]);
            // While edit text is non-empty, BACK commands stay hidden and the clear command is
            // shown in their place.
            if (screenType!=MODE_EDIT||inputText.length()==0||commands[i].getCommandType()!=2) {
                display.setCommand(commands[i],null);
            }
        }
        if (screenType==MODE_EDIT&&inputText.length()!=0) display.setCommand(inputCommand,null);
    }
    
    // positive type reads a value of that kind, negative type skips that many bytes
    private static int readValue(int type) {
        int value=0;

        try {
            switch (type) {
            case 1:
                value=reader.readByte();
                break;
            case 2:
                value=reader.readUnsignedByte();
                break;
            case 3:
                value=reader.readShort();
                break;
            case 4:
                value=reader.readInt();
                break;
            default:
                reader.skipBytes(-type);
                break;
            }
        } catch (Exception e) {}
        return value;
    }

    // each set bit of action triggers one step, highest bit first
    private void applyActions(int action) {
        // opt is 1 shifted left by i. Because higher bits are subtracted first, action >= opt
        // means bit i is set, as long as action is below 256.
        for (int i=7;i>=0;i--) {
            int opt=1;
            for (int j=0;j<i;j++) opt<<=1;
            if (action>=opt) {
                switch (i) {
                // Bit 0 opens the item's target screen with its cursor reset to the top.
                case 0:
                    int target=itemTable[SettingsStore.selectedItem][1];
                    SettingsStore.savedSelections[target-1]=0;
                    loadScreen(target);
                    break;
                // Bit 1 requests level 4, which tick applies later.
                case 1:
                    pendingState=4;
                    needsRefresh=true;
                    break;
                // Bit 2 steps the item's setting by actionPending within its sub-label count. With
                // a count of 3: from 2 going up gives 0. From 0 going down, Java's % gives -1,
                // which wraps to 2.
                case 2:
                    int next=(SettingsStore.getSetting(itemTable[SettingsStore.selectedItem][0])+actionPending)%itemTable[SettingsStore.selectedItem][3];
                    if (next<0) next=itemTable[SettingsStore.selectedItem][3]-1;
                    SettingsStore.saveSetting(itemTable[SettingsStore.selectedItem][0],next);
                    MessageDialog.setItem(SettingsStore.selectedItem,null,itemLabels[itemTable[SettingsStore.selectedItem][4]+next],0);
                    MessageDialog.scroll(0);
                    break;
                // Bit 5 writes the item's options as setting-and-value pairs. The count is the
                // number of ints, so j steps by 2.
                case 5:
                    int count=itemTable[SettingsStore.selectedItem][5];
                    int start=itemTable[SettingsStore.selectedItem][6];
                    for (int j=0;j<count;j+=2) SettingsStore.saveSetting(itemOptions[start+j],itemOptions[start+j+1]);
                    break;
                }
                // Bits 3, 4, 6 and 7 are only cleared here, with no action taken.
                action-=opt;
            }
        }
    }
}
