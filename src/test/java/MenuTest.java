/*
 * Checks the main menu kept by MainCanvas: loading, moving between items with keys and the touch
 * buttons, the sound setting and its saving, help, about and exit. Each test starts from an empty
 * record store, except where a restart reuses the record store the run before left.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    private Phone phone;

    @After
    public void quit() throws Exception {
        phone.quit();
    }

    private int item() throws Exception {
        // menuData holds one byte array of item ids per group; the selection picks one of them.
        byte[][] menu = (byte[][]) phone.get("MainCanvas", "menuData");
        return menu[(Byte) phone.get("MainCanvas", "selectedGroup")][(Byte) phone.get("MainCanvas", "selectedItem")];
    }

    private int group() throws Exception {
        return (Byte) phone.get("MainCanvas", "selectedGroup");
    }

    private void select(int itemId) throws Exception {
        // RIGHT wraps around the group, so eight presses reach any item of the five-item main
        // menu.
        for (int i = 0; i < 8 && item() != itemId; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(itemId, item());
    }

    private int soundLevel() throws Exception {
        // The sound level is the first byte of the first byteData array.
        return ((byte[][]) phone.get("MainCanvas", "byteData"))[0][0];
    }

    @Test
    public void startLoadsThenOpensTheMainMenu() throws Exception {
        phone = Phone.start();
        assertEquals(100, phone.get("MainCanvas", "loadingProgress"));
        assertNotNull(phone.get("MainCanvas", "menuRes"));
        // Main menu items: 3 New game, 7 sound, 5 help, 6 about, 2 exit.
        assertArrayEquals(new byte[] {3, 7, 5, 6, 2}, ((byte[][]) phone.get("MainCanvas", "menuData"))[0]);
    }

    @Test
    public void keysAndTouchButtonsCycleConfirmAndGoBack() throws Exception {
        phone = Phone.start();
        phone.press(Phone.RIGHT);
        assertEquals(7, item());
        // Key 52 acts like LEFT and key 54 like RIGHT; LEFT on the first item wraps to the last.
        phone.press(52);
        assertEquals(3, item());
        phone.press(Phone.LEFT);
        assertEquals(2, item());
        phone.press(54);
        phone.press(54);
        assertEquals(7, item());
        // Key 53 confirms like FIRE, opening group 1; RIGHT_SOFT goes back to the item it came
        // from.
        phone.press(53);
        assertEquals(1, group());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, item());
        // Taps near the bottom corners of the 240x320 screen press the twin buttons: left
        // confirms, right goes back.
        phone.touch(10, 310);
        assertEquals(1, group());
        phone.touch(230, 310);
        assertEquals(0, group());
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, group());
    }

    @Test
    public void soundCyclesIsKeptAndRestoredAtTheNextStart() throws Exception {
        phone = Phone.start();
        assertEquals(0, soundLevel());
        select(7);
        phone.press(Phone.FIRE);
        // Levels 0 to 3 show as items 8 to 11 and map to volumes 0, 33, 66 and 100; the fifth
        // press wraps to 33.
        int[] volumes = {33, 66, 100, 0, 33};
        for (int i = 0; i < volumes.length; i++) {
            assertEquals(8 + i % 4, item());
            phone.press(Phone.FIRE);
            assertEquals((i + 1) % 4, soundLevel());
            assertEquals(volumes[i], phone.get("SoundManager", "volume"));
        }
        phone.press(Phone.RIGHT_SOFT);
        phone.quit();
        phone = Phone.restart();
        // The level chosen last, 1, is read back from the record store at start.
        assertEquals(1, soundLevel());
        assertEquals(33, phone.get("SoundManager", "volume"));
    }

    @Test
    public void helpScrollsWithUpAndDown() throws Exception {
        phone = Phone.start();
        select(5);
        phone.press(Phone.FIRE);
        phone.settle();
        assertEquals((byte) 1, phone.get("MainCanvas", "menuMode"));
        Object panel = phone.get("MainCanvas", "uiPanel");
        // Help text starts at the top; holding DOWN scrolls it and one UP press scrolls back.
        assertEquals(0, Phone.get(panel.getClass(), panel, "scroll"));
        phone.hold(Phone.DOWN);
        Thread.sleep(500);
        phone.release(Phone.DOWN);
        int scrolled = (Integer) Phone.get(panel.getClass(), panel, "scroll");
        assertTrue(scrolled > 0);
        phone.press(Phone.UP);
        assertTrue((Integer) Phone.get(panel.getClass(), panel, "scroll") < scrolled);
        phone.press(Phone.RIGHT_SOFT);
        phone.settle();
        assertEquals((byte) 0, phone.get("MainCanvas", "menuMode"));
    }

    @Test
    public void aboutShowsTheSuiteNameVersionAndVendor() throws Exception {
        phone = Phone.start();
        select(6);
        phone.press(Phone.FIRE);
        phone.settle();
        assertEquals((byte) 2, phone.get("MainCanvas", "menuMode"));
        Object panel = phone.get("MainCanvas", "uiPanel");
        // The about text is the suite's name, version and vendor properties, one per line.
        assertEquals(Arrays.asList("Haven Light", "1.0.0", "Haven Light"), Arrays.asList((String[]) Phone.get(panel.getClass(), panel, "lines")));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        phone = Phone.start();
        select(2);
        phone.press(Phone.FIRE);
        phone.waitUntil(() -> !"HavenLight".equals(org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName()));
        // Choosing exit sets quitting and the emulator stops running the game.
        assertTrue((Boolean) phone.get("MainCanvas", "quitting"));
    }
}
