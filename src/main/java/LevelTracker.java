/*
 * Keeps all state in static fields shared by one level at a time. setup supplies the openLevels
 * array and the Launcher used for ranking, and startStage resets the counters and builds the goal
 * hints with a matching achieved array. The game then feeds handleEvent, finishTurn, setTrack and
 * tick. handleEvent marks the current action in pendingAction and grows combo and streak, while
 * tick scores the running action and, once finishTurn has cleared it, drains combo and banks
 * streak times pendingScore. endLevel settles the level and may rewrite an openLevels entry to
 * storage, and getStatusText then reads the same fields to build the text.
 */
import java.io.DataOutputStream;

/**
 * Tracks per-stage scoring, combos, goals and the end-of-level summary. Scores are kept in fixed
 * point with 8 fractional bits, so the getters shift right by 8. Stages 1 to 7 are tutorial-style
 * with one goal each. Stages 8 to 17 have several goals and can clear an openLevels entry. Stages
 * 20 to 23 are players' turns.
 */
public class LevelTracker
{
    /**
     * Action code committed by the last finishTurn, or -1 after resetTracking. It is compared with
     * pendingAction to tell a new action from a repeat and to detect two-action sequences.
     */
    private static int lastAction = 0;
    /**
     * Action in progress, or -1 when none. tick uses it to choose between scoring the action and
     * draining combo.
     */
    private static int pendingAction = 0;
    private static int stage = 0;
    /**
     * One flag per hint, sized by startStage. A goal is met once its flag is set.
     */
    private static boolean[] achieved = null;
    private static boolean levelEnded = false;
    private static boolean allAchieved = false;
    private static String[] hints = null;
    private static boolean steeredLeft = false;
    private static boolean steeredRight = false;
    private static boolean boostCollected = false;
    private static int starCount = 0;
    private static boolean crashed = false;
    /**
     * Raw combo timer capped at 65536. Each tick without an action subtracts 8 per unit of dt, so
     * a full combo lasts 8192 units of dt.
     */
    private static int combo = 0;
    /**
     * Number of distinct actions chained in the running combo. It multiplies pendingScore when the
     * combo is banked.
     */
    private static int streak = 0;
    private static int totalScore = 0;
    private static int pendingScore = 0;
    /**
     * Totals for action codes 7 to 11, stored at index code minus 7.
     */
    private static int[] counts = null;
    private static int totalCount = 0;
    private static int currentTrack = 0;
    private static int previousTrack = 0;
    /**
     * Time spent in action 14, in dt units.
     */
    private static int grindTime = 0;
    private static int resetCount = 0;
    /**
     * Remaining display time of the two message slots. setMessage sets a slot to 1500 and tick
     * counts it down to 0.
     */
    private static int[] timers = new int[2];
    private static String[] messages = new String[2];
    /**
     * Array passed to setup and written in place. The entries for stages 8 to 17 sit at stage
     * minus 8.
     */
    private static byte[] openLevels = null;
    private static Launcher scoreRank = null;
    private static boolean showResults = false;
    private static int playerNumber = 0;
    /**
     * Indexed by player number minus one. startStage does not clear it, so scores from earlier
     * turns stay.
     */
    private static int[] playerScores = new int[4];
    private static int[] playerIds = null;
    
    public static void setup(byte[] levels, Launcher rank) {
        openLevels = levels;
        scoreRank = rank;
    }
    
    public static void startStage(int level) {
        // Drops any unbanked chain left over from a previous level.
        resetRound();
        totalScore = 0;
        levelEnded = false;
        allAchieved = false;
        counts = new int[5];
        totalCount = 0;
        steeredLeft = false;
        steeredRight = false;
        grindTime = 0;
        starCount = 0;
        crashed = false;
        boostCollected = false;
        timers = null;
        messages = null;
        hints = null;
        achieved = null;
        playerIds = null;
        stage = level;
        timers = new int[2];
        messages = new String[2];
        
        // Each hint is one goal, so the hint count fixes the goal count: none for stage 0, one for
        // stages 1 to 7 and 18 to 23, and three or four for stages 8 to 17. The numbers in the
        // hints match the thresholds in checkAchievements. For example, 10 matches the totalCount
        // rule of stage 8, and 1000 matches the 256000 raw score.
        switch (stage) {
            case 0:
                hints = new String[0];
                break;
            case 1:
                hints = new String[] { ResourceLoader.formatString(39, new String[] { "4", "6" }) };
                break;
            case 2:
                hints = new String[] { ResourceLoader.formatString(41, new String[] { "1", "2", "3" }) };
                break;
            case 3:
                hints = new String[] { ResourceLoader.formatString(43, new String[] { "7", "9" }) };
                break;
            case 4:
                hints = new String[] { ResourceLoader.formatString(45, new String[] { "5", "4", "6" }) };
                break;
            case 5:
                hints = new String[] { ResourceLoader.formatString(47, new String[] { "5" }) };
                break;
            case 6:
                hints = new String[] { ResourceLoader.formatString(49, new String[] { "5", "1", "2", "3" }) };
                break;
            case 7:
                hints = new String[] { ResourceLoader.formatString(50, new String[] { "2", "5" }) };
                break;
            case 8:
                hints = new String[] {
                    ResourceLoader.formatString(16, new String[] { "10" }),
                    ResourceLoader.getString(17),
                    ResourceLoader.getString(18),
                    ResourceLoader.formatString(19, new String[] { "1000" })
                };
                break;
            case 9:
                hints = new String[] {
                    ResourceLoader.getString(20),
                    ResourceLoader.getString(21),
                    ResourceLoader.getString(22),
                    ResourceLoader.formatString(19, new String[] { "2000" })
                };
                break;
            case 10:
                hints = new String[] {
                    ResourceLoader.formatString(23, new String[] { "3" }),
                    ResourceLoader.formatString(24, new String[] { "2" }),
                    ResourceLoader.getString(25),
                    ResourceLoader.formatString(19, new String[] { "3000" })
                };
                break;
            case 11:
                hints = new String[] {
                    ResourceLoader.formatString(23, new String[] { "4" }),
                    ResourceLoader.formatString(24, new String[] { "2" }),
                    ResourceLoader.getString(26),
                    ResourceLoader.formatString(19, new String[] { "5000" })
                };
                break;
            case 12:
                hints = new String[] {
                    ResourceLoader.formatString(23, new String[] { "5" }),
                    ResourceLoader.getString(31),
                    ResourceLoader.formatString(19, new String[] { "8000" })
                };
                break;
            case 13:
                hints = new String[] {
                    ResourceLoader.getString(29),
                    ResourceLoader.formatString(23, new String[] { "6" }),
                    ResourceLoader.formatString(19, new String[] { "9000" })
                };
                break;
            case 14:
                hints = new String[] {
                    ResourceLoader.getString(30),
                    ResourceLoader.formatString(23, new String[] { "7" }),
                    ResourceLoader.formatString(19, new String[] { "10000" })
                };
                break;
            case 15:
                hints = new String[] {
                    ResourceLoader.formatString(23, new String[] { "8" }),
                    ResourceLoader.getString(27),
                    ResourceLoader.formatString(19, new String[] { "12000" })
                };
                break;
            case 16:
                hints = new String[] {
                    ResourceLoader.formatString(23, new String[] { "9" }),
                    ResourceLoader.getString(32),
                    ResourceLoader.formatString(19, new String[] { "13000" })
                };
                break;
            case 17:
                hints = new String[] {
                    ResourceLoader.formatString(24, new String[] { "3" }),
                    ResourceLoader.formatString(23, new String[] { "10" }),
                    ResourceLoader.getString(28),
                    ResourceLoader.formatString(19, new String[] { "15000" })
                };
                break;
            case 18:
                hints = new String[] { ResourceLoader.getString(33) };
                break;
            case 19:
                hints = new String[] { ResourceLoader.formatString(36, new String[] { "1" }) };
                break;
            case 20:
            case 21:
            case 22:
            case 23:
                // Player ids restart in order each turn, and getStatusText sorts them together
                // with playerScores.
                playerIds = new int[] { 1, 2, 3, 4 };
                showResults = false;
                // stages 20-23 are the turns of players 1-4
                playerNumber = stage - 19;
                hints = new String[] { ResourceLoader.formatString(36, new String[] { "" + playerNumber }) };
                break;
        }
        
        // A stage outside 0 to 23 leaves hints null here, so this line throws
        // NullPointerException.
        achieved = new boolean[hints.length];
    }
    
    /**
     * Runs in three passes. The first posts a slot 0 message for events 7 to 11, the second
     * updates state, and the third posts a milestone message when this event raised streak to 4,
     * 5, 6 or 7. The final clamp keeps combo at 65536 or less, whatever was added.
     */
    public static void handleEvent(int event) {
        // Saved so that a milestone fires only on the event that changed streak, not on every
        // later event while streak stays at 4.
        int oldStreak = streak;
        
        switch (event) {
            case 7:
                setMessage(ResourceLoader.getString(3), 0);
                break;
            case 8:
                setMessage(ResourceLoader.getString(4), 0);
                break;
            case 9:
                setMessage(ResourceLoader.getString(5), 0);
                break;
            case 10:
                setMessage(ResourceLoader.getString(1), 0);
                break;
            case 11:
                setMessage(ResourceLoader.getString(2), 0);
                break;
        }
        
        switch (event) {
            case 1:
                steeredLeft = true;
                checkAchievements();
                break;
            case 2:
                steeredRight = true;
                checkAchievements();
                break;
            case 7:
            case 8:
            case 9:
                // Combo and streak grow only when the action differs from the one committed by the
                // last finishTurn, so repeating the same action earns neither.
                pendingAction = event;
                if (pendingAction != lastAction) {
                    combo += 10000;
                    streak++;
                }
                break;
            case 10:
            case 11:
                pendingAction = event;
                if (pendingAction != lastAction) {
                    // 16384 is a quarter of the cap, so four distinct actions of this kind fill
                    // the combo.
                    combo += 16384;
                    streak++;
                }
                break;
            case 12:
                // 12800 raw is 50 points, added straight to totalScore. A zero combo is seeded so
                // that tick starts draining, but streak is not raised.
                totalScore += 12800;
                if (combo == 0) {
                    combo = 16384;
                }
                break;
            case 13:
                pendingAction = 13;
                // The 400 raw units are added only when action 14 was the last committed action.
                // 400 >> 8 is 1 point.
                if (lastAction == 14) {
                    totalScore += 400;
                    setMessage(ResourceLoader.getString(60), 1);
                }
                checkAchievements();
                break;
            case 14:
                pendingAction = event;
                // resetCount grows only when the latest setTrack call changed the track. On the
                // second and third counts, combo jumps straight to the cap.
                if (previousTrack != currentTrack) {
                    resetCount++;
                    if (resetCount == 2) {
                        setMessage(ResourceLoader.getString(57), 1);
                        combo = 65536;
                    }
                    if (resetCount == 3) {
                        combo = 65536;
                        setMessage(ResourceLoader.getString(58), 1);
                    }
                }
                break;
            case 15:
                starCount++;
                checkAchievements();
                break;
            case 16:
                boostCollected = true;
                checkAchievements();
                break;
        }
        
        if (oldStreak != streak) {
            switch (streak) {
                case 4:
                    setMessage(ResourceLoader.getString(54), 1);
                    break;
                case 5:
                    setMessage(ResourceLoader.getString(55), 1);
                    break;
                case 6:
                    setMessage(ResourceLoader.getString(59), 1);
                    break;
                case 7:
                    setMessage(ResourceLoader.getString(61), 1);
                    break;
            }
        }
        
        combo = Math.min(combo, 65536);
    }
    
    /**
     * No action code is -1, so the next action always counts as new. previousTrack also equals
     * currentTrack until setTrack is called.
     */
    public static void resetTracking() {
        resetCount = 0;
        currentTrack = -1;
        previousTrack = -1;
        lastAction = -1;
        pendingAction = -1;
    }
    
    /**
     * Discards the unbanked chain: pendingScore is cleared without being added to totalScore.
     */
    public static void resetRound() {
        crashed = true;
        resetTracking();
        pendingScore = 0;
        streak = 0;
        combo = 0;
    }
    
    /**
     * Commits pendingAction in order. It counts the action if it is 7 to 11, then runs
     * checkAchievements while lastAction still holds the previous action, so that sequence goals
     * see both actions. Only then does it shift the action into lastAction and set pendingAction
     * to -1, which lets tick start draining combo.
     */
    public static void finishTurn() {
        switch (pendingAction) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                counts[pendingAction - 7]++;
                totalCount++;
                break;
        }
        
        checkAchievements();
        
        // On stage 15 a second 10 in a row is stored as 17, so a third 10 differs from lastAction
        // and earns combo again. After that lastAction is back to 10, so repeats of 10 alternate
        // between earning and not earning.
        if (stage == 15 && lastAction == 10 && lastAction == pendingAction) {
            lastAction = 17;
        } else {
            lastAction = pendingAction;
        }
        
        pendingAction = -1;
    }
    
    public static void tick(int dt) {
        timers[0] = Math.max(timers[0] - dt, 0);
        timers[1] = Math.max(timers[1] - dt, 0);
        
        // Only one branch runs per tick, so combo does not drain while an action is pending.
        switch (pendingAction) {
            case -1:
                if (combo > 0) {
                    combo -= dt * 8;
                    if (combo <= 0) {
                        // Banking happens when the combo runs out, also when it lands exactly on
                        // 0 (combo values and drain steps are both multiples of 8).
                        totalScore += streak * pendingScore;
                        // Example: streak 3 with pendingScore 5120 adds 15360 raw, which is 60
                        // points.
                        combo = 0;
                        pendingAction = -1;
                        if (streak > 1) {
                            setMessage(ResourceLoader.formatString(56, new String[] { "" + streak }), 0);
                        }
                        // combo is already 0 and streak is not yet cleared, so the combo == 0 &&
                        // streak >= n goals see the chain that just ended.
                        checkAchievements();
                        streak = 0;
                        pendingScore = 0;
                    }
                }
                break;
            case 7:
            case 8:
            case 9:
                // Rates are raw units per dt. 256 dt of action 7 add 5120, which is 20 points
                // before the streak multiplier, and actions 10 and 11 earn 33 per dt.
                pendingScore += dt * 20;
                break;
            case 10:
            case 11:
                pendingScore += dt * 33;
                break;
            case 14:
                // Action 14 scores straight into totalScore at 10 per dt, outside the streak
                // multiplier, and its time feeds grindTime.
                totalScore += dt * 10;
                grindTime += dt;
                break;
        }
    }
    
    /**
     * index must be 0 or 1. Returns null once that slot's timer has run down.
     */
    public static String getMessage(int index) {
        if (timers[index] != 0) {
            return messages[index];
        }
        return null;
    }
    
    public static int getPendingScore() {
        // Drops the 8 fractional bits, so 5120 raw gives 20 points.
        return pendingScore >> 8;
    }
    
    public static int getScore() {
        return totalScore >> 8;
    }
    
    public static int getBonus() {
        // mult is 0.1 for every stage, so the bonus is a tenth of totalScore: 256000 raw gives
        // 25600, which is 100 points.
        float mult = 0.1f + (float)(stage - 8) * 0.0f;
        return (int)(mult * totalScore) >> 8;
    }
    
    /**
     * Rates how evenly actions 7 to 11 were used, from the mean of the two smallest counts. The
     * sort works in place, so afterwards index i no longer matches action 7 + i.
     */
    public static int getVarietyBonus() {
        int baseScore = totalScore;
        
        // sort counts ascending
        for (int i = 4; i >= 0; i--) {
            for (int j = 0; j < i; j++) {
                if (counts[j] > counts[i]) {
                    counts[j] ^= counts[i];
                    counts[i] ^= counts[j];
                    counts[j] ^= counts[i];
                }
            }
        }
        
        // Example: counts 0, 2, 3, 6 and 9 give (0 + 2) >> 1 = 1, which is the 5% tier. If two
        // action types were never used, the mean is 0 and there is no bonus.
        int avgCount = (counts[0] + counts[1]) >> 1;
        int multiplier;
        
        if (avgCount >= 1 && avgCount < 5) {
            multiplier = (int)(1.05f * totalScore);
        } else if (avgCount >= 5 && avgCount < 8) {
            multiplier = (int)(1.1f * totalScore);
        } else if (avgCount >= 8 && avgCount < 14) {
            multiplier = (int)(1.15f * totalScore);
        } else if (avgCount >= 14 && avgCount < 19) {
            multiplier = (int)(1.2f * totalScore);
        } else if (avgCount >= 19) {
            multiplier = (int)(1.25f * totalScore);
        } else {
            multiplier = baseScore;
        }
        
        // Subtraction binds tighter than the shift, so this converts only the extra raw score
        // above totalScore into points.
        return multiplier - totalScore >> 8;
    }
    
    /**
     * handleEvent for action 14 compares the two values, so only a change made by the latest call
     * counts toward resetCount.
     */
    public static void setTrack(int track) {
        previousTrack = currentTrack;
        currentTrack = track;
    }
    
    /**
     * Needs at least one goal: after startStage(0), achieved is empty and the write to index 0
     * throws. Only index 0 stays unmet, so getStatusText reads only hints[0], and the one-entry
     * hints array stays in range even when achieved is longer.
     */
    public static void resetAchievements() {
        // mark all as achieved except index 0
        for (int i = 0; i < achieved.length; i++) {
            achieved[i] = true;
        }
        achieved[0] = false;
        hints = new String[] { ResourceLoader.getString(111) };
    }
    
    public static void endLevel() {
        // Banks a chain that is still running, the same way tick does.
        if (combo > 0) {
            totalScore += streak * pendingScore;
            combo = 0;
            checkAchievements();
        }
        
        levelEnded = true;
        
        // Tutorial stages end with no score.
        if (stage < 8) {
            totalScore = 0;
        }
        
        // startStage clears crashed after its own resetRound, and any later resetRound (a crash)
        // sets it, so goal 2 is met only by a ride without a crash.
        if (stage == 17 && !crashed) {
            achieved[2] = true;
        }
        
        // Stages 18 and up have a single goal, which counts as met once the level ends.
        if (stage >= 18) {
            achieved[0] = true;
        }
        
        // Because && short-circuits, checkAllAchieved runs only for stages 8 to 17 whose entry is
        // 2. That call also sets the allAchieved field read by getStatusText, so on every other
        // path allAchieved keeps the false set by startStage. openLevels needs at least ten
        // entries.
        if (stage >= 8 && stage <= 17 && openLevels[stage - 8] == 2 && checkAllAchieved()) {
            openLevels[stage - 8] = 0;
            // Settings values 13 to 22 mirror the entries for stages 8 to 17.
            SettingsStore.setValue(13 + (stage - 8), 0);
            try {
                // The whole array is rewritten as the single record of the OpenLevels store, and
                // flushStore performs the write.
                DataOutputStream dos = SettingsStore.openOutput("OpenLevels");
                for (int i = 0; i < openLevels.length; i++) {
                    dos.writeByte(openLevels[i]);
                }
                SettingsStore.flushStore();
            } catch (Exception e) {}
        }
    }
    
    public static boolean checkAllAchieved() {
        // An empty achieved array counts as all achieved.
        allAchieved = true;
        for (int i = 0; i < achieved.length; i++) {
            if (!achieved[i]) {
                allAchieved = false;
            }
        }
        return allAchieved;
    }
    
    /**
     * Builds the stage text: intro, players' results, goal list, or end-of-level summary.
     * Calling it after a tutorial stage ends resets stage to 0.
     */
    public static String getStatusText() {
        StringBuffer sb = new StringBuffer();
        
        if (stage == 0) {
            sb.append(ResourceLoader.getString(105));
        } else if (stage >= 20 && showResults) {
            sb.append(ResourceLoader.getString(37));
            
            // sort the players' scores descending, keeping the ids aligned
            for (int i = playerNumber - 1; i >= 0; i--) {
                for (int j = 0; j < i; j++) {
                    if (playerScores[j] < playerScores[i]) {
                        playerScores[j] ^= playerScores[i];
                        playerScores[i] ^= playerScores[j];
                        playerScores[j] ^= playerScores[i];
                        playerIds[j] ^= playerIds[i];
                        playerIds[i] ^= playerIds[j];
                        playerIds[j] ^= playerIds[i];
                    }
                }
            }
            
            for (int i = 0; i < playerNumber; i++) {
                // Each line starts with the two characters backslash and n, not a newline
                // character, and the same marker is used throughout.
                sb.append("\\n" + ResourceLoader.formatString(110, new String[] { "" + playerIds[i] }) + ": " + playerScores[i]);
            }
        } else {
            if (levelEnded) {
                int achievementTextId = -1;
                // When every goal is met, tutorial stages 1 to 7 get their own text, stage 18 gets
                // none, and every other stage gets string 15.
                if (allAchieved) {
                    if (stage != 18) {
                        switch (stage) {
                            case 1:
                                achievementTextId = 48;
                                break;
                            case 2:
                                achievementTextId = 42;
                                break;
                            case 3:
                                achievementTextId = 44;
                                break;
                            case 4:
                                achievementTextId = 46;
                                break;
                            case 5:
                                achievementTextId = 102;
                                break;
                            case 6:
                                achievementTextId = 103;
                                break;
                            case 7:
                                achievementTextId = 51;
                                break;
                            default:
                                achievementTextId = 15;
                                break;
                        }
                        sb.append(ResourceLoader.getString(achievementTextId));
                    }
                } else if (stage > 7 && stage <= 18) {
                    sb.append(ResourceLoader.getString(14));
                } else if (stage < 8) {
                    sb.append(ResourceLoader.getString(52) + "\\n");
                    // Later calls then take the stage 0 branch.
                    stage = 0;
                } else if (stage >= 20) {
                    sb.append(ResourceLoader.formatString(110, new String[] { "" + playerNumber }) + "\\n");
                }
            } else if (stage > 7 && stage <= 18) {
                sb.append(ResourceLoader.formatString(0, new String[] { "" + (stage - 7) }));
            }
            
            // The goal list shows during play, and after the level ends only for stages 8 to 17
            // and 19 and up.
            if (!levelEnded || (stage >= 8 && stage != 18)) {
                boolean allHidden = true;
                for (int i = 0; i < achieved.length; i++) {
                    if (!achieved[i]) {
                        // Only stages above 7 put each goal on its own line, and only stages 8 to
                        // 18 add the dash prefix.
                        if (stage > 7) {
                            sb.append("\\n");
                            if (stage < 19) {
                                sb.append("-");
                            }
                        }
                        sb.append(hints[i]);
                        allHidden = false;
                    }
                }
                // When every goal is met mid-level on stages 8 to 18, string 106 takes the place
                // of the empty list.
                if (allHidden && stage > 7 && stage <= 18 && !levelEnded) {
                    sb.append("\\n" + ResourceLoader.getString(106));
                }
            }
            
            // The total is score plus variety bonus, plus getBonus when every goal was met on
            // stages 8 to 18. Example: 1000 points and a variety bonus of 50 with all goals met
            // give 1000 + 50 + 100 = 1150.
            if (levelEnded && stage > 7) {
                int score = getScore();
                int varietyBonus = getVarietyBonus();
                sb.append("\\n" + ResourceLoader.formatString(10, new String[] { "" + score }));
                sb.append("\\n" + ResourceLoader.formatString(11, new String[] { "" + varietyBonus }));
                int bonus = 0;
                if (allAchieved && stage <= 18) {
                    bonus = getBonus();
                    sb.append("\\n" + ResourceLoader.formatString(12, new String[] { "" + bonus }));
                }
                sb.append("\\n" + ResourceLoader.formatString(13, new String[] { "" + (score + varietyBonus + bonus) }));
                // scoreRank must have been set by setup. A rank of 1 gets string 34, any other
                // rank up to 8 gets string 104, and higher ranks add nothing.
                int rank = scoreRank.lookup(0, new int[] { score + varietyBonus + bonus }, null);
                if (rank == 1) {
                    sb.append("\\n" + ResourceLoader.getString(34));
                } else if (rank <= 8) {
                    sb.append("\\n" + ResourceLoader.formatString(104, new String[] { "" + rank }));
                }
                if (stage >= 20) {
                    showResults = true;
                    // Players' turns leave out the all-goals bonus.
                    playerScores[playerNumber - 1] = score + varietyBonus;
                }
            }
        }
        
        return sb.toString();
    }
    
    public static int getCombo() {
        return combo;
    }
    
    /**
     * Slot 0 carries event messages and chain results, and slot 1 carries goal and milestone
     * messages. A new message overwrites its slot and restarts the 1500 timer.
     */
    private static void setMessage(String msg, int index) {
        timers[index] = 1500;
        messages[index] = msg;
    }
    
    private static void unlock(int index) {
        // Only the first unlock of a goal posts a message, so repeated checks do nothing more.
        if (!achieved[index]) {
            achieved[index] = true;
            setMessage(ResourceLoader.getString(40), 1);
        }
    }
    
    private static void checkAchievements() {
        // Sequence goals compare lastAction, the previous committed action, with pendingAction,
        // the current one, so they can succeed only while an action is pending. Score goals use
        // raw units, so 256000 is the 1000 points named in the stage 8 hint.
        switch (stage) {
            case 1:
                if (steeredLeft && steeredRight) unlock(0);
                break;
            case 2:
                if (pendingAction == 7 || pendingAction == 8 || pendingAction == 9) unlock(0);
                break;
            case 3:
                if (pendingAction == 10 || pendingAction == 11) unlock(0);
                break;
            case 4:
                if (grindTime >= 2000) unlock(0);
                break;
            case 5:
                if (pendingAction == 13) unlock(0);
                break;
            case 6:
                if (lastAction == 14 && pendingAction >= 7 && pendingAction <= 11) unlock(0);
                break;
            case 7:
                // True only right after a chain of two or more is banked, because tick and
                // endLevel set combo to 0 before checking and clear streak afterwards.
                if (combo == 0 && streak >= 2) unlock(0);
                break;
            case 8:
                if (totalCount >= 10) unlock(0);
                if (grindTime > 0) unlock(1);
                if (boostCollected) unlock(2);
                if (totalScore >= 256000) unlock(3);
                break;
            case 9:
                if (lastAction == 11 && pendingAction == 7) unlock(0);
                if (pendingAction == 13) unlock(1);
                if (starCount >= 1) unlock(2);
                if (totalScore >= 512000) unlock(3);
                break;
            case 10:
                if (combo == 0 && streak >= 3) unlock(0);
                // Matches only while exactly two stars are counted, but the goal stays met after
                // further stars.
                if (starCount == 2) unlock(1);
                if (resetCount >= 2) unlock(2);
                if (totalScore >= 768000) unlock(3);
                break;
            case 11:
                if (combo == 0 && streak >= 4) unlock(0);
                if (starCount >= 2) unlock(1);
                if (lastAction == 14 && pendingAction == 13) unlock(2);
                if (totalScore >= 1280000) unlock(3);
                break;
            case 12:
                if (combo == 0 && streak >= 5) unlock(0);
                if (lastAction == 13 && pendingAction == 14) unlock(1);
                if (totalScore >= 2048000) unlock(2);
                break;
            case 13:
                if (lastAction == 11 && pendingAction == 11) unlock(0);
                if (combo == 0 && streak >= 6) unlock(1);
                if (totalScore >= 2304000) unlock(2);
                break;
            case 14:
                if (lastAction == 11 && pendingAction == 10) unlock(0);
                if (combo == 0 && streak >= 7) unlock(1);
                if (totalScore >= 2560000) unlock(2);
                break;
            case 15:
                if (combo == 0 && streak >= 8) unlock(0);
                if (resetCount >= 2 && pendingAction == 13) unlock(1);
                if (totalScore >= 3072000) unlock(2);
                break;
            case 16:
                if (combo == 0 && streak >= 9) unlock(0);
                if (lastAction == 14 && pendingAction == 11) unlock(1);
                if (totalScore >= 3328000) unlock(2);
                break;
            case 17:
                // Stage 17 has four goals. Index 2 is set only by endLevel, so the score goal here
                // is index 3.
                if (starCount >= 3) unlock(0);
                if (combo == 0 && streak >= 10) unlock(1);
                if (totalScore >= 3840000) unlock(3);
                break;
        }
    }
}
