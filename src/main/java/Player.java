import java.io.DataInputStream;
public class Player {
    public static Player[] players;
    public static int count;
    public Team team;
    public int teamIndex, position;
    public static void loadAll(DataInputStream in) throws java.io.IOException { count = 0; players = new Player[0]; }
    public void setPosition(int position, boolean loop) {}
}
