/*
 * Simulates and draws every car-like object on a looping track, where a position is a tile
 * (trackPos, wrapping at GameEngine.finalStage), a progress of 0 to 999 inside that tile, and a
 * lateral offset from the road centre. Each role has its own per-frame entry point, and the
 * player, rivals and chaser move through integrate, which saves the previous position and then
 * calls advanceTrack. collidesWith and applyTrackEffects compare previous and current positions to
 * find contacts and start a reaction, which updateAction later times out. The static lane arrays
 * are shared scratch space: scanLanes fills them and findFreeLane reads them. vehicleData keeps
 * per-slot health, timers and rank.
 */
import javax.microedition.lcdui.Image;

// A car on the track. The player, rivals, traffic, the chaser and pickups all
// share this class and are told apart by kind.
final class Vehicle {

   // --- state / bookkeeping -----------------------------------------------
   byte kind;
   /**
    * Bit 1 is set on take-off and cleared on landing in integrate. Bit 2 is refreshed at the end
    * of updateAction from isOffRoad. For pickups the whole value is simply 0, or 1 once collected.
    */
   int state;              // bit0 = braking . bit1 = airborne . bit2 = off the road
   boolean active;
   /**
    * Values used in the code are -1 after reset, 0 cruise, 1 race, 3 wait ahead and 4 drop back in
    * updateAi, plus 5 for the car driven by driveAi. collidesWith ignores any car in mode 4.
    */
   int mode;               // ai behaviour
   /**
    * Must be non-negative before takeDamage, resetHealth or isTimerExpired runs, because they
    * index vehicleData with it. While it is negative, getHealth reports 100.
    */
   int slot;               // row in vehicleData, -1 when unassigned
   short[] stats;          // 0/1 steer build-up/decay time  2 lateral speed  3 boosted lateral speed
                           // 4 impact strength  5 width  6 length  7/8 effect offsets
   byte reserved;
   /**
    * Index 0 is the deceleration rate, used whenever speed is above targetSpeed. Higher indices
    * are read as speedHistory[gear + 1] when accelerating, so gear -1 also lands on index 0.
    */
   int[] speedHistory;     // acceleration per gear
   /**
    * Read as speedTable[gear + 1] for the target speed, so index 0 applies while braking (gear -1)
    * and index 1 in normal driving.
    */
   int[] speedTable;       // top speed per gear
   boolean isSpecial;
   /**
    * -1 while braking, 0 normally, and 1 or 2 after the gear-up keys. updatePlayer drops gears 1
    * to 3 back to 0 once GameEngine.cooldown falls under 1500.
    */
   byte gear;
   /**
    * Distance per frame is speed * deltaTime / 2560 progress units. For example, 17920 at 50 ms
    * moves 350 units, about a third of a tile.
    */
   int speed;
   int acceleration;
   private int lastMove;   // distance travelled last frame
   private int targetSpeed;
   private int steer;      // steering input build-up, +-32768
   /**
    * Doubles as the steering magnitude that integrate multiplies into lateralSpeed, set from
    * stats[2] or stats[3] by player input. For pickups it is instead the objectTypes index that is
    * overwritten once the pickup is collected.
    */
   int tileIndex;
   private int lateralSpeed;
   private int lastLateral;
   private byte steerDir;
   private byte prevSteerDir;
   /**
    * Tile index along the track, kept in 0 .. finalStage - 1 by advanceTrack. progress, from 0 to
    * 999, is the position inside that tile.
    */
   int trackPos;
   private int prevTrackPos;
   /**
    * Lateral position, 0 at the road centre. The road edges are at plus and minus
    * GameEngine.roadHalf, and that half-width is halved on tiles carrying flag 0x10.
    */
   int offset;
   private int prevOffset;
   int progress;
   private int prevProgress;
   private int height;
   /**
    * Height above the road surface (height minus ground), recomputed on each integrate call.
    * render and renderPlayer add it to the vertical position to lift the body, and updateRival
    * moves it toward a hover goal.
    */
   private int slipAngle;
   /**
    * Nose angle. On the ground it is the tile's laneData shifted left by 4; while falling it keeps
    * decreasing until it passes -1360. leanIndex is derived from it.
    */
   private int pitch;
   private int slope;
   /**
    * Sprite row 0, 1 or 2, chosen by the sign of pitch. Frame indices are leanIndex * 5 + (2 -
    * steerDir), plus 15 when braking.
    */
   private byte leanIndex;
   int verticalSpeed;      // pickups keep their type here
   /**
    * Pixel lift applied when drawing. For a collected pickup it grows each frame in update until
    * it passes 200.
    */
   int bounce;
   private boolean justBumped;
   private int offTrackTime;
   private int skidTime;
   /**
    * Reaction code started by setActionState. updateAction runs actions 1 and 2 for 560 ms, 3, 4,
    * 7 and 8 for 400 ms, 5 and 6 for 350 ms, and 9 for 880 ms, then returns to 0.
    */
   byte action;
   /**
    * Milliseconds into the current action. It is -1 on the first frame after setActionState, which
    * lets updateAction play its start-up sound or GameEngine.init call once.
    */
   int actionTime;
   /**
    * Strength passed to placeOnLaneOffset for the current action. The collision code sets it next
    * to the call that starts the action.
    */
   int delay;
   private boolean wasHit;
   private byte hitDir;
   private byte wobbleX;
   private byte wobbleY;
   private int savedSpeed;
   private boolean reversed;
   /**
    * -1 means stopped (reset sets it). startTimer moves it to 0, advanceTimer adds frame time, and
    * isTimerExpired compares it with vehicleData[slot][2].
    */
   int aggroTimer;
   private int pauseTimer;
   private int cruiseTimer;
   private int holdTimer;
   private int returnTimer;

   /**
    * Per-vehicle animation players. renderPlayer uses indices 0 to 4, so the player needs at least
    * five.
    */
   AnimationPlayer[] sprites;
   /**
    * Shared with GameEngine's tables by setSpriteBank. render indexes these by vehicleSprNum for
    * kinds 1, 2, 4 and 6, so setSpriteBank must run before those kinds are drawn.
    */
   private Image[][] frameImages;
   private int[] widths;
   private int[] heights;
   private int[] originX;
   private int[] originY;

   // --- shared ai state ----------------------------------------------------
   static int[][] vehicleData;
   /**
    * Counts how long the player has stayed off the road. updateAction zeroes it on the first
    * off-road frame.
    */
   private static int offRoadClock;
   /**
    * Milliseconds into the rival's bonus sweep. updateRival moves through its phases at 3000,
    * 5000, 5300 and 7300 ms and then resets it to 0.
    */
   private static int bonusPhase;
   /**
    * lanePositions, laneBlocked and laneFree are refilled by scanLanes and read by findFreeLane
    * and the AI. They hold four lanes, and tiles marked narrow force lanes 0 and 3 blocked.
    */
   private static int[] lanePositions = new int[4];
   private static boolean[] laneBlocked = new boolean[4];
   private static boolean[] laneFree = new boolean[4];
   /**
    * laneCount, targetLane and playerLane are also written by scanLanes. targetLane is the lane
    * that fully contains the last scanned vehicle and playerLane the one containing the player;
    * each keeps its old value when the car straddles two lanes.
    */
   private static int laneCount;
   private static int targetLane;
   private static int playerLane;
   /**
    * Scratch list of the traffic cars that scanLanes finds within 20 tiles ahead.
    */
   private static Vehicle[] nearby = new Vehicle[16];
   /**
    * Set by isOffRoad on whichever vehicle called it last: 2 when just over the road edge, 1 when
    * more than half a car width beyond it.
    */
   private static byte crashSeverity;
   private static int totalPush = 0;

   /**
    * Creates the animation players and two 7-entry speed tables. stats, slot and position are left
    * for reset and the caller to fill.
    */
   Vehicle(int kind, int sprites) {
      this.kind = (byte) kind;
      if (sprites > 0) {
         this.sprites = new AnimationPlayer[sprites];
         for (int i = 0; i < sprites; i++) {
            this.sprites[i] = new AnimationPlayer();
         }
      } else {
         this.sprites = null;
      }
      this.speedHistory = new int[7];
      this.speedTable = new int[7];
      this.isSpecial = false;
   }

   // =======================================================================
   // update — collected pickups rise and vanish, the rest ride along at half
   // the player's pace and are culled once far behind
   // =======================================================================
   final void update() {
      if (!active) {
         return;
      }
      // A collected pickup (state 1) tracks the player's position. Each frame its bounce grows by
      // 5 * timeStep / 50 and then by a third. With timeStep 50 it goes 6, 14, 25, 40, 60, 86,
      // 121, 168, 230, so it is removed after nine frames.
      if (state == 1) {
         progress = GameEngine.player.progress;
         offset = GameEngine.player.offset;
         trackPos = GameEngine.player.trackPos;
         bounce += 5 * GameEngine.timeStep / 50;
         bounce <<= 2;
         bounce /= 3;
         if (bounce > 200) {
            active = false;
            state = 0;
         }
         return;
      }
      // Otherwise it drifts forward at half the player's last-frame distance, so the player closes
      // on it. The previous position is saved first so that collidesWith can run its swept test.
      if (GameEngine.player.lastMove / 2 > 0) {
         prevProgress = progress;
         prevTrackPos = trackPos;
         prevOffset = offset;
         progress += GameEngine.player.lastMove / 2;
         lastMove = GameEngine.player.lastMove / 2;
         lateralSpeed = 0;
         if (progress >= 1000) {
            progress -= 1000;
            trackPos++;
            if (trackPos >= GameEngine.finalStage) {
               trackPos -= GameEngine.finalStage;
            }
         }
      }
      // Once it is more than one tile behind the player it is dropped. Pickup types 4 and 1 also
      // get -4096 written to their track entry, the same value the collection code writes.
      if (distanceBetween(this, GameEngine.player) < -1000) {
         active = false;
         if (verticalSpeed == 4 || verticalSpeed == 1) {
            GameEngine.objectTypes[tileIndex] = -4096;
         }
      }
   }

   // =======================================================================
   // collidesWith — overlap test against another vehicle using this and
   //   last frame's positions, then applies pickups, damage and knock-back
   // =======================================================================
   final boolean collidesWith(Vehicle other) {
      // No contacts are reported once currentLap is past minLevel.
      if (GameEngine.currentLap > GameEngine.minLevel) {
         return false;
      }
      // Cars two or more tiles apart along the track are never tested.
      if (Math.abs(distanceBetween(this, other)) >= 2000) {
         return false;
      }
      boolean thisAirborne = (state & 0x2) != 0;
      boolean otherAirborne = (other.state & 0x2) != 0;
      // A car in the air and one on the ground pass each other without contact.
      if (thisAirborne && !otherAirborne || !thisAirborne && otherAirborne) {
         return false;
      }
      // A car in mode 4 (waiting 500 units behind the player in updateAi) never collides, and the
      // method returns false for it.
      if (mode != 4 && other.mode != 4) {
         short thisWidth;
         short thisLength;
         // Kind 4 uses a fixed 300 by 400 footprint. Other kinds take their width and length from
         // stats[5] and stats[6].
         if (kind == 4) {
            thisWidth = 300;
            thisLength = 400;
         } else {
            thisWidth = stats[5];
            thisLength = stats[6];
         }
         final int thisOffset = offset;
         final int otherOffset = other.offset;
         int dist = distanceBetween(this, other);
         int progDelta;
         // progDelta is the previous frame's distance along the track, wrapped so it takes the
         // shorter way round. For example, with 40 tiles, prevTrackPos 39 and 1 give 38000, which
         // exceeds 20000 and becomes -2000.
         if (Math.abs(progDelta = (prevTrackPos - other.prevTrackPos) * 1000) > GameEngine.finalStage * 1000 / 2) {
            if (progDelta > 0) {
               progDelta -= GameEngine.finalStage * 1000;
            } else {
               progDelta += GameEngine.finalStage * 1000;
            }
         }
         progDelta += prevProgress - other.prevProgress;
         final short otherWidth = other.stats[5];
         final short otherLength = other.stats[6];
         final int thisPrev = prevOffset;
         final int otherPrev = other.prevOffset;
         final int thisHalf = thisWidth >> 1;
         final int otherHalf = otherWidth >> 1;
         boolean overlap = true;
         boolean sameLane = true;
         // Sideways, the cars miss only when their spans are apart now and their left-right order
         // is the same as last frame. The last two clauses keep a car that crossed from one side
         // of the other to the other side within one frame counted as touching.
         if ((thisOffset + thisHalf < otherOffset - otherHalf || thisOffset - thisHalf > otherOffset + otherHalf)
               && (thisPrev <= otherPrev || thisOffset > otherOffset)
               && (thisPrev >= otherPrev || thisOffset < otherOffset)) {
            overlap = false;
            sameLane = false;
         }
         // Along the track they miss when this car is at least the other's length ahead, or at
         // least its own length behind. The exception is a car that was level or ahead last frame
         // (progDelta >= 0) and is behind now, which means it passed through the other between
         // frames.
         if (sameLane && (dist >= 0 && dist >= otherLength || dist < 0 && Math.abs(dist) >= thisLength)) {
            overlap = false;
            if (progDelta >= 0 && dist < 0) {
               overlap = true;
            }
         }
         boolean hit = overlap;
         // Kind 6 only needs the yes/no answer, and no reaction is applied.
         if (kind == 6) {
            return hit;
         }
         if (hit) {
            // Pickup branch. A pickup already collected (state not 0) is ignored; otherwise it is
            // marked collected and its type, kept in verticalSpeed, decides the reward.
            if (kind == 4) {
               if (state != 0) {
                  return false;
               }
               GameEngine.playMusic(7, 1);
               state = 1;
               // Types 0 and 3 leave the track entry as it is, type 4 clears it itself, and types
               // 1 and 2 reach the clear after the switch. Type 2 gets that clear only when
               // altitude was above zero.
               switch (verticalSpeed) {
               case 0:
                  // Type 0 raises GameEngine.gear by one, up to 8. Type 1 lifts it straight to 8.
                  if (GameEngine.gear >= 8) {
                     return true;
                  }
                  GameEngine.gear += 1;
                  return true;
               case 1:
                  if (GameEngine.gear < 8) {
                     GameEngine.gear = 8;
                  }
                  break;
               case 2:
                  if (GameEngine.altitude <= 0) {
                     return true;
                  }
                  GameEngine.altitude = 0;
                  break;
               case 3:
                  GameEngine.bonus = 10000;
                  return true;
               case 4:
                  GameEngine.score += 10000;
                  GameEngine.objectTypes[tileIndex] = -4096;
                  GameEngine.bonusScores[18] += 10000;
                  return true;
               default:
                  return true;
               }
               GameEngine.objectTypes[tileIndex] = -4096;
               return true;
            }
            Vehicle aggressor;
            Vehicle victim;
            // A nonzero dist (one car behind the other) with this car not kind 3 is a nose-to-tail
            // hit. If either car is already in action 1, the contact is ignored until that action
            // ends.
            if (dist != 0 && kind != 3) {
               if (action == 1 || other.action == 1) {
                  return false;
               }
               // A kind 2 other is always treated as the car doing the hitting. Otherwise this car
               // is, and when this car is in mode 1 the hit is reported with no reaction.
               if (other.kind == 2) {
                  aggressor = other;
                  victim = this;
               } else {
                  aggressor = this;
                  victim = other;
                  if (aggressor.mode == 1) {
                     return true;
                  }
               }
               // Kind 2 keeps its speed here so that updateAction can restore it when action 1
               // ends.
               if (aggressor.kind == 2) {
                  aggressor.savedSpeed = aggressor.speed;
               }
               // An oncoming (reversed) aggressor sends the victim into action 9 and stops itself
               // in action 1.
               if (aggressor.reversed) {
                  victim.setActionState(9);
                  aggressor.speed = 0;
                  aggressor.setActionState(1);
                  GameEngine.onCollision(victim, aggressor);
               } else if (aggressor.action != 1) {
                  // The push strength for action 1 depends on this car's kind, not the
                  // aggressor's: 1500 for kind 1, 3500 otherwise.
                  if (kind == 1) {
                     aggressor.delay = 1500;
                  } else {
                     aggressor.delay = 3500;
                  }
                  byte curGear = GameEngine.player.gear;
                  int dmg = 8;
                  // Damage grows with the player's gear when the rule set is not 1 and comboTime
                  // is under 800 ms: 25, 50 or 100 for gears 1, 2 and higher. In every other case
                  // it is 8.
                  if (GameEngine.carSettings[2] != 1 && curGear >= 1 && GameEngine.comboTime < 800) {
                     if (curGear == 1) {
                        dmg = 25;
                     } else if (curGear == 2) {
                        dmg = 50;
                     } else {
                        dmg = 100;
                     }
                  }
                  aggressor.takeDamage(dmg);
                  // A wrecked aggressor goes into action 8 or 7, depending on which side this car
                  // was on. A surviving aggressor is pushed back with action 1.
                  if (aggressor.getHealth() <= 0) {
                     GameEngine.dropWantedLevel();
                     delay = 700;
                     aggressor.setActionState(thisOffset > otherOffset ? 8 : 7);
                  } else {
                     aggressor.setActionState(1);
                  }
                  // The aggressor takes the victim's speed. The victim shakes (action 2) and loses
                  // 5% of its speed unless the aggressor is kind 1. hitDir is set after
                  // setActionState because that call clears it.
                  aggressor.speed = victim.speed;
                  victim.setActionState(2);
                  victim.hitDir = thisOffset > otherOffset ? (byte) 2 : (byte) 1;
                  if (aggressor.kind != 1) {
                     victim.speed = victim.speed * 95 / 100;
                  }
                  GameEngine.init(400, 1, 0);
                  GameEngine.onCollision(victim, aggressor);
               }
               // The aggressor is then placed the victim's length ahead of the victim's position
               // along the track.
               short gap = victim.stats[6];
               aggressor.setPosition(victim.trackPos, victim.progress, gap);
            } else if (dist == 0) {
               int thisLateral = lastLateral;
               int otherLateral = other.lastLateral;
               boolean bAhead;
               boolean aAhead;
               if (other.prevOffset == prevOffset) {
                  bAhead = true;
                  aAhead = true;
               } else if (other.prevOffset < prevOffset) {
                  bAhead = otherLateral > 0;
                  aAhead = thisLateral < 0;
               } else {
                  bAhead = otherLateral < 0;
                  aAhead = thisLateral > 0;
               }
               // The car that moved toward the other becomes the aggressor. When neither did, the
               // other car is chosen unless only this car had lateral speed. When both did, the
               // one with more steering input wins, with ties going to the other car.
               if (!aAhead && !bAhead) {
                  if (otherLateral == 0 && thisLateral == 0) {
                     aggressor = other;
                     victim = this;
                  } else if (otherLateral != 0) {
                     if (thisLateral == 0) {
                        aggressor = other;
                        victim = this;
                     } else {
                        aggressor = other;
                        victim = this;
                     }
                  } else {
                     aggressor = this;
                     victim = other;
                  }
               } else if (!aAhead || bAhead) {
                  if (!aAhead && bAhead) {
                     aggressor = other;
                     victim = this;
                  } else if (other.steer == steer) {
                     aggressor = other;
                     victim = this;
                  } else if (Math.abs(other.steer) > Math.abs(steer)) {
                     aggressor = other;
                     victim = this;
                  } else {
                     aggressor = this;
                     victim = other;
                  }
               } else {
                  aggressor = this;
                  victim = other;
               }
               // dmgType is the victim's knock direction (3 or 4), and bTmp the opposite direction
               // for the aggressor's recoil. Both are chosen by which car was on the higher-offset
               // side last frame.
               int dmgType = victim.prevOffset > aggressor.prevOffset ? 3 : 4;
               int bTmp = victim.prevOffset > aggressor.prevOffset ? 4 : 3;
               // victim.delay = (700 + 700 * |steer| / 32768) * stats[4] / 100, using the
               // aggressor's steer and impact. For example, steer 16384 and impact 100 give 1050.
               // A player aggressor at full lock (|steerDir| 2) always gives 1500.
               victim.delay = 700;
               victim.delay *= Math.abs(aggressor.steer);
               victim.delay /= 32768;
               victim.delay += 700;
               victim.delay *= aggressor.stats[4];
               victim.delay /= 100;
               if (aggressor == GameEngine.player && Math.abs(aggressor.steerDir) == 2) {
                  victim.delay = 1500;
               }
               int dmg;
               // Damage is |steer| * 15 / 32768, clamped to 1..15, then scaled by the aggressor's
               // impact percentage. Steer 16384 gives 7, or 14 at impact 200. The aggressor itself
               // always takes 3.
               if ((dmg = Math.abs(aggressor.steer) * 15 >> 15) > 15) {
                  dmg = 15;
               }
               if (dmg <= 0) {
                  dmg = 1;
               }
               victim.takeDamage(dmg * aggressor.stats[4] / 100);
               aggressor.takeDamage(3);
               if (aggressor.getHealth() <= 0) {
                  aggressor.setActionState(dmgType == 3 ? 7 : 8);
                  aggressor.delay = 1000;
                  aggressor.offset = victim.offset;
                  GameEngine.countTakedown(this);
               }
               // GameEngine.init receives one of three argument sets chosen by delay bands: under
               // 1050, under 1500, and the rest.
               if (victim.delay < 1050) {
                  GameEngine.init(0, 0, 0);
               } else if (victim.delay < 1500) {
                  GameEngine.init(400, 1, 0);
               } else {
                  GameEngine.init(600, 2, 0);
               }
               if (victim.getHealth() <= 0) {
                  GameEngine.dropWantedLevel();
                  victim.setActionState(dmgType == 3 ? 8 : 7);
                  victim.delay = 1000;
               } else {
                  // A surviving victim takes the knock action. The aggressor, if still alive,
                  // recoils the other way with a quarter of the victim's delay and wasHit set,
                  // which makes updateAction skip its holdTimer.
                  victim.setActionState(dmgType);
                  victim.wasHit = false;
                  if (aggressor.getHealth() > 0) {
                     aggressor.setActionState(bTmp);
                     aggressor.delay = victim.delay / 4;
                     aggressor.wasHit = true;
                  }
               }
               aggressor.steer = 0;
               GameEngine.onCollision(aggressor, victim);
               // The cars are pulled apart by the wider of the two widths plus 10 on the victim's
               // side. The victim's prevOffset is set to match, so next frame's swept test starts
               // from the separated position.
               short gap = aggressor.stats[5];
               if (aggressor.stats[5] < victim.stats[5]) {
                  gap = victim.stats[5];
               }
               if (aggressor.prevOffset > victim.prevOffset) {
                  victim.offset = aggressor.offset - gap - 10;
               } else {
                  victim.offset = aggressor.offset + gap + 10;
               }
               victim.prevOffset = victim.offset;
               victim.steer = 0;
            }
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * Tests whether two ranges, each given in either order, intersect. The ends are treated
    * unevenly: (0,10) against (10,20) counts as overlapping because b equals c, but (10,20)
    * against (0,10) does not because a equals d.
    */
   private static boolean overlaps(int a, int b, int c, int d) {
      if (a > b) {
         final int t = a;
         a = b;
         b = t;
      }
      if (c > d) {
         final int t = c;
         c = d;
         d = t;
      }
      return !(a >= d || b < c);
   }

   /**
    * Turns the top two bits of a 16-bit barrier value into a progress of 0, 1000, 2000 or 3000.
    * For example, a short of -32768 shifts to -2, becomes 2 and returns 2000.
    */
   private static int laneToPosition(int laneCoord) {
      int lane = laneCoord >> 14;
      if (lane < 0) {
         lane += 4;
      }
      return lane * 1000;
   }

   private void setAction(int newAction) {
      // A request for the action already running is ignored.
      if (newAction == action) {
         return;
      }
      // For the player, the requested action is applied as given. Action 9 gets a 1500 delay and
      // actions 5 and 6 get 1000, and the steering state is cleared.
      if (this == GameEngine.player) {
         if (newAction == 9) {
            delay = 1500;
         } else if (newAction == 5 || newAction == 6) {
            delay = 1000;
         }
         steer = 0;
         lateralSpeed = 0;
         tileIndex = 0;
         setActionState(newAction);
         return;
      }
      // For any other car the requested value is not used. Unless it is kind 3 while the player is
      // in action 9, the car is snapped to the road edge on its side, wrecked with action 8 or 7,
      // and its health emptied.
      if (kind == 3 && GameEngine.player.action == 9) {
         return;
      }
      int roadHalf = GameEngine.roadHalf;
      if ((GameEngine.tileFlags[trackPos] & 16) != 0) {
         roadHalf >>= 1;
      }
      if (offset < 0) {
         offset = -roadHalf;
         setActionState(8);
      } else {
         offset = roadHalf;
         setActionState(7);
      }
      delay = 1000;
      takeDamage(getHealth());
      // The event reported depends on the rule set in carSettings[2]. Rule 3 reports by slot, rule
      // 2 also counts a takedown, and otherwise kinds 3 and 1 report their own events.
      if (GameEngine.carSettings[2] == 3) {
         if (slot == 0) {
            GameEngine.onEvent(24);
         } else {
            GameEngine.onEvent(23);
         }
      } else {
         if (GameEngine.carSettings[2] == 2) {
            GameEngine.countTakedown(this);
         }
         if (kind == 3) {
            GameEngine.onEvent(21);
         } else if (kind == 1) {
            GameEngine.onEvent(19);
         }
      }
      GameEngine.dropWantedLevel();
   }

   // =======================================================================
   // applyTrackEffects — road edges, walls and track objects
   //   1) road edges from the tile flags
   //   2) wall segments (player only)
   //   3) roadside sprites and pickups (player only)
   //   4) push back onto the road when off it on gate tiles
   // =======================================================================
   final void applyTrackEffects() {
      boolean isPlayer = this == GameEngine.player;
      if (GameEngine.currentLap > GameEngine.minLevel) {
         return;
      }
      // In the tile flags, bits 2 and 3 give which sides have a wall (3 both, 2 left, 1 right).
      // Bit 4 marks a narrow section walled on both sides at half the road width.
      int halfW = stats[5] / 2;
      int tileSide = (GameEngine.tileFlags[trackPos] & 0xC) >> 2;
      boolean narrow = (GameEngine.tileFlags[trackPos] & 0x10) != 0;
      boolean wallL = narrow || tileSide == 3 || tileSide == 2;
      boolean wallR = narrow || tileSide == 3 || tileSide == 1;
      int limitL, limitR;
      if (narrow) {
         limitL = -GameEngine.roadHalf / 2 + halfW;
         limitR = GameEngine.roadHalf / 2 - halfW;
      } else {
         limitL = -GameEngine.roadHalf + halfW;
         limitR = GameEngine.roadHalf - halfW;
      }
      // Hitting a wall clamps the car to the limit and starts action 5 on the left or 6 on the
      // right. The object checks are skipped for this frame.
      if (offset < limitL && wallL) {
         offset = limitL;
         setAction(5);
         return;
      }
      if (offset > limitR && wallR) {
         offset = limitR;
         setAction(6);
         return;
      }
      // frame occupies [lo, hi] on the col axis
      int pLo, pHi;
      // The span is widened from last frame's offset to this one, so a car moving sideways faster
      // than an object's width still meets it.
      if (offset == prevOffset) {
         pLo = offset - halfW;
         pHi = offset + halfW;
      } else if (offset > prevOffset) {
         pLo = prevOffset - halfW;
         pHi = offset + halfW;
      } else {
         pLo = offset - halfW;
         pHi = prevOffset + halfW;
      }
      short tile;
      // 4097 equals 0x1001, so tiles in a run of 4097 take the off-road push-back branch below.
      // The last tile of a run is turned into 0x1003, which triggers no action.
      if ((tile = GameEngine.objectTypes[trackPos]) == 4097
            && GameEngine.objectTypes[trackPos + 1] != 4097) {
         tile = 0x1003;
      }
      int aheadCheck = 0;
      // With nothing on this tile, the object on the previous tile is still checked (aheadCheck
      // 1), since its reach can extend into this one. A 4097 on that tile is ignored.
      if (tile == 0 && trackPos > 0) {
         if ((tile = GameEngine.objectTypes[trackPos - 1]) == 4097) {
            tile = 0;
         }
         if (tile != 0) {
            aheadCheck = 1;
         }
      }
      if (tile != 0) {
         // The top nibble picks the object class, bit 0x800 mirrors the object to the other side
         // of the road, and the low 11 bits index the object tables.
         int spec = tile & 0xF000;
         boolean wasOffRoad = (state & 4) != 0;
         int negV = tile & 0x800;
         int idx = tile & 0x7FF;
         if (spec == 0x5000 && isPlayer) {
            // segmentPacked holds two part indices (bits 0 to 6 and 7 to 13) and a two-bit mode
            // (bits 14 to 15). Mode 2 or 3 lets the car be pushed aside, mode 1 or 3 lets a
            // head-on contact start action 9, and posts and slabs are skipped at mode 0.
            int packed = GameEngine.segmentPacked[idx];
            int seg1 = packed & 0x7F;
            int seg2 = (packed & 0x3F80) >> 7;
            int partMax = (packed & 0xC000) >> 14;
            boolean partHasLeft = partMax == 2 || partMax == 3;
            boolean partHasRight = partMax == 1 || partMax == 3;
            // Only the two parts named by the packed value are tested.
            for (int k = 0; k < GameEngine.partCounts[idx]; k++) {
               if (k != seg1 && k != seg2) {
                  continue;
               }
               short[] s = GameEngine.partData[idx][k];
               // farFromRef holds unless the car is still on the same tile and past its midpoint,
               // so head-on contacts are only taken early in a tile or on entering one.
               boolean farFromRef = prevTrackPos != trackPos || progress <= 500;
               // A single post (type 3) is accepted only when s[2] is 0 and s[1] equals s[3]. It
               // is hit when its position lies inside the swept span.
               if (s[0] == 3 && aheadCheck == 0) { // single post
                  short stripPos = s[2];
                  int expectedOff = s[1];
                  short stripW = s[3];
                  if (stripPos != 0 || expectedOff != stripW) {
                     continue;
                  }
                  if (negV != 0) {
                     expectedOff = -expectedOff;
                  }
                  if (partMax == 0 || pLo > expectedOff || pHi < expectedOff) {
                     continue;
                  }
                  boolean collided = false;
                  // The hit is head-on when the car is not steering or is within 50 of the post.
                  // Otherwise, if the part allows it, the car is placed half its width beside the
                  // post and knocked sideways: action 6 when its offset is positive, and action 5
                  // through the shared call after the branches otherwise.
                  if (farFromRef && (steerDir == 0 || offset > expectedOff - 50 && offset < expectedOff + 50)
                        && partHasRight) {
                     setAction(9);
                     collided = true;
                  }
                  if (collided || !partHasLeft) {
                     continue;
                  }
                  if (offset > 0) {
                     offset = expectedOff - halfW;
                     prevOffset = offset;
                     setAction(6);
                     continue;
                  }
                  offset = expectedOff + halfW;
                  prevOffset = offset;
               } else if (s[0] == 1 && aheadCheck == 0) { // wall slab
                  int lo = s[1];
                  int hi2 = lo + s[3];
                  short orienChoice = s[2];
                  if (negV != 0) {
                     lo = -lo;
                     hi2 = -hi2;
                  }
                  if (orienChoice != 0 || partMax == 0 || !overlaps(pLo, pHi, lo, hi2)) {
                     continue;
                  }
                  boolean collided = false;
                  if (farFromRef && (steerDir == 0 || overlaps(offset - 50, offset + 50, lo, hi2))
                        && partHasRight) {
                     setAction(9);
                     collided = true;
                  }
                  if (collided || !partHasLeft) {
                     continue;
                  }
                  if (offset > 0) {
                     offset = lo - halfW - s[3] / 2;
                     prevOffset = offset;
                     setAction(6);
                     continue;
                  }
                  offset = lo + halfW + s[3] / 2;
                  prevOffset = offset;
               } else { // three-point barrier
                  if (s[0] != 2) {
                     continue;
                  }
                  // A three-point barrier (type 2) gives each point a lateral position, a low
                  // 13-bit value, and a track position taken from the top bits through
                  // laneToPosition.
                  int[] trackCol = {s[1], s[3], s[5]};
                  int[] safeCol = {s[2] & 0x1FFF, s[4] & 0x1FFF, s[6] & 0x1FFF};
                  int[] positions = {laneToPosition(s[2]), laneToPosition(s[4]), laneToPosition(s[6])};
                  if (negV != 0) {
                     for (int m = 0; m < 3; m++) {
                        trackCol[m] = -trackCol[m];
                     }
                  }
                  // Exactly two points must have a zero low value; a third zero clears both picks.
                  // The car must lie laterally between those two points, and its track position
                  // must lie between theirs. That track position is 1000 higher when the barrier
                  // came from the previous tile.
                  int first = -1;
                  int second = -1;
                  for (int m = 0; m < 3; m++) {
                     if (safeCol[m] == 0) {
                        if (first == -1) {
                           first = m;
                        } else if (second == -1) {
                           second = m;
                        } else {
                           first = -1;
                           second = -1;
                        }
                     }
                  }
                  // frame must straddle the two ground points
                  if (first == -1 || second == -1
                        || !overlaps(offset - halfW, offset + halfW, trackCol[first], trackCol[second])) {
                     continue;
                  }
                  int startZ = positions[first];
                  int endZ;
                  if ((endZ = positions[second]) < startZ) {
                     startZ = positions[second];
                     endZ = positions[first];
                  }
                  int selfZ = aheadCheck * 1000 + progress;
                  if (selfZ < startZ || selfZ >= endZ) {
                     continue;
                  }
                  // Inside the barrier, a car on the positive side gets action 6. The rest reach
                  // the setAction(5) after the branches.
                  if (offset > 0) {
                     setAction(6);
                     continue;
                  }
               }
               setAction(5);
            }
         } else if (tile == 0x1000 && progress < 500) {
            if (wasOffRoad) {
               setAction(9);
               return;
            }
         } else if (tile != 0x1001 && (tile != 0x1000 || progress < 500)) {
            if (spec == 0x3000 && aheadCheck == 0 && kind == 0) {
               byte iconFlag = -1;
               byte decalSide = -1;
               byte fwVariant = -1;
               // spriteCenter gives the sprite's lateral centre. The low byte of spriteRef picks
               // its width from frameWidths and its flags from spriteFlags.
               short spriteId = GameEngine.spriteCenter[idx];
               int d = GameEngine.spriteRef[idx] & 0xFF;
               int spriteSize = GameEngine.frameWidths[d];
               // collideRef is last frame's progress, or 0 after crossing into this tile. It feeds
               // the early-out below, which skips a sprite the car was already inside last frame.
               int collideRef = prevProgress;
               if (prevTrackPos < trackPos) {
                  collideRef = 0;
               }
               // already passed through this sprite last frame
               if (progress < 500 + (spriteSize / 2 + stats[6] / 2)
                     && collideRef > 500 - (spriteSize / 2 + stats[6] / 2)
                     && collideRef < progress) {
                  return;
               }
               byte aliveFlags = GameEngine.spriteFlags[d];
               // On contact, the fly-off vector is computed. markerDX is the lateral offset as a
               // percentage of the combined half widths and markerDY is 110 minus its size; both
               // are scaled by speed >> 8 and divided by 10 * half the sprite width. A centred hit
               // at speed 17920 on a 200-wide sprite gives 0 and 110 * 70 / 1000 = 7.
               if (overlaps(offset - halfW, offset + halfW, spriteId - (spriteSize >> 1), spriteId + (spriteSize >> 1))) {
                  GameEngine.playMusic(11, 1);
                  GameEngine.markerDX = (spriteId - offset) * 100 / (halfW + (spriteSize >> 1));
                  GameEngine.markerDY = 110 - Math.abs(GameEngine.markerDX);
                  GameEngine.markerDX *= GameEngine.player.speed >> 8;
                  GameEngine.markerDY *= GameEngine.player.speed >> 8;
                  GameEngine.markerDX /= 10 * (spriteSize >> 1);
                  GameEngine.markerDY /= 10 * (spriteSize >> 1);
                  // Sprites with flag 0x2 are removed from the track on contact and load their
                  // three pickupBytes into the player's effect sprite. They never start a knock
                  // action.
                  if ((aliveFlags & 0x2) != 0 && GameEngine.pickupBytes[d] != null) {
                     iconFlag = GameEngine.pickupBytes[d][0];
                     fwVariant = GameEngine.pickupBytes[d][1];
                     decalSide = GameEngine.pickupBytes[d][2];
                     GameEngine.objectTypes[trackPos] = -4096;
                     GameEngine.markerFade = 0;
                  }
                  // A car that is steering and more than 50 units off the sprite's centre glances
                  // off, with action 6 or 5 by steering direction. A straight or central hit is
                  // action 9.
                  if (steerDir != 0
                        && !overlaps(offset - 50, offset + 50,
                              spriteId - spriteSize / 2,
                              spriteId + spriteSize / 2)) {
                     if (steerDir > 0) {
                        if ((aliveFlags & 0x2) == 0) {
                           setAction(6);
                        }
                     } else if ((aliveFlags & 0x2) == 0) {
                        setAction(5);
                     }
                  } else if ((aliveFlags & 0x2) == 0) {
                     setAction(9);
                  }
                  // The picked-up effect is shown on player sprite 3, mirrored by negV. Flag 0x1
                  // also costs a third of the current gear's top speed, with speed floored at 0.
                  if (iconFlag >= 0) {
                     GameEngine.player.sprites[3].animData = GameEngine.spriteSets[iconFlag];
                     GameEngine.player.sprites[3].frameImage =
                        GameEngine.frameImages[fwVariant][0];
                     GameEngine.player.sprites[3].setAnimation(decalSide);
                     GameEngine.player.sprites[3].alternate = negV == 0;
                     if ((aliveFlags & 0x1) != 0) {
                        speed -= speedTable[gear + 1] * 33 / 100;
                        if (speed < 0) {
                           speed = 0;
                        }
                     }
                     GameEngine.onEvent(9);
                  }
               }
            }
         } else if (isOffRoad()) {
            offset = computeMaxOffset() * (offset > 0 ? 1 : -1);
            if (offset > 0) {
               setAction(6);
               return;
            }
            setAction(5);
            return;
         }
      }
   }

   /**
    * Starts an action from its first frame and clears hitDir, so any caller that needs a hit side
    * must set it afterwards.
    */
   private void setActionState(int newState) {
      actionTime = -1;
      action = (byte) newState;
      hitDir = 0;
   }

   static void spawnChaser() {
      // Starts the effectPool car unless it is already running, quit confirmation is showing, or
      // the player is in action 7 or above.
      if (!GameEngine.confirmQuit && GameEngine.player.action < 7) {
         Vehicle chaser = GameEngine.effectPool;
         Vehicle p = GameEngine.player;
         if (!chaser.active) {
            GameEngine.playMusic(12, 1);
            chaser.reset(p.trackPos, p.progress);
            chaser.active = true;
            // The car is placed 250 units behind the player in the free lane nearest lane 0. Its
            // vehicleData row sits after the racing slots (index carSlots) and is reset to health
            // 100 of 100, rank -1 and zero timers.
            chaser.setPosition(p.trackPos, p.progress, -250);
            chaser.scanLanes(true);
            int freeLane = findFreeLane(0);
            if (freeLane >= 0) {
               chaser.offset = lanePositions[freeLane];
            }
            chaser.slot = GameEngine.carSlots;
            vehicleData[GameEngine.carSlots][0] = 0;
            vehicleData[GameEngine.carSlots][1] = 0;
            vehicleData[GameEngine.carSlots][2] = 0;
            vehicleData[GameEngine.carSlots][5] = 100;
            vehicleData[GameEngine.carSlots][3] = 0;
            vehicleData[GameEngine.carSlots][4] = vehicleData[GameEngine.carSlots][5];
            vehicleData[GameEngine.carSlots][6] = -1;
            // Mode 5 is the only case driveAi acts on, and its aiTimer restarts here.
            chaser.mode = 5;
            GameEngine.aiTimer = 0;
         }
      }
   }

   final void driveAi(int deltaTime) {
      if (!active) {
         return;
      }
      if (GameEngine.confirmQuit) {
         return;
      }
      // aiTimer counts time since spawnChaser. Several exits below wait until it reaches 1000.
      GameEngine.aiTimer += deltaTime;
      if (GameEngine.carSettings[2] != 1) {
         GameEngine.canSpawn = false;
      }
      // A wrecked car just stays pinned to the player's position.
      if (getHealth() <= 0 && active) {
         setPosition(GameEngine.player.trackPos, GameEngine.player.progress, 0);
         return;
      }
      // maxSpeed and maxDrift are the player's gear-0 and gear-2 target speeds, used to judge how
      // far the player is pulling away.
      int maxSpeed = GameEngine.player.speedTable[1], maxDrift = GameEngine.player.speedTable[3];
      int currentPosition = GameEngine.player.offset;
      int playerSpeed = GameEngine.player.speed;
      scanLanes(false);
      int trackGap = trackGapToPlayer();
      int roadHalfCar = GameEngine.roadHalf;
      if ((GameEngine.tileFlags[trackPos] & 16) != 0) {
         roadHalfCar >>= 1;
      }
      // max and min bound the lateral target to the road minus one car width on each side.
      final int max = roadHalfCar - stats[5];
      final int min = -max;
      boolean eventRival = false;
      // eventRival is set when any racing rival is alive, has a slot and is in mode 1. This car
      // then hangs back beside the player.
      for (int f = 0; f < GameEngine.buttonGroup.length; f++) {
         Vehicle other = GameEngine.buttonGroup[f];
         if (other.active && other.getHealth() > 0 && other.mode == 1 && other.slot >= 0) {
            eventRival = true;
            break;
         }
      }
      switch (mode) {
      case 5: {
         int newPosition;
         // The beside-the-player position is 350 units to whichever side this car is on, switched
         // to the other side when that would leave the road.
         if (eventRival) {
            if (offset > currentPosition) {
               newPosition = currentPosition + 350;
            } else {
               newPosition = currentPosition - 350;
            }
            if (newPosition <= min) {
               newPosition = currentPosition + 350;
            }
            if (newPosition >= max) {
               newPosition = currentPosition - 350;
            }
         } else if (trackGap != 0) {
            if (laneBlocked[targetLane]) {
               int lane = findFreeLane(targetLane);
               if (lane >= 0) {
                  newPosition = lanePositions[lane];
               } else {
                  newPosition = offset;
               }
            } else {
               if (offset > currentPosition) {
                  newPosition = currentPosition + 350;
               } else {
                  newPosition = currentPosition - 350;
               }
               if (newPosition <= min) {
                  newPosition = currentPosition + 350;
               }
               if (newPosition >= max) {
                  newPosition = currentPosition - 350;
               }
            }
         } else {
            // Level with the player: the scan is redone with the player's side blocked. The car
            // heads into the player's lane unless a blocked lane lies in between, in which case it
            // stays in its own lane.
            scanLanes(true);
            if (laneBlocked[targetLane] && targetLane != playerLane) {
               int lane = findFreeLane(targetLane);
               if (lane >= 0) {
                  newPosition = lanePositions[lane];
               } else {
                  newPosition = offset;
               }
            } else if (targetLane != playerLane) {
               int step = targetLane > playerLane ? -1 : 1;
               boolean blocked = false;
               for (int i = targetLane + step; i != playerLane; i += step) {
                  if (laneBlocked[i]) {
                     blocked = true;
                     break;
                  }
               }
               if (blocked) {
                  newPosition = lanePositions[targetLane];
               } else {
                  newPosition = currentPosition;
               }
            } else {
               newPosition = currentPosition;
            }
         }
         // The lateral target becomes a per-second steering rate for integrate. Along the track
         // the car is then positioned by its gap to the player rather than by its own speed.
         integrate(deltaTime, steerToward(newPosition, stats[2], deltaTime), false);
         // Below the altitude thresholds (outside rule 1) the car falls back to 250 behind and
         // switches off once it gets there.
         if (GameEngine.carSettings[2] != 1
               && (GameEngine.altitude < 190 || GameEngine.altitude < 420 && GameEngine.menuPool.active)) {
            if ((trackGap = approachGap(deltaTime, trackGap, -250)) <= -250) {
               active = false;
            }
         } else if (eventRival) {
            trackGap = approachGap(deltaTime, trackGap, -110);
         } else if (playerSpeed > maxSpeed) {
            // When the player is above gear-0 speed, the gap goal runs from -20 down to -250 as
            // the player nears gear-2 speed. Halfway between gives (512 * -230) >> 10 = -115, so
            // -135. The car only leaves once it is 250 behind and the player is at full gear-2
            // speed.
            if ((trackGap = approachGap(deltaTime, trackGap,
                  -20 + ((playerSpeed - maxSpeed << 10) / (maxDrift - maxSpeed) * -230 >> 10))) <= -250
                  && playerSpeed == maxDrift) {
               active = false;
            }
         } else {
            // Otherwise, a car behind and overlapping sideways holds at least 100 back. One behind
            // without overlap closes at 150 units per second until level.
            short a = stats[5];
            short b = GameEngine.player.stats[5];
            if (trackGap < 0 && overlaps(offset - a / 2, offset + a / 2,
                  currentPosition - b / 2, currentPosition + b / 2)) {
               if (trackGap > -100) {
                  trackGap = -100;
               }
            } else if (trackGap < 0 && (trackGap += deltaTime * 150 / 1000) > 0) {
               trackGap = 0;
            }
         }
         setPosition(GameEngine.player.trackPos, GameEngine.player.progress, trackGap);
         break;
      }
      default:
         break;
      }
      // While the player is in action 9, this car freezes on the player's tile. In that action's
      // first frames (actionTime at most two frames' worth, counting up from -1), it is removed if
      // the menuPool car is active, it is over 500 away either way, or aiTimer is under 1000.
      Vehicle p = GameEngine.player;
      byte playerAction = p.action;
      boolean playerRespawning = playerAction == 9;
      boolean playerRespawnFinished = p.actionTime <= deltaTime * 2;
      boolean playerBlinking = playerAction == 3 || playerAction == 4;
      boolean playerSkidding = (GameEngine.player.state & 4) != 0 && crashSeverity == 1;
      boolean playerSpeedSmall = GameEngine.player.speed <= 5333;
      int offsetDiff = Math.abs(offset - GameEngine.player.offset);
      int distanceDiff = Math.abs(distanceBetween(GameEngine.player, this));
      if (!GameEngine.confirmQuit) {
         if (playerRespawning) {
            if (playerRespawnFinished && (GameEngine.menuPool.active || distanceDiff > 500
                  || offsetDiff > 500 || GameEngine.aiTimer < 1000)) {
               active = false;
               return;
            }
            targetSpeed = 0;
            speed = 0;
            offset = prevOffset;
            progress = GameEngine.player.progress;
            trackPos = GameEngine.player.trackPos;
            if (GameEngine.player.actionTime >= 440) {
               GameEngine.startMusic((byte) 0);
            }
         } else if (offsetDiff < 300 && distanceDiff < 50 && playerSkidding
               && playerSpeedSmall && playerBlinking && GameEngine.aiTimer >= 1000) {
            GameEngine.startMusic((byte) 0);
         }
         // The same call is made when the player has stopped near this car during the race.
         if (!GameEngine.confirmQuit && p.speed == 0 && GameEngine.aiTimer >= 1000
               && offsetDiff <= 300 && distanceDiff < 50
               && GameEngine.currentLap <= GameEngine.minLevel) {
            GameEngine.startMusic((byte) 0);
         }
      }
   }

   static void spawnRival() {
      // Starts the menuPool car level with the player unless it is already active. It begins 1000
      // units up (slipAngle) in the row after the chaser's, with a timer limit of 10000 ms, or
      // 500000 in rule 1.
      Vehicle rival = GameEngine.menuPool;
      Vehicle p = GameEngine.player;
      if (!rival.active) {
         GameEngine.playMusic(15, 1);
         rival.reset(0, 0);
         rival.active = true;
         rival.setPosition(p.trackPos, p.progress, 0);
         rival.offset = p.offset;
         rival.slipAngle = 1000;
         rival.slot = GameEngine.carSlots + 1;
         rival.sprites[0].setAnimation(0);
         rival.lateralSpeed = 0;
         vehicleData[rival.slot][2] = 10000;
         if (GameEngine.carSettings[2] == 1) {
            vehicleData[rival.slot][2] = 500000;
         }
         // reset left aggroTimer at -1, so startTimer starts it from 0. The bonus sweep and its
         // strike sprite restart as well.
         rival.startTimer();
         bonusPhase = 0;
         GameEngine.rivalSprite.animIndex = -1;
         GameEngine.rivalSprite.finished = true;
         GameEngine.rivalSprite.elapsed = 0;
      }
   }

   // =======================================================================
   // updateRival — follows the player sideways, hovers above the road and
   //   runs the bonus sweep until its timer runs out
   // =======================================================================
   final void updateRival(int deltaTime) {
      // Besides skipping empty frames, this keeps maxChange (deltaTime * 1.4) at least 1 for the
      // division further down.
      if (deltaTime == 0) {
         return;
      }
      if (!active) {
         return;
      }
      if (GameEngine.confirmQuit) {
         return;
      }
      if (GameEngine.currentLap > GameEngine.minLevel) {
         return;
      }
      Vehicle rival = GameEngine.menuPool;
      Vehicle p = GameEngine.player;
      boolean rivIsNear = false;
      // rivIsNear is set when any of the next four tiles, wrapping at finalStage, holds object
      // 4096 or 4097. TP checks the current tile.
      for (int i = 1; i < 5; i++) {
         int v = (trackPos + i) % GameEngine.finalStage;
         short o;
         if ((o = GameEngine.objectTypes[v]) == 4096 || o == 4097) {
            rivIsNear = true;
            break;
         }
      }
      boolean TP = GameEngine.objectTypes[trackPos] == 4096 || GameEngine.objectTypes[trackPos] == 4097;
      boolean followEnabled = true;
      // Sideways following pauses during the 300 ms strike phase of the bonus sweep.
      if (bonusPhase >= 5000 && bonusPhase <= 5300) {
         followEnabled = false;
      }
      // The car accelerates toward 200 units right of the player by deltaTime * 50 / 1000 per
      // frame, up to maxChange, dropping any speed that points away first; at 50 ms that is 2 per
      // frame with a cap of 70. Within one frame's reach it snaps to the target and sheds speed at
      // twice that step.
      int maxChange = deltaTime * 1400 / 1000;
      if (followEnabled) {
         int target = p.offset + 200;
         int col = (offset > target) ? -1 : 1;
         int dist = Math.abs(offset - target);
         int step = deltaTime * 50 / 1000;
         if (dist <= Math.abs(lateralSpeed)) {
            offset = target;
            if (Math.abs(lateralSpeed) <= Math.abs(step << 1)) {
               lateralSpeed = 0;
            } else if (lateralSpeed > 0) {
               lateralSpeed -= step << 1;
            } else {
               lateralSpeed += step << 1;
            }
         } else {
            if (col > 0 && lateralSpeed < 0) {
               lateralSpeed = 0;
            }
            if (col < 0 && lateralSpeed > 0) {
               lateralSpeed = 0;
            }
            lateralSpeed += col * step;
            if (lateralSpeed > maxChange) {
               lateralSpeed = maxChange;
            }
            if (lateralSpeed < -maxChange) {
               lateralSpeed = -maxChange;
            }
            offset += lateralSpeed;
         }
      }
      // The lean frame f scales |lateralSpeed| into 0..4 of maxChange. For example, 35 of 70 gives
      // 2, so animation 9 when moving right or 3 when moving left.
      int f = (Math.abs(lateralSpeed) << 2) / maxChange;
      if (f > 4) {
         f = 4;
      }
      if (f < 0) {
         f = 0;
      }
      if (lateralSpeed == 0) {
         sprites[0].setAnimation(0);
      } else {
         if (lateralSpeed > 0) {
            sprites[0].setAnimation(7 + f);
         } else {
            if (lateralSpeed < 0) {
               sprites[0].setAnimation(1 + f);
            }
         }
      }
      boolean accelerationMaxed = false;
      // The hover goal is 500 above the player's lift, raised by 800 for each of three conditions:
      // object tiles ahead, the timer running out before a sweep starts, and low altitude outside
      // rule 1. The height moves toward it at 800 per second.
      int goalAngle = p.slipAngle + 500;
      if (rivIsNear) {
         goalAngle += 800;
      }
      if (isTimerExpired() && bonusPhase == 0) {
         accelerationMaxed = true;
         goalAngle += 800;
      }
      if (GameEngine.carSettings[2] != 1 && GameEngine.altitude < 345) {
         goalAngle += 800;
      }
      int step = deltaTime * 800 / 1000;
      // On reaching the goal, the car leaves if the timer raise or the altitude raise applied. It
      // also leaves when over a 4096 or 4097 tile with under 4000 ms left on its timer.
      if (Math.abs(goalAngle - rival.slipAngle) < step) {
         rival.slipAngle = goalAngle;
         if (accelerationMaxed) {
            active = false;
         }
         if (GameEngine.carSettings[2] != 1 && GameEngine.altitude < 345) {
            active = false;
         }
         if (TP && vehicleData[slot][2] - aggroTimer < 4000) {
            active = false;
         }
      } else {
         if (rival.slipAngle > goalAngle) {
            rival.slipAngle -= step;
         } else {
            rival.slipAngle += step;
         }
      }
      rival.setPosition(p.trackPos, p.progress, 0);
      if (active) {
         advanceTimer(deltaTime);
         // The sweep runs only while the car is low (slipAngle 1000 or less), no objects are near,
         // the timer raise does not apply, and the player is grounded and at most at gear-1 speed.
         // Any other frame resets it.
         if (!TP && !rivIsNear && rival.slipAngle <= 1000
               && (GameEngine.player.state & 2) == 0 && !accelerationMaxed
               && GameEngine.player.speed <= GameEngine.player.speedTable[2]) {
            int sweep = 0;
            GameEngine.bonusActive = true;
            boolean followAfterSpeedCheck = true;
            boolean rivAfterSpeedCheck = true;
            // For the first 3000 ms, the aim swings about the player with an amplitude falling
            // from 500 to 0 (250 at 1500 ms).
            if ((bonusPhase += deltaTime) <= 3000) {
               GameEngine.bonusColor = 10027008;
               sweep = 500 + -500 * bonusPhase / 3000;
            } else if (bonusPhase <= 5000) {
               rivAfterSpeedCheck = false;
               GameEngine.bonusColor = 16711680;
            } else if (bonusPhase <= 5300) {
               followAfterSpeedCheck = false;
               if (GameEngine.gameMode != 18) {
                  GameEngine.init(600, 2, 2);
               }
               int elapsed = bonusPhase - 5000;
               rivAfterSpeedCheck = false;
               GameEngine.bonusColor = 16777215;
               if (Math.abs(GameEngine.player.offset - GameEngine.targetOffset) < 110
                     && GameEngine.player.action != 9 && elapsed <= 150) {
                  GameEngine.player.setActionState(9);
               }
               if (GameEngine.rivalSprite.finished) {
                  GameEngine.rivalSprite.setAnimation(17);
                  GameEngine.rivalSprite.elapsed = 0;
               }
            } else if (bonusPhase <= 7300) {
               GameEngine.bonusActive = false;
            } else {
               GameEngine.bonusActive = false;
               bonusPhase = 0;
            }
            if (rivAfterSpeedCheck) {
               // The swing angle advances once every 4 ms of startTime and wraps at 256.
               int angle = (int) (GameEngine.startTime / 4L & 0xFFL);
               GameEngine.sideShift = GameEngine.sin(angle) * sweep >> 12;
               GameEngine.targetOffset = GameEngine.player.offset + GameEngine.sideShift;
            }
            // While frozen, the shift is cut to one unit in its direction.
            if (GameEngine.frozen && GameEngine.sideShift != 0) {
               GameEngine.sideShift = GameEngine.sideShift > 0 ? 1 : -1;
            }
            if (followAfterSpeedCheck) {
               GameEngine.rivalSprite.animIndex = -1;
               GameEngine.rivalSprite.finished = true;
               GameEngine.rivalSprite.elapsed = 0;
            }
         } else {
            GameEngine.bonusActive = false;
            bonusPhase = 0;
            GameEngine.rivalSprite.animIndex = -1;
            GameEngine.rivalSprite.finished = true;
            GameEngine.rivalSprite.elapsed = 0;
         }
      }
      // startMusic(2) fires when the player's action 9 is 440 ms in while this car is low, off an
      // object tile, and its timer has run for at least a second.
      if (!GameEngine.confirmQuit && GameEngine.player.action == 9 && GameEngine.player.actionTime >= 440
            && rival.slipAngle < 1000 && !TP && aggroTimer >= 1000) {
         GameEngine.startMusic((byte) 2);
      }
   }

   /**
    * Draws four animated pieces at points that are given at full scale and shrunk by scale / 512
    * around (x, y). The pieces use animations 21, 22, 22 and 21, with frames offset by
    * frameCounter mod 3 so they cycle out of step. The batch is flushed before each draw.
    */
   private static void drawWedge(int scale, int x, int y,
         int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
      GameEngine.wedgeBatch.animData = GameEngine.spriteSets[15];
      int dx = x1 * scale >> 9;
      int dy = y1 * scale >> 9;
      GameEngine.flushBatch();
      GameEngine.wedgeBatch.setAnimation(21);
      GameEngine.wedgeBatch.seekFrame(GameEngine.frameCounter % 3);
      GameEngine.wedgeBatch.drawFrame(x - dx, y - dy);
      dx = x2 * scale >> 9;
      dy = y2 * scale >> 9;
      GameEngine.flushBatch();
      GameEngine.wedgeBatch.setAnimation(22);
      GameEngine.wedgeBatch.seekFrame(GameEngine.frameCounter % 3);
      GameEngine.wedgeBatch.drawFrame(x - dx, y - dy);
      dx = x3 * scale >> 9;
      dy = y3 * scale >> 9;
      GameEngine.flushBatch();
      GameEngine.wedgeBatch.setAnimation(22);
      GameEngine.wedgeBatch.seekFrame((GameEngine.frameCounter + 2) % 3);
      GameEngine.wedgeBatch.drawFrame(x - dx, y - dy);
      dx = x4 * scale >> 9;
      dy = y4 * scale >> 9;
      GameEngine.flushBatch();
      GameEngine.wedgeBatch.setAnimation(21);
      GameEngine.wedgeBatch.seekFrame((GameEngine.frameCounter + 1) % 3);
      GameEngine.wedgeBatch.drawFrame(x - dx, y - dy);
   }

   /**
    * Plays an animation once over duration by picking the frame from timer: frame = timer *
    * frameCount / duration, clamped to the last frame. With 5 frames, timer 200 of 400 shows frame
    * 2, and once timer reaches duration the method returns true.
    */
   private static boolean playSpriteSegment(AnimationPlayer sprite, int firstFrame, int x, int y,
         int timer, int duration) {
      boolean done = false;
      sprite.setAnimation(firstFrame);
      int frameCount = sprite.frameLimit - sprite.frameNumber;
      int animFrame = timer * frameCount / duration;
      if (animFrame > frameCount - 1) {
         animFrame = frameCount - 1;
         done = true;
      }
      sprite.seekFrame(animFrame);
      sprite.drawFrame(x, y);
      return done;
   }

   // =======================================================================
   // render — projects a non-player vehicle into screen space, picks its
   //   frame from action and steering, and draws shadow, body, effects and
   //   the health marker
   // =======================================================================
   final void render(int segment) {
      if (!active) {
         return;
      }
      // A kind 1 car without a slot has no health row and is not drawn.
      if (kind == 1 && slot < 0) {
         return;
      }
      int drawnScale = -1;
      // The world position is interpolated inside the segment by progress / 1000 and offset by the
      // segment base. The first value is lateral, the second depth and the third height.
      int xL = GameEngine.ballSize[segment] * progress / 1000;
      int yL = GameEngine.ballAlpha[segment] * progress / 1000;
      int zL = GameEngine.ballStep[segment] * progress / 1000;
      int realX = xL + offset + GameEngine.ballY[segment];
      int zFixed = yL + GameEngine.ballVx[segment];
      int realZ = zL + GameEngine.ballVy[segment];
      if (zFixed == 0) {
         zFixed = 1;
      }
      // Perspective: screen x = 64 + x * focal / depth, and scale = 327680 / depth, which is 512
      // (full size) at depth 640. A depth of 0 is bumped to 1 so the divisions stay defined.
      int screenX = 64 + realX * GameEngine.focal / zFixed;
      int screenY = GameEngine.baseY - realZ * GameEngine.focal / zFixed;
      int scale = 327680 / zFixed;

      // drawNormal picks the wreck sprites for a car in action 7 or 8, or with no health, except
      // for kinds 4 and 5.
      boolean drawNormal = kind != 5 && kind != 4 && (action == 7 || action == 8 || getHealth() <= 0);
      int vehicleSprNum = 0;
      int spriteRef = 0;
      int flipped = 0;
      // sprite-frame dispatch by kind; only kind 0 keeps a shadow
      if (kind != 5) {
         if (kind == 4 || kind == 6) {
            spriteRef = -1;
            vehicleSprNum = 0;
         } else if (kind == 2) {
            if (!reversed) {
               vehicleSprNum = 0;
            } else {
               vehicleSprNum = 1;
            }
            spriteRef = -1;
         } else if (kind == 3) {
            if (wasHit || action == 1 || action == 2 || action == 0) {
               // Uses the same grid as the player: leanIndex * 5 + (2 - steerDir), plus 15 when
               // braking. Lean row 1, steerDir -1 and braking give 5 + 3 + 15 = 23.
               vehicleSprNum = leanIndex * 5 + (2 - steerDir) + (((state & 1) != 0) ? 15 : 0);
            } else if (action == 3 || action == 4) {
               // While knocked, the special frames 30 and 31 show only from 1 to 199 ms; otherwise
               // the normal grid is used.
               if (actionTime <= 0 || actionTime >= 200) {
                  vehicleSprNum = leanIndex * 5 + (2 - steerDir) + (((state & 1) != 0) ? 15 : 0);
               } else if (action == 3) {
                  vehicleSprNum = 31;
               } else {
                  vehicleSprNum = 30;
               }
            } else if (action == 7 || action == 8) {
               // A wreck shows frames 30 or 31 for the first 80 ms, then 11 or 9.
               if (actionTime < 80) {
                  if (action == 8) {
                     vehicleSprNum = 31;
                  } else {
                     vehicleSprNum = 30;
                  }
               } else {
                  if (action == 7) {
                     vehicleSprNum = 11;
                  } else {
                     vehicleSprNum = 9;
                  }
               }
            }
            spriteRef = -1;
         } else if (kind == 1) {
            // Kind 1 has a smaller set: 0 for straight and 1 for turning, with flipped mirroring
            // the left turns.
            if (wasHit || action == 1 || action == 2 || action == 0) {
               if (steerDir == 0) {
                  vehicleSprNum = 0;
               } else if (steerDir == 1) {
                  vehicleSprNum = 1;
               } else if (steerDir == -1) {
                  vehicleSprNum = 1;
                  flipped = 1;
               }
            } else if (action == 3 || action == 4) {
               if (isSpecial) {
                  vehicleSprNum = 1;
                  flipped = 1;
               } else {
                  vehicleSprNum = 1;
                  if (actionTime > 0 && actionTime < 200) {
                     vehicleSprNum = 2;
                  }
               }
               if (action == 3) {
                  flipped = flipped == 0 ? 1 : 0;
               }
            } else if (action == 7 || action == 8) {
               // isSpecial cars use three wreck stages split at 66 and 132 ms. Others show frame 2
               // for 80 ms, then 9 or 11.
               if (isSpecial) {
                  if (actionTime < 66) {
                     vehicleSprNum = 8;
                     if (action == 8) {
                        vehicleSprNum = 6;
                     }
                  } else if (actionTime < 132) {
                     vehicleSprNum = 9;
                     if (action == 8) {
                        vehicleSprNum = 5;
                     }
                  } else {
                     vehicleSprNum = 33;
                     if (action == 8) {
                        vehicleSprNum = 32;
                     }
                  }
               } else if (actionTime < 80) {
                  vehicleSprNum = 2;
                  if (action == 8) {
                     flipped = 1;
                  }
               } else {
                  vehicleSprNum = 9;
                  if (action == 7) {
                     vehicleSprNum = 11;
                  }
               }
            }
            spriteRef = -1;
         }
      } else {
         spriteRef = -1;
      }
      // shadow
      if (segment <= 5 && !drawNormal && spriteRef >= 0) {
         int widthScale, heightScale, originXScale, originYScale;
         // Below full scale, every size and origin shrinks by scale / 512 with a minimum size of 1
         // pixel. At 512 or more the native sizes are used.
         if (scale < 512) {
            widthScale = GameEngine.frameTable[0][spriteRef] * scale >> 9;
            heightScale = GameEngine.animTable[0][spriteRef] * scale >> 9;
            originXScale = GameEngine.frameOffsetX[0][spriteRef] * scale >> 9;
            originYScale = GameEngine.frameOffsetY[0][spriteRef] * scale >> 9;
            if (widthScale < 1) {
               widthScale = 1;
            }
            if (heightScale < 1) {
               heightScale = 1;
            }
         } else {
            widthScale = GameEngine.frameTable[0][spriteRef];
            heightScale = GameEngine.animTable[0][spriteRef];
            originXScale = GameEngine.frameOffsetX[0][spriteRef];
            originYScale = GameEngine.frameOffsetY[0][spriteRef];
         }
         GameEngine.drawBestFitImage(GameEngine.frameImages2[0][spriteRef], scale, screenX,
               screenY - bounce, originXScale, originYScale,
               flipped, widthScale, heightScale, GameEngine.frameTable[0][spriteRef]);
      }
      // body, lifted by its height above the road
      int realY = realZ + slipAngle;
      // shadowY is the body's screen y, raised by slipAngle above the road point.
      int shadowY = GameEngine.baseY - realY * GameEngine.focal / zFixed;
      // Wreck sprites come from set 15 after the first 80 ms, or at once for isSpecial. Frame 0
      // shows up to 160 ms and frame 1 after that.
      if (drawNormal && (actionTime >= 80 || isSpecial)) {
         int alpha = actionTime - 80 <= 80 ? 0 : 1;
         if (kind == 3) {
            sprites[1].animData = GameEngine.spriteSets[15];
            sprites[1].setAnimation(vehicleSprNum);
            sprites[1].seekFrame(alpha);
            sprites[1].drawFrame(screenX, shadowY);
         } else if (kind == 1) {
            if (isSpecial) {
               GameEngine.player.sprites[0].setAnimation(vehicleSprNum);
               GameEngine.player.sprites[0].drawFrame(screenX, shadowY);
            } else {
               sprites[0].animData = GameEngine.spriteSets[15];
               sprites[0].setAnimation(vehicleSprNum);
               sprites[0].seekFrame(alpha);
               sprites[0].drawFrame(screenX, shadowY);
            }
         }
      } else if (kind == 3) {
         sprites[0].animData = GameEngine.spriteSets[27];
         sprites[0].setAnimation(vehicleSprNum);
         sprites[0].drawFrame(screenX, shadowY);
      } else if (kind == 4 || kind == 2 || kind == 1 || kind == 6) {
         int widthScale, heightScale, originXScale, originYScale;
         if (scale < 512) {
            widthScale = widths[vehicleSprNum] * scale >> 9;
            heightScale = heights[vehicleSprNum] * scale >> 9;
            originXScale = originX[vehicleSprNum] * scale >> 9;
            originYScale = originY[vehicleSprNum] * scale >> 9;
            if (widthScale < 1) {
               widthScale = 1;
            }
            if (heightScale < 1) {
               heightScale = 1;
            }
         } else {
            // At full size, scale is forced to 512 so drawBestFitImage draws unscaled, and kind 1
            // follows the player's bounce.
            scale = 512;
            widthScale = widths[vehicleSprNum];
            heightScale = heights[vehicleSprNum];
            originXScale = originX[vehicleSprNum];
            originYScale = originY[vehicleSprNum];
            if (kind == 1 || kind == 3) {
               shadowY -= GameEngine.player.bounce;
            }
         }
         // With headlights on, an oncoming car drawn smaller than a quarter scale is replaced by
         // two light sprites at four times their scaled size. The lights sit a third of the body
         // width either side of its centre.
         if (GameEngine.headlights && reversed && scale < 128) {
            // far oncoming cars are drawn as two lights
            int lightSpacing = widthScale / 3;
            int lightLift = heightScale / 4;
            int lightW = GameEngine.frameTable[0][1] * scale >> 9;
            int lightH = GameEngine.animTable[0][1] * scale >> 9;
            int lightOX = GameEngine.frameOffsetX[0][1] * scale >> 9;
            int lightOY = GameEngine.frameOffsetY[0][1] * scale >> 9;
            widthScale = lightW << 2;
            heightScale = lightH << 2;
            int lightX = (lightOX << 2) - lightSpacing;
            int lightY = (lightOY << 2) + lightLift;
            if (widthScale < 1) {
               widthScale = 1;
            }
            if (heightScale < 1) {
               heightScale = 1;
            }
            GameEngine.drawBestFitImage(GameEngine.frameImages2[0][1], scale, screenX,
                  shadowY - bounce, lightX, lightY, flipped,
                  widthScale, heightScale, GameEngine.frameTable[0][1]);
            GameEngine.drawBestFitImage(GameEngine.frameImages2[0][1], scale, screenX,
                  shadowY - bounce, lightX + lightSpacing * 2, lightY, flipped,
                  widthScale, heightScale, GameEngine.frameTable[0][1]);
         } else {
            drawnScale = GameEngine.drawBestFitImage(frameImages[vehicleSprNum], scale, screenX, shadowY - bounce,
                  originXScale, originYScale, flipped,
                  widthScale, heightScale, widths[vehicleSprNum]);
         }
         // Nearer oncoming cars get the two lights at native size on top of the body.
         if (GameEngine.headlights && reversed && scale >= 128) {
            int lightSpacing = widthScale / 3;
            int lightLift = heightScale / 4;
            int lightW = GameEngine.frameTable[0][1];
            int lightH = GameEngine.animTable[0][1];
            int lightX = GameEngine.frameOffsetX[0][1] - lightSpacing;
            int lightY = GameEngine.frameOffsetY[0][1] + lightLift;
            GameEngine.drawBestFitImage(GameEngine.frameImages2[0][1], 512, screenX - lightX,
                  shadowY - bounce - lightY, 0, 0, flipped, lightW, lightH, lightW);
            GameEngine.drawBestFitImage(GameEngine.frameImages2[0][1], 512, screenX - (lightX + lightSpacing * 2),
                  shadowY - bounce - lightY, 0, 0, flipped, lightW, lightH, lightW);
         }
      } else if (kind == 5) {
         // Kind 5 draws the menuPool car's sprite, bobbing by sin(time) * 10 >> 12 pixels; the bob
         // is held at zero while quit confirmation is showing.
         GameEngine.flushBatch();
         AnimationPlayer body = GameEngine.menuPool.sprites[0];
         int hover = (int) (Math.abs(GameEngine.elapsedMs) / 5L % 256L);
         if (GameEngine.confirmQuit) {
            hover = 0;
         }
         hover = GameEngine.sin(hover) * 10 >> 12;
         if (GameEngine.bonusActive) {
            // The 2-pixel line to the aim is drawn every frame, except while bonusColor holds the
            // value set for the 3000 to 5000 ms phase. In that phase it shows on even frames only,
            // or always when quit confirmation is showing.
            boolean drawBonusLine = (GameEngine.frameCounter & 1) == 0;
            if (GameEngine.bonusColor != 16711680) {
               drawBonusLine = true;
            }
            if (GameEngine.confirmQuit) {
               drawBonusLine = true;
            }
            // targetX projects the aim offset at this car's depth.
            int targetX = 64 + (GameEngine.ballSize[segment] * progress / 1000 + GameEngine.targetOffset
                  + GameEngine.ballY[segment]) * GameEngine.focal / zFixed;
            if (drawBonusLine) { // 2px line from the rival down to the targeted column
               GameEngine.graphics.setColor(GameEngine.bonusColor);
               for (int i = 0; i < 2; i++) {
                  GameEngine.graphics.drawLine(screenX + i, shadowY + hover, targetX + i, GameEngine.hudY - 8);
               }
            }
            if (GameEngine.rivalSprite.animIndex >= 0 && !GameEngine.rivalSprite.finished) {
               GameEngine.rivalSprite.drawFrame(targetX, GameEngine.hudY - 8);
            }
         }
         body.finished = false;
         body.drawFrame(screenX, shadowY + hover);
      }
      // Kind 6 gets the wedge overlay only when it was drawn shrunk, at a drawn scale of 1 to 511.
      if (kind == 6 && drawnScale > 0 && drawnScale < 512) {
         drawWedge(drawnScale, screenX, shadowY, 8, 26, 10, 26, 15, 25, 19, 24);
      }
      if (kind == 3 || kind == 2 || kind == 1) {
         // Knock and wreck actions play effect animations 13 to 16 over 400 ms at the car, using
         // the player's sprite 1.
         if (action == 3 || action == 4 || action == 7 || action == 8) {
            int effect = 0;
            if (action == 3) {
               effect = 13;
            } else if (action == 4) {
               effect = 14;
            } else if (action == 7) {
               effect = 16;
            } else if (action == 8) {
               effect = 15;
            }
            if (effect != 0 && actionTime < 400 && GameEngine.player.actionTime > 0) {
               playSpriteSegment(GameEngine.player.sprites[1], effect, screenX, shadowY, actionTime, 400);
            }
         }
         if (kind != 2 && kind != 0 && mode != 4) {
            // health marker above the car, or an edge arrow when off screen
            if (GameEngine.currentLap <= GameEngine.minLevel && active && slot >= 0) {
               int mx = GameEngine.ballSize[segment] * progress / 1000;
               int my = GameEngine.ballAlpha[segment] * progress / 1000;
               int mz = GameEngine.ballStep[segment] * progress / 1000;
               int markerWorldX = mx + offset + GameEngine.ballY[segment];
               int markerDepth = my + GameEngine.ballVx[segment];
               int markerWorldZ = mz + GameEngine.ballVy[segment] + slipAngle;
               if (markerDepth == 0) {
                  markerDepth = 1;
               }
               int markerX = 64 + markerWorldX * GameEngine.focal / markerDepth;
               int markerY = GameEngine.baseY - markerWorldZ * GameEngine.focal / markerDepth;
               int markerScale = 327680 / markerDepth;
               if (getHealth() > 0) {
                  boolean drawTemp = true;
                  boolean drawMarker = kind == 1 || kind == 3;
                  int ret = gapToPlayer();
                  boolean dingEligible = ret >= 0 && ret <= 1200;
                  if (drawMarker) {
                     boolean blink = GameEngine.startTime % 100L < 50L;
                     if (kind == 1) {
                        GameEngine.graphics.setColor(16711680);
                     } else {
                        GameEngine.graphics.setColor(255);
                     }
                     // When the car is off the 128-pixel-wide screen, a blinking arrow is drawn at
                     // the matching edge instead. The arrow appears only while the car is level or
                     // behind, with ret from 0 down to -250.
                     if (ret >= -250) {
                        if (markerX >= 128 && !GameEngine.confirmQuit) {
                           drawTemp = false;
                           if (blink && ret <= 0) {
                              markerX = 116;
                              markerY = 113;
                              GameEngine.fillTriangle(116, 119, 116, 107, 128, 113);
                           }
                        } else if (markerX <= 0 && !GameEngine.confirmQuit) {
                           drawTemp = false;
                           if (blink && ret <= 0) {
                              markerX = 12;
                              markerY = 113;
                              GameEngine.fillTriangle(12, 119, 12, 107, 0, 113);
                           }
                        } else if (kind == 1) {
                           // On screen, a kind 1 car shows its rank icon (animation rank + 3),
                           // alternating two frames for ranks 2 and below. In rule 3, the icon is
                           // dropped in favour of the health bar when the car is close ahead, and
                           // otherwise replaced by the slot's own icon.
                           int rank = vehicleData[slot][6];
                           int anim = rank + 3;
                           int animFrame = rank > 2 ? 0 : GameEngine.frameCounter & 1;
                           if (GameEngine.carSettings[2] == 3) {
                              if (dingEligible) {
                                 anim = -1;
                              } else {
                                 anim = slot == 0 ? 17 : 19;
                                 animFrame = 0;
                              }
                           }
                           if (anim != -1) {
                              GameEngine.enemySlot.setAnimation(anim);
                              GameEngine.enemySlot.seekFrame(animFrame);
                              GameEngine.enemySlot.drawFrame(markerX, markerY + (markerScale * -32 >> 9));
                           }
                        }
                     }
                  }
                  // For the health bar, the frame's height is read from the raw animation bytes:
                  // the sprite index is the low 13 bits of the node's first two bytes, and the
                  // height is byte 4 of its 6-byte record. fill = health * height / max health, so
                  // 50 of 100 on a 20-pixel bar gives 10.
                  if (!GameEngine.confirmQuit && drawMarker && drawTemp && dingEligible) {
                     int barY = markerY + (markerScale * -32 >> 9);
                     int anim;
                     if (GameEngine.carSettings[2] == 3) {
                        anim = slot == 0 ? 18 : 20;
                     } else {
                        anim = 15;
                     }
                     GameEngine.enemySlot.setAnimation(anim);
                     GameEngine.enemySlot.drawFrame(markerX, barY);
                     GameEngine.enemySlot.setAnimation(16);
                     AnimationPlayer hud = GameEngine.enemySlot;
                     hud.spriteIndex = (short) ((hud.animData.nodeData[hud.firstNode << 2] & 0xFF
                           | (hud.animData.nodeData[(hud.firstNode << 2) + 1] & 0xFF) << 8) & 0x1FFF);
                     int barHeight = hud.animData.frameData[hud.spriteIndex * 6 + 4] & 0xFF;
                     int fill = getHealth() * barHeight / vehicleData[slot][5];
                     GameEngine.flushBatch();
                     if (fill > 0) {
                        // fillClippedRect spans the full 128-pixel width from the top of the fill.
                        // The bar frame is drawn again only when some fill remains.
                        GameEngine.fillClippedRect(0, barY - barHeight / 2 - fill, 128, fill);
                        GameEngine.enemySlot.drawFrame(markerX, barY);
                     }
                     GameEngine.flushBatch();
                  }
               }
            }
         }
         // Skid marks are drawn only at full size.
         if (kind != 2 && scale == 512) {
            renderSkid(screenX, shadowY);
         }
      }
   }

   // =======================================================================
   // renderPlayer — draws the player's car, its effect sprites and the
   //   wedge overlay
   // =======================================================================
   final void renderPlayer(int segment) {
      // The player is always drawn at screen x 64 plus the wobble. Only its height comes from the
      // segment projection.
      int yL = GameEngine.ballAlpha[segment] * progress / 1000;
      int zL = GameEngine.ballStep[segment] * progress / 1000;
      int depth = yL + GameEngine.ballVx[segment];
      int realZ = zL + GameEngine.ballVy[segment];
      int screenX = 64 + wobbleX;
      int screenY = GameEngine.baseY - realZ * GameEngine.focal / depth + wobbleY;
      boolean drawAction = false;
      boolean slipFadeIn = false;
      // Choosing the effect sprite: a landing (justBumped) starts animation 17 and keeps it until
      // finished. Otherwise, while cooldown is above 300 on the road, the gear-dependent effect
      // restarts when cooldown is exactly 4000 or the previous loop ended. During the last 300 ms,
      // sprite 2 plays out.
      if (justBumped) {
         sprites[1].setAnimation(17);
         justBumped = false;
         drawAction = true;
      } else if (sprites[1].animIndex == 17 && !sprites[1].finished) {
         drawAction = true;
      } else if (GameEngine.cooldown > 300 && (state & 4) == 0) {
         if (gear < 2) {
            if (GameEngine.cooldown == 4000 || action == 0 && sprites[1].animIndex > 8 && sprites[1].finished) {
               if (!isSpecial) {
                  sprites[1].setAnimation(5);
               } else {
                  sprites[1].setAnimation(7);
               }
               sprites[2].setAnimation(5);
            }
            drawAction = true;
         } else {
            if (GameEngine.cooldown == 4000 || action == 0 && sprites[1].animIndex > 8 && sprites[1].finished) {
               if (!isSpecial) {
                  sprites[1].setAnimation(6);
               } else {
                  sprites[1].setAnimation(8);
               }
               sprites[2].setAnimation(5);
            }
            drawAction = true;
         }
         if (GameEngine.frozen) {
            drawAction = false;
         }
      } else if (GameEngine.cooldown > 0 && (state & 4) == 0) {
         if (sprites[2].animIndex != 5) {
            sprites[2].setAnimation(5);
         }
         if (!sprites[2].finished) {
            slipFadeIn = true;
         }
      }
      // In the air, sprite 1 shows a steering frame (2 - steerDir), or 20 for isSpecial.
      if ((state & 2) != 0) {
         if (isSpecial) {
            sprites[1].setAnimation(20);
         } else {
            sprites[1].setAnimation(2 - steerDir);
         }
         sprites[1].drawFrame(screenX, screenY);
      }
      // The pickup effect on sprite 3 drifts along the marker vector by markerFade / 40.
      if (sprites[3].animData != null && !sprites[3].finished) {
         int i = screenX + GameEngine.markerDX * GameEngine.markerFade / 40;
         int i2 = screenY - GameEngine.markerDY * GameEngine.markerFade / 40;
         sprites[3].drawFrame(i, i2);
      }
      int realY = realZ + slipAngle;
      int bodyX = 64 + wobbleX;
      int bodyY;
      // hudY records the body's y, and render uses it as the end point of the bonus line.
      GameEngine.hudY = bodyY = GameEngine.baseY - realY * GameEngine.focal / depth + wobbleY;
      // sel picks one of 5 steering frames per lean row, plus 15 when braking. With simpleSprites,
      // 1 - steerDir is floored at 0, so steerDir -2..2 maps to 3, 2, 1, 0, 0.
      int sel = leanIndex * 5 + (2 - steerDir) + ((state & 1) != 0 ? 15 : 0);
      if (GameEngine.simpleSprites) {
         int simple;
         if ((simple = 2 - steerDir - 1) < 0) {
            simple = 0;
         }
         sel = simple + ((state & 1) != 0 ? 15 : 0);
      } else if (isSpecial && (state & 2) != 0) {
         sel = 30;
      } else if (isSpecial && gear >= 1 && steerDir == 0) {
         sel = 30;
      }
      // Action 0, or wasHit, draws the normal body. Every other action picks its own frame and
      // effect.
      if (action != 0 && !wasHit) {
         if (action == 1) {
            sprites[0].setAnimation(sel);
            sprites[0].drawFrame(bodyX, bodyY - bounce);
         } else if (action == 3 || action == 4) {
            int ang;
            if (isSpecial) {
               ang = 8;
               if (action == 3) {
                  ang = 6;
               }
            } else if (actionTime >= 0 && actionTime < 200) {
               ang = 30;
               if (action == 3) {
                  ang = 31;
               }
            } else {
               ang = leanIndex * 5 + 3;
               if (action == 4) {
                  ang = leanIndex * 5 + 1;
               }
            }
            sprites[0].setAnimation(ang);
            sprites[0].drawFrame(bodyX, bodyY - bounce);
            if (GameEngine.cooldown <= 0) {
               int effect = 13;
               if (action == 4) {
                  effect = 14;
               }
               if (actionTime < 400) {
                  playSpriteSegment(GameEngine.player.sprites[1], effect, bodyX, bodyY, actionTime, 400);
               }
            }
            renderSkid(bodyX, bodyY - bounce);
         } else if (action == 5 || action == 6) {
            int ang;
            if (isSpecial) {
               ang = 8;
               if (action == 5) {
                  ang = 6;
               }
            } else if (actionTime < 175) {
               if (action == 5) {
                  ang = 31;
               } else {
                  ang = 30;
               }
            } else {
               if (action == 5) {
                  steerDir = -1;
               } else {
                  steerDir = 1;
               }
               ang = leanIndex * 5 + (2 - steerDir) + ((state & 1) != 0 ? 15 : 0);
            }
            sprites[0].setAnimation(ang);
            sprites[0].drawFrame(bodyX, bodyY);
            if (actionTime < 175) {
               int effect;
               int dir;
               if (action == 5) {
                  effect = 13;
                  dir = -1;
               } else {
                  effect = 14;
                  dir = 1;
               }
               if (GameEngine.cooldown <= 0) {
                  // The effect offsets come from stats[7] and stats[8], mirrored by the hit side.
                  playSpriteSegment(GameEngine.player.sprites[1], effect, bodyX + stats[7] * dir,
                        bodyY + stats[8] * dir, actionTime, 175);
               }
            }
            renderSkid(bodyX, bodyY - bounce);
         } else if (action == 2) {
            sprites[0].setAnimation(leanIndex * 5 + (2 - steerDir) + ((state & 1) != 0 ? 15 : 0));
            sprites[0].drawFrame(bodyX, bodyY - bounce);
            if (actionTime < 560) {
               int dir;
               int effect;
               if (hitDir == 1) {
                  dir = -1;
                  effect = 13;
               } else {
                  dir = 1;
                  effect = 14;
               }
               if (GameEngine.cooldown <= 0) {
                  playSpriteSegment(GameEngine.player.sprites[1], effect, bodyX + stats[7] * dir,
                        bodyY + stats[8] * dir, actionTime, 560);
               }
            }
            renderSkid(bodyX, bodyY - bounce);
         } else if (action == 9) {
            boolean drawBody = true;
            int effect = 15;
            if (offset < 0) {
               effect = 16;
            }
            int ang;
            if (isSpecial) {
               if (actionTime < 146) {
                  ang = 8;
                  if (offset > 0) {
                     ang = 6;
                  }
               } else if (actionTime < 292) {
                  ang = 9;
                  if (offset > 0) {
                     ang = 5;
                  }
               } else {
                  ang = 33;
                  if (offset > 0) {
                     ang = 32;
                  }
               }
            } else if (actionTime < 176) {
               ang = 30;
               if (offset < 0) {
                  ang = 31;
               }
            } else {
               ang = 11;
               if (offset < 0) {
                  ang = 9;
               }
               sprites[1].setAnimation(ang);
               sprites[1].seekFrame(1);
               sprites[1].drawFrame(bodyX, bodyY);
               drawBody = false;
            }
            if (drawBody) {
               sprites[0].setAnimation(ang);
               sprites[0].drawFrame(bodyX, bodyY);
            }
            int elapsed;
            if (actionTime >= 176 && (elapsed = actionTime - 176) < 586) {
               int dy = -40;
               if (isSpecial) {
                  dy = 0;
               }
               playSpriteSegment(GameEngine.player.sprites[1], effect, bodyX, bodyY + dy, elapsed, 586);
            }
            renderSkid(bodyX, bodyY - bounce);
         }
      } else {
         sprites[0].setAnimation(sel);
         sprites[0].drawFrame(bodyX, bodyY - bounce);
         renderSkid(bodyX, bodyY - bounce);
      }

      // Hard steering plays sprite 4's left or right animation, restarting it only when the
      // direction changes or the previous frame was not a hard turn.
      if (Math.abs(steerDir) == 2 && !isSpecial) {
         if (steerDir == 2 && (sprites[4].animIndex != 1 || Math.abs(prevSteerDir) != 2)) {
            sprites[4].setAnimation(1);
         } else if (steerDir == -2 && (sprites[4].animIndex != 0 || Math.abs(prevSteerDir) != 2)) {
            sprites[4].setAnimation(0);
         }
         sprites[4].drawFrame(bodyX, bodyY);
      }
      // Hard steering also hides the effect sprite while cooldown is above 300.
      if (Math.abs(steerDir) == 2 && GameEngine.cooldown > 300 && !isSpecial) {
         drawAction = false;
      }
      if (drawAction && action != 9 && (state & 2) == 0 || slipFadeIn) {
         int dx = 0;
         int dy = 0;
         if (GameEngine.cooldown > 300) {
            // The effect sprite shifts sideways by 5 pixels per steerDir step, or up by 3 per step
            // for isSpecial.
            if (!isSpecial) {
               dx = -steerDir * 5;
            } else {
               dy = -Math.abs(steerDir) * 3;
            }
         }
         if (slipFadeIn) {
            sprites[2].drawFrame(bodyX, bodyY);
         }
         if (drawAction) {
            sprites[1].drawFrame(bodyX + dx, bodyY + dy);
         }
      }
      // In rule 3, the wedge overlay sits 23 pixels below the body, shifted 3 pixels with hard
      // steering.
      if (action != 9 && GameEngine.carSettings[2] == 3) {
         int dx = 0;
         if (steerDir == 2) {
            dx = 3;
         } else if (steerDir == -2) {
            dx = -3;
         }
         drawWedge(512, bodyX, bodyY, dx - 8, 23, dx - 4, 23, dx + 4, 23, dx + 8, 23);
      }
   }

   /**
    * Draws skid marks while the car is off the road and moving: frames 2 or 3 by side when just
    * over the edge (crashSeverity 2), and frame 4 when further out. crashSeverity is shared, so it
    * reflects the last isOffRoad call. skidTime advances by timeStep until the 320 ms animation
    * ends, then resets so it loops.
    */
   private void renderSkid(int x, int y) {
      if ((state & 4) != 0 && speed > 0) {
         int frame;
         if (crashSeverity == 2) {
            if (offset < 0) {
               frame = 2;
            } else {
               frame = 3;
            }
         } else {
            frame = 4;
         }
         if (!playSpriteSegment(GameEngine.player.sprites[2], frame, x, y, skidTime, 320)) {
            skidTime += GameEngine.timeStep;
            return;
         }
      }
      skidTime = 0;
   }

   /**
    * Places the car at a tile and progress, then moves it w units along the track (negative means
    * backwards) through advanceTrack, which also wraps and updates height. lastMove is the
    * progress difference from prevProgress.
    */
   final void setPosition(int sx, int z, int w) {
      this.trackPos = sx;
      this.progress = z;
      advanceTrack(w);
      lastMove = progress - prevProgress;
   }

   /**
    * Signed distance from the player to this car, positive when this car is ahead, taking the
    * shorter way round the track. With the player at tile 10, progress 200 and this car at tile
    * 11, progress 100, it returns -(-1000 + 100) = 900.
    */
   final int gapToPlayer() {
      Vehicle p;
      int delta;
      if (Math.abs(delta = ((p = GameEngine.player).trackPos - trackPos) * 1000) > GameEngine.finalStage * 1000 / 2) {
         if (delta > 0) {
            delta -= GameEngine.finalStage * 1000;
         } else {
            delta += GameEngine.finalStage * 1000;
         }
      }
      return -(delta + (p.progress - progress));
   }

   /**
    * Same as gapToPlayer, but measured from the player's previous-frame position (prevTrackPos,
    * prevProgress) to this car's current one.
    */
   private int trackGapToPlayer() {
      Vehicle p;
      int delta;
      if (Math.abs(delta = ((p = GameEngine.player).prevTrackPos - trackPos) * 1000) > GameEngine.finalStage * 1000 / 2) {
         if (delta > 0) {
            delta -= GameEngine.finalStage * 1000;
         } else {
            delta += GameEngine.finalStage * 1000;
         }
      }
      return -(delta + (p.prevProgress - progress));
   }

   /**
    * The player and kind 2 always report 100. Other cars report their vehicleData column 4, or 100
    * when they have no slot.
    */
   final int getHealth() {
      if (this == GameEngine.player) {
         return 100;
      } else if (kind == 2) {
         return 100;
      } else {
         return slot >= 0 ? vehicleData[slot][4] : 100;
      }
   }

   /**
    * Only kinds 1 and 3 lose health, floored at 0. Other kinds ignore damage, so collision code
    * that checks getHealth afterwards still sees 100 for them.
    */
   private void takeDamage(int dmg) {
      if (kind == 1 || kind == 3) {
         vehicleData[slot][4] -= dmg;
         if (vehicleData[slot][4] < 0) {
            vehicleData[slot][4] = 0;
         }
      }
   }

   /**
    * Refills column 4 from the maximum in column 5, so slot must already be set.
    */
   final void resetHealth() {
      vehicleData[slot][4] = vehicleData[slot][5];
   }

   /**
    * Returns the per-second lateral rate that would close the gap to target within one frame,
    * capped at lerpRate per second. With offset 0, target 30, rate 400 and 50 ms, the cap is 20
    * units, giving 20 * 1000 / 50 = 400; target 10 gives 200. A zero deltaTime or an exact match
    * returns 0.
    */
   private int steerToward(int target, int lerpRate, int deltaTime) {
      if (deltaTime == 0) {
         return 0;
      }
      int max = (lerpRate * deltaTime) / 1000;

      if (offset == target) {
         return 0;
      }
      int out;
      if (offset < target) {
         if ((target - offset) > max) {
            out = max;
         } else {
            out = target - offset;
         }
      } else if ((offset - target) > max) {
         out = (-max);
      } else {
         out = (-(offset - target));
      }
      return ((out * 1000) / deltaTime);
   }

   /**
    * Sets up the rivals for the rule set in carSettings[2]. Rules 0, 2 and 3 use one rival in the
    * last racing slot, 4 tiles ahead at the centre with full health. Rule 1 uses none and a single
    * slot, and any other value changes nothing.
    */
   static void setupRace() {
      int rules;
      if ((rules = GameEngine.carSettings[2]) != 0 && rules != 2 && rules != 3) {
         if (rules == 1) {
            GameEngine.carSlots = 1;
            for (int i = 0; i < 2; i++) {
               GameEngine.buttonGroup[i].active = false;
            }
         }
      } else {
         GameEngine.buttonGroup[1].active = false;
         Vehicle rival = GameEngine.buttonGroup[0];
         rival.slot = GameEngine.carSlots - 1;
         rival.active = true;
         rival.setPosition(GameEngine.player.trackPos, GameEngine.player.progress, 4000);
         rival.offset = 0;
         rival.mode = 0;
         rival.speed = 0;
         rival.resetHealth();
         // Rule 2 triples every slot's timer limit, halves the pause limit and doubles both
         // rivals' impact. Rule 3 gives slot 0 ten times the timer, half the pause and 350 health,
         // gives the other slots a third of the timer, and also doubles impact.
         if (rules == 2) {
            for (int j = 0; j < GameEngine.carSlots; j++) {
               vehicleData[j][2] *= 3;
               vehicleData[j][1] *= 50;
               vehicleData[j][1] /= 100;
            }
            for (int m = 0; m < 2; m++) {
               GameEngine.buttonGroup[m].stats[4] *= 200;
               GameEngine.buttonGroup[m].stats[4] /= 100;
            }
         } else if (rules == 3) {
            for (int q = 0; q < GameEngine.carSlots; q++) {
               if (q != 0) {
                  vehicleData[q][2] /= 3;
               } else {
                  vehicleData[0][2] *= 10;
                  vehicleData[0][1] *= 50;
                  vehicleData[0][1] /= 100;
                  vehicleData[0][5] = 350;
                  vehicleData[0][4] = vehicleData[q][5];
               }
            }
            for (int r = 0; r < 2; r++) {
               GameEngine.buttonGroup[r].stats[4] *= 200;
               GameEngine.buttonGroup[r].stats[4] /= 100;
            }
         }
      }
   }

   private void spawnOnTrack(boolean bln) {
      // Brings a rival back under rules 0, 2 and 3. With bln set, the slot is the one before the
      // first with a negative rank; otherwise it is the one before racePosition. Nothing happens
      // if that slot is below 0 or already driven.
      if (GameEngine.carSettings[2] == 0 || GameEngine.carSettings[2] == 2
            || GameEngine.carSettings[2] == 3) {
         int cs;
         if (bln) {
            int i2;
            // With bln set, the slot before the first non-negative rank is respawned. Otherwise
            // the one before the player's place (racePosition) is.
            for (i2 = 0; i2 < GameEngine.carSlots && vehicleData[i2][6] >= 0; i2++) {
            }
            cs = i2 - 1;
         } else {
            cs = GameEngine.racePosition - 1;
         }
         if (cs < 0) {
            return;
         }
         for (int j = 0; j < 2; j++) {
            if (GameEngine.buttonGroup[j].slot == cs) {
               return;
            }
         }
         // Uses the first inactive rival. When both are active, the one farther from the player is
         // reused and its old slot is marked -2.
         int k;
         for (k = 0; k < 2 && GameEngine.buttonGroup[k].active; k++) {
         }
         if (k == 2) {
            int diffA = GameEngine.buttonGroup[0].gapToPlayer();
            int diffB = GameEngine.buttonGroup[1].gapToPlayer();
            if (Math.abs(diffB) < Math.abs(diffA)) {
               k = 0;
            } else {
               k = 1;
            }
            vehicleData[GameEngine.buttonGroup[k].slot][6] = -2;
         }
         Vehicle rival = GameEngine.buttonGroup[k];
         rival.reset(0, 0);
         rival.slot = cs;
         // The rival is placed 8 tiles ahead of the player, in the free lane nearest lane 0 as
         // scanned from this car's position, at gear-2 speed times the slot's factor out of 256.
         rival.setPosition(GameEngine.player.trackPos, GameEngine.player.progress, 8000);
         rival.mode = 0;
         scanLanes(false);
         int freeLane = findFreeLane(0);
         if (freeLane >= 0) {
            rival.offset = lanePositions[freeLane];
         }
         rival.active = true;
         rival.speed = GameEngine.player.speedTable[3] * vehicleData[rival.slot][0] >> 8;
         rival.resetHealth();
      }
   }

   /**
    * Starts the timer only when it is stopped (-1), so calling this again does not restart a
    * running timer.
    */
   private void startTimer() {
      if (this.aggroTimer == -1) {
         this.aggroTimer = 0;
      }
   }

   private void advanceTimer(int deltaTime) {
      this.aggroTimer += deltaTime;
   }

   /**
    * True once aggroTimer reaches the slot's limit in vehicleData column 2.
    */
   private boolean isTimerExpired() {
      if (this.aggroTimer >= vehicleData[this.slot][2]) {
         return true;
      }
      return false;
   }

   /**
    * Returns the first lane whose width fully contains the car, or defaultValue when the car
    * straddles a lane line. With lane width 600, a lane centred at 300 spans 0..600, and a
    * 200-wide car at 350 (250..450) fits.
    */
   private int findLaneAt(int defaultValue) {
      int vLane = this.offset - this.stats[5] / 2;
      int vRight = this.offset + this.stats[5] / 2;
      for (int lane = 0; lane < laneCount; lane++) {
         int left = lanePositions[lane] - GameEngine.laneWidth / 2;
         int right = lanePositions[lane] + GameEngine.laneWidth / 2;
         if (vLane >= left && vRight <= right) {
            return lane;
         }
      }
      return defaultValue;
   }

   // marks lanes taken by nearby vehicles (and optionally the player's side)
   private void scanLanes(boolean avoidPlayer) {
      byte nTracks = GameEngine.numLanes;
      int laneWidth = GameEngine.laneWidth;
      int halfLane = GameEngine.laneWidth >> 1;
      int origin = GameEngine.layerOffset;
      boolean narrowAhead = false;
      // A narrow tile anywhere within the next 8 tiles (wrapping) blocks the outer lanes 0 and 3
      // further down.
      for (int i = this.trackPos; i < this.trackPos + 8; i++) {
         int trackIdx = i % GameEngine.finalStage;
         if ((GameEngine.tileFlags[trackIdx] & 0x10) != 0) {
            narrowAhead = true;
         }
      }
      laneCount = nTracks;
      // Lane centres start at layerOffset and step by laneWidth.
      lanePositions[0] = origin;
      for (int i = 1; i < laneCount; i++) {
         lanePositions[i] = lanePositions[i - 1] + laneWidth;
      }
      targetLane = findLaneAt(targetLane);
      playerLane = GameEngine.player.findLaneAt(playerLane);
      Vehicle[] all = GameEngine.trafficCars;
      int count = 0;
      // Traffic up to 20 tiles ahead of this car counts. A lane is blocked when its middle half
      // (centre plus or minus laneWidth / 4) touches such a car.
      for (int i = 0; i < all.length; i++) {
         int dist;
         if ((dist = distanceBetween(all[i], this)) >= 0 && dist < 20000) {
            nearby[count++] = all[i];
         }
      }
      for (int i = 0; i < laneCount; i++) {
         laneBlocked[i] = false;
         for (int j = 0; j < count; j++) {
            int center = lanePositions[i];
            int halfGap = halfLane / 2;
            int otherOffset = nearby[j].offset;
            int otherHalf = nearby[j].stats[5] / 2;
            boolean hit = true;
            if (center + halfGap < otherOffset - otherHalf) {
               hit = false;
            }
            if (center - halfGap >= otherOffset + otherHalf) {
               hit = false;
            }
            if (hit) {
               laneBlocked[i] = true;
               break;
            }
         }
      }
      if (narrowAhead) {
         laneBlocked[0] = true;
         laneBlocked[3] = true;
      }
      // With avoidPlayer, a car level with the player blocks every lane on the player's far side
      // except the player's own. That means centres at or below the player's right edge when this
      // car is on the higher-offset side, and at or above it otherwise. A car that is not level
      // blocks only the player's lane.
      if (avoidPlayer) {
         int selfOffset = this.offset;
         int playerOffset = GameEngine.player.offset;
         short s = GameEngine.player.stats[5];
         if (this.trackGapToPlayer() == 0) {
            if (selfOffset > playerOffset) {
               for (int i = 0; i < laneCount; i++) {
                  if (lanePositions[i] <= playerOffset + s / 2 && i != playerLane) {
                     laneBlocked[i] = true;
                  }
               }
            } else {
               for (int i = 0; i < laneCount; i++) {
                  if (lanePositions[i] >= playerOffset + s / 2 && i != playerLane) {
                     laneBlocked[i] = true;
                  }
               }
            }
         } else {
            laneBlocked[playerLane] = true;
         }
      }
      // laneFree is just the inverse, and it is what findFreeLane reads.
      for (int i = 0; i < laneCount; i++) {
         laneFree[i] = !laneBlocked[i];
      }
   }

   /**
    * Returns the free lane nearest fromLane, with ties going to the higher index, or -1 when every
    * lane is blocked. From lane 1 with lanes 0 and 2 free it returns 2.
    */
   private static int findFreeLane(int fromLane) {
      int freeNum = -1;
      for (int b = 0; b < laneCount; b++) {
         if ((laneFree[b])) {
            if (freeNum == -1) {
               freeNum = b;
            } else {
               int freeDist = Math.abs(fromLane - b);
               int freeDist2 = Math.abs(fromLane - freeNum);
               if (freeDist < freeDist2) {
                  freeNum = b;
               } else if (freeDist == freeDist2) {
                  freeNum = b;
               }
            }
         }
      }
      return freeNum;
   }

   // moves the gap to the player toward goal, keeping clear when side by side
   private int approachGap(int deltaTime, int trackGap, int goal) {
      int offB = GameEngine.player.offset;
      short statA = this.stats[5];
      short statB = GameEngine.player.stats[5];
      // The gap moves by (goal - gap) * deltaTime / 125 per frame, which is 40% of the remainder
      // at 50 ms; gap 0 toward -250 gives -100. It snaps to the goal when the step is 0 or would
      // overshoot.
      int step = ((goal - trackGap) * deltaTime << 11) / 256000;
      int result = Math.abs(goal - trackGap) >= Math.abs(step) && step != 0 ? trackGap + step : goal;
      // When the cars overlap sideways, a nonzero gap under 100 in either direction is pushed out
      // to plus or minus 100. A gap of exactly 0 is left alone.
      if (overlaps(this.offset - statA / 2, this.offset + statA / 2,
            offB - statB / 2, offB + statB / 2)) {
         if (result > 0 && result < 100) {
            result = 100;
         } else if (result < 0 && result > -100) {
            result = -100;
         }
      }
      return result;
   }

   // =======================================================================
   // updateAi — rival behaviour by mode: 0 cruise, 1 race the player,
   //   3 wait ahead, 4 drop back and rejoin
   // =======================================================================
   final void updateAi(int deltaTime) {
      if (!active) {
         return;
      }
      // A wrecked car stays pinned to the player's position.
      if (getHealth() <= 0 && active) {
         setPosition(GameEngine.player.trackPos, GameEngine.player.progress, 0);
         return;
      }
      // Once the race is past, the car matches the player's speed and shows a fixed steering
      // frame.
      if (GameEngine.currentLap > GameEngine.minLevel) {
         speed = targetSpeed = GameEngine.player.speed;
         integrate(deltaTime, 0, false);
         steerDir = -1;
         return;
      }
      int maxSpeed = GameEngine.player.speedTable[1];
      int maxDrift = GameEngine.player.speedTable[3];
      int playerSpeed = GameEngine.player.speed;
      int playerPosition = GameEngine.player.offset;
      // localMaxSpeed is gear-0 speed scaled by the slot's factor out of 256. A factor of 230 at
      // 17920 gives 16100.
      int localMaxSpeed = maxSpeed * vehicleData[slot][0] >> 8;
      // The scan blocks the player's side only in modes 1 and 4.
      scanLanes(mode == 1 || mode == 4);
      int currentPosition = gapToPlayer();
      int max = playerLane;
      byte correctAsphalt = GameEngine.spawnData[trackPos];
      // These are shared statistics: the average player speed over windows of up to 3 seconds,
      // which mode 3 uses to decide when to rejoin.
      if (GameEngine.statTime > 3000) {
         GameEngine.statTime = 0;
         GameEngine.statCount = 0;
         GameEngine.statSum = 0;
      }
      GameEngine.statTime += deltaTime;
      GameEngine.statCount++;
      GameEngine.statSum += GameEngine.player.speed;
      int avergaveRate = -1;
      if (GameEngine.statCount != 0) {
         avergaveRate = GameEngine.statSum / GameEngine.statCount;
      }
      switch (mode) {
      case 0: {
         // Mode 0 (cruise): traffic may spawn only while this car is at least 2 tiles ahead and
         // the effectPool car is inactive.
         if (!GameEngine.effectPool.active) {
            if (currentPosition < 2000) {
               GameEngine.canSpawn = false;
            } else {
               GameEngine.canSpawn = true;
            }
         }
         targetSpeed = localMaxSpeed;
         // Every vehicleData column 3 milliseconds, while it is ahead, the player is grounded and
         // no action is running, the car heads for the free lane nearest the player's. Otherwise
         // it keeps to the free lane nearest its own. The timer restarts once the car reaches that
         // lane.
         boolean correctTimeToChangeLane = cruiseTimer >= vehicleData[slot][3] && trackGapToPlayer() > 0
               && (GameEngine.player.state & 2) == 0 && action == 0;
         int lane;
         if (correctTimeToChangeLane) {
            lane = findFreeLane(max);
         } else {
            lane = findFreeLane(targetLane);
         }
         int velTrackingLane;
         if (lane == -1) {
            velTrackingLane = offset;
         } else {
            velTrackingLane = lanePositions[lane];
         }
         integrate(deltaTime, steerToward(velTrackingLane, stats[2], deltaTime), false);
         if (offset == velTrackingLane && correctTimeToChangeLane) {
            cruiseTimer = 0;
         } else {
            cruiseTimer += deltaTime;
         }
         // When caught (the player is level or ahead), the car starts racing in mode 1 with its
         // timer started. At 17 tiles ahead it waits in mode 3 with fresh statistics.
         if (gapToPlayer() <= 0 && mode != 1) {
            startTimer();
            pauseTimer = 0;
            mode = 1;
         }
         if (gapToPlayer() >= 17000) {
            GameEngine.statTime = 0;
            GameEngine.statCount = 0;
            GameEngine.statSum = 0;
            mode = 3;
         }
         return;
      }
      case 1: {
         // Mode 1 (race): pauseTimer fills up to the slot's column 1 limit and gates ramming
         // further down.
         if (!GameEngine.effectPool.active) {
            GameEngine.canSpawn = false;
         }
         int gap = trackGapToPlayer();
         short s4 = stats[5];
         short s5 = GameEngine.player.stats[5];
         advanceTimer(deltaTime);
         pauseTimer += deltaTime;
         if (pauseTimer >= vehicleData[slot][1]) {
            pauseTimer = vehicleData[slot][1];
         }
         // If the player is respawning, the car goes back to cruising.
         if (GameEngine.player.action == 9) {
            mode = 0;
            int lane;
            int goal;
            if ((lane = findFreeLane(targetLane)) >= 0) {
               goal = lanePositions[lane];
            } else {
               goal = offset;
            }
            integrate(deltaTime, steerToward(goal, stats[2], deltaTime), false);
            return;
         }
         // When the player is no faster than this car, it dodges while overlapping sideways and
         // holds its gap; otherwise it drops to cruising at gear-0 speed.
         if (playerSpeed <= localMaxSpeed) {
            if (overlaps(offset - s4 / 2, offset + s4 / 2, playerPosition - s5 / 2, playerPosition + s5 / 2)) {
               int lane;
               int goal;
               if ((lane = findFreeLane(targetLane)) >= 0) {
                  goal = lanePositions[lane];
               } else {
                  goal = offset;
               }
               integrate(deltaTime, steerToward(goal, stats[2], deltaTime), false);
               setPosition(GameEngine.player.trackPos, GameEngine.player.progress, gap);
               return;
            }
            mode = 0;
            speed = maxSpeed;
            targetSpeed = maxSpeed;
            integrate(deltaTime, 0, false);
            return;
         }
         // Outside rules 1 and 2, and except for slot 0 under rule 3, a car that is off the road
         // or out of time drifts back at 200 units per second. At 250 behind, a replacement is
         // spawned and this car waits in mode 4.
         if (GameEngine.carSettings[2] != 1 && GameEngine.carSettings[2] != 2
               && (GameEngine.carSettings[2] != 3 || slot != 0)
               && ((state & 4) != 0 || isTimerExpired())) {
            integrate(deltaTime, 0, false);
            int newGap = gap - deltaTime * 200 / 1000;
            setPosition(GameEngine.player.trackPos, GameEngine.player.progress, newGap);
            if (newGap <= -250) {
               spawnOnTrack(false);
               mode = 4;
               returnTimer = 0;
               return;
            }
            break;
         }
         // When the player is above gear-0 speed and pulling away, the gap goal is set as in
         // driveAi, from -20 to -250. Normally the car hands over at -250 once the player is at
         // gear-2 speed, but in rule 1 and for rule-3 slot 0 it is held at -250 instead.
         if (playerSpeed > maxSpeed) {
            int lane;
            int goal;
            if ((lane = findFreeLane(targetLane)) >= 0) {
               goal = lanePositions[lane];
            } else {
               goal = offset;
            }
            integrate(deltaTime, steerToward(goal, stats[2], deltaTime), false);
            int newGap = approachGap(deltaTime, gap,
                  -20 + ((playerSpeed - maxSpeed << 10) / (maxDrift - maxSpeed) * -230 >> 10));
            if (GameEngine.carSettings[2] != 1 && (slot != 0 || GameEngine.carSettings[2] != 3)) {
               setPosition(GameEngine.player.trackPos, GameEngine.player.progress, newGap);
               if (newGap <= -250 && playerSpeed == maxDrift) {
                  spawnOnTrack(false);
                  mode = 4;
                  returnTimer = 0;
                  return;
               }
               break;
            }
            if (newGap <= -250) {
               newGap = -250;
            }
            setPosition(GameEngine.player.trackPos, GameEngine.player.progress, newGap);
            return;
         }
         // Fighting at close range: after a knock, holdTimer keeps the current offset for 200 ms.
         // On a curve tile (nonzero spawnData), the car heads for the free lane nearest the
         // outermost lane on its own side of the player. A blocked own lane sends it to the
         // nearest free one.
         int velTrackingLane;
         if (holdTimer > 0) {
            holdTimer -= deltaTime;
            if (holdTimer < 0) {
               holdTimer = 0;
            }
            velTrackingLane = offset;
         } else if (correctAsphalt != 0) {
            int fromLane;
            if (offset < playerPosition) {
               fromLane = 0;
            } else {
               fromLane = laneCount - 1;
            }
            int lane;
            if ((lane = findFreeLane(fromLane)) >= 0) {
               velTrackingLane = lanePositions[lane];
            } else {
               velTrackingLane = playerPosition;
            }
         } else if (!laneFree[targetLane] && playerLane != targetLane) {
            int lane;
            if ((lane = findFreeLane(targetLane)) == -1) {
               velTrackingLane = playerPosition;
            } else {
               velTrackingLane = lanePositions[lane];
            }
         } else if (getHealth() >= 5 && pauseTimer >= vehicleData[slot][1] && gap == 0) {
            velTrackingLane = playerPosition;
         } else {
            int dist = Math.abs(offset - playerPosition);
            velTrackingLane = offset;
            if (dist > 400 || dist < 300) {
               if (offset > playerPosition) {
                  velTrackingLane = playerPosition + 300;
               } else {
                  velTrackingLane = playerPosition - 300;
               }
            }
            int roadHalf = GameEngine.roadHalf;
            if ((GameEngine.tileFlags[trackPos] & 0x10) != 0) {
               roadHalf >>= 1;
            }
            int upper = roadHalf - stats[5];
            int lower = -upper;
            if (velTrackingLane < lower) {
               velTrackingLane = lower;
            }
            if (velTrackingLane > upper) {
               velTrackingLane = upper;
            }
         }
         integrate(deltaTime, steerToward(velTrackingLane, stats[2], deltaTime), false);
         int newGap = approachGap(deltaTime, gap, 0);
         setPosition(GameEngine.player.trackPos, GameEngine.player.progress, newGap);
         // On curves, steerDir is forced against the sign of spawnData, which integrate also reads
         // as the curve push.
         if (correctAsphalt > 0) {
            steerDir = -1;
         }
         if (correctAsphalt < 0) {
            steerDir = 1;
            return;
         }
         break;
      }
      case 3: {
         // Mode 3 (wait ahead): under rule 1, the car only waits until it is within 8 tiles ahead
         // of the player's tile.
         if (GameEngine.carSettings[2] == 1) {
            if (trackPos - GameEngine.player.trackPos <= 8) {
               mode = 0;
               return;
            }
            break;
         }
         if (!GameEngine.effectPool.active) {
            GameEngine.canSpawn = true;
         }
         // Otherwise the car is parked 17 tiles ahead. It comes back 8 tiles ahead in mode 0 once
         // the average player speed reaches its localMaxSpeed and no other rival is racing.
         trackPos = (GameEngine.player.trackPos + 17) % GameEngine.finalStage;
         progress = 0;
         boolean rivalBusy = false;
         for (int i = 0; i < 2; i++) {
            if (GameEngine.buttonGroup[i].active && GameEngine.buttonGroup[i].mode != 3 && GameEngine.buttonGroup[i].mode != 4) {
               rivalBusy = true;
            }
         }
         if (avergaveRate >= localMaxSpeed && !rivalBusy) {
            trackPos = (GameEngine.player.trackPos + 8) % GameEngine.finalStage;
            progress = 0;
            mode = 0;
            return;
         }
         break;
      }
      case 4: {
         // Mode 4 (dropped back): the car is parked 500 behind in a free lane. returnTimer grows
         // while the player is above 10666 and falls three times as fast otherwise, so two fast
         // seconds need about 667 slow ms. The car rejoins 250 behind in mode 1 when the timer is
         // at or below 0, a lane is free, and no other car is racing or chasing.
         aggroTimer = 0;
         setPosition(GameEngine.player.trackPos, GameEngine.player.progress, -500);
         int lane;
         if ((lane = findFreeLane(targetLane)) >= 0) {
            offset = lanePositions[lane];
         } else {
            offset = 0;
         }
         if (GameEngine.player.speed > 10666) {
            returnTimer += deltaTime;
         } else {
            returnTimer -= deltaTime * 3;
         }
         boolean rivalBusy = false;
         for (int i = 0; i < 2; i++) {
            if (GameEngine.buttonGroup[i].active && GameEngine.buttonGroup[i].mode != 3 && GameEngine.buttonGroup[i].mode != 4) {
               rivalBusy = true;
            }
         }
         if (GameEngine.effectPool.active) {
            rivalBusy = true;
         }
         if (!rivalBusy && lane >= 0 && returnTimer <= 0) {
            setPosition(GameEngine.player.trackPos, GameEngine.player.progress, -250);
            mode = 1;
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * Activates dustEffect 20 tiles ahead unless it is already active. The lane comes from the
    * lanes flagged in laneDirectionMask when randomInt(0, 3) returns 0 and such lanes exist, and
    * from the other lanes otherwise.
    */
   static final void spawnRandomCar() {
      if (GameEngine.dustEffect.active) {
         return;
      }
      GameEngine.dustEffect.active = true;
      GameEngine.dustEffect.setPosition(GameEngine.player.trackPos, GameEngine.player.progress, 20000);
      int laneTotal;
      int dirMask;
      if (GameEngine.randomInt(0, 3) == 0 && GameEngine.totalLanes != GameEngine.leftLanes) {
         laneTotal = GameEngine.totalLanes - GameEngine.leftLanes;
         dirMask = GameEngine.laneDirectionMask;
      } else {
         laneTotal = GameEngine.leftLanes;
         dirMask = ~GameEngine.laneDirectionMask;
      }
      // Lanes are counted in laneMask bit order, and the pick-th matching bit (counting from 1)
      // gives the lane. Bit i maps to position numLanes - 1 - i, so bit 0 is the highest offset.
      int pick = GameEngine.randomInt(0, laneTotal);
      pick++;
      for (int i = 0; i < GameEngine.numLanes; i++) {
         if (((GameEngine.laneMask & dirMask) >> i & 1) != 0) {
            pick--;
         }
         if (pick == 0) {
            GameEngine.dustEffect.offset = GameEngine.layerOffset + GameEngine.laneWidth * (GameEngine.numLanes - 1 - i);
            return;
         }
      }
   }

   /**
    * Runs a short-lived car. It saves last frame's position for collidesWith and leaves when
    * altitude is under 345. On hitting the player it calls startMusic(1) and jumps 80 ahead, and
    * it leaves once it is behind the player.
    */
   final void updateHazard(int deltaTime) {
      if (!active) {
         return;
      }
      prevOffset = offset;
      prevProgress = progress;
      prevTrackPos = trackPos;
      if (GameEngine.altitude < 345) {
         active = false;
         return;
      }
      if (collidesWith(GameEngine.player)) {
         GameEngine.startMusic((byte) 1);
         setPosition(GameEngine.player.trackPos, GameEngine.player.progress, 80);
         return;
      }
      if (distanceBetween(this, GameEngine.player) < 0) {
         active = false;
      }
   }

   // places the car in the first usable lane and clears all motion state
   final void reset(int trackPos, int progress) {
      int lane;
      // Takes the first lane whose laneMask bit is set and laneDirectionMask bit is clear, or else
      // the first lane with its laneMask bit set. Bit i is the lane numLanes - 1 - i counted from
      // layerOffset.
      for (lane = 0; lane < GameEngine.numLanes
            && (GameEngine.laneMask >> lane & ~GameEngine.laneDirectionMask >> lane & 1) == 0; lane++) {
      }
      if (lane == GameEngine.numLanes) {
         for (lane = 0; lane < GameEngine.numLanes && (GameEngine.laneMask >> lane & 1) == 0; lane++) {
         }
      }
      offset = GameEngine.layerOffset + GameEngine.laneWidth * (GameEngine.numLanes - 1 - lane);
      prevOffset = offset;
      this.trackPos = trackPos;
      prevTrackPos = this.trackPos;
      this.progress = progress;
      prevProgress = this.progress;
      height = 0;
      slipAngle = 0;
      justBumped = false;
      verticalSpeed = 0;
      bounce = 0;
      pitch = 0;
      slope = 0;
      leanIndex = 0;
      speed = 0;
      savedSpeed = 0;
      acceleration = 0;
      lastMove = 0;
      state = 0;
      gear = 0;
      // targetSpeed starts at gear 0's entry. Mode -1, slot -1 and aggroTimer -1 mean not racing,
      // not placed and timer stopped.
      targetSpeed = speedTable[gear + 1];
      action = 0;
      actionTime = 0;
      delay = 0;
      hitDir = 0;
      wasHit = false;
      offTrackTime = 0;
      steer = 0;
      aggroTimer = -1;
      pauseTimer = 0;
      tileIndex = 0;
      lateralSpeed = 0;
      lastLateral = 0;
      steerDir = 0;
      prevSteerDir = steerDir;
      wobbleX = 0;
      wobbleY = 0;
      mode = -1;
      skidTime = 0;
      cruiseTimer = 0;
      holdTimer = 0;
      slot = -1;
      returnTimer = 0;
   }

   /**
    * Drops the references to tables and images so they can be collected. The vehicle must not be
    * updated or drawn afterwards, since those paths read stats and speedTable.
    */
   final void release() {
      speedHistory = null;
      speedTable = null;
      if (sprites != null) {
         for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
               sprites[i].frameImage = null;
               sprites[i].animData = null;
               sprites[i] = null;
            }
         }
         sprites = null;
      }
      if (frameImages != null) {
         for (int i = 0; i < frameImages.length; i++) {
            frameImages[i] = null;
         }
         frameImages = null;
      }
      widths = null;
      heights = null;
      originX = null;
      originY = null;
      stats = null;
      System.gc();
   }

   /**
    * Points the drawing tables at one bank of GameEngine's tables; the arrays are shared, not
    * copied.
    */
   final void setSpriteBank(int bank) {
      frameImages = GameEngine.frameImages2[bank];
      originX = GameEngine.frameOffsetX[bank];
      originY = GameEngine.frameOffsetY[bank];
      widths = GameEngine.frameTable[bank];
      heights = GameEngine.animTable[bank];
   }

   /**
    * Largest centre offset that keeps the whole car on the full road width.
    */
   private int computeMaxOffset() {
      int half = stats[5] >> 1;
      return GameEngine.roadHalf - half;
   }

   /**
    * Airborne cars are never off road. With roadHalf 1000 and width 200 the limit is 900, so
    * offset 950 sets crashSeverity 2 and offset 1050 sets 1.
    */
   private boolean isOffRoad() {
      if ((state & 2) != 0) {
         return false;
      }
      int maxOffset = computeMaxOffset();
      boolean off;
      if (off = offset > maxOffset || offset < -maxOffset) {
         crashSeverity = 2;
         int half = stats[5] >> 1;
         if (offset > maxOffset + half || offset < -maxOffset - half) {
            crashSeverity = 1;
         }
      }
      return off;
   }

   // =======================================================================
   // updatePlayer — reads the keys (steering, double-tap boost, brake,
   //   gear up) and moves the player's car
   // =======================================================================
   final void updatePlayer(int deltaTime) {
      // prevSteerDir is saved before anything else so that renderPlayer can tell when a hard turn
      // began.
      active = true;
      prevSteerDir = steerDir;
      if (GameEngine.confirmQuit) {
         return;
      }
      // Normal driving applies while the race is on, unless rule 3 has emptied slot 0's health.
      if (GameEngine.currentLap <= GameEngine.minLevel && (GameEngine.carSettings[2] != 3 || vehicleData[0][4] > 0)) {
         // During respawn the player is stopped, and cooldown, focal and several other GameEngine
         // values are reset every frame.
         if (action == 9) {
            speed = 0;
            gear = 0;
            GameEngine.cooldown = 0;
            GameEngine.scaleInt = 300;
            GameEngine.speedLimitFixed = 76800;
            GameEngine.focal = 128;
            GameEngine.fixedPoint = 32768;
            GameEngine.slotIndex = 0;
            GameEngine.slotCount = 0;
            return;
         }
         int steerInput = 0;
         // Input is read only when hintKey is 44, the car is not in a side-wall knock, and it is
         // on the ground.
         if (GameEngine.hintKey == 44 && action != 5 && action != 6 && (state & 2) == 0) {
            if (!isSpecial) {
               // Double tap: a negative key state stores startTime as the tap time and clears both
               // flags. A state of 1 within 900 ms of that time sets the flag for that side.
               if (GameEngine.keyStates[3] < 0) {
                  GameEngine.leftTapTime = GameEngine.startTime;
                  GameEngine.leftDoubleTap = false;
                  GameEngine.rightDoubleTap = false;
               }
               if (GameEngine.keyStates[3] == 1 && System.currentTimeMillis() - GameEngine.leftTapTime <= 900L) {
                  GameEngine.leftDoubleTap = true;
               }
               if (GameEngine.keyStates[4] < 0) {
                  GameEngine.rightTapTime = GameEngine.startTime;
                  GameEngine.leftDoubleTap = false;
                  GameEngine.rightDoubleTap = false;
               }
               if (GameEngine.keyStates[4] == 1 && System.currentTimeMillis() - GameEngine.rightTapTime <= 900L) {
                  GameEngine.rightDoubleTap = true;
               }
            }
            // Left and right steer at stats[2], or at stats[3] after a double tap, which also
            // fires a sound and event 3 on its first frame. Keys 5 and 6 always use stats[3], or
            // stats[2] for isSpecial. The magnitude is kept in tileIndex for integrate.
            if (GameEngine.keyStates[3] > 0) {
               if (GameEngine.leftDoubleTap) {
                  if (GameEngine.keyStates[3] == 1) {
                     GameEngine.playMusic(14, 1);
                     GameEngine.onEvent(3);
                  }
                  steerInput = -stats[3];
                  tileIndex = stats[3];
               } else {
                  steerInput = -stats[2];
                  tileIndex = stats[2];
               }
            } else if (GameEngine.keyStates[4] > 0) {
               if (GameEngine.rightDoubleTap) {
                  if (GameEngine.keyStates[4] == 1) {
                     GameEngine.playMusic(14, 1);
                     GameEngine.onEvent(3);
                  }
                  steerInput = stats[3];
                  tileIndex = stats[3];
               } else {
                  steerInput = stats[2];
                  tileIndex = stats[2];
               }
            }
            if (GameEngine.keyStates[5] > 0) {
               if (GameEngine.keyStates[5] == 1) {
                  GameEngine.playMusic(14, 1);
                  GameEngine.onEvent(3);
               }
               if (isSpecial) {
                  steerInput = -stats[2];
                  tileIndex = stats[2];
               } else {
                  steerInput = -stats[3];
                  tileIndex = stats[3];
               }
            } else if (GameEngine.keyStates[6] > 0) {
               if (GameEngine.keyStates[6] == 1) {
                  GameEngine.playMusic(14, 1);
                  GameEngine.onEvent(3);
               }
               if (isSpecial) {
                  steerInput = stats[2];
                  tileIndex = stats[2];
               } else {
                  steerInput = stats[3];
                  tileIndex = stats[3];
               }
            }
            // Braking sets target 0, gear -1 and state bit 0. Releasing the brake returns to gear
            // 0.
            if (GameEngine.keyStates[2] != 0) {
               targetSpeed = 0;
               gear = -1;
               if ((state & 1) == 0) {
                  GameEngine.playMusic(10, 1);
               }
               state |= 1;
               GameEngine.cooldown = 0;
            } else if ((state & 1) != 0) {
               state &= ~1;
               gear = 0;
            }
            // Gear-up needs GameEngine.gear above 0 and the game not frozen. gear goes from 0 to 1
            // to 2 and no higher, comboTime restarts, and both key states are cleared so a held
            // key shifts only once.
            if ((GameEngine.keyStates[7] < 0 || GameEngine.keyStates[1] < 0) && !GameEngine.frozen) {
               if (GameEngine.gear > 0) {
                  if (gear < 1) {
                     GameEngine.playMusic(8, 1);
                  } else if (gear == 1) {
                     GameEngine.playMusic(9, 1);
                  }
                  if (gear < 1) {
                     gear = 1;
                     GameEngine.dropWantedLevel();
                  } else if (gear < 2) {
                     gear++;
                     GameEngine.dropWantedLevel();
                  }
                  GameEngine.comboTime = 0;
               }
               GameEngine.keyStates[7] = 0;
               GameEngine.keyStates[1] = 0;
            }
         }
         // Gears 1 to 3 fall back to 0 when cooldown drops under 1500.
         if (GameEngine.cooldown < 1500 && gear >= 1 && gear <= 3) {
            gear = 0;
         }
         if (gear >= 1) {
            GameEngine.comboTime += deltaTime;
         }
         if (gear + 1 < speedTable.length) {
            targetSpeed = speedTable[gear + 1];
         }
         // Off the road without braking, raised gears run at three quarters of their target.
         // Otherwise the target is 8533 just over the edge or 3556 further out.
         if ((state & 4) != 0 && (state & 1) == 0) {
            if (gear >= 1) {
               targetSpeed = targetSpeed * 3 / 4;
            } else if (crashSeverity == 2) {
               targetSpeed = 8533;
            } else {
               targetSpeed = 3556;
            }
         }
         integrate(deltaTime, steerInput, true);
         // Speed events fire above 84 and above 56, measured in speed >> 8 units.
         if (speed >> 8 > 84) {
            GameEngine.onEvent(2);
         } else if (speed >> 8 > 56) {
            GameEngine.onEvent(1);
         }
         // The lane index counts from the left road edge, and a negative distance rounds down one
         // more lane. Event 5 is reported in a lane whose laneMask bit is clear, and event 4 in
         // one flagged in laneDirectionMask.
         int fromLeft;
         int laneIdx;
         if ((fromLeft = offset + GameEngine.roadHalf) < 0) {
            laneIdx = fromLeft / GameEngine.laneWidth - 1;
         } else {
            laneIdx = fromLeft / GameEngine.laneWidth;
         }
         if (laneIdx < GameEngine.numLanes && laneIdx >= 0) {
            if ((GameEngine.laneMask >> GameEngine.numLanes - laneIdx - 1 & 1) == 0) {
               GameEngine.onEvent(5);
               return;
            }
            if ((GameEngine.laneDirectionMask >> GameEngine.numLanes - laneIdx - 1 & 1) != 0) {
               GameEngine.onEvent(4);
            }
         }
         return;
      }
      // After the race, altitude is capped at 0 and the car coasts down by speedTable[1] every 1.5
      // s with the brake bit set. steerDir steps down by one per frame until it reaches -2.
      if (GameEngine.altitude > 0) {
         GameEngine.altitude = 0;
      }
      GameEngine.cooldown = 0;
      if (speed > 0) {
         speed -= speedTable[1] * deltaTime / 1500;
         acceleration = -(speedTable[1] * deltaTime / 1500);
      }
      if (speed < 0) {
         speed = 0;
      }
      action = 0;
      actionTime = 0;
      state |= 1;
      integrate(deltaTime, 0, false);
      if (steerDir < -2) {
         steerDir = -2;
         return;
      }
      if (steerDir != -2) {
         steerDir--;
      }
   }

   final void setMode(int mode) {
      this.mode = mode;
   }

   final void updateTraffic(int deltaTime) {
      // An inactive car respawns only when canSpawn allows it, and its motion fields are cleared
      // first.
      if (!active && GameEngine.canSpawn) {
         if (GameEngine.player.speed <= 6400 && GameEngine.player.speed >= 9216) {
            setPosition(GameEngine.player.trackPos, 0, GameEngine.viewDistance * 1000);
            spawnTraffic(true, true);
            return;
         }
         lateralSpeed = 0;
         acceleration = 0;
         lastMove = 0;
         trackPos = 0;
         height = 0;
         slipAngle = 0;
         prevTrackPos = 0;
         prevOffset = 0;
         prevProgress = 0;
         reversed = false;
         // With the player above 6400, traffic appears viewDistance tiles ahead, either oncoming
         // or same-direction as chosen by randomInt. A slower player gets it 5 tiles behind,
         // either oncoming or same-direction coming from behind.
         if (GameEngine.player.speed > 6400) {
            setPosition(GameEngine.player.trackPos, 0, GameEngine.viewDistance * 1000);
            if (GameEngine.randomInt(0, 2) < 1) {
               spawnTraffic(true, true);
               return;
            }
            spawnTraffic(false, true);
            return;
         }
         if (GameEngine.player.speed < 9216) {
            setPosition(GameEngine.player.trackPos, 0, -5000);
            if (GameEngine.randomInt(0, 2) < 1) {
               spawnTraffic(true, true);
               return;
            }
            spawnTraffic(false, false);
            return;
         }
      } else {
         // An active car moves speed * deltaTime / 2560 forward, or backward when reversed.
         prevOffset = offset;
         prevTrackPos = trackPos;
         prevProgress = progress;
         int advance = speed * deltaTime / 2560;
         if (!reversed) {
            advanceTrack(advance);
         } else {
            advanceTrack(-advance);
         }
         // The car is removed outside the window from 7 tiles behind to viewDistance + 2 ahead,
         // with wrap. With 100 tiles, the player at 98 and viewDistance 5, ahead is 5 and behind
         // is 91, so tiles 6 to 90 are out.
         int ahead;
         if ((ahead = GameEngine.player.trackPos + GameEngine.viewDistance + 2) >= GameEngine.finalStage) {
            ahead -= GameEngine.finalStage;
         }
         int behind;
         if ((behind = GameEngine.player.trackPos - 5 - 2) < 0) {
            behind += GameEngine.finalStage;
         }
         if (behind > ahead ? trackPos > ahead && trackPos < behind : trackPos > ahead || trackPos < behind) {
            active = false;
         }
      }
   }

   private void spawnTraffic(boolean oncoming, boolean ahead) {
      if (GameEngine.currentLap > GameEngine.minLevel) {
         return;
      }
      // A direction with no lanes is swapped for the other one.
      if (oncoming && GameEngine.leftLanes == GameEngine.totalLanes) {
         oncoming = false;
      } else if (!oncoming && GameEngine.leftLanes == 0) {
         oncoming = true;
      }
      int laneTotal;
      int dirMask;
      if (oncoming) {
         reversed = true;
         laneTotal = GameEngine.totalLanes - GameEngine.leftLanes;
         dirMask = GameEngine.laneDirectionMask;
      } else {
         laneTotal = GameEngine.leftLanes;
         dirMask = ~GameEngine.laneDirectionMask;
      }
      // pick, from randomInt(0, laneTotal + 1), sets both speed and lane. Same-direction speed is
      // 6400 + pick * 2816 / laneTotal, so laneTotal 2 and pick 1 give 7808. Pick 0 becomes lane
      // 1, and a car coming from behind avoids lane 1, giving up when there is only one lane.
      int pick = GameEngine.randomInt(0, laneTotal + 1);
      if (!oncoming) {
         speed = 6400 + pick * 2816 / laneTotal;
         targetSpeed = speed;
         if (pick == 0) {
            pick = 1;
         }
         if (!ahead && pick == 1) {
            if (GameEngine.leftLanes <= 1) {
               return;
            }
            pick = 2;
         }
      } else {
         // Oncoming speed falls as pick grows and is then quartered. Pick 0 takes the last lane.
         speed = 9216 - pick * 2816 / laneTotal;
         speed >>= 2;
         if (pick == 0) {
            pick = laneTotal;
         }
      }
      // Walks the laneMask bits of the chosen direction until the pick-th one. A lane whose layout
      // cooldown is still positive cancels the spawn.
      int lane = 0;
      while (lane < GameEngine.numLanes) {
         if (((GameEngine.laneMask & dirMask) >> lane & 1) != 0) {
            pick--;
         }
         if (pick != 0) {
            lane++;
            continue;
         }
         offset = GameEngine.layerOffset + GameEngine.laneWidth * (GameEngine.numLanes - 1 - lane);
         if (GameEngine.layout[lane] > 0) {
            return;
         }
         break;
      }
      // The lane then gets a new cooldown of 1500 * randomInt(10, 11) / 10.
      active = true;
      GameEngine.layout[lane] = 1500 * GameEngine.randomInt(10, 11) / 10;
   }

   // signed distance along the track, wrapping at the track length
   static int distanceBetween(Vehicle a, Vehicle b) {
      int delta;
      // Positive when a is ahead of b. With 40 tiles, a at tile 1 and b at tile 39 give -38000 +
      // 40000 = 2000, plus the progress difference.
      if (Math.abs(delta = (a.trackPos - b.trackPos) * 1000) > GameEngine.finalStage * 1000 / 2) {
         if (delta > 0) {
            delta -= GameEngine.finalStage * 1000;
         } else {
            delta += GameEngine.finalStage * 1000;
         }
      }
      return delta + (a.progress - b.progress);
   }

   /**
    * Moves progress by amount and carries whole tiles into trackPos, wrapping at finalStage. The
    * slope is read from the tile the car starts on, and each tile crossed subtracts that slope's
    * rise from height going forward or adds it going back.
    */
   private void advanceTrack(int amount) {
      int slopeIdx = trackPos % GameEngine.laneData.length;
      slope = GameEngine.laneData[slopeIdx];
      int rise = GameEngine.fixedMul(GameEngine.sin(slope * GameEngine.angleUnit / 720), 1000);
      progress += amount;
      while (progress >= 1000) {
         progress -= 1000;
         trackPos++;
         height -= rise;
      }
      while (progress < 0) {
         progress += 1000;
         trackPos--;
         height += rise;
      }
      while (trackPos >= GameEngine.finalStage) {
         trackPos -= GameEngine.finalStage;
      }
      while (trackPos < 0) {
         trackPos += GameEngine.finalStage;
      }
   }

   /**
    * Eased curve 1 - (1 - |v|)^2 in fixed point, where 'one' is 1 << shift, keeping v's sign. With
    * shift 10, 512 gives 1024 - 256 = 768, 1024 gives 1024, and zero returns 0.
    */
   private static int easeOut(int value, int shift) {
      int sign = value > 0 ? 1 : -1;
      int abs = Math.abs(value);
      int one = 1 << shift;
      int rest = one - abs;
      return (one - (rest * rest >> shift)) * sign;
   }

   /**
    * Computes 2a - (a + a^2) / 2 = 1.5a - a^2 / 2, with a = |v| in fixed point, keeping the sign.
    * 0 stays 0, full scale stays full scale, and half scale 512 (shift 10) gives 640.
    */
   private static int easeCurve(int value, int shift) {
      int sign = value > 0 ? 1 : -1;
      int abs = Math.abs(value);
      int squared = abs * abs >> shift;
      return (abs * 2 - (abs + squared) / 2) * sign;
   }

   // =======================================================================
   // integrate — speed toward targetSpeed, steering, road curve push,
   //   off-road bounce, and the jump/landing arc over slopes
   // =======================================================================
   private void integrate(int deltaTime, int steerInput, boolean applyCurve) {
      // step is deltaTime in 1/1024 s, so 50 ms gives 51.
      int step = (deltaTime << 10) / 1000;
      // The previous position is saved here, and the swept tests in collidesWith and
      // applyTrackEffects compare against it.
      prevOffset = offset;
      prevProgress = progress;
      prevTrackPos = trackPos;
      // Speed changes for every car except kind 0 after the race.
      if (kind != 0 || GameEngine.currentLap <= GameEngine.minLevel) {
         if (targetSpeed == speed) {
            acceleration = 0;
         } else if (targetSpeed < speed) {
            int diff;
            if ((diff = speed - targetSpeed) < 0) {
               diff = 0;
            }
            if (speed == 0) {
               speed = 1;
            }
            int ratio;
            int factor;
            // The braking rate is speedHistory[0] times (diff / speed)^2 in 1/256, at least
            // 192/256. A player off the road without the brake decelerates at half that rate.
            if ((factor = (ratio = (diff << 8) / speed) * ratio >>> 8) < 192) {
               factor = 192;
            }
            int decel = speedHistory[0];
            if (kind == 0 && (state & 1) == 0 && (state & 4) != 0) {
               decel >>= 1;
            }
            acceleration = decel * factor >> 8;
         } else if (targetSpeed > speed) {
            int diff;
            if ((diff = targetSpeed - speed) < 0) {
               diff = 0;
            }
            if (targetSpeed == 0) {
               targetSpeed = 1;
            }
            int ratio;
            int factor;
            // The acceleration is speedHistory[gear + 1] times (diff / target)^2, at least 40/256,
            // so it tapers near the target. From 0 it starts at full rate; at 10% short the factor
            // is 2, which is raised to 40.
            if ((factor = (ratio = (diff << 8) / targetSpeed) * ratio >>> 8) < 40) {
               factor = 40;
            }
            acceleration = speedHistory[gear + 1] * factor >> 8;
         }
         // The rate is per second, and step converts it to this frame. The result is clamped so
         // speed never overshoots the target or drops below 0.
         acceleration = acceleration * step >> 10;
         speed += acceleration;
         if (acceleration > 0 && speed > targetSpeed) {
            speed = targetSpeed;
         }
         if (acceleration < 0 && speed < targetSpeed) {
            speed = targetSpeed;
         }
         if (speed < 0) {
            speed = 0;
         }
         if (reversed) {
            speed = -speed;
         }
      }
      // stats[0] and stats[1] are the milliseconds for the steering input to build to full lock
      // and to decay back. At 250 ms with 50 ms frames, 6553 is added per frame.
      int steerAccel = deltaTime * 32768 / stats[0];
      int steerDecay = deltaTime * 32768 / stats[1];
      boolean bumped = action == 3 || action == 4 || action == 5 || action == 6;
      boolean wrecked = action == 7 || action == 8;
      if ((state & 2) == 0 && !wrecked) {
         if (kind == 0) {
            if (steerInput > 0) {
               steer += steerAccel;
               if (steer > 32768) {
                  steer = 32768;
               }
            } else if (steerInput < 0) {
               steer -= steerAccel;
               if (steer < -32768) {
                  steer = -32768;
               }
            } else {
               int decay = steerDecay * (steer > 0 ? -1 : 1);
               if (Math.abs(steer) < Math.abs(decay)) {
                  steer = 0;
               } else {
                  steer += decay;
               }
            }
            // For kind 0, lateral speed per second is easeCurve of the steering build-up times
            // tileIndex. steerDir becomes plus or minus 2 past stats[2] and plus or minus 1 past
            // an eighth of it; isSpecial uses 25% and 75% bands instead.
            lateralSpeed = easeCurve(steer, 15) * tileIndex >> 15;
            if (GameEngine.currentLap <= GameEngine.minLevel) {
               if (isSpecial) {
                  int sign = lateralSpeed > 0 ? 1 : -1;
                  int abs;
                  if ((abs = Math.abs(lateralSpeed)) < stats[2] * 25 / 100) {
                     steerDir = 0;
                  } else if (abs < stats[2] * 75 / 100) {
                     steerDir = 1;
                  } else {
                     steerDir = 2;
                  }
                  steerDir *= sign;
               } else if (lateralSpeed > stats[2]) {
                  steerDir = 2;
               } else if (lateralSpeed < -stats[2]) {
                  steerDir = -2;
               } else if (lateralSpeed > stats[2] / 8) {
                  steerDir = 1;
               } else if (lateralSpeed < -(stats[2] / 8)) {
                  steerDir = -1;
               } else {
                  steerDir = 0;
               }
            }
            // During a knock, lateral motion back toward the obstacle side is cancelled: negative
            // motion for actions 3 and 5, positive for 4 and 6.
            lateralSpeed = lateralSpeed * deltaTime / 1000;
            if (bumped) {
               if (lateralSpeed < 0 && (action == 3 || action == 5)) {
                  lateralSpeed = 0;
               } else if (lateralSpeed > 0 && (action == 4 || action == 6)) {
                  lateralSpeed = 0;
               }
            }
            lastLateral = lateralSpeed;
            // Road curve push: spawnData / 40 is eased and multiplied by a speed factor that
            // reaches 2200 at speed 17777. The result is stored in GameEngine.curvePush and added
            // to this frame's lateral move.
            if (applyCurve && !bumped) {
               int curve = easeOut((GameEngine.spawnData[trackPos] << 10) / 40, 10);
               int curveSpeed = (speed << 10) / 17777 * 2200 >> 10;
               GameEngine.curvePush = deltaTime * (curveSpeed * curve >> 10) / 1000;
               lateralSpeed += GameEngine.curvePush;
            }
         } else {
            // For other kinds, input opposite to the current build-up resets it first. The eased
            // build-up times |steerInput| gives the lateral move, which is at least one unit in
            // the input's direction.
            if (steerInput != 0 && !bumped) {
               if (steerInput > 0 && steer < 0 || steerInput < 0 && steer > 0) {
                  steer = 0;
               }
               if (steerInput > 0) {
                  steer += steerAccel;
                  if (steer > 32768) {
                     steer = 32768;
                  }
               } else if (steerInput < 0) {
                  steer -= steerAccel;
                  if (steer < -32768) {
                     steer = -32768;
                  }
               } else {
                  steer = 0;
               }
               int eased = easeOut(steer, 15);
               tileIndex = Math.abs(steerInput);
               lateralSpeed = eased * tileIndex >> 15;
               lateralSpeed = lateralSpeed * deltaTime / 1000;
               if (lateralSpeed == 0 && steerInput > 0) {
                  lateralSpeed = 1;
               }
               if (lateralSpeed == 0 && steerInput < 0) {
                  lateralSpeed = -1;
               }
               if (lateralSpeed > 0) {
                  steerDir = 1;
               } else {
                  steerDir = -1;
               }
            } else {
               steerDir = 0;
               lateralSpeed = 0;
               steer = 0;
            }
            lastLateral = lateralSpeed;
         }
      } else {
         steerDir = 0;
         lateralSpeed = 0;
         steer = 0;
      }
      bounce = 0;
      if (offset <= GameEngine.roadHalf && offset >= -GameEngine.roadHalf) {
         offTrackTime = 0;
         if (gear < 1 && speed > 512 && (state & 2) == 0) {
            bounce = (int) (GameEngine.elapsedMs & 0xFFL) >> 7;
         }
      } else {
         offTrackTime += deltaTime;
         if (speed > 512) {
            bounce = 1 + ((offTrackTime & 0xFF) >> 6);
         }
      }
      // lastMove is this frame's distance along the track.
      lastMove = speed * deltaTime / 2560;
      offset += lateralSpeed;
      // Only the player is held within roadHalf + offRoadMargin.
      if (this == GameEngine.player) {
         if (offset >= GameEngine.roadHalf + GameEngine.offRoadMargin) {
            offset = GameEngine.roadHalf + GameEngine.offRoadMargin;
         } else if (offset <= -(GameEngine.roadHalf + GameEngine.offRoadMargin)) {
            offset = -(GameEngine.roadHalf + GameEngine.offRoadMargin);
         }
      }
      advanceTrack(lastMove);
      // Vertical motion: climb comes from the pitch and vertical speed, with gravity of 3500 per
      // second nose-up and 4500 otherwise. Ground height is interpolated across the tile from its
      // slope.
      byte slopeHere = GameEngine.laneData[trackPos];
      int climb = GameEngine.fixedMul(GameEngine.sin(pitch * GameEngine.angleUnit / 11520), lastMove) / 10
            + (verticalSpeed * step >> 10);
      height += climb;
      if (pitch > 0) {
         verticalSpeed -= step * 3500 >> 10;
      } else {
         verticalSpeed -= step * 4500 >> 10;
      }
      int ground = GameEngine.fixedMul(GameEngine.sin(slopeHere * GameEngine.angleUnit / 720), 1000)
            * progress / 1000;
      if ((state & 2) == 0) {
         // A slope change of -16 or more since the start tile launches the car and sets state bit
         // 1.
         if (slopeHere - slope <= -16) {
            // the road drops away faster than the car: take off
            ground = GameEngine.fixedMul(GameEngine.sin(pitch * GameEngine.angleUnit / 11520), lastMove) / 10;
            height += ground;
            verticalSpeed = 0;
            state |= 2;
            if (kind == 0) {
               GameEngine.onEvent(6);
            }
         } else {
            height = ground;
            pitch = GameEngine.laneData[trackPos] << 4;
            verticalSpeed = 0;
            state &= ~2;
         }
      } else if (height <= ground && verticalSpeed < 0) {
         height = ground;
         pitch = GameEngine.laneData[trackPos] << 4;
         if (kind == 0) {
            GameEngine.playMusic(16, 1);
         }
         verticalSpeed = 0;
         state &= ~2;
         justBumped = true;
      } else if (height <= ground) {
         height = ground;
      } else if (verticalSpeed < 0 && pitch > -1360) {
         pitch -= step * 150 >> 10;
      }
      slipAngle = height - ground;
      // leanIndex keeps only the sign of pitch / 320: below 0 gives row 0, 0 gives row 1 and above
      // 0 gives row 2. Pitch 480 gives 1 and row 2, while pitch 200 gives 0 and row 1. During the
      // boost window (cooldown 500 to 3834 in a raised gear), row 0 is forced.
      leanIndex = (byte) (pitch / 320);
      if (gear >= 1 && GameEngine.cooldown <= 3834 && GameEngine.cooldown >= 500) {
         leanIndex = -1;
      }
      if (leanIndex < 0) {
         leanIndex = 0;
      } else if (leanIndex > 0) {
         leanIndex = 2;
      } else {
         leanIndex = 1;
      }
      if (reversed) {
         speed = -speed;
      }
      bounce = 0;
   }

   // eased push over an action's duration, along the track or sideways
   private void placeOnLaneOffset(boolean alongTrack, int elapsed, int duration, int strength, int deltaTime) {
      // push = strength * easeCurve(1 - elapsed / duration) per second, taken as this frame's
      // share, so it is strongest at the start and zero at the end. With strength 1000, elapsed 0
      // and 50 ms frames, 1024 * 1000 * 50 / 1000 >> 10 = 50.
      int push = strength * easeCurve(1024 - (elapsed << 10) / duration, 10) * deltaTime / 1000 >> 10;
      // Along the track, one frame's push is clamped to one tile.
      if (alongTrack) {
         if (push > 1000) {
            push = 1000;
         }
         if (push < -1000) {
            push = -1000;
         }
         advanceTrack(push);
         return;
      }
      offset += push;
      totalPush += push;
   }

   /**
    * Draws a nonzero random value and alternates the sign of wobbleX on each call, giving a shake.
    * wobbleY takes a value from randomInt(-2, 2). Frozen or empty frames keep the last wobble.
    */
   private void randomizeWobble(int deltaTime) {
      if (deltaTime == 0) {
         return;
      }
      if (GameEngine.frozen) {
         return;
      }
      byte b;
      for (b = 0; b == 0; b = (byte) GameEngine.randomInt(0, 3)) {
      }
      if (this.wobbleX != 0 && this.wobbleX > 0) {
         this.wobbleX = (byte) -b;
      } else {
         this.wobbleX = b;
      }
      this.wobbleY = (byte) GameEngine.randomInt(-2, 2);
   }

   final void updateAction(int deltaTime) {
      // Runs only while the race is on. Each action counts actionTime up by deltaTime and ends
      // itself when its time is up.
      if (GameEngine.currentLap <= GameEngine.minLevel) {
         if (this.action != 0) {
            // Action 1 pushes the car along the track by delay over 560 ms. Reversed cars leave
            // after 35 ms, and kind 2 gets its saved speed back at the end.
            if (this.action == 1) {
               if (this.actionTime > 560) {
                  if (this.kind == 2) {
                     this.speed = this.savedSpeed;
                  }
                  this.action = 0;
               } else {
                  this.placeOnLaneOffset(true, this.actionTime, 560, this.delay, deltaTime);
                  if (this.reversed && this.actionTime >= 35) {
                     this.active = false;
                  }
                  this.actionTime += deltaTime;
               }
            } else if (this.action == 2) {
               if (this.kind == 0 && this.actionTime == -1) {
                  GameEngine.playMusic(11, 1);
               }
               if (this.actionTime > 560) {
                  this.action = 0;
               } else {
                  if (this.actionTime < 280) {
                     this.randomizeWobble(deltaTime);
                  } else {
                     this.wobbleY = 0;
                     this.wobbleX = 0;
                  }
                  this.actionTime += deltaTime;
               }
            } else if (this.action == 7 || this.action == 8) {
               if (this.actionTime > 400) {
                  this.action = 0;
                  if (this.kind == 1) {
                     this.active = false;
                     this.spawnOnTrack(true);
                  }
                  if (this.kind == 3) {
                     this.active = false;
                  }
               } else if (this.actionTime < 0) {
                  GameEngine.playMusic(13, 1);
                  this.actionTime = 0;
               } else {
                  if (this.action == 8) {
                     this.placeOnLaneOffset(false, this.actionTime, 400, this.delay, deltaTime);
                     this.offset += GameEngine.player.lateralSpeed;
                  } else {
                     this.placeOnLaneOffset(false, this.actionTime, 400, -this.delay, deltaTime);
                     this.offset += GameEngine.player.lateralSpeed;
                  }
                  this.actionTime += deltaTime;
               }
            } else if (this.action == 4 || this.action == 3) {
               if (this.kind == 0 && this.actionTime == -1) {
                  GameEngine.playMusic(11, 1);
               }
               this.pauseTimer = 0;
               if (this.actionTime > 400) {
                  if (!this.wasHit) {
                     this.holdTimer = 200;
                  }
                  this.wasHit = false;
                  this.action = 0;
               } else {
                  if (this.actionTime < 280) {
                     this.randomizeWobble(deltaTime);
                  } else {
                     this.wobbleY = 0;
                     this.wobbleX = 0;
                  }
                  if (this.actionTime == -1) {
                     this.actionTime = 0;
                  } else {
                     if (this.action == 4) {
                        this.placeOnLaneOffset(false, this.actionTime, 400, -this.delay, deltaTime);
                     } else {
                        this.placeOnLaneOffset(false, this.actionTime, 400, this.delay, deltaTime);
                     }
                     this.actionTime += deltaTime;
                  }
               }
            } else if (this.action == 6 || this.action == 5) {
               if (this.kind == 0 && this.actionTime == -1) {
                  GameEngine.playMusic(11, 1);
               }
               if (this.actionTime > 350) {
                  this.wobbleY = 0;
                  this.wobbleX = 0;
                  this.action = 0;
               } else {
                  if (this.actionTime == -1) {
                     GameEngine.init(400, 0, 0);
                  }
                  this.randomizeWobble(deltaTime);
                  if (this.actionTime == -1) {
                     this.actionTime = 0;
                  } else {
                     if (this.action == 6) {
                        this.placeOnLaneOffset(false, this.actionTime, 350, -this.delay, deltaTime);
                     } else {
                        this.placeOnLaneOffset(false, this.actionTime, 350, this.delay, deltaTime);
                     }
                     this.actionTime += deltaTime;
                  }
               }
            } else if (this.action == 9) {
               if (this.actionTime > 880) {
                  this.reset(this.trackPos, this.progress);
               } else {
                  if (this.actionTime == -1) {
                     GameEngine.playMusic(13, 1);
                     GameEngine.init(700, 3, 3);
                  }
                  this.placeOnLaneOffset(true, this.actionTime, 880, -3000, deltaTime);
                  this.actionTime += deltaTime;
               }
            }
         }
         // The off-road state is refreshed after the action. The player's offRoadClock restarts on
         // the frame it leaves the road.
         if (this.isOffRoad()) {
            if (this.kind == 0) {
               if ((this.state & 4) == 0) {
                  offRoadClock = 0;
               } else {
                  offRoadClock += deltaTime;
               }
            }
            this.state |= 4;
            return;
         }
         this.state &= ~4;
      }
   }
}
