/**
 * A footballer: the player's one follows the keys, the others play by their place in the
 * formation and the ball. The statics hold who has the ball, who is under the keys, the kick
 * being charged (the power bar) and the aim across the goal mouth (the aim bar).
 */
public class GameEngine extends Actor {
    /**
     * state is set to 0 by reset() and to 1 for a footballer kept off the pitch in free training.
     */
    public static class Controls {
        public int state;
        public int pending;
    }

    // The kick being charged: 2 a pass, 3 a shot (the aim marker then stands still).
    public static int actionState;
    public static int markerPalette;
    // Charge of the kick, 0..12, and that of the last one, which the bar keeps showing.
    public static int power;
    public static int peakPower;
    // The stretch of the goal line (world y) the aim bar covers; equal while no shot is on.
    public static int rangeStart;
    public static int rangeEnd;
    // Ticks the footballer with the ball has had it: the camera follows him after two.
    public static int possessionTicks;
    /**
     * Set to 15 past frameTime when a kick is released.
     */
    public static long powerBarUntil;
    public static boolean shiftUp;
    public static boolean[] locks = new boolean[2];
    public static GameEngine[] marks = new GameEngine[2];
    public static GameEngine controlled;
    public static GameEngine grid;
    public static GameEngine lastTouch;
    public static GameEngine partner;
    // The footballer whose pass is on its way (to his target).
    public static GameEngine pendingPasser;
    public static GameEngine primaryTarget;
    public static GameEngine secondaryTarget;
    public static GameEngine scorerFallback;
    // The footballer with the ball at his feet (or in his hands), if any.
    static GameEngine owner;
    // Where a pass would be offside: its receiver.
    static GameEngine offside;
    // The aim across the goal mouth when the shot began to charge.
    static int aimY;
    /**
     * Reset when he takes the ball; it counts only while the player's own footballer runs with it,
     * and passing 20 raises EV_RAN.
     */
    static int runTicks;
    // World step of each facing (0 up-left, clockwise, 7 left) as seen on the screen, times 256.
    static final int[] DX = {110, 177, 227, 177, -110, -177, -227, -177};
    static final int[] DY = {-231, -185, -119, 185, 231, 185, 119, -185};
    /**
     * Values of action; 0 is none, and animate() maps each to an animation number.
     */
    static final int KICK = 2;
    static final int CHARGE = 3;
    static final int CHARGE_SHOT = 4;
    static final int SLIDE = 5;
    static final int DIVE = 6;
    static final int HOLD = 7;
    static final int CELEBRATE = 8;

    /**
     * The receiver of his last pass, set by passTo.
     */
    public GameEngine target;
    /**
     * 1 while a pass is on its way to him, which makes play() chase the ball; receive() clears it.
     */
    public int status;
    // 3 charging a pass and 4 a shot (the power bar shows), then kick, slide, dive, hold...
    public int action;
    /**
     * 0..7 in DX/DY order; also the standing animation number, with running at 8 + facing.
     */
    public int facing;
    public int offPitch;
    public int markerSpeed;
    public int powerFlags;
    public int rating;
    /**
     * His index in team.players; 0 is the keeper.
     */
    public int slot;
    // Place in the formation: 0 keeper .. 3 forward, across, along, dropped back, pushed up.
    public int position;
    public int formRow;
    public int formCol;
    public int formHome;
    public int formLine;
    public long timer;
    public boolean active;
    public Side team;
    public Controls controls = new Controls();
    // Where he heads for when not after the ball.
    int homeX;
    int homeY;
    // Skills 0..3 from the squad data.
    int pace;
    int shooting;
    int defending;
    /**
     * Ticks before touch() lets him play the ball again; kicks, tackles and parries set it.
     */
    int cooldown;
    /**
     * Counts down in step(); at zero the action ends, except HOLD.
     */
    int actionTimer;
    /**
     * Ticks on the ball; withBall() shoots after 4 and passes after 60, and a keeper distributes
     * after 25.
     */
    int holdTicks;
    int diveY;

    GameEngine() {
        super(0);
        // Bank 0 is the footballers' sprites; role 0 marks a footballer.
        role = 0;
    }

    /** Ready for a new match. The first footballer also resets the match. */
    public void reset() {
        // Only the first footballer of side 0 resets the match, so resetting every footballer in
        // turn resets it once.
        if (this == GameState.teams[0].players[0]) {
            GameState.reset();
        }
        velX = velY = velZ = posZ = 0;
        action = 0;
        actionTimer = cooldown = 0;
        rating = 0;
        status = 0;
        target = null;
        controls.state = 0;
        offPitch = 0;
        // setActive may take him off again in free training.
        setActive(true);
        // Restarting animation number facing makes him stand facing that way.
        setAnimation(facing, true);
    }

    public void setActive(boolean a) {
        active = a;
        // In free training the other side's outfield stays off the pitch (GameCanvas skips it).
        if (GameCanvas.subState == 2 && team.side == 1 && slot > 0) {
            active = false;
            controls.state = 1;
            offPitch = 1;
        }
    }

    /** He has the ball within shooting range, so the aim bar shows. */
    public boolean isReady() {
        // Range is measured by goalDistance(); barOverride allows the bar outside open play.
        return this == owner && (GameState.phase == 0 || GameState.barOverride) && goalDistance() < 62000;
    }

    int goalDistance() {
        // The attacked goal's centre is (attackDir·135168, 0), so posY is his distance across from
        // it.
        return GameCanvas.approxHypot(team.attackDir() * 135168 - posX, posY);
    }

    static void stopKick() {
        actionState = 0;
        power = 0;
        // Only a charge (CHARGE or CHARGE_SHOT) is cancelled; a kick or slide in progress keeps
        // its action.
        if (controlled != null && controlled.action >= CHARGE && controlled.action <= CHARGE_SHOT) {
            controlled.action = 0;
        }
    }

    /** Each tick before the sides: who is under the keys, the camera's focus and the aim. */
    static void tick() {
        Side home = GameState.homeTeam;
        Actor b = Actor.ball;
        // The footballer under the keys changes only in open play, with nothing charging and no
        // slide under way.
        if (GameState.phase == 0 && actionState == 0 && controlled.action != SLIDE) {
            // A home keeper on the ball (slot 0) is never made the controlled footballer here.
            if (owner != null && owner.team == home && owner.slot > 0) {
                controlled = owner;
            } else if (pendingPasser != null && pendingPasser.team == home && pendingPasser.target != null) {
                controlled = pendingPasser.target;
            } else if (owner == null || owner.team != home) {
                // Picks the team-mate nearest where the ball will be three ticks ahead, but
                // switches only if the current one is off, is the keeper, or is 3000 further from
                // the ball than him.
                GameEngine n = home.nearest(b.posX + b.velX * 3, b.posY + b.velY * 3, true);
                if (n != null && (!controlled.active || controlled.slot == 0 || n.distance(b) + 3000 < controlled.distance(b))) {
                    controlled = n;
                }
            }
        }
        GameState.current = controlled.team;
        // At a restart the taker is the focus; otherwise possessionTicks counts the ticks the same
        // owner has kept it.
        if (GameState.setPiece() && GameState.taker != null) {
            primaryTarget = GameState.taker;
        } else if (owner != primaryTarget) {
            primaryTarget = owner;
            possessionTicks = 0;
        } else {
            possessionTicks++;
        }
        if (controlled.isReady()) {
            // The aim bar widens with distance and narrows with skill: at 40000 with shooting 2 it
            // is 9728 + 8000 - 2400 = 15328 each side.
            int half = 9728 + controlled.goalDistance() / 5 - controlled.shooting * 1200;
            rangeStart = -half;
            rangeEnd = half;
            GameState.events |= GameState.EV_READY;
        } else if (actionState != 3) {
            rangeStart = rangeEnd = 0;
        }
        // ++runTicks is reached only while the player's footballer is on the ball and moving.
        if (owner == controlled && (controlled.velX != 0 || controlled.velY != 0) && ++runTicks > 20) {
            GameState.events |= GameState.EV_RAN;
        }
    }

    public static void updateEntities() {
        if (GameCanvas.lineupChanged) {
            GameState.homeTeam.refresh();
            GameCanvas.lineupChanged = false;
        }
        if (!GameCanvas.overlayActive) {
            Actor.overlay.hidden = true;
        }
    }

    int distance(Actor a) {
        return GameCanvas.approxHypot(a.posX - posX, a.posY - posY);
    }

    /** Facing (0..7, as on the screen) of a world step. */
    static int facingOf(int dx, int dy) {
        // Turns the world step into screen axes (sx, sy); within about 22 degrees of an axis
        // (|minor|·5 < |major|·2) the facing is straight, otherwise diagonal. E.g. (1000, 0) gives
        // sx 325000 and sy -108000, and 540000 < 650000 gives facing 3.
        int sx = dx * 325 + dy * 310;
        int sy = dy * 103 - dx * 108;
        int ax = Math.abs(sx);
        int ay = Math.abs(sy);
        if (ay * 5 < ax * 2) {
            return sx > 0 ? 3 : 7;
        }
        if (ax * 5 < ay * 2) {
            return sy > 0 ? 5 : 1;
        }
        if (sx > 0) {
            return sy > 0 ? 4 : 2;
        }
        return sy > 0 ? 6 : 0;
    }

    /** Kick-off place: in his own half, the other side outside the centre circle. */
    int kickoffX() {
        int dir = team.attackDir();
        if (slot == 0) {
            // The keeper stands 2500 in front of his own goal line.
            return -dir * (135168 - 2500);
        }
        // formCol is capped at -1 so everyone starts in his own half; the side not kicking off is
        // pulled back to at least column -3 (24576).
        int along = formCol > -1 ? -1 : formCol;
        if (team.side != GameState.turn && along > -3) {
            along = -3;
        }
        return dir * along * 8192;
    }

    int kickoffY() {
        return slot == 0 ? 0 : formRow * 8192;
    }

    /** One tick of the footballer. */
    public void step() {
        if (!active) {
            return;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        // The action ends on the tick the timer reaches zero, but a keeper's HOLD stays until he
        // loses the ball.
        if (actionTimer > 0 && --actionTimer == 0 && action != HOLD) {
            action = 0;
        }
        int phase = GameState.phase;
        // The taker counts as kicker only in subStage 3 of a set piece.
        boolean kicker = GameState.taker == this && GameState.subStage == 3 && GameState.setPiece();
        // In phases 1, 9 and 103 everyone stands still; in phase 8 everyone does except the kicker
        // and the keepers.
        if (phase == 1 || phase == 9 || phase == 103 || phase == 8 && !kicker && slot > 0) {
            velX = velY = 0;
            if (phase == 1 && this == lastTouch && team.side != GameState.turn) {
                action = CELEBRATE;
            } else if (action != HOLD) {
                action = 0;
            }
        } else if (phase >= 101) {
            moveToward(homeX, homeY, 700);
        } else if (this == controlled && team == GameState.homeTeam && (phase == 0 || kicker)) {
            keys(kicker);
        } else if (kicker) {
            velX = velY = 0;
        } else if (slot == 0) {
            keeper();
        } else {
            play();
        }
        // A slide or dive keeps its facing, so its animation does not turn.
        if (action != SLIDE && action != DIVE && (velX != 0 || velY != 0)) {
            facing = facingOf(velX, velY);
        }
        posX += velX;
        posY += velY;
        // The pitch bounds of ±141000 and ±91000 hold only in open play.
        if (phase == 0) {
            posX = GameCanvas.clamp(posX, -141000, 141000);
            posY = GameCanvas.clamp(posY, -91000, 91000);
        }
        if (phase == 0 || phase == 8 && slot == 0) {
            touch();
        }
        animate();
    }

    // The player's footballer: arrows run (or turn him at a restart); fire passes, shoots or,
    // without the ball, slides in.
    private void keys(boolean kicker) {
        int key = arrow();
        if (!kicker && action != SLIDE && action != DIVE) {
            // E.g. pace 3 gives 1360, or 1190 on the ball; facing 2 then runs at 227·1190 >> 8 =
            // 1055 along x.
            int speed = 1000 + pace * 120;
            if (owner == this) {
                speed = speed * 7 / 8;
            }
            if (key >= 0) {
                facing = key;
                velX = DX[key] * speed >> 8;
                velY = DY[key] * speed >> 8;
            } else if (actionState == 0) {
                velX = velY = 0;
            }
        } else if (kicker) {
            velX = velY = 0;
            // A kicker can turn to aim, except in phases 8 and 5.
            if (key >= 0 && GameState.phase != 8 && GameState.phase != 5) {
                facing = key;
            }
        }
        if (owner == this) {
            if (actionState == 0 && GameCanvas.isKeyPressed(256)) {
                // A shot needs range and a facing toward the attacked goal (DX sign matching
                // attackDir); the kicker at a restart shoots whatever his facing.
                boolean shot = isReady() && (DX[facing] * team.attackDir() > 0 || kicker);
                actionState = shot ? 3 : 2;
                action = shot ? CHARGE_SHOT : CHARGE;
                power = 0;
                // The marker's offset across the 45-pixel bar maps onto the range: offset 22 of
                // ±15328 gives -15328 + 30656·22/45 = -341.
                aimY = rangeStart + (rangeEnd - rangeStart) * (GameCanvas.markerX - GameCanvas.barLeft) / 45;
            } else if (actionState != 0) {
                // Power rises one per tick held, up to 12.
                if (GameCanvas.isKeyHeld(256)) {
                    if (power < 12) {
                        power++;
                    }
                    peakPower = power;
                } else {
                    // Kept before stopKick() clears power and actionState.
                    int p = power;
                    int state = actionState;
                    stopKick();
                    powerBarUntil = GameCanvas.frameTime + 15;
                    if (state == 3) {
                        shoot(aimY, p);
                    } else if (p < 4) {
                        pass();
                    } else {
                        longBall(p);
                    }
                }
            }
        } else {
            if (actionState != 0) {
                stopKick();
            }
            // A slide lasts 10 ticks at speed 1900 along his facing.
            if (GameCanvas.isKeyPressed(256) && action != SLIDE && GameState.phase == 0) {
                action = SLIDE;
                actionTimer = 10;
                velX = DX[facing] * 1900 >> 8;
                velY = DY[facing] * 1900 >> 8;
                GameState.events |= GameState.EV_TACKLE;
            }
        }
    }

    // The arrow key held: its facing, or -1. Keys 1, 3, 7 and 9 give the diagonals.
    private static int arrow() {
        // Checked in facing order; if several are held, the lowest facing wins.
        int[] masks = {128, 1, 2, 4, 8, 16, 32, 64};
        for (int i = 0; i < 8; i++) {
            if (GameCanvas.isKeyHeld(masks[i])) {
                return i;
            }
        }
        return -1;
    }

    // The computer's footballers and the player's team-mates.
    private void play() {
        Actor b = Actor.ball;
        if (owner == this) {
            if (GameState.phase == 0) {
                withBall();
            } else {
                velX = velY = 0;
            }
            return;
        }
        // The side's chaser, or a footballer a pass is meant for, runs to where the ball will be
        // four ticks on.
        if (GameState.phase == 0 && (team.chaser == this || status == 1)) {
            moveToward(b.posX + b.velX * 4, b.posY + b.velY * 4, speed());
        } else {
            moveToward(homeX, homeY, speed() * 3 / 4);
        }
    }

    // Top speed: the computer's side runs faster as the difficulty rises.
    private int speed() {
        int s = 1000 + pace * 120;
        // pickByMode scales the other side to 85, 95 or 106 percent.
        return team == GameState.homeTeam ? s : s * GameCanvas.pickByMode(85, 95, 106) / 100;
    }

    private void withBall() {
        holdTicks++;
        int dir = team.attackDir();
        if (GameCanvas.subState == 6) {
            // In a lesson the other side only clears the ball.
            kick(posX + dir * 30000, posY / 2, 3000, 600);
            return;
        }
        // He shoots once within the mode's range and after more than 4 ticks on the ball; the aim
        // is the randomRange(-8000, 8000) spread plus a miss that shrinks with the mode.
        if (goalDistance() < GameCanvas.pickByMode(40000, 48000, 56000) && holdTicks > 4) {
            int miss = GameCanvas.pickByMode(9000, 6000, 3500);
            shoot(GameCanvas.randomRange(-8000, 8000) + GameCanvas.randomRange(-miss, miss), GameCanvas.randomRange(6, 12));
            return;
        }
        GameEngine near = GameState.teams[1 - team.side].nearest(posX, posY, false);
        boolean pressed = near != null && distance(near) < 5000;
        // He passes when an opponent is within 5000 (on one randomRange(0, 5) roll in its range)
        // or after 60 ticks.
        if (pressed && GameCanvas.randomRange(0, 5) == 0 || holdTicks > 60) {
            GameEngine r = choosePass(false);
            // Forward if he can; back only when pressed.
            if (r != null && (pressed || dir * (r.posX - posX) > 0)) {
                passTo(r, false);
                return;
            }
        }
        // Dribble toward the goal, drifting to the middle and away from the nearest opponent.
        int ty = posY - posY / 5;
        if (pressed) {
            ty += near.posY > posY ? -6000 : 6000;
        }
        moveToward(posX + dir * 20000, ty, speed() * 7 / 8);
    }

    private void keeper() {
        Actor b = Actor.ball;
        int goal = ownGoal();
        // dir points away from his own goal, out toward the pitch.
        int dir = goal > 0 ? -1 : 1;
        if (owner != this && action == HOLD) {
            action = 0;
        }
        if (owner == this) {
            velX = velY = 0;
            action = HOLD;
            // After 25 ticks holding it he throws it to a free team-mate or kicks it long.
            if (GameState.phase == 0 && ++holdTicks > 25) {
                GameEngine r = choosePass(true);
                if (r != null) {
                    passTo(r, true);
                } else {
                    kick(posX + dir * 60000, posY, 4000, 800);
                }
            }
            return;
        }
        if (action == DIVE) {
            moveToward(homeX, diveY, 700);
            return;
        }
        int tx = homeX;
        int ty = homeY;
        if (GameState.phase == 0 && owner == null) {
            // A ball on its way to the goal: get across to where it will cross the line.
            if (b.velX * dir < 0) {
                // Ticks to the line; e.g. goal 135168, ball x 115168, velX 2000 gives t = 10.
                int t = (goal - b.posX) / b.velX;
                int y = b.posY + b.velY * t;
                // He covers a crossing within 30 ticks and |y| < 12000, clamped to ±9000; he dives
                // if it is under 8 ticks away and he is 2000 off it.
                if (t < 30 && Math.abs(y) < 12000) {
                    ty = GameCanvas.clamp(y, -9000, 9000);
                    if (t < 8 && Math.abs(ty - posY) > 2000) {
                        dive(ty);
                    }
                }
            } else if (Math.abs(goal - b.posX) < 24000 && Math.abs(b.posY) < 20000 && Math.abs(b.velX) + Math.abs(b.velY) < 1500) {
                // A loose ball near the goal: come out for it.
                tx = b.posX;
                ty = b.posY;
            }
        }
        moveToward(tx, ty, 600);
    }

    /** The keeper throws himself across toward y. */
    void dive(int y) {
        action = DIVE;
        // step() clears the dive 12 ticks later.
        actionTimer = 12;
        diveY = y;
    }

    // Ball contacts in open play: taking a loose ball, keepers' saves, tackles.
    private void touch() {
        Actor b = Actor.ball;
        int d = distance(b);
        // A keeper save needs a loose ball in his box below height 7200 and no cooldown.
        if (slot == 0 && owner == null && inBox(b) && b.posZ < 7200 && cooldown == 0) {
            // E.g. defending 2, diving, on the home side: 1600 + 500 + 600 + 500 = 3200.
            int reach = 1600 + defending * 250 + (action == DIVE ? 600 : 0)
                    + (team == GameState.homeTeam ? 500 : GameCanvas.pickByMode(0, 500, 1000));
            // A shot with its trail on, from the other side, is 900 harder to reach.
            if (lastTouch != null && lastTouch.team != team && Actor.trailEnabled) {
                reach -= 900;
            }
            if (d < reach) {
                int speed = Math.abs(b.velX) + Math.abs(b.velY);
                if (speed > 3000) {
                    Actor.showCaption(1);
                }
                // Slow shots are always held; faster ones only when randomRange(0, 2) is above 0,
                // and otherwise they are parried.
                if (speed < 4500 || GameCanvas.randomRange(0, 2) > 0) {
                    receive();
                    action = HOLD;
                } else {
                    // Pushed away.
                    b.velX = -b.velX / 3;
                    b.velY = GameCanvas.randomRange(-2400, 2400);
                    touched();
                    cooldown = 10;
                }
                return;
            }
        }
        if (owner == null) {
            // A loose ball below 1800 is taken within 1900, or 2400 while sliding.
            if (d < (action == SLIDE ? 2400 : 1900) && b.posZ < 1800 && cooldown == 0) {
                receive();
            }
        } else if (owner.team != team && owner.action != HOLD && cooldown == 0 && distance(owner) < (action == SLIDE ? 2200 : 1800)) {
            GameEngine victim = owner;
            if (action == SLIDE) {
                cooldown = 20;
                // A slide is a foul when randomRange(0, 9) is under 3; otherwise the ball runs on
                // with the slider's velocity.
                if (GameCanvas.randomRange(0, 9) < 3) {
                    GameState.foul(team.side, victim);
                } else {
                    // Knocked away from him.
                    owner = null;
                    victim.cooldown = 15;
                    b.velX = velX;
                    b.velY = velY;
                    touched();
                }
                return;
            }
            // A tackle: won by the better defender against the quicker dribbler; a failed one
            // leaves him beaten for a moment, and now and then it is a foul.
            int chance = (team == GameState.homeTeam ? 30 : GameCanvas.pickByMode(20, 30, 42)) + (defending - victim.pace) * 6;
            cooldown = 14;
            if (GameCanvas.randomRange(0, 99) < chance) {
                victim.cooldown = 15;
                owner = null;
                receive();
                team.meter += 6;
            } else if (GameCanvas.randomRange(0, 9) == 0) {
                GameState.foul(team.side, victim);
            }
        }
    }

    // The goal he defends; in the shoot-out both keepers stand in the one at +x.
    private int ownGoal() {
        return GameState.phase == 8 ? 135168 : -team.attackDir() * 135168;
    }

    private boolean inBox(Actor b) {
        int goal = ownGoal();
        // The box reaches 42240 out from the goal line and 51600 either side of the middle.
        return Math.abs(goal - b.posX) < 42240 && Math.abs(b.posY) < 51600;
    }

    // He takes the ball: a pass arrives (or is caught offside), or it is won.
    private void receive() {
        GameEngine passer = pendingPasser;
        if (passer != null) {
            // The receiver's status is cleared even when someone else takes the pass.
            passer.target.status = 0;
            if (passer.team == team && passer != this) {
                // Caught offside: the return comes before owner is set, so nothing takes the ball
                // here and the linesman's flag animation stays on.
                if (offside == this) {
                    offside = null;
                    GameCanvas.incrementCounter(team.side, 5);
                    Actor.showCaption(7);
                    Actor.linesman.setAnimation(1, true);
                    GameState.emitEvent(7, 1 - team.side, posX, posY);
                    return;
                }
                GameCanvas.incrementCounter(team.side, 6);
                GameState.events |= GameState.EV_PASS;
                team.meter += 3;
            }
        }
        pendingPasser = null;
        offside = null;
        GameState.highlighted = null;
        owner = this;
        holdTicks = 0;
        runTicks = 0;
        touched();
        // restart is false, so a flag already down is not replayed.
        Actor.linesman.setAnimation(0, false);
    }

    private void touched() {
        lastTouch = this;
        scorerFallback = this;
    }

    // Called when the player lets go of fire after a tap: to the team-mate he faces.
    private void pass() {
        GameEngine r = facedMate(60000);
        if (r != null) {
            passTo(r, false);
        } else {
            // With no one there, the ball goes along his facing at 2600.
            kick(posX + DX[facing] * 100, posY + DY[facing] * 100, 2600, 0);
        }
    }

    // A longer charge: a lofted ball as far as the charge reaches, to a team-mate if one is there.
    private void longBall(int p) {
        // E.g. full charge 12 reaches 87000; a team-mate is taken only if he is more than 20000
        // away.
        int reach = 15000 + p * 6000;
        GameState.events |= GameState.EV_LONG;
        GameEngine r = facedMate(reach + 10000);
        if (r != null && distance(r) > 20000) {
            passTo(r, true);
        } else {
            // DX·reach / 256 is about reach units along his facing, since DX and DY are near 256
            // long.
            kick(posX + DX[facing] * reach / 256, posY + DY[facing] * reach / 256, reach / 14, 750);
        }
    }

    // The team-mate nearest the line he faces, within reach.
    private GameEngine facedMate(int reach) {
        GameEngine best = null;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 1; i < 11; i++) {
            GameEngine p = team.players[i];
            int dx = p.posX - posX;
            int dy = p.posY - posY;
            int d = GameCanvas.approxHypot(dx, dy);
            if (p == this || !p.active || d < 4000 || d > reach) {
                continue;
            }
            // cos is the dot product over distance, about 256 times the cosine; over 150 means
            // within about 54 degrees. E.g. straight ahead at 20000 scores 51200 - 20000 = 31200.
            int cos = (dx * DX[facing] + dy * DY[facing]) / d;
            int score = cos * 200 - d;
            if (cos > 150 && score > bestScore) {
                best = p;
                bestScore = score;
            }
        }
        return best;
    }

    // The computer's choice: a free team-mate, the further up the better.
    private GameEngine choosePass(boolean far) {
        Side other = GameState.teams[1 - team.side];
        int dir = team.attackDir();
        GameEngine best = null;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 1; i < 11; i++) {
            GameEngine p = team.players[i];
            int d = distance(p);
            if (p == this || !p.active || d < 7000 || d > (far ? 90000 : 55000)) {
                continue;
            }
            GameEngine marker = other.nearest(p.posX, p.posY, false);
            // Freedom is the distance to his nearest opponent, capped at 16000.
            int free = marker == null ? 16000 : Math.min(p.distance(marker), 16000);
            // Ground gained counts half, freedom double, distance a third, plus up to 6000 of
            // chance.
            int score = dir * (p.posX - posX) / 2 + free * 2 - d / 3 + GameCanvas.randomRange(0, 6000);
            if (score > bestScore) {
                best = p;
                bestScore = score;
            }
        }
        return best;
    }

    /** A pass to r, along the ground or lofted; it is offside if r stands beyond the defence. */
    void passTo(GameEngine r, boolean lofted) {
        Actor b = Actor.ball;
        // Aims where the receiver will be in six ticks.
        int tx = r.posX + r.velX * 6;
        int ty = r.posY + r.velY * 6;
        int d = GameCanvas.approxHypot(tx - b.posX, ty - b.posY);
        GameCanvas.incrementCounter(team.side, 7);
        boolean restart = GameState.phase != 0;
        if (lofted) {
            kick(tx, ty, d / 12 + 400, 700);
        } else {
            // Ground speed is d/20 + 600 kept to 1400..4500; e.g. 40000 gives 2600.
            kick(tx, ty, GameCanvas.clamp(d / 20 + 600, 1400, 4500), 0);
        }
        // Set after kick(), which clears pendingPasser, offside and highlighted.
        pendingPasser = this;
        target = r;
        r.status = 1;
        GameState.highlighted = r;
        // Offside is judged only in open play.
        offside = !restart && isOffside(r) ? r : null;
    }

    private boolean isOffside(GameEngine r) {
        int dir = team.attackDir();
        int x = dir * r.posX;
        // Never offside in his own half or when not beyond the passer.
        if (x <= 0 || x <= dir * posX) {
            return false;
        }
        // Beyond the second-last opponent (the keeper is usually the last).
        int first = -200000;
        int second = -200000;
        GameEngine[] others = GameState.teams[1 - team.side].players;
        for (int i = 0; i < 11; i++) {
            int ox = dir * others[i].posX;
            if (ox > first) {
                second = first;
                first = ox;
            } else if (ox > second) {
                second = ox;
            }
        }
        // He must be more than 1024 beyond the second-last.
        return x > second + 1024;
    }

    /** A shot at the point y on the goal line, with power 0..12. */
    void shoot(int y, int p) {
        // E.g. full power with shooting 3: 3800 + 2760 + 300 = 6860, plus 1200 when special.
        int speed = 3800 + p * 230 + shooting * 100;
        boolean special = team == GameState.homeTeam && GameCanvas.flashing;
        if (special) {
            speed += 1200;
        }
        GameCanvas.incrementCounter(team.side, 1);
        // Counted as on target when aimed inside the posts.
        if (Math.abs(y) < 9728) {
            GameCanvas.incrementCounter(team.side, 2);
            team.meter += 5;
        }
        // The lift grows with the square of the power: 12 gives 1008.
        kick(team.attackDir() * 135168, y, speed, p * p * 7);
        // Set after kick() so the trail follows this shot only.
        Actor.trailEnabled = special;
    }

    /** The computer takes the restart it was given. */
    void restart() {
        int phase = GameState.phase;
        int dir = team.attackDir();
        // A phase 5 restart is always a shot; a phase 7 one is a shot only within 48000.
        if (phase == 5 || phase == 7 && goalDistance() < 48000) {
            shoot(GameCanvas.randomRange(-8500, 8500), GameCanvas.randomRange(7, 12));
        } else if (phase == 4) {
            // A cross to the team-mate nearest the penalty spot.
            passTo(team.nearest(dir * (135168 - 28000), 0, true), true);
        } else {
            // In phase 3 the pick looks further and the pass is lofted.
            GameEngine r = choosePass(phase == 3);
            if (r != null) {
                passTo(r, phase == 3);
            } else {
                kick(posX + dir * 40000, posY * 3 / 4, 3200, 700);
            }
        }
    }

    /** The ball leaves his foot toward (tx, ty) at speed (0: just enough to land there). */
    void kick(int tx, int ty, int speed, int lift) {
        // GameState.kicked runs before the ball and the possession state change.
        GameState.kicked(this);
        Actor b = Actor.ball;
        int dx = tx - b.posX;
        int dy = ty - b.posY;
        int d = GameCanvas.approxHypot(dx, dy);
        // Keeps the division safe when the target is the ball's own spot.
        if (d == 0) {
            d = 1;
        }
        if (speed == 0) {
            speed = d * 160 / (lift * 2 + 1);
        }
        // Unit vector times 256, then times speed >> 8: dx 30000, dy 0 at speed 3000 gives velX
        // 3000.
        b.velX = (dx * 256 / d) * speed >> 8;
        b.velY = (dy * 256 / d) * speed >> 8;
        b.velZ = lift;
        owner = null;
        pendingPasser = null;
        offside = null;
        GameState.highlighted = null;
        touched();
        // The cooldown stops his own touch() taking the ball straight back.
        cooldown = 8;
        facing = facingOf(dx, dy);
        action = KICK;
        actionTimer = 5;
        holdTicks = 0;
    }

    private void moveToward(int tx, int ty, int top) {
        int dx = tx - posX;
        int dy = ty - posY;
        int d = GameCanvas.approxHypot(dx, dy);
        // Within 500 he stops and turns toward the ball.
        if (d < 500) {
            velX = velY = 0;
            Actor b = Actor.ball;
            facing = facingOf(b.posX - posX, b.posY - posY);
            return;
        }
        // Slows on arrival: at 1000 away he moves at most 600.
        int s = Math.min(top, d / 2 + 100);
        velX = (dx * 256 / d) * s >> 8;
        velY = (dy * 256 / d) * s >> 8;
    }

    private void animate() {
        int a;
        // Animation numbers: 0..7 standing, 8..15 running, 16..23 kicking, 24..31 sliding, 32/33
        // diving by direction, 34 holding, 35 celebrating.
        switch (action) {
            case KICK:
                a = 16 + facing;
                break;
            case SLIDE:
                a = 24 + facing;
                break;
            case DIVE:
                a = diveY < posY ? 32 : 33;
                break;
            case HOLD:
                a = 34;
                break;
            case CELEBRATE:
                a = 35;
                break;
            default:
                a = velX != 0 || velY != 0 ? 8 + facing : facing;
        }
        // restart is false, so the same animation runs on instead of starting over each tick.
        setAnimation(a, false);
    }
}
