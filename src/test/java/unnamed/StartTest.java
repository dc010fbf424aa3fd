package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    @After
    public void stopProgram() {
        GameController.stop();
    }

    @Test
    public void firstRunGoesFromLanguageListAndSoundQuestionToMenuAndTwoPlayerGame() throws Exception {
        Phone.wipeRecords();
        Player.start();
        assertTrue("language list", Player.waitPage(5));
        Player.press(Player.SELECT);
        assertTrue("sound question", Player.waitPage(6));
        Player.press(Player.SOFT_LEFT);
        assertTrue("main menu", Player.waitPage(1));
        Player.press(Player.DOWN);
        Player.press(Player.SELECT);
        assertTrue("setup page", Player.waitPage(4));
        Player.press(Player.SOFT_LEFT);
        assertTrue("game screen", Player.waitScreen(GameScreen2.class));
    }
}
