/*
 * Scrollable multi-column table widget inside a UI panel. readFrom loads its geometry, colors and
 * column widths, and rows are arrays of TableCell, one per column, held in a Vector that can be
 * added to, inserted into or removed from at run time. scrollY is the screen y of row 0. Key
 * moves, pointer hits and row changes adjust it so the selected row, plus the expanded detail text
 * of the detail column, stays between the header band and the bottom edge. draw paints headers,
 * rows, the detail box and a scroll bar, and records the row area in PointerInput so that hitTest
 * can map a touch to a row.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TableView extends ObjectBase {
   /**
    * Pixel height of every row, also used as the line height of detail text.
    */
   public short rowHeight;
   private int bgColor;
   private int highlightColor;
   short headerHeight;
   private byte columnCount;
   private short[] columnWidths;
   /**
    * Set by setActive and hitTest; draw shows the highlight and the detail box only while it is
    * true.
    */
   private boolean focused = false;
   private int headerColor;
   private int textColor;
   private String[] headers;
   /**
    * Wrapped line count of the detail box under the selected row, recomputed during draw.
    */
   private byte expandedLines = 0;
   /**
    * Its resting value is offsetY - scene.scrollOffset + headerHeight, which puts row 0 directly
    * under the header band.
    */
   short scrollY;
   short selectedRow = -1;
   Vector rows;
   /**
    * Index of the last column found holding texts in an added or inserted row, or -1; only that
    * column's cells expand into a detail box.
    */
   private byte detailColumn;
   private boolean hasHeaders;
   /**
    * One empty TableCell per column, created by readFrom and cleared by reset.
    */
   private TableCell[] cellTemplates;
   /**
    * Height added to rows drawn after the detail box during draw.
    */
   private short extraOffset;
   /**
    * Running x of the current column within the table, summed from the widths of the columns
    * before it.
    */
   private short columnOffset;
   private TableCell currentCell;
   /**
    * Whether the last draw expanded the selected row; hitTest only allows for the detail height
    * while this is true.
    */
   private boolean detailShown = false;

   public TableView(UiPanel panel) {
      super(panel);
      this.kind = 8;
   }

   /**
    * Reads must follow the stream order: base fields, row height, background palette index,
    * highlight index, one skipped byte, header height, column count, then one short width per
    * column.
    */
   public final void readFrom(DataInputStream in) throws IOException {
      this.detailColumn = -1;
      this.rows = new Vector();
      super.readFrom(in);
      this.rowHeight = in.readShort();
      byte colorIndex;
      // A positive index picks a palette color; 0 or a negative byte leaves bgColor at -1, which
      // makes draw skip the fill.
      if((colorIndex = in.readByte()) > 0) {
         this.bgColor = ColorPalette.palette[colorIndex];
      } else {
         this.bgColor = -1;
      }

      this.highlightColor = ColorPalette.palette[in.readByte()];
      in.readByte();
      this.headerHeight = in.readShort();
      this.columnWidths = new short[this.columnCount = in.readByte()];
      this.headers = new String[this.columnCount];
      this.cellTemplates = new TableCell[this.columnCount];

      for(int column = 0; column < this.columnCount; ++column) {
         this.columnWidths[column] = in.readShort();
         this.cellTemplates[column] = new TableCell();
      }

      // Rows start directly under the header band.
      this.scrollY = (short)(this.offsetY - this.scene.scrollOffset + this.headerHeight);
      this.selectedRow = -1;
   }

   /**
    * The widths are adopted only when they add up to totalWidth, for example {40, 60} with 100;
    * null is ignored.
    */
   public final void setColumnWidths(short[] widths, short totalWidth) {
      if(widths != null) {
         this.columnCount = (byte)widths.length;
         int sum = 0;

         for(byte column = 0; column < this.columnCount; ++column) {
            sum += widths[column];
         }

         if(sum != totalWidth) {
            return;
         }

         this.width = totalWidth;
         this.columnWidths = widths;
      }

   }

   /**
    * Returns 0 when no row Vector exists; otherwise the size is narrowed to a byte.
    */
   public final byte getRowCount() {
      return this.rows == null?0:(byte)this.rows.size();
   }

   public final byte getColumnCount() {
      return this.columnCount;
   }

   /**
    * Returns null, rather than throwing, when there is no row Vector or the index lies outside 0
    * to size - 1.
    */
   public final TableCell[] getRow(int index) {
      if(this.rows == null) {
         return null;
      } else if(index >= 0 && index < this.rows.size()) {
         return (TableCell[])this.rows.elementAt(index);
      } else {
         return null;
      }
   }

   /**
    * A header band shorter than 20 pixels is treated as no headers at all, and headerHeight drops to
    * 0 so rows start at the top edge.
    */
   public final void setHeaders(String[] titles, int fillColor, int titleColor) {
      if(this.headerHeight < 20) {
         this.hasHeaders = false;
         this.headerHeight = 0;
      } else {
         this.headers = titles;
         this.headerColor = fillColor;
         this.textColor = titleColor;
         // A null titles array also turns headers off, even when the band is tall enough.
         if(this.headers != null) {
            this.hasHeaders = true;
            this.scrollY = (short)(this.offsetY - this.scene.scrollOffset + this.headerHeight);
         } else {
            this.headerHeight = 0;
            this.hasHeaders = false;
            this.scrollY = (short)(this.offsetY - this.scene.scrollOffset + this.headerHeight);
         }
      }
   }

   /**
    * Rows whose length differs from columnCount are ignored. Any column holding texts becomes the
    * detail column; if several do, the last one scanned wins, and a later row can move it.
    */
   public final void addRow(TableCell[] row) {
      if(row != null && row.length == this.columnCount) {
         for(byte column = 0; column < this.columnCount; ++column) {
            if(row[column] != null && row[column].texts != null) {
               this.detailColumn = column;
            }
         }

         // rows is null after reset, so it is rebuilt here.
         if(this.rows == null) {
            this.rows = new Vector();
         }

         this.rows.addElement(row);
      }

   }

   /**
    * Requires a non-empty table and a position no greater than size, and the new row becomes the
    * selection. scrollY then moves one row down if the row would sit above the header edge, or up
    * by one row plus its detail height if its bottom would pass the bottom edge.
    */
   public final void insertRow(TableCell[] row, short position) {
      if(row != null && row.length == this.columnCount && this.rows != null && this.rows.size() != 0) {
         if(position > this.rows.size()) {
            return;
         }

         for(byte column = 0; column < this.columnCount; ++column) {
            if(row[column] != null && row[column].texts != null) {
               this.detailColumn = column;
            }
         }

         this.selectedRow = position;
         this.rows.insertElementAt(row, position);
         short detailHeight = 0;
         if(this.detailColumn >= 0 && ((TableCell[])this.rows.elementAt(this.selectedRow))[this.detailColumn].texts != null) {
            short lineCount;
            // Detail height is lines times rowHeight plus 4, where lines are the first text
            // wrapped to width - 15 plus one per extra text. With 3 wrapped lines, 2 texts and
            // rowHeight 20, that is (3 + 1) * 20 + 4 = 84.
            detailHeight = (short)((lineCount = (short)(UiUtil.wrapText(((TableCell[])this.rows.elementAt(this.selectedRow))[this.detailColumn].texts[0], this.width - 15, GameData.smallFont).length + ((TableCell[])this.rows.elementAt(this.selectedRow))[this.detailColumn].texts.length - 1)) * this.rowHeight + 4);
         }

         if(this.scrollY + this.selectedRow * this.rowHeight < this.offsetY - this.scene.scrollOffset + this.headerHeight) {
            this.scrollY += this.rowHeight;
         } else if(this.scrollY + (this.selectedRow + 1) * this.rowHeight + detailHeight > this.offsetY - this.scene.scrollOffset + this.height) {
            this.scrollY -= this.rowHeight + detailHeight;
         }

      }
   }

   /**
    * After the removal the selection moves up one row, unless it was already at row 0. If the new
    * selection has detail text, the view is pulled up so the box fits above the bottom edge;
    * otherwise it scrolls one row down when the row sits above the header.
    */
   public final void removeRow(short index) {
      if(this.rows != null) {
         if(this.rows.size() == 0) {
            return;
         }

         this.rows.removeElementAt(index);
         // Emptying the table returns the scroll to rest and lets refreshEmptyState move focus
         // away.
         if(this.rows.size() == 0) {
            this.selectedRow = -1;
            this.scrollY = (short)(this.offsetY - this.scene.scrollOffset + this.headerHeight);
            this.refreshEmptyState();
            return;
         }

         if(this.selectedRow > 0) {
            this.selectedRow = (byte)(this.selectedRow - 1);
         }

         if(this.detailColumn >= 0 && this.selectedRow >= 0) {
            TableCell cell;
            if((cell = ((TableCell[])this.rows.elementAt(this.selectedRow))[this.detailColumn]).texts != null) {
               if(cell.highlightTexts.size() == 0 && cell.plainTexts.size() == 0) {
                  // Layout runs only when both laid-out text lists are empty, so a cell keeps its
                  // layout until a selection change clears it.
                  cell.layout(UiUtil.splitHighlightedText(this.offsetX + 5, this.scrollY + (this.selectedRow + 1) * this.rowHeight + 2, this.width - 15, this.rowHeight, cell.texts[0], cell.highlights, cell.colors));
               }

               byte lineCount = (byte)(UiUtil.wrapText(cell.texts[0], this.width - 15, GameData.smallFont).length + cell.texts.length - 1);
               if(this.scrollY + (this.selectedRow + 1 + lineCount) * this.rowHeight + 4 > this.offsetY - this.scene.scrollOffset + this.height) {
                  // Pins the box bottom to the table bottom: top + height - (selectedRow + 1 +
                  // lines) * rowHeight - 4.
                  this.scrollY = (short)(this.offsetY - this.scene.scrollOffset + this.height - (this.selectedRow + 1 + lineCount) * this.rowHeight - 4);
               }
            } else if(this.scrollY + this.selectedRow * this.rowHeight < this.offsetY - this.scene.scrollOffset + this.headerHeight) {
               this.scrollY += this.rowHeight;
            }

         }
      }
   }

   /**
    * For an empty table, focus passes to the first neighbour that is set, checked in the order up,
    * down, left, right, by sending key -1, -2, -3 or -4 to the scene. With no neighbour, the table
    * just loses focus.
    */
   private void refreshEmptyState() {
      if(this.rows == null || this.rows.size() == 0) {
         if(this.upId != -1) {
            this.scene.handleKey(this.id, -1);
            return;
         }

         if(this.downId != -1) {
            this.scene.handleKey(this.id, -2);
            return;
         }

         if(this.leftId != -1) {
            this.scene.handleKey(this.id, -3);
            return;
         }

         if(this.rightId != -1) {
            this.scene.handleKey(this.id, -4);
            return;
         }

         this.setActive(false);
      }

   }

   /**
    * Gaining focus resets scene.frameCount, selects row 0 if nothing is selected, lays out the
    * selected detail text and scrolls so its box fits.
    */
   public final void setActive(boolean active) {
      this.focused = active;
      TableCell cell;
      byte lineCount;
      if(this.focused) {
         this.scene.frameCount = 0;
         if(this.selectedRow == -1 && this.rows.size() > 0) {
            this.selectedRow = 0;
         }

         if(this.detailColumn >= 0 && this.selectedRow >= 0 && (cell = ((TableCell[])this.rows.elementAt(this.selectedRow))[this.detailColumn]).texts != null) {
            if(cell.highlightTexts.size() == 0 && cell.plainTexts.size() == 0) {
               cell.layout(UiUtil.splitHighlightedText(this.offsetX + 5, this.scrollY + (this.selectedRow + 1) * this.rowHeight + 2, this.width - 15, this.rowHeight, cell.texts[0], cell.highlights, cell.colors));
            }

            lineCount = (byte)(UiUtil.wrapText(cell.texts[0], this.width - 15, GameData.smallFont).length + cell.texts.length - 1);
            if(this.scrollY + (this.selectedRow + 1 + lineCount) * this.rowHeight + 4 > this.offsetY - this.scene.scrollOffset + this.height) {
               this.scrollY = (short)(this.offsetY - this.scene.scrollOffset + this.height - (this.selectedRow + 1 + lineCount) * this.rowHeight - 4);
            }
         }
      } else if(this.detailColumn >= 0 && this.selectedRow >= 0 && (cell = ((TableCell[])this.rows.elementAt(this.selectedRow))[this.detailColumn]).texts != null) {
         if(cell.highlightTexts.size() == 0 && cell.plainTexts.size() == 0) {
            cell.layout(UiUtil.splitHighlightedText(this.offsetX + 5, this.scrollY + (this.selectedRow + 1) * this.rowHeight + 2, this.width - 15, this.rowHeight, cell.texts[0], cell.highlights, cell.colors));
         }

         if(this.scrollY + this.rows.size() * this.rowHeight < this.offsetY - this.scene.scrollOffset + this.height) {
            this.scrollY = (short)(this.offsetY - this.scene.scrollOffset + this.height - this.rows.size() * this.rowHeight);
            if(this.scrollY > this.offsetY - this.scene.scrollOffset + this.headerHeight) {
               this.scrollY = (short)(this.offsetY - this.scene.scrollOffset + this.headerHeight);
            }
         }
      }

   }

   public final short getSelectedRow() {
      return this.selectedRow;
   }

   /**
    * Needs a non-null rows Vector. It empties the Vector, clears the selection, returns the scroll
    * to rest and lets refreshEmptyState move focus.
    */
   public final void clearRows() {
      this.rows.removeAllElements();
      this.selectedRow = -1;
      this.scrollY = (short)(this.offsetY - this.scene.scrollOffset + this.headerHeight);
      this.refreshEmptyState();
   }

   /**
    * Paints in order: the optional background, the header band, the selection highlight, each cell
    * clipped to its column, the selected row's detail box, then the scroll bar.
    */
   public final void draw(Graphics graphics, short scroll) {
      if(this.bgColor != -1) {
         graphics.setColor(this.bgColor);
         graphics.fillRect(this.offsetX, this.offsetY - scroll, this.width, this.height);
      }

      this.extraOffset = 0;
      if(this.detailColumn >= 0) {
         // With no detail column, expandedLines is left untouched; only the detail branch below
         // sets it.
         this.expandedLines = 0;
      }

      short headerScroll = scroll;
      Graphics canvas = graphics;
      TableView table = this;
      if(this.hasHeaders) {
         table.columnOffset = 0;

         for(int column = 0; column < table.columnCount; ++column) {
            // A header color of -1 skips the fill but still advances columnOffset and draws the
            // titles.
            if(table.headerColor == -1) {
               if(column > 0) {
                  table.columnOffset += table.columnWidths[column - 1];
               }
            } else {
               canvas.setColor(table.headerColor);
               if(column > 0) {
                  table.columnOffset += table.columnWidths[column - 1];
                  canvas.fillRect(table.offsetX + table.columnOffset, table.offsetY - headerScroll, table.columnWidths[column] - 1, table.headerHeight);
               } else {
                  canvas.fillRect(table.offsetX, table.offsetY - headerScroll, table.columnWidths[column] - 1, table.headerHeight);
               }
            }

            // Titles are centered: x is the column start plus (column width - text width) / 2, so
            // a width of 80 with text 30 wide starts 25 in; y is centered the same way using
            // fontHeight.
            UiUtil.drawTextWithShadow(table.headers[column], table.offsetX + table.columnOffset + (table.columnWidths[column] - GameData.smallFont.stringWidth(table.headers[column]) >> 1), table.offsetY - headerScroll + (table.headerHeight - GameData.fontHeight >> 1), UiUtil.TOP_LEFT, -1, table.textColor, canvas);
         }
      }

      if(this.rows != null) {
         if(this.rows.size() == 0) {
            return;
         }

         if(this.focused && this.selectedRow != -1) {
            graphics.setColor(this.highlightColor);
            // The highlight is width - 5 wide, leaving the right strip for the scroll bar.
            graphics.fillRect(this.offsetX, this.scrollY + this.selectedRow * this.rowHeight + this.extraOffset, this.width - 5, this.rowHeight);
         }

         // Publishes the row area (left, top, width, total height and row step) that hitTest later
         // reads through PointerInput.pollZone.
         PointerInput.zoneLeft = this.offsetX;
         PointerInput.zoneTop = this.scrollY + this.extraOffset;
         PointerInput.zoneW = this.width;
         PointerInput.zoneH = this.rowHeight * this.rows.size();
         PointerInput.zoneStep = this.rowHeight;
         // Clips to the body below the header, excluding the scroll bar strip.
         graphics.setClip(this.offsetX, this.offsetY - scroll + this.headerHeight, this.width - 5, this.height - this.headerHeight);

         for(int row = 0; row < this.rows.size(); ++row) {
            this.columnOffset = 0;

            for(int column = 0; column < this.columnCount; ++column) {
               if(column > 0) {
                  this.columnOffset += this.columnWidths[column - 1];
               }

               this.currentCell = ((TableCell[])this.rows.elementAt(row))[column];
               if(this.currentCell != null) {
                  // Each cell is clipped to its own column, and the body clip is restored
                  // afterward.
                  graphics.setClip(this.offsetX + this.columnOffset, this.offsetY - scroll + this.headerHeight, this.columnWidths[column], this.height - this.headerHeight);
                  this.currentCell.draw(graphics, (short)(this.offsetX + this.columnOffset), (short)(this.scrollY + row * this.rowHeight + this.extraOffset), this.columnWidths[column], this.rowHeight, this.scene.frameCount, this.selectedRow == row && this.focused);
                  graphics.setClip(this.offsetX, this.offsetY - scroll + this.headerHeight, this.width - 5, this.height - this.headerHeight);
               }
            }

            int rowIndex = row;
            canvas = graphics;
            table = this;
            // The selected row expands below itself to show the detail text of its detail column
            if(this.detailColumn >= 0 && table.selectedRow == rowIndex && table.focused) {
               table.detailShown = true;
               TableCell cell;
               if((cell = ((TableCell[])table.rows.elementAt(table.selectedRow))[table.detailColumn]).texts != null) {
                  table.expandedLines = (byte)(UiUtil.wrapText(cell.texts[0], table.width - 15, GameData.smallFont).length + cell.texts.length - 1);
                  // The box starts at the top of the next row and is expandedLines rows tall plus
                  // 4.
                  UiUtil.drawSmallBox(table.offsetX, table.scrollY + (rowIndex + 1) * table.rowHeight, table.width - 5, table.expandedLines * table.rowHeight + 4, 0, canvas);

                  int line;
                  // Plain and highlighted pieces are drawn at the positions stored by cell.layout.
                  for(line = 0; line < cell.plainTexts.size(); ++line) {
                     UiUtil.drawTextWithShadow((String)cell.plainTexts.elementAt(line), ((short[])cell.plainCoords.elementAt(line))[0], ((short[])cell.plainCoords.elementAt(line))[1], 0, -1, cell.color, canvas);
                  }

                  if(cell.highlightTexts.size() > 0) {
                     for(line = 0; line < cell.highlightTexts.size(); ++line) {
                        UiUtil.drawTextWithShadow((String)cell.highlightTexts.elementAt(line), ((short[])cell.highlightCoords.elementAt(line))[0], ((short[])cell.highlightCoords.elementAt(line))[1], 0, -1, cell.colors[line], canvas);
                        canvas.setColor(16776960);
                        // Each highlighted piece is underlined one rowHeight below its y, as wide
                        // as its text.
                        canvas.drawLine(((short[])cell.highlightCoords.elementAt(line))[0], ((short[])cell.highlightCoords.elementAt(line))[1] + table.rowHeight, ((short[])cell.highlightCoords.elementAt(line))[0] + GameData.smallFont.stringWidth((String)cell.highlightTexts.elementAt(line)), ((short[])cell.highlightCoords.elementAt(line))[1] + table.rowHeight);
                     }
                  }

                  for(line = 1; line < cell.texts.length; ++line) {
                     UiUtil.drawTextWithShadow(cell.texts[line], table.offsetX + 5, table.scrollY + (rowIndex + 1) * table.rowHeight + (table.expandedLines - cell.texts.length + 1) * table.rowHeight + 2 + (line - 1) * table.rowHeight, 0, -1, cell.color, canvas);
                  }
               }
            } else if(table.detailColumn >= 0 && table.selectedRow == rowIndex && !table.focused) {
               table.detailShown = false;
            }

            // Once the box is drawn, every later row is pushed down by its height.
            if(this.expandedLines != 0) {
               this.extraOffset = (short)(this.expandedLines * this.rowHeight + 4);
            }
         }

         if(scroll > 0) {
            graphics.setClip(this.scene.posX, this.scene.posY, this.scene.width, this.scene.height);
         } else {
            graphics.setClip(0, 0, 360, 360);
         }

         int barX = this.offsetX + this.width - 4;
         int barY = this.offsetY - scroll + this.headerHeight;
         int barHeight = this.height - this.headerHeight;
         // The thumb follows the selected row, or row 0 when nothing is selected.
         short startRow = this.selectedRow >= 0?this.selectedRow:0;
         int rowCount = this.rows.size();
         short markedRow = startRow;
         int trackHeight = barHeight;
         int barWidth = 4;
         int trackY = barY;
         int trackX = barX;
         canvas = graphics;
         table = this;
         // Scroll bar, drawn only when the rows do not fit
         if(trackHeight < rowCount * table.rowHeight + table.extraOffset) {
            // The thumb height is (trackHeight - 1) / rowCount; a 100-pixel track with 10 rows
            // gives 9, and the thumb steps down 9 pixels per row.
            int thumbSize = (trackHeight - 1) / rowCount;
            canvas.setColor(8021322);
            canvas.drawRect(trackX, trackY, barWidth, trackHeight);
            canvas.setColor(16375552);
            if(markedRow == -1) {
               markedRow = 0;
            }

            if(markedRow < rowCount - 1) {
               canvas.fillRect(trackX + 1, trackY + 1 + markedRow * thumbSize, barWidth - 1, thumbSize);
            } else {
               // The last row adds the remainder (trackHeight - 1) % rowCount, here 9, so the
               // thumb ends exactly at the track bottom.
               canvas.fillRect(trackX + 1, trackY + 1 + (trackHeight - 1) % rowCount + markedRow * thumbSize, barWidth - 1, thumbSize);
            }
         }

      }
   }

   /**
    * Keys -1 and -2 move the selection up and down, and pass to the neighbour at either end. Keys
    * -3 and -4 always pass sideways. Nothing happens unless focusable is set.
    */
   public final void onKey(int key) {
      if(this.focusable) {
         if(key == -1) {
            this.scene.frameCount = 0;
            if(this.selectedRow <= 0) {
               this.scene.handleKey(this.id, key);
               return;
            }

            --this.selectedRow;
            // If the new selection would sit above the header edge, the view scrolls one row down,
            // snapping to rest at row 0.
            if(this.scrollY + this.selectedRow * this.rowHeight < this.offsetY - this.scene.scrollOffset + this.headerHeight) {
               this.scrollY += this.rowHeight;
               if(this.selectedRow == 0) {
                  this.scrollY = (short)(this.offsetY - this.scene.scrollOffset + this.headerHeight);
               }
            }

            // A move clears the laid-out detail text of every row, so refreshDetail lays out the
            // new selection at its current position.
            if(this.detailColumn >= 0) {
               for(int row = 0; row < this.rows.size(); ++row) {
                  TableCell cell;
                  if((cell = ((TableCell[])this.rows.elementAt(row))[this.detailColumn]).texts != null) {
                     cell.highlightTexts.removeAllElements();
                     cell.plainTexts.removeAllElements();
                  }
               }
            }

            if(this.detailColumn >= 0) {
               this.refreshDetail();
            }
         } else {
            short detailHeight;
            if(key == -2) {
               this.scene.frameCount = 0;
               // At the last row, or with no rows, the key is passed to the scene's neighbour
               // instead.
               if(this.selectedRow >= this.rows.size() - 1) {
                  this.scene.handleKey(this.id, key);
                  return;
               }

               ++this.selectedRow;
               detailHeight = 0;
               if(this.detailColumn >= 0 && ((TableCell[])this.rows.elementAt(this.selectedRow))[this.detailColumn].texts != null) {
                  short lineCount;
                  detailHeight = (short)((lineCount = (short)(UiUtil.wrapText(((TableCell[])this.rows.elementAt(this.selectedRow))[this.detailColumn].texts[0], this.width - 15, GameData.smallFont).length + ((TableCell[])this.rows.elementAt(this.selectedRow))[this.detailColumn].texts.length - 1)) * this.rowHeight + 4);
               }

               if(this.scrollY + (this.selectedRow + 1) * this.rowHeight + detailHeight > this.offsetY - this.scene.scrollOffset + this.height) {
                  // Scrolls so the new row plus its detail box ends on the bottom edge.
                  this.scrollY = (short)(this.offsetY - this.scene.scrollOffset + this.height - detailHeight - (this.selectedRow + 1) * this.rowHeight);
               }

               if(this.detailColumn >= 0) {
                  for(int row = 0; row < this.rows.size(); ++row) {
                     TableCell cell;
                     if((cell = ((TableCell[])this.rows.elementAt(row))[this.detailColumn]).texts != null) {
                        cell.highlightTexts.removeAllElements();
                        cell.plainTexts.removeAllElements();
                     }
                  }
               }

               if(this.detailColumn >= 0) {
                  this.refreshDetail();
               }
            } else if(key == -3) {
               this.scene.handleKey(this.id, key);
            } else if(key == -4) {
               this.scene.handleKey(this.id, key);
            }

         }
      }
   }

   /**
    * Lays out the selected row's detail text under that row, 5 pixels in and 2 below, wrapped to
    * width - 15; this is skipped if the text is already laid out. A row must be selected.
    */
   private void refreshDetail() {
      TableCell cell;
      if((cell = ((TableCell[])this.rows.elementAt(this.selectedRow))[this.detailColumn]).texts != null && cell.highlightTexts.size() == 0 && cell.plainTexts.size() == 0) {
         cell.layout(UiUtil.splitHighlightedText(this.offsetX + 5, this.scrollY + (this.selectedRow + 1) * this.rowHeight + 2, this.width - 15, this.rowHeight, cell.texts[0], cell.highlights, cell.colors));
      }

   }

   /**
    * Pointer y of 333 or more is ignored. Inside the table box the table takes focus and asks
    * PointerInput.pollZone for the row under the pointer, using the zone that draw recorded. It
    * returns that row, or -1 on a miss.
    */
   public final byte hitTest(int x, int y) {
      if(y >= 333) {
         return -1;
      } else {
         byte result = -1;
         if(PointerInput.inBox(x, y, new int[]{this.offsetX, this.offsetY - this.scene.scrollOffset, this.offsetX + this.width, this.offsetY + this.height - this.scene.scrollOffset})) {
            this.focused = true;
            this.scene.setFocus(this.id);
            short detailHeight = 0;
            short lineCount;
            if(this.detailColumn >= 0 && this.detailShown && ((TableCell[])this.rows.elementAt(this.selectedRow))[this.detailColumn].texts != null) {
               detailHeight = (short)((lineCount = (short)(UiUtil.wrapText(((TableCell[])this.rows.elementAt(this.selectedRow))[this.detailColumn].texts[0], this.width - 15, GameData.smallFont).length + ((TableCell[])this.rows.elementAt(this.selectedRow))[this.detailColumn].texts.length - 1)) * this.rowHeight + 4);
            }

            // Below the expanded row, the shared pointerY is shifted up by the detail height, so
            // touches on later rows map to their own index rather than into the box.
            if(PointerInput.pointerY > PointerInput.zoneTop + PointerInput.zoneStep * (this.selectedRow + 1)) {
               PointerInput.pointerY -= detailHeight;
            }

            byte hit;
            if((hit = PointerInput.pollZone(true)) != -1) {
               this.selectedRow = hit;
               // Keeps the row after the hit visible: if it would pass the bottom edge, the view
               // scrolls so it fits, unless the hit is the last row. Near the top, the view
               // scrolls one row down, or to rest at row 0.
               if(this.scrollY + (this.selectedRow + 1 + 1) * this.rowHeight + detailHeight > this.offsetY - this.scene.scrollOffset + this.height) {
                  if(this.selectedRow < this.rows.size() - 1) {
                     this.scrollY = (short)(this.offsetY - this.scene.scrollOffset + this.height - detailHeight - (this.selectedRow + 1 + 1) * this.rowHeight);
                  }
               } else if(this.scrollY + (this.selectedRow - 1) * this.rowHeight < this.offsetY - this.scene.scrollOffset + this.headerHeight) {
                  if(this.selectedRow > 0) {
                     this.scrollY += this.rowHeight;
                  }

                  if(this.selectedRow == 0) {
                     this.scrollY = (short)(this.offsetY - this.scene.scrollOffset + this.headerHeight);
                  }
               }

               if(this.detailColumn >= 0) {
                  for(int row = 0; row < this.rows.size(); ++row) {
                     TableCell cell;
                     if((cell = ((TableCell[])this.rows.elementAt(row))[this.detailColumn]).texts != null) {
                        cell.highlightTexts.removeAllElements();
                        cell.plainTexts.removeAllElements();
                     }
                  }

                  this.refreshDetail();
               }

               result = (byte)this.selectedRow;
            }
         }

         return result;
      }
   }

   /**
    * Drops the column, header and row data and clears every field of each cell template; readFrom
    * rebuilds the arrays.
    */
   public final void reset() {
      this.columnWidths = null;
      this.headers = null;
      this.rows = null;

      for(int index = 0; index < this.cellTemplates.length; ++index) {
         TableCell template;
         (template = this.cellTemplates[index]).caption = null;
         template.icon = null;
         template.note = null;
         template.texts = null;
         template.highlightTexts = null;
         template.highlightCoords = null;
         template.plainTexts = null;
         template.plainCoords = null;
         template.highlights = null;
         template.colors = null;
      }

      this.cellTemplates = null;
   }
}
