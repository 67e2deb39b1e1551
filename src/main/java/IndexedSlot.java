/**
 * A GameItem fixed at tier 3 that also tracks a selected index, -1 for none.
 */
public final class IndexedSlot extends GameItem
{
  public int selectedIndex = -1;

  public IndexedSlot()
  {
    this.tier = 3;
  }
}
