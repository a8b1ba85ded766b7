public class Side {
    public int score, side, attackBias, defenseBias, formation, marginX, marginY, meter;
    public boolean active, leftSide, rightSide;
    public GameEngine[] players = new GameEngine[11];
    public GameEngine cursor;
    Side(int side) { this.side = side; for (int i = 0; i < 11; i++) { players[i] = new GameEngine(); players[i].team = this; players[i].slot = i; } cursor = players[0]; }
    public void setFormation(int n) { formation = n; }
    public void updatePieces() {}
}
