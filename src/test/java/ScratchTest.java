import org.junit.Test;

public class ScratchTest {
    @Test
    public void explore() throws Exception {
        Phone phone = Phone.start();
        phone.press(Phone.FIRE); // New game is item 3, first
        phone.waitUntil(() -> phone.on("GameStage"));
        phone.settle();
        System.out.println("SCRATCH screen " + phone.screen());
        Thread.sleep(1000);
        phone.press(48);
        phone.waitUntil(() -> phone.screen() == 1 || phone.screen() == 5);
        phone.settle();
        Object stage = phone.current();
        for (int i = 0; i < 10; i++) {
            Object player = Phone.get(stage.getClass(), stage, "player");
            System.out.println("SCRATCH screen " + phone.screen() + " player " + Phone.get(player.getClass(), player, "posX") + "," + Phone.get(player.getClass(), player, "posY") + " seq " + Phone.get(player.getClass(), player, "lastSequence") + " viewX " + phone.get("TileScene", "viewX"));
            phone.hold(Phone.RIGHT);
            Thread.sleep(500);
        }
        phone.release(Phone.RIGHT);
        phone.quit();
    }
}
