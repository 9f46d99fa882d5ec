import javax.microedition.midlet.MIDlet;

/**
 * The class the host starts: it makes the game's screen and sets it going.
 */
public class DCChallengeMIDlet extends MIDlet {
    private DCChallenge game;

    protected void startApp() {
        if (game == null) {
            game = new DCChallenge();
            game.start(this);
        } else {
            game.resumeGame();
        }
    }

    protected void pauseApp() {
        game.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        game.pauseGame();
    }
}
