import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.GameServer;

/** The game world after the join: map, walking, routes, NPC, prop, effect, exits and the kept place. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    static final int ACCOUNT = 20000;
    static GameServer.Role role;

    @BeforeClass
    public static void enterTheWorld() throws Exception {
        Emulator.start();
        Emulator.server.login.accounts.put("walker", new standin.StandIn.Login.Account(ACCOUNT, "secret2"));
        role = Emulator.server.gameServer.addRole(ACCOUNT, "Walker", 0, 0, 0);
        Emulator.toMainMenu();
        Emulator.loginAndPickServer("walker", "secret2");
        enter();
    }

    /** From the role list, enters with the first role and waits for the whole join reply: its map, slots and clan part (every in-game test starts so). */
    static void enter() throws Exception {
        Emulator.waitFor("the role list", () -> RoleScreenTest.roles() != null && RoleScreenTest.roleScreenId() == 7);
        // The comparison is by identity, so it needs only that a new ClanMenu object appears,
        // whatever its contents.
        final ClanMenu before = game().clan;
        RoleScreenTest.openPopupAndPick(0);
        Emulator.waitFor("the world", () -> game().level == GameSession.LEVEL_WORLD && game().world != null && game().world.map != null && game().clan != before);
    }

    static GameSession game() {
        return Emulator.midlet.inGameCanvas.game;
    }

    static World world() {
        return game().world;
    }

    static PlayerActor hero() {
        return game().player;
    }

    /** Holds a direction key down for the given time, then lets it go. */
    static void walk(int key, long millis) throws Exception {
        Emulator.gameKey(key);
        Thread.sleep(millis);
        // The release goes straight to the canvas to end the hold; the pause after it lets the
        // last step settle.
        Emulator.midlet.inGameCanvas.keyReleased(key);
        Thread.sleep(300);
    }

    static NpcActor npc() {
        return (NpcActor) world().findActor(7, (byte) 2);
    }

    @Test
    public void a_theMapDrawsAndScrollsWithThePlayer() throws Exception {
        assertEquals(1, world().mapId);
        assertEquals(200, hero().posX);
        assertEquals(88, hero().posY);
        assertEquals("the view keeps the player at its middle", 20, world().offsetX);
        // The world is painted into an off-screen 360×360 image, and one pixel is read back with
        // its alpha byte masked off.
        javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage(360, 360);
        game().paintWorld(frame.getGraphics());
        int[] pixel = new int[1];
        frame.getRGB(pixel, 0, 1, 10, 100, 1, 1);
        assertEquals("the map's second colour band", 0x2f662f, pixel[0] & 0xffffff);
        // Holding key -3 for 400 ms moves the player left, and the view follows by the same rule.
        walk(-3, 400);
        assertTrue(hero().posX < 200);
        assertEquals(hero().posX - 180, world().offsetX);
    }

    @Test
    public void b_thePlayerIsHeldByTheWallAndTheServerKeepsItsPlace() throws Exception {
        Emulator.gameKey(-4);
        Emulator.waitFor("the wall reached", () -> hero().posX >= 250);
        Thread.sleep(1000);
        Emulator.midlet.inGameCanvas.keyReleased(-4);
        Thread.sleep(300);
        assertTrue("column 16 blocks", hero().posX < 256);
        assertEquals(hero().posX - 180, world().offsetX);
        Emulator.waitFor("the place sent", () -> role.x == hero().posX && role.y == hero().posY);
    }

    @Test
    public void c_aTapWalksTheRouteToThePointTapped() throws Exception {
        // Taps are given as map pixels minus the view offset. Map point (117, 150) lies in column
        // 7 (112–127) and row 9 (144–159). The player must stop on the tapped point, not on the
        // cell centre (120, 152), and stage must be back at 0.
        Emulator.midlet.inGameCanvas.pointerPressed(117 - world().offsetX, 150 - world().offsetY);
        Emulator.midlet.inGameCanvas.pointerReleased(117 - world().offsetX, 150 - world().offsetY);
        Emulator.waitFor("the cell reached", () -> hero().col == 7 && hero().row == 9 && hero().stage == 0);
        assertEquals("the route ends at the point tapped, not the cell's centre", 117, hero().posX);
        assertEquals(150, hero().posY);
        // A route of one step, "6,9"
        Emulator.midlet.inGameCanvas.pointerPressed(100 - world().offsetX, 150 - world().offsetY);
        // x 100 lies in column 6 (96–111), the cell left of column 7.
        Emulator.midlet.inGameCanvas.pointerReleased(100 - world().offsetX, 150 - world().offsetY);
        Emulator.waitFor("the cell beside reached", () -> hero().posX == 100 && hero().stage == 0);
    }

    @Test
    public void c_withTheMenuOpenATapPicksItsEntryAndThePlayerStays() throws Exception {
        int x = hero().posX;
        int y = hero().posY;
        Emulator.gameKey(-6);
        // The menu is centred on y 180 with a height of items × fontHeight + 10. From its top, 5
        // pixels plus one and a half rows is the middle of the second entry. The first tap selects
        // it, and the second opens settings and closes the menu without moving the player.
        int settingsRow = 180 - (game().gameMenu.items.length * GameData.fontHeight + 10) / 2 + 5 + GameData.fontHeight * 3 / 2;
        Emulator.gameTap(180, settingsRow);
        Emulator.gameTap(180, settingsRow);
        assertNotNull("the second tap on the entry opens it", game().settings);
        assertEquals(null, game().gameMenu);
        assertEquals(x, hero().posX);
        assertEquals(y, hero().posY);
        Emulator.gameKey(-7);
    }

    @Test
    public void d_theNpcWandersAndSpeaksWhenThePlayerComesNear() throws Exception {
        // The NPC starts at (200, 168) and is waited on until it has moved. The player must begin
        // more than 60 pixels to its left, then walk right until exactly one new chat message
        // arrives.
        Emulator.waitFor("the NPC wandering", () -> npc().posX != 200 || npc().posY != 168);
        assertTrue("out of its range of 60", npc().posX - hero().posX > 60);
        int before = game().messages.size();
        Emulator.gameKey(-4);
        Emulator.waitFor("the NPC's words", () -> game().messages.size() == before + 1);
        Emulator.midlet.inGameCanvas.keyReleased(-4);
        assertTrue(npc().posX - hero().posX <= 60);
        ChatMessage message = (ChatMessage) game().messages.lastElement();
        assertEquals("Добро пожаловать!", message.text);
        assertEquals("Страж", message.sender);
    }

    @Test
    public void e_fireWalksToTheNearestNpcAndActsOnItWithinReach() throws Exception {
        Thread.sleep(300);
        Emulator.gameKey(-5);
        assertTrue(world().currentActor() == npc());
        Emulator.waitFor("the NPC's answer", () -> GameServer.WORDS.get(7).equals(npc().bubbleText));
        assertTrue(Math.abs(hero().posX - npc().posX) <= GameSession.REACH && Math.abs(hero().posY - npc().posY) <= GameSession.REACH);
    }

    @Test
    public void ea_afterAWalkToTheNpcThePlayerStandsStill() throws Exception {
        // Walking down and then left moves the player off the NPC's axis, so the walk back ends
        // facing a diagonal, which has the low bit set. Standing still for 500 ms shows the walk
        // stops once the player is within reach.
        walk(-2, 600);
        walk(-3, 300);
        Emulator.gameKey(-5);
        Emulator.waitFor("the NPC reached", () -> hero().action == 0 && hero().stage == 0 && Math.abs(hero().posX - npc().posX) <= GameSession.REACH);
        assertEquals("facing a diagonal", 1, hero().facing & 1);
        int x = hero().posX;
        int y = hero().posY;
        Thread.sleep(500);
        assertEquals(x, hero().posX);
        assertEquals(y, hero().posY);
    }

    @Test
    public void f_thePropStandsWhereTheMapPutsItAndTheEffectRunsOnThePlayer() throws Exception {
        // The prop sits at the centre of map cell (10, 3): 10 × 16 + 8 = 168 and 3 × 16 + 8 = 56.
        MapProp prop = (MapProp) world().props.elementAt(0);
        assertEquals(10 * 16 + 8, prop.posX);
        assertEquals(3 * 16 + 8, prop.posY);
        assertEquals(MapObject.STATE_PLACED, prop.phase);
        Emulator.waitFor("an effect on the player", () -> world().emitters.size() > 0);
        ParticleEmitter effect = (ParticleEmitter) world().emitters.elementAt(0);
        assertEquals(1, effect.flags);
    }

    @Test
    public void g_anExitLoadsTheMapItLeadsTo() throws Exception {
        Emulator.gameKey(-1);
        Emulator.waitFor("the next map", () -> world().mapId == 2);
        Emulator.midlet.inGameCanvas.keyReleased(-1);
        assertEquals(56, hero().posX);
        assertEquals(168, hero().posY);
        assertEquals(2, role.map);
    }

    @Test
    public void h_aFreshJoinStartsWhereThePlayerLeft() throws Exception {
        walk(-2, 500);
        int x = hero().posX;
        int y = hero().posY;
        assertTrue(y > 168);
        Emulator.waitFor("the place sent", () -> role.y == y);
        Emulator.server.gameServer.drop();
        Emulator.waitFor("the automatic re-login", () -> Emulator.screen() != null && Emulator.midlet.inGameCanvas == null);
        Emulator.waitFor("the server list again", () -> Emulator.num("screenId") == 6);
        Thread.sleep(300);
        Emulator.key(-5);
        Emulator.waitFor("the canvas", () -> Emulator.midlet.inGameCanvas != null);
        enter();
        assertEquals(2, world().mapId);
        assertEquals(x, hero().posX);
        assertEquals(y, hero().posY);
    }

    @Test
    public void i_routesGoRoundBlockedCellsAndNoneLeadsIntoAClosedOne() {
        // blocked is indexed [row][col]: 20 rows by 10 columns, with column 4 walled in rows 0 to
        // 18 and open only at row 19. No diagonal steps are allowed.
        final boolean[][] blocked = new boolean[20][10];
        for (int row = 0; row < 19; row++) {
            blocked[row][4] = true;
        }
        RouteGrid grid = new RouteGrid() {
            public byte getColumnCount() { return 10; }
            public boolean allowsDiagonal() { return false; }
            public boolean isPassable(byte col, byte row) { return !blocked[row][col]; }
        };
        // From (2, 2) to (6, 2), the only way past column 4 is down through (4, 19), and routes
        // list cells as "col,row" pairs. Once row 19 is closed as well, the target cannot be
        // reached and findRoute returns null.
        String route = RoutePlanner.findRoute((byte) 2, (byte) 2, (byte) 6, (byte) 2, grid);
        assertNotNull(route);
        assertTrue("through the gap in row 19", route.contains("4,19"));
        assertTrue(route.endsWith("6,2"));
        blocked[19][4] = true;
        assertEquals(null, RoutePlanner.findRoute((byte) 2, (byte) 2, (byte) 6, (byte) 2, grid));
        // Only row 0 and column 0 are open, so the route goes through the corner cell (0,0).
        assertEquals("0,2,0,1,0,0,1,0,2,0,3,0", RoutePlanner.findRoute((byte) 0, (byte) 3, (byte) 3, (byte) 0, new RouteGrid() {
            public byte getColumnCount() { return 10; }
            public boolean allowsDiagonal() { return false; }
            public boolean isPassable(byte col, byte row) { return col == 0 || row == 0; }
        }));
    }
}
