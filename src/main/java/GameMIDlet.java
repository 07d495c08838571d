/*
 * The MIDlet entry point: startApp builds one Game, keeps it across later calls, and makes it
 * current. A failing Game constructor stops the start and reports its message.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Creates the game's Canvas once and makes it current.
 */
public final class GameMIDlet extends MIDlet {

    private Game game;

    protected void startApp() throws MIDletStateChangeException {
        if (game == null) {
            try {
                game = new Game();
            } catch (Exception e) {
                throw new MIDletStateChangeException(e.toString());
            }
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
