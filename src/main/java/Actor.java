/**
 * Actor holds the state of one moving thing on a looping track: the player, rivals, a chaser, an
 * escort with a beam, traffic, road pickups and a follower. Each role has its own per-frame update
 * (updatePlayer, updateRival, updateChaser, updateEscort, updateObstacle, updateState,
 * updateFollow). Those updates feed move, which integrates speed, steering and height, and
 * advancePos, which steps tileX and subPos with wrap-around. The per-frame flow is: updatePlayer
 * or a behaviour method sets targetSpeed and a steering value, move applies them, updateAction
 * plays out any knock through applyKnock and sets the off-road bit, and interact and updateMotion
 * turn contacts into actions through setAction and setState. render and renderFrame project the
 * track position onto the 240-pixel-wide screen. The static lane arrays, slotStats and the other
 * statics are shared by every instance, so refreshLanes must run before nearestFreeLane reads its
 * results.
 */
public final class Actor
{
    public byte    kind;        // actor type; 0 is the player
    public int     state;       // flag bits: 1 braking, 2 airborne, 4 beyond the road edge
    /**
     * Inactive actors are skipped by the update methods and by render; many update paths clear it
     * to retire the actor.
     */
    public boolean active;
    public int     mode;        // AI behaviour mode
    public int     slot;        // row in slotStats, -1 when unset
    public short[] stats;       // per-actor constants (steering, widths, sprite offsets...)
    public int[]   speedTable;  // acceleration per speed level
    public int[]   speedSteps;  // target speed per speed level
    /**
     * Selects other steering thresholds, animation frames and key mapping throughout; only the
     * constructor writes it here, clearing it.
     */
    public boolean mounted;
    public byte    level;       // boost level, -1 while braking
    public int     speed;       // forward speed
    public int     velocity;    // speed change of the last frame
    public int     frameDelta;  // distance advanced in the last frame
    /**
     * Speed that move eases speed toward; for the player it is taken from speedSteps by level each
     * frame, for others the behaviour code sets it.
     */
    public int     targetSpeed;
    public int     heading;     // steering ramp in Q15
    public int     turnRate;    // lateral speed at full steering
    public int     turnAmount;  // lateral move of the last frame
    /**
     * Lateral step of the last frame before curve drift is added; interact reads it to tell which
     * of two side-by-side actors moved into the other.
     */
    public int     lastTurn;
    public byte    turnDir;     // lean, -2..2
    public int     tileX;       // current tile along the track
    /**
     * prevTileX, prevPosX and prevSubPos keep the position from before this frame's motion; gapY,
     * collides and the swept range in updateMotion read them, so they must be saved before the
     * actor is moved.
     */
    public int     prevTileX;
    public int     posX;        // lateral position, 0 is the track centre
    public int     prevPosX;
    public int     subPos;      // position inside the tile, 0..999
    public int     prevSubPos;
    public int     accum;       // height
    public int     lag;         // height above the ground
    public int     vertSpeed;   // pitch
    public int     lastTile;    // slope of the current tile
    /**
     * Pitch pose 0, 1 or 2, set at the end of move; body frames are animFrame * 5 plus a lean
     * offset, plus 15 while braking.
     */
    public byte    animFrame;
    public int     vertical;    // vertical velocity; pickup type for pickups
    public int     bob;         // vertical draw offset
    /**
     * Set by move on touchdown; renderFrame reads it once to start the landing effect and clears
     * it.
     */
    public boolean justLanded;
    public byte    action;      // current action code
    public int     timer;       // time spent in the current action
    public int     cooldown;    // strength of the current knock
    /**
     * Set on the winner of a side bump in interact; updateAction clears it when the bump ends, and
     * only a bump without it leaves a pauseTimer.
     */
    public boolean airborne;
    /**
     * Side of a bump, 1 or 2; setAction clears it, so callers write it after calling setAction.
     */
    public byte    facing;
    public int     prevY;       // speed saved before a knock
    public boolean reversed;    // moves against the track direction
    public int     hitPoints;   // time spent close to the player, -1 when fresh
    public int     targetX;     // time spent attacking
    /**
     * Milliseconds a mode 0 rival has waited since it last reached the player's lane, checked
     * against slotStats[slot][3].
     */
    public int     counter;
    /**
     * Milliseconds a rival holds its lateral position after a side bump; counted down in
     * updateRival.
     */
    public int     pauseTimer;
    /**
     * Re-entry gauge of a rival in mode 4; it rejoins once this is at or below zero.
     */
    public int     idleTimer;
    public AnimPlayer[] parts;  // owned sprite players
    public int     frameSet = -1; // sprite set bound by bindFrames, drawn by drawScaled
    public byte    aimOffset;   // colour variants of the car, read last from its CAR.pak record
    /**
     * One row per slot: [0] pace factor in 1/256, [1] charge time canFire waits for, [2] time
     * limit compared with hitPoints, [3] wait before moving into the player's lane, [4] health,
     * [5] full health, [6] marker drawn by renderShadow.
     */
    public static int[][] slotStats;
    /**
     * Beam cycle clock in milliseconds, shared by initAlly and updateEscort.
     */
    public static int phaseTimer;
    /**
     * Lane centres rebuilt by refreshLanes; laneBlocked and laneFree are its results for whichever
     * actor called it last, and nearestFreeLane reads laneFree.
     */
    public static int[] laneX = new int[4];
    public static boolean[] laneBlocked = new boolean[4];
    public static boolean[] laneFree = new boolean[4];
    /**
     * laneCount is the number of lanes in use; currentLane and targetLane are the lanes holding
     * the caller and the player, each keeping its last value when no lane fully contains them.
     */
    public static int laneCount;
    public static int currentLane;
    public static int targetLane;
    /**
     * Scratch buffer that collectNear fills with traffic ahead; it holds at most 16 entries.
     */
    public static Actor[] units = new Actor[16];
    /**
     * Written only by isOverRange: 2 when partly off the road, 1 when the centre is past the edge;
     * left as it was while on the road.
     */
    public static byte pathFlags;
    /**
     * Signed lateral speed requested by the keys this frame; renderFrame compares its size with
     * stats[3] to detect a dash.
     */
    public static int steerInput = 0;
    /**
     * Running sum of every sideways push applied by applyKnock; nothing here resets it.
     */
    public static int lateralDrift = 0;
    /**
     * Allocated by the race loader and dropped by its release; nothing else reads them.
     */
    public static int[] slotPosX;
    public static int[] slotPosY;

    /**
     * Creates one AnimPlayer per requested sprite, stored in parts for Game to bind to its sprite
     * lists and for render and release; both speed tables have 7 entries, indexed by level + 1 in
     * move and updatePlayer.
     */
    public Actor(int type, int spriteCount)
    {
        kind = (byte) type;
        if(spriteCount > 0)
        {
            parts = new AnimPlayer[spriteCount];
            for(int i = 0; i < spriteCount; i++)
                parts[i] = new AnimPlayer();

        } else
        {
            parts = null;
        }
        speedTable = new int[7];
        speedSteps = new int[7];
        mounted = false;
    }

    /**
     * Per-frame update for a road pickup (kind 4); state 1 is written by interact when the player
     * collects it.
     */
    public final void updateState()
    {
        if(!active || Game.currentStateId == 46)
            return;
        if(state == 1)
        {
            // A collected pickup rides along at the player's position while its vertical offset
            // grows until it is retired.
            subPos = Game.player.subPos;
            posX = Game.player.posX;
            tileX = Game.player.tileX;
            // bob grows by a time step, then by a third: from 0 at frameTime 50 it goes 5 then 6,
            // then 11 then 14, so it speeds up and passes 200 within a few frames.
            bob += (5 * Game.frameTime) / 50;
            bob <<= 2;
            bob /= 3;
            if(bob > 200)
            {
                active = false;
                state = 0;
                return;
            }
        } else
        {
            // An uncollected pickup creeps forward at half the player's frame distance, so the
            // player always closes on it.
            if((Game.player.frameDelta >> 1) > 0)
            {
                prevSubPos = subPos;
                prevTileX = tileX;
                prevPosX = posX;
                subPos += Game.player.frameDelta >> 1;
                frameDelta = Game.player.frameDelta >> 1;
                turnAmount = 0;
                // Only one tile wrap is handled, so the half step has to stay below 1000.
                if(subPos >= 1000)
                {
                    subPos -= 1000;
                    tileX++;
                    if(tileX >= Game.cooldownCount)
                        tileX -= Game.cooldownCount;
                }
            }
            // Once it is more than 1000 behind the player it is retired; types 1 and 4 also clear
            // the tile object entry whose index turnRate holds, writing the same -4096 the debris
            // code writes.
            if(gapX(this, Game.player) < -1000)
            {
                active = false;
                if(vertical == 4 || vertical == 1)
                    Game.objectKinds[turnRate] = -4096;
            }
        }
    }

    /**
     * Box test for two actors: lateral extents from the full widths and along-track separation
     * from gap, which is this minus other, with prevGap the same measure one frame earlier.
     */
    public final boolean collides(int x, int width, int prevX, int otherX, int otherWidth, int otherPrevX, int gap, int prevGap, int depth, int otherDepth)
    {
        int halfWidth = width >> 1;
        int otherHalfWidth = otherWidth >> 1;
        boolean hit = true;
        boolean overlap = true;
        // apart sideways and not crossed since the previous frame
        if((x + halfWidth < otherX - otherHalfWidth || x - halfWidth > otherX + otherHalfWidth) && (prevX <= otherPrevX || x > otherX) && (prevX >= otherPrevX || x < otherX))
        {
            hit = false;
            overlap = false;
        }
        // Along the track they are apart when this is ahead by at least otherDepth, or behind by
        // at least this actor's depth; for example gap 300 with otherDepth 250 is apart.
        if(overlap && (gap >= 0 && gap >= otherDepth || gap < 0 && Math.abs(gap) >= depth))
        {
            hit = false;
            // passed through each other during this frame
            if(prevGap >= 0 && gap < 0)
                hit = true;
        }
        return hit;
    }

    /**
     * Resolves contact between this and other and returns true when contact was handled; the
     * response depends on kind and on whether the contact is end-on or side by side.
     */
    public final boolean interact(Actor other, int elapsed)
    {
        if(Game.mode > Game.maxDifficulty)
            return false;
        // Pairs more than 2048 apart along the track, about two tiles, are skipped before any box
        // test.
        if(Math.abs(gapX(this, other)) >= 2048)
            return false;
        boolean thisAirborne = (state & 2) != 0;
        boolean otherAirborne = (other.state & 2) != 0;
        // Only two grounded or two airborne actors can touch; a jump clears everything on the
        // ground.
        if(thisAirborne && !otherAirborne || !thisAirborne && otherAirborne)
            return false;
        // Mode 4 is the withdrawn rival state, which never collides.
        if(mode == 4 || other.mode == 4)
            return false;
        short width;
        short depth;
        // Kinds 6 and 4 use fixed box sizes instead of stats, since their stats may not carry
        // them.
        if(kind == 6)
        {
            width = 266;
            depth = 533;
        } else
        if(kind == 4)
        {
            width = 100;
            depth = 133;
        } else
        {
            width = stats[5];
            depth = stats[6];
        }
        int thisX = posX;
        int otherX = other.posX;
        int gap = gapX(this, other);
        // Previous-frame gap for the pass-through check in collides.
        int prevGap = gapY(this, other);
        short otherWidth = other.stats[5];
        short otherDepth = other.stats[6];
        boolean hit = collides(thisX, width, prevPosX, otherX, otherWidth, other.prevPosX, gap, prevGap, depth, otherDepth);
        // Kind 6 only reports the hit; updateFollow turns a true result into game over.
        if(kind == 6)
            return hit;
        if(!hit)
            return false;
        if(kind == 4)
        {
            // A pickup is taken once: state goes from 0 to 1 and updateState then floats it away.
            if(state != 0)
                return false;
            Game.playSound(0);
            state = 1;
            switch(vertical)
            {
                // Type 0 adds one boost, up to 8.
                case 0:
                    if(Game.cursorX2 < 8)
                        Game.cursorX2++;
                    break;
                // Type 1 fills boosts to 8 and removes the tile object so it does not appear
                // again.
                case 1:
                    if(Game.cursorX2 < 8)
                        Game.cursorX2 = 8;
                    Game.objectKinds[turnRate] = -4096;
                    break;
                // Type 2 zeroes a positive stageTime and removes the tile object; with stageTime
                // already 0 the object stays.
                case 2:
                    if(Game.levelIndex > 0)
                    {
                        Game.levelIndex = 0;
                        Game.objectKinds[turnRate] = -4096;
                    }
                    break;
                case 3:
                    Game.bonusMultiplier = 10000;
                    break;
                // Type 4 adds 10000 to bonus and to the results row itemCosts[18], the one row
                // Game itself never fills.
                case 4:
                    Game.bonus += 10000;
                    Game.objectKinds[turnRate] = -4096;
                    Game.itemCosts[18] += 10000;
                    break;
                default:
                    break;
            }
            return true;
        }
        // End-on contact: gap is not zero, so one is behind the other; kind 3 never takes this
        // path.
        if(gap != 0 && kind != 3)
        {
            // hit from behind or ahead
            if(action == 1 || other.action == 1)
                return false;
            Actor winner;
            Actor loser;
            // Kind 2 always takes the winner role; otherwise this does, and a rival alongside
            // (mode 1) absorbs the contact with no effect.
            if(other.kind == 2)
            {
                winner = other;
                loser = this;
            } else
            {
                winner = this;
                loser = other;
                if(winner.mode == 1)
                    return true;
            }
            // Kind 2 saves its speed in prevY so updateAction can restore it when the push ends.
            if(winner.kind == 2)
                winner.prevY = winner.speed;
            // An oncoming winner crashes the loser (action 9), stops dead and is pushed along
            // itself.
            if(winner.reversed)
            {
                loser.setAction(9, true);
                winner.speed = 0;
                winner.setAction(1, true);
                Game.onContact(loser, winner);
            } else
            if(winner.action != 1)
            {
                // cooldown is the push strength that applyKnock uses during action 1: 500 when
                // this is kind 1, otherwise 1166.
                if(kind == 1)
                    winner.cooldown = 500;
                else
                    winner.cooldown = 1166;
                // Damage to the winner grows with the player's boost if the boost started less
                // than 800 ms ago: 8 normally, 25 at level 1, 50 at level 2 and 100 above.
                byte boostLevel = Game.player.level;
                int amount = 8;
                if(boostLevel >= 1 && Game.rpmLimit < 800)
                {
                    if(boostLevel == 1)
                        amount = 25;
                    else
                    if(boostLevel == 2)
                        amount = 50;
                    else
                        amount = 100;
                }
                winner.damage(amount);
                // A winner drained to zero health is knocked out sideways, action 8 when this is
                // to the right of other and 7 otherwise.
                if(winner.getHealth() <= 0)
                {
                    Game.updateBarRange();
                    cooldown = 233;
                    winner.setAction(thisX > otherX ? 8 : 7, true);
                } else
                {
                    winner.setAction(1, true);
                }
                // The winner takes the loser's speed; the loser bumps (action 2) and loses 5
                // percent unless the winner is kind 1, so 10000 becomes 9500.
                winner.speed = loser.speed;
                loser.setAction(2, true);
                loser.facing = thisX > otherX ? (byte) 2 : (byte) 1;
                if(winner.kind != 1)
                    loser.speed = loser.speed * 95 / 100;
                Game.onContact(loser, winner);
            }
            short loserDepth = loser.stats[6];
            // The winner is set on the loser's track position advanced by the loser's depth, so
            // the boxes no longer overlap along the track.
            winner.moveTo(loser.tileX, loser.subPos, loserDepth);
        } else
        if(gap == 0)
        {
            // side by side: the one that moved into the other pushes it away
            int myTurn = lastTurn;
            int otherTurn = other.lastTurn;
            boolean myDir = true;
            if(other.prevPosX != prevPosX && (other.prevPosX >= prevPosX || otherTurn <= 0) && (other.prevPosX <= prevPosX || otherTurn >= 0))
                myDir = false;
            // laDir is the same test for this moving toward other, using this actor's own last
            // turn.
            boolean laDir = true;
            if(other.prevPosX != prevPosX && (other.prevPosX >= prevPosX || myTurn >= 0) && (other.prevPosX <= prevPosX || myTurn <= 0))
                laDir = false;
            Actor winner;
            Actor loser;
            // When neither moved in, the winner is this only if it turned while other did not;
            // when both did, the larger heading wins, with ties going to other.
            if(!laDir && !myDir)
            {
                winner = otherTurn == 0 && myTurn != 0 ? this : other;
                loser = otherTurn == 0 && myTurn != 0 ? other : this;
            } else
            if(laDir && !myDir)
            {
                winner = this;
                loser = other;
            } else
            if(!laDir && myDir)
            {
                winner = other;
                loser = this;
            } else
            {
                winner = Math.abs(other.heading) >= Math.abs(heading) ? other : this;
                loser = Math.abs(other.heading) >= Math.abs(heading) ? this : other;
            }
            // Action 3 is pushed toward +x and 4 toward -x in updateAction, so the loser is pushed
            // away from the winner and the winner, given the opposite code, bounces back.
            int actionA = loser.prevPosX > winner.prevPosX ? 3 : 4;
            int actionB = loser.prevPosX > winner.prevPosX ? 4 : 3;
            // Knock strength is (233 * |heading| / 32768 + 233) * stats[4] / 100: heading 16384
            // with stats[4] 100 gives 116 + 233 = 349, and full lean gives 466.
            loser.cooldown = 233;
            loser.cooldown *= Math.abs(winner.heading);
            loser.cooldown >>= 15;
            loser.cooldown += 233;
            loser.cooldown *= winner.stats[4];
            loser.cooldown /= 100;
            // The player at full lean always knocks with strength 500.
            if(winner == Game.player && Math.abs(winner.turnDir) == 2)
                loser.cooldown = 500;
            int impact;
            // Impact runs 1 to 15 with |heading|: 16384 gives 7, scaled by the winner's stats[4]
            // as a percentage, while the winner always takes 3.
            if((impact = Math.abs(winner.heading) * 15 >> 15) > 15)
                impact = 15;
            if(impact <= 0)
                impact = 1;
            loser.damage(impact * winner.stats[4] / 100);
            winner.damage(3);
            // A winner that dies here is knocked out and moved onto the loser's lateral position.
            if(winner.getHealth() <= 0)
            {
                winner.setAction(actionA == 3 ? 7 : 8, true);
                winner.cooldown = 333;
                winner.posX = loser.posX;
            }
            if(loser.getHealth() <= 0)
            {
                Game.updateBarRange();
                loser.setAction(actionA == 3 ? 8 : 7, true);
                loser.cooldown = 333;
            } else
            {
                // A surviving loser is bumped; a surviving winner is bumped the other way at a
                // quarter of the strength and marked airborne, which spares it the pause after the
                // bump.
                loser.setAction(actionA, true);
                loser.airborne = false;
                if(winner.getHealth() > 0)
                {
                    winner.setAction(actionB, true);
                    winner.cooldown = loser.cooldown >> 2;
                    winner.airborne = true;
                }
            }
            winner.heading = 0;
            Game.onContact(winner, loser);
            // The loser is placed the wider of the two widths plus 10 to the side it came from:
            // widths 200 and 260 with the winner at 0 put a loser on the right at 270.
            short separation = winner.stats[5];
            if(winner.stats[5] < loser.stats[5])
                separation = loser.stats[5];
            if(winner.prevPosX > loser.prevPosX)
                loser.posX = winner.posX - separation - 10;
            else
                loser.posX = winner.posX + separation + 10;
            // prevPosX is matched so the next frame's collides does not read the move as a
            // crossing.
            loser.prevPosX = loser.posX;
            loser.heading = 0;
        }
        return true;
    }

    /**
     * Interval test that accepts endpoints in either order; it is half-open, so touching counts
     * only from one side: (0,10) with (10,20) overlaps, (10,20) with (0,10) does not.
     */
    public static final boolean rangesOverlap(int a1, int a2, int b1, int b2)
    {
        if(a1 > a2)
        {
            int swap = a1;
            a1 = a2;
            a2 = swap;
        }
        if(b1 > b2)
        {
            int swap = b1;
            b1 = b2;
            b2 = swap;
        }
        return a1 < b2 && a2 >= b1;
    }

    /**
     * Response to hitting a wall or obstacle: the player gets the requested action with fresh
     * steering, any other actor is knocked out at the road edge.
     */
    public final void setState(int newAction)
    {
        // Repeating the current action does nothing, so a contact held over several frames does
        // not restart its timer.
        if(newAction == action)
            return;
        if(this == Game.player)
        {
            // cooldown becomes the push strength read by updateAction: 333 for the wall bounces 5
            // and 6; action 9 pushes with a fixed strength there.
            if(newAction == 9)
                cooldown = 1500;
            else
            if(newAction == 5 || newAction == 6)
                cooldown = 333;
            heading = 0;
            turnAmount = 0;
            turnRate = 0;
            setAction(newAction, true);
            return;
        }
        // Non-player actors ignore the requested action and are knocked out, except kind 3 while
        // the player is crashed.
        if(kind != 3 || Game.player.action != 9)
        {
            // The road edge is halved on narrow tiles (flag 0x10), and the actor is pinned there
            // on its own side, with 8 on the left and 7 on the right.
            int edge = Game.outlineWidth;
            if((Game.pointZ[tileX] & 0x10) != 0)
                edge >>= 1;
            if(posX < 0)
            {
                posX = -edge;
                setAction(8, true);
            } else
            {
                posX = edge;
                setAction(7, true);
            }
            cooldown = 333;
            // Drains the health to zero; damage only changes kinds 1 and 3.
            damage(getHealth());
            if(Game.stateFlags[2] == 2)
                Game.awardPoints(this);
            if(kind == 3)
                Game.playEffect(19);
            else
            if(kind == 1)
                Game.playEffect(17);
            Game.updateBarRange();
        }
    }

    /**
     * Checks the actor against side walls and the object on its tile, calling setState for bounces
     * and crashes.
     */
    public final void updateMotion(int elapsed)
    {
        boolean playerFlag = this == Game.player;
        if(Game.mode > Game.maxDifficulty)
            return;
        int halfWidth = stats[5] >> 1;
        // Flag bits 2 and 3 give walls: 3 both sides, 2 left only, 1 right only; the limit is the
        // road half width, halved on narrow tiles, less half the actor's width, so 1000 and 100
        // give -900 and 900.
        int edgeBits = (Game.pointZ[tileX] & 0xc) >> 2;
        boolean leftWall = edgeBits == 3 || edgeBits == 2;
        boolean rightWall = edgeBits == 3 || edgeBits == 1;
        int divisor = (Game.pointZ[tileX] & 0x10) != 0 ? 2 : 1;
        int leftEdge = -Game.outlineWidth / divisor + halfWidth;
        int rightEdge = -leftEdge;
        // Touching the left wall asks for action 5, which pushes toward +x, and the right wall
        // asks for 6; either ends the check for this frame.
        if(posX < leftEdge && leftWall)
        {
            posX = leftEdge;
            setState(5);
            return;
        }
        if(posX > rightEdge && rightWall)
        {
            posX = rightEdge;
            setState(6);
            return;
        }
        // lateral range swept since the previous frame
        int leftK = (posX <= prevPosX ? posX : prevPosX) - halfWidth;
        int highK = (posX >= prevPosX ? posX : prevPosX) + halfWidth;
        short cell = Game.objectKinds[tileX];
        boolean fromPrevTile = false;
        // An empty tile falls back to the previous tile's object, marked fromPrevTile, which
        // disables the shape and debris tests; tile 0 has no fallback.
        if(cell == 0 && tileX > 0 && (cell = Game.objectKinds[tileX - 1]) != 0)
            fromPrevTile = true;
        if(cell != 0)
        {
            short aCell = cell;
            // Object word: top four bits the type, 0x800 a mirror flag that negates x, low 11 bits
            // the object index.
            int objectType = cell & 0xf000;
            boolean offEdge = (state & 4) != 0;
            int mirrored = aCell & 0x800;
            int index = aCell & 0x7ff;
            // Type 0x5000 objects are built from shape parts and only the player tests them.
            if(objectType == 20480 && playerFlag)
            {
                // The mask picks two parts in bits 0-6 and 7-13 and a block mode in bits 14-15: 1
                // crash only, 2 bounce only, 3 both, 0 none; 0xC081 tests part 1 with mode 3.
                int mask = Game.hitBoxes[index];
                int firstPart = (mask & 0x7f) >> 0;
                int secondPart = (mask & 0x3f80) >> 7;
                int blockMode = (mask & 0xc000) >> 14;
                boolean canBounce = blockMode == 2 || blockMode == 3;
                boolean canCrash = blockMode == 1 || blockMode == 3;
                for(int part = 0; part < Game.checksumBytes[index]; part++)
                {
                    if(part != firstPart && part != secondPart)
                        continue;
                    short shape[] = Game.animFrames2[index][part];
                    // enteredTile is false only while still on the same tile past its middle, so a
                    // crash happens only on entry or in the first half.
                    boolean enteredTile = prevTileX == tileX && subPos > 500 ? false : true;
                    if(shape[0] == 3 && !fromPrevTile)
                    {
                        short top = shape[2];
                        int lineX = shape[1];
                        short endX = shape[3];
                        // Shape type 3 is used only when it is a line at a single x with top 0.
                        if(top == 0 && lineX == endX)
                        {
                            if(mirrored != 0)
                                lineX = -lineX;
                            if(blockMode != 0 && leftK <= lineX && highK >= lineX)
                            {
                                boolean crashed = false;
                                // Head-on means no lean, or a centre within 50 of the line; that
                                // crashes (action 9) when the mode allows it.
                                if(enteredTile && (turnDir == 0 || posX > lineX - 50 && posX < lineX + 50) && canCrash)
                                {
                                    setState(9);
                                    crashed = true;
                                }
                                // Otherwise the actor is set beside the line on the side it came
                                // from and bounced away from it.
                                if(!crashed && canBounce)
                                    if(prevPosX < lineX)
                                    {
                                        posX = lineX - halfWidth;
                                        prevPosX = posX;
                                        setState(6);
                                    } else
                                    {
                                        posX = lineX + halfWidth;
                                        prevPosX = posX;
                                        setState(5);
                                    }
                            }
                        }
                    } else
                    if(shape[0] == 1 && !fromPrevTile)
                    {
                        int start;
                        // Shape type 1 is a span from shape[1] with length shape[3]; mirroring
                        // negates both ends.
                        int end = (start = shape[1]) + shape[3];
                        short top = shape[2];
                        if(mirrored != 0)
                        {
                            start = -start;
                            end = -end;
                        }
                        if(top == 0 && blockMode != 0 && rangesOverlap(leftK, highK, start, end))
                        {
                            boolean crashed = false;
                            // Crash rule as for the line, using a 100-wide core around posX
                            // instead of a distance to a point.
                            if(enteredTile && (turnDir == 0 || rangesOverlap(posX - 50, posX + 50, start, end)) && canCrash)
                            {
                                setState(9);
                                crashed = true;
                            }
                            if(!crashed && canBounce)
                                if(prevPosX < start)
                                {
                                    // The bounce sets the actor half its width plus half the span
                                    // length from the span start, on the side it came from.
                                    posX = start - halfWidth - (shape[3] >> 1);
                                    prevPosX = posX;
                                    setState(6);
                                } else
                                {
                                    posX = start + halfWidth + (shape[3] >> 1);
                                    prevPosX = posX;
                                    setState(5);
                                }
                        }
                    }
                }

            } else
            if(aCell == 4096 && subPos < 500)
            {
                if(offEdge)
                {
                    setState(9);
                    return;
                }
            } else
            if(aCell != 4097 && (aCell != 4096 || subPos < 500))
            {
                // Type 0x3000 objects are hit only by the player, kind 0, and never from the
                // previous tile.
                if(objectType == 12288 && !fromPrevTile && kind == 0)
                {
                    byte debrisAnim = -1;
                    byte debrisImage = -1;
                    Game.playSound(1);
                    short objectX = Game.objectPositions[index];
                    int type = Game.counters[index] & 0xff;
                    int objectWidth = Game.posX[type];
                    int fromSub = prevSubPos;
                    // After a tile change the swept start counts as the start of the tile.
                    if(prevTileX < tileX)
                        fromSub = 0;
                    // With r = half the object width plus half this depth, the test goes on when
                    // subPos is at least 500 + r, the sweep began at or before 500 - r, or subPos
                    // did not advance; width 100 and depth 200 give 650 and 350.
                    if(subPos >= 500 + ((objectWidth >> 1) + (stats[6] >> 1)) || fromSub <= 500 - ((objectWidth >> 1) + (stats[6] >> 1)) || fromSub >= subPos)
                    {
                        byte typeFlag = Game.flags[type];
                        if(rangesOverlap(posX - halfWidth, posX + halfWidth, objectX - (objectWidth >> 1), objectX + (objectWidth >> 1)))
                        {
                            // Debris flight: x from where the hit landed, about -100 to 100 across
                            // both half widths, y from 110 minus that; both grow with speed / 256
                            // and shrink with the object's half width (at least 1) times 10.
                            Game.hitOffsetX = ((objectX - posX) * 100) / (halfWidth + (objectWidth >> 1));
                            Game.hitOffsetY = 110 - Math.abs(Game.hitOffsetX);
                            // Example: offset 50 with half widths 100 and 50 gives x 33 and y 77;
                            // at speed 8192 they become 1056 and 2464, and dividing by 500 leaves
                            // 2 and 4.
                            Game.hitOffsetX *= Game.player.speed >> 8;
                            Game.hitOffsetY *= Game.player.speed >> 8;
                            Game.hitOffsetX /= 10 * ((objectWidth < 2 ? 2 : objectWidth) >> 1);
                            Game.hitOffsetY /= 10 * ((objectWidth < 2 ? 2 : objectWidth) >> 1);
                            // Type flag 2 marks a breakable object: it leaves the tile, sets the
                            // debris image and animation, and restarts debrisTime; it never
                            // bounces or crashes.
                            if((typeFlag & 2) != 0 && Game.dialogLines[type] != null)
                            {
                                debrisImage = Game.dialogLines[type][0];
                                debrisAnim = Game.dialogLines[type][2];
                                Game.objectKinds[tileX] = -4096;
                                Game.debrisTime = 0;
                            }
                            // A lean with the 100-wide core missing the object is a glancing hit
                            // that bounces away from it: 6 for a lean right, 5 for a lean left;
                            // any other hit on an unbreakable object crashes.
                            if(turnDir != 0 && !rangesOverlap(posX - 50, posX + 50, objectX - (objectWidth >> 1), objectX + (objectWidth >> 1)))
                            {
                                if(turnDir > 0)
                                {
                                    if((typeFlag & 2) == 0)
                                        setState(6);
                                } else
                                if((typeFlag & 2) == 0)
                                {
                                    setState(5);
                                }
                            } else
                            if((typeFlag & 2) == 0)
                            {
                                setState(9);
                            }
                            // The debris player takes the type's sprite list and animation; a type
                            // with no debris entry leaves it with no list, so nothing is drawn.
                            Game.player.parts[3].data = debrisImage < 0 ? null : Game.buttonSprites[debrisImage];
                            if(debrisImage >= 0)
                                Game.player.parts[3].setSequence(debrisAnim);
                            // Type flag 1 takes off a third of the current level's target speed,
                            // not below zero: speedSteps 9000 removes 2970.
                            if((typeFlag & 1) != 0)
                            {
                                speed -= (speedSteps[level + 1] * 33) / 100;
                                if(speed < 0)
                                    speed = 0;
                            }
                            Game.playEffect(7);
                        }
                    }
                }
            } else
            if(isOverRange())
            {
                // Past the road edge on a 4097 tile or the second half of a 4096 tile, the actor
                // is put back on the full-width edge and bounced inward.
                posX = (Game.outlineWidth - (stats[5] >> 1)) * (posX > 0 ? 1 : -1);
                if(posX > 0)
                {
                    setState(6);
                    return;
                }
                setState(5);
            }
        }
    }

    /**
     * timer -1 marks the first frame of the new action; updateAction uses it to play a sound once
     * and to start the count at 0.
     */
    public final void setAction(int newAction, boolean force)
    {
        action = (byte) newAction;
        timer = -1;
        facing = 0;
    }

    /**
     * Sets the AI behaviour mode, as spawnLead does for the lead rival.
     */
    public final void setBehavior(int newMode)
    {
        mode = newMode;
    }

    /**
     * Brings the chaser in, if not already active, 250 behind the player and sets up its slotStats
     * row with 100 health and no marker.
     */
    public static final void initOpponent()
    {
        Actor opponent = Game.chaser;
        Actor player = Game.player;
        if(!opponent.active)
        {
            Game.playSound(2);
            // reset chooses a lane and clears motion, and moveTo then places it relative to the
            // player.
            opponent.reset(player.tileX, player.subPos);
            opponent.active = true;
            opponent.moveTo(player.tileX, player.subPos, -250);
            // Lanes are rebuilt with the player counted as blocking before the free lane is looked
            // up.
            opponent.refreshLanes(true);
            int lane = opponent.nearestFreeLane(0);
            if(lane >= 0)
                opponent.posX = laneX[lane];
            opponent.slot = Game.gearIndex;
            slotStats[Game.gearIndex][0] = 0;
            slotStats[Game.gearIndex][1] = 0;
            slotStats[Game.gearIndex][2] = 0;
            slotStats[Game.gearIndex][5] = 100;
            slotStats[Game.gearIndex][3] = 0;
            slotStats[Game.gearIndex][4] = slotStats[Game.gearIndex][5];
            slotStats[Game.gearIndex][6] = -1;
            // Mode 5 is the only case updateChaser handles; chaseTimer restarts the catch clock.
            opponent.mode = 5;
            Game.chaseTimer = 0;
        }
    }

    /**
     * Per-frame chaser behaviour: picks a lateral destination, keeps its along-track gap to the
     * player, and ends the game when it has caught a stopped player.
     */
    public final void updateChaser(int elapsed)
    {
        if(!active)
            return;
        // chaseTimer runs for the whole chase; the catch test below needs 1500 ms of it.
        Game.chaseTimer += elapsed;
        Game.spawnEnabled = false;
        // A dead chaser just rides at the player's position.
        if(getHealth() <= 0 && active)
        {
            moveTo(Game.player.tileX, Game.player.subPos, 0);
            return;
        }
        int cruiseSpeed = Game.player.speedSteps[1];
        int topSpeed = Game.player.speedSteps[3];
        int maxSpeed = Game.player.speedSteps[4];
        int playerX = Game.player.posX;
        int playerSpeed = Game.player.speed;
        refreshLanes(false);
        // Along-track distance to the player's previous position, positive when ahead; 0 means
        // level with the player.
        int offset = lateralOffset();
        int edge = Game.outlineWidth;
        if((Game.pointZ[tileX] & 0x10) != 0)
            edge >>= 1;
        int rightLimit = edge - stats[5];
        int leftLimit = -rightLimit;
        // A rival alive, engaged alongside (mode 1) and holding a slot makes the chaser stand off
        // instead of closing in.
        boolean rivalEngaged = false;
        for(int i = 0; i < Game.rivals.length; i++)
        {
            Actor rival;
            if((rival = Game.rivals[i]).active && rival.getHealth() > 0 && rival.mode == 1 && rival.slot >= 0)
            {
                rivalEngaged = true;
                break;
            }
        }

        switch(mode)
        {
        case 5:
            int destX;
            // While engaged it keeps 350 beside the player on its own side, switching sides when
            // that would reach the road limit.
            if(rivalEngaged)
            {
                if(posX > playerX)
                    destX = playerX + 350;
                else
                    destX = playerX - 350;
                if(destX <= leftLimit)
                    destX = playerX + 350;
                if(destX >= rightLimit)
                    destX = playerX - 350;
            } else
            if(offset != 0)
            {
                // Away from the player it leaves a blocked lane for the nearest free one, or
                // otherwise stays 350 beside the player.
                if(laneBlocked[currentLane])
                {
                    int lane;
                    if((lane = nearestFreeLane(currentLane)) >= 0)
                        destX = laneX[lane];
                    else
                        destX = posX;
                } else
                {
                    if(posX > playerX)
                        destX = playerX + 350;
                    else
                        destX = playerX - 350;
                    if(destX <= leftLimit)
                        destX = playerX + 350;
                    if(destX >= rightLimit)
                        destX = playerX - 350;
                }
            } else
            {
                // Level with the player, lanes are rebuilt with the player's side blocked; it
                // heads for the player's x only when every lane between is open, otherwise it
                // holds its lane.
                refreshLanes(true);
                if(laneBlocked[currentLane] && currentLane != targetLane)
                {
                    int lane;
                    if((lane = nearestFreeLane(currentLane)) >= 0)
                        destX = laneX[lane];
                    else
                        destX = posX;
                } else
                if(currentLane != targetLane)
                {
                    int step = currentLane > targetLane ? -1 : 1;
                    boolean blocked = false;
                    for(int lane = currentLane + step; lane != targetLane; lane += step)
                    {
                        if(laneBlocked[lane])
                        {
                            blocked = true;
                            break;
                        }
                    }
                    if(blocked)
                        destX = laneX[currentLane];
                    else
                        destX = playerX;
                } else
                {
                    destX = playerX;
                }
            }
            move(elapsed, computeSteer(destX, stats[2], elapsed), false);
            // From stageTime 190, and from 420 while the ally is active, the chaser manages its
            // gap; earlier it retreats to 250 behind and leaves.
            if(Game.levelIndex >= 190 && (Game.levelIndex >= 420 || !Game.escort.active))
            {
                if(rivalEngaged)
                {
                    // With a rival engaged it settles 110 behind.
                    offset = computeTurn(elapsed, offset, -110);
                } else
                if(playerSpeed > cruiseSpeed)
                {
                    // fall back further the faster the player goes
                    if((offset = computeTurn(elapsed, offset, -20 + (-230 * ((playerSpeed - cruiseSpeed << 10) / (topSpeed - cruiseSpeed)) >> 10))) <= -250
                            && playerSpeed == maxSpeed)
                        active = false;
                } else
                {
                    short width = stats[5];
                    short playerWidth = Game.player.stats[5];
                    // Overlapping the player sideways while behind, it is held at least 100 back.
                    if(offset < 0 && rangesOverlap(posX - (width >> 1), posX + (width >> 1), playerX - (playerWidth >> 1), playerX + (playerWidth >> 1)))
                    {
                        if(offset > -100)
                            offset = -100;
                    } else
                    if(offset < 0 && (offset += (150 * elapsed) / 1000) > 0)
                    {
                        offset = 0;
                    }
                }
            } else
            if((offset = computeTurn(elapsed, offset, -250)) <= -250)
            {
                active = false;
            }
            // Track position is always rebuilt from the player's current position plus the gap.
            moveTo(Game.player.tileX, Game.player.subPos, offset);
            break;

        default:
            break;
        }
        // The player is caught when fully off the road (pathFlags 1) at speed 5333 or less, or
        // crashed with no ally active.
        if(Game.currentStateId != 46 && ((Game.player.state & 4) != 0 && pathFlags == 1 && Game.player.speed <= 5333 || Game.player.action == 9 && !Game.escort.active))
        {
            // After 1500 ms of chasing it ends the game and stands 350 beside the player; for a
            // crash it also sets the player's crash timer to 800 and takes the player's track
            // position.
            if(Game.chaseTimer >= 1500)
            {
                Game.startEnding((byte) 0);
                if(Game.player.posX > 0)
                    posX = Game.player.posX - 350;
                else
                    posX = Game.player.posX + 350;
                if(Game.player.action == 9)
                {
                    Game.player.timer = 800;
                    tileX = Game.player.tileX;
                    subPos = Game.player.subPos;
                }
                return;
            }
            // A crash before 1500 ms sends the chaser away.
            if(Game.player.action == 9)
                active = false;
        }
    }

    /**
     * Brings the ally in at the player's position with height 1000, in the slot after the rivals,
     * with a 10000 ms limit in slotStats[slot][2].
     */
    public static final void initAlly()
    {
        Actor ally = Game.escort;
        Actor player = Game.player;
        if(!ally.active)
        {
            Game.playSound(3);
            ally.reset(0, 0);
            ally.active = true;
            ally.moveTo(player.tileX, player.subPos, 0);
            ally.posX = player.posX;
            ally.lag = 1000;
            ally.slot = Game.gearIndex + 1;
            ally.parts[0].setSequence(0);
            ally.turnAmount = 0;
            slotStats[ally.slot][2] = 10000;
            // reset leaves hitPoints at -1, so this starts the ally's time count at 0.
            if(ally.hitPoints == -1)
                ally.hitPoints = 0;
            // Restarting phaseTimer begins the beam cycle from the sweep.
            phaseTimer = 0;
        }
    }

    /**
     * Per-frame escort: this actor follows the player sideways and runs the beam, while
     * Game.rival's lag sets the height the escort is drawn at.
     */
    public final void updateEscort(int elapsed)
    {
        if(elapsed == 0 || !active || Game.currentStateId == 46)
            return;
        Actor ally = Game.escort;
        Actor player = Game.player;
        boolean gateAhead = false;
        // Looks four tiles ahead for a 4096 or 4097 object; the escort climbs before one.
        for(int ahead = 1; ahead < 5; ahead++)
        {
            int tile = (tileX + ahead) % Game.cooldownCount;
            short cell;
            if((cell = Game.objectKinds[tile]) == 4096 || cell == 4097)
            {
                gateAhead = true;
                break;
            }
        }

        boolean onGate = Game.objectKinds[tileX] == 4096 || Game.objectKinds[tileX] == 4097;
        boolean follow = true;
        // Sideways following pauses while the beam fires, 5000 to 5300 ms into the cycle.
        if(phaseTimer >= 5000 && phaseTimer <= 5300)
            follow = false;
        // Lateral speed is capped at 1400 per second and changes by 50 per second each frame: at
        // 40 ms that is a 2 unit change with a cap of 56.
        int maxStep = (1400 * elapsed) / 1000;
        if(follow)
        {
            int destX = player.posX + 200;
            int direction = posX > destX ? -1 : 1;
            int distance = Math.abs(posX - destX);
            int accel = (50 * elapsed) / 1000;
            // Within one frame's move of the target it snaps there and slows by twice the step
            // each frame.
            if(distance <= Math.abs(turnAmount))
            {
                posX = destX;
                if(Math.abs(turnAmount) <= Math.abs(accel + accel))
                    turnAmount = 0;
                else
                if(turnAmount > 0)
                    turnAmount -= accel + accel;
                else
                    turnAmount += accel + accel;
            } else
            {
                // A reversal of direction drops the speed to zero first, so it never carries
                // momentum past the target.
                if(direction > 0 && turnAmount < 0)
                    turnAmount = 0;
                if(direction < 0 && turnAmount > 0)
                    turnAmount = 0;
                turnAmount += direction * accel;
                if(turnAmount > maxStep)
                    turnAmount = maxStep;
                if(turnAmount < -maxStep)
                    turnAmount = -maxStep;
                posX += turnAmount;
            }
        }
        int tilt;
        // Tilt 0 to 4 is the share of the maximum step in quarters: 28 of 56 gives 2, shown as
        // animation 9 to the right or 3 to the left.
        if((tilt = (Math.abs(turnAmount) << 2) / maxStep) > 4)
            tilt = 4;
        if(tilt < 0)
            tilt = 0;
        if(turnAmount == 0)
            parts[0].setSequence(0);
        else
        if(turnAmount > 0)
            parts[0].setSequence(7 + tilt);
        else
        if(turnAmount < 0)
            parts[0].setSequence(1 + tilt);
        boolean expired = false;
        // Desired height is 500 above the player, 800 more with a gate ahead, once the time limit
        // is used up while the beam is idle, or before stageTime 345.
        int wantedLag = Game.player.lag + 500;
        if(gateAhead)
            wantedLag += 800;
        if(hitPoints >= slotStats[slot][2] && phaseTimer == 0)
        {
            expired = true;
            wantedLag += 800;
        }
        if(Game.levelIndex < 345)
            wantedLag += 800;
        int lagStep = (800 * elapsed) / 1000;
        // Height moves 800 per second toward the desired value; only on arriving may the escort
        // leave, for the time limit, the early stage, or a gate with under 4000 ms left.
        if(Math.abs(wantedLag - ally.lag) < lagStep)
        {
            ally.lag = wantedLag;
            if(expired)
                active = false;
            if(Game.levelIndex < 345)
                active = false;
            if(onGate && slotStats[slot][2] - hitPoints < 4000)
                active = false;
        } else
        if(ally.lag > wantedLag)
            ally.lag -= lagStep;
        else
            ally.lag += lagStep;
        ally.moveTo(player.tileX, player.subPos, 0);
        if(active)
        {
            hitPoints += elapsed;
            // The beam runs only clear of gates, low enough, with the player grounded and not
            // above speedSteps[2]; any other frame resets the cycle.
            if(!onGate && !gateAhead && ally.lag <= 1000 && (Game.player.state & 2) == 0 && !expired && Game.player.speed <= Game.player.speedSteps[2])
            {
                // beam: sweeps, then locks, then fires
                int swing = 0;
                Game.beamOn = true;
                boolean moveBeam = true;
                phaseTimer += elapsed;
                if(phaseTimer <= 3000)
                {
                    Game.beamColor = 10027008; // 0x990000
                    // Sweep: the swing narrows from 500 to 0 over 3000 ms, so at 1500 ms it is
                    // 250.
                    swing = 500 + -500 * phaseTimer / 3000;
                } else
                if(phaseTimer <= 5000)
                {
                    moveBeam = false;
                    Game.beamColor = 16711680; // 0xff0000
                    swing = 0;
                } else
                if(phaseTimer <= 5300)
                {
                    int sinceFire = phaseTimer - 5000;
                    moveBeam = false;
                    Game.beamColor = 16777215; // 0xffffff
                    // Fire: a player within 110 of the beam during the first 150 ms crashes.
                    if(Math.abs(Game.player.posX - Game.beamX) < 110 && Game.player.action != 9 && sinceFire <= 150)
                        Game.player.setAction(9, true);
                } else
                if(phaseTimer <= 7300)
                {
                    // The beam is off from 5300 to 7300 ms, then the cycle restarts.
                    Game.beamOn = false;
                } else
                {
                    Game.beamOn = false;
                    phaseTimer = 0;
                }
                if(moveBeam)
                {
                    // The swing sways with Game.sine, 4096 for 1.0, stepping with currentTime / 4
                    // through its 256 units a turn.
                    int angle = (int) (Game.currentTime / 4L & 0xffL);
                    Game.beamSwing = Game.sine(angle) * swing >> 12;
                    Game.beamX = Game.player.posX + Game.beamSwing;
                }
            } else
            {
                Game.beamOn = false;
                phaseTimer = 0;
            }
        }
        // A player crashed for at least 320 ms under a low escort away from gates ends the game
        // once the escort has run 1500 ms; earlier, the escort leaves.
        if(Game.currentStateId != 46 && Game.player.action == 9 && Game.player.timer >= 320 && ally.lag < 1000 && !onGate)
        {
            if(hitPoints >= 1500)
            {
                Game.startEnding((byte) 2);
                return;
            }
            if(Game.player.action == 9)
                active = false;
        }
    }

    /**
     * Plays an animation on a sprite with the frame chosen by progress / duration.
     * Returns true once the last frame is reached or the sprite has no image.
     */
    public final boolean advanceBlock(AnimPlayer sprite, int animation, int x, int y, int progress, int duration)
    {
        if(sprite.data == null)
            return true;
        boolean finished = false;
        sprite.setSequence(animation);
        int frames = sprite.frameLimit - (sprite.data.frameOffsets[animation] & 0xffff);
        int frame;
        // Frame is the share of duration done: 8 frames, progress 200 of 400 give frame 4; at or
        // past the end it holds the last frame.
        if((frame = progress * frames / duration) > frames - 1)
        {
            frame = frames - 1;
            finished = true;
        }
        sprite.seekSequence(frame);
        sprite.drawFrame(x, y);
        return finished;
    }

    /**
     * Draws frame of the sprite set bound by bindFrames with its anchor at x, y, shrunk to
     * scale / 512 below full size and mirrored when flip is not 0, as Game draws roadside
     * sprites; scales from 512 up draw at full size.
     */
    public final void drawScaled(int frame, int x, int y, int scale, int flip)
    {
        if(frameSet < 0 || Game.frameTable[frameSet] == null || scale <= 0)
            return;
        if(scale > 512)
            scale = 512;
        int width = Game.spriteWidths[frameSet][frame];
        int height = Game.spriteHeights[frameSet][frame];
        int drawWidth = width * scale >> 9;
        int drawHeight = height * scale >> 9;
        Game.drawScaledPixels(Game.frameDelays, Game.frameTable[frameSet][frame], drawWidth < 1 ? 1 : drawWidth, drawHeight < 1 ? 1 : drawHeight, width, height, x, y, Game.animTable2[frameSet][frame] * scale >> 9, Game.spriteOffsetY[frameSet][frame] * scale >> 9, flip, 290);
    }

    /**
     * Binds the actor to sprite set set, which Game builds with loadSpriteSet, for drawScaled.
     */
    public final void bindFrames(int set)
    {
        frameSet = set;
    }

    /**
     * Draws any actor except the player at its projected position; the clip is set before the
     * early return so later drawing keeps it.
     */
    public final void render(int view)
    {
        Game.setTrackClip();
        // A kind 1 actor without a slot is not drawn.
        if(!active || kind == 1 && slot < 0)
            return;
        // Track-relative position across the tile scales the view's per-tile step by subPos over
        // 1000.
        int stepX = (Game.angles[view] * subPos) / 1000;
        int stepDepth = (Game.laneFlags[view] * subPos) / 1000;
        int stepHeight = (Game.laneKind[view] * subPos) / 1000;
        int worldX = stepX + posX + Game.worldX[view];
        int depth = stepDepth + Game.depths[view];
        int height = stepHeight + Game.worldZ[view];
        // A zero depth becomes 1 so the divisions below cannot fail.
        if(depth == 0)
            depth = 1;
        // perspective projection
        int screenX = 120 + ((worldX * Game.focalLength) / depth);
        int screenY = Game.groundY - ((height * Game.focalLength) / depth);
        int scale = (2560 * Game.focalLength) / depth;
        // Knocked-out actors, by action 7 or 8 or by health, switch to the fallen rider drawing
        // below; kinds 4 and 5 never do.
        boolean knockedOut = kind != 5 && kind != 4 && (action == 7 || action == 8 || getHealth() <= 0);
        int frame = 0;
        if(kind == 4 || kind == 6)
        {
            frame = 0;
            // Kind 6 in a cutscene is drawn at a fixed size and height.
            if(kind == 6 && Game.currentStateId == 46)
            {
                scale = 448;
                screenY = 80;
            }
            drawScaled(frame, screenX, screenY - bob, scale, 0);
        } else
        if(kind == 2)
        {
            if(!reversed)
                frame = 0;
            else
                frame = 1;
            drawScaled(frame, screenX, screenY - bob, scale, 0);
        } else
        if(kind == 3)
        {
            if(airborne || action == 1 || action == 2 || action == 0)
            {
                // Riding frame: animFrame * 5 + (2 - lean) + 15 when braking; pose 1, lean -1 and
                // braking give 5 + 3 + 15 = 23.
                frame = animFrame * 5 + (2 - turnDir) + ((state & 1) == 0 ? 0 : 15);
            } else
            {
                // Side bumps show a jolt frame during their first 200 ms, otherwise the riding
                // frame.
                if(action == 3 || action == 4)
                    if(timer <= 0 || timer >= 200)
                        frame = animFrame * 5 + (2 - turnDir) + ((state & 1) == 0 ? 0 : 15);
                    else
                    if(action == 3)
                        frame = 31;
                    else
                        frame = 30;
                else
                if(action == 7 || action == 8)
                    if(timer < 80)
                    {
                        if(action == 3)
                            frame = 31;
                        else
                            frame = 30;
                    } else
                    if(action == 7)
                        frame = 11;
                    else
                        frame = 9;
            }
            parts[0].setSequence(frame);
        } else
        if(kind == 1)
        {
            // Kind 1 draws from its sprite set, which Game builds from sequences 7, 6 and 30 of
            // the car; the other leans and sides are drawn mirrored.
            if(airborne || action == 1 || action == 2 || action == 0)
            {
                if(turnDir == 0)
                    frame = 7;
                else
                if(turnDir == 1)
                    frame = 6;
                else
                if(turnDir == -1)
                    frame = 6;
            } else
            if(action == 3 || action == 4)
            {
                if(mounted)
                    frame = 6;
                else
                if(timer <= 0 || timer >= 200)
                    frame = 6;
                else
                    frame = 5;
            } else
            if(action == 7 || action == 8)
            {
                if(mounted)
                {
                    if(timer < 66)
                    {
                        frame = 8;
                        if(action == 8)
                            frame = 6;
                    } else
                    if(timer < 132)
                    {
                        frame = 9;
                        if(action == 8)
                            frame = 5;
                    } else
                    {
                        frame = 35;
                        if(action == 8)
                            frame = 34;
                    }
                } else
                if(timer >= 80)
                {
                    frame = 9;
                    if(action == 7)
                        frame = 11;
                } else
                {
                    frame = 5;
                }
            }
            drawScaled(frame == 7 ? 0 : frame == 6 ? 1 : 2, screenX, screenY - bob, scale,
                    turnDir < 0 || action == 3 || action == 7 ? 1 : 0);
        }
        // lag lifts the actor above the road, so groundY is the raised drawing height and screenY
        // the road surface.
        int groundHeight = height + lag;
        int groundY = Game.groundY - ((groundHeight * Game.focalLength) / depth);
        // A fallen rider from 80 ms on, or at once when mounted, is drawn on the player's sprite
        // players, using player 0 when mounted.
        if(knockedOut && (timer >= 80 || mounted))
        {
            int index = 1;
            if(mounted)
            {
                index = 0;
            }
            Game.player.parts[index].setSequence(frame);
            Game.player.parts[index].drawFrame(screenX, groundY);
        } else
        if(kind == 3)
        {
            parts[0].setSequence(frame);
            parts[0].drawFrame(screenX, groundY);
        } else
        if(kind == 5)
        {
            AnimPlayer allySprite = Game.escort.parts[0];
            // The ally hovers up to 40 pixels with a sine of the frame clock, held still in
            // cutscenes.
            int angle = (int) (Math.abs(Game.elapsedTicks) / 5L % 256L);
            if(Game.currentStateId == 46)
                angle = 0;
            int hover = (Game.sine(angle) * 40) >> 12;
            if(Game.beamOn)
            {
                // The beam blinks every other frame only in its lock color, 0xff0000; sweep and
                // fire colors draw steadily.
                boolean visible = (Game.blinkTimer & 1) == 0;
                if(Game.beamColor != 16711680)
                    visible = true;
                if(Game.currentStateId == 46)
                    visible = true;
                int beamScreenX = 120 + ((((Game.angles[view] * subPos) / 1000) + Game.beamX + Game.worldX[view]) * Game.focalLength) / depth;
                if(visible)
                {
                    Game.graphics.setColor(Game.beamColor);
                    for(int i = 0; i < 2; i++)
                    {
                        // A 2-pixel line from the ally to just above the player uses
                        // playerScreenY, which renderFrame writes, so the player must be drawn
                        // first in the frame for the beam to meet the player.
                        Game.graphics.drawLine(screenX + i, groundY + hover, beamScreenX + i, Game.playerScreenY - 8);
                    }

                }
            }
            allySprite.drawFrame(screenX, groundY + hover);
        }
        // Bumps (3, 4) and knockouts (7, 8) add an effect animation over their first 400 ms on the
        // player's sprite slot 1.
        if(kind == 3 || kind == 2 || kind == 1)
        {
            if(action == 3 || action == 4 || action == 7 || action == 8)
            {
                int effect = 0;
                if(action == 3)
                    effect = 13;
                else
                if(action == 4)
                    effect = 14;
                else
                if(action == 7)
                    effect = 16;
                else
                if(action == 8)
                    effect = 15;
                if(timer < 400)
                    advanceBlock(Game.player.parts[1], effect, screenX, groundY, timer, 400);
            }
            // Rivals and enemies also get their marker and health bar.
            if(kind != 2 && kind != 0 && mode != 4)
                renderShadow(view);
        }
    }

    /**
     * Draws the marker and the health bar above a rival or enemy.
     */
    public final void renderShadow(int view)
    {
        if(Game.mode > Game.maxDifficulty || !active || slot < 0)
            return;
        int stepX = (Game.angles[view] * subPos) / 1000;
        int stepDepth = (Game.laneFlags[view] * subPos) / 1000;
        int stepHeight = (Game.laneKind[view] * subPos) / 1000;
        int worldX = stepX + posX + Game.worldX[view];
        int depth = stepDepth + Game.depths[view];
        int height = stepHeight + Game.worldZ[view] + lag;
        if(depth == 0)
            depth = 1;
        int screenX = 120 + ((worldX * Game.focalLength) / depth);
        int screenY = Game.groundY - ((height * Game.focalLength) / depth);
        int scale = (2560 * Game.focalLength) / depth;
        if(getHealth() > 0)
        {
            // Kind 1 shows its marker while no more than 250 behind the player; markers above 2
            // hold frame 0, others flash between frames 0 and 1. Marker and bar are drawn by the
            // player's sprite player 2, which Game binds to sprite list 12.
            if((kind == 1 || kind == 3) && distanceAhead() >= -250 && kind == 1)
            {
                int marker = slotStats[slot][6];
                Game.player.parts[2].setSequence(3 + marker);
                Game.player.parts[2].seekSequence(marker > 2 ? 0 : Game.blinkTimer & 1);
                Game.player.parts[2].drawFrame(screenX, screenY + ((-32 * scale) >> 9));
            }
            if(Game.currentStateId != 46 && (kind == 1 || kind == 3) && distanceAhead() >= 0)
            {
                int barY = screenY + ((-32 * scale) >> 9);
                Game.player.parts[2].setSequence(15);
                Game.player.parts[2].drawFrame(screenX, barY);
                Game.player.parts[2].setSequence(16);
                int barHeight;
                // The bar fill is health * 8 / full health pixels, so 50 of 100 gives 4; the clip
                // is narrowed to the fill, then restored.
                if((barHeight = (getHealth() << 3) / slotStats[slot][5]) > 0)
                {
                    Game.setClipRect(0, (barY - barHeight) - 3, 240, barHeight);
                    Game.player.parts[2].drawFrame(screenX, barY);
                    Game.setTrackClip();
                }
            }
        }
    }

    /**
     * Draws the player.
     */
    public final void renderFrame(int view)
    {
        Game.setTrackClip();
        int stepDepth = (Game.laneFlags[view] * subPos) / 1000;
        int stepHeight = (Game.laneKind[view] * subPos) / 1000;
        int depth = stepDepth + Game.depths[view];
        int height = stepHeight + Game.worldZ[view];
        int screenY = Game.groundY - ((height * Game.focalLength) / depth);
        boolean showEffect = false;
        // The landing effect plays on sprite slot 1 until its animation finishes.
        if(justLanded)
        {
            parts[1].setSequence(17);
            justLanded = false;
            showEffect = true;
        } else
        if(parts[1].sequenceIndex == 17 && !parts[1].finished)
        {
            showEffect = true;
        } else
        if(Game.animTimer > 3000 && (state & 4) == 0 && (state & 2) == 0 && (mounted || Math.abs(steerInput) != stats[3]))
        {
            if(level < 2)
            {
                if(!mounted)
                    parts[1].setSequence(5);
                else
                    parts[1].setSequence(7);
                showEffect = true;
            } else
            {
                if(!mounted)
                    parts[1].setSequence(6);
                else
                    parts[1].setSequence(8);
                showEffect = true;
            }
            if(Game.boostDisabled)
                showEffect = false;
        }
        // While airborne, slot 1 is drawn at the road surface screenY, leaning with turnDir, while
        // the body uses the raised groundY.
        if((state & 2) != 0)
        {
            if(mounted)
                parts[1].setSequence(20);
            else
                parts[1].setSequence(2 - turnDir);
            parts[1].drawFrame(120, screenY);
        }
        if(parts[3].data != null)
        {
            // Debris flies from the player along hitOffset scaled by debrisTime / 40.
            int debrisX = 120 + ((Game.hitOffsetX * Game.debrisTime) / 40);
            int debrisY = screenY - ((Game.hitOffsetY * Game.debrisTime) / 40);
            parts[3].drawFrame(debrisX, debrisY);
            Game.debrisTime += Game.frameTime;
        }
        int groundHeight = height + lag;
        int groundY;
        // Stored each frame for render's beam line.
        Game.playerScreenY = groundY = Game.groundY - ((groundHeight * Game.focalLength) / depth);
        int baseFrame = animFrame * 5 + (2 - turnDir) + ((state & 1) == 0 ? 0 : 15);
        // Grounded actions pick special body frames; otherwise, or while the airborne flag is set,
        // the riding frame is drawn.
        if(action != 0 && !airborne)
        {
            if(action == 1)
            {
                parts[0].setSequence(baseFrame);
                parts[0].drawFrame(120, groundY - bob);
            } else
            if(action != 3 && action != 4)
            {
                if(action != 5 && action != 6)
                {
                    if(action == 2)
                    {
                        parts[0].setSequence(animFrame * 5 + (2 - turnDir) + ((state & 1) == 0 ? 0 : 15));
                        parts[0].drawFrame(120, groundY - bob);
                        // A bump shows its effect for 560 ms at offset stats[7], stats[8],
                        // mirrored to the left when facing is 1.
                        if(timer < 560)
                        {
                            int side;
                            int effect;
                            if(facing == 1)
                            {
                                side = -1;
                                effect = 13;
                            } else
                            {
                                side = 1;
                                effect = 14;
                            }
                            advanceBlock(Game.player.parts[1], effect, 120 + stats[7] * side, groundY + stats[8] * side, timer, 560);
                        }
                    } else
                    if(action == 9)
                    {
                        // Crash: the body shows the fall for 320 ms, then slot 1 shows the fallen
                        // rider and the body is not drawn; frames mirror by the side of the road.
                        boolean flag = true;
                        int effect = 15;
                        if(posX < 0)
                            effect = 16;
                        int frame;
                        if(mounted)
                        {
                            if(timer < 266)
                            {
                                frame = 8;
                                if(posX > 0)
                                    frame = 6;
                            } else
                            if(timer < 532)
                            {
                                frame = 9;
                                if(posX > 0)
                                    frame = 5;
                            } else
                            {
                                frame = 35;
                                if(posX > 0)
                                    frame = 34;
                            }
                        } else
                        if(timer < 320)
                        {
                            frame = posX < 0 ? 31 : 30;
                        } else
                        {
                            frame = posX < 0 ? 9 : 11;
                            parts[1].setSequence(frame);
                            parts[1].drawFrame(120, groundY);
                            flag = false;
                        }
                        if(flag)
                        {
                            parts[0].setSequence(frame);
                            parts[0].drawFrame(120, groundY);
                        }
                        int sinceCrash;
                        // The crash effect runs for 1066 ms after the first 320, raised 40 unless
                        // mounted.
                        if(timer >= 320 && (sinceCrash = timer - 320) < 1066)
                        {
                            int offsetY = -40;
                            if(mounted)
                                offsetY = 0;
                            advanceBlock(Game.player.parts[1], effect, 120, groundY + offsetY, sinceCrash, 1066);
                        }
                    }
                } else
                {
                    int frame;
                    if(mounted)
                    {
                        frame = 8;
                        if(action == 5)
                            frame = 6;
                    } else
                    if(timer < 175)
                    {
                        if(action == 5)
                            frame = 31;
                        else
                            frame = 30;
                    } else
                    {
                        if(action == 5)
                            turnDir = -1;
                        else
                            turnDir = 1;
                        frame = animFrame * 5 + (2 - turnDir) + ((state & 1) == 0 ? 0 : 15);
                    }
                    parts[0].setSequence(frame);
                    parts[0].drawFrame(120, groundY);
                    if(timer < 175)
                    {
                        int effect;
                        int side;
                        if(action == 5)
                        {
                            effect = 13;
                            side = -1;
                        } else
                        {
                            effect = 14;
                            side = 1;
                        }
                        advanceBlock(Game.player.parts[1], effect, 120 + stats[7] * side, groundY + stats[8] * side, timer, 175);
                    }
                }
            } else
            {
                int frame;
                if(mounted)
                {
                    frame = 8;
                    if(action == 3)
                        frame = 6;
                } else
                if(timer >= 0 && timer < 200)
                {
                    frame = 30;
                    if(action == 3)
                        frame = 31;
                } else
                {
                    frame = animFrame * 5 + 3;
                    if(action == 4)
                        frame = animFrame * 5 + 1;
                }
                parts[0].setSequence(frame);
                parts[0].drawFrame(120, groundY - bob);
                int effect = 13;
                if(action == 4)
                    effect = 14;
                if(timer < 400)
                    advanceBlock(Game.player.parts[1], effect, 120, groundY, timer, 400);
            }
        } else
        {
            parts[0].setSequence(baseFrame);
            parts[0].drawFrame(120, groundY - bob);
        }
        if(showEffect && (state & 2) == 0)
        {
            // The boost effect shifts 4 pixels toward a held left (0x804) or right (0x2008) key.
            parts[1].drawFrame(120 + ((Game.heldKeys & 0x804) != 0 ? 4 : (Game.heldKeys & 0x2008) != 0 ? -4 : 0), groundY);
        }
    }

    /**
     * Sets the track position, then advances by advance, which may be negative or span tiles;
     * frameDelta compares subPos with prevSubPos, which this does not touch.
     */
    public final void moveTo(int tile, int sub, int advance)
    {
        tileX = tile;
        subPos = sub;
        advancePos(advance);
        frameDelta = subPos - prevSubPos;
    }

    /**
     * Closed on the left edge, open on the right: centre 0 half 10 overlaps centre 20 half 10, but
     * not centre 21 half 10.
     */
    public final boolean overlapsRange(int center, int halfWidth, int otherCenter, int otherHalfWidth)
    {
        boolean overlap = true;
        if(center + halfWidth < otherCenter - otherHalfWidth)
            overlap = false;
        if(center - halfWidth >= otherCenter + otherHalfWidth)
            overlap = false;
        return overlap;
    }

    /**
     * Copies the actors that are ahead of this one by less than range into found.
     */
    public final int collectNear(Actor[] candidates, Actor[] found, int count, int range)
    {
        for(int i = 0; i < candidates.length; i++)
        {
            int gap;
            // gap is the candidate minus this, so only actors from level up to range ahead are
            // added, starting at index count.
            if((gap = gapX(candidates[i], this)) >= 0 && gap < range)
                found[count++] = candidates[i];
        }

        return count;
    }

    /**
     * Distance of this actor ahead of the player along the track.
     */
    public final int distanceAhead()
    {
        Actor player = Game.player;
        int gap;
        // Tile difference is scaled by 1000 and wrapped to the shorter way round: track 100,
        // player on tile 98, this on 2 gives 96000, wrapped to -4000, so equal subPos returns 4000
        // ahead.
        if(Math.abs(gap = (player.tileX - tileX) * 1000) > (Game.cooldownCount * 1000) >> 1)
            if(gap > 0)
                gap -= Game.cooldownCount * 1000;
            else
                gap += Game.cooldownCount * 1000;
        return -(gap + (player.subPos - subPos));
    }

    /**
     * Distance of this actor ahead of the player's previous position.
     */
    public final int lateralOffset()
    {
        Actor player = Game.player;
        int gap;
        // Same measure as distanceAhead against the player's previous position, which lags the
        // current one by a frame.
        if(Math.abs(gap = (player.prevTileX - tileX) * 1000) > (Game.cooldownCount * 1000) >> 1)
            if(gap > 0)
                gap -= Game.cooldownCount * 1000;
            else
                gap += Game.cooldownCount * 1000;
        return -(gap + (player.prevSubPos - subPos));
    }

    /**
     * Moves from toward to by a time-scaled fraction; snaps to to when the step would overshoot or is zero.
     */
    public static final int interpolate(int from, int to, int elapsed, int rate)
    {
        // Step is rate / 256000 of the gap per millisecond: 0 to -250 at 40 ms and rate 2048 gives
        // -80, then from -80 about -54.
        int step = (to - from) * elapsed * rate / 256000;
        // A zero step snaps to the target, so small gaps close at once; a step bigger than the gap
        // also lands on the target.
        if(Math.abs(to - from) >= Math.abs(step) && step != 0)
            return from + step;
        return to;
    }

    public final int getHealth()
    {
        // Only actors with a slot have real health; the player, kind 2 and slotless actors read as
        // 100.
        if(this == Game.player)
            return 100;
        if(kind == 2)
            return 100;
        if(slot >= 0)
            return slotStats[slot][4];
        return 100;
    }

    public final void damage(int amount)
    {
        // Only kinds 1 and 3 lose health; the row must exist, and health stops at zero.
        if(kind == 1 || kind == 3)
        {
            slotStats[slot][4] -= amount;
            if(slotStats[slot][4] < 0)
                slotStats[slot][4] = 0;
        }
    }

    public final void resetHealth()
    {
        // Refills health from the full-health column; needs a valid slot.
        slotStats[slot][4] = slotStats[slot][5];
    }

    /**
     * Lateral speed that moves posX toward destX, limited by steerSpeed.
     */
    public final int computeSteer(int destX, int steerSpeed, int elapsed)
    {
        if(elapsed == 0)
            return 0;
        // The step is capped at steerSpeed per second; 600 at 40 ms allows 24, and a target 10
        // away gives 10.
        int maxStep = steerSpeed * elapsed / 1000;
        Math.abs(posX - destX);
        if(posX == destX)
            return 0;
        int step;
        if(posX < destX)
        {
            if(destX - posX > maxStep)
                step = maxStep;
            else
                step = destX - posX;
        } else
        if(posX - destX > maxStep)
            step = -maxStep;
        else
            step = -(posX - destX);
        // Returns units per second, 10 per 40 ms being 250; move turns it back into a per-frame
        // step through the heading ramp, so the actor gets there over several frames.
        return step * 1000 / elapsed;
    }

    /**
     * Starts the race: only the lead rival, 4096 ahead (four tiles) in the last rival slot, at
     * rest in mode 0 with full health.
     */
    public static final void spawnLead()
    {
        int difficulty = Game.stateFlags[2];
        Game.rivals[1].active = false;
        Actor lead;
        (lead = Game.rivals[0]).slot = Game.gearIndex - 1;
        lead.active = true;
        lead.moveTo(Game.player.tileX, Game.player.subPos, 4096);
        lead.posX = 0;
        lead.mode = 0;
        lead.speed = 0;
        lead.resetHealth();
        // Difficulty 2 triples every rival time limit, halves the charge time canFire waits for,
        // and doubles both rivals' stats[4], which interact uses as a damage and knock multiplier.
        if(difficulty == 2)
        {
            for(int i = 0; i < Game.gearIndex; i++)
            {
                slotStats[i][2] *= 3;
                slotStats[i][1] *= 50;
                slotStats[i][1] /= 100;
            }

            for(int i = 0; i < 2; i++)
            {
                Game.rivals[i].stats[4] *= 200;
                Game.rivals[i].stats[4] /= 100;
            }

        }
    }

    /**
     * Brings in the next rival, reusing a free or the farthest rival actor.
     */
    public final void assignLane()
    {
        int slotIdx;
        // The next rival slot is rivalIndex - 1; none when that is negative, and nothing happens
        // when a rival already holds it.
        if((slotIdx = Game.gearCount - 1) < 0)
            return;
        for(int i = 0; i < 2; i++)
            if(Game.rivals[i].slot == slotIdx)
                return;

        // The first inactive rival is reused.
        int index;
        for(index = 0; index < 2 && Game.rivals[index].active; index++)
        {
        }

        // With both active, the one farther from the player is replaced and its old row gets
        // marker -2.
        if(index == 2)
        {
            int leadDistance = Game.rivals[0].distanceAhead();
            if(Math.abs(Game.rivals[1].distanceAhead()) < Math.abs(leadDistance))
                index = 0;
            else
                index = 1;
            slotStats[Game.rivals[index].slot][6] = -2;
        }
        Actor rival;
        (rival = Game.rivals[index]).reset(0, 0);
        rival.slot = slotIdx;
        // The new rival starts eight tiles ahead in mode 0, at speedSteps[3] times its pace
        // factor: factor 256 gives top speed.
        rival.moveTo(Game.player.tileX, Game.player.subPos, 8192);
        rival.mode = 0;
        refreshLanes(false);
        int lane = nearestFreeLane(0);
        if(lane >= 0)
            rival.posX = laneX[lane];
        rival.active = true;
        rival.speed = (Game.player.speedSteps[3] * slotStats[rival.slot][0]) >> 8;
        rival.resetHealth();
    }

    public final boolean canFire()
    {
        if(getHealth() < 5)
            return false;
        // Fires only with charge at or above slotStats[slot][1] and health of at least 5.
        if(targetX >= slotStats[slot][1])
            return true;
        return false;
    }

    /**
     * Index of the lane that fully contains this actor, or fallback.
     */
    public final int findLane(int fallback)
    {
        int left = posX - (stats[5] >> 1);
        int right = posX + (stats[5] >> 1);
        for(int lane = 0; lane < laneCount; lane++)
        {
            int laneLeft = laneX[lane] - (Game.pathLength >> 1);
            int laneRight = laneX[lane] + (Game.pathLength >> 1);
            // A lane counts only if it contains the whole width: lane centre 200 with width 400
            // spans 0 to 400, so an actor at 300 with width 200 fits.
            if(left >= laneLeft && right <= laneRight)
                return lane;
        }
        return fallback;
    }

    /**
     * Rebuilds the lane positions and marks the lanes blocked by traffic ahead,
     * by narrow road and, when asked, by the player.
     */
    public final void refreshLanes(boolean avoidPlayer)
    {
        byte lanes = Game.inputMode;
        int width = Game.pathLength;
        int halfWidth = Game.pathLength >> 1;
        int firstX = Game.cameraShake;
        boolean narrowAhead = false;
        // Checks this tile and the next seven for the narrow flag.
        for(int tile = this.tileX; tile < this.tileX + 8; tile++)
        {
            int wrapped = tile % Game.cooldownCount;
            if((Game.pointZ[wrapped] & 0x10) != 0)
                narrowAhead = true;
        }

        laneCount = lanes;
        laneX[0] = firstX;
        for(int lane = 1; lane < laneCount; lane++)
            laneX[lane] = laneX[lane - 1] + width;

        currentLane = findLane(currentLane);
        targetLane = Game.player.findLane(targetLane);
        // Traffic up to 20480 ahead of this actor, twenty tiles, is gathered into units.
        int nearCount = collectNear(Game.enemies, units, 0, 20480);
        for(int lane = 0; lane < laneCount; lane++)
        {
            laneBlocked[lane] = false;
            for(int i = 0; i < nearCount; i++)
            {
                // A lane is blocked when traffic overlaps its middle band, a quarter of the lane
                // width on each side of the centre.
                if(overlapsRange(laneX[lane], halfWidth >> 1, units[i].posX, units[i].stats[5] >> 1))
                {
                    laneBlocked[lane] = true;
                    break;
                }
            }

        }

        if(narrowAhead)
        {
            // Narrow road ahead closes the outer lanes, indexes 0 and 3.
            laneBlocked[0] = true;
            laneBlocked[3] = true;
        }
        if(avoidPlayer)
        {
            int x = this.posX;
            int playerX = Game.player.posX;
            short playerWidth = Game.player.stats[5];
            // Level with the player it blocks every lane between it and the player's right edge
            // except the player's own lane, so it cannot cut across; away from level it blocks the
            // player's lane.
            if(lateralOffset() == 0)
            {
                if(x > playerX)
                {
                    for(int lane = 0; lane < laneCount; lane++)
                    {
                        if(laneX[lane] <= playerX + (playerWidth >> 1) && lane != targetLane)
                            laneBlocked[lane] = true;
                    }

                } else
                {
                    for(int lane = 0; lane < laneCount; lane++)
                    {
                        if(laneX[lane] >= playerX + (playerWidth >> 1) && lane != targetLane)
                            laneBlocked[lane] = true;
                    }

                }
            } else
            {
                laneBlocked[targetLane] = true;
            }
        }
        for(int lane = 0; lane < laneCount; lane++)
            laneFree[lane] = !laneBlocked[lane];

    }

    /**
     * Free lane closest to the given one, -1 if none; on a tie the higher lane wins.
     */
    public final int nearestFreeLane(int from)
    {
        // Returns -1 when no lane is free; the loop keeps a later lane on a tie, so the higher
        // index wins.
        int best = -1;
        for(int lane = 0; lane < laneCount; lane++)
        {
            if(!laneFree[lane])
                continue;
            if(best == -1)
                best = lane;
            else
            {
                int distance = Math.abs(from - lane);
                int bestDistance = Math.abs(from - best);
                if(distance < bestDistance)
                    best = lane;
                else
                if(distance == bestDistance)
                    best = lane;
            }
        }

        return best;
    }

    /**
     * Moves the distance to the player toward target; while side by side with
     * the player it keeps at least 100 away from zero.
     */
    public final int computeTurn(int elapsed, int current, int target)
    {
        int playerX = Game.player.posX;
        short width = stats[5];
        short playerWidth = Game.player.stats[5];
        // Eases toward the target at rate 2048; side by side with the player the result is pushed
        // out to 100 unless it is exactly zero.
        int result = interpolate(current, target, elapsed, 2048);
        if(rangesOverlap(posX - (width >> 1), posX + (width >> 1), playerX - (playerWidth >> 1), playerX + (playerWidth >> 1)))
        {
            if(result > 0 && result < 100)
                result = 100;
            else
            if(result < 0 && result > -100)
                result = -100;
        }
        return result;
    }

    /**
     * Per-frame behaviour of a rival.
     */
    public final void updateRival(int elapsed)
    {
        // Per-frame rival behaviour by mode: 0 approach, 1 engaged beside the player, 3 parked far
        // ahead, 4 withdrawn behind.
        if(!active)
            return;
        if(getHealth() <= 0 && active)
        {
            moveTo(Game.player.tileX, Game.player.subPos, 0);
            return;
        }
        // After the race a rival just matches the player's speed and leans left.
        if(Game.mode > Game.maxDifficulty)
        {
            this.speed = targetSpeed = Game.player.speed;
            move(elapsed, 0, false);
            turnDir = -1;
            return;
        }
        int cruiseSpeed = Game.player.speedSteps[1];
        int topSpeed = Game.player.speedSteps[3];
        int playerSpeed = Game.player.speed;
        int playerX = Game.player.posX;
        // Pace is cruise speed times the row's factor in 1/256: 8000 with factor 320 gives 10000.
        int pace = cruiseSpeed * slotStats[slot][0] >> 8;
        // In modes 1 and 4 the player counts as blocking lanes.
        refreshLanes(mode == 1 || mode == 4);
        int distance = distanceAhead();
        int playerLane = targetLane;
        byte curve = Game.colorData[tileX];
        // Rolling average of player speed over about 3000 ms; every rival's call adds a sample, so
        // two active rivals add two per frame.
        if(Game.speedSampleTime > 3000)
        {
            Game.speedSampleTime = 0;
            Game.speedSamples = 0;
            Game.speedSampleSum = 0;
        }
        Game.speedSampleTime += elapsed;
        Game.speedSamples++;
        Game.speedSampleSum += Game.player.speed;
        int averageSpeed = -1;
        if(Game.speedSamples != 0)
            averageSpeed = Game.speedSampleSum / Game.speedSamples;
        switch(mode)
        {
        case 0:
            {
                // Spawning stays off while the rival is within 2048 ahead, unless the chaser is
                // out, in which case it is left alone.
                if(!Game.chaser.active)
                {
                    if(distance < 2048)
                        Game.spawnEnabled = false;
                    else
                        Game.spawnEnabled = true;
                }
                targetSpeed = pace;
                boolean toPlayerLane;
                int lane;
                // After waiting slotStats[slot][3] ms, while ahead of the player's previous
                // position and the player is grounded and it is not in an action, it heads for the
                // free lane nearest the player's lane; otherwise it holds near its own.
                if(toPlayerLane = counter >= slotStats[slot][3] && lateralOffset() > 0 && (Game.player.state & 2) == 0 && action == 0)
                    lane = nearestFreeLane(playerLane);
                else
                    lane = nearestFreeLane(currentLane);
                int destX = lane >= 0 ? laneX[lane] : this.posX;
                move(elapsed, computeSteer(destX, stats[2], elapsed), false);
                // The wait restarts only once it reaches the player's lane.
                if(this.posX == destX && toPlayerLane)
                    counter = 0;
                else
                    counter += elapsed;
                // Once the player draws level it engages: mode 1 with alongside time starting at 0
                // and no charge.
                if(distanceAhead() <= 0 && mode != 1)
                {
                    if(hitPoints == -1)
                        hitPoints = 0;
                    targetX = 0;
                    mode = 1;
                }
                // More than 17408 ahead, seventeen tiles, it parks in mode 3 and the speed average
                // restarts.
                if(distanceAhead() >= 17408)
                {
                    Game.speedSampleTime = 0;
                    Game.speedSamples = 0;
                    Game.speedSampleSum = 0;
                    mode = 3;
                    return;
                }
                break;
            }
        case 1:
            {
                if(!Game.chaser.active)
                    Game.spawnEnabled = false;
                int offset = lateralOffset();
                short width = stats[5];
                short playerWidth = Game.player.stats[5];
                // hitPoints counts time alongside, targetX builds the charge, capped at the row's
                // fire threshold.
                hitPoints += elapsed;
                targetX += elapsed;
                if(targetX >= slotStats[slot][1])
                    targetX = slotStats[slot][1];
                // A crashed player sends it back to mode 0 in a free lane.
                if(Game.player.action == 9)
                {
                    mode = 0;
                    int lane;
                    int destX;
                    if((lane = nearestFreeLane(currentLane)) >= 0)
                        destX = laneX[lane];
                    else
                        destX = this.posX;
                    move(elapsed, computeSteer(destX, stats[2], elapsed), false);
                    return;
                }
                // A player at or below pace: a rival overlapping sideways moves to a free lane and
                // keeps its gap; otherwise it drops to mode 0 at cruise speed.
                if(playerSpeed <= pace)
                {
                    if(rangesOverlap(this.posX - (width >> 1), this.posX + (width >> 1), playerX - (playerWidth >> 1), playerX + (playerWidth >> 1)))
                    {
                        int lane;
                        int destX;
                        if((lane = nearestFreeLane(currentLane)) >= 0)
                            destX = laneX[lane];
                        else
                            destX = this.posX;
                        move(elapsed, computeSteer(destX, stats[2], elapsed), false);
                        moveTo(Game.player.tileX, Game.player.subPos, offset);
                        return;
                    }
                    mode = 0;
                    this.speed = cruiseSpeed;
                    targetSpeed = cruiseSpeed;
                    move(elapsed, 0, false);
                    return;
                }
                // Except on difficulty 2 and in slot 0, a rival off the road or out of time falls
                // back 200 per second; at 250 behind it hands over to the next rival and
                // withdraws.
                if(Game.stateFlags[2] != 2 && slot != 0 && ((this.state & 4) != 0 || hitPoints >= slotStats[slot][2]))
                {
                    // give up and drop behind
                    move(elapsed, 0, false);
                    int fallBack = offset - 200 * elapsed / 1000;
                    moveTo(Game.player.tileX, Game.player.subPos, fallBack);
                    if(fallBack <= -250)
                    {
                        assignLane();
                        mode = 4;
                        idleTimer = 0;
                        return;
                    }
                    break;
                }
                // A player above cruise pushes the rival back as for the chaser: from -20 at
                // cruise to -250 at top speed, and it withdraws at -250 only while the player is
                // at exactly top speed.
                if(playerSpeed > cruiseSpeed)
                {
                    int lane;
                    int destX;
                    if((lane = nearestFreeLane(currentLane)) >= 0)
                        destX = laneX[lane];
                    else
                        destX = this.posX;
                    move(elapsed, computeSteer(destX, stats[2], elapsed), false);
                    int newOffset = computeTurn(elapsed, offset, -20 + (-230 * ((playerSpeed - cruiseSpeed << 10) / (topSpeed - cruiseSpeed)) >> 10));
                    moveTo(Game.player.tileX, Game.player.subPos, newOffset);
                    if(newOffset <= -250 && playerSpeed == topSpeed)
                    {
                        assignLane();
                        mode = 4;
                        idleTimer = 0;
                        return;
                    }
                    break;
                }
                int destX;
                // After a side bump it holds its lateral position until pauseTimer runs out.
                if(pauseTimer > 0)
                {
                    pauseTimer -= elapsed;
                    if(pauseTimer < 0)
                        pauseTimer = 0;
                    destX = this.posX;
                } else
                if(curve != 0)
                {
                    int edgeLane;
                    if(this.posX < playerX)
                        edgeLane = 0;
                    else
                        edgeLane = laneCount - 1;
                    int lane;
                    if((lane = nearestFreeLane(edgeLane)) >= 0)
                        destX = laneX[lane];
                    else
                        destX = playerX;
                } else
                if(!laneFree[currentLane] && targetLane != currentLane)
                {
                    int lane;
                    if((lane = nearestFreeLane(currentLane)) == -1)
                        destX = playerX;
                    else
                        destX = laneX[lane];
                } else
                if(canFire() && offset == 0)
                {
                    destX = playerX;
                } else
                {
                    // keep 300 to 400 beside the player
                    int gap = Math.abs(this.posX - playerX);
                    destX = this.posX;
                    if(gap > 400 || gap < 300)
                    {
                        if(this.posX > playerX)
                            destX = playerX + 300;
                        else
                            destX = playerX - 300;
                    }
                    int edge = Game.outlineWidth;
                    if((Game.pointZ[tileX] & 0x10) != 0)
                        edge >>= 1;
                    int rightLimit = edge - stats[5];
                    int leftLimit = -rightLimit;
                    if(destX < leftLimit)
                        destX = leftLimit;
                    if(destX > rightLimit)
                        destX = rightLimit;
                }
                move(elapsed, computeSteer(destX, stats[2], elapsed), false);
                // Eases back to level with the player and leans against the curve direction.
                int newOffset = computeTurn(elapsed, offset, 0);
                moveTo(Game.player.tileX, Game.player.subPos, newOffset);
                if(curve > 0)
                    turnDir = -1;
                if(curve < 0)
                {
                    turnDir = 1;
                    return;
                }
                break;
            }
        case 3:
            {
                if(!Game.chaser.active)
                    Game.spawnEnabled = true;
                // A parked rival waits seventeen tiles ahead; it returns eight tiles ahead in mode
                // 0 once the average player speed reaches its pace and no other rival is out.
                tileX = (Game.player.tileX + 17) % Game.cooldownCount;
                subPos = 0;
                boolean othersBusy = false;
                for(int i = 0; i < 2; i++)
                {
                    if(Game.rivals[i].active && Game.rivals[i].mode != 3 && Game.rivals[i].mode != 4)
                        othersBusy = true;
                }

                if(averageSpeed >= pace && !othersBusy)
                {
                    tileX = (Game.player.tileX + 8) % Game.cooldownCount;
                    subPos = 0;
                    mode = 0;
                    return;
                }
                break;
            }
        case 4:
            {
                // A withdrawn rival rides 500 behind in a free lane, or the centre when none is
                // free, with its time count cleared.
                hitPoints = 0;
                moveTo(Game.player.tileX, Game.player.subPos, -500);
                int lane;
                if((lane = nearestFreeLane(currentLane)) >= 0)
                    this.posX = laneX[lane];
                else
                    this.posX = 0;
                // Fast driving above 10666 keeps it away; slower driving lowers idleTimer three
                // times as fast, and it rejoins 250 behind in mode 1 once that is at or below
                // zero, nothing else is out and a lane is free.
                if(Game.player.speed > 10666)
                    idleTimer += elapsed;
                else
                    idleTimer -= elapsed * 3;
                boolean othersBusy = false;
                for(int i = 0; i < 2; i++)
                {
                    if(Game.rivals[i].active && Game.rivals[i].mode != 3 && Game.rivals[i].mode != 4)
                        othersBusy = true;
                }

                if(Game.chaser.active)
                    othersBusy = true;
                if(!othersBusy && lane >= 0 && idleTimer <= 0)
                {
                    moveTo(Game.player.tileX, Game.player.subPos, -250);
                    mode = 1;
                }
                break;
            }
        default:
            break;
        }
    }

    /**
     * Places the road item on a randomly chosen open lane ahead of the player.
     */
    public static final void spawnAtFree()
    {
        if(Game.pickup.active)
            return;
        Game.pickup.active = true;
        // The item goes twenty tiles ahead of the player.
        Game.pickup.moveTo(Game.player.tileX, Game.player.subPos, 20480);
        int range;
        int mask;
        // A 0 from randomRange(0, 3, -1) puts it on an oncoming lane, as long as there is one;
        // otherwise it goes on a forward lane.
        if(Game.randomRange(0, 3) == 0 && Game.endState != Game.displayScore)
        {
            range = Game.endState - Game.displayScore;
            mask = Game.displayTime;
        } else
        {
            range = Game.displayScore;
            mask = ~Game.displayTime;
        }
        // pick counts 1-based through the open lanes in the chosen mask; lane index runs the other
        // way from posX, so lane 0 of 4 gets firstLaneX + 3 * laneWidth.
        int pick = Game.randomRange(0, range);
        pick++;
        for(int lane = 0; lane < Game.inputMode; lane++)
        {
            if(((Game.displaySpeed & mask) >> lane & 1) != 0)
                pick--;
            if(pick == 0)
            {
                Game.pickup.posX = Game.cameraShake + Game.pathLength * (Game.inputMode - 1 - lane);
                return;
            }
        }

    }

    /**
     * Per-frame follower: it does not move itself, but saves its previous position so interact's
     * pass-through check works.
     */
    public final void updateFollow(int elapsed)
    {
        if(!active)
            return;
        prevPosX = posX;
        prevSubPos = subPos;
        prevTileX = tileX;
        if(Game.levelIndex < 345)
        {
            active = false;
            return;
        }
        // Contact with the player ends the game; once behind the player it is retired.
        if(interact(Game.player, elapsed))
        {
            Game.startEnding((byte) 1);
            return;
        }
        if(gapX(this, Game.player) < 0)
            active = false;
    }

    /**
     * Puts the actor on the first open forward lane at the given track position
     * and clears all motion and behaviour state.
     */
    public final void reset(int tile, int sub)
    {
        int lane;
        // First lane that is open and not oncoming; failing that, any open lane; with none open,
        // lane equals laneTotal and posX lands one lane width below firstLaneX.
        for(lane = 0; lane < Game.inputMode && (Game.displaySpeed >> lane & ~Game.displayTime >> lane & 1) == 0; lane++)
        {
        }

        if(lane == Game.inputMode)
            for(lane = 0; lane < Game.inputMode && (Game.displaySpeed >> lane & 1) == 0; lane++)
            {
            }

        posX = Game.cameraShake + Game.pathLength * (Game.inputMode - 1 - lane);
        prevPosX = posX;
        tileX = tile;
        prevTileX = tileX;
        subPos = sub;
        prevSubPos = subPos;
        accum = 0;
        lag = 0;
        justLanded = false;
        vertical = 0;
        bob = 0;
        vertSpeed = 0;
        lastTile = 0;
        animFrame = 0;
        speed = 0;
        prevY = 0;
        velocity = 0;
        frameDelta = 0;
        state = 0;
        level = 0;
        // Starts at level 0, so targetSpeed is speedSteps[1]; slot -1 and mode -1 leave it with no
        // behaviour until the caller sets them.
        targetSpeed = speedSteps[level + 1];
        action = 0;
        timer = 0;
        cooldown = 0;
        facing = 0;
        airborne = false;
        heading = 0;
        hitPoints = -1;
        targetX = 0;
        turnRate = 0;
        turnAmount = 0;
        lastTurn = 0;
        turnDir = 0;
        mode = -1;
        counter = 0;
        pauseTimer = 0;
        slot = -1;
        idleTimer = 0;
    }

    /**
     * Releases the sprite players and tables used by this actor.
     */
    public final void release()
    {
        // Clears the pack of each owned sprite player and drops the tables; the actor cannot be
        // moved or drawn after this.
        speedTable = null;
        speedSteps = null;
        if(parts != null)
        {
            for(int i = 0; i < parts.length; i++)
            {
                if(parts[i] != null)
                {
                    parts[i].data = null;
                    parts[i] = null;
                }
            }

            parts = null;
        }
        stats = null;
        System.gc();
    }

    /**
     * True when the actor is on the ground and past the road edge;
     * pathFlags becomes 1 when it is fully off the road, else 2.
     */
    public final boolean isOverRange()
    {
        if((state & 2) != 0)
            return false;
        // The limit keeps the whole width on the full road; narrow tiles are not taken into
        // account.
        int limit = Game.outlineWidth - (stats[5] >> 1);
        boolean outside;
        if(outside = posX > limit || posX < -limit)
        {
            pathFlags = 2;
            int halfWidth = stats[5] >> 1;
            // Past limit + halfWidth, that is with its centre past the road edge, it is fully off
            // and pathFlags becomes 1.
            if(posX > limit + halfWidth || posX < -limit - halfWidth)
                pathFlags = 1;
        }

        return outside;
    }

    /**
     * Reads the input and drives the player.
     */
    public final void updatePlayer(int elapsed)
    {
        active = true;
        // After the race the player slows by speedSteps[1] per 1500 ms with the brake flag on, and
        // the lean steps toward -2 one unit a frame.
        if(Game.mode > Game.maxDifficulty)
        {
            if(Game.levelIndex > 0)
                Game.levelIndex = 0;
            Game.animTimer = 0;
            if(speed > 0)
            {
                speed -= speedSteps[1] * elapsed / 1500;
                velocity = -(speedSteps[1] * elapsed / 1500);
            }
            if(speed < 0)
                speed = 0;
            action = 0;
            timer = 0;
            state |= 1;
            move(elapsed, 0, false);
            if(turnDir < -2)
            {
                turnDir = -2;
                return;
            }
            if(turnDir != -2)
                turnDir--;
            return;
        }
        if(Game.currentStateId == 46)
            return;
        // A crashed player stays stopped with boost cleared; updateAction runs the crash and
        // resets the actor.
        if(action == 9)
        {
            speed = 0;
            level = 0;
            Game.animTimer = 0;
            return;
        }
        // Engine effect by speed / 256: above 42 one, above 28 another.
        if(speed >> 8 > 42)
            Game.playEffect(2);
        else
        if(speed >> 8 > 28)
            Game.playEffect(1);
        steerInput = 0;
        // Keys are read only in race state 45; elsewhere steering stays zero and the player coasts.
        if(Game.currentStateId == 45)
        {
            if(!mounted)
            {
                // a second tap within 500 ms dashes
                if((~Game.heldKeys & Game.inputMask & 0x804) != 0 || (Game.newlyPressed & 0x804) != 0)
                {
                    Game.lastLeftTap = Game.currentTime;
                    Game.dashLeft = false;
                    Game.dashRight = false;
                }
                if((Game.heldKeys & ~Game.inputMask & 0x804) != 0)
                {
                    Game.dashLeft = false;
                    Game.dashRight = false;
                    if(System.currentTimeMillis() - Game.lastLeftTap <= 500L)
                        Game.dashLeft = true;
                    Game.lastLeftTap = Game.currentTime;
                }
                if((~Game.heldKeys & Game.inputMask & 0x2008) != 0 || (Game.newlyPressed & 0x2008) != 0)
                {
                    Game.lastRightTap = Game.currentTime;
                    Game.dashLeft = false;
                    Game.dashRight = false;
                }
                if((Game.heldKeys & ~Game.inputMask & 0x2008) != 0)
                {
                    Game.dashLeft = false;
                    Game.dashRight = false;
                    if(System.currentTimeMillis() - Game.lastRightTap <= 500L)
                        Game.dashRight = true;
                    Game.lastRightTap = Game.currentTime;
                }
            }
            // Held left steers at stats[2], or at stats[3] while dashing, with a sound on the dash
            // press.
            if((Game.heldKeys & 0x804) != 0)
            {
                if(Game.dashLeft)
                {
                    if((Game.heldKeys & ~Game.inputMask & 0x804) != 0)
                    {
                        Game.playSound(8);
                        Game.playEffect(6);
                    }
                    steerInput = -stats[3];
                    turnRate = stats[3];
                } else
                {
                    steerInput = -stats[2];
                    turnRate = stats[2];
                }
            } else
            if((Game.heldKeys & 0x2008) != 0)
            {
                if(Game.dashRight)
                {
                    if((Game.heldKeys & ~Game.inputMask & 0x2008) != 0)
                    {
                        Game.playSound(8);
                        Game.playEffect(6);
                    }
                    steerInput = stats[3];
                    turnRate = stats[3];
                } else
                {
                    steerInput = stats[2];
                    turnRate = stats[2];
                }
            }
            // The 0x1020 and 0x2040 keys steer at stats[3] when not mounted and stats[2] when
            // mounted; being tested after the arrows, they override them.
            if((Game.heldKeys & 0x4100) != 0)
            {
                if((Game.heldKeys & ~Game.inputMask & 0x4100) != 0 && !mounted)
                {
                    Game.playSound(8);
                    Game.playEffect(6);
                }
                if(mounted)
                {
                    steerInput = -stats[2];
                    turnRate = stats[2];
                } else
                {
                    steerInput = -stats[3];
                    turnRate = stats[3];
                }
            } else
            if((Game.heldKeys & 0x10400) != 0)
            {
                if((Game.heldKeys & ~Game.inputMask & 0x10400) != 0 && !mounted)
                {
                    Game.playSound(8);
                    Game.playEffect(6);
                }
                if(mounted)
                {
                    steerInput = stats[2];
                    turnRate = stats[2];
                } else
                {
                    steerInput = stats[3];
                    turnRate = stats[3];
                }
            }
            // No steering while airborne.
            if((state & 2) != 0)
                steerInput = 0;
            // Braking targets 0, sets level -1 and the brake bit, and leaves the meter (Game's
            // 4000 ms boost timer, animTimer) at 1499, just under the 1500 that ends a boost.
            if((Game.heldKeys & 0x8002) != 0)
            {
                targetSpeed = 0;
                level = -1;
                if((state & 1) == 0)
                    Game.playSound(4);
                state |= 1;
                Game.animTimer = 1499;
            } else
            if((state & 1) != 0)
            {
                state &= ~1;
                level = 0;
            }
            // A boost press uses one boost to go from level 0 or -1 to 1, or from 1 to 2; Game's
            // updateGauge takes the boost and refills the meter to 4000; at 2 it only restarts
            // boostTime.
            if((Game.heldKeys & ~Game.inputMask & 0x201) != 0 && !Game.boostDisabled)
            {
                if(Game.cursorX2 > 0)
                {
                    if(level < 1)
                        Game.playSound(5);
                    else
                    if(level == 1)
                        Game.playSound(6);
                    if(level < 1)
                    {
                        level = 1;
                        Game.updateGauge();
                    } else
                    if(level < 2)
                    {
                        level++;
                        Game.updateGauge();
                    }
                    Game.rpmLimit = 0;
                }
            }
        }
        // A boost ends once the meter falls below 1500.
        if(Game.animTimer < 1500 && level >= 1 && level <= 3)
            level = 0;
        if(level >= 1)
            Game.rpmLimit += elapsed;
        if(level + 1 < speedSteps.length)
            targetSpeed = speedSteps[level + 1];
        else
            targetSpeed = 0;
        // Off the road without braking: a boost keeps three quarters of its target, otherwise 8533
        // when partly off and 3556 when fully off.
        if((state & 4) != 0 && (state & 1) == 0)
        {
            // slower off the road
            if(level >= 1)
                targetSpeed = targetSpeed * 3 >> 2;
            else
            if(pathFlags == 2)
                targetSpeed = 8533;
            else
                targetSpeed = 3556;
        }
        // Player steering follows curves.
        move(elapsed, steerInput, true);
    }

    /**
     * Spawns this traffic actor when it is idle, otherwise moves it along the track.
     */
    public final void updateObstacle(int elapsed)
    {
        if(!active && Game.spawnEnabled)
        {
            if(Game.player.speed <= 6400 && Game.player.speed >= 9216)
            {
                // Spawn placement is viewDistance tiles ahead (1000 track units each).
                moveTo(Game.player.tileX, 0, Game.viewDistance * 1000);
                launch(true, true);
                return;
            }
            // An idle traffic actor clears its motion before it is placed again.
            turnAmount = 0;
            velocity = 0;
            frameDelta = 0;
            tileX = 0;
            accum = 0;
            lag = 0;
            prevTileX = 0;
            prevPosX = 0;
            prevSubPos = 0;
            reversed = false;
            // Above 6400 the player meets traffic ahead, oncoming or forward with an even chance.
            if(Game.player.speed > 6400)
            {
                moveTo(Game.player.tileX, 0, Game.viewDistance * 1000);
                if(Game.randomRange(0, 2) < 1)
                {
                    launch(true, true);
                    return;
                }
                launch(false, true);
                return;
            }
            // Below 9216 traffic may come from five tiles behind, forward ones kept out of the
            // nearest forward lane.
            if(Game.player.speed < 9216)
            {
                moveTo(Game.player.tileX, 0, -5120);
                if(Game.randomRange(0, 2) < 1)
                {
                    launch(true, true);
                    return;
                }
                launch(false, false);
            }
        } else
        {
            prevPosX = posX;
            prevTileX = tileX;
            prevSubPos = subPos;
            // Same distance formula as move's frameDelta; oncoming actors go backward.
            int step = speed * elapsed / 2560;
            if(!reversed)
                advancePos(step);
            else
                advancePos(-step);
            checkOffscreen();
        }
    }

    /**
     * Picks a random lane and speed for a new traffic actor, oncoming or
     * in the player's direction.
     */
    public final void launch(boolean oncoming, boolean allowNear)
    {
        if(Game.mode > Game.maxDifficulty)
            return;
        // Falls back to the other direction when there are no lanes for the asked one, so range is
        // nonzero unless no lane is open at all.
        if(oncoming && Game.displayScore == Game.endState)
            oncoming = false;
        else
        if(!oncoming && Game.displayScore == 0)
            oncoming = true;
        int range;
        int mask;
        if(oncoming)
        {
            reversed = true;
            range = Game.endState - Game.displayScore;
            mask = Game.displayTime;
        } else
        {
            range = Game.displayScore;
            mask = ~Game.displayTime;
        }
        int pick = Game.randomRange(0, range + 1);
        if(!oncoming)
        {
            // Forward speed rises with the pick: range 2 and pick 1 give 6400 + 1408 = 7808; a
            // pick of 0 becomes lane 1.
            speed = 6400 + pick * 2816 / range;
            targetSpeed = speed;
            if(pick == 0)
                pick = 1;
            // Without allowNear the first forward lane is skipped; with only one forward lane
            // nothing spawns.
            if(!allowNear && pick == 1)
            {
                if(Game.displayScore <= 1)
                    return;
                pick = 2;
            }
        } else
        {
            // Oncoming speed falls with the pick and is then quartered; a pick of 0 becomes the
            // last oncoming lane.
            speed = 9216 - pick * 2816 / range;
            speed >>= 2;
            if(pick == 0)
                pick = range;
        }
        int lane = 0;
        while(lane < Game.inputMode)
        {
            if(((Game.displaySpeed & mask) >> lane & 1) != 0)
                pick--;
            if(pick != 0)
            {
                lane++;
                continue;
            }
            posX = Game.cameraShake + Game.pathLength * (Game.inputMode - 1 - lane);
            // A lane still cooling down cancels the spawn and leaves the actor inactive.
            if(Game.cooldowns[lane] > 0)
                return;
            break;
        }
        active = true;
        Game.cooldowns[lane] = 1500 * Game.randomRange(10, 11) / 10;
    }

    /**
     * Signed distance from mouse to cat along the wrapping track, using the current positions.
     */
    public final int gapX(Actor cat, Actor mouse)
    {
        int gap;
        // Positive when cat is ahead; tiles count 1000 and the gap wraps the shorter way, so on a
        // 100-tile track cat on tile 1 and mouse on tile 99 give 2000 plus the subPos difference.
        if(Math.abs(gap = (cat.tileX - mouse.tileX) * 1000) > (Game.cooldownCount * 1000) >> 1)
        {
            if(gap > 0)
                gap -= Game.cooldownCount * 1000;
            else
                gap += Game.cooldownCount * 1000;
        }
        return gap + (cat.subPos - mouse.subPos);
    }

    /**
     * Same as gapX, using the previous frame's positions.
     */
    public final int gapY(Actor cat, Actor mouse)
    {
        int gap;
        if(Math.abs(gap = (cat.prevTileX - mouse.prevTileX) * 1000) > (Game.cooldownCount * 1000) >> 1)
        {
            if(gap > 0)
                gap -= Game.cooldownCount * 1000;
            else
                gap += Game.cooldownCount * 1000;
        }
        return gap + (cat.prevSubPos - mouse.prevSubPos);
    }

    /**
     * Deactivates the actor once it is outside the visible stretch of track.
     */
    public final void checkOffscreen()
    {
        int ahead;
        // Kept from seven tiles behind to viewDistance + 2 ahead: on a 100-tile track, player on
        // 98 and viewDistance 10 give ahead 10 and behind 91, and tiles 11 to 90 retire the actor.
        if((ahead = Game.player.tileX + Game.viewDistance + 2) >= Game.cooldownCount)
            ahead -= Game.cooldownCount;
        int behind;
        if((behind = Game.player.tileX - 5 - 2) < 0)
            behind += Game.cooldownCount;
        if(behind > ahead)
        {
            if(tileX > ahead && tileX < behind)
                active = false;
        } else
        if(tileX > ahead || tileX < behind)
        {
            active = false;
        }
    }

    /**
     * Moves along the track by step, crossing tiles and following the slope height.
     */
    public final void advancePos(int step)
    {
        // The rise per tile is read from the starting tile only; each tile crossed moves the
        // height base by one rise, because the ground height in move restarts at 0 on every tile.
        int tile = tileX % Game.declinationTable.length;
        lastTile = Game.declinationTable[tile];
        int rise = Game.fixedMul(Game.fixedSin(lastTile * Game.fixedPi / 720), 1000);
        subPos += step;
        while(subPos >= 1000)
        {
            subPos -= 1000;
            tileX++;
            accum -= rise;
        }
        while(subPos < 0)
        {
            subPos += 1000;
            tileX--;
            accum += rise;
        }
        while(tileX >= Game.cooldownCount)
            tileX -= Game.cooldownCount;
        while(tileX < 0)
            tileX += Game.cooldownCount;
    }

    public final int easeOut(int value, int bits)
    {
        // Computes 1 - (1 - x)^2 with bits of fraction and the sign kept: bits 10 and 512 give
        // 768, 1024 stays 1024, and 0 gives 0.
        int sign = value > 0 ? 1 : -1;
        int magnitude = Math.abs(value);
        int one;
        int rest = (one = 1 << bits) - magnitude;
        return (one - (rest * rest >> bits)) * sign;
    }

    public final int softCurve(int value, int bits)
    {
        // Computes 2x - (x + x^2) / 2, which starts with slope 1.5 and ends at 1: bits 10 and 512
        // give 640, and 1024 stays 1024.
        int sign = value > 0 ? 1 : -1;
        int magnitude = Math.abs(value);
        return ((magnitude << 1) - (magnitude + (magnitude * magnitude >> bits) >> 1)) * sign;
    }

    /**
     * Integrates speed, steering and height for one frame.
     */
    public final void move(int elapsed, int steer, boolean followCurve)
    {
        // Elapsed milliseconds in 1/1024 second units: 40 ms gives 40.
        int timeScale = (elapsed << 10) / 1000;
        prevPosX = posX;
        prevSubPos = subPos;
        prevTileX = tileX;
        // After the race, updatePlayer sets the player's speed, so integration is skipped for kind
        // 0.
        if(kind != 0 || Game.mode <= Game.maxDifficulty)
        {
            if(targetSpeed == speed)
            {
                velocity = 0;
            } else
            if(targetSpeed < speed)
            {
                int diff;
                if((diff = speed - targetSpeed) < 0)
                    diff = 0;
                if(speed == 0)
                    speed = 1;
                // Slowing uses speedTable[0] scaled by the square of the remaining share, never
                // below 192/256; the player off the road without braking slows at half rate.
                int ratio = (diff << 8) / speed;
                int factor;
                if((factor = ratio * ratio >>> 8) < 192)
                    factor = 192;
                int accel = speedTable[0];
                if(kind == 0 && (state & 1) == 0 && (state & 4) != 0)
                    accel >>= 1;
                velocity = accel * factor >> 8;
            } else
            if(targetSpeed > speed)
            {
                int diff;
                if((diff = targetSpeed - speed) < 0)
                    diff = 0;
                if(targetSpeed == 0)
                    targetSpeed = 1;
                // Speeding up uses the level's entry scaled the same way with a floor of 40/256:
                // half of the target gives 128, squared 64, a quarter of full rate.
                int ratio = (diff << 8) / targetSpeed;
                int factor;
                if((factor = ratio * ratio >>> 8) < 40)
                    factor = 40;
                velocity = speedTable[level + 1] * factor >> 8;
            }
            velocity = velocity * timeScale >> 10;
            speed += velocity;
            // Clamped so it never passes targetSpeed.
            if(velocity > 0 && speed > targetSpeed)
                speed = targetSpeed;
            if(velocity < 0 && speed < targetSpeed)
                speed = targetSpeed;
            if(speed < 0)
                speed = 0;
            // Oncoming actors carry negative speed through the rest of move, so frameDelta and
            // advancePos go backward; the sign is restored at the end.
            if(reversed)
                speed *= -1;
        }
        // stats[0] and stats[1] are the times to ramp the heading fully in and out: 250 ms at 40
        // ms frames adds 5242 of 32768 per frame.
        int steerStep = 32768 * elapsed / stats[0];
        int steerDecay = 32768 * elapsed / stats[1];
        boolean bounced = action == 3 || action == 4 || action == 5 || action == 6;
        boolean knocked = action == 7 || action == 8;
        if((state & 2) == 0 && !knocked)
        {
            if(kind == 0)
            {
                if(steer > 0)
                {
                    heading += steerStep;
                    if(heading > 32768)
                        heading = 32768;
                } else
                if(steer < 0)
                {
                    heading -= steerStep;
                    if(heading < -32768)
                        heading = -32768;
                } else
                {
                    int decay = steerDecay * (heading > 0 ? -1 : 1);
                    if(Math.abs(heading) < Math.abs(decay))
                        heading = 0;
                    else
                        heading += decay;
                }
                // Player lateral speed is softCurve of the heading times turnRate; lean is 2 above
                // stats[2] (only a dash gets there), 1 above an eighth of it, mirrored for
                // negative values.
                turnAmount = softCurve(heading, 15) * turnRate >> 15;
                if(Game.mode <= Game.maxDifficulty)
                {
                    if(mounted)
                    {
                        // Mounted lean instead steps at 25 and 75 percent of stats[2].
                        int sign = turnAmount > 0 ? 1 : -1;
                        int amount;
                        if((amount = Math.abs(turnAmount)) < stats[2] * 25 / 100)
                            turnDir = 0;
                        else
                        if(amount < stats[2] * 75 / 100)
                            turnDir = 1;
                        else
                            turnDir = 2;
                        turnDir *= sign;
                    } else
                    if(turnAmount > stats[2])
                        turnDir = 2;
                    else
                    if(turnAmount < -stats[2])
                        turnDir = -2;
                    else
                    if(turnAmount > stats[2] >> 3)
                        turnDir = 1;
                    else
                    if(turnAmount < -(stats[2] >> 3))
                        turnDir = -1;
                    else
                        turnDir = 0;
                }
                turnAmount = turnAmount * elapsed / 1000;
                // During a bump the player cannot steer back toward the side it was pushed from.
                if(bounced)
                {
                    if(turnAmount < 0 && (action == 3 || action == 5))
                        turnAmount = 0;
                    else
                    if(turnAmount > 0 && (action == 4 || action == 6))
                        turnAmount = 0;
                }
                lastTurn = turnAmount;
                if(followCurve && !bounced)
                {
                    // curves push the player outward, more at higher speed
                    int curve = easeOut((Game.colorData[tileX] << 10) / 56, 10);
                    Game.curveDrift = elapsed * ((2200 * ((speed << 10) / 17777) >> 10) * curve >> 10) / 1000;
                    turnAmount += Game.curveDrift;
                }
            } else
            {
                if(steer != 0 && !knocked && !bounced)
                {
                    // Other actors restart the heading ramp when steering reverses and move at
                    // least one unit while steering, so a small request still arrives.
                    if(steer > 0 && heading < 0 || steer < 0 && heading > 0)
                        heading = 0;
                    if(steer > 0)
                    {
                        heading += steerStep;
                        if(heading > 32768)
                            heading = 32768;
                    } else
                    if(steer < 0)
                    {
                        heading -= steerStep;
                        if(heading < -32768)
                            heading = -32768;
                    } else
                    {
                        heading = 0;
                    }
                    int eased = easeOut(heading, 15);
                    turnRate = Math.abs(steer);
                    turnAmount = eased * turnRate >> 15;
                    turnAmount = turnAmount * elapsed / 1000;
                    if(turnAmount == 0 && steer > 0)
                        turnAmount = 1;
                    if(turnAmount == 0 && steer < 0)
                        turnAmount = -1;
                    if(turnAmount > 0)
                        turnDir = 1;
                    else
                        turnDir = -1;
                } else
                {
                    turnDir = 0;
                    turnAmount = 0;
                    heading = 0;
                }
                lastTurn = turnAmount;
            }
        } else
        {
            turnDir = 0;
            turnAmount = 0;
            heading = 0;
        }
        bob = 0;
        frameDelta = speed * elapsed / 2560;
        posX += turnAmount;
        if(this == Game.player)
        {
            // The player is held within road half width plus margin on both sides.
            if(posX >= Game.outlineWidth + Game.lapCount)
                posX = Game.outlineWidth + Game.lapCount;
            else
            if(posX <= (Game.outlineWidth + Game.lapCount) * -1)
                posX = (Game.outlineWidth + Game.lapCount) * -1;
        }
        advancePos(frameDelta);
        byte slope = Game.declinationTable[tileX];
        // Height change from pitch and distance plus vertical speed; gravity is 3500 while pitched
        // up and 4500 otherwise.
        int climb = Game.fixedMul(Game.fixedSin(vertSpeed * Game.fixedPi / 11520), frameDelta) / 10 + (vertical * timeScale >> 10);
        accum += climb;
        if(vertSpeed > 0)
            vertical -= 3500 * timeScale >> 10;
        else
            vertical -= 4500 * timeScale >> 10;
        // Ground height on this tile rises linearly with subPos from the tile's start.
        int ground = Game.fixedMul(Game.fixedSin(slope * Game.fixedPi / 720), 1024) * subPos >> 10;
        if((state & 2) == 0)
        {
            // A slope that drops by 16 or more from the tile read before moving launches the actor
            // and sets the airborne bit.
            if(slope - lastTile <= -16)
            {
                // the road drops away: take off
                ground = Game.fixedMul(Game.fixedSin(vertSpeed * Game.fixedPi / 11520), frameDelta) / 10;
                accum += ground;
                vertical = 0;
                state |= 2;
                if(kind == 0)
                    Game.playEffect(3);
            } else
            {
                // On the ground the height and pitch follow the road.
                accum = ground;
                vertSpeed = Game.declinationTable[tileX] << 4;
                vertical = 0;
                state &= ~2;
            }
        } else
        if(accum <= ground && vertical < 0)
        {
            accum = ground;
            vertSpeed = Game.declinationTable[tileX] << 4;
            if(kind == 0)
                Game.playSound(7);
            vertical = 0;
            state &= ~2;
            justLanded = true;
        } else
        if(accum <= ground)
        {
            accum = ground;
        } else
        if(vertical < 0 && vertSpeed > -1360)
        {
            vertSpeed -= 150 * timeScale >> 10;
        }
        lag = accum - ground;
        // Pose 0 nose down, 1 level, 2 up; a boost with the meter from 500 to 3834 forces nose
        // down.
        animFrame = (byte) (vertSpeed / 320);
        if(level >= 1 && Game.animTimer <= 3834 && Game.animTimer >= 500)
            animFrame = -1;
        if(animFrame < 0)
            animFrame = 0;
        else
        if(animFrame > 0)
            animFrame = 2;
        else
            animFrame = 1;
        if(reversed)
            speed *= -1;
    }

    /**
     * Applies one frame of a fading push, along the track or sideways.
     */
    public final void applyKnock(boolean forward, int progress, int duration, int strength, int elapsed)
    {
        // Push fades along softCurve from full at the start to 0 at the end: strength 1166 over
        // 560 ms at 40 ms frames gives 46 at first and 29 halfway.
        int push = strength * softCurve(1024 - (progress << 10) / duration, 10) * elapsed / 1000 >> 10;
        if(forward)
        {
            // Along the track the push is capped at one tile a frame.
            if(push > 1024)
                push = 1024;
            if(push < -1024)
                push = -1024;
            advancePos(push);
            return;
        }
        posX += push;
        lateralDrift += push;
    }

    /**
     * Advances the current action and updates the off-road flag.
     */
    public final void updateAction(int elapsed)
    {
        if(Game.mode > Game.maxDifficulty)
            return;
        if(action != 0)
        {
            // Action 1 pushes along the track by cooldown for 560 ms; kind 2 gets its saved speed
            // back, and an oncoming actor is retired after 35 ms.
            if(action == 1)
            {
                if(timer > 560)
                {
                    if(kind == 2)
                        speed = prevY;
                    action = 0;
                } else
                {
                    applyKnock(true, timer, 560, cooldown, elapsed);
                    if(reversed && timer >= 35)
                        active = false;
                    timer += elapsed;
                }
            } else
            if(action == 2)
            {
                // Action 2 is a 560 ms bump with no push; the player's sound plays on its first
                // frame.
                if(kind == 0 && timer == -1)
                    Game.playSound(1);
                if(timer > 560)
                    action = 0;
                else
                    timer += elapsed;
            } else
            if(action != 7 && action != 8)
            {
                if(action != 4 && action != 3)
                {
                    if(action != 6 && action != 5)
                    {
                        // Crash: a 1600 ms backward push of strength 3000, then reset at the same
                        // spot clears the action and the motion.
                        if(action == 9)
                        {
                            if(timer > 1600)
                            {
                                reset(tileX, subPos);
                            } else
                            {
                                // The crash starts the screen shake (and vibration), as Vehicle,
                                // the car of the 128x160 build, does on its crash.
                                if(timer == -1)
                                {
                                    Game.playSound(9);
                                    Game.startShake(700, 3, 3);
                                }
                                applyKnock(true, timer, 1600, -3000, elapsed);
                                timer += elapsed;
                            }
                        }
                    } else
                    {
                        if(kind == 0 && timer == -1)
                            Game.playSound(1);
                        // Wall bounces 5 and 6 push sideways for 350 ms, 6 toward -x; the first
                        // frame only starts the timer.
                        if(timer > 350)
                        {
                            action = 0;
                        } else
                        if(timer == -1)
                        {
                            timer = 0;
                        } else
                        {
                            if(action == 6)
                                applyKnock(false, timer, 350, -cooldown, elapsed);
                            else
                                applyKnock(false, timer, 350, cooldown, elapsed);
                            timer += elapsed;
                        }
                    }
                } else
                {
                    if(kind == 0 && timer == -1)
                        Game.playSound(1);
                    // Side bumps 3 and 4 clear the attack charge and push for 400 ms; a bump
                    // without the airborne flag leaves a 200 ms pause.
                    targetX = 0;
                    if(timer > 400)
                    {
                        if(!airborne)
                            pauseTimer = 200;
                        airborne = false;
                        action = 0;
                    } else
                    if(timer == -1)
                    {
                        timer = 0;
                    } else
                    {
                        if(action == 4)
                            applyKnock(false, timer, 400, -cooldown, elapsed);
                        else
                            applyKnock(false, timer, 400, cooldown, elapsed);
                        timer += elapsed;
                    }
                }
            } else
            if(timer > 400)
            {
                action = 0;
                if(kind == 1)
                {
                    active = false;
                    assignLane();
                }
                if(kind == 3)
                    active = false;
            } else
            if(timer < 0)
            {
                Game.playSound(9);
                timer = 0;
            } else
            {
                if(action == 8)
                {
                    applyKnock(false, timer, 400, cooldown, elapsed);
                    posX += Game.player.turnAmount;
                } else
                {
                    applyKnock(false, timer, 400, -cooldown, elapsed);
                    posX += Game.player.turnAmount;
                }
                timer += elapsed;
            }
        }
        // The off-road bit is set from isOverRange each frame, and leaving the road empties the
        // boost meter.
        if(isOverRange())
        {
            state |= 4;
            Game.animTimer = 0;
            return;
        }
        state &= ~4;
    }
}
