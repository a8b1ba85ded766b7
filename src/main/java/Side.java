/**
 * One side in the match: its score, its eleven footballers (slot 0 the keeper), its formation
 * from /form.bin and its tactics, and where each footballer should stand as the play moves.
 */
public class Side {
    public int score;
    /**
     * Side number, 0 or 1: refresh reads this side's 110-byte block of playerData from side * 110,
     * setFormation files the name under formationNames[side], and only side 0 fills lineupNames.
     */
    public int side;
    /**
     * Shifts every outfield home spot along the pitch, attackBias while the side has the ball and
     * defenseBias without it; one unit adds 256 to depth, which is 256 * 16 = 4096 world units
     * toward the attacked goal.
     */
    public int attackBias;
    public int defenseBias;
    public int formation;
    public int marginX;
    public int marginY;
    // Special-power meter, 0..110; GameCanvas flashes the bar and resets it past 107.
    public int meter;
    // The side attacks the goal at x = +135168 in this period (GameCanvas swaps it with turn).
    public boolean active;
    public boolean leftSide;
    public boolean rightSide;
    public GameEngine[] players = new GameEngine[11];
    public GameEngine goalkeeper;
    // The outfield footballer who goes for the loose ball or the opponent with it.
    GameEngine chaser;

    Side(int side) {
        this.side = side;
        for (int i = 0; i < 11; i++) {
            players[i] = new GameEngine();
            players[i].team = this;
            players[i].slot = i;
        }
        goalkeeper = players[0];
    }

    /** +1 when the side attacks toward +x; in the shoot-out both kick at that goal. */
    int attackDir() {
        return GameState.phase == 8 || active ? 1 : -1;
    }

    /**
     * Formation n of /form.bin (GameCanvas.formData, 67 bytes each): per footballer five signed
     * bytes (across, along, home, line, position) in units of 32 pitch pixels, then a 12-byte
     * name.
     */
    public void setFormation(int n) {
        formation = n;
        byte[] data = GameCanvas.formData;
        // A missing table or an out-of-range number changes nothing but formation, so the
        // footballers keep their last shape.
        if (data == null || n < 0 || (n + 1) * 67 > data.length) {
            return;
        }
        int at = n * 67;
        for (int i = 0; i < 11; i++, at += 5) {
            GameEngine p = players[i];
            p.formRow = data[at];
            p.formCol = data[at + 1];
            p.formHome = data[at + 2];
            p.formLine = data[at + 3];
            p.position = data[at + 4];
        }
        // After the loop, at is 55 bytes into the record, on the name: formation 2 starts at 134
        // and its name at 189, ending at the first zero byte or after 12 bytes.
        int length = 0;
        while (length < 12 && data[at + length] != 0) {
            length++;
        }
        GameCanvas.formationNames[side] = new String(data, at, length);
    }

    /** Takes the footballers' palettes and skills from GameCanvas.playerData (after changes). */
    void refresh() {
        for (int i = 0; i < 11; i++) {
            // Ten bytes per footballer, 110 per side: side 1, slot 3 starts at 140 and takes its
            // palette from byte 149.
            int at = side * 110 + i * 10;
            GameEngine p = players[i];
            p.palette = GameCanvas.playerData[at + 9];
            if (Painter.palettes[p.palette] == null || p.palette == 1 - side) {
                // No kit was built for this side (training entered straight from the menu): a
                // shared one.
                Painter.buildPalette(side, -1 - side, 0, 0, 0, 0, 0);
                p.palette = side;
            }
            // Stats are 0 (best) .. 3: byte 0 pace, byte 2 shooting, byte 3 defending.
            p.pace = 3 - GameCanvas.playerData[at];
            p.shooting = 3 - GameCanvas.playerData[at + 2];
            p.defending = 3 - GameCanvas.playerData[at + 3];
            p.markerSpeed = 2 + GameCanvas.playerData[at + 2];
            if (side == 0) {
                // recordGoal finds the home scorer by comparing these references.
                GameCanvas.lineupNames[i] = GameCanvas.squadNames[0][i];
            }
        }
    }

    /** The active footballer nearest (x, y); outfield only when asked. */
    GameEngine nearest(int x, int y, boolean outfield) {
        // Only a strictly smaller distance replaces the best, so a tie keeps the lower slot; with
        // no active footballer the result is null.
        GameEngine best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = outfield ? 1 : 0; i < 11; i++) {
            GameEngine p = players[i];
            int d = GameCanvas.approxHypot(p.posX - x, p.posY - y);
            if (p.active && d < bestDistance) {
                best = p;
                bestDistance = d;
            }
        }
        return best;
    }

    /** Each tick: where every footballer heads for, and who chases the ball. */
    public void updatePositions() {
        Actor ball = Actor.ball;
        int phase = GameState.phase;
        int dir = attackDir();
        GameEngine owner = GameEngine.owner;
        GameEngine taker = GameState.taker;
        // At a restart the side taking it lines up as the side with the ball.
        boolean hasBall = owner != null ? owner.team == this : phase >= 2 && phase <= 7 && taker != null && taker.team == this;
        // Cleared every tick, so chaser is null outside open play (phase 0) and whenever the side
        // has the ball.
        chaser = null;
        if (phase == 0 && !hasBall) {
            // Aims at where the ball will be after four steps of its current velocity, with the
            // keeper left out.
            GameEngine c = nearest(ball.posX + ball.velX * 4, ball.posY + ball.velY * 4, true);
            // The player runs his own chaser; his team-mates help only near their goal.
            if (this != GameState.homeTeam || c != GameEngine.controlled && dir * ball.posX < -40000) {
                chaser = c;
            }
        }
        if (phase == 8 || phase == 1 || phase == 9 || phase == 103) {
            return;
        }
        // How far the ball is up the pitch for this side, -256 (own goal) .. 256.
        int t = GameCanvas.clamp(dir * ball.posX / 528, -256, 256) + 256;
        for (int i = 1; i < 11; i++) {
            GameEngine p = players[i];
            if (phase >= 101 || phase == 2) {
                p.homeX = p.kickoffX();
                p.homeY = p.kickoffY();
                continue;
            }
            int depth;
            if (hasBall) {
                // depth slides linearly with t, from formCol << 9 at t = 0 to formLine << 9 at t =
                // 512 in possession, formHome to formCol otherwise; formCol 2, formLine 6, t 256
                // give 1024 + 4 * 256 = 2048, so homeX is 32768 toward goal.
                depth = (p.formCol << 9) + (p.formLine - p.formCol) * t + (attackBias << 8);
            } else {
                depth = (p.formHome << 9) + (p.formCol - p.formHome) * t + (defenseBias << 8);
            }
            // depth is in units of 1/512 of 32 pitch pixels: 16 world units each.
            p.homeX = GameCanvas.clamp(dir * depth * 16, -128000, 128000);
            // The across spot is formRow * 8192, pulled a quarter of the way toward the ball:
            // formRow -2 and ball y 20000 give -16384 + 36384 / 4 = -7288.
            int across = p.formRow * 8192;
            p.homeY = GameCanvas.clamp(across + (ball.posY - across) / 4, -82000, 82000);
            if (phase >= 3) {
                keepAway(p, dir);
            }
        }
        GameEngine keeper = players[0];
        // The keeper stands 2500 units out from his own goal line and follows a quarter of the
        // ball's y, within 6000 of the middle.
        keeper.homeX = -dir * (135168 - 2500);
        keeper.homeY = GameCanvas.clamp(ball.posY / 4, -6000, 6000);
        // Set after the keeper's spot, so it wins even when the taker is the keeper.
        if (phase >= 2 && phase <= 7 && taker != null && taker.team == this) {
            // The taker stands behind the ball, on the side away from the pitch.
            int bx = ball.posX;
            int by = ball.posY;
            if (phase == 6) {
                by += by > 0 ? 1500 : -1500;
            } else if (phase == 4) {
                bx += bx > 0 ? 1200 : -1200;
                by += by > 0 ? 1200 : -1200;
            } else {
                bx -= dir * 1800;
            }
            taker.homeX = bx;
            taker.homeY = by;
        }
    }

    // At a restart the other side keeps its distance, and at a penalty all but the taker and the
    // keeper wait outside the box.
    private void keepAway(GameEngine p, int dir) {
        Actor ball = Actor.ball;
        // In phase 5 both sides move, taker included, though the taker's spot is set afterwards in
        // updatePositions; a spot 35168 from the goal line at 135168 moves out to 89168.
        if (GameState.phase == 5) {
            int goal = ball.posX > 0 ? 135168 : -135168;
            if (Math.abs(goal - p.homeX) < 46000) {
                p.homeX = goal - (goal > 0 ? 46000 : -46000);
            }
            return;
        }
        if (GameState.taker != null && GameState.taker.team == this) {
            return;
        }
        int dx = p.homeX - ball.posX;
        int dy = p.homeY - ball.posY;
        int d = GameCanvas.approxHypot(dx, dy);
        // Anyone closer than 24000 is pushed out along the line from the ball: a spot 12000
        // straight ahead gives 12000 * 24 / 12000 * 1000 = 24000, and a spot on the ball goes
        // 24000 toward its own goal.
        if (d < 24000) {
            if (d == 0) {
                dx = -dir;
                d = 1;
            }
            p.homeX = ball.posX + dx * 24 / d * 1000;
            p.homeY = ball.posY + dy * 24 / d * 1000;
        }
    }
}
