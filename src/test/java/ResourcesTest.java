/*
 * Drives the running MIDlet through a Phone harness and checks that every game resource loads. It
 * first enters each of the 26 stages in turn, checking map tiles, the sprites that stage's lookup
 * row lists, and the player. It then builds sprites 0 to 41 and reads text, dialogue and sound
 * entries from the pak tables. Each stage waits for its screen, then settles, before the next
 * switch.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Every resource the jobs open, loaded through the real MIDlet. */
public class ResourcesTest {

    @Test
    public void everyStageLoadsItsMapTilesAndSprites() throws Exception {
        Phone phone = Phone.start();
        int[][] rows = (int[][]) phone.get("GameResources", "lookupTable");
        phone.call("MainCanvas", "setInt1", 5, 100);
        for (int stage = 0; stage < 26; stage++) {
            // The lambda below can only capture an effectively final copy of the loop counter.
            final int number = stage;
            phone.call("MainCanvas", "setInt1", 1, stage);
            phone.call("MainCanvas", "switchScreen", 6);
            // Matching currentStage keeps the previous stage's GameStage from ending the wait
            // early.
            phone.waitUntil(() -> phone.on("GameStage") && phone.screen() == 1 && ((Number) phone.get(phone.current(), "currentStage")).intValue() == number);
            Object map = phone.get(phone.current(), "worldMap");
            for (Object tile : (Object[]) phone.get(map, "tileImages")) {
                assertNotNull("stage " + stage, tile);
            }
            Object[] images = (Object[]) phone.get("MainCanvas", "images");
            // Each row of lookupTable holds the image ids that stage needs.
            for (int id : rows[stage]) {
                assertNotNull("stage " + stage + " sprite " + id, images[id]);
            }
            assertNotNull("stage " + stage, phone.get(phone.current(), "player"));
            phone.settle();
        }
        for (int id = 0; id < 42; id++) {
            Object sprite = phone.call("Sprite2", "create", id, 0, 0, (byte) 0);
            assertTrue("sprite " + id, ((int[]) phone.get(sprite, "frames")).length > 0);
        }
        phone.call("MainCanvas", "switchScreen", 2);
        phone.waitUntil(() -> phone.on("PlayScreen"));
        phone.settle();
        for (int mission = 1; mission <= 10; mission++) {
            assertTrue(text(phone, "/title.pak", mission).length() > 0);
        }
        for (int dialogue = 7; dialogue <= 23; dialogue++) {
            String[] lines = text(phone, "/talk.pak", dialogue).split("\n");
            // A dialogue must hold at least one pair of lines and no unpaired line.
            assertTrue(lines.length >= 2 && lines.length % 2 == 0);
        }
        assertTrue(text(phone, "/talk.pak", 24).length() > 0);
        assertTrue(text(phone, "/menu.pak", 18).length() > 0);
        for (int tune = 0; tune < 5; tune++) {
            // Standard MIDI files begin with the MThd chunk tag.
            assertTrue(text(phone, "/sound.pak", tune).startsWith("MThd"));
        }
        phone.quit();
    }

    private static String text(Phone phone, String table, int entry) throws Exception {
        // Loads a raw pak entry, then decodes it as UTF-8.
        return (String) phone.call("DrawUtil", "decodeUtf8", phone.call("DrawUtil", "loadResourceEntry", table, entry));
    }
}
