/*
 * Runs the in-race logic and overlay screens of a pseudo-3D racing game, with all state kept in
 * public static fields that every method reads and writes directly. Resource packs are loaded
 * whole into pakData slots chosen by getPakIndex and read through little-endian offset tables. On
 * each frame, updateSpawns brings in chasers, rivals and the bonus car from progress or timers,
 * and triggerHint reacts to encounters between cars. The collect methods sort every active car
 * into per-row draw lists by its distance from viewStart. The crash, nitro, pause and confirm
 * screens switch gameScreen and returnScreen, and they use menuDirty so a panel is repainted only
 * after the selection changes or an action runs.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member shown is static, so there is one shared game state, and methods pass results
 * through these fields rather than through return values.
 */
public final class GameCore extends FullCanvas implements Runnable {
    public static Graphics graphics;
    /**
     * Sets the blink phase in drawNitroScreen: the indicator is visible while tickCount % 100 is
     * below 50, which is half of each 100-tick cycle.
     */
    public static long tickCount;
    public static long startTime;
    /**
     * Elapsed time for the current frame, added to crashTimer and bonusTimer; updateRespawn sets
     * it to 0 on every frame that it keeps waiting.
     */
    public static int frameDelta;
    /**
     * Set by screen changes and resets that need a full repaint; updateConfirmMenu clears it on
     * entry and uses it to put the cursor back on item 0.
     */
    public static boolean redraw;
    public static int stage;
    public static int stageStep;
    public static int stageTimer;
    public static int selectedItem;
    public static int confirmSource;
    /**
     * Index 2 is the race mode (0–3) that triggerHint and updateSpawns branch on; index 3 chooses
     * which chasers mode 1 spawns and which carPrizes entry awardBonus pays.
     */
    public static int[] raceSettings;
    public static int[] auxValues;
    public static int[] auxLimits;
    public static int keyCode;
    public static boolean bonusEarned;
    /**
     * Result slots written by awardBonus and updateRespawn: 20 holds the prize just added, 21 the
     * bonus kept after respawns, 22 the rank or pass tier, and 23 the bonus total.
     */
    public static int[] raceStats;
    public static boolean quitRequested;
    public static boolean paused;
    public static int optionLevel;
    public static int totalScore;
    public static int raceProgress;
    public static int bonusScore;
    public static int hudIndex;
    public static int prevHudIndex;
    public static int bestLap;
    public static int lapTime;
    public static int raceTime;
    public static int lapTimer;
    public static int rankValue;
    public static int currentHint;
    public static byte currentLap;
    /**
     * Counts up by frameDelta while awardBonus waits; payout happens only after it passes 5000.
     */
    public static long bonusTimer;
    public static int musicTrack;
    public static short[] trackShape;
    public static Image offscreen;
    public static Graphics offscreenGraphics;
    public static DirectGraphics directGraphics;
    public static Sprite hudSprite;
    public static Sprite iconSprite;
    public static Sprite[] sprites;
    public static byte passCount;
    /**
     * The three gauges each gain 30 when a nitro run ends with refillCount above 0, and each is
     * capped at 119.
     */
    public static int gaugeLeft;
    public static int gaugeRight;
    public static int gaugeCenter;
    /**
     * Counts down in updateNitroTime; drawNitroScreen fills its bar in proportion to 1800 minus
     * this value, so 1800 is a full run.
     */
    public static int nitroTimer;
    public static boolean nitroActive;
    public static int barStart;
    public static int barEnd;
    public static char[][] texts;
    public static int hudBackgroundColor;
    public static int trackLength;
    public static int viewStart;
    public static int viewDepth;
    /**
     * Per-row draw lists indexed by distance from viewStart: the first rowCounts[row] entries of
     * rowItems[row] hold a car kind, with an array index shifted left by 12, and rowLaneX holds
     * the matching lateral positions.
     */
    public static short[] rowCounts;
    public static short[][] rowItems;
    public static int[][] rowLaneX;
    public static int menuAnim;
    public static Racer player;
    public static Racer[] obstacles;
    public static boolean finalRivalGone;
    public static Racer chaserA;
    public static Racer chaserB;
    public static Racer[] rivals;
    public static Racer bonusCar;
    public static Racer[] traffic;
    public static int playerSpeed;
    public static byte finishRank;
    public static boolean crashed;
    public static boolean crashScreenShown;
    /**
     * The value 2 chooses the alternate crash layout and skips the soft-key changes.
     */
    public static byte screenLayout;
    public static int crashTimer;
    /**
     * Distance ahead at which the final rival spawns; it is compared with trackLength, passed to
     * placeAt after multiplying by 1000, and grows by 30 after a reason-1 respawn.
     */
    public static int rivalLead;
    public static int lapCount;
    public static int[] rankPrizes;
    public static int[] carPrizes;
    /**
     * Progress value from the previous updateSpawns call in modes 0 and 2, used to spawn chasers
     * only when a threshold is crossed.
     */
    public static int prevProgress;
    public static int chaserTimerA;
    public static int chaserTimerB;
    /**
     * One loaded pack per slot from getPakIndex; null means the pack is not loaded or has been
     * dropped.
     */
    public static byte[][] pakData;
    public static boolean menuDirty;
    public static int prevSelection;
    /**
     * drawCrashScreen draws its text only when this is -36 or screenLayout is 2.
     */
    public static int softKeyRight;
    /**
     * In the pause menu, a negative value at index 3 or 4 counts as a left/right press, and index
     * 3 picks the direction.
     */
    public static byte[] keyStates;
    public static int gameScreen;
    public static int returnScreen;
    public static int refillCount;
    public static boolean suspended;

    // Picks the hint to show after an encounter between two cars
    public static final void triggerHint(Racer first, Racer second) {
        // Mode 3 and mode 2 choose their own hint ids or extra handling below.
        int mode = raceSettings[2];
        // Only encounters where the first car has kind 0 choose a hint from the second car;
        // otherwise only a kind-0 second car in mode 2 gives hint 17.
        if (first.kind == 0) {
            if (second.getHealth() > 0) {
                if (second.kind == 2) {
                    if (mode == 3) {
                        showHint(25);
                        return;
                    }
                    showHint(10);
                    return;
                }
                if (second.kind == 1) {
                    if (mode == 3) {
                        if (second.subtype == 0) {
                            showHint(27);
                            return;
                        }
                        showHint(22);
                        return;
                    }
                    // For kind 1, mode 1 compares the player's speed with 800, while other modes
                    // compare the other car's speed with 1400.
                    if (second.mode == 1) {
                        if (playerSpeed < 800) {
                            showHint(12);
                            return;
                        }
                        showHint(11);
                        return;
                    }
                    if (second.speed < 1400) {
                        showHint(13);
                        return;
                    }
                    showHint(14);
                    return;
                }
                if (second.kind == 3) {
                    if (second.speed < 1400) {
                        showHint(15);
                        return;
                    }
                    showHint(16);
                    return;
                }
                showHint(9);
                return;
            }
            // Second car has no health left: mode 3 picks by subtype; mode 2 runs the rival-loss
            // handler first; then kind 3 and kind 1 get hints, and other kinds get none.
            if (mode == 3) {
                if (second.subtype == 0) {
                    showHint(24);
                    return;
                }
                showHint(23);
                return;
            }
            if (mode == 2) {
                handleRivalLost(second);
            }
            if (second.kind == 3) {
                showHint(20);
                return;
            }
            if (second.kind == 1) {
                showHint(18);
                return;
            }
        } else if (second.kind == 0 && mode == 2) {
            showHint(17);
        }
    }

    public static final void updateSpawns(int delta) {
        // Mode 1 spawns chasers on timers and can spawn the final rival; modes 0 and 2 spawn by
        // raceProgress crossing thresholds; mode 3 does nothing here.
        if (raceSettings[2] == 1) {
            if (gameScreen == 44) {
                int carMode = raceSettings[3];
                // carMode 0 uses only chaser A, 1 only chaser B, and 2 both; each timer grows only
                // while its chaser is inactive and spawns it once it reaches 5000, then restarts
                // from 0.
                if ((carMode == 0 || carMode == 2) && !chaserA.active) {
                    chaserTimerA += delta;
                    if (chaserTimerA >= 5000) {
                        Racer.spawnChaserA();
                        chaserTimerA = 0;
                    }
                }
                if ((carMode == 1 || carMode == 2) && !chaserB.active) {
                    chaserTimerB += delta;
                    if (chaserTimerB >= 5000) {
                        Racer.spawnChaserB();
                        chaserTimerB = 0;
                    }
                }
            }
            // On lap 2 at segment 3, while rivals[0] is idle and rivalLead is within the track,
            // rivals[0] is placed rivalLead*1000 ahead of the player. Its stat 4 is multiplied
            // before dividing to keep precision, so 200 becomes 300.
            if (currentLap == 2 && player.segment == 3 && !rivals[0].active && rivalLead < trackLength) {
                Racer.spawnParams[0][0] = 243;
                Racer.spawnParams[0][1] = 0;
                Racer.spawnParams[0][2] = 300000;
                Racer.spawnParams[0][3] = 150;
                Racer.spawnParams[0][5] = 130;
                Racer.spawnParams[0][4] = 130;
                rivals[0].stats[4] *= 150;
                rivals[0].stats[4] /= 100;
                rivals[0].subtype = 0;
                rivals[0].active = true;
                rivals[0].placeAt(player.segment, player.laneX, rivalLead * 1000);
                rivals[0].state = 3;
                rivals[0].lap = player.lap;
                rivals[0].activate();
            }
            // Checked after the spawn attempt, so on the frame rivals[0] spawns it is active and
            // this flag stays false.
            if (currentLap >= 2 && !rivals[0].active) {
                finalRivalGone = true;
            }
            // On every 50th segment and at segment 1, on laps before 2 and not on lap 0, hint 26
            // is shown again unless hint 38, 39 or 44 is current.
            if ((player.segment % 50 == 0 || player.segment == 1) && player.segment != 0 && currentLap < 2
                    && player.lap != 0 && currentHint != 38 && currentHint != 39 && currentHint != 44) {
                showHint(26);
                return;
            }
        } else if (raceSettings[2] == 0 || raceSettings[2] == 2) {
            // Progress went backwards, for example when a respawn resets it to 0 from 300, so
            // prevProgress is lowered to match and no false threshold crossing is seen.
            if (prevProgress > raceProgress) {
                prevProgress = raceProgress;
            }
            // Each band spawns its chaser only on the frame raceProgress enters it: a previous
            // value of 185 and a current value of 192 spawn chaser A once.
            if (raceProgress >= 190 && raceProgress < 345) {
                if (prevProgress < 190) {
                    Racer.spawnChaserA();
                }
            } else if (raceProgress >= 345 && raceProgress < 420) {
                if (prevProgress < 345) {
                    Racer.spawnChaserB();
                }
            } else if (raceProgress >= 420 && raceProgress < 500) {
                // In 420–500, the bonus car spawns on the entry frame; after that chaserTimerB
                // counts to 5000, and the car spawns again and the timer resets. This is skipped
                // within the last 20 segments of the final lap.
                if (prevProgress > 420 && chaserTimerB < 5000) {
                    chaserTimerB += delta;
                } else if (player.segment <= trackLength - 20 || currentLap < lapCount) {
                    Racer.spawnBonusCar();
                    chaserTimerB = 0;
                }
            } else if (raceProgress >= 500) {
                // From 500 on, chaser A returns 10000 after it becomes inactive, since its timer
                // is held at 0 while it is active; spawnChaserB is called on every frame.
                if (chaserA.active) {
                    chaserTimerA = 0;
                } else if (chaserTimerA >= 10000) {
                    Racer.spawnChaserA();
                    chaserTimerA = 0;
                } else {
                    chaserTimerA += delta;
                }
                Racer.spawnChaserB();
            }
            prevProgress = raceProgress;
        }
    }

    public static final int getPakIndex(String name) {
        // Exact string match of a resource path to its pakData slot; any other name gives -1.
        if (name.compareTo("/BACKGROUND.pak") == 0) {
            return 0;
        }
        if (name.compareTo("/BGM.pak") == 0) {
            return 1;
        }
        if (name.compareTo("/CAR.pak") == 0) {
            return 2;
        }
        if (name.compareTo("/FONT.pak") == 0) {
            return 3;
        }
        if (name.compareTo("/INTERFACE.pak") == 0) {
            return 4;
        }
        if (name.compareTo("/MENU.pak") == 0) {
            return 5;
        }
        if (name.compareTo("/ROAD.pak") == 0) {
            return 6;
        }
        if (name.compareTo("/SCENERY.pak") == 0) {
            return 7;
        }
        if (name.compareTo("/SPRITE1.pak") == 0) {
            return 8;
        }
        if (name.compareTo("/TEXT.pak") == 0) {
            return 9;
        }
        if (name.compareTo("/TRACK.pak") == 0) {
            return 10;
        }
        return -1;
    }

    public static final void unloadPak(String name) {
        // Drops the slot's reference so the array can be reclaimed, then requests a garbage
        // collection.
        pakData[getPakIndex(name)] = null;
        System.gc();
    }

    // Little-endian 32-bit read
    public static final int readIntLE(byte[] data, int offset) {
        // Each byte is masked with 0xff so the sign extension of Java's signed bytes does not
        // spill into higher bits; for example, bytes 0x10,0,0,0 give 16.
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8
                | ((data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24);
    }

    public static final int getPakEntryOffset(int pak, int entry) {
        // Table offsets count from the end of the header, so the header size is added. With 3
        // entries the header is 2+3*4 = 14 bytes, and entry 1's offset is read from bytes 6..9.
        return readIntLE(pakData[pak], 2 + (entry << 2)) + getPakHeaderSize(pak);
    }

    // Header: 16-bit entry count followed by one 32-bit offset per entry
    public static final int getPakHeaderSize(int pak) {
        // The count is a little-endian 16-bit value; the left shift by 2 multiplies it by the 4
        // bytes of each offset.
        return 2 + ((pakData[pak][0] & 0xff | (pakData[pak][1] & 0xff) << 8) << 2);
    }

    public static final int getHeaderSize(byte[] data) {
        // Same layout rule as getPakHeaderSize, but for a buffer held outside pakData, such as one
        // filled by loadResourceInto.
        return 2 + ((data[0] & 0xff | (data[1] & 0xff) << 8) << 2);
    }

    public static final int getEntryOffset(byte[] data, int entry) {
        return readIntLE(data, 2 + (entry << 2)) + getHeaderSize(data);
    }

    public static final boolean loadPak(String name) {
        try {
            // String's class serves only to reach Class.getResourceAsStream; the leading slash
            // makes the path absolute.
            InputStream in = name.getClass().getResourceAsStream(name);
            int index;
            if ((index = getPakIndex(name)) != -1) {
                // Big-endian length prefix
                int size = ((byte) in.read() & 0xff) << 24 | ((byte) in.read() & 0xff) << 16
                        | ((byte) in.read() & 0xff) << 8 | (byte) in.read() & 0xff;
                byte[] data = new byte[size];
                for (int n = 0; n < size; n++) {
                    data[n] = (byte) in.read();
                }
                // The slot is assigned only after the whole read, so an exception part-way leaves
                // the earlier slot content unchanged and returns false.
                pakData[index] = data;
            }
            // A name with no slot is opened and closed without being stored, and the method still
            // returns true.
            in.close();
            return true;
        } catch (Exception e1) {
            return false;
        }
    }

    public static final void loadResourceInto(String name, byte[] buffer) {
        // Fills a buffer owned by the caller instead of allocating one. If the declared length
        // exceeds buffer.length nothing is copied, a null buffer only closes the stream, and bytes
        // past the length keep their old values. All failures are swallowed.
        try {
            InputStream in = name.getClass().getResourceAsStream(name);
            if (buffer != null) {
                int size;
                if ((size = ((byte) in.read() & 0xff) << 24 | ((byte) in.read() & 0xff) << 16
                        | ((byte) in.read() & 0xff) << 8 | (byte) in.read() & 0xff) > buffer.length) {
                    in.close();
                    return;
                }
                for (int n = 0; n < size; n++) {
                    buffer[n] = (byte) in.read();
                }
                in.close();
                return;
            }
            in.close();
            return;
        } catch (Exception e1) {
            return;
        }
    }

    public static final boolean awardBonus(int type) {
        // Waits until bonusTimer passes 5000 with keys 4 and 5 released, then scores once by type
        // and returns true; until then it adds frameDelta to the timer and returns false.
        if (!isKeyDown(4) && !isKeyDown(5) && bonusTimer > 5000L) {
            switch (type) {
                case 0:
                    // finishRank indexes rankPrizes, so only ranks 0–2 pay: a bonusScore of 3000
                    // with a 2000 prize becomes 5000, and that sum is added to totalScore.
                    if (finishRank > 2) {
                        bonusEarned = false;
                        break;
                    }
                    bonusScore += rankPrizes[finishRank];
                    totalScore += bonusScore;
                    raceStats[22] = finishRank;
                    raceStats[23] = bonusScore;
                    raceStats[20] = rankPrizes[finishRank];
                    bonusEarned = true;
                    break;
                case 1:
                    if (finishRank != 0) {
                        bonusEarned = false;
                        break;
                    }
                    bonusEarned = true;
                    // Assigns rather than adds, so any bonus gathered earlier is replaced by the
                    // car prize.
                    bonusScore = carPrizes[raceSettings[3]];
                    totalScore += bonusScore;
                    raceStats[23] = bonusScore;
                    break;
                case 2:
                    // Tiers are checked from the top: 9 passes fail the check for 10 and pay 5000
                    // with tier 1, and fewer than 6 pay nothing.
                    if (passCount >= 10) {
                        bonusScore += 10000;
                        totalScore += bonusScore;
                        bonusEarned = true;
                        raceStats[20] = 10000;
                        raceStats[23] = bonusScore;
                        raceStats[22] = 0;
                        break;
                    }
                    if (passCount >= 8) {
                        bonusScore += 5000;
                        totalScore += bonusScore;
                        bonusEarned = true;
                        raceStats[20] = 5000;
                        raceStats[23] = bonusScore;
                        raceStats[22] = 1;
                        break;
                    }
                    if (passCount >= 6) {
                        bonusScore += 2500;
                        totalScore += bonusScore;
                        bonusEarned = true;
                        raceStats[20] = 2500;
                        raceStats[23] = bonusScore;
                        raceStats[22] = 2;
                        break;
                    }
                    bonusEarned = false;
                    break;
                case 3:
                    // Pays only once spawnParams[0][4] has fallen to 0 or below.
                    if (Racer.spawnParams[0][4] > 0) {
                        bonusEarned = false;
                        break;
                    }
                    bonusScore += 5000;
                    totalScore += bonusScore;
                    raceStats[22] = 0;
                    raceStats[23] = bonusScore;
                    raceStats[20] = 5000;
                    bonusEarned = true;
                    break;
                default:
                    bonusEarned = false;
                    break;
            }
            // Returns true even when nothing was earned, so the caller learns that the wait is
            // over separately from bonusEarned.
            return true;
        }
        bonusTimer += (long) frameDelta;
        return false;
    }

    public static final void updateRespawn(int reason) {
        // Sound 10 plays only while the crash screen is up and during the first 2000 of
        // crashTimer.
        if (crashScreenShown && !isSoundPlaying() && crashTimer <= 2000) {
            playSound(10, 1);
        }
        if (screenLayout != 2) {
            setSoftKeys(0, -36);
        }
        crashTimer += frameDelta;
        // Holding key 10 delays the respawn: at 4000 with key 10 held nothing happens, but at 5000
        // the respawn runs anyway.
        if (crashTimer >= 3500 && (!isKeyDown(10) || crashTimer >= 5000)) {
            stopSound();
            setSoftKeys(0, 0);
            graphics.setColor(0);
            setClip(0, 0, 176, 204);
            fillRect(0, 0, 176, 204);
            keyStates[7] = 0;
            // The player restarts at the same segment and lane, and chasers and the bonus car are
            // cleared so none are on screen at restart.
            player.respawn(player.segment, player.laneX);
            raceProgress = 0;
            chaserA.active = false;
            chaserB.active = false;
            bonusCar.active = false;
            crashed = false;
            // Half the bonus is kept, and that half is added to raceStats[21]: 3000 becomes 1500,
            // and raceStats[21] grows by 1500.
            bonusScore /= 2;
            raceStats[21] += bonusScore;
            redraw = true;
            // Push nearby rivals back so the player is not hit right after respawning
            for (int n = 0; n < 2; n++) {
                // Only live rivals outside states 3 and 4 and within 10000 in either direction are
                // moved; each goes 10000 from the player with its timer reset, and state 2 drops
                // back to 0.
                if (rivals[n].active && rivals[n].getHealth() > 0 && rivals[n].state != 4 && rivals[n].state != 3
                        && Math.abs(player.distance(player, rivals[n])) < 10000) {
                    rivals[n].placeAt(player.segment, player.laneX, 10000);
                    rivals[n].timer = 0;
                    if (rivals[n].state == 2) {
                        rivals[n].state = 0;
                    }
                }
            }
            // A reason-1 crash before lap 2 moves the final rival's spawn 30 further and shows
            // hint 26.
            if (reason == 1 && currentLap < 2) {
                rivalLead += 30;
                showHint(26);
            }
            return;
        }
        frameDelta = 0;
    }

    // Returns the frame delta slowed down while the nitro timer runs
    public static final int updateNitroTime(int delta) {
        nitroTimer -= delta;
        // When the timer expires, nitro is cleared; with refillCount above 0 each gauge gains 30
        // up to 119 (100 becomes 119), and the HUD icon is redrawn.
        if (nitroTimer <= 0) {
            redraw = true;
            nitroActive = false;
            if (refillCount > 0) {
                gaugeLeft += 30;
                gaugeCenter += 30;
                gaugeRight += 30;
                if (gaugeLeft > 119) {
                    gaugeLeft = 119;
                }
                if (gaugeCenter > 119) {
                    gaugeCenter = 119;
                }
                if (gaugeRight > 119) {
                    gaugeRight = 119;
                }
                graphics.setColor(hudBackgroundColor);
                fillRect(1, 193, 12, 10);
                hudSprite.setFrame(5 + hudIndex);
                hudSprite.draw(88, 102);
                if (prevHudIndex < hudIndex) {
                    iconSprite.setFrame(3);
                }
                prevHudIndex = hudIndex;
            }
        } else {
            // Scale is based on 1024: time runs at 1024/scale of normal speed, so 8192 gives one
            // eighth. The first 500 and the last 500 of an 1800 run ramp it; the shift binds after
            // the subtraction.
            int scale = 8192;
            if (nitroTimer >= 1300) {
                // For example, a timer of 1800 gives 2048 (quarter speed) and 1300 gives
                // 2048+1024*6 = 8192; timers above 1800 go below 1024, and the clamp holds them
                // there.
                scale = 2048 + (1800 - nitroTimer << 10) / 500 * 6;
            }
            if (nitroTimer <= 500) {
                // Ramps back up toward normal speed: a timer of 250 gives 2048+512*6 = 5120.
                scale = 2048 + (nitroTimer << 10) / 500 * 6;
            }
            if (scale < 1024) {
                scale = 1024;
            }
            // With delta 40 and scale 8192, (40<<10)/8192 = 5.
            delta = (delta << 10) / scale;
            nitroActive = true;
        }
        return delta;
    }

    public static final void drawCrashScreen(int reason) {
        // The text part runs once the soft keys are set to -36 or layout 2 is in use; it sets
        // crashScreenShown, which updateRespawn needs before it plays its sound.
        if (softKeyRight == -36 || screenLayout == 2) {
            crashScreenShown = true;
            setSoftKeys(0, 0);
            String message;
            if (reason == 1) {
                // A reason-1 crash shows no penalty line.
                message = "";
            } else {
                // Shows bonusScore / 2, the amount updateRespawn later keeps, between texts 46 and
                // 47.
                String penalty = new StringBuffer().append(new String(texts[46])).append("\n").append(bonusScore / 2)
                        .append(" ").toString();
                String suffix = new String(texts[47]);
                message = new StringBuffer().append(penalty).append(suffix).toString();
            }
            // Layout 2 uses different band heights and text positions for the same content.
            if (screenLayout != 2) {
                setClip(0, 0, 176, 204);
                graphics.setColor(0);
                fillRect(0, 0, 176, 57);
                fillRect(0, 144, 176, 204);
                drawChars(texts[45], 71, 88, 28, 3);
                drawString(message, 71, 88, 176, 3);
            } else {
                setClip(0, 0, 176, 204);
                graphics.setColor(0);
                fillRect(0, 0, 176, 44);
                fillRect(0, 172, 176, 32);
                drawChars(texts[45], 71, 88, 22, 3);
                drawString(message, 71, 88, 188, 3);
            }
        }
        // The sprite with HUD frame 38 is drawn on every call, even when the text part was
        // skipped.
        hudSprite.mode = 1;
        hudSprite.setFrame(38);
        hudSprite.draw(88, 102);
    }

    public static final void drawNitroScreen() {
        setClip(0, 0, 176, 204);
        graphics.setColor(0);
        fillRect(0, 0, 176, 40);
        fillRect(0, 164, 176, 204);
        drawChars(texts[currentHint], 71, 88, 24, 3);
        drawString("NITRO + 2", 71, 88, 180, 3);
        // Blinking indicator
        if (tickCount % 100L < 50L) {
            graphics.setColor(16711680);
            graphics.fillArc(160, 45, 10, 10, 0, 360);
        }
        hudSprite.mode = 1;
        hudSprite.setFrame(38);
        hudSprite.draw(88, 102);
        hudSprite.setFrame(44);
        hudSprite.draw(75, 119);
        // The bar fills from left to right as nitroTimer counts down from 1800: width 100 at 900
        // fills 50. A clip region reveals that much of frame 45 over frame 44.
        int barWidth = barEnd - barStart;
        int filled;
        if ((filled = (1800 - nitroTimer) * barWidth / 1800) > 0) {
            setClip(13, 164, barStart + filled, 40);
            hudSprite.setFrame(45);
            hudSprite.draw(75, 119);
        }
    }

    public static final void updatePauseMenu() {
        // The panel is drawn only while menuDirty is set; input is still read on every frame
        // unless the game is suspended.
        drawMenuBackground();
        if (menuDirty) {
            // Vertical gradient panel
            for (int row = 0; row < 83; row++) {
                int y = row + 61;
                // The blend weight runs from 0 on row 0 to 251 on row 82.
                int color = blendColor(7698565, 3356485, row * 255 / 83);
                graphics.setColor(color);
                graphics.drawLine(10, y, 166, y);
            }
            graphics.setColor(0);
            graphics.drawRect(9, 60, 158, 84);
            graphics.drawLine(9, 130, 166, 130);
            graphics.drawLine(9, 132, 166, 132);
            graphics.setColor(16777215);
            graphics.drawRect(8, 59, 160, 86);
            graphics.drawLine(9, 131, 167, 131);
            hudSprite.mode = 1;
            hudSprite.setFrame(37);
            hudSprite.draw(21, 144);
            drawChars(texts[18], 71, 23, 146, 36);
            drawMenuCursor(69, 16);
            // Item 0 uses texts[2]; item 1 appends the current option (texts 7–10); items 2 and 3
            // skip texts[4] and use texts 5 and 6.
            for (int item = 0; item < 4; item++) {
                String label;
                switch (item) {
                    case 1:
                        label = new StringBuffer().append(new String(texts[2 + item])).append(" ")
                                .append(new String(texts[7 + optionLevel])).toString();
                        break;
                    default:
                        if (item == 0) {
                            label = new String(texts[2 + item + 0]);
                            break;
                        }
                        label = new String(texts[2 + item + 1]);
                        break;
                }
                drawString(label, 71, 88, 69 + 16 * item + 1, 3);
            }
        }
        if (suspended) {
            drawSuspended();
            return;
        }
        // menuDirty stays set only when the selection moved, so the panel repaints just after
        // movement or an action.
        prevSelection = selectedItem;
        int input = handleMenuInput(4, 0);
        if (prevSelection != selectedItem) {
            menuDirty = true;
        } else {
            menuDirty = false;
        }
        // With no confirm and no left/right key, the method stops here, except that a negative
        // input returns to returnScreen.
        if (input <= 0 && keyStates[3] >= 0 && keyStates[4] >= 0) {
            if (input < 0) {
                gameScreen = returnScreen;
                redraw = true;
            }
            return;
        }
        menuDirty = true;
        switch (selectedItem) {
            case 0:
                if (input > 0) {
                    gameScreen = returnScreen;
                    redraw = true;
                    // After resuming, returnScreen becomes 46 for later back actions.
                    returnScreen = 46;
                }
                break;
            case 1:
                {
                    // Cycle the option value left or right
                    if (keyStates[3] < 0) {
                        // optionLevel wraps within 0–3: left from 0 gives 3, and right from 3
                        // gives 0.
                        optionLevel = optionLevel == 0 ? 3 : optionLevel - 1;
                    } else {
                        optionLevel = optionLevel == 3 ? 0 : optionLevel + 1;
                    }
                    stopSound();
                    startMusic(true);
                    break;
                }
            case 2:
            case 3:
                if (input > 0) {
                    // Remembers whether item 2 or item 3 asked, so updateConfirmMenu can order its
                    // choices and act accordingly.
                    confirmSource = selectedItem;
                    selectedItem = 0;
                    gameScreen = 47;
                    redraw = true;
                }
                break;
            default:
                break;
        }
    }

    public static final void updateConfirmMenu() {
        // redraw is set on entry, so the cursor starts on item 0 each time the screen opens.
        if (redraw) {
            redraw = false;
            selectedItem = 0;
        }
        drawMenuBackground();
        if (menuDirty) {
            for (int row = 0; row < 65; row++) {
                int y = row + 70;
                int color = blendColor(7698565, 3356485, row * 255 / 65);
                graphics.setColor(color);
                graphics.drawLine(10, y, 166, y);
            }
            graphics.setColor(0);
            graphics.drawRect(9, 69, 158, 66);
            graphics.drawLine(9, 121, 166, 121);
            graphics.drawLine(9, 123, 166, 123);
            graphics.setColor(16777215);
            graphics.drawRect(8, 68, 160, 68);
            graphics.drawLine(9, 122, 167, 122);
            hudSprite.mode = 1;
            hudSprite.setFrame(37);
            hudSprite.draw(21, 135);
            drawChars(texts[18], 71, 23, 137, 36);
            drawMenuCursor(94, 16);
            drawChars(texts[13], 71, 88, 78, 3);
            for (int item = 0; item < 2; item++) {
                int textId;
                // Source 2 swaps the order, so in both cases texts[15] labels the choice that
                // acts: item 0 for source 2 and item 1 for source 3.
                if (confirmSource == 2) {
                    textId = 15 - item;
                } else {
                    textId = 14 + item;
                }
                drawChars(texts[textId], 71, 88, 94 + 16 * item, 3);
            }
        }
        if (suspended) {
            drawSuspended();
            return;
        }
        prevSelection = selectedItem;
        int input = handleMenuInput(2, 0);
        if (prevSelection != selectedItem) {
            menuDirty = true;
        } else {
            menuDirty = false;
        }
        if (input > 0) {
            if (confirmSource == 2) {
                if (selectedItem == 0) {
                    // Screen 43 is reached with returnScreen pointing back to this confirm screen.
                    returnScreen = gameScreen;
                    gameScreen = 43;
                    bonusEarned = false;
                    quitRequested = true;
                    return;
                }
                gameScreen = 46;
                menuDirty = true;
                selectedItem = 0;
                return;
            }
            if (selectedItem == 1) {
                gameScreen = -1;
                return;
            }
            // Any choice that does not act returns to screen 46 with the menu marked for repaint.
            gameScreen = 46;
            menuDirty = true;
            selectedItem = 0;
        }
    }

    // Sorts visible traffic cars into the per-row draw lists
    public static final void collectTraffic() {
        // Traffic is left out entirely while crashed.
        if (!crashed) {
            for (int n = 0; n < traffic.length; n++) {
                if (traffic[n].active) {
                    int row;
                    // Wraps across the start line: with trackLength 400 and viewStart 390, a car
                    // at segment 5 gets row 5+400-390 = 15.
                    if ((row = traffic[n].segment - viewStart) < 0) {
                        row = traffic[n].segment + trackLength - viewStart;
                    }
                    short count;
                    // Cars at or beyond viewDepth are skipped, and a full row silently drops any
                    // extra car.
                    if (row >= 0 && row < viewDepth && (count = rowCounts[row]) < rowItems[row].length) {
                        // The kind goes in the low 12 bits and the traffic index above them: kind
                        // 2 at index 3 gives 2 + 3*4096 = 12290.
                        rowItems[row][count] = (short) (traffic[n].kind + (n << 12));
                        rowLaneX[row][count] = traffic[n].laneX;
                        rowCounts[row]++;
                    }
                }
            }
            return;
        }
    }

    public static final void collectBonusCar() {
        // The bonus car is collected only until currentLap passes lapCount, and its entry stores
        // the kind with no index bits.
        if (currentLap <= lapCount && bonusCar.active) {
            int row;
            if ((row = bonusCar.segment - viewStart) < 0) {
                row = bonusCar.segment + trackLength - viewStart;
            }
            short count;
            if (row >= 0 && row < viewDepth && (count = rowCounts[row]) < rowItems[row].length) {
                rowItems[row][count] = (short) bonusCar.kind;
                rowLaneX[row][count] = bonusCar.laneX;
                rowCounts[row]++;
            }
        }
    }

    public static final void collectObstacles() {
        // Same row binning as traffic, but obstacles are collected even while crashed.
        for (int n = 0; n < obstacles.length; n++) {
            if (obstacles[n].active) {
                int row;
                if ((row = obstacles[n].segment - viewStart) < 0) {
                    row = obstacles[n].segment + trackLength - viewStart;
                }
                short count;
                if (row >= 0 && row < viewDepth && (count = rowCounts[row]) < rowItems[row].length) {
                    rowItems[row][count] = (short) (obstacles[n].kind + (n << 12));
                    rowLaneX[row][count] = obstacles[n].laneX;
                    rowCounts[row]++;
                }
            }
        }
    }

    public static final void collectRivals() {
        // Keeps n in bits 12 and up, so each entry can be traced back to rivals[n].
        for (int n = 0; n < rivals.length; n++) {
            if (rivals[n].active) {
                int row;
                if ((row = rivals[n].segment - viewStart) < 0) {
                    row = rivals[n].segment + trackLength - viewStart;
                }
                short count;
                if (row >= 0 && row < viewDepth && (count = rowCounts[row]) < rowItems[row].length) {
                    rowItems[row][count] = (short) (rivals[n].kind + (n << 12));
                    rowLaneX[row][count] = rivals[n].laneX;
                    rowCounts[row]++;
                }
            }
        }
    }
}
