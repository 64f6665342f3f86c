/*
 * Runs one race session on top of a RaceScene: a per-mode state machine, the HUD, and modal status
 * dialogs. loadAssets forwards a load step to the scene and, only when the scene returns 0,
 * fetches the player and the images that render, drawHud and the key handlers use. setStage picks
 * the starting phase. Each update then adds the elapsed time to timer, runs the mode's step for
 * the current phase, and advances the scene unless a dialog or countdown is showing. phase, timer,
 * round and dialogOpen are shared by all modes. onKey closes dialogs, which lets the waiting
 * phases move on, and isFinished reports the end of the mode's last round.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drives a staged race session. The phase value picks the step: 10-17 are updateTutorial, 20-28
 * are updateCareer, and 30-37 are updateTurns or updateFreeRun, chosen by setting 6.
 */
public class Stage {
    private RaceScene scene;
    private Player2 player;
    private int round;
    /**
     * While true, update freezes the scene, onKey pages the dialog and onKeyReleased drops
     * releases; phases such as 12, 22 and 36 wait for it to turn false.
     */
    private boolean dialogOpen;
    private Image tutorialIcon;
    /**
     * Handed to MessageDialog.showBox for every dialog.
     */
    private int[] dialogColors = new int[]{0, 16711422, 65793};
    private Font font;
    private Image scoreDigits;
    private Image balanceMarker;
    /**
     * Stays 0 until setStage runs, and no mode step acts on 0.
     */
    private int phase;
    /**
     * Milliseconds since a phase last zeroed it; phases compare it against their waits, such as
     * the 3000 ms after a race.
     */
    private int timer;
    private Image countdownImage;
    /**
     * Set only in the countdown phases 23 and 33, and drawn by drawHud only in those phases.
     */
    private int remainderMs;
    private int countdownSecond;
    /**
     * Set when the mode's last round ends; only setStage clears it.
     */
    private boolean finished;
    /**
     * The number of the player whose turn it is in players' turns (mode 5). Static, so it carries
     * across Stage instances. Only setStage (mode 5) resets it to 1, and updateTurns increments it.
     */
    private static int playerTurn;

    public Stage() {
        this.scene = new RaceScene();
        this.phase = 0;
        this.dialogOpen = false;
    }

    /**
     * Returns the scene's result unchanged, so the caller sees 0 exactly when the player and
     * images have been fetched.
     */
    public int loadAssets(int step) {
        int result;
        if ((result = this.scene.loadStep(step)) == 0) {
            this.player = this.scene.getPlayer();
            this.tutorialIcon = ResourceLoader.loadImage(18, "r");
            this.scoreDigits = ResourceLoader.loadImage(8, "r");
            this.balanceMarker = ResourceLoader.loadImage(10, "r");
            this.countdownImage = ResourceLoader.loadImage(9, "r");
            this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        return result;
    }

    /**
     * Setting 6 picks the starting phase; any other value leaves phase and playerTurn unchanged.
     * Mode 5 shares phase 30 with mode 4 but first sets playerTurn to 1; update then routes by
     * setting 6 to updateTurns.
     */
    public void setStage() {
        // Cleared first, so the session starts unfinished even when setting 6 matches no case.
        this.finished = false;
        switch (SettingsStore.getSetting(6)) {
            case 2:
                this.phase = 10;
                break;
            case 3:
                this.phase = 20;
                break;
            case 4:
                this.phase = 30;
                break;
            case 5:
                playerTurn = 1;
                this.phase = 30;
        }

    }

    public void update(int elapsed) {
        // With at least 10 ms per update, timer always moves forward. A phase that zeroes it is
        // therefore followed by a 'timer > 0' check in phase 21 or 31 that passes on the very next
        // update; an elapsed of 0 counts as 10.
        if (elapsed < 10) {
            elapsed = 10;
        }

        this.timer += elapsed;
        switch (SettingsStore.getSetting(6)) {
            case 2:
                this.updateTutorial(elapsed);
                break;
            case 3:
                this.updateCareer(elapsed);
                break;
            case 4:
                this.updateFreeRun(elapsed);
                break;
            case 5:
                this.updateTurns(elapsed);
        }

        // The scene stands still during the countdowns, so racing only begins once phase 24 or 34
        // is reached.
        if (!this.dialogOpen && this.phase != 23 && this.phase != 33) {
            this.scene.update(elapsed);
        }

    }

    public void render(Graphics graphics) {
        this.scene.render(graphics);
        this.drawHud(graphics);
        if (this.dialogOpen) {
            // Sets SettingsStore.repaintDialog each frame, so MessageDialog.paint redraws the dialog
            // body over the freshly drawn scene.
            SettingsStore.repaintDialog = true;
            MessageDialog.paint(graphics);
            // Phases 11 to 19 belong to the tutorial, so only tutorial dialogs get the icon.
            if (this.phase > 10 && this.phase < 20) {
                graphics.drawImage(this.tutorialIcon, 16, 28, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Draws the countdown from a horizontal strip of frames. Seconds 1 to 3 show one 21-px
     * frame, counted from the strip's left edge as 3 - seconds: 3 gives frame 0 and 1 gives frame
     * 2. Second 4 shows a 49-px "GO" region that starts 63 px into the strip. Second 0 and anything
     * above 4 draw nothing. The frame drifts down by millis >> 5, for example 500 ms gives 15 px.
     */
    private void drawCountdown(Graphics graphics, int seconds, int millis) {
        int x = GameMIDlet.screenWidth >> 1;
        int y = (GameMIDlet.screenHeight >> 2) + (millis >> 5);
        if (seconds >= 1 && seconds < 4) {
            x = x - 10;
            y = y - 9;
            seconds = 3 - seconds;
            graphics.setClip(x, y, 21, 18);
            graphics.drawImage(this.countdownImage, x - seconds * 21, y, Graphics.TOP | Graphics.LEFT);
        } else if (seconds == 4) {
            x = x - 24;
            y = y - 9;
            graphics.setClip(x, y, 49, 18);
            graphics.drawImage(this.countdownImage, x - 63, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    private void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        // 60 px on a 176-px-wide screen, scaled: a 240-px screen gives 60*240/176 = 81.
        int barWidth = 60 * GameMIDlet.screenWidth / 176;
        // Speed as a 16.16 fraction of 700: speed 350 gives 32768, half the bar, and anything
        // faster than 700 is capped at a full bar.
        int speedFraction = (int)(this.player.getVelocity().length() * 65536.0F / 700.0F);
        if (speedFraction > 65536) {
            speedFraction = 65536;
        }

        this.drawBar(graphics, 5, 10, barWidth, 8, 16726786, speedFraction, false, true);
        if (this.player.boost > 0.0F) {
            // Boost is drawn over the speed bar's area without a background; drawBar reads boost
            // times 65536 as the fraction, so 0.5 fills half.
            this.drawBar(graphics, 5, 10, barWidth, 8, 7536384, (int)(this.player.boost * 65536.0F), false, false);
        }

        int combo;
        if ((combo = LevelTracker.getCombo()) > 0) {
            // During a combo, its bar fills from the screen's right edge, and the pending score
            // drops to y 20 below it. Otherwise the total score sits at y 10 on a barWidth-wide
            // black background.
            this.drawBar(graphics, GameMIDlet.screenWidth - (barWidth + 5), 10, barWidth, 8, 16702496, combo, true, true);
            this.drawNumber(graphics, GameMIDlet.screenWidth - 5, 20, LevelTracker.getPendingScore(), 0);
        } else {
            this.drawNumber(graphics, GameMIDlet.screenWidth - 5, 10, LevelTracker.getScore(), barWidth);
        }

        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        String message;
        if ((message = LevelTracker.getMessage(0)) != null) {
            graphics.setFont(this.font);
            graphics.setColor(0);
            graphics.drawString(message, 5, 20, Graphics.TOP | Graphics.LEFT);
        }

        if ((message = LevelTracker.getMessage(1)) != null) {
            graphics.setFont(this.font);
            graphics.setColor(0);
            // Centres the message 10 px above the screen's bottom edge.
            graphics.drawString(message, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
        }

        if (this.player.getState() == 2) {
            // Shift binds looser than minus, so this is (screenWidth - barWidth) >> 1, e.g. (176 -
            // 60) >> 1 = 58, which centres the meter.
            int meterX = GameMIDlet.screenWidth - barWidth >> 1;
            int meterY = GameMIDlet.screenHeight - 8 >> 1;
            // Sway ±100 reaches the meter's ends: sway 100 on a 60-px bar puts the marker 30 px
            // right of centre, and the clip hides whatever falls outside the meter.
            int markerX = this.player.getSway() * barWidth / 200 + (GameMIDlet.screenWidth >> 1);
            graphics.setColor(9944530);
            graphics.fillRect(meterX, meterY, barWidth, 8);
            graphics.setClip(meterX, meterY, barWidth, 8);
            graphics.drawImage(this.balanceMarker, markerX, meterY + 1, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(0);
            graphics.drawRect(meterX, meterY, barWidth, 8);
        }

        if (this.phase == 23 || this.phase == 33) {
            this.drawCountdown(graphics, this.countdownSecond, this.remainderMs);
        }

    }

    /**
     * Prints six digits using 5x7 glyphs taken from scoreDigits at x = 5 * digit, advancing
     * 6 px per digit, 36 px in all. The number is right-aligned at "right". With a positive
     * backgroundWidth, that many pixels are blacked out behind it; otherwise only a 37x9 box is.
     * For example, 1234 prints as 001234.
     */
    private void drawNumber(Graphics graphics, int right, int y, int number, int backgroundWidth) {
        graphics.setColor(0);
        if (backgroundWidth > 0) {
            graphics.fillRect(right - backgroundWidth, y, backgroundWidth, 9);
            // The digits take the rightmost 37 px of the wider background.
            right -= 37;
        } else {
            graphics.fillRect(right -= 36, y, 37, 9);
        }

        // Digits start 1 px inside the black box on both axes.
        ++right;
        ++y;
        int divisor = 100000;

        for(int i = 0; i < 6; ++i) {
            int digit = number / divisor;
            // The remainder uses the unclamped quotient, so only the leading digit is capped:
            // 1234567 gives a first quotient of 12, shown as 9, and prints 934567.
            number -= digit * divisor;
            if (digit > 9) {
                digit = 9;
            }

            graphics.drawRegion(this.scoreDigits, 5 * digit, 0, 5, 7, Sprite.TRANS_NONE, right, y, Graphics.TOP | Graphics.LEFT);
            right += 6;
            divisor /= 10;
        }

    }

    private void drawBar(Graphics graphics, int x, int y, int width, int height, int color, int fraction, boolean rightAligned, boolean drawBackground) {
        if (drawBackground) {
            graphics.setColor(9944530);
            graphics.fillRect(x, y, width, height);
        }

        // The fraction is 16.16 fixed point: 32768 on a 60-px bar fills 30 px, and 65536 fills it
        // all.
        int filled = fraction * width >> 16;
        int bottom = y + height;
        int red = (color & 16711680) >> 16;
        int green = (color & 65280) >> 8;
        int blue = color & 255;
        // Each stripe scales every channel by shade / height, and shade drops by one per stripe,
        // so an 8-px bar gets stripes at 8/8, 7/8, 6/8 and 5/8 brightness.
        int shade = height;
        // filled in 2-pixel stripes that darken towards the bottom
        if (rightAligned) {
            for(int row = y; row < bottom; row += 2) {
                graphics.setColor(red * shade / height << 16 | green * shade / height << 8 | blue * shade / height);
                // The right-aligned fill grows leftwards from the bar's right edge.
                graphics.fillRect(x + width - filled, row, filled, 2);
                --shade;
            }
        } else {
            for(int row = y; row < bottom; row += 2) {
                graphics.setColor(red * shade / height << 16 | green * shade / height << 8 | blue * shade / height);
                graphics.fillRect(x, row, filled, 2);
                --shade;
            }
        }

        graphics.setColor(0);
        graphics.drawRect(x, y, width, height);
        if (!rightAligned) {
            int lineBottom = y + height;
            // Ticks at 2/16, 5/16 and 9/16 of the width appear only on left-aligned bars; a 60-px
            // bar gets them at 7, 18 and 33 px.
            graphics.drawLine(x + (width * 2 >> 4), y, x + (width * 2 >> 4), lineBottom);
            graphics.drawLine(x + (width * 5 >> 4), y, x + (width * 5 >> 4), lineBottom);
            graphics.drawLine(x + (width * 9 >> 4), y, x + (width * 9 >> 4), lineBottom);
        }

    }

    /**
     * Career covers rounds setting7+7 through 18. Each round runs intro dialog (21-22),
     * countdown (23), race (24), then the win path (25-26) or the retry path (27-28). Only a win
     * advances the round.
     */
    private void updateCareer(int elapsed) {
        if (this.phase == 20) {
            this.round = SettingsStore.getSetting(7) + 7;
            this.dialogOpen = false;
            this.timer = 0;
            this.phase = 21;
            this.scene.placeOnTrack(0);
        } else if (this.phase == 21) {
            if (this.timer > 0) {
                this.scene.clearHitFlags();
                LevelTracker.startStage(this.round);
                this.showDialog(LevelTracker.getStatusText(), true);
                this.phase = 22;
            }
        } else if (this.phase == 22) {
            if (!this.dialogOpen) {
                this.timer = 0;
                this.phase = 23;
            }
        } else if (this.phase == 23) {
            // This equals timer / 1000. At timer 2500, countdownSecond is 2 and remainderMs is
            // 500.
            this.countdownSecond = this.timer * 5 / 5000;
            this.remainderMs = this.timer % 1000;
            // countdownSecond is 0 (blank) for the first second, then 1 to 3 (frames) and 4 (GO);
            // for example, timer 4200 shows GO. Racing starts once timer passes 5000.
            if (this.timer > 5000) {
                this.timer = 0;
                this.phase = 24;
            }
        } else if (this.phase == 24) {
            // A race ends when the scene reports its end or after 240000 ms, four minutes; a
            // timeout clears the achievements before endLevel and the win check.
            if (this.scene.isFinished() || this.timer > 240000) {
                if (this.timer > 240000) {
                    LevelTracker.resetAchievements();
                }

                this.timer = 0;
                LevelTracker.endLevel();
                // The achievement check runs after endLevel; a win goes to the land animation, and
                // anything else goes to the fall animation and the retry path.
                if (LevelTracker.checkAllAchieved()) {
                    GameMIDlet.getInstance().sound.play(21, 1);
                    this.player.startLandAnim();
                    this.phase = 25;
                } else {
                    GameMIDlet.getInstance().sound.play(22, 1);
                    this.player.startFallAnim();
                    this.phase = 27;
                }
            }
        } else if (this.phase == 25) {
            if (this.timer > 3000) {
                this.showDialog(LevelTracker.getStatusText(), true);
                this.timer = 0;
                this.phase = 26;
            }
        } else if (this.phase == 26) {
            if (!this.dialogOpen) {
                // Past round 18 the session is marked finished. Otherwise the next stage starts
                // and the loop returns to the intro.
                ++this.round;
                this.timer = 0;
                this.scene.placeOnTrack(0);
                if (this.round > 18) {
                    this.finished = true;
                } else {
                    this.scene.clearHitFlags();
                    LevelTracker.startStage(this.round);
                    GameMIDlet.getInstance().sound.play(20, -1);
                    this.phase = 21;
                }
            }
        } else if (this.phase == 27) {
            if (this.timer > 3000) {
                this.showDialog(LevelTracker.getStatusText(), true);
                this.timer = 0;
                this.phase = 28;
            }
        } else if (this.phase == 28 && !this.dialogOpen) {
            this.timer = 0;
            this.scene.placeOnTrack(0);
            this.scene.clearHitFlags();
            LevelTracker.startStage(this.round);
            GameMIDlet.getInstance().sound.play(20, -1);
            this.phase = 21;
        }

    }

    /**
     * Tutorial runs rounds 1 to 7 with no countdown. A round is won when all goals are met while
     * the player is in state 0. It is lost after 30 s, also only in state 0. A loss replays the
     * same round.
     */
    private void updateTutorial(int elapsed) {
        if (this.phase == 10) {
            this.round = 1;
            this.dialogOpen = false;
            this.timer = 0;
            this.phase = 11;
            this.scene.placeOnTrack(0);
        } else if (this.phase == 11) {
            // The tutorial intro waits 1000 ms; the other modes open theirs on the next update.
            if (this.timer > 1000) {
                this.scene.clearHitFlags();
                LevelTracker.startStage(this.round);
                this.showDialog(LevelTracker.getStatusText(), false);
                this.phase = 12;
            }
        } else if (this.phase == 12) {
            if (!this.dialogOpen) {
                this.timer = 0;
                this.phase = 13;
            }
        } else if (this.phase == 13) {
            // The return keeps the timeout test from also running in an update that has just won.
            // If the player is never back in state 0, the round runs on past 30 s.
            if (LevelTracker.checkAllAchieved() && this.player.getState() == 0) {
                LevelTracker.endLevel();
                this.player.startIdleAnim();
                this.timer = 0;
                this.phase = 14;
                return;
            }

            if (this.timer > 30000 && this.player.getState() == 0) {
                this.player.startFallAnim();
                this.timer = 0;
                this.phase = 16;
            }
        } else if (this.phase == 14) {
            if (this.timer > 3000) {
                this.showDialog(LevelTracker.getStatusText(), false);
                this.timer = 0;
                this.phase = 15;
            }
        } else if (this.phase == 15) {
            if (!this.dialogOpen) {
                ++this.round;
                this.timer = 0;
                if (this.round > 7) {
                    this.finished = true;
                } else {
                    this.phase = 11;
                    this.scene.placeOnTrack(0);
                }
            }
        } else if (this.phase == 16) {
            // On the losing path endLevel runs here, 3 s after the fall; a win has already run it
            // in phase 13.
            if (this.timer > 3000) {
                LevelTracker.endLevel();
                this.showDialog(LevelTracker.getStatusText(), false);
                this.timer = 0;
                this.phase = 17;
            }
        } else if (this.phase == 17 && !this.dialogOpen) {
            // Back to 11 with round unchanged, so the same lesson restarts after another 1000 ms
            // wait.
            this.timer = 0;
            this.scene.clearHitFlags();
            this.scene.placeOnTrack(0);
            this.phase = 11;
        }

    }

    /**
     * Plays round 19 + playerTurn, and repeats while playerTurn stays within setting 8, the number
     * of players. Every finish counts as a celebration; there is no failure path.
     */
    private void updateTurns(int elapsed) {
        if (this.phase == 30) {
            // For example, playerTurn 2 plays round 21.
            this.round = 19 + playerTurn;
            this.dialogOpen = false;
            this.timer = 0;
            this.phase = 31;
            this.scene.placeOnTrack(0);
        } else if (this.phase == 31) {
            if (this.timer > 0) {
                this.scene.clearHitFlags();
                LevelTracker.startStage(this.round);
                this.showDialog(LevelTracker.getStatusText(), true);
                this.phase = 32;
            }
        } else if (this.phase == 32) {
            if (!this.dialogOpen) {
                this.timer = 0;
                this.phase = 33;
            }
        } else if (this.phase == 33) {
            this.countdownSecond = this.timer * 5 / 5000;
            this.remainderMs = this.timer % 1000;
            if (this.timer > 5000) {
                this.timer = 0;
                this.phase = 34;
            }
        } else if (this.phase == 34) {
            if (this.scene.isFinished() || this.timer > 240000) {
                if (this.timer > 240000) {
                    LevelTracker.resetAchievements();
                }

                this.timer = 0;
                LevelTracker.endLevel();
                // A finish and a timeout both lead to the land animation; only a timeout also
                // clears achievements.
                this.player.startLandAnim();
                this.phase = 35;
            }
        } else if (this.phase == 35) {
            if (this.timer > 3000) {
                this.showDialog(LevelTracker.getStatusText(), true);
                this.timer = 0;
                this.phase = 36;
            }
        } else if (this.phase == 36) {
            if (!this.dialogOpen) {
                this.timer = 0;
                // With setting 8 at 2, turns 1 and 2 are played and the increment to 3 ends the
                // session.
                ++playerTurn;
                // After the last turn, one more status dialog is shown before finished is set.
                if (playerTurn > SettingsStore.getSetting(8)) {
                    this.showDialog(LevelTracker.getStatusText(), true);
                    this.phase = 37;
                } else {
                    this.scene.clearHitFlags();
                    // Phase 30 reloads round from the new playerTurn and puts the scene back on
                    // the track.
                    this.phase = 30;
                }
            }
        } else if (this.phase == 37 && !this.dialogOpen) {
            this.timer = 0;
            this.finished = true;
        }

    }

    /**
     * A single run of round 19, sharing phase numbers 30-36 with updateTurns. Setting 6 decides
     * which of the two runs.
     */
    private void updateFreeRun(int elapsed) {
        if (this.phase == 30) {
            this.round = 19;
            this.dialogOpen = false;
            this.timer = 0;
            this.phase = 31;
            this.scene.placeOnTrack(0);
        } else if (this.phase == 31) {
            if (this.timer > 0) {
                this.scene.clearHitFlags();
                LevelTracker.startStage(this.round);
                this.showDialog(LevelTracker.getStatusText(), true);
                this.phase = 32;
            }
        } else if (this.phase == 32) {
            if (!this.dialogOpen) {
                this.timer = 0;
                this.phase = 33;
            }
        } else if (this.phase == 33) {
            this.countdownSecond = this.timer * 5 / 5000;
            this.remainderMs = this.timer % 1000;
            if (this.timer > 5000) {
                this.timer = 0;
                this.phase = 34;
            }
        } else if (this.phase == 34) {
            if (this.scene.isFinished() || this.timer > 240000) {
                if (this.timer > 240000) {
                    LevelTracker.resetAchievements();
                }

                this.timer = 0;
                LevelTracker.endLevel();
                this.player.startLandAnim();
                this.phase = 35;
            }
        } else if (this.phase == 35) {
            if (this.timer > 3000) {
                this.showDialog(LevelTracker.getStatusText(), true);
                this.timer = 0;
                this.phase = 36;
            }
        } else if (this.phase == 36) {
            if (!this.dialogOpen) {
                this.timer = 0;
                // There is no next round: closing this dialog ends the session.
                this.finished = true;
            }
        }

    }

    /**
     * Both boxes sit 8 px in from each side and end 18 px above the bottom of a screen of height
     * H. The tall one starts at y 32 (32 + H - 50 = H - 18), the short one at y 75 (75 + H - 93 =
     * H - 18). Setting dialogOpen freezes the scene until onKey closes the dialog.
     */
    private void showDialog(String text, boolean tall) {
        int width = GameMIDlet.screenWidth - 16;
        if (tall) {
            MessageDialog.showBox(8, 32, width, GameMIDlet.screenHeight - 50, 255, 0, this.dialogColors);
            MessageDialog.setText(text);
        } else {
            MessageDialog.showBox(8, 75, width, GameMIDlet.screenHeight - 93, 255, 1, this.dialogColors);
            MessageDialog.setText(text);
        }

        this.dialogOpen = true;
    }

    /**
     * With a dialog open, UP pages back, and DOWN, FIRE or key 5 page forward or, on the last
     * page, close it; the waiting phase sees this on the next update. Otherwise keys act only in
     * the play phases 13, 24 and 34. There key 0 opens the status dialog, tall in career and short
     * in the tutorial, while in the other modes it does nothing. Every other key goes to the
     * player.
     */
    public void onKey(int keyCode, int gameAction) {
        if (this.dialogOpen) {
            if (gameAction == Canvas.UP) {
                MessageDialog.scroll(-1);
            } else if (gameAction == Canvas.DOWN) {
                if (MessageDialog.isLastPage()) {
                    MessageDialog.refresh();
                    this.dialogOpen = false;
                } else {
                    MessageDialog.scroll(1);
                }
            } else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                if (MessageDialog.isLastPage()) {
                    MessageDialog.refresh();
                    this.dialogOpen = false;
                } else {
                    MessageDialog.scroll(1);
                }
            }
        } else if (this.phase == 24 || this.phase == 34 || this.phase == 13) {
            if (keyCode == Canvas.KEY_NUM0) {
                if (SettingsStore.getSetting(6) == 3) {
                    this.showDialog(LevelTracker.getStatusText(), true);
                } else if (SettingsStore.getSetting(6) == 2) {
                    this.showDialog(LevelTracker.getStatusText(), false);
                }
            } else {
                this.player.onKeyPressed(keyCode, gameAction);
            }
        }

    }

    /**
     * Unlike presses, releases reach the player in every phase whenever no dialog is open.
     */
    public void onKeyReleased(int keyCode, int gameAction) {
        if (!this.dialogOpen) {
            this.player.onKeyReleased(keyCode, gameAction);
        }

    }

    public boolean isFinished() {
        return this.finished;
    }

    public void resetPlayer() {
        this.player.refreshAnimation();
    }

    /**
     * Acts only when the player reports loaded; resume restores the saved state under the same
     * check.
     */
    public void pause() {
        if (this.player.isLoaded()) {
            this.player.saveState();
        }

    }

    public void resume() {
        if (this.player.isLoaded()) {
            this.player.restoreState();
        }

    }

    /**
     * Menu update and render go straight to the scene, bypassing phase, timer and HUD.
     */
    public void updateMenuScene(int elapsed) {
        this.scene.updateMenu(elapsed);
    }

    public void renderMenuScene(Graphics graphics) {
        this.scene.renderMenu(graphics);
    }
}
