/**
 * Holds a count and an array of names, with no behavior.
 */
public final class  StringTable
{
    public int count;
    public String[]  names;
}
