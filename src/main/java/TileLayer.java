/*
 * Plays and draws animated sprites stored in GameUtil's packed tables. The layer id and variant
 * pick a table set, index picks an animation, and data holds playback state that update advances.
 * paintCells walks the current frame's parts and each part's module cells, and its mode decides
 * whether each cell is drawn, hit-tested against hitData, or added to bounds. The static scratch
 * arrays and currentGraphics are shared by all instances, so calls must not overlap.
 */
import javax.microedition.lcdui.Graphics;

public final class TileLayer {
    private int layer;
    int variant;
    int flags;
    int index;
    private int translateX;
    private int translateY;
    private int[][] data;
    private static Graphics currentGraphics;
    private static int[] hitData;
    static int[] bounds;
    private static short[][] tempCells;

    /**
     * Each construction replaces the shared static arrays, so bounds left by an earlier
     * resetBounds are lost once another TileLayer is created.
     */
    public TileLayer() {
        TileLayer.tempCells = new short[1][3];
        TileLayer.hitData = new int[4];
        TileLayer.bounds = new int[4];
        this.index = -1;
        this.data = GameUtil.newTileData();
    }

    /**
     * Index -1 skips frame selection, and update and paintCells then do nothing. clearIndex relies
     * on this.
     */
    public final TileLayer setIndex(final int index, final int flags, final boolean loop) {
        this.index = index;
        this.flags = flags;
        if (this.index != -1) {
            GameUtil.selectFrame(this.data, GameUtil.layerTable[this.layer][this.index], 1, 1, loop);
        }
        return this;
    }

    /**
     * Moves the origin to the layer's translation for drawing and then moves it back, so the
     * caller's origin is restored. currentGraphics is valid only during this call.
     */
    public final void paint(final Graphics currentGraphics) {
        TileLayer.currentGraphics = currentGraphics;
        currentGraphics.translate(this.translateX, this.translateY);
        this.paintCells(0);
        currentGraphics.translate(-this.translateX, -this.translateY);
        TileLayer.currentGraphics = null;
    }

    /**
     * Starts from the extreme integer values so the first cell sets every side. Afterwards bounds
     * holds min x, min y, max right and max bottom in layer-local coordinates, without the
     * translation.
     */
    public final void resetBounds() {
        TileLayer.bounds[0] = Integer.MAX_VALUE;
        TileLayer.bounds[1] = Integer.MAX_VALUE;
        TileLayer.bounds[2] = Integer.MIN_VALUE;
        TileLayer.bounds[3] = Integer.MIN_VALUE;
        this.paintCells(2);
    }

    public final void update(final int deltaTime) {
        if (this.index != -1) {
            GameUtil.advanceFrames(this.data, deltaTime);
        }
    }

    public final TileLayer setLayerVariant(final int layer, final int variant) {
        this.layer = layer;
        this.variant = variant;
        return this;
    }

    public final TileLayer clearIndex() {
        this.setIndex(-1, 0, false);
        return this;
    }

    public final TileLayer setTranslation(final int translateX, final int translateY) {
        this.translateX = translateX;
        this.translateY = translateY;
        return this;
    }

    public final TileLayer setAnimation(final int animation) {
        GameUtil.setAnimation(this.data, animation);
        return this;
    }

    /**
     * data[0][8] is the same entry paintCells uses to pick the frame. Completion requires it to be
     * one less than data[0][7], together with the other two equalities.
     */
    public final boolean isAnimationDone() {
        return this.data[0][1] == 0 && this.data[0][8] == this.data[0][7] - 1 && this.data[0][10] == this.data[0][9];
    }

    // mode: 0 draws the cells, 1 tests them against hitData, otherwise accumulates bounds
    private void paintCells(final int mode) {
        if (this.index != -1) {
            final short frame = GameUtil.frameTable[this.layer][this.index][this.data[0][8]];
            // Parts are visited last to first, so the earliest part is drawn on top.
            for (int i = GameUtil.framePartCounts[this.layer][frame] - 1; i >= 0; --i) {
                final short module = GameUtil.framePartModules[this.layer][frame][i];
                // Each offset packs x in the upper 16 bits and a signed y in the lower 16. For
                // example, 0x0005FFFE gives x 5 and y -2.
                final int partX = GameUtil.framePartOffsets[this.layer][frame][i] >> 16;
                final int partY = (short)GameUtil.framePartOffsets[this.layer][frame][i];
                int cellIndex = GameUtil.moduleCellCounts[this.layer][module] - 1;
                while (cellIndex >= 0) {
                    final short cell = GameUtil.moduleCells[this.layer][module][cellIndex];
                    short[][] cells = null;
                    final byte remap;
                    // Remap -1 means this variant draws the original cell ids.
                    if ((remap = GameUtil.variantRemaps[this.layer][this.variant]) != -1) {
                        final short[] keys = GameUtil.remapKeys[remap];
                        // binary search for the cell in the sorted remap keys
                        int low = 0;
                        int high = keys.length - 1;
                        int found = -1;
                        while (low <= high) {
                            final int mid = low + high >> 1;
                            if (keys[mid] == cell) {
                                found = mid;
                                break;
                            }
                            if (cell < keys[mid]) {
                                high = mid - 1;
                            }
                            else if (cell > keys[mid]) {
                                low = mid + 1;
                            }
                        }
                        if (found == -1) {
                            setCell(TileLayer.tempCells[0], cell);
                            cells = TileLayer.tempCells;
                        }
                        else {
                            setCell(TileLayer.tempCells[0], GameUtil.remapValues[remap][found]);
                            cells = TileLayer.tempCells;
                        }
                    }
                    else {
                        setCell(TileLayer.tempCells[0], cell);
                        cells = TileLayer.tempCells;
                    }
                    for (int j = 0; j < cells.length; ++j) {
                        short cellId = cells[j][0];
                        final int cellOffset = GameUtil.moduleCellOffsets[this.layer][module][cellIndex];
                        final int x = partX + (cellOffset >> 16) + cells[j][1];
                        final int y = partY + (short)cellOffset + cells[j][2];
                        // The size packs width in the upper 16 bits and height in the lower 16.
                        final int size = GameUtil.cellSize(cellId);
                        final int width = size >>> 16;
                        final int height = size & 0xFFFF;
                        // Mirroring about the origin covers the whole cell. For example, x 3 with
                        // width 10 becomes -13, so the cell spans -13 to -3.
                        final int flippedX = (this.flags & 0x2) != 0x0 ? (-(x + width)) : x;
                        final int flippedY = (this.flags & 0x1) != 0x0 ? (-(y + height)) : y;
                        int drawHeight;
                        int drawWidth;
                        int drawX;
                        int drawY;
                        // Axes are swapped after the flips, so flag 4 exchanges the already
                        // flipped x and y together with width and height.
                        if ((this.flags & 0x4) != 0x0) {
                            drawHeight = width;
                            drawWidth = height;
                            drawX = flippedY;
                            drawY = flippedX;
                        }
                        else {
                            drawHeight = height;
                            drawWidth = width;
                            drawX = flippedX;
                            drawY = flippedY;
                        }
                        if (mode == 0) {
                            // Ids below 857 are images drawn with the layer flags combined with
                            // the cell's own transform. Higher ids index cellColors from 857, and
                            // a color of -1 draws nothing.
                            if (cellId < 857) {
                                final byte cellTransform = GameUtil.cellTransforms[cellId];
                                final int transform = GameUtil.combineTransform(this.flags, cellTransform);
                                final GameUtil image = GameUtil.cellImages[GameUtil.cellImageSets[cellId]][GameUtil.cellImageIndices[cellId]];
                                image.draw(TileLayer.currentGraphics, drawX, drawY, transform);
                            }
                            else {
                                final int color;
                                if ((color = GameUtil.cellColors[cellId - 857]) != -1) {
                                    TileLayer.currentGraphics.setColor(color);
                                    TileLayer.currentGraphics.fillRect(drawX, drawY, drawWidth, drawHeight);
                                }
                            }
                        }
                        else if (mode == 1) {
                            final int radius = TileLayer.hitData[2];
                            final int pointX = TileLayer.hitData[0];
                            final int pointY = TileLayer.hitData[1];
                            // Tests a square of half-size radius around the point. When several
                            // cells overlap it, the last one visited is the one left in
                            // hitData[3].
                            if (pointX + radius >= drawX && pointX - radius < drawX + drawWidth && pointY + radius >= drawY && pointY - radius < drawY + drawHeight) {
                                TileLayer.hitData[3] = cellId;
                            }
                        }
                        else {
                            TileLayer.bounds[0] = ((drawX < TileLayer.bounds[0]) ? drawX : TileLayer.bounds[0]);
                            TileLayer.bounds[2] = ((drawX + drawWidth < TileLayer.bounds[2]) ? TileLayer.bounds[2] : (drawX + drawWidth));
                            TileLayer.bounds[1] = ((drawY < TileLayer.bounds[1]) ? drawY : TileLayer.bounds[1]);
                            TileLayer.bounds[3] = ((drawY + drawHeight < TileLayer.bounds[3]) ? TileLayer.bounds[3] : (drawY + drawHeight));
                        }
                    }
                    --cellIndex;
                }
            }
        }
    }

    /**
     * Resets the offsets because the single scratch entry is reused for every cell.
     */
    private static void setCell(final short[] cell, final short id) {
        cell[0] = id;
        cell[1] = 0;
        cell[2] = 0;
    }
}
