import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
    @Test
    public void startsAtTheMainMenu() throws Exception {
        JavaGolfMIDlet game = Phone.start();
        assertEquals(3, game.screenId);
        assertEquals("Loading...", game.getText(17));
    }
}
