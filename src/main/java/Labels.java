/**
 * Static caption tables: tabNames holds eight entries and statusNames five, the latter filled in
 * the static block; the other two arrays there are local to that block.
 */
public final class Labels {
    public static final String[] tabNames = new String[]{"Глава", "Поддержка", "Зам", "Справка", "Государство", "Фестиваль", "Персонал", "Кольцо"};
    public static final String[] statusNames;

    static {
        String[] tabNamesExtra = new String[]{"Обсуждение", "Shaguai", "Коллекция", "Отправить вещи", "Новая", "Захват", "Разрушенный", "Эскорт"};
        statusNames = new String[]{"Незаконченный", "Полный", "Была передана", "Провал", "Сдаваться"};
        String[] miscNames = new String[]{"Мастер группы", "Места для NPC"};
    }
}
