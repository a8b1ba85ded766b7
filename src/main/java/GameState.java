/**
 * The match: its phase and sub-state, the two sides, the set pieces, the shoot-out and the
 * lessons. All static; GameCanvas drives it from paint state 4 through beginTick (each tick),
 * emitEvent (each phase change) and advance (the lessons).
 */
public class GameState {
    // Phases: 0 open play, 1 goal, 2 kick-off, 3 goal kick, 4 corner, 5 penalty, 6 throw-in,
    // 7 free kick, 8 shoot-out, 9 end of a period, 101 walk-out, 102 line-ups, 103 scorer card.
    public static int phase;
    /**
     * Step within the phase, reset to 0 by emitEvent. Phases 2 to 7 go from 0 to 3 once the
     * footballers are in place. The shoot-out goes 0, 3 (ready), 7 (shot in flight), then 9
     * (result shown). In a goal, 2 means the play is resumed.
     */
    public static int subStage;
    /**
     * Ticks since the last emitEvent: reset there, and raised first thing in beginTick, so every
     * phase's waits count from the phase change.
     */
    public static int timer;
    /**
     * The phase before the latest emitEvent.
     */
    public static int prevPhase;
    // The side that kicks off next (after a goal: the side that conceded).
    public static int turn;
    public static int selected;
    // Lesson step: 0..6 in lesson 1, 50..55 in lesson 2, -1 before a lesson starts.
    public static int lessonStep;
    /**
     * Picks the lesson: 0 starts lesson 1 at step 0, anything else lesson 2 at step 50. Also, with
     * 1, startLesson leaves the away number 9 active.
     */
    public static int matchMode;
    // 0 until a shoot-out has begun (GameCanvas clears it before emitting 8).
    public static int shootoutStarted;
    /**
     * Shoot-out kicks completed since it began; its low bit picks the next kicking side, even for
     * home.
     */
    public static int kicksTaken;
    /**
     * -1 or 1 as chosen by the player's keys while keeping goal, 0 if none; kicked multiplies it
     * by 6500 for the dive.
     */
    public static int diveDirection;
    // 1 while the player keeps goal in the shoot-out.
    public static int playerKeeps;
    /**
     * Index of the message shown for the current lesson step, taken from the first column of
     * LESSON.
     */
    public static int messageIndex;
    public static int lastCell;
    public static int score;
    public static int palette;
    /**
     * Indexed by side (0 home, 1 away); homeTeam, awayTeam and current refer to the same two
     * objects.
     */
    public static Side[] teams = {new Side(0), new Side(1)};
    public static Side homeTeam = teams[0];
    public static Side awayTeam = teams[1];
    public static Side current = teams[0];
    public static boolean gameOver;
    public static boolean paused;
    public static boolean resumeFromReplay;
    public static boolean needsRefresh;
    public static boolean barOverride;
    public static boolean ambientVisible;
    public static long pauseUntil;
    /**
     * Shoot-out results in a ring of ten slots indexed by kicksTaken % 10, so sudden-death kicks
     * overwrite the first ones.
     */
    public static boolean[] shotResults = new boolean[10];
    public static GameEngine activePlayer;
    public static GameEngine overrideSource;
    public static GameEngine pendingUnit;
    public static GameEngine hoverUnit;
    public static Actor highlighted;

    // The footballer who takes the current kick-off, set piece or penalty.
    static GameEngine taker;
    // Set by the first kick-off after a reset: everyone is put in place at once.
    static boolean fresh;
    // Tick of the current shoot-out kick at which it was taken, and the kick's result.
    static int shotTick;
    /**
     * Set by checkBall when the ball reaches the net during the shoot-out; shootoutKick clears it
     * before each kick.
     */
    static boolean scored;
    // Things the lessons wait for, set by the footballers: see the EV_ constants.
    static int events;
    /**
     * False until advance has shown the current step's message; only then are events tested
     * against the step's mask.
     */
    static boolean shown;
    /**
     * Distinct bits, so a step's mask in LESSON needs all its bits set. A mask of 0 is met at
     * once, so such a step moves on at the first advance after its message is shown.
     */
    static final int EV_RAN = 1;
    static final int EV_PASS = 2;
    static final int EV_LONG = 4;
    static final int EV_TACKLE = 8;
    static final int EV_READY = 16;
    static final int EV_GOAL = 32;
    // Lesson steps: message index and what ends the step (0: the message alone, -1: the lesson).
    private static final int[][] LESSON = {
        {233, 0}, {234, EV_RAN}, {235, 0}, {236, EV_PASS}, {237, EV_LONG}, {238, EV_TACKLE}, {239, -1},
        {240, 0}, {241, EV_READY}, {242, 0}, {243, 0}, {244, EV_GOAL}, {245, -1}};

    /**
     * Each phase change starts here. The previous phase is kept, timer and subStage restart at 0,
     * and the bar override, highlight, animation and any kick are cleared before the phase's own
     * setup. side is the side concerned: the one that kicks off next, restarts or kicks. x and y
     * are the ball's spot for phases 3 to 7.
     */
    public static void emitEvent(int code, int side, int x, int y) {
        prevPhase = phase;
        phase = code;
        subStage = 0;
        timer = 0;
        barOverride = false;
        highlighted = null;
        GameCanvas.resetAnimation();
        GameEngine.stopKick();
        Actor ball = Actor.ball;
        switch (code) {
            case 0:
                GameCanvas.resetCamera(false);
                break;
            case 1:
                // side is the one that conceded: it kicks off next.
                turn = side;
                // The goal overlay is put where the ball is and played once; the camera follows
                // the last footballer to touch the ball.
                Actor.overlay.place(ball.posX, ball.posY);
                Actor.overlay.setAnimation(1, true);
                GameCanvas.overlayActive = true;
                if (GameEngine.lastTouch != null) {
                    GameCanvas.followTarget(false, GameEngine.lastTouch, true);
                }
                break;
            case 2:
                turn = side;
                // A lesson starts only on the first kick-off after a reset, in GameCanvas subState
                // 6, and while no lesson is running.
                if (fresh && GameCanvas.subState == 6 && lessonStep < 0) {
                    startLesson();
                }
                Actor.placeBall(0, 0);
                Side s = teams[side];
                // Player 10 of the kicking side takes the kick-off.
                taker = s.players[10];
                GameCanvas.resetCamera(false);
                // Only the first kick-off after reset puts all 22 on their kick-off spots and
                // makes those their home spots. Later kick-offs keep the homes they have and wait
                // in beginTick for the footballers to reach them.
                if (fresh) {
                    fresh = false;
                    // k / 11 is the side and k % 11 the footballer: k = 13 gives side 1, player 2.
                    for (int k = 0; k < 22; k++) {
                        GameEngine p = teams[k / 11].players[k % 11];
                        p.posX = p.homeX = p.kickoffX();
                        p.posY = p.homeY = p.kickoffY();
                    }
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                Actor.placeBall(x, y);
                // A goal kick is always taken by the keeper (player 0); any other restart goes to
                // the side's footballer that nearest returns for the spot.
                taker = code == 3 ? teams[side].players[0] : teams[side].nearest(x, y, true);
                if (taker == null) {
                    // In training the other side has no outfield footballer: the player's side restarts.
                    taker = homeTeam.nearest(x, y, true);
                }
                GameCanvas.messageText = GameCanvas.strings[182];
                break;
            case 8:
                shootoutKick(side);
                break;
            case 9:
                // At the end of a period nobody owns the ball and it stops dead.
                GameEngine.owner = null;
                ball.velX = ball.velY = ball.velZ = 0;
                int text = 355;
                // The end of the match is tested first, so its message wins over the period 2 and
                // period 4 ones; any other period gets 355.
                if (GameCanvas.isMatchOver()) {
                    text = 356;
                } else if (GameCanvas.period == 2) {
                    text = 357;
                } else if (GameCanvas.period == 4) {
                    text = 100;
                }
                GameCanvas.messageText = GameCanvas.strings[text];
                break;
            case 101:
                GameCanvas.messageText = GameCanvas.teamNames[0] + " " + GameCanvas.strings[303] + " " + GameCanvas.teamNames[1];
                break;
            case 102:
                GameCanvas.resetCamera(true);
                break;
            case 103:
                GameCanvas.updateScorerText();
                // Which message shows depends on whether the scorer's side equals turn, the side
                // that kicks off next.
                GameCanvas.messageText = GameCanvas.strings[GameCanvas.scorerSide == turn ? 358 : 340];
                break;
        }
    }

    /** Prepares the match before the walk-out: the footballers are placed by GameCanvas. */
    public static void initMatch() {
        // Only the taker is cleared; footballer placement happens elsewhere.
        taker = null;
    }

    /** Called by the first footballer's reset: a new match, lesson or shoot-out begins. */
    static void reset() {
        // Teams are refreshed before owner, controlled footballer and scorer fallback are set, so
        // those point at the refreshed home player 10.
        Actor.register();
        for (int i = 0; i < 2; i++) {
            teams[i].refresh();
        }
        GameEngine.owner = null;
        GameEngine.lastTouch = null;
        GameEngine.controlled = homeTeam.players[10];
        GameEngine.scorerFallback = homeTeam.players[10];
        activePlayer = overrideSource = null;
        current = homeTeam;
        highlighted = null;
        kicksTaken = 0;
        playerKeeps = 0;
        diveDirection = 0;
        paused = false;
        // Makes the next kick-off snap everyone into place, and lets it start a lesson.
        fresh = true;
        shown = false;
        // Lesson events from before the reset must not count.
        events = 0;
        resumeFromReplay = needsRefresh = false;
        Actor.linesman.setAnimation(0, true);
    }

    /**
     * Once per tick: the clock moves, each side's attacking end is updated from attackDir before
     * GameEngine.tick runs, and the current phase then decides whether to move on. checkBall
     * relies on teams[0].rightSide being current.
     */
    public static void beginTick() {
        timer++;
        // Key mask 256 is read once here and passed on as the fire key to the phases that can be
        // hurried.
        boolean fire = GameCanvas.isKeyPressed(256);
        for (int i = 0; i < 2; i++) {
            teams[i].rightSide = teams[i].attackDir() > 0;
            teams[i].leftSide = !teams[i].rightSide;
        }
        GameEngine.tick();
        switch (phase) {
            case 0:
                // Every fourth tick, both sides' counter 9 goes up. Counter 8 goes up for the side
                // holding the ball, or else the side that last touched it.
                if ((timer & 3) == 0) {
                    GameEngine o = GameEngine.owner != null ? GameEngine.owner : GameEngine.lastTouch;
                    for (int i = 0; i < 2; i++) {
                        GameCanvas.incrementCounter(i, 9);
                    }
                    if (o != null) {
                        GameCanvas.incrementCounter(o.team.side, 8);
                    }
                }
                break;
            case 1:
                // subStage 2 or a flag from elsewhere resumes play with a kick-off by turn.
                // Otherwise training restarts after 40 ticks, and a match shows the scorer card.
                if (subStage == 2 || resumeFromReplay || needsRefresh) {
                    // Back from the replay (or the debug menu's goal): kick off again.
                    resumeFromReplay = needsRefresh = false;
                    GameCanvas.resetCamera(true);
                    emitEvent(2, turn, 0, 0);
                } else if (GameCanvas.subState == 2 || GameCanvas.subState == 6) {
                    // In training the player's side always restarts.
                    if (timer > 40) {
                        emitEvent(2, 0, 0, 0);
                    }
                } else if (timer > 70 || timer > 20 && fire) {
                    emitEvent(103, turn, 0, 0);
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // The restart waits at least 4 ticks, then until every active footballer is near
                // home or 60 ticks pass. Everyone is then snapped home, so stragglers jump into
                // place.
                if (subStage == 0 && timer > 3 && (timer > 60 || inPlace())) {
                    subStage = 3;
                    shotTick = timer;
                    GameCanvas.resetAnimation();
                    for (int k = 0; k < 22; k++) {
                        GameEngine p = teams[k / 11].players[k % 11];
                        p.posX = p.homeX;
                        p.posY = p.homeY;
                    }
                    // Facing 2 when the taker's side attacks towards positive x, 6 otherwise.
                    taker.facing = taker.team.attackDir() > 0 ? 2 : 6;
                    GameEngine.owner = taker;
                    GameEngine.lastTouch = taker;
                    // The bar override is on only for penalties (5) and free kicks (7).
                    barOverride = phase == 5 || phase == 7;
                    if (phase == 5) {
                        lookAtGoal(3, false);
                    }
                    // The player controls a home taker; an away taker kicks by itself through
                    // restart 25 ticks after the kick was set up.
                    if (taker.team == homeTeam) {
                        GameEngine.controlled = taker;
                    }
                } else if (subStage == 3) {
                    // The animation is reset once more at tick 41 for a throw-in, or at tick 241
                    // for the other restarts.
                    if (timer == (phase == 6 ? 41 : 241)) {
                        GameCanvas.resetAnimation();
                    }
                    if (taker.team != homeTeam && timer - shotTick > 25) {
                        taker.restart();
                    }
                }
                break;
            case 8:
                shootout(fire);
                break;
            case 9:
                // The end of a period shows for 160 ticks, or 60 if fire is pressed. gameOver is
                // set before finishPeriod so the finish can see it.
                if (timer > 160 || timer > 60 && fire) {
                    if (GameCanvas.isMatchOver()) {
                        gameOver = true;
                    }
                    GameCanvas.finishPeriod();
                }
                break;
            case 101:
                // The walk-out lasts 200 ticks unless fire is pressed, then the line-ups follow.
                if (timer > 200 || fire) {
                    emitEvent(102, turn, 0, 0);
                }
                break;
            case 102:
                if (fire) {
                    // Fire before tick 186 jumps to 186. Fire after 196 jumps to 400, past 365, so
                    // the kick-off comes this tick. Fire from 186 to 196 does nothing.
                    if (timer < 186) {
                        timer = 186;
                    } else if (timer > 196) {
                        timer = 400;
                    }
                }
                if (timer > 365) {
                    emitEvent(2, turn, 0, 0);
                }
                break;
        }
    }

    public static boolean isFinished() {
        return gameOver;
    }

    static boolean setPiece() {
        // Covers kick-off through the shoot-out, 2 to 8, but not goals or open play.
        return phase >= 2 && phase <= 8;
    }

    // True once every footballer taking part stands at his place for the restart.
    private static boolean inPlace() {
        for (int k = 0; k < 22; k++) {
            GameEngine p = teams[k / 11].players[k % 11];
            // Inactive footballers are ignored; the others must be within 1500 (by approxHypot) of
            // home.
            if (p.active && GameCanvas.approxHypot(p.posX - p.homeX, p.posY - p.homeY) > 1500) {
                return false;
            }
        }
        return true;
    }

    /** The taker has kicked: play goes on (in the shoot-out the kick is watched to its end). */
    static void kicked(GameEngine kicker) {
        // In the shoot-out the shot is followed to its end, and the keeper dives at once. A
        // keeping player dives the way last chosen (0 if none); otherwise the dive goes -1 or 1
        // from randomRange(0, 1).
        if (phase == 8) {
            subStage = 7;
            shotTick = timer;
            GameEngine keeper = teams[1 - kicker.team.side].players[0];
            int dir = playerKeeps == 1 ? diveDirection : (GameCanvas.randomRange(0, 1) * 2 - 1);
            keeper.dive(dir * 6500);
        } else if (phase != 0 && phase != 1) {
            emitEvent(0, turn, 0, 0);
        }
    }

    /**
     * The ball has moved: a goal, or the ball out of play starts the phase that follows. Called
     * by the ball at the end of each tick.
     */
    static void checkBall(boolean inNet) {
        Actor b = Actor.ball;
        // During the shoot-out only the net counts; shootout judges the rest.
        if (phase == 8) {
            if (inNet) {
                scored = true;
            }
            return;
        }
        if (phase != 0) {
            return;
        }
        GameEngine last = GameEngine.lastTouch;
        int lastSide = last == null ? 0 : last.team.side;
        // end is 1 when the ball is in the positive-x half. attacker is the side attacking that
        // end: if team 0 attacks right and end is 1, it is 0.
        int end = b.posX > 0 ? 1 : 0;
        // The side that attacks the goal at this end.
        int attacker = teams[0].rightSide == (end == 1) ? 0 : 1;
        if (inNet) {
            goal(attacker);
        } else if (b.posX > 135168 + 512 || b.posX < -135168 - 512) {
            int sx = end == 1 ? 1 : -1;
            int sy = b.posY > 0 ? 1 : -1;
            if (lastSide == attacker) {
                emitEvent(3, 1 - attacker, sx * (135168 - 14080), sy * 9000);
            } else {
                GameCanvas.incrementCounter(attacker, 3);
                emitEvent(4, attacker, sx * (135168 - 1024), sy * (86016 - 1024));
            }
        } else if (b.posY > 86016 + 512 || b.posY < -86016 - 512) {
            // Over a touchline the other side from the last toucher throws in. With no last
            // toucher, lastSide is 0, so side 1 throws. x is clamped to ±130000 and y is set on
            // the line.
            emitEvent(6, 1 - lastSide, GameCanvas.clamp(b.posX, -130000, 130000), b.posY > 0 ? 86016 : -86016);
        }
    }

    /** Records a goal for side in the order the score box and the goal log need. */
    static void goal(int side) {
        // Score, counter, score box and goal log are updated before emitEvent resets the phase,
        // and the lesson's goal event counts only for the home side.
        Side s = teams[side];
        s.score++;
        GameCanvas.incrementCounter(side, 0);
        GameCanvas.paintScoreBox();
        GameCanvas.recordGoal(side);
        if (s == homeTeam) {
            events |= EV_GOAL;
        }
        // The side that conceded kicks off next.
        emitEvent(1, 1 - side, 0, 0);
    }

    /** A foul by side against the footballer victim: a free kick, or a penalty in the box. */
    static void foul(int side, GameEngine victim) {
        // Caption 8 is added only when randomRange(0, 4) returns 0.
        GameCanvas.incrementCounter(side, 4);
        Actor.showCaption(6);
        if (GameCanvas.randomRange(0, 4) == 0) {
            Actor.showCaption(8);
        }
        // goalX is the goal line the victim attacks. A foul within 42240 of it and with |y| under
        // 51600 is a penalty from 31232 out, at x = ±103936, the spot the shoot-out uses too.
        int goalX = victim.team.attackDir() * 135168;
        if (Math.abs(goalX - victim.posX) < 42240 && Math.abs(victim.posY) < 51600) {
            emitEvent(5, victim.team.side, goalX - (goalX > 0 ? 31232 : -31232), 0);
            // Set after emitEvent, which picks the nearest footballer: the fouled player always
            // takes the kick.
            taker = victim;
        } else {
            emitEvent(7, victim.team.side, victim.posX, victim.posY);
            taker = victim;
        }
    }

    // One kick of the shoot-out: home kicks first, then the two sides take turns.
    private static void shootoutKick(int side) {
        // The first kick resets the count, and fresh is cleared so later kick-offs do not snap
        // anyone or start a lesson.
        if (shootoutStarted == 0) {
            shootoutStarted = 1;
            kicksTaken = 0;
            fresh = false;
        }
        int kicker = kicksTaken & 1;
        Side k = teams[kicker];
        Side d = teams[1 - kicker];
        // Home kicks on even counts. Kicks 0 and 1 go to player 10, 2 and 3 to player 9, and so
        // on, down to player 1 after 18 kicks, then back to 10; the keeper (player 0) never kicks.
        taker = k.players[10 - (kicksTaken >> 1) % 10];
        activePlayer = overrideSource = taker;
        // The player keeps goal whenever the away side kicks.
        playerKeeps = kicker == 0 ? 0 : 1;
        diveDirection = 0;
        scored = false;
        // The ball goes on the penalty spot at the positive-x end; nobody owns it until shootout
        // hands it to the taker.
        Actor.placeBall(103936, 256);
        GameEngine.owner = null;
        // Kickers line up at y -20000 and defenders at -24000, spaced 2000 apart from x 20000 to
        // 40000. The keeper and taker are then moved out of the line.
        for (int i = 0; i < 11; i++) {
            // The others wait in a line at the edge of the centre circle.
            GameEngine p = k.players[i];
            p.homeX = p.posX = 20000 + i * 2000;
            p.homeY = p.posY = -20000;
            p = d.players[i];
            p.homeX = p.posX = 20000 + i * 2000;
            p.homeY = p.posY = -24000;
        }
        GameEngine keeper = d.players[0];
        // The defending keeper stands 1024 in front of the goal line, facing back up the pitch.
        keeper.homeX = keeper.posX = 135168 - 1024;
        keeper.homeY = keeper.posY = 0;
        keeper.facing = 6;
        taker.homeX = taker.posX = 103936 - 1800;
        taker.homeY = taker.posY = 256;
        taker.facing = 2;
        // The player controls the home taker, or the home keeper when away kicks.
        GameEngine.controlled = kicker == 0 ? taker : homeTeam.players[0];
        lookAtGoal(2, true);
    }

    // A penalty is watched from between the spot and the goal (share 2 of 4), the taker on the
    // screen; when it is to be taken the camera moves on to share 3, where the whole goal mouth
    // and the keeper's dive arrows are on the screen (the screen is narrower than spot to post).
    private static void lookAtGoal(int share, boolean snap) {
        // Aims the camera at the point share quarters of the way from the ball to its end's goal
        // line, at half the ball's y. With the ball on the spot (103936) and share 3, this is
        // 103936 + 31232 * 3 / 4 = 127360.
        Actor b = Actor.ball;
        GameCanvas.projectPoint(b.posX + ((b.posX > 0 ? 135168 : -135168) - b.posX) * share / 4, b.posY / 2, 0);
        GameCanvas.panCameraToward(snap, GameCanvas.pixelX, GameCanvas.pixelY, 8, -1);
    }

    private static void shootout(boolean fire) {
        GameEngine kicker = taker;
        // After 25 ticks the taker gets the ball and the camera moves on to share 3; the bar
        // override is on only for a home kicker.
        if (subStage == 0 && timer > 25) {
            subStage = 3;
            GameEngine.owner = kicker;
            GameEngine.lastTouch = kicker;
            barOverride = kicker.team == homeTeam;
            lookAtGoal(3, false);
        } else if (subStage == 3) {
            if (playerKeeps == 1) {
                // While the player keeps goal, the last of the two key groups pressed before the
                // kick sets the dive side.
                if (GameCanvas.isKeyPressed(1 | 128 | 2)) {
                    diveDirection = -1;
                } else if (GameCanvas.isKeyPressed(16 | 32 | 8)) {
                    diveDirection = 1;
                }
            }
            // An away kicker shoots after 70 ticks, aiming randomly within ±9000 with power 6 to
            // 12.
            if (kicker.team != homeTeam && timer > 70) {
                kicker.shoot(GameCanvas.randomRange(-9000, 9000), GameCanvas.randomRange(6, 12));
            }
        } else if (subStage == 7) {
            Actor b = Actor.ball;
            // The kick has ended on a goal, or when the ball is slow (|vx| + |vy| < 300), heading
            // back, held, over the line by 2048, or 40 ticks old.
            boolean stopped = Math.abs(b.velX) + Math.abs(b.velY) < 300 || b.velX < 0 || GameEngine.owner != null;
            if (scored || stopped || b.posX > 135168 + 2048 || timer - shotTick > 40) {
                subStage = 9;
                // Stored before the count rises, so the slot matches the kick's index, and its
                // parity gives the side.
                shotResults[kicksTaken % 10] = scored;
                kicksTaken++;
                if (scored) {
                    kicker.team.score++;
                    GameCanvas.paintScoreBox();
                    GameCanvas.recordGoal(kicker.team.side);
                } else {
                    // Caption 1 for a save (held or heading back), caption 2 for any other miss.
                    Actor.showCaption(GameEngine.owner != null || b.velX < 0 ? 1 : 2);
                }
                shotTick = timer;
            }
        } else if (subStage == 9 && timer - shotTick > 30) {
            if (shootoutOver()) {
                gameOver = true;
                GameCanvas.finishPeriod();
            } else {
                emitEvent(8, kicksTaken & 1, 103680, 256);
            }
        }
    }

    // Five kicks each, ended early once one side cannot be caught, then one each until decided.
    private static boolean shootoutOver() {
        // Only the first ten slots are counted, and only while kicksTaken is at most 10, where
        // they hold the five kicks each.
        int[] goals = new int[2];
        for (int i = 0; i < kicksTaken && i < 10; i++) {
            if (shotResults[i]) {
                goals[i & 1]++;
            }
        }
        // Home has kicked the rounded-up half. After 7 kicks: home 4, away 3.
        int homeKicks = (kicksTaken + 1) >> 1;
        int awayKicks = kicksTaken >> 1;
        if (kicksTaken <= 10) {
            // A side wins once its lead is out of the other's reach. After 7 kicks, home 4 goals
            // against away 1: 4 > 1 + 5 - 3, so it is over. After 10 kicks level, play goes on.
            return goals[0] > goals[1] + 5 - awayKicks || goals[1] > goals[0] + 5 - homeKicks;
        }
        // Sudden death: results wrap round the ten slots, so only the last pair decides.
        return (kicksTaken & 1) == 0 && shotResults[(kicksTaken - 2) % 10] != shotResults[(kicksTaken - 1) % 10];
    }

    /** The lessons: shows each step's message, then waits for what the step asks of the player. */
    public static void advance() {
        if (lessonStep < 0) {
            return;
        }
        int[] step = LESSON[lessonStep < 50 ? lessonStep : lessonStep - 43];
        if (!shown) {
            shown = true;
            events = 0;
            messageIndex = step[0];
            paused = true;
            pauseUntil = GameCanvas.frameTime + 5;
            GameCanvas.resetAnimation();
        } else if (step[1] == -1) {
            // mainMenuIndex below 2 returns to GameCanvas state 3; otherwise the match is left,
            // with state 131 next.
            if (GameCanvas.mainMenuIndex < 2) {
                GameCanvas.subState = 0;
                GameCanvas.setState(3);
            } else {
                GameCanvas.leaveMatch();
                GameCanvas.nextState = 131;
                paused = true;
            }
            lessonStep = -1;
        } else if ((events & step[1]) == step[1]) {
            lessonStep++;
            shown = false;
        }
    }

    // Lesson 1 leaves the other side standing; lesson 2 plays two forwards against one
    // defender and the keeper.
    private static void startLesson() {
        // Called from the first kick-off; shown is cleared so advance first shows the opening
        // message.
        lessonStep = matchMode == 0 ? 0 : 50;
        shown = false;
        // The keepers (player 0) are untouched. Lesson 1 keeps all home outfield players and no
        // away ones. Lesson 2 keeps home 9 and 10, plus away 9 when matchMode is 1.
        for (int i = 1; i < 11; i++) {
            awayTeam.players[i].setActive(matchMode == 1 && i == 9);
            homeTeam.players[i].setActive(matchMode == 0 || i >= 9);
        }
    }
}
