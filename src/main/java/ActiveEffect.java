/**
 * A game item whose flagged field starts out true.
 */
public final class ActiveEffect extends GameItem {
   public ActiveEffect() {
      this.flagged = true;
   }
}
