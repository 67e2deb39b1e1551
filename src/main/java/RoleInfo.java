import javax.microedition.lcdui.Graphics;

/**
 * One role of the account as the role screen shows it: a row of the role list, or one of the
 * creation previews (one per class and gender). CharacterListCodec reads it from the game
 * server's replies. Its figure is drawn with plain shapes: clothes in the colour of its class,
 * long hair and a skirt for gender 1.
 */
public final class RoleInfo {
    private static final int[] CLASS_COLORS = {
        0xb03020, 0x3050c0, 0x30a040, 0xe0e0e0
    };
    private static final int SKIN_COLOR = 0xf0c8a0;
    private static final int HAIR_COLOR = 0x402818;
    private static final int LEG_COLOR = 0x383838;

    int roleId;
    String roleName = "";
    /** Index into GameTexts.classNames and the job icon strip. */
    byte classId;
    /** Index into GameTexts.sectNames. */
    byte sectId;
    /**
     * The gender, 0 or 1: creation fills it from the chosen gender (RoleCreationScreen.roleValues[2])
     * and joining hands it on as GameData.enteringRole[GameData.roleGenderIndex]. The figure is
     * drawn by it.
     */
    byte gender;
    /** The level the list shows ("5Уровень"). */
    int level;
    /** A locked role has to be renamed; its menu starts with rename. */
    boolean locked;
    /** Shown in the list below the sect. */
    String motto = "";

    /**
     * The list row's figure, facing the viewer, in the 20 by 22 pixel box whose top left corner
     * is (x, y).
     */
    public final void draw(Graphics g, int x, int y) {
        // The box's bottom centre: a box at (0, 0) puts the feet at (10, 22), drawn at scale 1
        // facing south.
        draw(g, x + 10, y + 22, 1, Actor.DIR_SOUTH);
    }

    /**
     * The figure standing with its feet at (x, y), 22 * scale pixels high, facing direction
     * (Actor.DIR_NORTH to Actor.DIR_NORTHWEST): the face shows for east to west through south and
     * is turned towards the side it faces; from behind the head is all hair.
     */
    public final void draw(Graphics g, int x, int y, int scale, int direction) {
        int u = scale;
        int top = y - 22 * u;
        g.setColor(LEG_COLOR);
        g.fillRect(x - 3 * u, y - 7 * u, 2 * u, 7 * u);
        g.fillRect(x + u, y - 7 * u, 2 * u, 7 * u);
        // The class index wraps around the four colours, so class 5 gets the second colour.
        g.setColor(CLASS_COLORS[classId % CLASS_COLORS.length]);
        g.fillRect(x - 4 * u, top + 7 * u, 8 * u, 9 * u);
        g.fillRect(x - 6 * u, top + 7 * u, 2 * u, 7 * u);
        g.fillRect(x + 4 * u, top + 7 * u, 2 * u, 7 * u);
        if (gender == 1) {
            // The skirt is filled in the clothes colour, which is still set from the body above.
            g.fillTriangle(x, top + 12 * u, x - 6 * u, y - 3 * u, x + 6 * u, y - 3 * u);
            // The long hair is drawn before the face, so the face arc below covers its top part.
            g.setColor(HAIR_COLOR);
            g.fillRect(x - 4 * u, top + u, 8 * u, 8 * u);
        }
        g.setColor(SKIN_COLOR);
        g.fillArc(x - 3 * u, top, 6 * u, 7 * u, 0, 360);
        g.setColor(HAIR_COLOR);
        // This range test relies on Actor's constants ordering east before south and south before
        // west.
        if (direction >= Actor.DIR_EAST && direction <= Actor.DIR_WEST) {
            // The eyes shift by turn * u / 2, which is 0 at scale 1 because of integer division,
            // and 1 px at scale 2.
            int turn = direction < Actor.DIR_SOUTH ? 1 : direction > Actor.DIR_SOUTH ? -1 : 0;
            // The hair covers the top half of the head.
            g.fillArc(x - 3 * u, top, 6 * u, 4 * u, 0, 180);
            g.fillRect(x - 2 * u + turn * u / 2, top + 3 * u, u, u);
            g.fillRect(x + u + turn * u / 2, top + 3 * u, u, u);
        } else {
            // From behind, the whole head is painted over in hair.
            g.fillArc(x - 3 * u, top, 6 * u, 7 * u, 0, 360);
        }
    }

    /**
     * Called when the role leaves the list or the previews. A role holds no images, so there is
     * nothing to free.
     */
    public final void release() {
    }
}
