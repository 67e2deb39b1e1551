/**
 * Reads the role records of the game server's role replies into RoleInfo objects
 * (RoleCreationScreen.onResponse, after the status byte it has read). Both replies carry a count
 * byte and that many role records:
 * <pre>
 * role list reply (request 20):      count (0..4), the roles in list order
 * creation data reply (request 18):  count, the previews in slot order class &lt;&lt; 1 | gender
 *                                    (GameTexts.classNames.length * 2 of them)
 * role record:  role id      int
 *               name         string
 *               class        byte  (GameTexts.classNames)
 *               gender       byte  (0 or 1)
 *               sect         byte  (GameTexts.sectNames)
 *               level        int   (the level the list shows)
 *               locked       byte  (1: must be renamed first)
 *               motto        string
 * </pre>
 * Ints are 4 bytes big-endian, strings a u16 byte length and UTF-8 (PacketBuffer).
 */
public final class CharacterListCodec {
    private RoleInfo[] decoded;

    public final void readRoles(PacketBuffer in) {
        // Both readers fill the same field, so roles() and slots() return whatever was read last.
        decoded = readRecords(in);
    }

    public final RoleInfo[] roles() {
        return decoded;
    }

    public final void readSlots(PacketBuffer in) {
        decoded = readRecords(in);
    }

    public final RoleInfo[] slots() {
        return decoded;
    }

    private static RoleInfo[] readRecords(PacketBuffer in) {
        // The count byte sizes the array; a count of 0 gives an empty array, not null.
        RoleInfo[] records = new RoleInfo[in.readByte()];
        for (int i = 0; i < records.length; i++) {
            RoleInfo role = new RoleInfo();
            // Fields must be read in the record order of the class comment; one out of place
            // shifts every later field.
            role.roleId = in.readInt();
            role.roleName = in.readString();
            role.classId = in.readByte();
            role.gender = in.readByte();
            role.sectId = in.readByte();
            role.level = in.readInt();
            // Any non-zero byte counts as locked.
            role.locked = in.readByte() != 0;
            role.motto = in.readString();
            records[i] = role;
        }
        return records;
    }
}
