/*
 * Drives a first run through the language list and sound question to the main menu, then DOWN and
 * SELECT to the setup page (page 4), where the left soft key starts GameScreen2.
 */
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
        Player.firstRunToMainMenu();
        Player.press(Player.DOWN);
        Player.press(Player.SELECT);
        assertTrue("setup page", Player.waitPage(4));
        Player.press(Player.SOFT_LEFT);
        assertTrue("game screen", Player.waitScreen(GameScreen2.class));
    }
}
