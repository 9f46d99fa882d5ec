import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsAndShowsTheMainMenu() throws Exception {
        Phone.start();
        assertEquals(AppController.MAIN, Phone.node());
        assertEquals(1, Display.softKeys[0]);
    }
}
