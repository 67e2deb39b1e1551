/**
 * What an effect's particles are drawn from: a tile sheet whose cells they show.
 */
final class Context {
	ActionListener sheet;
}
