/**
 * Texts of the role screen: the class, gender and sect (country) names that the creation form
 * cycles through, and the sect descriptions shown below it. A class indexes the job icon strip
 * and, with the gender, the creation previews (slot class << 1 | gender), so classNames and
 * genders fix how many previews the creation data reply carries. RoleCreationScreen.classDescriptions
 * holds one class description per class, four.
 */
public final class GameTexts {
    /**
     * Four classes and two genders give eight creation previews, indexes 0 to 7; changing either
     * array changes that count.
     */
    public static final String[] classNames = {
        "Воин", "Маг", "Лучник", "Целитель"
    };
    public static final String[] genders = {
        "Муж", "Жен"
    };
    public static final String[] sectNames = {
        "Север", "Юг", "Запад"
    };
    /**
     * One title per sect, in the order of sectNames; both arrays keep the same length.
     */
    public static final String[] sectTitles = {
        "Север: горы и снега, страна стойких воинов",
        "Юг: реки и леса, страна мастеров и торговцев",
        "Запад: степи и пустыни, страна кочевников"
    };
}
