// Representa um competidor (ou item) na pista.
public final class Racer
{
    // Tipo do competidor (jogador, IA, item, etc.).
    public byte kind;

    // Bits de estado (1 = freando ou item coletado, 2 = no ar, 4 = fora da pista).
    public int flags = 0;

    // Indica se está ativo na pista.
    public boolean active;

    // Modo de comportamento da IA.
    public int mode;

    // Índice na tabela de atributos (-1 = nenhum).
    public int slot;

    // Atributos base do competidor (esterço, largura, comprimento, etc.).
    public short[] stats;

    public byte spin;

    // Tabela de aceleração por nível de turbo.
    public int[] accelTable;

    // Tabela de velocidades alvo por nível de turbo.
    public int[] speedTable;

    /**
     * Starts false in the constructor. When set, chooseFrame and the draw methods pick other frame
     * numbers, and steerInput grades side by 25 % and 75 % of stats[2]. handleKeys also skips
     * double-tap detection and swaps which stats entry keys 5 and 6 use.
     */
    public boolean flipped;

    // Nível de turbo atual (-1 = freando).
    public byte rank;

    // Velocidade atual do competidor.
    public int velocity;

    // Variação de velocidade no quadro.
    public int drift;

    // Avanço na pista no quadro.
    public int step;

    // Velocidade alvo.
    public int goalSpeed;

    // Valor acumulado de esterço.
    public int turnAngle;

    // Velocidade lateral máxima; em itens, o índice da tile.
    public int tile;

    // Deslocamento lateral no quadro.
    public int slide;

    // Último deslocamento lateral.
    public int lastSlide;

    // Inclinação lateral (-2..2).
    public byte side;

    // Inclinação lateral do quadro anterior.
    public byte prevSide;

    // Segmento atual da pista.
    public int trackPos;

    // Segmento anterior da pista.
    public int prevTrack;

    // Posição lateral atual.
    public int posX;

    // Posição lateral anterior.
    public int prevPosX;

    // Posição dentro do segmento (0..999).
    public int subPos;

    // Posição anterior dentro do segmento.
    public int prevSubPos;

    // Altura absoluta.
    public int accum;

    // Altura acima do piso.
    public int deltaY;

    // Ângulo de inclinação vertical.
    public int slip;

    // Inclinação do segmento atual.
    public int curve;

    // Quadro de inclinação (0..2).
    public byte tilt;

    // Velocidade vertical; em itens, o tipo do item.
    public int slipVel;

    // Deslocamento vertical do sprite.
    public int bob;

    // Indica que aterrissou neste quadro.
    public boolean justSpun;

    // Tempo fora da pista.
    public int shake;

    // Tempo da animação de poeira.
    public int skidCount;

    // Estado de animação/colisão.
    public byte state;

    // Tempo no estado atual.
    public int stateTimer;

    // Força do empurrão sofrido.
    public int targetSpeed;

    // Indica empurrão sofrido em choque lateral.
    public boolean spinning;

    // Lado do impacto (0 = nenhum).
    public byte hint;

    // Tremor horizontal do sprite.
    public byte wiggleDir;

    // Tremor vertical do sprite.
    public byte wiggleAmt;

    // Velocidade salva antes do choque.
    public int savedSpeed;

    // Indica se anda no sentido contrário.
    public boolean reverse;

    // Tempo acumulado desde a ativação (-1 = parado).
    public int lapTimer;

    // Tempo acumulado até poder atacar.
    public int brakeTimer;

    // Tempo desde a última troca de faixa.
    public int waitTimer;

    // Espera após um choque.
    public int cooldown;

    // Contador para reaparecer.
    public int spinCount;

    // Array de animações (0=corpo, 1=efeitos, 2=fumaça, etc.).
    public Animation[] sprites;

    // Tabela de atributos por slot de competidor.
    public static int[][] slotStats;

    // Tempo fora da pista do jogador.
    public static int hornTime;

    // Temporizador do feixe do rival.
    public static int countdown;

    /**
     * Copies of bit 2 of flags for this racer and for the opponent inside collidesWith. A pair
     * where exactly one of them has the bit set never collides.
     */
    public static boolean aFlagged;
    public static boolean bFlagged;

    /**
     * Hit box of this racer for the current collidesWith call. It is a fixed 300 by 400 for kind
     * 4; otherwise it is stats[5] across and stats[6] along the track.
     */
    public static int ownWidth;
    public static int ownHeight;

    /**
     * Lateral positions captured by collidesWith. resolveCollision compares them to choose the
     * loser's state (8 when this racer is right of the opponent, else 7) and the winner's hint (2
     * or 1).
     */
    public static int ownX;
    public static int otherX;

    /**
     * Along-track gaps from the opponent to this racer, now (trackGap) and one frame earlier
     * (laneGap). overlaps uses the pair to catch racers that passed through each other within one
     * frame. A zero relX marks a side-by-side hit.
     */
    public static int relX;
    public static int relY;

    /**
     * The opponent's hit box, always read from its stats[5] and stats[6].
     */
    public static int otherWidth;
    public static int otherHeight;

    /**
     * Result of overlaps for the pair being tested.
     */
    public static boolean overlapping;

    /**
     * The player's turbo rank at the moment of a front or rear hit, read to size the damage even
     * when neither racer is the player.
     */
    public static int placeRank;

    /**
     * Damage given to the loser of a front or rear hit. It is 8 by default. Outside game mode 1,
     * it becomes 25, 50 or 100 when the player's rank is 1, 2 or higher and raceTime is under 800,
     * that is, within the first 800 ms after useBoost.
     */
    public static int pushAmount;

    /**
     * Pair chosen by collidesWith or orderCollision before resolveCollision and pushAway run.
     * collidesWith clears both to null before resolving a hit, and both methods dereference them,
     * so they depend on that choice being made first.
     */
    public static Racer winner = null, loser = null;

    /**
     * lastSlide of this racer and of the other in orderCollision. Their signs tell which racer was
     * moving toward the other.
     */
    public static int myLat;

    public static int otherLat;

    /**
     * State handed to the loser of a side hit: 3 when the loser sits right of the winner, 4
     * otherwise. tickState pushes state 3 toward larger posX and state 4 toward smaller, so the
     * loser is driven away from the winner. ownSide holds the opposite state for the winner.
     */
    public static int otherSide;

    /**
     * In orderCollision, aAhead is true when the other racer's last move was toward this one, and
     * bAhead when this racer's move was toward the other. Both are true when the two were at the
     * same lateral position.
     */
    public static boolean aAhead, bAhead;

    public static int ownSide;

    // Este componente é o jogador.
    public static boolean isPlayer;

    // Meia largura do competidor.
    public static int halfWidth;

    /**
     * Bits 2 and 3 of pointZ for the current segment. A value of 3 puts walls on both sides, 2
     * only on the left and 1 only on the right.
     */
    public static int lanePart;

    /**
     * inTunnel is bit 4 of pointZ; it walls both sides and halves the usable width.
     */
    public static boolean inTunnel, wallLeft, wallRight;

    /**
     * Limits for the racer's centre: the road half-width minus half the racer's width. For
     * example, cameraSpread 1000 and stats[5] 300 give -850..850, or -350..350 in a tunnel.
     */
    public static int minX, maxX;

    // Faixa lateral varrida no quadro.
    public static int spanLo, spanHi;

    // Código da tile atual.
    public static int tileCode;

    /**
     * Set to 1 when tileCode was taken from the previous segment. Point and wide barriers and
     * obstacle tiles are then skipped. Diagonal walls add 1000 to subPos so the position is
     * measured on that segment's scale.
     */
    public static int fromPrev;

    /**
     * Tile code split into fields. codeKind is the top four bits: 0x3000 selects checkObstacle and
     * 0x5000 selects checkTiles. flippedCode (bit 0x800) mirrors barrier X values, and tileIdx
     * (low 11 bits) indexes the object tables. For example, 0x5803 gives kind 0x5000, mirrored,
     * index 3.
     */
    public static int code;

    public static int codeKind;

    /**
     * Bit 4 of flags, which tickState sets while offTrack holds. In the first half of a 4096
     * segment, this bit alone triggers a state 9 stop.
     */
    public static boolean inAir;

    public static int flippedCode;

    public static int tileIdx;

    /**
     * objectHeights entry for the tile. Bits 0-6 and 7-13 give the two part indices (dataA, dataB)
     * that checkTiles examines, and bits 14-15 give specialKind.
     */
    public static int tileData;

    public static int dataA, dataB;

    public static int specialKind;

    /**
     * A specialKind of 1 or 3 lets a barrier stop the racer head-on (state 9). A value of 2 or 3
     * lets it shove the racer sideways (states 5 and 6). A value of 0 makes point and wide
     * barriers harmless.
     */
    public static boolean canPush, canBlock;

    /**
     * Working values for the barrier part under test: its flag in seg[2] (which must be zero for
     * point and wide barriers to count) and its start and end lateral positions.
     */
    public static int segFlag, segStart, segEnd;

    public static int segIndex;

    /**
     * Per-frame working values for the chaser; most are refilled by steer before followPlayer
     * reads them. chaseHeight is the chaser's along-track offset from the player, negative when
     * behind, and followPlayer applies it through setTrackPos at its end.
     */
    public static int chaseDelta;
    public static int chaseTargetX;
    public static int chaseLane;
    public static int chaseSpeedLow;
    public static int chaseSpeedTop;
    public static int chasePlayerX;
    public static int chasePlayerSpeed;
    public static int chaseHeight;
    public static int chaseHeightGoal;
    /**
     * Road half-width at the chaser's segment, halved in a tunnel. chaseMaxX and chaseMinX keep
     * the chaser one full width (stats[5]) inside it.
     */
    public static int roadHalf;
    public static int chaseMaxX;
    public static int chaseMinX;

    // Há um rival atacando o jogador.
    public static boolean racerAhead;

    /**
     * Lane index walked between the chaser's lane and the player's lane in followPlayer.
     */
    public static int laneScan;

    /**
     * Rival (rightEntry) and player references refreshed at the start of updateCamera.
     */
    public static Racer rivalCar;
    public static Racer playerCar;

    /**
     * True when any of the next four segments carries tile code 4096 or 4097. It raises the
     * rival's goal height and halts the beam cycle.
     */
    public static boolean obstacleAhead;

    /**
     * Same test for the rival's own segment. Once the rival has reached its goal height, this also
     * switches the rival off when fewer than 4000 ms of its time limit remain.
     */
    public static boolean onObstacle;

    /**
     * False during the 300 ms strike window of the beam cycle (countdown 5000..5300), so the rival
     * holds its lateral position then.
     */
    public static boolean allowSteer;

    /**
     * maxStep caps the rival's lateral step at 1400 units per second. gapToTarget is a distance to
     * an aim point, and leanFrame maps the current step to 0..4.
     */
    public static int maxStep;
    public static int gapToTarget;
    public static int leanFrame;

    // O rival ficou tempo demais.
    public static boolean hurry;

    /**
     * rivalHeight is the goal for the rival's deltaY. heightStep is the 800-units-per-second
     * change applied each frame.
     */
    public static int rivalHeight;
    public static int heightStep;

    /**
     * chooseFrame stores its picks here. frameIdx becomes frameBase for render, and frameOverride
     * is reset to -1 on each call.
     */
    public static int frameOverride = -1;
    public static int frameIdx;
    public static int frameAlt;

    /**
     * Projection of the racer being drawn: screen X centred on 88, screen Y from viewCenterY, and
     * the depth divisor. scale = 327680 / depth, so depth 640 gives 512, which is where render
     * caps it.
     */
    public static int screenX;
    public static int screenY;
    public static int worldY;
    public static int viewDepth;
    public static int scale;
    /**
     * Scale of the last racer drawn, passed on to drawSparks.
     */
    public static int lastScale = -1;

    /**
     * Set by draw for racers in state 7 or 8 or with no health, excluding kinds 4 and 5. render
     * then takes its crash branch once stateTimer reaches 80, or at once when flipped.
     */
    public static boolean drawShadow = false;

    /**
     * Group chosen by chooseFrame, read by render.
     */
    public static int frameBase = 0;

    /**
     * Player projection terms filled by projectPlayer. Later in drawPlayer, drawOffX and drawOffY
     * are reused as effect offsets and drawOffH as the spark shift, so their meaning depends on
     * the step. sprX and sprY hold the player's screen position.
     */
    public static int drawOffX,

              drawOffY,

              drawOffH,

              sprX,

              sprY;

    /**
     * Set by updateEffects. needDraw asks drawPlayer to show sprites[1] (landing or turbo flame),
     * and needAlert asks it to show sprites[2].
     */
    public static boolean needDraw   = false,
                          needAlert  = false;

    /**
     * Cleared in the late part of a state 9 crash, when the wreck is drawn from sprites[1] instead
     * of the full body set.
     */
    public static boolean drawIcon = true;

    /**
     * Scratch values for the player draw methods: the body group, the effect group (13..16) and
     * the sign that mirrors the effect offset.
     */
    public static int animFrame,
              fxCode,
              fxDir;

    /**
     * Filled by computeLanes. Lane 0 sits at introStep and each following lane is enterStep
     * further right; there are four entries, so layerCount above 4 would overrun them.
     */
    public static int[] laneX = new int[4];	// X de cada faixa

    /**
     * Blocked flags come from racers ahead, tunnel walls and player avoidance. laneFree is rebuilt
     * as their negation at the end of computeLanes, and nearestFreeLane reads only laneFree.
     */
    public static boolean[] laneBlocked = new boolean[4];	// faixa está bloqueada
    public static boolean[] laneFree = new boolean[4];		// faixa está livre (inverso)

    /**
     * Number of lanes in use, copied from layerCount by computeLanes.
     */
    public static int laneCount;
    public static int curLane;	// faixa atual
    /**
     * The lane that fully contains the player, found through laneFor. It keeps the previous value
     * while the player straddles two lanes.
     */
    public static int targetLane;

    /**
     * Filled by collectNearby with racers up to 20000 units ahead. Only the first entries, up to
     * the count it returns, are valid for the current frame.
     */
    public static Racer[] nearby = new Racer[16];		// competidores próximos (até 16)

    /**
     * Copies of the player's speedTable entries 1..3, velocity and posX, taken by tickCollide for
     * the mode methods.
     */
    public static int refSpeedLow;
    public static int refSpeedMid;
    public static int refSpeedTop;
    public static int refVelocity;
    public static int refPosX;
    /**
     * cruiseSpeed is the rival's cruising speed: speedTable[1] times slotStats[slot][0] / 256. For
     * example, 8000 with 192 gives 6000.
     */
    public static int cruiseSpeed;
    /**
     * gapToPlayer is the rival's along-track distance ahead of the player, negative when behind.
     */
    public static int gapToPlayer;
    public static int playerLane;
    /**
     * curveHere is pointX of the rival's segment. It is non-zero on curves, where tickReturn moves
     * the rival toward an outer lane.
     */
    public static int curveHere;
    /**
     * moveDelta is the lateral speed sent to advance. goalX and goalLane are the aim of the
     * current mode.
     */
    public static int moveDelta;
    public static int goalX;
    public static int goalLane;
    /**
     * Mean player velocity over the current averaging window, kept in GameCore. The window
     * restarts every 3000 ms and whenever a rival parks in mode 3.
     */
    public static int avgSpeed;

    /**
     * True when another rival is active in a mode other than 3 or 4; in tickFinish, also when the
     * chaser is active. It keeps a waiting rival from coming back.
     */
    public static boolean othersActive;

    /**
     * heightOffset is the rival's along-track offset from the player, passed to setTrackPos, and
     * heightGoal is its target. ownWide and playerWide are the two widths for the overlap test in
     * tickChase.
     */
    public static int heightOffset;
    public static int heightGoal;
    public static int heightRatio;
    public static int ownWide;
    public static int playerWide;

    // Quão fora da pista está (2 = na borda, 1 = além dela).
    public static byte edgeLevel;

    /**
     * Lateral input for the player's advance call. tickPhysics resets it to 0 each frame and
     * handleKeys sets it to plus or minus stats[2] or stats[3].
     */
    public static int steerDir = 0;

    /**
     * Milliseconds between the stored tap time and the current press. A value of 900 or less arms
     * a dash.
     */
    public static long tapDelay;

    /**
     * Temporary shared by accelerate, updateSlope and advance; its value means nothing between
     * calls.
     */
    public static int scratch;
    /**
     * slopeDelta is the current segment's angle minus the angle where the move started. A value of
     * -16 or less launches the racer.
     */
    public static int slopeDelta;
    /**
     * timeScale is dt scaled to 1024 per second (40 ms gives 40), used to turn per-second rates
     * into one frame's worth.
     */
    public static int timeScale;
    public static int slopeHere;
    public static int dirSign;
    /**
     * maxAccel is the braking rate, halved for the player off the road unless braking. steerRate
     * and steerDecay are the per-frame turnAngle changes that reach full lock (32768) in stats[0]
     * ms and release it in stats[1] ms.
     */
    public static int maxAccel;
    public static int steerRate;
    public static int steerDecay;

    /**
     * sideHit marks states 3..6, where a slide into the wall side is cancelled. crashing marks
     * states 7 and 8, where no steering is applied.
     */
    public static boolean sideHit;
    public static boolean crashing;

    /**
     * Steering and curve terms from steerInput, in fixed point with 10 or 15 fraction bits.
     */
    public static int steerDelta;
    public static int steerOut;
    public static int curveForce;
    public static int speedRatio;
    public static int driftForce;
    /**
     * Running sum of every lateral push applied by steerFrames.
     */
    public static int pushTotal = 0;

    /**
     * Cria o competidor com a quantidade de sprites informada.
     * @param kind: 0=jogador, 1=rival, 2=tráfego, etc.
     */
	public Racer(int kind, int spriteCount) {
		// A spriteCount of 0 or less leaves sprites null. setFrameAll and drawAll index up to
		// sprites[7], so a racer drawn through them needs at least eight sprites.
		this.kind = (byte)kind;
		int maxSprites = spriteCount;
		if (maxSprites > 0) {
			this.sprites = new Animation[maxSprites];
			for (int i = 0; i < maxSprites; i++) {
				this.sprites[i] = new Animation();
			}
		} else {
			this.sprites = null;
		}
		// Seven entries indexed by rank + 1, so rank -1 (braking) reads entry 0.
		this.accelTable = new int[7];
		this.speedTable = new int[7];
		this.flipped = false;
}

    /**
     * Atualiza um item na pista: depois de coletado acompanha o jogador subindo
     * até sumir; senão avança com metade do passo do jogador e some ao ficar para trás.
     */
	public final void advanceRace() {
          if (!active) {
            return;
        }

        // flags 1 means the item was picked up by useItem. It then rides with the player, and bob
        // grows each frame until it passes 200, when the item is switched off. With frameDelta 50,
        // bob goes 0, 6, 14, 25 and so on.
        if (flags == 1) {

            subPos = GameCore.focusEntry.subPos;

            posX = GameCore.focusEntry.posX;

            trackPos = GameCore.focusEntry.trackPos;

            bob += 5 * GameCore.frameDelta / 50;

            bob *= 4;
            bob /= 3;

            if (bob > 200) {

                active = false;
                flags = 0;
            }
            return;
        }

        // An uncollected item drifts forward at half the player's step. The prev fields are saved
        // first because collidesWith compares them with the new ones.
        if (GameCore.focusEntry.step >> 1 > 0) {

            prevSubPos = subPos;
            prevTrack = trackPos;
            prevPosX = posX;

            subPos += GameCore.focusEntry.step >> 1;
            step = GameCore.focusEntry.step >> 1;

            slide = 0;

            // One wrap is enough while half the player's step stays below 1000.
            if (subPos >= 1000) {

                subPos -= 1000;
                ++trackPos;

                if (trackPos >= GameCore.trackLength) {

                    trackPos -= GameCore.trackLength;
                }
            }
        }

        // Once the item is more than 1000 units (one segment) behind the player, it is switched
        // off. Types 1 and 4 also write -4096 into pointFlags at their tile index, as useItem does
        // on pickup.
        if (trackGap(this, GameCore.focusEntry) < -1000) {

            active = false;

            if (slipVel == 4 || slipVel == 1) {

                GameCore.pointFlags[tile] = -4096;
            }
        }
    }

    /**
     * Testa se dois competidores se tocam: sobreposição lateral (ou cruzamento
     * entre quadros) e distância ao longo da pista dentro dos comprimentos.
     */
	public final boolean overlaps(int x1, int w1, int prev1, int x2, int w2, int prev2, int gap, int prevGap, int length1, int length2) {

        // Half widths; the shift drops one unit from an odd width.
        int halfA = w1 >> 1;
        int halfB = w2 >> 1;

        boolean result = true;

        int xOverlap = 1;

        // The boxes are apart and kept the same left-right order since the previous frame, so a
        // racer that jumped across the other still counts as touching. The first bracket fails
        // when this racer was right of the other and is now at or left of it. The second fails
        // when it was left and is now at or right.
        if ((x1 + halfA < x2 - halfB || x1 - halfA > x2 + halfB) && ((prev1 <= prev2 || x1 > x2) && (prev1 >= prev2 || x1 < x2))) {
            result = false;
            xOverlap = 0;
        }

        if (xOverlap != 0) {
            // A positive gap (this racer ahead) must be smaller than the other's length, and a
            // negative one smaller in size than this racer's length; gap 500 against length2 400
            // is clear. A gap that flipped from prevGap ≥ 0 to negative in one frame still counts,
            // e.g. prevGap 100, gap -900.
            if (gap >= 0 && gap >= length2 || gap < 0 && Math.abs(gap) >= length1) {
                result = false;
                if (prevGap >= 0 && gap < 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Aplica o efeito do item coletado conforme o seu tipo.
     */
	public final void useItem(Racer target, int distance) {
			  // flags 1 makes advanceRace carry the item with the player until it fades.
			  // collidesWith treats any non-zero flags as already collected.
			  flags = 1;

			  // slipVel holds the item type. Type 3 sets moveTimer, 0 adds one gear up to 8, 1
			  // raises gear to 8, 2 zeroes a positive carX, and 4 adds 10000 to bonusScore and
			  // counters[18]. Types 1, 4 and 2 (only when carX was positive) also write -4096 into
			  // pointFlags.
			  switch (slipVel) {
			    case 3:
			      GameCore.moveTimer = 10000;
			      break;

			    case 0:
			      if (GameCore.gear < 8) {
			        GameCore.gear++;
			      }
			      break;

			    case 1:
			      if (GameCore.gear < 8) {
			        GameCore.gear = 8;
			      }
			      GameCore.pointFlags[this.tile] = -4096;
			      break;

			    case 2:
			      if (GameCore.carX > 0) {
			        GameCore.carX = 0;
			        GameCore.pointFlags[this.tile] = -4096;
			      }
			      break;

			    case 4:
			      GameCore.bonusScore += 10000;
			      GameCore.pointFlags[this.tile] = -4096;
			      GameCore.counters[18] += 10000;
			      break;

			    default:
			      break;
			  }
			}

    /**
     * Resolve uma batida de frente/traseira: o perdedor sofre dano e é empurrado.
     */
    public final void resolveCollision(Racer opponent, int distance) {
          // Traffic (kind 2) keeps its speed so tickState can restore it when state 1 ends after
          // 560 ms.
          if (loser.kind == 2) {
            loser.savedSpeed = loser.velocity;
        }

        // A reverse-running loser is stopped dead and put in state 1, which tickState ends by
        // switching it off after 35 ms.
        if (loser.reverse) {

            winner.setMode(9, true);
            loser.velocity = 0;
            loser.setMode(1, true);
            GameCore.triggerHint(winner, loser);
        } else if (loser.state != 1) {

                // A loser already in state 1 gets no new damage or push, only the repositioning at
                // the end. targetSpeed is the along-track push force for state 1: 1500 when this
                // racer is kind 1, 3500 otherwise.
                if (kind == 1) {

                    loser.targetSpeed = 1500;
                } else {

                    loser.targetSpeed = 3500;
                }

                // The turbo bonus applies whoever the two racers are.
                placeRank = GameCore.focusEntry.rank;
                pushAmount = 8;

            // Com turbo ativo o dano cresce com o nível.
            if (GameCore.playerState[2] != 1 && placeRank >= 1 && GameCore.raceTime < 800) {
                if (placeRank == 1) {
                    pushAmount = 25;
                } else if (placeRank == 2) {

                        pushAmount = 50;
                } else {

                    pushAmount = 100;
                }
            }

            // damage changes health only for kinds 1 and 3; other losers keep 100.
            loser.damage(pushAmount);

            // A destroyed loser is thrown off the road: state 8 when this racer is right of the
            // opponent, else 7. For 400 ms, tickState pushes state 8 toward larger posX and state
            // 7 toward smaller.
            if (loser.healthOf() <= 0) {

                GameCore.startBarBlink();

                ownWidth = 0;
                while (ownWidth < 2) {
                    ownWidth++;
                }

                targetSpeed = 700;

                loser.setMode(ownX > otherX ? 8 : 7, true);
            } else {

                loser.setMode(1, true);
            }

            // The loser moves on at the winner's speed, keeping the pair together while the push
            // plays.
            loser.velocity = winner.velocity;

            // The winner wiggles for 560 ms in state 2. hint records the impact side (2 when this
            // racer is right of the opponent) and must follow setMode, which clears it.
            winner.setMode(2, true);

            winner.hint = ownX > otherX ? (byte) 2 : (byte) 1;

            if (loser.kind != 1) {

                // Hitting anything but a kind 1 racer costs the winner 5 % of its speed, e.g.
                // 10000 becomes 9500.
                winner.velocity = winner.velocity * 95 / 100;
            }

            GameCore.triggerHint(winner, loser);
        }

        // The loser is placed one winner length ahead. setTrackPos copies the winner's position
        // and then moves by stats[6], wrapping segments: segment 10 at 800 plus 400 gives segment
        // 11 at 200. This runs in every branch.
        loser.setTrackPos(winner.trackPos, winner.subPos, winner.stats[6]);
    }

    /**
     * Empurrão lateral: a força depende do esterço do vencedor.
     */
	public final void pushAway(Racer other, int distance) {
          // Uses last frame's positions. A loser right of the winner is later given state 3 and
          // pushed right, and the winner gets the opposite state.
          otherSide = loser.prevPosX > winner.prevPosX ? 3 : 4;
            ownSide = loser.prevPosX > winner.prevPosX ? 4 : 3;

        // Push force grows with the winner's steering: (700·|turnAngle|/32768 + 700)·stats[4]/100.
        // Half lock with stats[4] 100 gives 1050, full lock 1400.
        loser.targetSpeed = 700;

        loser.targetSpeed *= Math.abs(winner.turnAngle);
        loser.targetSpeed /= 32768;
        loser.targetSpeed += 700;
        loser.targetSpeed *= winner.stats[4];
        loser.targetSpeed /= 100;

        // The player leaning fully (side ±2) always pushes with 1500.
        if (winner == GameCore.focusEntry && Math.abs(winner.side) == 2) {

            loser.targetSpeed = 1500;
        }

        int depth;

        // Damage also follows steering: |turnAngle|·15/32768, clamped to 1..15, then scaled by
        // stats[4]/100; half lock gives 7. The clamp comes before scaling, so a stats[4] under 100
        // can still bring it to 0.
        if ((depth = Math.abs(winner.turnAngle) * 15 >> 15) > 15) {
            depth = 15;
        }

        if (depth <= 0) {
            depth = 1;
        }

        depth = depth * winner.stats[4] / 100;

        loser.damage(depth);
        // Ramming costs the winner a flat 3.
        winner.damage(3);

        // A winner destroyed by that cost is knocked off the road and placed at the loser's
        // lateral position. addPoints receives this racer, which may be either one of the pair.
        if (winner.healthOf() <= 0) {

            winner.setMode(otherSide == 3 ? 7 : 8, true);

            winner.targetSpeed = 1000;
            winner.posX = loser.posX;

            GameCore.addPoints(this);
        }
    }

    /**
     * Choque lateral: decide quem empurra pelo movimento lateral e separa os dois.
     */
    public final void orderCollision(Racer other, int distance) {
        // The winner of a side hit is decided by who moved toward whom, using last-frame
        // positions.
        myLat = lastSlide;
        otherLat = other.lastSlide;
        otherSide = 0;
        aAhead = false;
        bAhead = false;

        // At the same lateral position both count as moving in, so the tie is settled by steering
        // below.
        if (other.prevPosX == prevPosX) {
            aAhead = true;
            bAhead = true;
        } else if (other.prevPosX < prevPosX) {
            if (otherLat > 0) {
                aAhead = true;
            } else {
                aAhead = false;
            }
            if (myLat < 0) {
                bAhead = true;
            } else {
                bAhead = false;
            }
        } else {
            if (otherLat < 0) {
                aAhead = true;
            } else {
                aAhead = false;
            }
            if (myLat > 0) {
                bAhead = true;
            } else {
                bAhead = false;
            }
        }

        // Neither moved toward the other. This racer wins only when it moved away and the other
        // stood still; every other case goes to the other racer.
        if (!bAhead && !aAhead) {
            if (otherLat == 0 && myLat == 0) {
                winner = other;
                loser = this;
            } else if (otherLat == 0) {
                winner = this;
                loser = other;
            } else if (myLat == 0) {
                winner = other;
                loser = this;
            } else {
                winner = other;
                loser = this;
            }
        } else if (bAhead && !aAhead) {
            winner = this;
            loser = other;
        } else if (!bAhead && aAhead) {
            winner = other;
            loser = this;
        } else if (other.turnAngle == turnAngle) {
            winner = other;
            loser = this;
        } else if (Math.abs(other.turnAngle) > Math.abs(turnAngle)) {
            winner = other;
            loser = this;
        } else {
            winner = this;
            loser = other;
        }

        // pushAway sets the push force, the damage and the two states stored in otherSide and
        // ownSide.
        pushAway(other, distance);

        // A destroyed loser leaves the road with force 1000 instead of taking the side push.
        if (loser.healthOf() <= 0) {
            GameCore.startBarBlink();
            if (loser.kind != 3) {
                ownWidth = 0;
                while (ownWidth < 2) {
                    ownWidth++;
                }
            }
            loser.setMode(otherSide == 3 ? 8 : 7, true);
            loser.targetSpeed = 1000;
        } else {
            // The loser takes the side state with spinning false, so tickState gives it a 200 ms
            // cooldown when the state ends. A surviving winner recoils the other way with a
            // quarter of the force and spinning true, which skips that cooldown.
            loser.setMode(otherSide, true);
            loser.spinning = false;
            if (winner.healthOf() > 0) {
                winner.setMode(ownSide, true);
                winner.targetSpeed = loser.targetSpeed / 4;
                winner.spinning = true;
            }
        }

        winner.turnAngle = 0;
        GameCore.triggerHint(winner, loser);

        // Afasta o perdedor pela maior das larguras.
        short gap = winner.stats[5];
        if (winner.stats[5] < loser.stats[5]) {
            gap = loser.stats[5];
        }
        // The loser ends up the larger width plus 10 away on its own side. With the winner at 0,
        // widths 300 and 250, and the loser coming from the left, the loser lands at -310.
        // prevPosX is set too, so the next overlap test sees no crossing.
        if (winner.prevPosX > loser.prevPosX) {
            loser.posX = winner.posX - gap - 10;
        } else {
            loser.posX = winner.posX + gap + 10;
        }
        loser.prevPosX = loser.posX;
        loser.turnAngle = 0;
    }

    /**
     * Verifica e resolve a colisão com outro competidor.
     */
    public final boolean collidesWith(Racer opponent, int distance) {
          // All collisions are off while raceStage is past detailThreshold.
          if (GameCore.raceStage > GameCore.detailThreshold) {
            return false;
        }

        // Só entra em choque com competidores próximos.
        if (Math.abs(this.trackGap(this, opponent)) >= 2000) {
            return false;
        }

        // Racers in the air (flag bit 2) only touch others in the air.
        aFlagged = (flags & 2) != 0;
        bFlagged = (opponent.flags & 2) != 0;

        if (aFlagged && !bFlagged) {
            return false;
        }
        if (!aFlagged && bFlagged) {
            return false;
        }

        // Mode 4 is a rival parked out of view by tickFinish, so it never collides.
        if (mode == 4 || opponent.mode == 4) {
            return false;
        }

        // Itens usam caixa fixa.
        if (kind == 4) {
            ownWidth = 300;
            ownHeight = 400;
        } else {
            ownWidth = stats[5];
            ownHeight = stats[6];
        }

        ownX = posX;
        otherX = opponent.posX;

        // relX is how far this racer is ahead of the opponent now; relY is the same measure one
        // frame earlier.
        relX = this.trackGap(this, opponent);
        relY = this.laneGap(this, opponent);

        otherWidth = opponent.stats[5];
        otherHeight = opponent.stats[6];

        // overlaps receives relY as prevGap, so a pass-through between frames still hits.
        overlapping = this.overlaps(ownX, ownWidth, prevPosX, otherX, otherWidth, opponent.prevPosX, relX, relY, ownHeight, otherHeight);

        // Kind 6 only reports the contact and resolves nothing.
        if (kind == 6) {
            return overlapping;
        }

        // Cleared so the resolving methods below fill the pair afresh.
        winner = null;
        loser = null;

        if (overlapping) {

            // Item: coleta.
            if (kind == 4) {

                // An item already picked up (non-zero flags) is ignored.
                if (flags != 0) {
                    return false;
                }

                useItem(opponent, distance);
                return true;
            }

            // A zero along-track gap is a side hit, resolved by orderCollision. Kind 3 reports any
            // contact as a hit but resolves only side hits.
            if (relX == 0 || kind == 3) {

                if (relX == 0) {

                    orderCollision(opponent, distance);
                }
                return true;
            }

            // Sem colisão durante a recuperação.
            if (state == 1 || opponent.state == 1) {
                return false;
            }

            // Traffic (kind 2) always loses to this racer. Otherwise the opponent wins, and a
            // losing racer already in mode 1 is left alone.
            if (opponent.kind == 2) {

                loser = opponent;
                winner = this;
            } else {
                loser = this;
                winner = opponent;

                if (loser.mode == 1) {
                    return true;
                }
            }

            resolveCollision(opponent, distance);
            return true;
        }
        return false;
    }

    // Testa sobreposição de dois intervalos (em qualquer ordem).
    public static final boolean rangesOverlap(int lo1, int hi1, int lo2, int hi2) {
    	// The ends are swapped so either order works. Touching is asymmetric: (0,10) against
    	// (10,20) overlaps, but (10,20) against (0,10) does not, because lo1 equal to hi2 fails
    	// while hi1 equal to lo2 passes.
    	boolean overlap = true;
        if (lo1 > hi1) {
            int swap = lo1;
            lo1 = hi1;
            hi1 = swap;
        }

        if (lo2 > hi2) {
            int swap = lo2;
            lo2 = hi2;
            hi2 = swap;
        }

        if (lo1 >= hi2 || hi1 < lo2) {
            overlap = false;
        }

        return overlap;
    }

    // Converte o código da tile em posição ao longo do segmento.
    public final int laneOf(int raw) {
        // raw is a sign-extended short, so raw >> 14 is -2..1, and negative quarters wrap by
        // adding 4. The result is 0, 1000, 2000 or 3000: 16384 gives 1000, -16384 gives 3000.
        int quarter;
        return 1000 * ((quarter = raw >> 14) >= 0 ? quarter : 4 + quarter);
    }

    // Entra no estado de batida em barreira/obstáculo.
    public final void setState(int newState) {

    	// Re-entering the current state does nothing, so repeated contact with a barrier does not
    	// restart the timer or repeat the damage.
    	if (newState == state) {
            return;
        }

        // For the player, states 5 and 6 set a side push of 1000, which tickState applies over 350
        // ms. Steering, slide and tile are zeroed so no input carries into the hit.
        if (this == GameCore.focusEntry) {

            if (newState == 9) {

                targetSpeed = 1500;
            }

            else if (newState == 5 || newState == 6) {

                targetSpeed = 1000;
            }

            turnAngle = 0;
            slide = 0;
            tile = 0;

            setMode(newState, true);
            return;
        }

        // A kind 3 racer ignores barriers while the player is in state 9.
        if (kind == 3 && GameCore.focusEntry.state == 9) {
            return;
        }

        // Joga o competidor para fora da pista e o elimina.
        int limit = GameCore.cameraSpread;

        // The edge is the road half-width, halved in tunnels.
        if ((GameCore.pointZ[trackPos] & 16) != 0) {
            limit >>= 1;
        }

        // A racer left of centre is put on the left edge with state 8, otherwise on the right edge
        // with state 7. damage(healthOf()) then empties its health.
        if (posX < 0) {
            posX = -limit;
            setMode(8, true);
        } else {
            posX = limit;
            setMode(7, true);
        }

        targetSpeed = 1000;

        damage(healthOf());

        // Events depend on the game mode in playerState[2]. Mode 3 reports 24 for slot 0 and 23
        // for the others. Otherwise mode 2 adds points, and kinds 3 and 1 report 21 and 19.
        if (GameCore.playerState[2] == 3) {
            if (slot == 0) {

                GameCore.applyEvent(24);
            } else {

                GameCore.applyEvent(23);
            }
        } else {

            if (GameCore.playerState[2] == 2) {

                GameCore.addPoints(this);
            }

            if (kind == 3) {

                GameCore.applyEvent(21);
            } else if (kind == 1) {

                GameCore.applyEvent(19);
            }
        }

        GameCore.startBarBlink();
    }

    // Colisão com as barreiras de uma tile especial.
    public final void checkTiles(int dt) {

    	// Every part index up to objectPartCount is walked, but only the two named by dataA and
    	// dataB are tested.
    	for (segIndex = 0; segIndex < GameCore.objectPartCount[tileIdx]; ++segIndex) {
            if (segIndex == dataA || segIndex == dataB) {

              short[] seg = GameCore.objectParts[tileIdx][segIndex];

              // Só pode bater de frente logo após entrar no segmento.
              boolean nearTrack = prevTrack == trackPos && subPos > 500;

              // After the inversion, nearTrack is true unless the racer was already in this
              // segment last frame and is past its midpoint. A head-on stop therefore happens only
              // on entry or in the first half.
              nearTrack = !nearTrack;

              boolean hit = false;

              // Barreira pontual.
              if (seg[0] == 3 && fromPrev == 0) {
                segFlag = seg[2];
                segStart = seg[1];
                segEnd = seg[3];

                // Type 3 counts only as a single point (seg[1] equal to seg[3]) with a zero flag.
                // flippedCode mirrors it.
                if (segFlag == 0 && segStart == segEnd) {

                  if (flippedCode != 0) {

                    segStart = -segStart;
                    segEnd = -segEnd;
                  }

                  // The point must lie inside the lateral span swept this frame. A racer that is
                  // not leaning, or is centred within 50 of the point, is stopped with state 9
                  // when canBlock allows.
                  if (specialKind != 0 && spanLo <= segStart && spanHi >= segStart) {

                    if (nearTrack && (side == 0 || posX > segStart - 50 && posX < segStart + 50) && canBlock) {
                      setState(9);
                      hit = true;
                    }

                    // Otherwise, when canPush allows, a racer right of centre is put halfWidth
                    // left of the point with state 6; any other racer is put halfWidth right of it
                    // with state 5.
                    if (!hit && canPush) {

                      if (posX > 0) {

                        posX = segStart - halfWidth;
                        prevPosX = posX;

                        setState(6);
                      } else {

                        posX = segStart + halfWidth;
                        prevPosX = posX;

                        setState(5);
                      }
                    }
                  }
                }
              }
              // Barreira com largura.
              else if (seg[0] == 1 && fromPrev == 0) {
                // Type 1 spans seg[3] units from seg[1]. The same block-then-push rule applies,
                // using a range overlap in place of the point test. The push position also moves
                // by half the barrier width: start 100, width 200 and halfWidth 150 give -150.
                segStart = seg[1];
                segEnd = segStart + seg[3];
                segFlag = seg[2];

                if (flippedCode != 0) {

                  segStart = -segStart;
                  segEnd = -segEnd;
                }

                if (segFlag == 0 && specialKind != 0 && rangesOverlap(spanLo, spanHi, segStart, segEnd)) {

                  if (nearTrack && (side == 0 || rangesOverlap(posX - 50, posX + 50, segStart, segEnd)) && canBlock) {
                    setState(9);
                    hit = true;
                  }

                  if (!hit && canPush) {

                    if (posX > 0) {

                      posX = segStart - halfWidth - seg[3] / 2;
                      prevPosX = posX;

                      setState(6);
                    } else {

                      posX = segStart + halfWidth + seg[3] / 2;
                      prevPosX = posX;

                      setState(5);
                    }
                  }
                }
              }
              // Parede diagonal entre dois pontos.
              else if (seg[0] == 2) {
                // Type 2 holds three points, each an X and a packed word. The word's low 13 bits
                // are a height, and laneOf of it gives the along position. The two zero-height
                // points form the wall; one zero gives no wall, and a third zero clears both
                // picks.
                int[] xs = new int[] { seg[1], seg[3], seg[5] };
                int[] heights = new int[] { seg[2] & 8191, seg[4] & 8191, seg[6] & 8191 };
                int[] along = new int[] { this.laneOf(seg[2]), this.laneOf(seg[4]), this.laneOf(seg[6]) };

                if (flippedCode != 0) {
                  for (int k = 0; k < 3; ++k) {
                    xs[k] = -xs[k];
                  }
                }

                int gapA = -1;
                int gapB = -1;

                for (int k = 0; k < 3; ++k) {
                  if (heights[k] == 0) {
                    if (gapA == -1) {
                      gapA = k;
                    } else if (gapB == -1) {
                      gapB = k;
                    } else {
                      gapA = -1;
                      gapB = -1;
                    }
                  }
                }

                if (gapA != -1 && gapB != -1 && rangesOverlap(posX - halfWidth, posX + halfWidth, xs[gapA], xs[gapB])) {
                  int lo = along[gapA];
                  int hi = along[gapB];
                  int pos;
                  // Orders the two along positions so lo ≤ hi.
                  if (hi < lo) {
                    pos = along[gapB];
                    hi = along[gapA];
                    lo = pos;
                  }

                  // pos adds 1000 when the tile belongs to the previous segment, putting the racer
                  // on that segment's scale. Inside [lo, hi), a racer right of centre gets state 6
                  // and any other gets state 5.
                  pos = fromPrev * 1000 + subPos;
                  if (pos >= lo && pos < hi) {
                    if (posX > 0) {
                      setState(6);
                    } else {
                      setState(5);
                    }
                  }
                }
              }
            }
          }

	}

    // Colisão com um obstáculo da pista (somente o jogador).
    public final void checkObstacle(int dt) {

    	      byte hitType = -1;
    	      byte hitGroup = -1;
    	      byte hitFrame = -1;

    	      // The obstacle's centre comes from spriteIds. Its width comes from segmentLength for
    	      // the type held in the low byte of spriteFlags.
    	      short center = GameCore.spriteIds[tileIdx];
    	      int type = GameCore.spriteFlags[tileIdx] & 255;
    	      int width = GameCore.segmentLength[type];

    	      // Where the racer started this frame within the segment; 0 when it has just come
    	      // from an earlier segment.
    	      int offset = this.prevSubPos;
    	      if (this.prevTrack < this.trackPos) {
    	         offset = 0;
    	      }

    	      // The bounds sit half the obstacle width plus half the racer length on each side of
    	      // mid-segment (500). The lateral test runs when the racer is now at or past the far
    	      // bound, started at or before the near bound, or did not move forward. Width 200 and
    	      // stats[6] 400 give bounds 800 and 200.
    	      if (this.subPos >= 500 + (width / 2 + this.stats[6] / 2)
    	         || offset <= 500 - (width / 2 + this.stats[6] / 2)
    	         || offset >= this.subPos) {

    	         byte tileBits = GameCore.segmentFlagA[type];
    	         if (rangesOverlap(this.posX - halfWidth, this.posX + halfWidth, center - (width >> 1), center + (width >> 1))) {
    	            // Knock-back direction. X is the centre offset as a percent of the combined
    	            // half widths (-100..100), and Y is 110 minus its size. Both scale with player
    	            // speed and shrink for wide obstacles. Centre 0, posX -100, halfWidth 150,
    	            // width 200 and velocity 12800 give X 40 → 2000 → 2 and Y 70 → 3500 → 3.
    	            GameCore.hitDirX = (center - this.posX) * 100 / (halfWidth + (width >> 1));
    	            GameCore.hitDirY = 110 - Math.abs(GameCore.hitDirX);
    	            GameCore.hitDirX *= GameCore.focusEntry.velocity >> 8;
    	            GameCore.hitDirY *= GameCore.focusEntry.velocity >> 8;
    	            GameCore.hitDirX /= 10 * (width >> 1);
    	            GameCore.hitDirY /= 10 * (width >> 1);

    	            // With bit 2 of segmentFlagA set and background data present, three bytes
    	            // choose the debris effect, the track entry gets -4096 and hitTimer restarts.
    	            // Obstacles with bit 2 never change the racer's state.
    	            if ((tileBits & 2) != 0 && GameCore.backgroundData[type] != null) {
    	               hitType = GameCore.backgroundData[type][0];
    	               hitFrame = GameCore.backgroundData[type][1];
    	               hitGroup = GameCore.backgroundData[type][2];
    	               GameCore.pointFlags[this.trackPos] = -4096;
    	               GameCore.hitTimer = 0;
    	            }

    	            // Without bit 2, a racer that is not leaning, or one within 50 of the span, is
    	            // stopped with state 9. A racer leaning right gets state 6, and one leaning
    	            // left gets state 5.
    	            if (this.side == 0 || rangesOverlap(this.posX - 50, this.posX + 50, center - width / 2, center + width / 2)) {
    	               if ((tileBits & 2) == 0) {
    	                  this.setState(9);
    	               }
    	            } else if (this.side > 0) {
    	               if ((tileBits & 2) == 0) {
    	                  this.setState(6);
    	               }
    	            } else if ((tileBits & 2) == 0) {
    	               this.setState(5);
    	            }

    	            if (hitType >= 0) {
    	               // Frames 0..9 map to sprite ids 74..83 for sprites[3]. A failing setGroup
    	               // is ignored, and the sprite faces forward unless the tile is mirrored.
    	               if (hitFrame < 10) {
    	                  GameCore.focusEntry.sprites[3].spriteId = (short)(74 + hitFrame);
    	                  try {
    	                     GameCore.focusEntry.sprites[3].setGroup(hitGroup);
    	                  } catch (Exception e) {
    	                  }

    	                  GameCore.focusEntry.sprites[3].forward = flippedCode == 0;
    	               }

    	               // Bit 1 also cuts speed by a third of the current rank's target speed,
    	               // never below 0.
    	               if ((tileBits & 1) != 0) {
    	                  this.velocity -= this.speedTable[this.rank + 1] * 33 / 100;
    	                  if (this.velocity < 0) {
    	                     this.velocity = 0;
    	                  }
    	               }

    	               GameCore.applyEvent(9);
    	            }
    	         }
    	      }

    	}

    // Colisão com as bordas e as tiles da pista.
    public final void updateTrack(int dt) {

    	// isPlayer is static and refreshed on each call, so it only describes the racer being
    	// updated.
    	isPlayer = this == GameCore.focusEntry;

        if (GameCore.raceStage > GameCore.detailThreshold) {
            return;
        }

        halfWidth = stats[5] / 2;

        lanePart = (GameCore.pointZ[trackPos] & 12) >> 2;

        inTunnel  = (GameCore.pointZ[trackPos] & 16) != 0;

        // Walls exist on the left with part 2 or 3, on the right with part 1 or 3, and on both
        // sides in a tunnel. Without a wall the racer may pass the limit.
        wallLeft  = inTunnel || lanePart == 3 || lanePart == 2;
        wallRight = inTunnel || lanePart == 3 || lanePart == 1;

        // No túnel a faixa jogável tem metade da largura.
        if (inTunnel) {
            minX = -GameCore.cameraSpread / 2 + halfWidth;
            maxX = GameCore.cameraSpread / 2 - halfWidth;
        } else {
            minX = -GameCore.cameraSpread + halfWidth;
            maxX = GameCore.cameraSpread - halfWidth;
        }

        // Hitting a wall clamps the centre to the limit and starts the side state (5 on the left,
        // 6 on the right). Tile checks are skipped for this frame.
        if (posX < minX && wallLeft) {
            posX = minX;
            setState(5);
            return;
        }

        if (posX > maxX && wallRight) {
            posX = maxX;
            setState(6);
            return;
        }

        // Faixa lateral varrida para colisão com tiles fixas.
        if (posX == prevPosX) {
            spanLo = posX - halfWidth;
            spanHi = posX + halfWidth;
        } else if (posX > prevPosX) {
            spanLo = prevPosX - halfWidth;
            spanHi = posX + halfWidth;
        } else {
            spanLo = posX - halfWidth;
            spanHi = prevPosX + halfWidth;
        }

      // Usa a tile atual; se vazia, a do segmento anterior.
      tileCode = GameCore.pointFlags[trackPos];
      // A 4097 whose next segment is not 4097 is treated as 4099, the last entry of such a run.
      if (tileCode == 4097 && GameCore.pointFlags[trackPos + 1] != 4097) {
            tileCode = 4099;
      }
      fromPrev = 0;

      // A borrowed 4097 is discarded. fromPrev records that the code came from the previous
      // segment.
      if (tileCode == 0 && trackPos > 0) {
            tileCode = GameCore.pointFlags[trackPos - 1];
            if (tileCode == 4097) {
                tileCode = 0;
            }
            if (tileCode != 0) {
                fromPrev = 1;
            }
        }

        if (tileCode != 0) {
            code = tileCode;
            codeKind = code & 0xF000;
            inAir = (flags & 4) != 0;
            flippedCode = code & 0x800;
            tileIdx = code & 0x7FF;
            // Barrier tiles (kind 0x5000) are checked for the player only, and nothing else runs
            // this frame.
            if (codeKind == 20480 && isPlayer) {
                tileData = GameCore.objectHeights[tileIdx];

                dataA = (tileData & 127) >> 0;
                dataB = (tileData & 16256) >> 7;

                specialKind = (tileData & 49152) >> 14;

                canPush = specialKind == 2 || specialKind == 3;
                canBlock = specialKind == 1 || specialKind == 3;

                checkTiles(dt);
                return;
            }

            // On the first half of a 4096 segment, the only effect is a state 9 stop while flag
            // bit 4 is set.
            if (code == 4096 && subPos < 500) {
                if (inAir) {
                    setState(9);
                    return;
                }

            } else if (code == 4097 || code == 4096 && subPos >= 500 || code == 4099 && subPos < 333) {
                // Any 4097, the second half of 4096 and the first third of 4099 pin an off-road
                // racer to the outer edge, half its width inside cameraSpread, with a side state.
                if (offTrack()) {
                    // Prende na borda externa da pista.
                    posX = (GameCore.cameraSpread - (stats[5] >> 1)) * (posX > 0 ? 1 : -1);

                    if (posX > 0) {
                        setState(6);
                        return;
                    }

                    setState(5);
                    return;
                }
            }
            else if (codeKind == 12288 && fromPrev == 0 && kind == 0) {
                // Obstacle tiles (kind 0x3000) count only on their own segment and only for kind
                // 0.
                checkObstacle(dt);
            }

          }

	}

    // Inicia um estado de animação.
    public final void setMode(int newState, boolean restart) {
        // restart is not read. stateTimer -1 marks a fresh state: tickState plays a sound on the
        // first tick of states 7, 8 and 9 and starts states 3..6 at 0. hint is cleared, so a side
        // mark must be set after this call.
        state = (byte) newState;
        stateTimer = -1;
        hint = 0;
    }

    // Ativa o perseguidor atrás do jogador.
    public static final void spawnChaser() {
        // Only outside pause and while the player is in a state below 7. An already active chaser
        // is left as it is.
        if (!GameCore.paused && GameCore.focusEntry.state < 7) {
            Racer chaserRef = GameCore.bonusObject;
            Racer playerRef = GameCore.focusEntry;
            if (!chaserRef.active) {
                // reset clears slot and mode, so both are set after it. The chaser starts 250
                // units behind the player, in the free lane nearest lane 0, keeping reset's posX
                // when no lane is free.
                chaserRef.reset(playerRef.trackPos, playerRef.subPos);
                chaserRef.active = true;
                chaserRef.setTrackPos(playerRef.trackPos, playerRef.subPos, -250);
                chaserRef.computeLanes(true);
                int lane = chaserRef.nearestFreeLane(0);
                if (lane >= 0) {
                    chaserRef.posX = laneX[lane];
                }
                // The chaser's stats row at carCount gets zeros in columns 0..3, health and
                // maximum health of 100, and place -1.
                chaserRef.slot = GameCore.carCount;
                slotStats[GameCore.carCount][0] = 0;
                slotStats[GameCore.carCount][1] = 0;
                slotStats[GameCore.carCount][2] = 0;
                slotStats[GameCore.carCount][5] = 100;
                slotStats[GameCore.carCount][3] = 0;
                slotStats[GameCore.carCount][4] = slotStats[GameCore.carCount][5];
                slotStats[GameCore.carCount][6] = -1;
                // Mode 5 is the only mode steer acts on.
                chaserRef.mode = 5;
                GameCore.chaserTime = 0;
            }
            return;
        }
    }

    // Movimento do perseguidor: escolhe a posição lateral e a altura relativa ao jogador.
    public final void followPlayer(int dt) {
        // While a rival is attacking, the chaser aims 350 beside the player on its current side.
        // It switches sides when that point reaches chaseMinX or chaseMaxX.
        if (racerAhead) {
            if (posX > chasePlayerX) {
                chaseTargetX = chasePlayerX + 350;
            } else {
                chaseTargetX = chasePlayerX - 350;
            }
            if (chaseTargetX <= chaseMinX) {
                chaseTargetX = chasePlayerX + 350;
            }
            if (chaseTargetX >= chaseMaxX) {
                chaseTargetX = chasePlayerX - 350;
            }
        } else if (chaseHeight != 0) {
            // When not level with the player, the chaser leaves a blocked lane for the nearest
            // free one, holding position if none is free. Otherwise it takes the spot beside the
            // player.
            if (laneBlocked[curLane]) {
                chaseLane = nearestFreeLane(curLane);
                if (chaseLane >= 0) {
                    chaseTargetX = laneX[chaseLane];
                } else {
                    chaseTargetX = posX;
                }
            } else {
                if (posX > chasePlayerX) {
                    chaseTargetX = chasePlayerX + 350;
                } else {
                    chaseTargetX = chasePlayerX - 350;
                }
                if (chaseTargetX <= chaseMinX) {
                    chaseTargetX = chasePlayerX + 350;
                }
                if (chaseTargetX >= chaseMaxX) {
                    chaseTargetX = chasePlayerX - 350;
                }
            }
        } else {
            // Level with the player, lanes are recomputed with player avoidance. The chaser moves
            // into the player's lane unless its own lane is blocked or any lane in between is.
            computeLanes(true);
            if (laneBlocked[curLane] && curLane != targetLane) {
                chaseLane = nearestFreeLane(curLane);
                if (chaseLane >= 0) {
                    chaseTargetX = laneX[chaseLane];
                } else {
                    chaseTargetX = posX;
                }
            } else if (curLane != targetLane) {
                int dir = curLane > targetLane ? -1 : 1;
                boolean blocked = false;
                laneScan = curLane + dir;
                while (laneScan != targetLane) {
                    if (laneBlocked[laneScan]) {
                        blocked = true;
                        break;
                    }
                    laneScan += dir;
                }
                if (blocked) {
                    chaseTargetX = laneX[curLane];
                } else {
                    chaseTargetX = chasePlayerX;
                }
            } else {
                chaseTargetX = chasePlayerX;
            }
        }
        // steerToward turns the aim into a lateral speed for advance, at most stats[2] per second.
        chaseDelta = steerToward(chaseTargetX, stats[2], dt);
        advance(dt, chaseDelta, false);
        // Outside mode 1, with carX below 190 (or below 420 while rightEntry is active), the
        // chaser drops back to 250 behind and is then switched off.
        if (GameCore.playerState[2] != 1 && (GameCore.carX < 190 || GameCore.carX < 420 && GameCore.rightEntry.active)) {
            chaseHeight = laneGapOf(dt, chaseHeight, -250);
            if (chaseHeight <= -250) {
                active = false;
            }
        } else if (racerAhead) {
            // With a rival attacking, it holds 110 behind.
            chaseHeight = laneGapOf(dt, chaseHeight, -110);
        } else if (chasePlayerSpeed > chaseSpeedLow) {
            // A faster player pushes the chaser back 20..250, in proportion to speed between
            // speedTable[1] and [3]. Low 4000, top 12000 and player 8000 give 512, then -115, for
            // a goal of -135. At top speed and -250 the chaser gives up.
            chaseHeightGoal = -20 + (-230 * ((chasePlayerSpeed - chaseSpeedLow << 10) / (chaseSpeedTop - chaseSpeedLow)) >> 10);
            chaseHeight = laneGapOf(dt, chaseHeight, chaseHeightGoal);
            if (chaseHeight <= -250 && chasePlayerSpeed == chaseSpeedTop) {
                active = false;
            }
        } else {
            // With a slow player, overlapping sideways while behind keeps the chaser at least 100
            // back. Otherwise it closes at 150 per second until level.
            short ownW = stats[5];
            short playerW = GameCore.focusEntry.stats[5];
            if (chaseHeight < 0 && rangesOverlap(posX - ownW / 2, posX + ownW / 2, chasePlayerX - playerW / 2, chasePlayerX + playerW / 2)) {
                if (chaseHeight > -100) {
                    chaseHeight = -100;
                }
            } else if (chaseHeight < 0) {
                chaseHeight += 150 * dt / 1000;
                if (chaseHeight > 0) {
                    chaseHeight = 0;
                }
            }
        }
        // chaseHeight is applied as an along-track offset from the player's current position.
        setTrackPos(GameCore.focusEntry.trackPos, GameCore.focusEntry.subPos, chaseHeight);
    }

    // Atualiza o perseguidor e verifica se ele alcançou o jogador.
	public final void steer(int dt) {
        if (!active) {
            return;
        }
        if (GameCore.paused) {
            return;
        }
        // chaserTime counts ms since spawnChaser; the capture checks below need at least 1000.
        GameCore.chaserTime += dt;
        // Outside mode 1, an active chaser stops traffic from spawning.
        if (GameCore.playerState[2] != 1) {
            GameCore.canSpawn = false;
        }
        // A chaser with no health only rides along with the player.
        if (healthOf() <= 0 && active) {
            setTrackPos(GameCore.focusEntry.trackPos, GameCore.focusEntry.subPos, 0);
            return;
        }
        chaseDelta = 0;
        chaseTargetX = 0;
        chaseSpeedLow = GameCore.focusEntry.speedTable[1];
        chaseSpeedTop = GameCore.focusEntry.speedTable[3];
        chasePlayerX = GameCore.focusEntry.posX;
        chasePlayerSpeed = GameCore.focusEntry.velocity;
        computeLanes(false);
        // Starts from the real gap to the player's previous position (negative means behind).
        // followPlayer moves it and writes it back.
        chaseHeight = getDistToPlayerPrev();
        // The lateral limits keep the chaser one width inside the road, which is halved in
        // tunnels.
        roadHalf = GameCore.cameraSpread;
        if ((GameCore.pointZ[trackPos] & 16) != 0) {
            roadHalf >>= 1;
        }
        chaseMaxX = roadHalf - stats[5];
        chaseMinX = -chaseMaxX;

        // racerAhead is true when any rival is active, alive, in mode 1 and has a slot.
        racerAhead = false;
        int i;
        for (i = 0; i < GameCore.rivals.length; i++) {
            Racer rival;
            if ((rival = GameCore.rivals[i]).active && rival.healthOf() > 0 && rival.mode == 1 && rival.slot >= 0) {
                racerAhead = true;
                break;
            }
        }

        switch (mode) {
            case 5:
                // laneScan is overwritten inside followPlayer.
                laneScan = i;
                followPlayer(dt);
                break;
            default:
                break;
        }

        // Capture rules; each one ends in setResult(0).
        Racer pl = GameCore.focusEntry;
        byte plState = pl.state;
        boolean isHit = plState == 9;
        // jamming holds while the player's state 9 is at most two frames old.
        boolean jamming = pl.stateTimer <= 2 * dt;
        boolean armed = plState == 3 || plState == 4;
        boolean usingAdj = (GameCore.focusEntry.flags & 4) != 0 && edgeLevel == 1;
        boolean slow = GameCore.focusEntry.velocity <= 5333;
        int gapX = Math.abs(posX - GameCore.focusEntry.posX);
        int gapZ = Math.abs(trackGap(GameCore.focusEntry, this));

        if (!GameCore.paused) {
            // In the first frames of a player stop, the chaser gives up if rightEntry is active,
            // it is more than 500 away in either axis, or fewer than 1000 ms have passed.
            // Otherwise it freezes on the player and captures once the stop has lasted 440 ms.
            if (isHit) {
                if (jamming && (GameCore.rightEntry.active || gapZ > 500 || gapX > 500 || GameCore.chaserTime < 1000)) {
                    active = false;
                    return;
                }
                goalSpeed = 0;
                velocity = 0;
                posX = prevPosX;
                subPos = GameCore.focusEntry.subPos;
                trackPos = GameCore.focusEntry.trackPos;
                if (GameCore.focusEntry.stateTimer >= 440) {
                    GameCore.setResult((byte) 0);
                }
            } else if (gapX < 300 && gapZ < 50 && usingAdj && slow && armed && GameCore.chaserTime >= 1000) {
                // Close (under 300 sideways and under 50 along), with flag bit 4 set at edgeLevel
                // 1, speed at most 5333, the player in state 3 or 4, and at least 1000 ms elapsed.
                GameCore.setResult((byte) 0);
            }

            // A stopped player within 300 sideways and under 50 along is captured too, while
            // racing detail is on.
            if (!GameCore.paused && pl.velocity == 0 && GameCore.chaserTime >= 1000 && gapX <= 300 && gapZ < 50 && GameCore.raceStage <= GameCore.detailThreshold) {
                GameCore.setResult((byte) 0);
            }
        }
    }

    // Ativa o rival ao lado do jogador.
    public static final void spawnOpponent() {
        Racer rivalRef = GameCore.rightEntry;
        Racer playerRef = GameCore.focusEntry;
        // Only one rightEntry at a time.
        if (rivalRef.active) return;

        // reset clears slot and sets lapTimer to -1, so the slot and timer are set after it.
        GameCore.switchTrack(9, 1);
        rivalRef.reset(0, 0);
        rivalRef.active = true;
        rivalRef.setTrackPos(playerRef.trackPos, playerRef.subPos, 0);
        rivalRef.posX = playerRef.posX;
        // deltaY starts at 1000. updateCamera moves it toward the player's deltaY plus 500 at 800
        // per second.
        rivalRef.deltaY = 1000;
        rivalRef.slot = GameCore.carCount + 1;
        rivalRef.sprites[0].setGroup(0);
        rivalRef.slide = 0;
        // Column 2 is the time limit read by isHurry: 10000 ms, or 500000 in mode 1.
        slotStats[rivalRef.slot][2] = 10000;
        if (GameCore.playerState[2] == 1) {
            slotStats[rivalRef.slot][2] = 500000;
        }
        // Starts lapTimer at 0; tickCountdown advances it.
        rivalRef.resetTimer();
        // The beam cycle and its sign sprite start from zero.
        countdown = 0;
        GameCore.signSprite.group = -1;
        GameCore.signSprite.ended = true;
        GameCore.signSprite.elapsed = 0;
    }

    // Ciclo do feixe do rival: mira, trava e atinge o jogador.
    public final void tickCountdown(int dt) {
        // lapTimer runs even when the beam is halted.
        addTime(dt);

        // The beam runs only when the rival is low enough, the track ahead and here is clear, the
        // player is on the ground, the rival is not leaving, and the player is at or below
        // speedTable[2]. Any failure resets the cycle at the end.
        if (!onObstacle && !obstacleAhead && rivalCar.deltaY <= 1000 && (GameCore.focusEntry.flags & 2) == 0 && !hurry && GameCore.focusEntry.velocity <= GameCore.focusEntry.speedTable[2]) {
            int cVal = 0;
            GameCore.showBeam = true;
            boolean tickBlock5 = true;
            boolean tickBlock6 = true;
            countdown += dt;
            // From 0 to 3000 ms the aim sways around the player, with an amplitude falling from
            // 500 to 0 (250 at 1500 ms).
            if (countdown <= 3000) {
                GameCore.colorValue = 10027008;
                cVal = 500 + -500 * countdown / 3000;
            } else if (countdown <= 5000) {
                // From 3000 to 5000 ms the aim point stays where it was.
                tickBlock5 = false;
                GameCore.colorValue = 16711680;
                cVal = 0;
            } else if (countdown <= 5300) {
                // From 5000 to 5300 ms is the strike. A player within 110 of the aim point during
                // its first 150 ms is put in state 9, and the sign sprite starts group 17 once.
                tickBlock6 = false;
                int cTime = countdown - 5000;
                tickBlock5 = false;
                GameCore.colorValue = 16777215;
                gapToTarget = Math.abs(GameCore.focusEntry.posX - GameCore.beamTargetX);
                if (gapToTarget < 110 && GameCore.focusEntry.state != 9 && cTime <= 150) {
                    GameCore.focusEntry.setMode(9, true);
                }
                if (GameCore.signSprite.ended) {
                    GameCore.signSprite.setGroup(17);
                    GameCore.signSprite.elapsed = 0;
                }
            } else if (countdown <= 7300) {
                // From 5300 to 7300 ms the beam is hidden; after that the cycle restarts.
                GameCore.showBeam = false;
            } else {
                GameCore.showBeam = false;
                countdown = 0;
            }

            // tickBlock5 is false from 3000 to 5300 ms, freezing beamTargetX.
            if (tickBlock5) {
                GameCore.beamSway = GameCore.sineAt((int) (GameCore.tickCount / 4L & 0xffL)) * cVal >> 12;
                GameCore.beamTargetX = GameCore.focusEntry.posX + GameCore.beamSway;
            }
            // Under autoDrive the sway keeps only its sign.
            if (GameCore.autoDrive && GameCore.beamSway != 0) {
                GameCore.beamSway = GameCore.beamSway > 0 ? 1 : -1;
            }
            // The sign sprite is cleared in every phase except the strike.
            if (tickBlock6) {
                GameCore.signSprite.group = -1;
                GameCore.signSprite.ended = true;
                GameCore.signSprite.elapsed = 0;
            }
            return;
        }
        GameCore.showBeam = false;
        countdown = 0;
        GameCore.signSprite.group = -1;
        GameCore.signSprite.ended = true;
        GameCore.signSprite.elapsed = 0;
    }

    // Atualiza o rival: segue o jogador lateralmente e ajusta a altura.
    public final void updateCamera(int dt) {
        // An early return for dt 0 matters: leanFrame below divides by maxStep, which would then
        // be 0.
        if (dt == 0) {
            return;
        }
        if (!active || GameCore.paused || GameCore.raceStage > GameCore.detailThreshold) {
            return;
        }

        rivalCar = GameCore.rightEntry;
        playerCar = GameCore.focusEntry;
        obstacleAhead = false;

        // Looks 1 to 4 segments ahead, wrapped by trackLength.
        for (int j = 1; j < 5; j++) {
            int segIdx2 = (trackPos + j) % GameCore.trackLength;
            short tileHere;
            if ((tileHere = GameCore.pointFlags[segIdx2]) == 4096 || tileHere == 4097) {
                obstacleAhead = true;
                break;
            }
        }

        onObstacle = GameCore.pointFlags[trackPos] == 4096 || GameCore.pointFlags[trackPos] == 4097;

        allowSteer = true;
        if (countdown >= 5000 && countdown <= 5300) {
            allowSteer = false;
        }

        maxStep = 1400 * dt / 1000;
        if (allowSteer) {
            // Aims 200 right of the player. slide acts as a speed: it grows by stepAmt
            // (50·dt/1000) each frame toward the aim, restarts from 0 on a direction change and is
            // capped at maxStep. dt 40 gives stepAmt 2 and maxStep 56.
            int targetX = playerCar.posX + 200;
            int dir = posX > targetX ? -1 : 1;
            gapToTarget = Math.abs(posX - targetX);

            int stepAmt = 50 * dt / 1000;
            // Within one current slide of the aim, the rival snaps to it and slide decays by twice
            // stepAmt until it reaches 0.
            if (gapToTarget <= Math.abs(slide)) {
                posX = targetX;
                if (Math.abs(slide) <= Math.abs(stepAmt * 2)) {
                    slide = 0;
                } else {
                    slide = slide > 0 ? slide - stepAmt * 2 : slide + stepAmt * 2;
                }
            } else {
                if (dir > 0 && slide < 0) {
                    slide = 0;
                }
                if (dir < 0 && slide > 0) {
                    slide = 0;
                }
                slide += dir * stepAmt;

                if (slide > maxStep) {
                    slide = maxStep;
                }
                if (slide < -maxStep) {
                    slide = -maxStep;
                }
                posX += slide;
            }
        }

        // Lean 0..4 from slide over maxStep. It selects groups 1..5 moving left and 7..11 moving
        // right; group 0 is used when still.
        leanFrame = Math.abs(slide) * 4 / maxStep;
        if (leanFrame > 4) {
            leanFrame = 4;
        }
        if (leanFrame < 0) {
            leanFrame = 0;
        }

        if (slide == 0) {
            sprites[0].setGroup(0);
        } else if (slide > 0) {
            sprites[0].setGroup(7 + leanFrame);
        } else if (slide < 0) {
            sprites[0].setGroup(1 + leanFrame);
        }

        hurry = false;
        // Goal height is the player's deltaY plus 500. Each of these adds 800: an obstacle ahead,
        // an expired time limit with no beam in progress, and low carX outside mode 1.
        rivalHeight = GameCore.focusEntry.deltaY + 500;

        if (obstacleAhead) {
            rivalHeight += 800;
        }

        if (isHurry() && countdown == 0) {
            hurry = true;
            rivalHeight += 800;
        }

        if (GameCore.playerState[2] != 1 && GameCore.carX < 345) {
            rivalHeight += 800;
        }

        // Height moves 800 per second and snaps once within one step. At that point, a rival
        // raised because of hurry or low carX is switched off; on an obstacle it also leaves when
        // under 4000 ms of its limit remain.
        heightStep = 800 * dt / 1000;

        if (Math.abs(rivalHeight - rivalCar.deltaY) < heightStep) {
            rivalCar.deltaY = rivalHeight;

            if (hurry) {
                active = false;
            }
            if (GameCore.playerState[2] != 1 && GameCore.carX < 345) {
                active = false;
            }
            if (onObstacle) {
                if (slotStats[slot][2] - lapTimer < 4000) {
                    active = false;
                }
            }
        } else if (rivalCar.deltaY > rivalHeight) {
            rivalCar.deltaY -= heightStep;
        } else {
            rivalCar.deltaY += heightStep;
        }

        // Along the track, the rival always matches the player.
        rivalCar.setTrackPos(playerCar.trackPos, playerCar.subPos, 0);

        if (active) {
            tickCountdown(dt);
        }

        // The rival wins (result 2) when the player's stop has lasted 440 ms and the rival is low,
        // not on an obstacle and has been up for 1000 ms.
        if (!GameCore.paused && GameCore.focusEntry.state == 9 && GameCore.focusEntry.stateTimer >= 440) {
            if (rivalCar.deltaY < 1000 && !onObstacle && lapTimer >= 1000) {
                GameCore.setResult((byte) 2);
            }
        }
    }

    // Desenha as quatro faíscas sob o carro, com deslocamentos conforme a escala.
    public static final void drawSparks(int rs, int px, int py, int px0, int py0, int px1, int py1, int px2, int py2, int px3, int py3) {
        // All four sparks reuse the chaser's sprites[1], and frames step with GameCore.flags so
        // each spark flickers on its own phase. Any drawing failure is swallowed, skipping the
        // remaining sparks.
        Animation sparksA = GameCore.bonusObject.sprites[1];

        try {
            int offX;
            int offY;
            // Offsets depend on scale: 448 and up use the caller's pairs, 175..447 and 75..174 use
            // fixed smaller pairs, and below 75 no offset applies.
            if (rs >= 448) {
                offX = px0;
                offY = py0;
            } else if (rs >= 175) {
                offX = 5;
                offY = 19;
            } else if (rs >= 75) {
                offX = -1;
                offY = 9;
            } else {
                offX = 0;
                offY = 0;
            }

            GameCore.clipGameArea();
            sparksA.setGroup(21);
            sparksA.setFrame(GameCore.flags % 3);
            sparksA.advance(px - offX, py - offY);

            if (rs >= 448) {
                offX = px1;
                offY = py1;
            } else if (rs >= 175) {
                offX = 7;
                offY = 19;
            } else if (rs >= 75) {
                offX = 1;
                offY = 9;
            } else {
                offX = 0;
                offY = 0;
            }

            GameCore.clipGameArea();
            sparksA.setGroup(22);
            sparksA.setFrame(GameCore.flags % 4);
            sparksA.advance(px - offX, py - offY);

            if (rs >= 448) {
                offX = px2;
                offY = py2;
            } else if (rs >= 175) {
                offX = 9;
                offY = 19;
            } else if (rs >= 75) {
                offX = 3;
                offY = 9;
            } else {
                offX = 0;
                offY = 0;
            }

            GameCore.clipGameArea();
            sparksA.setGroup(22);
            sparksA.setFrame((GameCore.flags + 2) % 4);
            sparksA.advance(px - offX, py - offY);

            if (rs >= 448) {
                offX = px3;
                offY = py3;
            } else if (rs >= 175) {
                offX = 12;
                offY = 19;
            } else if (rs >= 75) {
                offX = 5;
                offY = 9;
            } else {
                offX = 0;
                offY = 0;
            }

            GameCore.clipGameArea();
            sparksA.setGroup(21);
            sparksA.setFrame((GameCore.flags + 1) % 3);
            sparksA.advance(px - offX, py - offY);
        } catch (Exception e) {
        }
    }

    // Desenha o quadro proporcional ao tempo decorrido; retorna true no último quadro.
    public final boolean setFrameFit(Animation sprite, int frame, int x, int y, int time, int totalDuration) {
        // A sprite without an id counts as finished and draws nothing.
        if (sprite.spriteId == -1) {
            return true;
        }
        if (time < 0) {
            time = 0;
        }

        boolean finished = false;
        sprite.setGroup(frame);
        int totalFrames = GameCore.sequenceFrameCounts[sprite.spriteId][sprite.group] & 255;
        // Picks the frame in proportion to time: 8 frames over 400 ms at 200 ms gives 4. At 450 ms
        // it clamps to 7 and true is returned. totalDuration must not be 0.
        int calculatedFrame = time * totalFrames / totalDuration;
        if (calculatedFrame > totalFrames - 1) {
            calculatedFrame = totalFrames - 1;
            finished = true;
        }
        sprite.setFrame(calculatedFrame);
        sprite.advance(x, y);
        return finished;
    }

    // Desenha o rival flutuando e o feixe de mira até o jogador.
	public final void drawBody(int x, int y, int view, int along, int zoom) {
        GameCore.clipGameArea();
        Animation body = GameCore.rightEntry.sprites[0];
        // The float phase advances one step per 5 ms over 256 steps and is held at 0 while paused.
        int phase = (int) (Math.abs(GameCore.elapsedMillis) / 5L % 256L);
        if (GameCore.paused) {
            phase = 0;
        }
        int offY = GameCore.sineAt(phase) * 10 >> 12;

        if (GameCore.showBeam) {
            // With the lock-phase colour, the beam shows only on frames where flags bit 0 is
            // clear. In other phases, and while paused, it is always shown.
            boolean visible = (GameCore.flags & 1) == 0;
            if (GameCore.colorValue != 16711680) {
                visible = true;
            }
            if (GameCore.paused) {
                visible = true;
            }
            // Projects the aim point like draw does: position within the segment plus beamTargetX,
            // divided by zoom and centred on 88.
            int projected = GameCore.objectWidths[view] * along / 1000;
            int beamX = 88 + (projected + GameCore.beamTargetX + GameCore.objectWorldX[view]) * GameCore.focalLength / zoom;
            if (visible) {
                GameCore.graphics.setColor(GameCore.colorValue);
                for (int i = 0; i < 2; i++) {
                    // Two adjacent lines make the beam two pixels wide, ending 8 above the
                    // player's screen Y.
                    GameCore.graphics.drawLine(x + i, y + offY, beamX + i, GameCore.playerScreenY - 8);
                }
            }
            if (GameCore.signSprite.group >= 0 && !GameCore.signSprite.ended) {
                GameCore.signSprite.advance(beamX, GameCore.playerScreenY - 8);
            }
        }
        // ended is cleared so the body animation keeps playing.
        body.ended = false;
        body.advance(x, y + offY);
    }

    // Escolhe o quadro do sprite conforme o tipo e o estado.
    public final void chooseFrame() {
        // Kinds 4 and 6 use frame 0; traffic uses 0 or 1 by direction.
        int frameIndex = 0;
        int effectIndex = 0;

        if (kind == 4 || kind == 6) {
            frameIndex = 0;
        } else if (kind == 2) {
            if (!reverse) {
                frameIndex = 0;
            } else {
                frameIndex = 1;
            }
        } else if (kind == 3) {
            if (spinning || state == 1 || state == 2 || state == 0) {
                // The normal frame uses five columns per tilt row (side -2..2 maps to columns
                // 4..0), plus 15 when braking. Tilt 1, side -1 and braking give 5+3+15 = 23.
                frameIndex = tilt * 5 + (2 - side) + ((flags & 1) != 0 ? 15 : 0);
            } else {
                // Side pushes show 31 or 30 during 1..199 ms. Leaving the road shows them for 80
                // ms, then 11 or 9.
                if (state == 3 || state == 4) {
                    if (stateTimer > 0 && stateTimer < 200) {
                        frameIndex = state == 3 ? 31 : 30;
                    } else {
                        frameIndex = tilt * 5 + (2 - side) + ((flags & 1) != 0 ? 15 : 0);
                    }
                } else if (state == 7 || state == 8) {
                    if (stateTimer < 80) {
                        frameIndex = state == 8 ? 31 : 30;
                    } else {
                        frameIndex = state == 7 ? 11 : 9;
                    }
                }
            }
        } else if (kind == 1) {
            // Kind 1 only has frames 0..2 for normal driving; side 2 or -2 keeps frame 0.
            if (spinning || state == 1 || state == 2 || state == 0) {
                if (side == 0) {
                    frameIndex = 2;
                } else if (side == 1) {
                    frameIndex = 1;
                } else if (side == -1) {
                    frameIndex = 1;
                    effectIndex = 1;
                }
            } else {
                if (state == 3 || state == 4) {
                    if (flipped) {
                        frameIndex = 1;
                        effectIndex = 1;
                    } else {
                        frameIndex = 1;
                        if (stateTimer > 0 && stateTimer < 200) {
                            frameIndex = 0;
                        }
                    }
                    if (state == 3) {
                        effectIndex = effectIndex == 0 ? 1 : 0;
                    }
                } else if (state == 7 || state == 8) {
                    // A flipped kind 1 leaving the road steps through three frame pairs, switching
                    // at 66 and 132 ms.
                    if (flipped) {
                        if (stateTimer < 66) {
                            frameIndex = 8;
                            if (state == 8) {
                                frameIndex = 6;
                            }
                        } else if (stateTimer < 132) {
                            frameIndex = 9;
                            if (state == 8) {
                                frameIndex = 5;
                            }
                        } else {
                            frameIndex = 33;
                            if (state == 8) {
                                frameIndex = 32;
                            }
                        }
                    } else if (stateTimer < 80) {
                        frameIndex = 0;
                        if (state == 8) {
                            effectIndex = 1;
                        }
                    } else {
                        frameIndex = 9;
                        if (state == 7) {
                            frameIndex = 11;
                        }
                    }
                }
            }
        }

        // Only frameIdx is taken by draw.
        frameOverride = -1;
        frameIdx = frameIndex;
        frameAlt = effectIndex;
    }

    // Desenha o sprite do competidor já projetado na tela.
    public final void render(int dt) {
        // deltaY is added to the world height before screenY is re-projected, so the sprite is
        // drawn raised.
        worldY += deltaY;
        screenY = GameCore.viewCenterY - worldY * GameCore.focalLength / viewDepth;

        int objSet;
        if (drawShadow && (stateTimer >= 80 || flipped)) {
            // Crash frame 0 until 160 ms into the state, then 1.
            int crashFrame = stateTimer - 80 <= 80 ? 0 : 1;

            if (kind == 3) {
                sprites[1].setGroup(frameBase);
                sprites[1].setFrame(crashFrame);
                sprites[1].advance(screenX, screenY);
            } else if (kind == 1) {
                // A flipped kind 1 borrows the player's body sprite.
                if (flipped) {
                    GameCore.focusEntry.sprites[0].setGroup(frameBase);
                    GameCore.focusEntry.sprites[0].advance(screenX, screenY);
                    return;
                }
                GameCore.shadowSprite.setGroup(frameBase);
                GameCore.shadowSprite.setFrame(crashFrame);
                GameCore.shadowSprite.advance(screenX, screenY);
            }
        } else if (kind == 3) {
            sprites[0].setGroup(frameBase);
            sprites[0].advance(screenX, screenY);
        } else if (kind == 2 || kind == 1 || kind == 4 || kind == 6) {
            Animation mainSprite;

            if (kind == 2) {
                objSet = frameBase;
                mainSprite = GameCore.rivalSprite;
                mainSprite.setGroup(objSet);
            } else if (kind == 1) {
                objSet = frameBase;
                mainSprite = GameCore.opponentSprite;
                mainSprite.setGroup(objSet);
            } else {
                mainSprite = sprites[0];
            }

            // Scale is capped at 512; at that size kind 1 also shares the player's bob.
            if (scale >= 512) {
                scale = 512;
                if (kind == 1 || kind == 3) {
                    screenY -= GameCore.focusEntry.bob;
                }
            }

            // Oncoming traffic with useShadow draws its sprite, then two filled circles: size 6
            // for scale 64..127 and 12 for 128 and up. Below 64 only the sprite is drawn.
            if (GameCore.useShadow && kind == 2 && reverse) {
                GameCore.placeSprite(mainSprite, screenX, screenY - bob, scale, GameCore.objectClipTop[dt], false);
                int shX = 0;
                int shY = 0;
                int shOx = screenX;
                int shOy = screenY;

                if (scale >= 64 && scale < 128) {
                    shX = 6;
                    shY = 4;
                    shOx -= 3;
                    shOy--;
                } else if (scale >= 128) {
                    shX = 12;
                    shY = 7;
                    shOy -= 5;
                    shOx -= 6;
                }

                // Faróis do carro na contramão.
                if (shX > 0) {
                    int oldColor = GameCore.graphics.getColor();
                    GameCore.graphics.setColor(15790335);
                    GameCore.graphics.fillArc(shOx - shY, shOy - bob, shX, shX, 0, 360);
                    GameCore.graphics.fillArc(shOx + shY, shOy - bob, shX, shX, 0, 360);
                    GameCore.graphics.setColor(oldColor);
                    return;
                }
            } else if (!GameCore.useShadow || !reverse || scale >= 128) {
                // The remaining cases draw the sprite when useShadow is off, the racer runs
                // forward, or scale is 128 or more.
                GameCore.placeSprite(mainSprite, screenX, screenY - bob, scale, GameCore.objectClipTop[dt], false);
                return;
            }
        } else if (kind == 5) {
            // Kind 5 passes the view index as dt, subPos as the along factor and the depth as zoom
            // to drawBody.
            drawBody(screenX, screenY, dt, subPos, viewDepth);
            return;
        }
    }

    // Projeta e desenha o competidor para a vista informada.
    public final void draw(int view) {
        // Inactive racers and slotless kind 1 racers are skipped.
        if (active && (kind != 1 || slot >= 0)) {
            // Interpolates within the segment by subPos / 1000, adds the lateral and segment base
            // offsets, then projects with x = 88 + X·focalLength/depth. A depth of 0 is bumped to
            // 1.
            screenX = GameCore.objectWidths[view] * subPos / 1000;
            viewDepth = GameCore.objectOffsetsX[view] * subPos / 1000;
            worldY = GameCore.objectHeights2[view] * subPos / 1000;
            screenX += posX;
            screenX += GameCore.objectWorldX[view];
            viewDepth += GameCore.objectDepth[view];
            worldY += GameCore.objectWorldY[view];
            if (viewDepth == 0) {
                viewDepth = 1;
            }
            screenX = 88 + screenX * GameCore.focalLength / viewDepth;
            screenY = GameCore.viewCenterY - worldY * GameCore.focalLength / viewDepth;
            // scale = 327680 / depth: 640 gives 512, 1280 gives 256.
            scale = 327680 / viewDepth;
            drawShadow = kind != 5 && kind != 4 && (state == 7 || state == 8 || healthOf() <= 0);
            chooseFrame();
            frameBase = frameIdx;
            render(view);
            lastScale = scale;
            // Kind 6 gets sparks only at scales 65..511 and not while paused.
            if (kind == 6 && !GameCore.paused && scale > 64 && scale < 512) {
                drawSparks(lastScale, screenX - 5, screenY, 10, 38, 12, 38, 17, 37, 21, 36);
            }
            if (kind == 3 || kind == 2 || kind == 1) {
                // Impact effects 13..16 play on the player's sprites[1] during the first 400 ms of
                // states 3, 4, 7 and 8.
                if (state == 3 || state == 4 || state == 7 || state == 8) {
                    int effect = 0;
                    if (state == 3) {
                        effect = 13;
                    } else if (state == 4) {
                        effect = 14;
                    } else if (state == 7) {
                        effect = 16;
                    } else if (state == 8) {
                        effect = 15;
                    }
                    if (effect != 0 && stateTimer < 400 && GameCore.focusEntry.stateTimer > 0) {
                        setFrameFit(GameCore.focusEntry.sprites[1], effect, screenX, screenY, stateTimer, 400);
                    }
                }
                // Within these kinds, the marker is drawn for kinds 1 and 3 when not parked in
                // mode 4. Smoke is drawn only at full scale.
                if (kind != 2 && kind != 0 && mode != 4) {
                    drawMarker(view);
                }
                if (kind != 2 && scale == 512) {
                    drawSmoke(screenX, screenY);
                }
            }
            return;
        }
    }

    // Desenha o marcador, as setas de borda e a barra de vida do rival.
    public final void drawMarker(int view) {
        if (GameCore.raceStage <= GameCore.detailThreshold && active && slot >= 0) {
            // Same projection as draw, with deltaY added to the height.
            int px = GameCore.objectWidths[view] * subPos / 1000;
            int pz = GameCore.objectOffsetsX[view] * subPos / 1000;
            int py = GameCore.objectHeights2[view] * subPos / 1000;
            int sx = px + posX + GameCore.objectWorldX[view];
            int sz = pz + GameCore.objectDepth[view];
            int sy = py + GameCore.objectWorldY[view] + deltaY;
            if (sz == 0) {
                sz = 1;
            }
            int x = 88 + sx * GameCore.focalLength / sz;
            int y = GameCore.viewCenterY - sy * GameCore.focalLength / sz;
            int sc = 327680 / sz;
            if (healthOf() > 0) {
                boolean onScreen = true;
                boolean marked = kind == 1 || kind == 3;
                int dist;
                // near covers the rival from level with the player to 1200 ahead.
                boolean near = (dist = getDistToPlayer()) >= 0 && dist <= 1200;
                if (marked) {
                    boolean blink = GameCore.tickCount % 100L < 50L;
                    if (kind == 1) {
                        GameCore.graphics.setColor(16711680);
                    } else {
                        GameCore.graphics.setColor(255);
                    }
                    // Markers apply from 250 behind onward. Off-screen right (x ≥ 176) or left (x
                    // ≤ 0), a rival at or behind the player gets a blinking arrow at the screen
                    // edge.
                    if (dist >= -250) {
                        if (x >= 176 && !GameCore.paused) {
                            onScreen = false;
                            if (blink && dist <= 0) {
                                x = 164;
                                y = 144;
                                GameCore.fillTriangle(164, 150, 164, 138, 176, 144);
                            }
                        } else if (x <= 0 && !GameCore.paused) {
                            onScreen = false;
                            if (blink && dist <= 0) {
                                x = 12;
                                y = 144;
                                GameCore.fillTriangle(12, 150, 12, 138, 0, 144);
                            }
                        } else if (kind == 1) {
                            // On screen, kind 1 shows place label group 3 + place, with
                            // alternating frames for places 0..2. In mode 3 the label is hidden
                            // when near; otherwise it is replaced by group 17 or 19 by slot.
                            int place = slotStats[slot][6];
                            int group = 3 + place;
                            int frame = place > 2 ? 0 : GameCore.flags & 1;
                            if (GameCore.playerState[2] == 3) {
                                if (near) {
                                    group = -1;
                                } else {
                                    group = slot == 0 ? 17 : 19;
                                    frame = 0;
                                }
                            }
                            if (group != -1) {
                                GameCore.labelSprite.setGroup(group);
                                GameCore.labelSprite.setFrame(frame);
                                GameCore.labelSprite.advance(x, y + (-32 * sc >> 9));
                            }
                        }
                    }
                }
                // Health bar above the rival when it is on screen and near. fill = health·12 / max
                // (50 of 100 gives 6 pixels), shown by clipping group 16 to that height above the
                // bar base.
                if (!GameCore.paused && marked && onScreen && near) {
                    int barY = y + (-32 * sc >> 9);
                    int group;
                    if (GameCore.playerState[2] == 3) {
                        group = slot == 0 ? 18 : 20;
                    } else {
                        group = 15;
                    }
                    GameCore.labelSprite.setGroup(group);
                    GameCore.labelSprite.advance(x, barY);
                    GameCore.labelSprite.setGroup(16);
                    int fill = healthOf() * 12 / slotStats[slot][5];
                    GameCore.clipGameArea();
                    if (fill > 0) {
                        GameCore.setClipRect(0, barY - 6 - fill, 176, fill);
                        GameCore.labelSprite.advance(x, barY);
                    }
                    GameCore.clipGameArea();
                }
            }
            return;
        }
    }

    // Calcula a posição do jogador na tela.
    public final void projectPlayer(int view) {
        if (GameCore.simpleMode) {
            GameCore.toGrayscale();
        }
        // Same interpolation as draw, but the player stays at screen X 88. wiggleDir and wiggleAmt
        // add the crash shake.
        drawOffX = GameCore.objectWidths[view] * subPos / 1000;
        drawOffY = GameCore.objectOffsetsX[view] * subPos / 1000;
        drawOffH = GameCore.objectHeights2[view] * subPos / 1000;
        drawOffX += posX;
        drawOffX += GameCore.objectWorldX[view];
        drawOffY += GameCore.objectDepth[view];
        drawOffH += GameCore.objectWorldY[view];
        sprX = 88 + wiggleDir;
        sprY = GameCore.viewCenterY - drawOffH * GameCore.focalLength / drawOffY + wiggleAmt;
    }

    // Decide quais efeitos do jogador (pouso, turbo) serão desenhados.
    public final void updateEffects(int view) {
        needDraw = false;
        needAlert = false;
        // A landing (justSpun from updateSlope) starts group 17 once, and it keeps drawing until
        // the animation ends.
        if (justSpun) {
            sprites[1].setGroup(17);
            justSpun = false;
            needDraw = true;
            return;
        }
        if (sprites[1].group == 17 && !sprites[1].ended) {
            needDraw = true;
            return;
        }
        // pendingLap above 300 shows the turbo flame: groups 5/7 below rank 2 and 6/8 otherwise,
        // chosen by flipped. It restarts when pendingLap is exactly 4000, or when a finished group
        // above 8 is shown in state 0. It is drawn only while flag bit 4 is clear.
        if (GameCore.pendingLap > 300) {
            if (rank < 2) {
                if (GameCore.pendingLap == 4000 || state == 0 && sprites[1].group > 8 && sprites[1].ended) {
                    if (!flipped) {
                        sprites[1].setGroup(5);
                    } else {
                        sprites[1].setGroup(7);
                    }
                    GameCore.smokeTimer = 0;
                    sprites[2].setGroup(5);
                }
                if ((flags & 4) == 0) {
                    needDraw = true;
                }
            } else {
                if (GameCore.pendingLap == 4000 || state == 0 && sprites[1].group > 8 && sprites[1].ended) {
                    if (!flipped) {
                        sprites[1].setGroup(6);
                    } else {
                        sprites[1].setGroup(8);
                    }
                    GameCore.smokeTimer = 0;
                    sprites[2].setGroup(5);
                }
                if ((flags & 4) == 0) {
                    needDraw = true;
                }
            }
            if (GameCore.autoDrive) {
                needDraw = false;
                return;
            }
        } else if (GameCore.pendingLap > 0) {
            // From 1 to 300 of pendingLap, sprites[2] group 5 plays once as an alert.
            if (sprites[2].group != 5) {
                sprites[2].setGroup(5);
            }
            if (!sprites[2].ended && (flags & 4) == 0) {
                needAlert = true;
            }
        }
    }

    // Desenha o jogador batendo de lado numa parede.
    public final void drawSideHit(int view) {
        // States 5 and 6 show impact frames 31/30 for 175 ms. After that, side is written as -1
        // for state 5 or 1 for state 6, and that value stays.
        if (flipped) {
            animFrame = 8;
            if (state == 5) {
                animFrame = 6;
            }
        } else {
            animFrame = tilt * 5 + (2 - side) + ((flags & 1) != 0 ? 15 : 0);
            if (stateTimer < 175) {
                if (state == 5) {
                    animFrame = 31;
                } else {
                    animFrame = 30;
                }
            } else {
                if (state == 5) {
                    side = -1;
                } else {
                    side = 1;
                }
                animFrame = tilt * 5 + (2 - side) + ((flags & 1) != 0 ? 15 : 0);
            }
        }
        setFrameAll(animFrame);
        drawAll(sprX, sprY);
        // Effect 13 or 14 is offset by stats[7] and stats[8], mirrored by fxDir, and not drawn
        // while turbo time remains.
        if (stateTimer < 175) {
            if (state == 5) {
                fxCode = 13;
                fxDir = -1;
            } else {
                fxCode = 14;
                fxDir = 1;
            }
            if (GameCore.pendingLap <= 0) {
                setFrameFit(GameCore.focusEntry.sprites[1], fxCode, sprX + stats[7] * fxDir, sprY + stats[8] * fxDir, stateTimer, 175);
            }
        }
        drawSmoke(sprX, sprY - bob);
    }

    // Desenha o jogador empurrado por outro carro.
    public final void drawSpinOut(int view) {
        // States 3 and 4 show frames 30/31 for 200 ms, then a lean frame in column 3 for state 3
        // or column 1 for state 4.
        if (flipped) {
            animFrame = 8;
            if (state == 3) {
                animFrame = 6;
            }
        } else if (stateTimer >= 0 && stateTimer < 200) {
            animFrame = 30;
            if (state == 3) {
                animFrame = 31;
            }
        } else {
            animFrame = tilt * 5 + 3;
            if (state == 4) {
                animFrame = tilt * 5 + 1;
            }
        }
        setFrameAll(animFrame);
        drawAll(sprX, sprY - bob);
        if (GameCore.pendingLap <= 0) {
            fxCode = 13;
            if (state == 4) {
                fxCode = 14;
            }
            if (stateTimer < 400) {
                setFrameFit(GameCore.focusEntry.sprites[1], fxCode, sprX, sprY, stateTimer, 400);
            }
        }
        drawSmoke(sprX, sprY - bob);
    }

    // Desenha o corpo do jogador conforme o estado.
    public final void drawPlayerBody(int view) {
        // None of the body is drawn until the car has been shown for over 333 ms.
        if (GameCore.showCar && GameCore.visibleTime > 333) {
            // State 0, or spinning, uses the frame prepared in drawPlayer.
            if (state != 0 && !spinning) {
                if (state == 1) {
                    setFrameAll(animFrame);
                    drawAll(sprX, sprY - bob);
                } else if (state != 3 && state != 4) {
                    if (state != 5 && state != 6) {
                        // State 2 shows the normal frame plus an impact effect for 560 ms on the
                        // side given by hint.
                        if (state == 2) {
                            setFrameAll(tilt * 5 + (2 - side) + ((flags & 1) != 0 ? 15 : 0));
                            drawAll(sprX, sprY - bob);
                            if (stateTimer < 560) {
                                if (hint == 1) {
                                    fxDir = -1;
                                    fxCode = 13;
                                } else {
                                    fxDir = 1;
                                    fxCode = 14;
                                }
                                if (GameCore.pendingLap <= 0) {
                                    setFrameFit(GameCore.focusEntry.sprites[1], fxCode, sprX + stats[7] * fxDir, sprY + stats[8] * fxDir, stateTimer, 560);
                                }
                            }
                            drawSmoke(sprX, sprY - bob);
                        } else if (state == 9) {
                            // State 9: flipped cars step through three frame pairs at 146 and 292
                            // ms, chosen by the sign of posX. Others show 30/31 for 176 ms, then
                            // the wreck from sprites[1] frame 1 instead of the body.
                            drawIcon = true;
                            fxCode = 15;
                            if (posX < 0) {
                                fxCode = 16;
                            }
                            if (flipped) {
                                if (stateTimer < 146) {
                                    animFrame = 8;
                                    if (posX > 0) {
                                        animFrame = 6;
                                    }
                                } else if (stateTimer < 292) {
                                    animFrame = 9;
                                    if (posX > 0) {
                                        animFrame = 5;
                                    }
                                } else {
                                    animFrame = 33;
                                    if (posX > 0) {
                                        animFrame = 32;
                                    }
                                }
                            } else if (stateTimer < 176) {
                                animFrame = 30;
                                if (posX < 0) {
                                    animFrame = 31;
                                }
                            } else {
                                animFrame = 11;
                                if (posX < 0) {
                                    animFrame = 9;
                                }
                                sprites[1].setGroup(animFrame);
                                sprites[1].setFrame(1);
                                sprites[1].advance(sprX, sprY);
                                drawIcon = false;
                            }
                            if (drawIcon) {
                                setFrameAll(animFrame);
                                drawAll(sprX, sprY);
                            }
                            int elapsedHit;
                            // From 176 ms, the explosion effect plays for 586 ms, drawn 40 pixels
                            // higher unless flipped.
                            if (stateTimer >= 176 && (elapsedHit = stateTimer - 176) < 586) {
                                animFrame = -40;
                                if (flipped) {
                                    animFrame = 0;
                                }
                                setFrameFit(GameCore.focusEntry.sprites[1], fxCode, sprX, sprY + animFrame, elapsedHit, 586);
                            }
                            drawSmoke(sprX, sprY - bob);
                        }
                    } else {
                        drawSideHit(view);
                    }
                } else {
                    drawSpinOut(view);
                }
            } else {
                setFrameAll(animFrame);
                drawAll(sprX, sprY - bob);
                drawSmoke(sprX, sprY - bob);
            }
        }
        // A full lean shows sprites[4] (group 1 right, 0 left), restarting when the lean begins or
        // flips side.
        if (Math.abs(side) == 2 && !flipped) {
            if (side == 2 && (sprites[4].group != 1 || Math.abs(prevSide) != 2)) {
                sprites[4].setGroup(1);
            } else if (side == -2 && (sprites[4].group != 0 || Math.abs(prevSide) != 2)) {
                sprites[4].setGroup(0);
            }
            sprites[4].advance(sprX, sprY);
        }
        // A full lean with turbo hides the flame.
        if (Math.abs(side) == 2 && GameCore.pendingLap > 300 && !flipped) {
            needDraw = false;
        }
    }

    // Desenha o jogador com sombra, efeitos e turbo.
    public final void drawPlayer(int view) {
        // Order matters: project, pick effects, draw the ground-level shadow and debris, then add
        // deltaY and draw the body from the raised position.
        projectPlayer(view);
        updateEffects(view);
        // In the air, a shadow from sprites[1] stays at ground level: group 2 - side, or 20 when
        // flipped.
        if ((flags & 2) != 0) {
            if (flipped) {
                sprites[1].setGroup(20);
            } else {
                sprites[1].setGroup(2 - side);
            }
            sprites[1].advance(sprX, sprY);
        }
        if (sprites[3].spriteId != -1 && !sprites[3].ended) {
            // Debris drifts by hitDir·hitTimer/40 from the hit point.
            sprX += GameCore.hitDirX * GameCore.hitTimer / 40;
            sprY -= GameCore.hitDirY * GameCore.hitTimer / 40;
            sprites[3].advance(sprX, sprY);
        }
        drawOffH += deltaY;
        sprX = 88 + wiggleDir;
        sprY = GameCore.viewCenterY - drawOffH * GameCore.focalLength / drawOffY + wiggleAmt;
        // Stored as the end point of the rival's beam.
        GameCore.playerScreenY = sprY;
        animFrame = tilt * 5 + (2 - side) + ((flags & 1) != 0 ? 15 : 0);
        // simpleMode uses a single row: 2 - side - 1, floored at 0, plus 15 when braking.
        if (GameCore.simpleMode) {
            animFrame = 2 - side - 1;
            if (animFrame < 0) {
                animFrame = 0;
            }
            animFrame += (flags & 1) != 0 ? 15 : 0;
        } else if (flipped && (flags & 2) != 0) {
            animFrame = 30;
        } else if (flipped && rank >= 1 && side == 0) {
            animFrame = 30;
        }
        drawPlayerBody(view);
        if (needDraw && state != 9 && (flags & 2) == 0 || needAlert) {
            drawOffX = 0;
            drawOffY = 0;
            // With turbo, the flame shifts 5 sideways per lean step, or 3 up per step when
            // flipped.
            if (GameCore.pendingLap > 300) {
                if (!flipped) {
                    drawOffX = -side * 5;
                } else {
                    drawOffY = -Math.abs(side) * 3;
                }
            }
            if (needAlert) {
                sprites[2].advance(sprX, sprY);
            }
            if (needDraw) {
                if (sprites[1].group != 5 && sprites[1].group != 7 && sprites[1].group != 6 && sprites[1].group != 8) {
                    sprites[1].advance(sprX + drawOffX, sprY + drawOffY);
                } else if (setFrameFit(sprites[1], sprites[1].group, sprX + drawOffX, sprY + drawOffY, GameCore.smokeTimer, 400)) {
                    GameCore.smokeTimer = 0;
                } else {
                    GameCore.smokeTimer += GameCore.frameDelta;
                }
            }
        }
        // Mode 3 draws four sparks under the car, shifted by 3 at full lean.
        if (state != 9 && GameCore.playerState[2] == 3) {
            drawOffH = 0;
            if (side == 2) {
                drawOffH = 3;
            } else if (side == -2) {
                drawOffH = -3;
            }
            if (GameCore.showCar && GameCore.visibleTime > 333) {
                drawSparks(512, sprX, sprY, -10 + drawOffH, 33, -6 + drawOffH, 33, 6 + drawOffH, 33, 10 + drawOffH, 33);
            }
        }
    }

    /**
     * Desenha a poeira quando o competidor anda fora da pista; usa outro
     * quadro na borda conforme o lado.
     */
    public final void drawSmoke(int x, int y) {

        // Drawn only while flag bit 4 is set and the racer is moving: frame 2 or 3 by side at
        // edgeLevel 2, frame 4 further out. It is a 320 ms cycle timed by this racer's skidCount
        // on the player's sprites[2].
        if ((flags & 4) != 0 && velocity > 0) {

            int frame;

            if (edgeLevel == 2) {
                if (posX < 0) {
                    frame = 2;
                } else {
                    frame = 3;
                }
            } else {
                frame = 4;
            }

            if (setFrameFit(GameCore.focusEntry.sprites[2], frame, x, y, skidCount, 320)) {
                skidCount = 0;
            } else {
                skidCount += GameCore.frameDelta;
            }
        } else {
            skidCount = 0;
        }
    }

    /**
     * Define o mesmo grupo em todos os sprites do corpo.
     */
    public final void setFrameAll(int group) {
        // Needs at least eight sprites. Sprite 5 is used only when playerState[5] is non-zero, and
        // sprites 5..7 only when they have an id.
        sprites[0].setGroup(group);
        if (sprites[5].spriteId >= 0 && GameCore.playerState[5] != 0) {
            sprites[5].setGroup(group);
        }
        if (sprites[6].spriteId >= 0) {
            sprites[6].setGroup(group);
        }
        if (sprites[7].spriteId >= 0) {
            sprites[7].setGroup(group);
        }
    }

    /**
     * Desenha todos os sprites do corpo na posição indicada.
     */
    public final void drawAll(int x, int y) {
        // Draws sprites 0, 6 and 7 always, and sprite 5 when playerState[5] is set. Unlike
        // setFrameAll, it does not check spriteId.
        sprites[0].advance(x, y);
        sprites[6].advance(x, y);
        sprites[7].advance(x, y);
        if (GameCore.playerState[5] != 0) {
            sprites[5].advance(x, y);
        }
    }

	/**
	 * Posiciona o competidor na pista e avança a distância informada,
	 * atualizando o passo do quadro.
	 */
	public final void setTrackPos(int trackPos, int subPos, int lift) {
        // lift goes through moveTrack, so it wraps segments and updates accum and curve. step is
        // then subPos minus the saved prevSubPos and can be negative after a wrap: 900 → 100 gives
        // -800.
        this.trackPos = trackPos;
        this.subPos = subPos;
        this.moveTrack(lift);
        this.step = this.subPos - this.prevSubPos;
    }

    // Sobreposição simples de dois intervalos centrados.
    public final boolean inRange(int center, int half, int otherCenter, int otherHalf) {
        boolean result;
        // Touching on the right side of this range counts (center+half equal to the other's left
        // edge); touching on the left does not.
        return (result = true) && center + half >= otherCenter - otherHalf && (result = true) && center - half < otherCenter + otherHalf;
    }

    // Guarda os competidores à frente deste dentro do limite informado.
    public final int collectNearby(Racer[] src, Racer[] dst, int cnt, int maxAhead) {
        // Adds each racer from 0 to maxAhead-1 ahead of this one, including this racer if it is in
        // src. dst must have room for them.
        for (int i = 0; i < src.length; i++) {
            int dist;
            if ((dist = this.trackGap(src[i], this)) >= 0 && dist < maxAhead) {
                dst[cnt++] = src[i];
            }
        }
        return cnt;
    }

    // Distância ao longo da pista deste competidor até o jogador, considerando a volta.
    public final int getDistToPlayer() {
        Racer pl;
        int gap;
        // Positive when this racer is ahead of the player. Segment gaps beyond half a lap are
        // wrapped: with a lap of 100, the player at 99/0 and this at 1/500, 98000 wraps to -2000
        // and the result is 2500.
        if (Math.abs(gap = ((pl = GameCore.focusEntry).trackPos - this.trackPos) * 1000) > GameCore.trackLength * 1000 / 2) {
            gap = gap > 0 ? gap - GameCore.trackLength * 1000 : gap + GameCore.trackLength * 1000;
        }
        return -(gap + (pl.subPos - this.subPos));
    }

    // Distância até a posição anterior do jogador.
    public final int getDistToPlayerPrev() {
        Racer pl;
        int gap;
        // Same measure against the player's position at the start of its last move.
        if (Math.abs(gap = ((pl = GameCore.focusEntry).prevTrack - this.trackPos) * 1000) > GameCore.trackLength * 1000 / 2) {
            gap = gap > 0 ? gap - GameCore.trackLength * 1000 : gap + GameCore.trackLength * 1000;
        }
        return -(gap + (pl.prevSubPos - this.subPos));
    }

    /**
     * Aproxima from de to proporcionalmente ao tempo; chega direto quando
     * o passo passaria do alvo ou seria zero.
     */
    public static final int approach(int from, int to, int rate, int scale) {
        // step = diff·rate·scale/256000. With scale 2048 and rate dt 40, going from -250 to 0
        // moves by 80, to -170. Returns to directly when the step would overshoot or round to
        // zero.
        int step = (to - from) * rate * scale / 256000;

        if (Math.abs(to - from) >= Math.abs(step) && step != 0) {
            return from + step;
        }
        return to;
    }

    // Vida atual (100 para quem não tem slot).
    public final int healthOf() {
        // The player, traffic and slotless racers always read 100; others read column 4 of their
        // stats row.
        if (this == GameCore.focusEntry) {
            return 100;
        }
        if (kind == 2) {
            return 100;
        }
        if (slot >= 0) {
            return slotStats[slot][4];
        }
        return 100;
    }

    // Aplica dano aos rivais (mínimo 0).
    public final void damage(int damage) {
    	// Only kinds 1 and 3 lose health, clamped at 0; they need a valid slot.
    	if (kind == 1 || kind == 3) {
            slotStats[slot][4] -= damage;
            if (slotStats[slot][4] < 0) {
                slotStats[slot][4] = 0;
            }
        }
    }

    // Restaura a vida máxima.
    public final void resetHealth() {
    	// Column 5 holds the maximum.
    	slotStats[slot][4] = slotStats[slot][5];
    }

    // Velocidade lateral para chegar ao alvo sem passar dele.
    public final int steerToward(int target, int speed, int dt) {
		if (dt == 0) {
			return 0;
		} else {
			// Returns a lateral speed in units per second that reaches target within this frame
			// without passing it. posX 0, target 100, speed 1000 and dt 40 give limit 40, so
			// 40·1000/40 = 1000. advance uses it as the steering input.
			int limit = speed * dt / 1000;
			int move = 0;
			if (this.posX == target) {
				return 0;
			} else if (this.posX < target) {
				if (target - this.posX > limit) {
					move = limit;
				} else {
					move = target - this.posX;
				}
			} else if (this.posX - target > limit) {
				move = -limit;
			} else {
				move = -(this.posX - target);
			}

			return move * 1000 / dt;
			}
		}

    // Prepara os rivais conforme o modo de jogo.
    public static final void setupRivals() {
    	int gameMode;
        // Modes 0, 2 and 3 put rival 0 on the last slot, 4000 ahead of the player, with full
        // health. Mode 1 leaves no rivals, and other modes change nothing.
        if ((gameMode = GameCore.playerState[2]) != 0 && gameMode != 2 && gameMode != 3) {
            if (gameMode == 1) {
                GameCore.carCount = 1;

                for (int k = 0; k < 2; ++k) {
                    GameCore.rivals[k].active = false;
                }
                return;
            }
        } else {
            GameCore.rivals[1].active = false;
            Racer rv;
            (rv = GameCore.rivals[0]).slot = GameCore.carCount - 1;
            rv.active = true;
            rv.setTrackPos(GameCore.focusEntry.trackPos, GameCore.focusEntry.subPos, 4000);
            rv.posX = 0;
            rv.mode = 0;
            rv.velocity = 0;
            rv.resetHealth();

            // Mode 2 triples every slot's time limit (column 2) and halves its column 1. Both
            // rivals push twice as hard through stats[4].
            if (gameMode == 2) {
                for (int i = 0; i < GameCore.carCount; ++i) {
                    Racer.slotStats[i][2] *= 3;
                    Racer.slotStats[i][1] *= 50;
                    Racer.slotStats[i][1] /= 100;
                }

                for (int j = 0; j < 2; ++j) {
                    GameCore.rivals[j].stats[4] *= 200;
                    GameCore.rivals[j].stats[4] /= 100;
                }
                return;
            }
            // Mode 3 gives slot 0 ten times the time limit, half of column 1 and 350 health. The
            // other slots get a third of the time limit.
            if (gameMode == 3) {
                for (int i = 0; i < GameCore.carCount; ++i) {
                    if (i != 0) {
                        Racer.slotStats[i][2] /= 3;
                    } else {
                        Racer.slotStats[0][2] *= 10;
                        Racer.slotStats[0][1] *= 50;
                        Racer.slotStats[0][1] /= 100;
                        Racer.slotStats[0][5] = 350;
                        Racer.slotStats[0][4] = Racer.slotStats[i][5];
                    }
                }

                for (int j = 0; j < 2; ++j) {
                    GameCore.rivals[j].stats[4] *= 200;
                    GameCore.rivals[j].stats[4] /= 100;
                }
                return;
            }
        }
    }

    // Coloca o próximo rival em jogo, substituindo o mais distante se preciso.
    public final void placeRival(Racer source, boolean fromList) {
        // Only in modes 0, 2 and 3.
        if (GameCore.playerState[2] == 0 || GameCore.playerState[2] == 2 || GameCore.playerState[2] == 3) {
            int nextSlot;
            // From the list, the slot just before the first one whose column 6 is negative (or the
            // last slot). Otherwise, currentControl - 1.
            if (fromList) {
                int k;
                for (k = 0; k < GameCore.carCount && Racer.slotStats[k][6] >= 0; ++k) {
                }

                nextSlot = k - 1;
            } else {
                nextSlot = GameCore.currentControl - 1;
            }

            if (nextSlot < 0) {
                return;
            }

            // A slot already in play is not placed twice.
            for (int k = 0; k < 2; ++k) {
                if (GameCore.rivals[k].slot == nextSlot) {
                    return;
                }
            }

            int free;

            for (free = 0; free < 2 && GameCore.rivals[free].active; ++free) {
            }

            // With both rivals busy, the one farther from the player is replaced and its slot is
            // marked -2 in column 6.
            if (free == 2) {
                int dist0 = GameCore.rivals[0].getDistToPlayer();
                int dist1;
                if (Math.abs(dist1 = GameCore.rivals[1].getDistToPlayer()) < Math.abs(dist0)) {
                    free = 0;
                } else {
                    free = 1;
                }

                Racer.slotStats[GameCore.rivals[free].slot][6] = -2;
            }

            Racer placed;
            (placed = GameCore.rivals[free]).reset(0, 0);
            // reset cleared slot, so it is set here. The rival starts 8000 ahead in mode 0.
            placed.slot = nextSlot;
            placed.setTrackPos(GameCore.focusEntry.trackPos, GameCore.focusEntry.subPos, 8000);
            placed.mode = 0;
            computeLanes(false);

            int lane = nearestFreeLane(0);
            if (lane >= 0) {
                placed.posX = laneX[lane];
            }
            placed.active = true;
            // Start speed is speedTable[3] times column 0 / 256, e.g. 12000 and 192 give 9000.
            placed.velocity = GameCore.focusEntry.speedTable[3] * Racer.slotStats[placed.slot][0] >> 8;

            placed.resetHealth();
            return;
        }
    }

    public final void resetTimer() {
    	  // lapTimer -1 (from reset) means not started; a running timer is not restarted.
    	  if (lapTimer == -1) lapTimer = 0;

    	}

    public final void addTime(int dt) {
    	   lapTimer += dt;

    	}

    public final boolean isHurry() {
    	// True once lapTimer reaches the slot's time limit in column 2.
    	if (lapTimer >= Racer.slotStats[slot][2]) {
            return true;
        }
        return false;
    }

    // Passa a atacar quando alcança o jogador.
    public final void checkFinish() {
    	// When the rival is level with or behind the player, it starts attacking: the timer starts
    	// and brakeTimer is zeroed.
    	if (getDistToPlayer() <= 0 && mode != 1) {
            resetTimer();
            brakeTimer = 0;
            mode = 1;
        }
    }

    // Fica para trás demais: vai esperar adiante.
    public final void checkArrival() {
    	// At 17000 or more ahead (17 segments) the rival parks in mode 3, and the speed average
    	// restarts so tickWait judges only speed from now on.
    	if (getDistToPlayer() >= 17000) {
            GameCore.avgTime = 0;
            GameCore.avgCount = 0;
            GameCore.avgSum = 0;
            mode = 3;
        }
    }

    public final boolean timeReached() {
          // A rival under 5 health never attacks; otherwise it may once brakeTimer reaches column
          // 1.
          if (healthOf() < 5) {
            return false;
        }
        if (brakeTimer >= Racer.slotStats[slot][1]) {
            return true;
        }
        return false;
    }

    public final void addDelta(int dt) {
    	brakeTimer += dt;
        // Clamped at column 1, so timeReached stays true until tickState zeroes brakeTimer in
        // states 3 and 4.
        if (brakeTimer >= Racer.slotStats[slot][1]) {
            brakeTimer = Racer.slotStats[slot][1];
        }
    }

    // Faixa que contém totalmente o competidor, ou a anterior.
    public final int laneFor(int fallback) {
        int left = this.posX - this.stats[5] / 2;
        int right = this.posX + this.stats[5] / 2;

        for (int k = 0; k < laneCount; ++k) {
            // A lane spans enterStep centred on laneX, and the whole body must fit in it. With
            // laneX 0, enterStep 400, posX 50 and width 200, the body -50..150 fits in -200..200,
            // giving lane 0. With no fit, fallback keeps the previous lane.
            int lo = laneX[k] - GameCore.enterStep / 2;
            int hi = laneX[k] + GameCore.enterStep / 2;
            if (left >= lo && right <= hi) {
                return k;
            }
        }
        return fallback;
    }

    // Calcula as faixas livres e bloqueadas à frente.
    public final void computeLanes(boolean avoidPlayer) {
        byte total = GameCore.layerCount;
        int width = GameCore.enterStep;
        int halfLane = GameCore.enterStep >> 1;
        int base = GameCore.introStep;
        boolean tunnelAhead = false;
        // The tunnel flag is set if any of the next 8 segments (wrapped) has pointZ bit 4.
        for (int seg = this.trackPos; seg < this.trackPos + 8; seg++) {
            int wrapped = seg % GameCore.trackLength;
            if ((GameCore.pointZ[wrapped] & 16) != 0) {
                tunnelAhead = true;
            }
        }
        laneCount = total;
        laneX[0] = base;
        for (int k = 1; k < laneCount; k++) {
            laneX[k] = laneX[k - 1] + width;
        }
        curLane = laneFor(curLane);
        targetLane = GameCore.focusEntry.laneFor(targetLane);
        // Racers up to 20 segments ahead block a lane when their body touches its middle half,
        // laneX ± enterStep/4.
        int count = collectNearby(GameCore.allRacers, nearby, 0, 20000);
        for (int k = 0; k < laneCount; k++) {
            laneBlocked[k] = false;
            for (int m = 0; m < count; m++) {
                if (inRange(laneX[k], halfLane / 2, nearby[m].posX, nearby[m].stats[5] / 2)) {
                    laneBlocked[k] = true;
                    break;
                }
            }
        }
        // No túnel as faixas externas ficam fechadas.
        if (tunnelAhead) {
            laneBlocked[0] = true;
            laneBlocked[3] = true;
        }
        // Player avoidance. Level with the player's previous position, if this racer is right of
        // the player, every lane centred at or left of the player's right edge is blocked;
        // otherwise every lane at or right of it. The player's lane stays open in both cases. When
        // not level, the player's lane itself is blocked.
        if (avoidPlayer) {
            int ownPos = this.posX;
            int playerPos = GameCore.focusEntry.posX;
            short playerW = GameCore.focusEntry.stats[5];
            int prevGap;
            if ((prevGap = getDistToPlayerPrev()) == 0) {
                if (ownPos > playerPos) {
                    for (int k = 0; k < laneCount; k++) {
                        if (laneX[k] <= playerPos + playerW / 2 && k != targetLane) {
                            laneBlocked[k] = true;
                        }
                    }
                } else {
                    for (int k = 0; k < laneCount; k++) {
                        if (laneX[k] >= playerPos + playerW / 2 && k != targetLane) {
                            laneBlocked[k] = true;
                        }
                    }
                }
            } else {
                laneBlocked[targetLane] = true;
            }
        }
        for (int k = 0; k < laneCount; k++) {
            laneFree[k] = !laneBlocked[k];
        }
    }

    // Faixa livre mais próxima (em empate, a de índice maior); -1 se nenhuma.
    public final int nearestFreeLane(int from) {
        // Ties go to the higher index: from lane 1 with lanes 0 and 2 free, the result is 2.
        int best = -1;
        for (int k = 0; k < laneCount; k++) {
            if (laneFree[k]) {
                if (best == -1) {
                    best = k;
                } else {
                    int dist = Math.abs(from - k);
                    int bestDist = Math.abs(from - best);
                    if (dist < bestDist) {
                        best = k;
                    } else if (dist == bestDist) {
                        best = k;
                    }
                }
            }
        }
        return best;
    }

    // Aproxima a altura relativa do alvo, mantendo-a longe de zero quando sobre o jogador.
    public final int laneGapOf(int dt, int from, int to) {
        int playerPos = GameCore.focusEntry.posX;
        short ownW = this.stats[5];
        short playerW = GameCore.focusEntry.stats[5];
        // approach with scale 2048 closes diff·dt/125 per frame. While overlapping the player
        // sideways, a non-zero result is kept at least 100 from level: 40 becomes 100 and -60
        // becomes -100. Exactly 0 stays 0.
        int result = approach(from, to, dt, 2048);
        if (rangesOverlap(this.posX - ownW / 2, this.posX + ownW / 2, playerPos - playerW / 2, playerPos + playerW / 2)) {
            if (result > 0 && result < 100) {
                result = 100;
            } else if (result < 0 && result > -100) {
                result = -100;
            }
        }
        return result;
    }

    // Modo 0: segue numa faixa livre e troca para a faixa do jogador de tempos em tempos.
    public final void tickSpawn(int dt) {
    	// Without a chaser, traffic may spawn only while this rival is 2000 or more ahead of the
    	// player.
    	if (!GameCore.bonusObject.active) {
            if (gapToPlayer < 2000) {
                GameCore.canSpawn = false;
            } else {
                GameCore.canSpawn = true;
            }
        }
        goalSpeed = cruiseSpeed;
        // A lane change toward the player's lane needs waitTimer past column 3, the rival ahead,
        // the player on the ground and state 0. waitTimer restarts once the rival reaches that
        // lane's X.
        boolean doLaneChange = waitTimer >= Racer.slotStats[slot][3] && getDistToPlayerPrev() > 0 && (GameCore.focusEntry.flags & 2) == 0 && state == 0;
        if (doLaneChange) {
            goalLane = nearestFreeLane(playerLane);
        } else {
            goalLane = nearestFreeLane(curLane);
        }
        if (goalLane == -1) {
            goalX = posX;
        } else {
            goalX = laneX[goalLane];
        }
        moveDelta = steerToward(goalX, stats[2], dt);
        advance(dt, moveDelta, false);
        if (posX == goalX && doLaneChange) {
            waitTimer = 0;
        } else {
            waitTimer += dt;
        }
        // Then checks whether to attack (level or behind) or to park (17 segments ahead).
        checkFinish();
        checkArrival();
    }

    // Modo 3: espera à frente até o jogador ficar rápido.
    public final void tickWait(int dt) {
        // In mode 1 the rival returns to mode 0 once it is within 8 segments ahead.
        if (GameCore.playerState[2] == 1) {
            if (trackPos - GameCore.focusEntry.trackPos <= 8) {
                mode = 0;
            }
            return;
        }

        if (!GameCore.bonusObject.active) {
            GameCore.canSpawn = true;
        }

        // Parked 17 segments ahead at the segment start. When the average player speed reaches
        // cruise and no other rival is engaged, it moves to 8 ahead and resumes mode 0.
        trackPos = (GameCore.focusEntry.trackPos + 17) % GameCore.trackLength;
        subPos = 0;

        othersActive = false;
        for (int k = 0; k < 2; ++k) {
            if (GameCore.rivals[k].active && GameCore.rivals[k].mode != 3 && GameCore.rivals[k].mode != 4) {
                othersActive = true;
            }
        }

        if (avgSpeed >= cruiseSpeed && !othersActive) {
            trackPos = (GameCore.focusEntry.trackPos + 8) % GameCore.trackLength;
            subPos = 0;
            mode = 0;
        }
    }

    // Acompanha o jogador de perto, pronto para atacar.
    public final void tickReturn(int dt) {
        // After a side hit, the cooldown holds the lateral position.
        if (cooldown > 0) {
            cooldown -= dt;
            if (cooldown < 0) {
                cooldown = 0;
            }
            goalX = posX;
        } else if (curveHere != 0) {
            // On a curve, the rival moves to the free lane nearest the outer lane on its own side
            // (lane 0 when left of the player) and leans against the curve below.
            if (posX < refPosX) {
                goalLane = 0;
            } else {
                goalLane = laneCount - 1;
            }
            goalLane = nearestFreeLane(goalLane);
            if (goalLane >= 0) {
                goalX = laneX[goalLane];
            } else {
                goalX = refPosX;
            }
        } else {
            // If its own lane is blocked and the player is in another lane, it takes the nearest
            // free lane.
            boolean needsLane = !laneFree[curLane];
            if (needsLane && targetLane != curLane) {
                goalLane = nearestFreeLane(curLane);
                if (goalLane == -1) {
                    goalX = refPosX;
                } else {
                    goalX = laneX[goalLane];
                }
            } else if (timeReached() && heightOffset == 0) {
                // Ready to attack and level with the player, it steers straight at the player.
                goalX = refPosX;
            } else {
                // Otherwise it keeps 300..400 beside the player. Outside that band the goal
                // becomes 300 on the current side, clamped to the road less one width: ±700 for
                // half-width 1000 and width 300, halved road in tunnels.
                int dAbs = Math.abs(posX - refPosX);
                goalX = posX;
                if (dAbs > 400 || dAbs < 300) {
                    if (posX > refPosX) {
                        goalX = refPosX + 300;
                    } else {
                        goalX = refPosX - 300;
                    }
                }
                int limitA = GameCore.cameraSpread;
                if ((GameCore.pointZ[trackPos] & 16) != 0) {
                    limitA >>= 1;
                }
                int hiLim = limitA - stats[5];
                int loLim = -hiLim;
                if (goalX < loLim) {
                    goalX = loLim;
                }
                if (goalX > hiLim) {
                    goalX = hiLim;
                }
            }
        }
        moveDelta = steerToward(goalX, stats[2], dt);
        advance(dt, moveDelta, false);
        // Closes to level with the player.
        heightOffset = laneGapOf(dt, heightOffset, 0);
        setTrackPos(GameCore.focusEntry.trackPos, GameCore.focusEntry.subPos, heightOffset);
        // Leans opposite the sign of curveHere.
        if (curveHere > 0) {
            side = -1;
        }
        if (curveHere < 0) {
            side = 1;
        }
    }

    // Modo 1: ataque ao jogador.
    public final void tickChase(int dt) {

      if (!GameCore.bonusObject.active) {
            GameCore.canSpawn = false;
        }

        // Starts from the real offset to the player.
        heightOffset = getDistToPlayerPrev();
        heightRatio = (refSpeedTop - refSpeedLow << 10) / (refSpeedMid - refSpeedLow);
        heightRatio = -20 + (-230 * heightRatio >> 10);
        ownWide = stats[5];
        playerWide = GameCore.focusEntry.stats[5];
        // Both timers advance: lapTimer toward the time limit, brakeTimer toward column 1.
        addTime(dt);
        addDelta(dt);

        // Enquanto o jogador se recupera de uma batida, volta ao modo normal.
        if (GameCore.focusEntry.state == 9) {
            mode = 0;
            goalLane = nearestFreeLane(curLane);
            if (goalLane >= 0) {
                goalX = laneX[goalLane];
            } else {
                goalX = posX;
            }
            moveDelta = steerToward(goalX, stats[2], dt);
            advance(dt, moveDelta, false);
            return;
        }

        // With the player at or below cruise speed, the rival sidesteps while overlapping;
        // otherwise it falls back to mode 0 at speedTable[1].
        if (refVelocity <= cruiseSpeed) {
            if (rangesOverlap(posX - ownWide / 2, posX + ownWide / 2, refPosX - playerWide / 2, refPosX + playerWide / 2)) {
                goalLane = nearestFreeLane(curLane);
                if (goalLane >= 0) {
                    goalX = laneX[goalLane];
                } else {
                    goalX = posX;
                }
                moveDelta = steerToward(goalX, stats[2], dt);
                advance(dt, moveDelta, false);
                setTrackPos(GameCore.focusEntry.trackPos, GameCore.focusEntry.subPos, heightOffset);
                return;
            }
            mode = 0;
            velocity = refSpeedLow;
            goalSpeed = refSpeedLow;
            moveDelta = 0;
            advance(dt, moveDelta, false);
            return;
        }

        // Off the road (flag 4) or out of time, outside modes 1 and 2 and unless it is the mode 3
        // slot 0 rival, it falls back at 200 per second. At 250 behind, the next rival is placed
        // and this one parks in mode 4.
        if (GameCore.playerState[2] != 1 && GameCore.playerState[2] != 2 && (GameCore.playerState[2] != 3 || slot != 0) && ((flags & 4) != 0 || isHurry())) {
            moveDelta = 0;
            advance(dt, moveDelta, false);
            heightOffset -= 200 * dt / 1000;
            setTrackPos(GameCore.focusEntry.trackPos, GameCore.focusEntry.subPos, heightOffset);
            if (heightOffset <= -250) {
                placeRival(this, false);
                mode = 4;
                spinCount = 0;
                return;
            }
        } else if (refVelocity > refSpeedLow) {
            // With a faster player, it holds a free lane and drops back 20..250 in proportion to
            // speed between speedTable[1] and [3], as in followPlayer.
            goalLane = nearestFreeLane(curLane);
            if (goalLane >= 0) {
                goalX = laneX[goalLane];
            } else {
                goalX = posX;
            }
            moveDelta = steerToward(goalX, stats[2], dt);
            advance(dt, moveDelta, false);

            heightGoal = -20 + (-230 * ((refVelocity - refSpeedLow << 10) / (refSpeedTop - refSpeedLow)) >> 10);
            heightOffset = laneGapOf(dt, heightOffset, heightGoal);

            // Mode 1, and slot 0 in mode 3, never drop beyond 250 and are never replaced here.
            if (GameCore.playerState[2] == 1 || slot == 0 && GameCore.playerState[2] == 3) {
                if (heightOffset <= -250) {
                    heightOffset = -250;
                }
                setTrackPos(GameCore.focusEntry.trackPos, GameCore.focusEntry.subPos, heightOffset);
                return;
            }
            setTrackPos(GameCore.focusEntry.trackPos, GameCore.focusEntry.subPos, heightOffset);
            // Other rivals are replaced once 250 behind at top player speed.
            if (heightOffset <= -250 && refVelocity == refSpeedTop) {
                placeRival(this, false);
                mode = 4;
                spinCount = 0;
                return;
            }
        } else {
            // With the player between cruise and speedTable[1], the rival stays close.
            tickReturn(dt);
        }
    }

    // Modo 4: fora de cena, aguardando para voltar por trás.
    public final void tickFinish(int dt) {
        // Parked 500 behind the player, laterally in the nearest free lane, or 0 if none.
        lapTimer = 0;
        setTrackPos(GameCore.focusEntry.trackPos, GameCore.focusEntry.subPos, -500);
        goalLane = nearestFreeLane(curLane);
        if (goalLane >= 0) {
            posX = laneX[goalLane];
        } else {
            posX = 0;
        }

        // spinCount rises 1 per ms while the player is above 10666 and falls 3 per ms otherwise;
        // 1000 ms fast needs about 334 ms slow to clear.
        if (GameCore.focusEntry.velocity > 10666) {
            spinCount += dt;
        } else {
            spinCount -= dt * 3;
        }

        othersActive = false;

        for (int k = 0; k < 2; ++k) {
            if (GameCore.rivals[k].active && GameCore.rivals[k].mode != 3 && GameCore.rivals[k].mode != 4) {
                othersActive = true;
            }
        }

        if (GameCore.bonusObject.active) {
            othersActive = true;
        }

        // Returns 250 behind in mode 1 when nothing else is engaged, a lane is free and spinCount
        // is 0 or less.
        if (!othersActive && goalLane >= 0 && spinCount <= 0) {
            setTrackPos(GameCore.focusEntry.trackPos, GameCore.focusEntry.subPos, -250);
            mode = 1;
        }
    }

    // Atualização principal dos rivais.
    public final void tickCollide(int dt) {
        if (!active) {
            return;
        }
        // With no health, the rival only rides along. Past detailThreshold it matches the player's
        // speed without steering.
        if (healthOf() <= 0 && active) {
            setTrackPos(GameCore.focusEntry.trackPos, GameCore.focusEntry.subPos, 0);
            return;
        }
        if (GameCore.raceStage > GameCore.detailThreshold) {
            velocity = goalSpeed = GameCore.focusEntry.velocity;
            advance(dt, 0, false);
            side = -1;
            return;
        }

        // Reference values for this frame. Lanes avoid the player only in modes 1 and 4.
        refSpeedLow = GameCore.focusEntry.speedTable[1];
        refSpeedMid = GameCore.focusEntry.speedTable[2];
        refSpeedTop = GameCore.focusEntry.speedTable[3];
        refVelocity = GameCore.focusEntry.velocity;
        refPosX = GameCore.focusEntry.posX;
        cruiseSpeed = refSpeedLow * slotStats[slot][0] >> 8;
        computeLanes(mode == 1 || mode == 4);
        gapToPlayer = getDistToPlayer();
        playerLane = targetLane;
        curveHere = GameCore.pointX[trackPos];
        moveDelta = 0;
        goalX = 0;

        // Média da velocidade do jogador em janelas de 3 s.
        if (GameCore.avgTime > 3000) {
            GameCore.avgTime = 0;
            GameCore.avgCount = 0;
            GameCore.avgSum = 0;
        }
        // Each call adds one sample to the window shared in GameCore.
        GameCore.avgTime += dt;
        GameCore.avgCount++;
        GameCore.avgSum += GameCore.focusEntry.velocity;
        avgSpeed = -1;
        if (GameCore.avgCount != 0) {
            avgSpeed = GameCore.avgSum / GameCore.avgCount;
        }

        // Mode 5 and any other mode do nothing here.
        switch (mode) {
            case 0:
                tickSpawn(dt);
                return;
            case 1:
                tickChase(dt);
                return;
            case 3:
                tickWait(dt);
                return;
            case 4:
                tickFinish(dt);
                break;
            default:
                break;
        }
    }

    // Coloca a moeda numa faixa sorteada à frente do jogador.
    public static final void placeCoin() {
        if (GameCore.barrierGroup.active) {
            return;
        }
        // Placed 20 segments ahead.
        GameCore.barrierGroup.active = true;
        GameCore.barrierGroup.setTrackPos(GameCore.focusEntry.trackPos, GameCore.focusEntry.subPos, 20000);
        int range;
        int mask;
        // When randomRange(0,3) returns 0 and the two counts differ, the pick is among lanes set
        // in both maskLow and maskHigh. Otherwise it is among lanes in maskLow but not maskHigh.
        if (GameCore.randomRange(0, 3) == 0 && GameCore.bitCountLow != GameCore.bitCountHigh) {
            range = GameCore.bitCountLow - GameCore.bitCountHigh;
            mask = GameCore.maskHigh;
        } else {
            range = GameCore.bitCountHigh;
            mask = ~GameCore.maskHigh;
        }
        // The pick-th matching bit from bit 0 is chosen. Bit k maps to X = introStep +
        // enterStep·(layerCount-1-k). With no match, posX keeps its old value.
        int pick = GameCore.randomRange(0, range);
        pick++;
        for (int k = 0; k < GameCore.layerCount; ++k) {
            if (((GameCore.maskLow & mask) >> k & 1) != 0) {
                --pick;
            }
            if (pick == 0) {
                GameCore.barrierGroup.posX = GameCore.introStep + GameCore.enterStep * (GameCore.layerCount - 1 - k);
                return;
            }
        }
    }

    // Atualiza a moeda e verifica se foi coletada.
    public final void tickCheats(int dt) {
        if (!active) {
            return;
        }
        // The prev fields are saved so collidesWith can test for crossing.
        prevPosX = posX;
        prevSubPos = subPos;
        prevTrack = trackPos;

        // Removed when carX drops below 345.
        if (GameCore.carX < 345) {
            active = false;
            return;
        }
        // A pickup ends with setResult(1) and the coin placed 80 ahead of the player.
        if (collidesWith(GameCore.focusEntry, dt)) {
            GameCore.setResult((byte) 1);
            setTrackPos(GameCore.focusEntry.trackPos, GameCore.focusEntry.subPos, 80);
            return;
        }
        int gap;
        // Once the player passes it, it is switched off.
        if ((gap = trackGap(this, GameCore.focusEntry)) < 0) {
            active = false;
        }
    }

    // Reinicia o estado do competidor na posição informada.
    public final void reset(int startTrack, int startSub) {
    	int lane;
        // Start lane is the first bit set in maskLow but not maskHigh, else the first set in
        // maskLow. Bit k maps to lane layerCount-1-k in X. With maskLow 0 the index reaches
        // layerCount, and X lands one step left of introStep.
        for (lane = 0; lane < GameCore.layerCount && ((GameCore.maskLow >> lane & ~GameCore.maskHigh >> lane & 1) == 0); ++lane) {
        }

        if (lane == GameCore.layerCount) {
            for (lane = 0; lane < GameCore.layerCount && (GameCore.maskLow >> lane & 1) == 0; ++lane) {
            }
        }

        posX = GameCore.introStep + GameCore.enterStep * (GameCore.layerCount - 1 - lane);
        prevPosX = this.posX;
        this.trackPos = startTrack;
        prevTrack = this.trackPos;
        this.subPos = startSub;
        prevSubPos = this.subPos;
        accum = 0;
        deltaY = 0;
        justSpun = false;
        slipVel = 0;
        bob = 0;
        slip = 0;
        curve = 0;
        tilt = 0;
        velocity = 0;
        savedSpeed = 0;
        drift = 0;
        step = 0;
        flags = 0;
        rank = 0;
        // rank 0 reads the target speed from entry 1.
        goalSpeed = speedTable[rank + 1];
        state = 0;
        stateTimer = 0;
        targetSpeed = 0;
        hint = 0;
        spinning = false;
        shake = 0;
        turnAngle = 0;
        // lapTimer -1 means stopped. slot -1 means no stats row, so healthOf reads 100 until a
        // slot is set.
        lapTimer = -1;
        brakeTimer = 0;
        tile = 0;
        slide = 0;
        lastSlide = 0;
        side = 0;
        prevSide = side;
        wiggleDir = 0;
        wiggleAmt = 0;
        mode = -1;
        skidCount = 0;
        waitTimer = 0;
        cooldown = 0;
        slot = -1;
        spinCount = 0;
    }

    /**
     * Limite lateral da pista para o centro do competidor.
     */
    public final int distAhead() {
        // Farthest centre position still inside the road edge.
        int half = stats[5] >> 1;
        return GameCore.cameraSpread - half;
    }

    // Indica se saiu da pista e registra o quanto.
	  public final boolean offTrack() {

		  // Airborne racers are never off the road. Past the limit edgeLevel is 2, and past it by
		  // more than half a width it is 1: spread 1000 and width 300 give limit 850, so posX 900
		  // gives 2 and posX 1100 gives 1. edgeLevel is shared and keeps its old value on the
		  // road.
		  if ((this.flags & 2) != 0) {
			  return false;
		  } else {
			  int limit = this.distAhead();
			  boolean outside;
			  if (outside = this.posX > limit || this.posX < -limit) {

				  edgeLevel = 2;
				  int half = this.stats[5] >> 1;
				  if (this.posX > limit + half || this.posX < -limit - half) {
					  edgeLevel = 1;
				  }
			  }
			  return outside;
		  }
	  }

    // Ativa o próximo nível de turbo.
    public final void useBoost(int dt) {
        // Needs gear. It raises rank to 1, then to 2 at most, and restarts raceTime, which opens
        // the 800 ms extra-damage window in resolveCollision.
        if (GameCore.gear > 0) {
            if (rank < 1) {
                GameCore.switchTrack(7, 1);
            } else if (rank == 1) {
                GameCore.stopAllTracks();
                try {
                    if (GameCore.trackPlayers[7].getState() == 400) {
                        GameCore.trackPlayers[7].stop();
                        GameCore.trackPlayers[7].setMediaTime(0L);
                        try {
                            Thread.sleep(10L);
                        } catch (Exception e) {
                        }
                    }
                    GameCore.switchTrack(7, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (rank < 1) {
                rank = 1;
                GameCore.shiftDown();
            } else if (rank < 2) {
                rank++;
                GameCore.shiftDown();
            }
            GameCore.raceTime = 0;
        }
        // Both boost keys are cleared so a held key triggers only once.
        GameCore.keyStates[7] = 0;
        GameCore.keyStates[1] = 0;
    }

    // Lê as teclas do jogador (toque duplo acelera a troca de faixa).
    public final void handleKeys(int dt) {
        // Input is read only in gameState 44, outside states 5 and 6, and on the ground.
        if (GameCore.gameState == 44 && state != 5 && state != 6 && (flags & 2) == 0) {
            if (!flipped) {
                // Double tap: a negative key state stores the time, and a state of 1 within 900 ms
                // of it arms the dash, which steers with stats[3] instead of stats[2]. Flipped
                // cars skip this.
                if (GameCore.keyStates[3] < 0) {
                    GameCore.leftTapTime = GameCore.tickCount;
                    GameCore.dashLeft = false;
                    GameCore.dashRight = false;
                }
                if (GameCore.keyStates[3] == 1) {
                    tapDelay = System.currentTimeMillis() - GameCore.leftTapTime;
                    if (tapDelay <= 900L) {
                        GameCore.dashLeft = true;
                    }
                }
                if (GameCore.keyStates[4] < 0) {
                    GameCore.rightTapTime = GameCore.tickCount;
                    GameCore.dashLeft = false;
                    GameCore.dashRight = false;
                }
                if (GameCore.keyStates[4] == 1) {
                    tapDelay = System.currentTimeMillis() - GameCore.rightTapTime;
                    if (tapDelay <= 900L) {
                        GameCore.dashRight = true;
                    }
                }
            }
            // tile stores the steering magnitude; steerInput scales slide by it.
            if (GameCore.keyStates[3] > 0) {
                if (GameCore.dashLeft) {
                    if (GameCore.keyStates[3] == 1) {
                        GameCore.applyEvent(3);
                    }
                    steerDir = -stats[3];
                    tile = stats[3];
                } else {
                    steerDir = -stats[2];
                    tile = stats[2];
                }
            } else if (GameCore.keyStates[4] > 0) {
                if (GameCore.dashRight) {
                    if (GameCore.keyStates[4] == 1) {
                        GameCore.applyEvent(3);
                    }
                    steerDir = stats[3];
                    tile = stats[3];
                } else {
                    steerDir = stats[2];
                    tile = stats[2];
                }
            }
            // Keys 5 and 6 override keys 3 and 4. They steer with stats[3], or with stats[2] when
            // flipped.
            if (GameCore.keyStates[5] > 0) {
                if (GameCore.keyStates[5] == 1) {
                    GameCore.applyEvent(3);
                }
                if (flipped) {
                    steerDir = -stats[2];
                    tile = stats[2];
                } else {
                    steerDir = -stats[3];
                    tile = stats[3];
                }
            } else if (GameCore.keyStates[6] > 0) {
                if (GameCore.keyStates[6] == 1) {
                    GameCore.applyEvent(3);
                }
                if (flipped) {
                    steerDir = stats[2];
                    tile = stats[2];
                } else {
                    steerDir = stats[3];
                    tile = stats[3];
                }
            }
            // Braking sets rank -1, which selects speedTable[0] and accelTable[0]; flag bit 0
            // marks braking and turbo time is cancelled. Releasing returns to rank 0.
            if (GameCore.keyStates[2] != 0) {
                goalSpeed = 0;
                rank = -1;
                flags |= 1;
                GameCore.pendingLap = 0;
            } else if ((flags & 1) != 0) {
                flags &= ~1;
                rank = 0;
            }
            if ((GameCore.keyStates[7] < 0 || GameCore.keyStates[1] < 0) && !GameCore.autoDrive) {
                useBoost(dt);
            }
        }
    }

    // Atualização do jogador.
    public final void tickPhysics(int dt) {
        // prevSide is saved before the pause check, so drawPlayerBody can detect lean changes.
        active = true;
        prevSide = side;
        if (GameCore.paused) {
            return;
        }
        // Normal play runs while racing detail is on and, in mode 3, while slot 0 still has
        // health.
        if (GameCore.raceStage <= GameCore.detailThreshold && (GameCore.playerState[2] != 3 || slotStats[0][4] > 0)) {
            // During a stop the car halts and the camera values are set to fixed values.
            if (state == 9) {
                velocity = 0;
                rank = 0;
                GameCore.pendingLap = 0;
                GameCore.baseOffset = 300;
                GameCore.trackLengthFixed = 76800;
                GameCore.focalLength = 128;
                GameCore.cameraZ = 32768;
                GameCore.heading = 0;
                GameCore.dayOffset = 0;
                return;
            }
            steerDir = 0;
            handleKeys(dt);
            // Turbo ends once pendingLap drops below 1500.
            if (GameCore.pendingLap < 1500 && rank >= 1 && rank <= 3) {
                rank = 0;
            }
            if (rank >= 1) {
                GameCore.raceTime += dt;
            }
            if (rank + 1 < speedTable.length) {
                goalSpeed = speedTable[rank + 1];
            }
            // Fora da pista a velocidade alvo cai.
            if ((flags & 4) != 0 && (flags & 1) == 0) {
                // Off the road without braking, a turbo target is cut to three quarters; otherwise
                // it is 8533 at the edge and 3556 beyond it.
                if (rank >= 1) {
                    goalSpeed = goalSpeed * 3 / 4;
                } else if (edgeLevel == 2) {
                    goalSpeed = 8533;
                } else {
                    goalSpeed = 3556;
                }
            }
            advance(dt, steerDir, true);
            // velocity >> 8 above 84 gives event 2 (21760 gives 85); above 56 gives event 1 (15000
            // gives 58).
            if (velocity >> 8 > 84) {
                GameCore.applyEvent(2);
            } else if (velocity >> 8 > 56) {
                GameCore.applyEvent(1);
            }
            int offset;
            int lane;
            // Lane index counts enterStep steps from the left road edge, with an extra -1 for
            // negative offsets so small ones give -1. Bit layerCount-lane-1 clear in maskLow gives
            // event 5 and stops; set in maskHigh it gives event 4.
            if ((offset = posX + GameCore.cameraSpread) < 0) {
                lane = offset / GameCore.enterStep - 1;
            } else {
                lane = offset / GameCore.enterStep;
            }
            if (lane < GameCore.layerCount && lane >= 0) {
                if ((GameCore.maskLow >> GameCore.layerCount - lane - 1 & 1) == 0) {
                    GameCore.applyEvent(5);
                    return;
                }
                if ((GameCore.maskHigh >> GameCore.layerCount - lane - 1 & 1) != 0) {
                    GameCore.applyEvent(4);
                }
            }
            return;
        }
        // Fim de jogo: desacelera até parar.
        if (GameCore.carX > 0) {
            GameCore.carX = 0;
        }
        GameCore.pendingLap = 0;
        // Slows by speedTable[1] every 1.5 s with the braking flag on, while the lean steps to -2
        // one per frame.
        if (velocity > 0) {
            velocity -= speedTable[1] * dt / 1500;
            drift = -(speedTable[1] * dt / 1500);
        }
        if (velocity < 0) {
            velocity = 0;
        }
        state = 0;
        stateTimer = 0;
        flags |= 1;
        advance(dt, 0, false);
        if (side < -2) {
            side = -2;
            return;
        }
        if (side != -2) {
            side--;
        }
    }

    // Atualização do tráfego: reaparece adiante ou atrás, ou segue em frente.
    public final void tickPhysicsRun(int dt) {
        // An inactive traffic car respawns only while canSpawn allows.
        if (!active && GameCore.canSpawn) {
            if (GameCore.focusEntry.velocity <= 6400 && GameCore.focusEntry.velocity >= 9216) {
                setTrackPos(GameCore.focusEntry.trackPos, 0, GameCore.frameCount2 * 1000);
                launch(true, true);
                return;
            }
            // Motion fields are cleared first; setTrackPos and launch set the rest.
            slide = 0;
            drift = 0;
            step = 0;
            trackPos = 0;
            accum = 0;
            deltaY = 0;
            prevTrack = 0;
            prevPosX = 0;
            prevSubPos = 0;
            reverse = false;
            // With the player above 6400, it spawns frameCount2 segments ahead, oncoming or same
            // way by a random roll; both may use the first lane.
            if (GameCore.focusEntry.velocity > 6400) {
                setTrackPos(GameCore.focusEntry.trackPos, 0, GameCore.frameCount2 * 1000);
                int roll;
                if ((roll = GameCore.randomRange(0, 2)) < 1) {
                    launch(true, true);
                    return;
                }
                launch(false, true);
                return;
            }
            // Otherwise it spawns 5000 behind, and a same-way car may not take the first picked
            // lane.
            if (GameCore.focusEntry.velocity < 9216) {
                setTrackPos(GameCore.focusEntry.trackPos, 0, -5000);
                int roll;
                if ((roll = GameCore.randomRange(0, 2)) < 1) {
                    launch(true, true);
                    return;
                }
                launch(false, false);
                return;
            }
        } else {
            prevPosX = posX;
            prevTrack = trackPos;
            prevSubPos = subPos;
            // An active car moves by velocity·dt/2560 (12800 at 40 ms gives 200), backward when
            // reverse, and is culled outside the visible window.
            int dist = velocity * dt / 2560;
            if (!reverse) {
                moveTrack(dist);
            } else {
                moveTrack(-dist);
            }
            cullFar();
        }
    }

    // Escolhe sentido, velocidade e faixa do carro de tráfego.
    public final void launch(boolean backward, boolean allowFirst) {
        if (GameCore.raceStage > GameCore.detailThreshold) {
            return;
        }
        // Falls back to the other direction when the requested set of lanes is empty.
        if (backward && GameCore.bitCountHigh == GameCore.bitCountLow) {
            backward = false;
        } else if (!backward && GameCore.bitCountHigh == 0) {
            backward = true;
        }
        int range;
        int mask;
        if (backward) {
            reverse = true;
            range = GameCore.bitCountLow - GameCore.bitCountHigh;
            mask = GameCore.maskHigh;
        } else {
            range = GameCore.bitCountHigh;
            mask = ~GameCore.maskHigh;
        }
        // pick sets both lane and speed. Same way: 6400 + pick·2816/range (range 2, pick 1 gives
        // 7808). Oncoming: 9216 - pick·2816/range, then quartered (1952). A pick of 0 becomes 1 or
        // range.
        int pick = GameCore.randomRange(0, range + 1);
        if (!backward) {
            velocity = 6400 + pick * 2816 / range;
            goalSpeed = velocity;
            if (pick == 0) {
                pick = 1;
            }
            // Without allowFirst, the first lane is skipped; with one lane or fewer, nothing
            // spawns.
            if (!allowFirst && pick == 1) {
                if (GameCore.bitCountHigh <= 1) {
                    return;
                }
                pick = 2;
            }
        } else {
            velocity = 9216 - pick * 2816 / range;
            velocity >>= 2;
            if (pick == 0) {
                pick = range;
            }
        }
        int lane = 0;
        // Walks to the pick-th lane set in maskLow & mask; X maps bit k to lane layerCount-1-k.
        while (lane < GameCore.layerCount) {
            if (((GameCore.maskLow & mask) >> lane & 1) != 0) {
                pick--;
            }
            if (pick != 0) {
                lane++;
                continue;
            }
            posX = GameCore.introStep + GameCore.enterStep * (GameCore.layerCount - 1 - lane);
            // A lane still cooling down cancels this spawn. Otherwise the lane is held for 1500.
            if (GameCore.layerData[lane] > 0) {
                return;
            }
            break;
        }
        active = true;
        GameCore.layerData[lane] = 1500 * GameCore.randomRange(10, 11) / 10;
    }

    // Distância ao longo da pista de b até a, considerando a volta.
    public final int trackGap(Racer a, Racer b) {
        int gap;
        // Returns a minus b along the track, wrapping segment gaps beyond half a lap, so the
        // result stays within about half a lap.
        if (Math.abs(gap = (a.trackPos - b.trackPos) * 1000) > GameCore.trackLength * 1000 / 2) {
            if (gap > 0) {
                gap -= GameCore.trackLength * 1000;
            } else {
                gap += GameCore.trackLength * 1000;
            }
        }
        return gap + (a.subPos - b.subPos);
    }

    // O mesmo que trackGap, usando as posições anteriores.
    public final int laneGap(Racer a, Racer b) {
        int gap;
        if (Math.abs(gap = (a.prevTrack - b.prevTrack) * 1000) > GameCore.trackLength * 1000 / 2) {
            if (gap > 0) {
                gap -= GameCore.trackLength * 1000;
            } else {
                gap += GameCore.trackLength * 1000;
            }
        }
        return gap + (a.prevSubPos - b.prevSubPos);
    }

    // Desativa o competidor fora da janela visível.
    public final void cullFar() {
        int ahead;
        // The visible window runs from 7 segments behind to frameCount2 + 2 ahead, wrapped. With a
        // lap of 100, the player at 2 and frameCount2 10, ahead is 14 and behind is 95; racers
        // from segment 15 to 94 are switched off.
        if ((ahead = GameCore.focusEntry.trackPos + GameCore.frameCount2 + 2) >= GameCore.trackLength) {
            ahead -= GameCore.trackLength;
        }
        int behind;
        if ((behind = GameCore.focusEntry.trackPos - 5 - 2) < 0) {
            behind += GameCore.trackLength;
        }
        if (behind > ahead) {
            if (trackPos > ahead && trackPos < behind) {
                active = false;
                return;
            }
        } else if (trackPos > ahead || trackPos < behind) {
            active = false;
        }
    }

    // Avança ao longo da pista, ajustando segmento e altura.
    public final void moveTrack(int dist) {
        // curve records the angle of the segment where the move starts, and updateSlope compares
        // it with the new segment's angle to detect a drop. drop, taken from that angle, is
        // subtracted from accum for each segment passed forward and added for each passed
        // backward.
        int idx = trackPos % GameCore.dayAngles.length;
        curve = GameCore.dayAngles[idx];
        int angle;
        int drop = GameCore.fixedMul(GameCore.computeSine(angle = curve * GameCore.angleScale / 720), 1000);
        subPos += dist;
        while (subPos >= 1000) {
            subPos -= 1000;
            trackPos++;
            accum -= drop;
        }
        while (subPos < 0) {
            subPos += 1000;
            trackPos--;
            accum += drop;
        }
        // Wraps the segment into 0..trackLength-1.
        while (trackPos >= GameCore.trackLength) {
            trackPos -= GameCore.trackLength;
        }
        while (trackPos < 0) {
            trackPos += GameCore.trackLength;
        }
    }

    // Curva de saída suave (quadrática) em ponto fixo.
    public final int easeOut(int value, int bits) {
        // Computes one·(1 - (1-x)²): with 10 bits, 512 gives 768, 1024 gives 1024 and 0 gives 0.
        int sign = value > 0 ? 1 : -1;
        int abs = Math.abs(value);
        int one;
        int rest = (one = 1 << bits) - abs;
        return (one - (rest * rest >> bits)) * sign;
    }

    // Resposta do esterço em ponto fixo.
	 public final int steerOutVal(int value, int bits) {
	        // Computes 1.5x - x²/2 in fixed point, rising from 0 to one at x = one: with 10 bits,
	        // 512 gives 640 and 1024 gives 1024.
	        int sign = value > 0 ? 1 : -1;
	        int abs;
	        int sq = (abs = Math.abs(value)) * abs >> bits;
	        return (2 * abs - (abs + sq) / 2) * sign;
	    }

    // Aproxima a velocidade da velocidade alvo.
    public final void accelerate(int dt, int input, boolean fromKeys) {
        // The player stops accelerating once racing detail is off; other racers always run this.
        if (kind != 0 || GameCore.raceStage <= GameCore.detailThreshold) {
          if (goalSpeed == velocity) {
            drift = 0;
          } else if (goalSpeed < velocity) {
            // Slowing: the excess relative to current speed is squared in an 8-bit fraction and
            // floored at 192/256, then scales accelTable[0]. A velocity of 0 is treated as 1 to
            // avoid dividing by zero.
            scratch = velocity - goalSpeed;

            scratch = scratch < 0 ? 0 : scratch;

            velocity = velocity == 0 ? 1 : velocity;

            scratch = (scratch << 8) / velocity;
            scratch = scratch * scratch >>> 8;
            scratch = scratch < 192 ? 192 : scratch;
            maxAccel = accelTable[0];

            if (kind == 0 && (flags & 1) == 0 && (flags & 4) != 0) {
              maxAccel >>= 1;
            }

            drift = maxAccel * scratch >> 8;
          } else if (goalSpeed > velocity) {
            // Speeding up: the gap relative to goal is squared and floored at 40/256, then scales
            // accelTable[rank+1]. Goal 10000 and speed 5000 give 128, then 64, a quarter of the
            // table value.
            scratch = goalSpeed - velocity;
            scratch = scratch < 0 ? 0 : scratch;
            goalSpeed = goalSpeed == 0 ? 1 : goalSpeed;

            scratch = (scratch << 8) / goalSpeed;
            scratch = scratch * scratch >>> 8;
            scratch = scratch < 40 ? 40 : scratch;

            drift = accelTable[rank + 1] * scratch >> 8;
          }

          // Scaled to this frame; overshoot past goalSpeed is clipped in either direction.
          drift = drift * timeScale >> 10;

          velocity += drift;

          if (drift > 0 && velocity > goalSpeed) {
            velocity = goalSpeed;
          }

          if (drift < 0 && velocity < goalSpeed) {
            velocity = goalSpeed;
          }

          velocity = velocity < 0 ? 0 : velocity;

          // Reverse racers leave here with negative velocity, so the step in advance moves them
          // backward; updateSlope restores the sign.
          if (reverse) {
            velocity *= -1;
          }
        }
      }

    // Esterço do jogador, com inércia e empurrão das curvas.
    public final void steerInput(int dt, int input, boolean fromKeys) {
    	// Input ramps turnAngle toward full lock ±32768 by steerRate; with no input it decays
    	// toward 0 by steerDecay.
    	if (input > 0) {
            turnAngle += steerRate;
            if (turnAngle > 32768) {
                turnAngle = 32768;
            }
        } else if (input < 0) {
            turnAngle -= steerRate;
            if (turnAngle < -32768) {
                turnAngle = -32768;
            }
        } else {
            dirSign = turnAngle > 0 ? -1 : 1;
            steerDelta = steerDecay * dirSign;

            if (Math.abs(turnAngle) < Math.abs(steerDelta)) {
                turnAngle = 0;
            } else {
                turnAngle += steerDelta;
            }
        }

        // slide per second is the response of turnAngle times tile, the current maximum lateral
        // speed.
        steerOut = steerOutVal(turnAngle, 15);
        slide = steerOut * tile >> 15;
        if (GameCore.raceStage <= GameCore.detailThreshold) {
            // Lean class: flipped cars use 25 % and 75 % of stats[2]. Otherwise, beyond stats[2]
            // is ±2 and beyond an eighth of it is ±1.
            if (flipped) {
                dirSign = slide > 0 ? 1 : -1;
                int abs;
                if ((abs = Math.abs(slide)) < stats[2] * 25 / 100) {
                    side = 0;
                } else if (abs < stats[2] * 75 / 100) {
                    side = 1;
                } else {
                    side = 2;
                }
                side *= dirSign;
            } else if (slide > stats[2]) {
                side = 2;
            } else if (slide < -stats[2]) {
                side = -2;
            } else if (slide > stats[2] / 8) {
                side = 1;
            } else if (slide < -(stats[2] / 8)) {
                side = -1;
            } else {
                side = 0;
            }
        }
        // Converted to this frame. In a side-hit state, a slide to the left is cancelled in states
        // 3 and 5 and one to the right in states 4 and 6.
        slide = slide * dt / 1000;
        if (sideHit) {
            if (slide < 0 && (state == 3 || state == 5)) {
                slide = 0;
            } else if (slide > 0 && (state == 4 || state == 6)) {
                slide = 0;
            }
        }
        // lastSlide excludes the curve push added next.
        lastSlide = slide;
        // A curva empurra o carro para fora conforme a velocidade.
        if (fromKeys && !sideHit) {
            // pointX 20, velocity 17777 and dt 40: curve 512, eased to 768; speed ratio 1024;
            // force 2200, then 1650; push 66 per frame.
            curveForce = (GameCore.pointX[trackPos] << 10) / 40;
            curveForce = easeOut(curveForce, 10);
            speedRatio = (velocity << 10) / 17777;
            driftForce = 2200 * speedRatio >> 10;
            driftForce = driftForce * curveForce >> 10;
            GameCore.driftPush = dt * driftForce / 1000;
            slide += GameCore.driftPush;
        }
	}

    // Esterço simples dos demais competidores.
    public final void steerSimple(int dt, int input, boolean fromKeys) {
        // Reversing the input drops built-up lock.
        if (input > 0 && turnAngle < 0 || input < 0 && turnAngle > 0) {
            turnAngle = 0;
        }
        if (input > 0) {
            turnAngle += steerRate;
            if (turnAngle > 32768) {
                turnAngle = 32768;
            }
        } else if (input < 0) {
            turnAngle -= steerRate;
            if (turnAngle < -32768) {
                turnAngle = -32768;
            }
        } else {
            turnAngle = 0;
        }
        // easeOut response times |input|, at least 1 unit in the input's direction. side is 1 when
        // moving right and -1 otherwise.
        steerOut = easeOut(turnAngle, 15);
        tile = Math.abs(input);
        slide = steerOut * tile >> 15;
        slide = slide * dt / 1000;
        if (slide == 0 && input > 0) {
            slide = 1;
        }
        if (slide == 0 && input < 0) {
            slide = -1;
        }
        if (slide > 0) {
            side = 1;
            return;
        }
        side = -1;
    }

    // Altura, saltos e pouso conforme a inclinação da pista.
    public final void updateSlope(int dt, int input, boolean fromKeys) {
        // Vertical motion: height changes by the sine of pitch slip times step, plus the vertical
        // speed slipVel. slipVel loses 3500 per second while slip is positive and 4500 otherwise.
        slopeHere = GameCore.dayAngles[trackPos];
        scratch = slip * GameCore.angleScale / 11520;
        scratch = GameCore.fixedMul(GameCore.computeSine(scratch), step) / 10;
        scratch += slipVel * timeScale >> 10;
        accum += scratch;
        if (slip > 0) {
            slipVel -= 3500 * timeScale >> 10;
        } else {
            slipVel -= 4500 * timeScale >> 10;
        }
        // Ground height within the segment grows with subPos from the segment angle.
        scratch = slopeHere * GameCore.angleScale / 720;
        scratch = GameCore.fixedMul(GameCore.computeSine(scratch), 1000);
        scratch = scratch * subPos / 1000;
        // On the ground, an angle drop of 16 or more since the move started launches the racer
        // (flag bit 2, plus event 6 for the player). Otherwise it sticks to the ground with pitch
        // set to angle·16.
        if ((flags & 2) == 0) {
            slopeDelta = slopeHere - curve;
            // Queda brusca de inclinação: decola.
            if (slopeDelta <= -16) {
                scratch = slip * GameCore.angleScale / 11520;
                scratch = GameCore.fixedMul(GameCore.computeSine(scratch), step) / 10;
                accum += scratch;
                slipVel = 0;
                flags |= 2;
                if (kind == 0) {
                    GameCore.applyEvent(6);
                }
            } else {
                accum = scratch;
                slip = GameCore.dayAngles[trackPos] * 16;
                slipVel = 0;
                flags &= ~2;
            }
        } else if (accum <= scratch && slipVel < 0) {
            // Falling onto the ground lands the racer: pitch is reset, the flag cleared, and
            // justSpun set for the landing effect.
            accum = scratch;
            slip = GameCore.dayAngles[trackPos] * 16;
            slipVel = 0;
            flags &= ~2;
            justSpun = true;
        } else if (accum <= scratch) {
            accum = scratch;
        } else if (slipVel < 0 && slip > -1360) {
            // While falling, the pitch tips down 150 per second until -1360.
            slip -= 150 * timeScale >> 10;
        }
        // deltaY is the height above ground.
        deltaY = accum - scratch;
        // tilt is 0 for slip ≤ -320, 1 for -319..319 and 2 for 320 and up. Turbo with pendingLap
        // between 500 and 3834 forces 0.
        tilt = (byte) (slip / 320);
        if (rank >= 1 && GameCore.pendingLap <= 3834 && GameCore.pendingLap >= 500) {
            tilt = -1;
        }
        if (tilt < 0) {
            tilt = 0;
        } else if (tilt > 0) {
            tilt = 2;
        } else {
            tilt = 1;
        }
        // Restores the sign flipped in accelerate.
        if (reverse) {
            velocity *= -1;
        }
    }

    // Passo completo de movimento: velocidade, esterço, trepidação e avanço.
    public final void advance(int dt, int input, boolean fromKeys) {
        // Order: save the previous position, then speed, steering, lateral move, along move and
        // slope. Collision code reads the saved prev fields.
        timeScale = dt * 1024 / 1000;
        prevPosX = posX;
        prevSubPos = subPos;
        prevTrack = trackPos;
        accelerate(dt, input, fromKeys);
        // stats[0] and stats[1] must be non-zero; full lock takes stats[0] ms and release stats[1]
        // ms.
        steerRate = 32768 * dt / stats[0];
        steerDecay = 32768 * dt / stats[1];
        // In the air, or in states 7 and 8, steering is zeroed. Other racers also stop steering in
        // side-hit states or with no input.
        sideHit = state == 3 || state == 4 || state == 5 || state == 6;
        crashing = state == 7 || state == 8;
        if ((flags & 2) == 0 && !crashing) {
            if (kind == 0) {
                steerInput(dt, input, fromKeys);
            } else {
                if (input != 0 && !crashing && !sideHit) {
                    steerSimple(dt, input, fromKeys);
                } else {
                    side = 0;
                    slide = 0;
                    turnAngle = 0;
                }
                lastSlide = slide;
            }
        } else {
            side = 0;
            slide = 0;
            turnAngle = 0;
        }
        bob = 0;
        // shake counts ms spent beyond the road half-width and resets inside it.
        if (posX <= GameCore.cameraSpread && posX >= GameCore.cameraSpread * -1) {
            shake = 0;
            if (rank < 1 && velocity > 512 && (flags & 2) == 0) {
                scratch = (int) (GameCore.elapsedMillis & 0xffL);
                scratch >>= 7;
                bob = scratch;
            }
        } else {
            shake += dt;
            if (velocity > 512) {
                scratch = shake & 0xff;
                scratch = 1 + (scratch >> 6);
                bob = scratch;
            }
        }
        // step = velocity·dt/2560 (12800 at 40 ms gives 200, a fifth of a segment); it is negative
        // here for reverse racers.
        step = velocity * dt / 2560;
        posX += slide;
        // The player may go past the road by edgeMargin but no further.
        if (this == GameCore.focusEntry) {
            if (posX >= GameCore.cameraSpread + GameCore.edgeMargin) {
                posX = GameCore.cameraSpread + GameCore.edgeMargin;
            } else if (posX <= (GameCore.cameraSpread + GameCore.edgeMargin) * -1) {
                posX = (GameCore.cameraSpread + GameCore.edgeMargin) * -1;
            }
        }
        moveTrack(step);
        updateSlope(dt, input, fromKeys);
        bob = 0;
    }

    // Empurrão que decai com o tempo, ao longo da pista ou lateral.
    public final void steerFrames(boolean alongTrack, int time, int duration, int force, int dt) {
        // The push decays with steerOutVal(1 - time/duration). Force 1000, dt 40 and duration 400
        // give 40 at time 0, 25 at time 200 and 0 at the end. Along the track it is capped at one
        // segment per call.
        int push = force * steerOutVal(1024 - (time << 10) / duration, 10) * dt / 1000 >> 10;
        if (alongTrack) {
            if (push > 1000) {
                push = 1000;
            }
            if (push < -1000) {
                push = -1000;
            }
            moveTrack(push);
            return;
        }
        posX += push;
        pushTotal += push;
    }

    // Tremor aleatório do sprite após uma batida.
    public final void randomizeWiggle(int dt) {
        if (dt == 0) {
            return;
        }
        if (GameCore.autoDrive) {
            return;
        }
        byte amount;
        // Repeats until randomRange gives a non-zero value, then alternates wiggleDir's sign on
        // each call. wiggleAmt is a fresh randomRange(-2,2).
        for (amount = 0; amount == 0; amount = (byte) GameCore.randomRange(0, 3)) {
        }
        if (wiggleDir == 0) {
            wiggleDir = amount;
        } else if (wiggleDir > 0) {
            wiggleDir = (byte) -amount;
        } else {
            wiggleDir = amount;
        }
        wiggleAmt = (byte) GameCore.randomRange(-2, 2);
    }

    // Avança o estado de animação/colisão atual.
    public final void tickState(int dt) {
        if (GameCore.raceStage > GameCore.detailThreshold) {
            return;
        }

        // Each timed state counts stateTimer up from setMode's -1 and returns to state 0 when
        // done.
        if (state != 0) {
            if (state == 1) {
                // State 1 is an along-track push for 560 ms. Reverse racers vanish after 35 ms,
                // and traffic regains its saved speed at the end.
                if (stateTimer > 560) {
                    if (kind == 2) {
                        velocity = savedSpeed;
                    }
                    state = 0;
                } else {
                    steerFrames(true, stateTimer, 560, targetSpeed, dt);
                    if (reverse && stateTimer >= 35) {
                        active = false;
                    }
                    stateTimer += dt;
                }
            } else if (state == 2) {
                // State 2 wiggles during the first 280 ms of its 560.
                if (stateTimer > 560) {
                    state = 0;
                } else {
                    if (stateTimer < 280) {
                        randomizeWiggle(dt);
                    } else {
                        wiggleAmt = 0;
                        wiggleDir = 0;
                    }

                    stateTimer += dt;
                }
            } else if (state == 7 || state == 8) {
                // Saindo da pista.
                if (stateTimer > 400) {
                    state = 0;
                    if (kind == 1) {
                        active = false;
                        placeRival(this, true);
                    }
                    if (kind == 3) {
                        active = false;
                    }
                } else if (stateTimer < 0) {
                    GameCore.switchTrack(8, 1);
                    stateTimer = 0;
                } else {
                    if (state == 8) {
                        steerFrames(false, stateTimer, 400, targetSpeed, dt);
                        posX += GameCore.focusEntry.slide;
                    } else {
                        steerFrames(false, stateTimer, 400, -targetSpeed, dt);
                        posX += GameCore.focusEntry.slide;
                    }
                    stateTimer += dt;
                }
            } else {
                if (state == 4 || state == 3) {
                    // States 3 and 4 hold brakeTimer at 0. The push lasts 400 ms, with wiggle in
                    // the first 280 ms, and a loser (spinning false) gets a 200 ms cooldown.
                    brakeTimer = 0;
                    if (stateTimer > 400) {
                        if (!spinning) {
                            cooldown = 200;
                        }
                        spinning = false;
                        state = 0;
                    } else {
                        if (stateTimer < 280) {
                            randomizeWiggle(dt);
                        } else {
                            wiggleAmt = 0;
                            wiggleDir = 0;
                        }
                        if (stateTimer == -1) {
                            stateTimer = 0;
                        } else {
                            if (state == 4) {
                                steerFrames(false, stateTimer, 400, -targetSpeed, dt);
                            } else {
                                steerFrames(false, stateTimer, 400, targetSpeed, dt);
                            }
                            stateTimer += dt;
                        }
                    }
                } else if (state == 6 || state == 5) {
                    // States 5 and 6 push off the wall for 350 ms with wiggle.
                    if (stateTimer > 350) {
                        wiggleAmt = 0;
                        wiggleDir = 0;
                        state = 0;
                    } else {
                        randomizeWiggle(dt);
                            if (stateTimer == -1) {
                                stateTimer = 0;
                            } else {
                                if (state == 6) {
                                    steerFrames(false, stateTimer, 350, -targetSpeed, dt);
                                } else {
                                    steerFrames(false, stateTimer, 350, targetSpeed, dt);
                                }
                                stateTimer += dt;
                            }
                        }

                } else if (state == 9) {
                    // State 9 pushes the racer back along the track with force 3000 for 880 ms,
                    // then resets it in place.
                    if (stateTimer > 880) {
                        reset(trackPos, subPos);
                    } else {
                        if (stateTimer == -1) {
                            GameCore.switchTrack(8, 1);
                        }
                        steerFrames(true, stateTimer, 880, -3000, dt);
                        stateTimer += dt;
                    }
                }
            }
        }

        // Flag bit 4 follows offTrack each frame. For the player, hornTime counts ms since leaving
        // the road.
        if (offTrack()) {
            if (kind == 0) {
                if ((flags & 4) == 0) {
                    hornTime = 0;
                } else {
                    hornTime += dt;
                }
            }
            flags |= 4;
            return;
        }
        flags &= ~4;
    }

}
