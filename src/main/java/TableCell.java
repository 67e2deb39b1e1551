import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One cell of a TableView row: an optional icon, a caption and an optional note drawn in the row,
 * and optional detail texts that the table shows in a box below the selected row. The detail text
 * is laid out once into plain pieces (plainTexts) and highlighted pieces (highlightTexts), each with
 * its screen position.
 */
public final class TableCell {
   Image icon;
   String[] caption;
   String note;
   String[] texts;
   String[] highlights;
   int[] colors;
   int color;
   boolean centered;
   /**
    * Empty until layout runs, so a cell without detail text lays out nothing.
    */
   Vector plainTexts = new Vector();
   Vector plainCoords = new Vector();
   Vector highlightTexts = new Vector();
   Vector highlightCoords = new Vector();

   /**
    * colors[0] is the caption colour and colors[k] the colour of the k-th highlighted piece of the
    * detail text; color is the colour of the rest of it. A cell with texts becomes the table's
    * detail column.
    */
   public final void set(Image icon, int[] colors, String[] caption, String[] texts, String[] highlights, int color, String note, boolean centered) {
      this.icon = icon;
      this.colors = colors;
      this.caption = caption;
      this.texts = texts;
      this.highlights = highlights;
      this.color = color;
      this.note = note;
      this.centered = centered;
      // The detail layout depends on the texts, so it is built again when next needed.
      this.plainTexts.removeAllElements();
      this.plainCoords.removeAllElements();
      this.highlightTexts.removeAllElements();
      this.highlightCoords.removeAllElements();
   }

   /**
    * tick counts the frames since the selection last moved. A selected caption too wide for its
    * column scrolls left one pixel a frame and then starts over.
    */
   public final void draw(Graphics graphics, short x, short y, short width, short height, int tick, boolean selected) {
      int textX = x + 2;
      if(this.icon != null) {
         graphics.drawImage(this.icon, textX, y + (height >> 1), Graphics.LEFT | Graphics.VCENTER);
         textX += this.icon.getWidth() + 2;
      }

      // The shift binds after the minus, so this is (height - fontHeight) / 2: with a height of 30
      // and a font of 16, the text sits 7 px down.
      int textY = y + (height - GameData.fontHeight >> 1);
      if(this.caption != null) {
         int textWidth = GameData.smallFont.stringWidth(this.caption[0]);
         // The caption width minus the room left up to 2 px before the cell's right edge.
         int overflow = textWidth - (x + width - 2 - textX);
         if(overflow > 0) {
            if(selected) {
               // This cycles through 0..overflow: an overflow of 10 repeats every 11 frames.
               textX -= tick % (overflow + 1);
            }
         } else if(this.centered) {
            // Centred in the whole cell width, not in the space after the icon.
            textX = x + (width - textWidth >> 1);
         }

         // Only caption[0] is drawn.
         UiUtil.drawTextWithShadow(this.caption[0], textX, textY, UiUtil.TOP_LEFT, -1, this.colors[0], graphics);
      }

      if(this.note != null) {
         UiUtil.drawTextWithShadow(this.note, x + width - 2, textY, Graphics.TOP | Graphics.RIGHT, -1, this.colors[0], graphics);
      }

   }

   /**
    * Takes the four vectors made by UiUtil.splitHighlightedText (plain texts, their positions,
    * highlighted texts, their positions) as the cell's detail layout.
    */
   public final void layout(Vector[] parts) {
      // These are the vectors themselves, not copies; set() clears them later.
      this.plainTexts = parts[0];
      this.plainCoords = parts[1];
      this.highlightTexts = parts[2];
      this.highlightCoords = parts[3];
   }
}
