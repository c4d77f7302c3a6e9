/*
 * Timer task that forwards each scheduled tick to the game's updateGame.
 */
import java.util.TimerTask;

public class TickTask extends TimerTask {
  public JavaGolfMIDlet game;

  public TickTask(JavaGolfMIDlet game) {
    this.game = game;
  }

  public final synchronized void run() {
    game.updateGame();
  }
}
