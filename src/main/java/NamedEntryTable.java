/*
 * Reads a count-prefixed run of Node records from a stream into an array and a name-keyed table,
 * then links each node to its parents once all have been read. getEntry works only between load
 * and release, because byName is null before the first load and after release.
 */
import java.io.InputStream;
import java.util.Hashtable;

public final class NamedEntryTable extends BaseArea {
   public Node[] entries;
   public Hashtable byName = null;

   public final Node getEntry(String name) {
      return (Node)this.byName.get(name);
   }

   /**
    * Clears each node's stats, parent names and name, then drops both containers.
    */
   public final void release() {
      int count = this.entries.length;

      for(int index = 0; index < count; ++index) {
         Node node;
         (node = this.entries[index]).stats = null;
         node.parentNames = null;
         node.name = null;
         this.entries[index] = null;
      }

      this.entries = null;
      this.byName.clear();
      this.byName = null;
   }

   public final boolean load(InputStream in) {
      try {
         int count;
         // The count comes from a single in.read(), so there are at most 255 entries. At end of
         // stream in.read() gives -1, the negative array size throws, and the catch returns false.
         this.entries = new Node[count = in.read()];
         this.byName = new Hashtable();

         for(int index = 0; index < count; ++index) {
            Node node;
            (node = new Node(this)).read(in);
            this.entries[index] = node;
            // If two nodes share a name, the later one replaces the earlier in byName, while both
            // stay in entries.
            this.byName.put(node.name, node);
         }

         // Linking waits until every node has been read and stored, so no node is linked while
         // later records are still unread.
         for(int index = 0; index < count; ++index) {
            this.entries[index].linkParents();
         }

         in.close();
         return true;
      } catch (Exception error) {
         error.printStackTrace();
         return false;
      }
   }
}
