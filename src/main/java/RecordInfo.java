/**
 * Holds a record's id, name, coordinates, type and text.
 */
final class RecordInfo {
    int id;
    String name;
    short x;
    short y;
    byte type;
    String text;

    RecordInfo(Catalog catalog) {}
}
