import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {

  public static cMIDlet instance;               // singleton accessor
  public static BlockBreakerCanvas game;       // the running game
  public static long seed = 86789366528366200L;

  public cMIDlet() {
    instance = this;
    game= new BlockBreakerCanvas();
  }

  /**
   * Runs at launch and after every pause, so resume() must handle both.
   */
  public final void startApp() {
    game.resume();
  }

  public final void pauseApp() {
    game.pause();
  }

  public final void destroyApp(boolean unconditional) {

     this.notifyDestroyed();
  }

}
