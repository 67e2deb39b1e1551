/*
 * Logs in as slotter (account 20100) with the role "Slots" and checks the world screen's quick
 * slots in two ways. One paints the canvas into a 360 by 360 image and reads pixel colours at the
 * slot positions. The other drives a SlotCache directly. The first test uses slot 1 on the NPC and
 * checks the slot is cleared on both client and server; the second fills six slots, has a seventh
 * refused, and refills a freed slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.GameServer;

/** The quick slots (SlotCache) on the world screen: their items drawn, and one used on the target with its digit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickSlotTest {
    static final int ACCOUNT = 20100;
    static GameServer.Role role;

    @BeforeClass
    public static void enterTheWorld() throws Exception {
        Emulator.start();
        Emulator.server.login.accounts.put("slotter", new standin.StandIn.Login.Account(ACCOUNT, "secret3"));
        role = Emulator.server.gameServer.addRole(ACCOUNT, "Slots", 0, 0, 0);
        Emulator.toMainMenu();
        Emulator.loginAndPickServer("slotter", "secret3");
        WorldTest.enter();
    }

    /** The canvas's colour at (x, y). */
    static int pixel(int x, int y) {
        // A new frame is painted on each call, so the colour reflects the current state; the mask
        // drops the alpha byte.
        javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage(360, 360);
        Emulator.midlet.inGameCanvas.paint(frame.getGraphics());
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void a_theSlotsShowTheirItemsAndADigitUsesOneOnTheTarget() throws Exception {
        assertEquals("slot 1: the potion's icon", 0xc03030, pixel(111, 323));
        assertEquals("slot 2: the scroll's icon", 0x3050c0, pixel(141, 323));
        assertEquals("slot 3 empty", 0x202020, pixel(171, 323));
        // The wandering NPC may be out of reach when the digit comes, so the player walks to it (fire) until it is near.
        Emulator.waitFor("the item used on the NPC", () -> {
            GameSession game = WorldTest.game();
            // The loop acts only when no notice or wait is up and the hero's stage is 0. If the
            // NPC is selected and actOnTarget(true) holds, key 49 uses slot 1; otherwise -5 moves
            // the player towards the NPC. The loop ends once a notice appears.
            if (!game.messageVisible && !game.waiting && WorldTest.hero().stage == 0) {
                Emulator.midlet.inGameCanvas.keyPressed(WorldTest.world().selected == WorldTest.npc() && game.actOnTarget(true) ? 49 : -5);
                Thread.sleep(300);
            }
            return game.messageVisible;
        });
        assertEquals("Использовано: Зелье", WorldTest.game().errorMessage);
        // Slot 0 is now empty both in the client's SlotCache and in the server's quick slots for
        // the role.
        assertNull(WorldTest.game().slots.primarySlots[0]);
        assertNull(Emulator.server.gameServer.quickSlots.get(role.id)[0]);
        Emulator.gameKey(-5);
        assertEquals("slot 1 empty", 0x202020, pixel(111, 323));
        assertEquals(0x3050c0, pixel(141, 323));
        assertEquals("the item is no longer pending", -1, WorldTest.hero().pendingItem);
    }

    @Test
    public void b_aSeventhItemIsRefusedAndAFreedSlotIsFilledFirst() {
        // A separate SlotCache is built so that filling it leaves the world screen's own slots
        // alone.
        SlotCache slots = new SlotCache(WorldTest.game());
        GameItem[] items = new GameItem[7];
        for (int i = 0; i < 7; i++) {
            items[i] = new GameItem();
            items[i].iconId = (short) (i % 2);
        }
        for (byte i = 0; i < 6; i++) {
            assertTrue(slots.tryAddSlot(items[i], i));
        }
        // All six slots are taken, so the seventh item is refused.
        assertFalse(slots.tryAddSlot(items[6], (byte) 6));
        // removeSlot on index 2 makes the item visible again and frees that index. The next add
        // fills index 2 and not the end, and item 3 stays at index 3.
        items[2].visible = false;
        slots.removeSlot((byte) 2);
        assertTrue("back in view", items[2].visible);
        assertTrue(slots.tryAddSlot(items[6], (byte) 6));
        assertSame(items[6], slots.primarySlots[2]);
        assertSame(items[3], slots.primarySlots[3]);
    }
}
