/*
 * Draws a scrollable grid of item slots, moves a cursor over it by key or touch, and shows a
 * tooltip for the slot under the cursor. readFrom sets the slot count, the column count and how
 * many rows fit. draw then picks a window of rows that keeps the cursor row visible and records it
 * in firstDrawnRow and drawnRows. hitTest passes those to the renderer, so a touch maps to the
 * slot as last drawn. Keys that would leave the grid go to the screen through handleKey unless a
 * selection is in progress, and tooltipTimer gates the tooltip.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class BoardView extends ObjectBase {
    /**
     * Slot contents; while null, draw returns at once, and a null entry is an empty slot.
     */
    ItemInfo[] items = null;
    /**
     * When present, a true entry makes the slot draw as empty even if it holds an item; draw sets
     * entries true for null items and nothing in this class sets them false.
     */
    boolean[] emptySlots = null;
    boolean focused = false;
    /**
     * -1 means no selection in progress: then edge keys go to the screen and no selection frame is
     * drawn.
     */
    byte selectionMode = -1;
    /**
     * Slot index framed by the blinking yellow selection rectangle while selectionMode is not -1.
     */
    byte selectedSlot;
    /**
     * Scroll given to the last draw, reused by paintTooltip for its position.
     */
    private int scrollOffset;
    private byte cellSize = 20;
    boolean drawEmptyCells = false;
    private byte cursorColumn;
    private byte cursorRow;
    byte visibleRows;
    byte slotCount;
    byte columns;
    boolean showSlotHints = false;
    String[] slotNames;
    byte[] slotIcons;
    ItemRenderer renderer = null;
    byte[] columnColors;
    private int drawnRows;
    private int firstDrawnRow;
    /**
     * Counts draws since the last cursor key or focus gain, capped at 42; paintTooltip shows the
     * tooltip while it is between 1 and 40.
     */
    private byte tooltipTimer = 0;

    public BoardView(UiPanel screen) {
        super(screen);
        kind = 12;
    }

    public final void readFrom(DataInputStream stream) {
        try {
            super.readFrom(stream);
            slotCount = stream.readByte();
            columns = stream.readByte();
            // Whole rows that fit, rounded down: a height of 70 gives 3 rows of 20.
            visibleRows = (byte) (height / cellSize);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    public final void draw(Graphics graphics, short scroll) {
        if (items == null) {
            return;
        }
        scrollOffset = scroll;
        if (tooltipTimer < 42) {
            tooltipTimer++;
        }
        byte rowCount;
        byte firstRow;
        byte lastRow;
        // Scroll so that the cursor row stays inside the visible rows
        if ((rowCount = (byte) divideRoundUp(items.length, columns)) > visibleRows) {
            // The window ends on the cursor row once the cursor passes the visible rows: with 3
            // visible rows and the cursor on row 5, rows 3 to 5 are drawn.
            if (cursorRow + 1 > visibleRows) {
                lastRow = (byte) ((firstRow = (byte) (cursorRow + 1 - visibleRows)) + visibleRows);
            } else {
                firstRow = 0;
                lastRow = visibleRows;
            }
        } else {
            firstRow = 0;
            lastRow = rowCount;
        }
        // Kept so that getCell can tell the renderer where the grid currently starts and how tall
        // it is.
        firstDrawnRow = firstRow;
        drawnRows = lastRow - firstRow;
        for (byte row = firstRow; row < lastRow; row++) {
            for (byte column = 0; column < columns; column++) {
                byte index;
                // Cells past the last item are drawn only as blank cells, and only when
                // drawEmptyCells is set.
                if ((index = (byte) (row * columns + column)) < items.length) {
                    int filled = 0;
                    // Without emptySlots a slot is filled exactly when it holds an item.
                    if (emptySlots == null) {
                        if (items[index] != null) {
                            filled = 1;
                        }
                    } else {
                        if (items[index] == null) {
                            emptySlots[index] = true;
                        }
                        if (!emptySlots[index]) {
                            filled = 1;
                        }
                    }
                    if (filled != 0) {
                        // Items sit 2 pixels inside the cell; y counts from the first drawn row,
                        // moved up by the scroll.
                        renderer.drawItem(offsetX + column * cellSize + 2, offsetY - scroll + (row - firstRow) * cellSize + 2, graphics, items[index]);
                        if (columnColors != null) {
                            // The column colour outlines a filled cell 1 pixel in, and an empty
                            // cell with the double outline below.
                            graphics.setColor(ColorPalette.palette[columnColors[column]]);
                            graphics.drawRect(offsetX + column * cellSize + 1, offsetY - scroll + (row - firstRow) * cellSize + 1, cellSize - 3, cellSize - 3);
                        }
                    } else {
                        renderer.drawSlot(offsetX + column * cellSize, offsetY - scroll + (row - firstRow) * cellSize, graphics);
                        if (showSlotHints) {
                            // An empty slot shows its hint icon, picked by slot index.
                            ItemRenderer.drawIcon(offsetX + column * cellSize + 2, offsetY - scroll + (row - firstRow) * cellSize + 2, slotIcons[index], graphics);
                        }
                        if (columnColors != null) {
                            graphics.setColor(ColorPalette.palette[columnColors[column]]);
                            graphics.drawRect(offsetX + column * cellSize + 2, offsetY - scroll + (row - firstRow) * cellSize + 2, cellSize - 4, cellSize - 4);
                            graphics.drawRect(offsetX + column * cellSize + 1, offsetY - scroll + (row - firstRow) * cellSize + 1, cellSize - 4, cellSize - 4);
                        }
                    }
                    if (selectionMode != -1 && selectedSlot == index) {
                        graphics.setColor(16776960);
                        // Blink the selection frame with the screen ticks
                        if (scene.frameCount % 4 < 2) {
                            graphics.drawRect(offsetX + column * cellSize, offsetY - scroll + (row - firstRow) * cellSize, 18, 18);
                        } else {
                            graphics.drawRect(offsetX + column * cellSize - 2, offsetY - scroll + (row - firstRow) * cellSize - 2, 22, 22);
                        }
                    }
                } else if (drawEmptyCells) {
                    renderer.drawEmptySlot(offsetX + column * cellSize, offsetY - scroll + (row - firstRow) * cellSize, graphics);
                }
            }
        }
        // The focus cursor alternates every three ticks between a frame around the cell and one
        // just inside it.
        if (focused) {
            int rectX = offsetX + cursorColumn * cellSize;
            int rectY = (cursorRow - firstRow) * cellSize + offsetY - scroll;
            byte rectWidth = cellSize;
            byte rectHeight = cellSize;
            graphics.setColor(255, 255, 0);
            if (scene.frameCount % 6 < 3) {
                graphics.drawRect(rectX, rectY, rectWidth - 1, rectHeight - 1);
                graphics.drawRect(rectX - 1, rectY - 1, rectWidth + 1, rectHeight + 1);
            } else {
                graphics.drawRect(rectX + 2, rectY + 2, rectWidth - 5, rectHeight - 5);
                graphics.drawRect(rectX + 1, rectY + 1, rectWidth - 3, rectHeight - 3);
            }
        }
        // A tooltip is only considered for a cursor slot that exists; unlike the grid loop, with
        // emptySlots null it counts as filled even if the item is null, so paintTooltip can show
        // the slot name.
        if (cursorRow * columns + cursorColumn < items.length) {
            int filled = 0;
            if (emptySlots == null) {
                filled = 1;
            } else {
                if (items[cursorRow * columns + cursorColumn] == null) {
                    emptySlots[cursorRow * columns + cursorColumn] = true;
                }
                if (!emptySlots[cursorRow * columns + cursorColumn]) {
                    filled = 1;
                }
            }
            if (filled != 0) {
                paintTooltip(graphics, firstRow);
            }
        }
    }

    public final void paintTooltip(Graphics graphics, int firstRow) {
        int show;
        // Otherwise tooltipTimer is 1 on the first draw after a reset, since draw increments it
        // first, so the tooltip shows for 40 draws and then stays hidden while the timer stops at
        // 42.
        if (renderer.alwaysShowTooltip()) {
            show = 1;
        } else {
            // Otherwise the tooltip is shown only during the first ticks after focusing
            int inDelay = 0;
            if (tooltipTimer >= 1 && tooltipTimer <= 40) {
                inDelay = 1;
            }
            show = inDelay;
        }
        if (show != 0 && focused) {
            // The tooltip anchors at the bottom-right corner of the cursor cell: column 1, row 2
            // of a window starting at row 0 gives offsetX + 40 and offsetY + 60, minus the scroll.
            renderer.drawTooltip(items[cursorRow * columns + cursorColumn], offsetX + cursorColumn * cellSize + cellSize, (cursorRow - firstRow + 1) * cellSize + offsetY - scrollOffset, graphics);
            // An empty slot with hints also gets its name label at the same corner.
            if (items[cursorRow * columns + cursorColumn] == null && showSlotHints) {
                ItemRenderer.drawLabel(slotNames[cursorRow * columns + cursorColumn], offsetX + cursorColumn * cellSize + cellSize, (cursorRow - firstRow + 1) * cellSize + offsetY - scrollOffset, graphics, 16762624);
            }
        }
    }

    public final void onKey(int key) {
        // Keys -1 to -4 move the cursor up, down, left and right; each resets tooltipTimer so the
        // tooltip reappears after a move.
        int rowCount = divideRoundUp(items.length, columns);
        int length = items.length;
        if (key == -1) {
            tooltipTimer = 0;
            if (cursorRow != 0) {
                cursorRow--;
                return;
            }
            // On the top row the key leaves the grid only when no selection is in progress; during
            // a selection it is dropped.
            if (selectionMode == -1) {
                scene.handleKey(id, key);
                return;
            }
        } else if (key == -2) {
            tooltipTimer = 0;
            if (cursorRow == rowCount - 1) {
                if (selectionMode == -1) {
                    scene.handleKey(id, key);
                    return;
                }
            } else {
                // Moving down into a short last row: if the cell below does not exist, the cursor
                // lands on column 0, e.g. 7 items in 3 columns take index 5 to index 6.
                if (cursorColumn + (cursorRow + 1) * columns >= length) {
                    cursorColumn = 0;
                    cursorRow++;
                    return;
                }
                if (cursorColumn + (cursorRow + 1) * columns < length) {
                    cursorRow++;
                    return;
                }
            }
        } else if (key == -3) {
            tooltipTimer = 0;
            if (cursorColumn != 0) {
                cursorColumn--;
                return;
            }
            if (selectionMode == -1) {
                scene.handleKey(id, key);
            }
            // The screen leaves lastResult at -1000 when the focus moved; when nothing took the
            // focus, left wraps to the end of the row above.
            if (scene.lastResult != -1000 && cursorRow > 0) {
                cursorRow--;
                cursorColumn = (byte) (columns - 1);
                return;
            }
        } else if (key == -4) {
            tooltipTimer = 0;
            // Right stops at the last column and at slot slotCount - 1, and never moves onto a
            // cell past the last item.
            if (cursorColumn != columns - 1 && getSelectedIndex() != slotCount - 1) {
                if (cursorColumn + 1 + cursorRow * columns < length) {
                    cursorColumn++;
                }
            } else {
                if (selectionMode == -1) {
                    scene.handleKey(id, key);
                }
                // After the screen has had the key, wrap to the start of the next row only if that
                // row holds an item.
                if (scene.lastResult != -1000 && (cursorRow + 1) * columns < length) {
                    cursorRow++;
                    cursorColumn = 0;
                    return;
                }
            }
        }
    }

    /**
     * Mirrors the edge tests of setState, without the wrap checks.
     */
    public final boolean isAtEdge(int key) {
        // True for the same cursor positions where onKey hands the key to the screen; keys other
        // than -1 to -4 give false.
        int rowCount = divideRoundUp(items.length, columns);
        if (key == -1) {
            if (cursorRow == 0) {
                return true;
            }
            return false;
        }
        if (key == -2) {
            if (cursorRow == rowCount - 1) {
                return true;
            }
            return false;
        }
        if (key == -3) {
            if (cursorColumn == 0) {
                return true;
            }
            return false;
        }
        if (key == -4) {
            if (cursorColumn != columns - 1 && getSelectedIndex() != slotCount - 1) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final byte getSelectedIndex() {
        // Row-major index: row 2, column 1 in 3 columns is 7.
        return (byte) (cursorRow * columns + cursorColumn);
    }

    public final byte hitTest(int pointerX, int pointerY) {
        // Touches at y 333 or below are ignored.
        if (pointerY >= 333) {
            return -1;
        }
        byte result = -1;
        if (PointerInput.inBox(pointerX, pointerY, new int[]{offsetX, offsetY, offsetX + width, offsetY + height})) {
            // Inside the box the grid takes the focus, and a previous focus of kind 10 is cast to
            // MenuEntry and marked highlighted.
            focused = true;
            ObjectBase previous = scene.getChild(scene.selectedId);
            byte previousId = scene.selectedId;
            scene.setFocus(id);
            if (previous.kind == 10) {
                ((MenuEntry) previous).highlighted = true;
            }
            // The renderer gets the geometry of the last draw so getTouchedIndex can map the touch
            // to a slot.
            renderer.gridX = offsetX;
            // The rows above the first drawn row are counted as if drawn above the grid, so the
            // index is the slot's own.
            renderer.gridY = offsetY - scene.scrollOffset + 2 - firstDrawnRow * cellSize;
            renderer.gridWidth = columns * cellSize;
            // Height includes the rows above the window, matching gridY, so the grid spans row 0
            // to the last drawn row.
            renderer.gridHeight = (firstDrawnRow + drawnRows) * cellSize;
            renderer.cellWidth = cellSize;
            renderer.cellHeight = cellSize;
            renderer.gridSlots = slotCount;
            renderer.gridColumns = columns;
            int touchedIndex;
            // Only an index inside items moves the cursor, split back into row and column.
            if ((touchedIndex = renderer.getTouchedIndex(true)) < items.length && touchedIndex >= 0) {
                cursorRow = (byte) (touchedIndex / columns);
                cursorColumn = (byte) (touchedIndex % columns);
            }
            // A touch only picks the slot when the grid already had the focus
            if (previousId == id) {
                result = (byte) touchedIndex;
            }
        } else {
            focused = false;
        }
        return result;
    }

    public final ItemInfo getSelectedItem() {
        return items[cursorRow * columns + cursorColumn];
    }

    public final void reset() {
        // With no items, draw returns at once until items is set again.
        items = null;
    }

    public final void setActive(boolean focused) {
        // Gaining focus restarts tooltipTimer so the tooltip shows again.
        this.focused = focused;
        if (this.focused) {
            tooltipTimer = 0;
        }
    }

    /**
     * Number of rows needed for count slots at perRow a row; e.g. 7 slots at 3 a row give 3.
     */
    private static int divideRoundUp(int count, int perRow) {
        return (count + perRow - 1) / perRow;
    }
}
