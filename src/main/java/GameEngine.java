/*
 * Runs the race screen's display and input and loads car and font data from packed resources.
 * drawHud repaints the heads-up display over shared static state: the player car, the settings
 * array, counters such as nitroLevel, gear and racePosition, and the last-drawn copies of each.
 * redrawAll forces a full repaint; otherwise only values that changed are drawn, each on its own
 * frame of a six-frame cycle. Key events are mapped to logical indices and recorded in keyStates,
 * which must hold at least 15 entries before any key arrives. loadCar reads gameSettings, so the
 * mode and upgrade levels must be set before it runs; loadFont must run before glyphIndex or
 * fontMetrics are read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameEngine extends Canvas
    implements Runnable, PlayerListener
{

    /**
     * Raw code of the most recent key press, stored before mapping; it stays 255 until the first
     * press.
     */
    static int lastKeyCode = 255;
    static Graphics graphics;
    static int frameCount;
    static boolean redrawAll;
    static int menuIndex = 0;
    static int stageIndex;
    static boolean loading;
    /**
     * Index 2 is the race mode (0 to 3 are tested), index 3 selects the prizeMoney entry and
     * indices 8 to 11 are the upgrade levels read by loadCar.
     */
    static int gameSettings[];
    static boolean paused;
    static boolean metricUnits;
    static int cursorX;
    static int cursorY;
    /**
     * The gauge fill is nitroLevel * 51 / 500 pixels, so 500 fills all 51 pixels and 250 gives 25;
     * at exactly 500 the gauge blinks.
     */
    static int nitroLevel;
    /**
     * Value of nitroLevel last drawn; it is committed only on phase 0, so a change is repainted on
     * the next phase 0 frame.
     */
    private static int lastNitroLevel;
    /**
     * Progress within the current gear as a percentage; each gear's share of the rev bar is scaled
     * by it.
     */
    private static int gearProgress;
    static int topCounter;
    private static int lastTopCounter;
    static int gear;
    /**
     * Gear digit currently on screen, compared with gear to detect shifts.
     */
    static int shownGear;
    static int messageTimer;
    static int messageId;
    private static int lastMessageId;
    static byte currentLap;
    static int lapBannerTimer;
    static int signDelay;
    static short recordValue;
    static SpriteSheet spriteSheets[];
    static int trackGrid[][][];
    static Sprite hudSprite;
    private static Sprite roadSign;
    static Sprite gearFlash;
    static byte points;
    private static byte lastPoints;
    /**
     * Full flag byte at the previous track position; only its low two bits are compared to detect
     * a sign change.
     */
    private static int lastTrackFlags;
    /**
     * Rev bar pixel width as last drawn outside the shrink animation; the bar starts at x = 11.
     */
    static int revBarWidth;
    static int revBarAnimWidth;
    /**
     * Width the shrink animation moves toward as revBarAnimTimer runs down.
     */
    static int revBarTargetWidth;
    /**
     * For each of the three fonts, maps a character code to its glyph number, or -1 where the font
     * has no glyph.
     */
    private static short glyphIndex[][];
    /**
     * Three values per font read from the font resource; [0][1] serves as the vertical offset for
     * the prize text.
     */
    static short fontMetrics[][];
    static byte texts[][];
    static int topPanelColor;
    static int bottomPanelColor;
    static int trackLength;
    /**
     * Per-track-position flags; the low two bits choose road sign frames 0 to 2 (values 1 to 3),
     * and 0 means no sign.
     */
    static byte trackFlags[];
    static Vehicle playerCar;
    static byte carCount;
    static byte racePosition;
    private static byte lastRacePosition;
    private static int lastActiveCars;
    static boolean lapBannerEnabled;
    static boolean hudHidden;
    static int distanceOffset;
    static int lapCount;
    /**
     * Indexed by gameSettings[3] for the prize shown in mode 1.
     */
    static int prizeMoney[] = {
        10000, 20000, 50000
    };
    // Held keys count up; a released key keeps its count negated.
    private static byte keyStates[];
    static int gameState;
    /**
     * While positive, drawHud animates the rev bar; the interpolation divides by 4000, so the
     * timer is on that scale.
     */
    static int revBarAnimTimer;

    // Redraws the race HUD; in a normal frame only the parts whose values changed are repainted.
    static final void drawHud()
    {
        // The one-pixel row at y = 139 is refilled in the bottom colour on every frame, whether or
        // not a full redraw happens.
        setOrigin(0, 0);
        graphics.setColor(bottomPanelColor);
        setClip(0, 139, 128, 1);
        fillRect(0, 139, 128, 1);
        // A full redraw repaints both panel backgrounds (top 33 rows, bottom 21 rows from y = 139)
        // and the two divider lines before anything is drawn over them.
        if(redrawAll)
        {
            graphics.setColor(topPanelColor);
            setClip(0, 0, 128, 33);
            fillRect(0, 0, 128, 33);
            graphics.setColor(bottomPanelColor);
            setClip(0, 139, 128, 21);
            fillRect(0, 139, 128, 21);
            setClip(0, 0, 128, 33);
            graphics.setColor(0xffffff);
            graphics.drawLine(0, 21, 128, 21);
            graphics.setColor(0x2079ca);
            graphics.drawLine(0, 20, 128, 20);
        }
        setClip(0, 33, 128, 106);
        // Signs appear only after signDelay runs out and while currentLap has not passed lapCount;
        // in mode 3 they also require isRoadSignSuppressed to return false.
        if(signDelay <= 0 && currentLap <= lapCount && (gameSettings[2] != 3 || !isRoadSignSuppressed()))
        {
            int flags;
            if((flags = trackFlags[playerCar.trackPosition] & 3) != 0)
            {
                // Restarting the sequence only when the sign type changes lets a sign that
                // continues over several positions keep animating instead of resetting every
                // frame.
                if((lastTrackFlags & 3) != flags)
                {
                    roadSign.setFrame(flags - 1);
                    roadSign.setSequence(0);
                }
                roadSign.drawAt(64, 60);
            }
            lastTrackFlags = trackFlags[playerCar.trackPosition];
        }
        if(!hudHidden)
        {
            // Each frame one HUD element (by phase) gets its changed value redrawn.
            int phase = frameCount % 6;
            // A new message forces phase -1, so no phased element is redrawn or committed on this
            // frame and the message line gets it alone.
            if(messageId != lastMessageId)
                phase = -1;
            int mode = gameSettings[2];
            hudSprite.item = spriteSheets[31];
            setClip(0, 139, 128, 21);
            // Counts cars whose carStates[car][4] is positive; the HUD shows this as frame
            // activeCars + 18.
            int activeCars = 0;
            for(int car = 0; car < carCount; car++)
                if(Vehicle.carStates[car][4] > 0)
                    activeCars++;

            if(revBarAnimTimer > 0)
            {
                int width;
                int delta;
                // The animated width moves from revBarWidth toward revBarTargetWidth as the timer
                // changes: with 50, 10 and a timer of 2000 it is 50 + (-40 * 2000) / 4000 = 30.
                // Only shrinking is drawn here, by painting the empty bar frame over the strip
                // past the new end.
                if((delta = (width = revBarWidth + ((revBarTargetWidth - revBarWidth) * revBarAnimTimer) / 4000) - revBarAnimWidth) < 0)
                {
                    setClip(width + 11, 146, -delta, 14);
                    hudSprite.setFrame(2);
                    hudSprite.drawAt(62, 85);
                }
                revBarAnimWidth = width;
            } else
            if(revBarAnimWidth != 0)
            {
                if(gear > 0)
                {
                    // Gear 0 covers the first 9 pixels and each higher gear another 11, so gear 3
                    // at 50 percent gives 9 + 22 + 5 = 36 pixels.
                    revBarWidth = (9 + (gear - 1) * 11) + (gearProgress * 11) / 100;
                } else
                {
                    revBarWidth = (gearProgress * 9) / 100;
                }
                hudSprite.setFrame(2);
                hudSprite.drawAt(62, 85);
                graphics.setColor(bottomPanelColor);
                fillRect(1, 152, 7, 7);
                hudSprite.setFrame(5 + gear);
                hudSprite.drawAt(62, 85);
                if((shownGear = gear) < gear)
                    gearFlash.setFrame(3);
                if(revBarWidth > 0)
                {
                    setClip(11, 146, revBarWidth, 14);
                    hudSprite.setFrame(4);
                    hudSprite.drawAt(62, 85);
                }
                revBarAnimWidth = 0;
            }
            setClip(0, 139, 128, 21);
            if(!gearFlash.visible)
                gearFlash.drawAt(63, 84);
            if(redrawAll)
            {
                // The units label uses frame 1 for metric and frame 0 otherwise.
                if(metricUnits)
                    hudSprite.setFrame(1);
                else
                    hudSprite.setFrame(0);
                hudSprite.drawAt(62, 85);
                hudSprite.setFrame(38);
                hudSprite.drawAt(62, 85);
                hudSprite.setFrame(2);
                hudSprite.drawAt(62, 85);
                // During a running animation the full redraw keeps the on-screen gear digit and
                // the animated width, so the picture matches the animation state rather than
                // jumping.
                if(revBarAnimWidth != 0)
                {
                    graphics.setColor(bottomPanelColor);
                    fillRect(1, 152, 7, 7);
                    hudSprite.setFrame(5 + shownGear);
                    hudSprite.drawAt(62, 85);
                    shownGear = gear;
                    setClip(11, 146, revBarAnimWidth, 14);
                    hudSprite.setFrame(4);
                    hudSprite.drawAt(62, 85);
                } else
                {
                    graphics.setColor(bottomPanelColor);
                    fillRect(1, 152, 7, 7);
                    hudSprite.setFrame(5 + gear);
                    hudSprite.drawAt(62, 85);
                    shownGear = gear;
                    if(gear > 0)
                    {
                        revBarWidth = (9 + (gear - 1) * 11) + (gearProgress * 11) / 100;
                    } else
                    {
                        revBarWidth = (gearProgress * 9) / 100;
                    }
                    if(revBarWidth != 0)
                    {
                        setClip(11, 146, revBarWidth, 14);
                        hudSprite.setFrame(4);
                        hudSprite.drawAt(62, 85);
                    }
                }
                // Mode 1 shows the prize text in the top panel; the other modes show topCounter
                // right-aligned at x = 126.
                if(mode == 1)
                {
                    setClip(0, 0, 128, 33);
                    graphics.setColor(topPanelColor);
                    fillRect(62, 0, 64, fontMetrics[0][1]);
                    drawString((new StringBuffer()).append(new String(texts[50])).append(" ").append((new Integer(prizeMoney[gameSettings[3]])).toString()).append("$").toString(), 0, 126, 0 + fontMetrics[0][1], 40);
                } else
                {
                    setClip(0, 0, 128, 33);
                    graphics.setColor(topPanelColor);
                    fillRect(90, -2, 36, 12);
                    drawNumber(topCounter, 0, 126, -2, 24, 2);
                }
                setClip(0, 0, 128, 33);
                hudSprite.setFrame(29 + racePosition);
                hudSprite.drawAt(63, 75);
                setClip(0, 0, 128, 33);
                hudSprite.setFrame(28);
                hudSprite.drawAt(63, 75);
                setClip(0, 0, 128, 33);
                hudSprite.setFrame(activeCars + 18);
                hudSprite.drawAt(63, 75);
                // The nitro gauge exists only outside modes 1 and 3; frame 15 is the empty gauge
                // and frame 16, clipped to the fill width from x = 78, is the filled part.
                if(mode != 1 && mode != 3)
                {
                    setClip(0, 0, 128, 33);
                    hudSprite.setFrame(15);
                    hudSprite.drawAt(63, 75);
                    int nitroWidth;
                    if((nitroWidth = (nitroLevel * 51) / 500) > 0)
                    {
                        setClip(78, 0, nitroWidth, 33);
                        hudSprite.setFrame(16);
                        hudSprite.drawAt(63, 75);
                    }
                }
                // Mode 2 also shows the points total at the top right.
                if(mode == 2)
                {
                    setClip(0, 0, 128, 33);
                    drawString((new StringBuffer()).append(points).append(" PTS").toString(), 0, 127, 30, 40);
                }
            } else
            {
                // In a partial redraw, a downshift, or any shift while revBarAnimTimer is
                // negative, updates the digit at once; an upshift flashes gearFlash.
                if(shownGear != gear && (revBarAnimTimer < 0 || gear < shownGear))
                {
                    graphics.setColor(bottomPanelColor);
                    fillRect(1, 152, 7, 7);
                    hudSprite.setFrame(5 + gear);
                    hudSprite.drawAt(62, 85);
                    if(shownGear < gear)
                        gearFlash.setFrame(3);
                    shownGear = gear;
                }
                // Only the strip between the old and new bar ends is painted: growing from 20 to
                // 26 clips x = 31, width 6, and draws the filled frame; shrinking draws the empty
                // frame from the new end.
                if(revBarAnimTimer <= 0)
                {
                    int width;
                    if(gear > 0)
                        width = (9 + (gear - 1) * 11) + (gearProgress * 11) / 100;
                    else
                        width = (gearProgress * 9) / 100;
                    int delta;
                    if((delta = width - revBarWidth) > 0)
                    {
                        setClip(revBarWidth + 11, 146, delta, 14);
                        hudSprite.setFrame(4);
                        hudSprite.drawAt(62, 85);
                    } else
                    if(delta < 0)
                    {
                        setClip(width + 11, 146, -delta, 14);
                        hudSprite.setFrame(2);
                        hudSprite.drawAt(62, 85);
                    }
                    revBarWidth = width;
                }
                setClip(0, 0, 128, 106);
                if(mode != 1 && topCounter != lastTopCounter && phase == 3)
                {
                    graphics.setColor(topPanelColor);
                    fillRect(90, -2, 36, 12);
                    drawNumber(topCounter, 0, 126, -2, 24, 2);
                }
                if(lastRacePosition != racePosition && phase == 4)
                {
                    graphics.setColor(topPanelColor);
                    fillRect(1, 2, 21, 14);
                    hudSprite.setFrame(29 + racePosition);
                    hudSprite.drawAt(63, 75);
                }
                if(activeCars != lastActiveCars && phase == 5)
                {
                    graphics.setColor(topPanelColor);
                    fillRect(32, 2, 7, 7);
                    hudSprite.setFrame(activeCars + 18);
                    hudSprite.drawAt(63, 75);
                }
                // Gauge ends are 78 + level * 51 / 500; growth paints only the new strip, and
                // shrinking clears the gauge area and redraws the empty frame 15.
                if(mode != 1 && mode != 3 && lastNitroLevel != nitroLevel && phase == 0)
                {
                    int oldEnd = (lastNitroLevel * 51) / 500 + 78;
                    int newEnd = (nitroLevel * 51) / 500 + 78;
                    if(lastNitroLevel < nitroLevel && newEnd - oldEnd > 0)
                    {
                        setClip(oldEnd, 0, newEnd - oldEnd, 33);
                        hudSprite.setFrame(16);
                        hudSprite.drawAt(63, 75);
                    }
                    if(lastNitroLevel != nitroLevel && oldEnd - newEnd > 0)
                    {
                        setClip(0, 0, 128, 33);
                        graphics.setColor(topPanelColor);
                        fillRect(78, 9, 12, 8);
                        fillRect(90, 10, 39, 7);
                        hudSprite.setFrame(15);
                        hudSprite.drawAt(63, 75);
                    }
                }
            }
            // The message line is cleared whenever the message changes; mode 2 clears only 101
            // pixels so the points at the right survive.
            if((mode == 0 || mode == 1 || mode == 2 || mode == 3) && messageId != lastMessageId)
            {
                setClip(0, 0, 128, 33);
                graphics.setColor(topPanelColor);
                if(mode == 2)
                    fillRect(0, 22, 101, 13);
                else
                    fillRect(0, 22, 128, 13);
                // Only message ids 19 and up have text drawn; once the timer expires the id falls
                // back to 18, which clears the line on the next frame and draws nothing.
                if(messageTimer > 0)
                {
                    if(messageId >= 19)
                    {
                        if(mode == 2)
                        {
                            drawText(texts[messageId], 0, 50, 22, 17);
                        } else
                        {
                            String s = new String(texts[messageId]);
                            if(mode == 1 && messageId == 44)
                            {
                                // Remaining distance is (trackLength - trackPosition +
                                // distanceOffset) * 10 metres; for yards it is scaled by 109 /
                                // 100, so 12 units gives 120 M or 130 Y.
                                int distance = ((trackLength - playerCar.trackPosition + distanceOffset) * 1000) / 100;
                                if(!metricUnits)
                                    distance = (distance * 109) / 100;
                                String s2 = (new StringBuffer()).append(s).append(" ").append(distance).toString();
                                if(metricUnits)
                                    s = (new StringBuffer()).append(s2).append(" M").toString();
                                else
                                    s = (new StringBuffer()).append(s2).append(" Y").toString();
                            }
                            drawString(s, 0, 63, 22, 17);
                        }
                    }
                } else
                {
                    messageId = 18;
                }
            }
            if(mode == 2 && points != lastPoints)
            {
                setClip(0, 0, 128, 33);
                graphics.setColor(topPanelColor);
                fillRect(100, 22, 27, 7);
                drawString((new StringBuffer()).append(points).append(" PTS").toString(), 0, 127, 30, 40);
            }
            // Each last-drawn value is committed only on the phase that repaints it, so a change
            // seen on another frame still waits for its own phase.
            lastMessageId = messageId;
            if(phase == 0)
                lastNitroLevel = nitroLevel;
            if(phase == 3)
                lastTopCounter = topCounter;
            if(phase == 4)
                lastRacePosition = racePosition;
            if(phase == 5)
                lastActiveCars = activeCars;
            if(phase == 5)
                lastPoints = points;
        }
        setClip(0, 139, 128, 21);
        // Speed is redrawn on a full redraw, while accelerating or when stopped; a steady nonzero
        // speed is left as drawn.
        if(redrawAll || playerCar.acceleration != 0 || playerCar.speed == 0)
        {
            graphics.setColor(bottomPanelColor);
            fillRect(98, 151, 15, 7);
            int shownSpeed = toDisplaySpeed(playerCar.speed);
            drawNumber(shownSpeed, 0, 111, 158, 40, 0);
        }
        // A full gauge (500) blinks between frames 15 and 17, switching every 8 frames because bit
        // 3 of frameCount chooses the frame.
        if(gameSettings[2] != 3 && gameSettings[2] != 1 && nitroLevel == 500)
        {
            if((frameCount >> 3 & 1) == 0)
            {
                setClip(0, 0, 128, 33);
                hudSprite.setFrame(15);
            } else
            {
                setClip(0, 0, 128, 33);
                hudSprite.setFrame(17);
            }
            hudSprite.drawAt(63, 75);
        }
        setClip(0, 33, 128, 106);
        // The lap banner draws the lap digit (frame 29 + currentLap - 1) and frame 28, then frame
        // 26 in mode 1 or 27 otherwise; it is skipped while the HUD is hidden, after the last lap
        // or in game state 45.
        if(lapBannerTimer > 0 && !hudHidden && currentLap <= lapCount && gameState != 45 && lapBannerEnabled)
        {
            hudSprite.item = spriteSheets[31];
            hudSprite.setFrame(29 + currentLap - 1);
            hudSprite.drawAt(118, 130);
            hudSprite.setFrame(28);
            hudSprite.drawAt(116, 130);
            if(gameSettings[2] == 1)
                hudSprite.setFrame(26);
            else
                hudSprite.setFrame(27);
            hudSprite.drawAt(116, 130);
        }
    }

    /**
     * A key already counted as held is ignored, so auto-repeat does not raise its count. Any other
     * held key is marked released, leaving only the newest key held. The new key restarts at 1,
     * because a negative leftover is zeroed first; the 126 cap keeps the byte from overflowing.
     */
    protected final void keyPressed(int keyCode)
    {
        lastKeyCode = keyCode;
        byte key = mapKey(keyCode);
        if(keyStates[key] > 0)
            return;
        byte previous = keyStates[key];
        for(byte other = 0; other < 15; other++)
        {
            if(keyStates[other] > 0)
                keyStates[other] = (byte)(-keyStates[other]);
        }

        keyStates[key] = previous;
        if(keyStates[key] < 0)
            keyStates[key] = 0;
        if(keyStates[key] < 126)
            keyStates[key]++;
    }

    /**
     * Negating keeps how far the count had risen while marking the key released; keys at zero or
     * already released are left alone.
     */
    protected final void keyReleased(int keyCode)
    {
        byte key = mapKey(keyCode);
        if(keyStates[key] > 0)
            keyStates[key] = (byte)(-keyStates[key]);
    }

    /**
     * Logical keys are 1 to 4 for the four directions (2/8/4/6 or game actions), 5 for '1' and
     * '7', 6 for '3' and '9' and 7 for '5' or fire. Codes 21/-6/-21 give 8, 22/-7/-22 give 9, '*'
     * gives 10, '#' gives 11 and '0' gives 14. Anything else lands in slot 0.
     */
    private byte mapKey(int keyCode)
    {
        switch(keyCode)
        {
        case 50: // '2'
            return 1;

        case 56: // '8'
            return 2;

        case 52: // '4'
            return 3;

        case 54: // '6'
            return 4;

        case 49: // '1'
            return 5;

        case 57: // '9'
            return 6;

        case 51: // '3'
            return 6;

        case 55: // '7'
            return 5;

        case 53: // '5'
            return 7;

        case 42: // '*'
            return 10;

        case 35: // '#'
            return 11;

        case 22: // '\026'
        case -7: 
        case -22: 
            return 9;

        case 21: // '\025'
        case -6: // '\372'
        case -21: // '\353'
            return 8;

        case 48: // '0'
            return 14;
        }
        try
        {
            // Codes not matched above go through getGameAction; unknown actions, and an exception
            // for a code the platform rejects, both give slot 0.
            int action = getGameAction(keyCode);
            switch(action)
            {
            case 1: // '\001'
                return 1;

            case 6: // '\006'
                return 2;

            case 2: // '\002'
                return 3;

            case 5: // '\005'
                return 4;

            case 8: // '\b'
                return 7;

            case 7: // '\007'
            default:
                return 0;
            }
        }
        catch(Exception exception)
        {
            return 0;
        }
    }

    /**
     * Zeroes every slot, so afterwards no key reads as held or as recently released.
     */
    private static void clearKeys2()
    {
        for(int i = 0; i < 15; i++)
            keyStates[i] = 0;

    }

    /**
     * Reads record carIndex of /CAR.pak in a fixed order: two header bytes, five signed
     * speedHistory bytes, five speedTable values, ten stats, seven skipped bytes, 192 bytes of
     * upgrade data, then one trailing byte. A read error is swallowed, so the vehicle keeps
     * whatever was read before it.
     */
    private static void loadCar(int carIndex, Vehicle vehicle, int header[], boolean applyUpgrades)
    {
        openResource("/CAR.pak");
        seekResource(carIndex);
        vehicle.placeOnLane(0, 0);
        try
        {
            header[0] = readUnsignedByte();
            header[1] = readUnsignedByte();
            for(int j = 0; j <= 4; j++)
            {
                int value = readUnsignedByte();
                // Converts the unsigned byte to signed and scales it by 256: 250 becomes -6, then
                // -1536.
                if(value > 127)
                    value = -(256 - value);
                vehicle.speedHistory[j] = value << 8;
            }

            for(int k = 0; k <= 4; k++)
            {
                int value;
                if(k == 1)
                    value = readUnsignedShort();
                else
                    value = readUnsignedByte() << 1;
                // Index 1 is a full 16-bit value, the others a byte doubled; then (v * 2560 + 18)
                // / 36 rounds, e.g. byte 100 gives 200 and (512000 + 18) / 36 = 14222.
                vehicle.speedTable[k] = (value * 2560 + 18) / 36;
            }

            vehicle.stats = new short[10];
            vehicle.stats[0] = (short)(readUnsignedByte() * 10);
            vehicle.stats[1] = (short)(readUnsignedByte() * 10);
            vehicle.stats[2] = (short)(readUnsignedByte() * 100);
            vehicle.stats[3] = (short)(readUnsignedByte() * 100);
            vehicle.stats[4] = (short)readUnsignedByte();
            vehicle.stats[5] = (short)(readUnsignedByte() * 10);
            vehicle.stats[6] = (short)(readUnsignedByte() * 10);
            vehicle.stats[7] = (short)readUnsignedByte();
            vehicle.stats[8] = (short)readUnsignedByte();
            vehicle.stats[9] = (short)readUnsignedByte();
            skipBytes(7);
            if(!applyUpgrades)
            {
                // 96 bytes plus 48 shorts make the same 192 bytes the upgrade branch consumes, so
                // the trailing byte lines up in both branches.
                skipBytes(192);
            } else
            {
                // Upgrades are percentages of these untouched copies, so several upgrades add up
                // instead of compounding on each other.
                short baseStats[] = new short[vehicle.stats.length];
                System.arraycopy(vehicle.stats, 0, baseStats, 0, baseStats.length);
                int baseHistory[] = new int[vehicle.speedHistory.length];
                System.arraycopy(vehicle.speedHistory, 0, baseHistory, 0, baseHistory.length);
                int baseTable[] = new int[vehicle.speedTable.length];
                System.arraycopy(vehicle.speedTable, 0, baseTable, 0, baseTable.length);
                skipBytes(96);
                short upgradeData[] = new short[48];
                for(int l = 0; l < 48; l++)
                    upgradeData[l] = readShort();

                // Each upgrade entry packs its type in the top 3 bits and its amount in the rest.
                int level = gameSettings[8];
                // Each of the four groups has 12 entries and the level picks entry level * 3 + 2;
                // levels 0 to 3 stay inside the group, and level 0 applies nothing. Entry 0x4032
                // gives type 2 and amount 50.
                int entry = upgradeData[0 + level * 3 + 2];
                int type = (entry & 0xe000) >> 13;
                int amount = entry & 0x1fff;
                if(level > 0)
                    applyUpgrade(vehicle, type, amount, baseStats, baseHistory, baseTable);
                level = gameSettings[9];
                entry = upgradeData[12 + level * 3 + 2];
                type = (entry & 0xe000) >> 13;
                amount = entry & 0x1fff;
                if(level > 0)
                    applyUpgrade(vehicle, type, amount, baseStats, baseHistory, baseTable);
                level = gameSettings[10];
                entry = upgradeData[24 + level * 3 + 2];
                type = (entry & 0xe000) >> 13;
                amount = entry & 0x1fff;
                if(level > 0)
                    applyUpgrade(vehicle, type, amount, baseStats, baseHistory, baseTable);
                level = gameSettings[11];
                entry = upgradeData[36 + level * 3 + 2];
                type = (entry & 0xe000) >> 13;
                amount = entry & 0x1fff;
                if(level > 0)
                    applyUpgrade(vehicle, type, amount, baseStats, baseHistory, baseTable);
            }
            vehicle.reserved = (byte)readUnsignedByte();
        }
        catch(Exception exception) { }
        // Mode 3 never sets isSpecial here; other modes set it true only for cars 2 and 7.
        if(gameSettings[2] != 3)
            vehicle.isSpecial = carIndex == 2 || carIndex == 7;
    }

    /**
     * Adds a percentage of the base value, not the current one: base 1000 at 20 percent adds 200.
     * Integer division truncates toward zero, and a negative percent subtracts.
     */
    private static void applyPercentInt(int values[], int base[], int index, int percent)
    {
        values[index] += (base[index] * percent) / 100;
    }

    /**
     * The sum is computed as an int and narrowed back to short by the compound assignment, so a
     * result beyond the short range wraps.
     */
    private static void applyPercentShort(short values[], short base[], int index, int percent)
    {
        values[index] += (base[index] * percent) / 100;
    }

    /**
     * Types 0 to 4 each adjust speedHistory[1], speedTable[1..4] or stats 0, 1, 2 and 4; type 2
     * trades speedHistory[1] against stats[4] and type 3 does the reverse. Type 3 also adds a flat
     * amount * 10 to stats[2]; any other type changes nothing.
     */
    private static void applyUpgrade(Vehicle vehicle, int type, int amount, short baseStats[], int baseHistory[], int baseTable[])
    {
        switch(type)
        {
        default:
            break;

        case 0: // '\0'
            applyPercentInt(vehicle.speedHistory, baseHistory, 1, amount);
            break;

        case 1: // '\001'
            applyPercentInt(vehicle.speedTable, baseTable, 1, amount);
            applyPercentInt(vehicle.speedTable, baseTable, 2, amount);
            applyPercentInt(vehicle.speedTable, baseTable, 3, amount);
            applyPercentInt(vehicle.speedTable, baseTable, 4, amount);
            break;

        case 2: // '\002'
            applyPercentInt(vehicle.speedHistory, baseHistory, 1, -amount);
            applyPercentShort(vehicle.stats, baseStats, 4, amount);
            break;

        case 3: // '\003'
            applyPercentInt(vehicle.speedHistory, baseHistory, 1, amount);
            applyPercentShort(vehicle.stats, baseStats, 4, -amount);
            vehicle.stats[2] += amount * 10;
            break;

        case 4: // '\004'
            applyPercentShort(vehicle.stats, baseStats, 0, -amount);
            applyPercentShort(vehicle.stats, baseStats, 1, -amount);
            break;
        }
    }

    /**
     * Record 0 of /FONT.pak holds three fonts in turn: glyph count, highest character code (the
     * array gets one more slot), three metric values, then one character code per glyph, whose
     * order gives the glyph number. A read error stops loading, leaving later fonts' glyphIndex
     * entries null, but releaseResource is still reached because the exception is caught.
     */
    private static void loadFont()
    {
        glyphIndex = new short[3][];
        fontMetrics = new short[3][3];
        openResource("/FONT.pak");
        seekResource(0);
        int font = 0;
        try
        {
            for(; font < 3; font++)
            {
                int glyphCount = readUnsignedShort();
                glyphIndex[font] = new short[readUnsignedShort() + 1];
                for(int k = 0; k < 3; k++)
                    fontMetrics[font][k] = readShort();

                for(int c = 0; c < glyphIndex[font].length; c++)
                    glyphIndex[font][c] = -1;

                for(int g = 0; g < glyphCount; g++)
                    glyphIndex[font][readUnsignedShort()] = (short)g;

            }

        }
        catch(Exception exception) { }
        releaseResource();
    }

}
