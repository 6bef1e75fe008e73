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
     * The scratch arrays are static, so creating any TileLayer replaces those of all others, and
     * paint, hit tests and bounds must not overlap between instances.
     */
    public TileLayer() {
        TileLayer.tempCells = new short[1][3];
        TileLayer.hitData = new int[4];
        TileLayer.bounds = new int[4];
        this.index = -1;
        this.data = GameUtil.newTileData();
    }

    /**
     * An index of -1 means nothing is drawn and no frame data is selected.
     */
    public final TileLayer setIndex(final int index, final int n, final boolean b) {
        this.index = index;
        this.flags = n;
        if (this.index != -1) {
            GameUtil.selectFrame(this.data, GameUtil.layerTable[this.layer][this.index], 1, 1, b);
        }
        return this;
    }

    public final void paint(final Graphics currentGraphics) {
        TileLayer.currentGraphics = currentGraphics;
        currentGraphics.translate(this.translateX, this.translateY);
        this.paintCells(0);
        currentGraphics.translate(-this.translateX, -this.translateY);
        TileLayer.currentGraphics = null;
    }

    /**
     * Bounds start inverted so the first cell visited sets them; with no index, they stay MAX and
     * MIN.
     */
    public final void resetBounds() {
        TileLayer.bounds[0] = Integer.MAX_VALUE;
        TileLayer.bounds[1] = Integer.MAX_VALUE;
        TileLayer.bounds[2] = Integer.MIN_VALUE;
        TileLayer.bounds[3] = Integer.MIN_VALUE;
        this.paintCells(2);
    }

    public final void update(final int n) {
        if (this.index != -1) {
            GameUtil.advanceFrames(this.data, n);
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
     * Done means stopped, on the last frame and with the frame timer at its limit.
     */
    public final boolean isAnimationDone() {
        return this.data[0][1] == 0 && this.data[0][8] == this.data[0][7] - 1 && this.data[0][10] == this.data[0][9];
    }

    // n: 0 draws the cells, 1 tests them against hitData, otherwise accumulates bounds
    private void paintCells(final int n) {
        if (this.index != -1) {
            // data[0][8] is the current frame position used to pick the frame.
            final short n3 = GameUtil.frameTable[this.layer][this.index][this.data[0][8]];
            for (int i = GameUtil.framePartCounts[this.layer][n3] - 1; i >= 0; --i) {
                final short n4 = GameUtil.framePartModules[this.layer][n3][i];
                // Offsets pack x in the high 16 bits and y in the low 16 bits as a signed short;
                // 0x0003FFFE gives x 3 and y -2.
                final int n5 = GameUtil.framePartOffsets[this.layer][n3][i] >> 16;
                final int n6 = (short)GameUtil.framePartOffsets[this.layer][n3][i];
                int n7 = GameUtil.moduleCellCounts[this.layer][n4] - 1;
                while (n7 >= 0) {
                    final short n8 = GameUtil.moduleCells[this.layer][n4][n7];
                    short[][] array = null;
                    final byte remap;
                    if ((remap = GameUtil.variantRemaps[this.layer][this.variant]) != -1) {
                        final short[] keys = GameUtil.remapKeys[remap];
                        // binary search for the cell in the sorted remap keys
                        int low = 0;
                        int high = keys.length - 1;
                        int found = -1;
                        while (low <= high) {
                            final int mid = low + high >> 1;
                            if (keys[mid] == n8) {
                                found = mid;
                                break;
                            }
                            if (n8 < keys[mid]) {
                                high = mid - 1;
                            }
                            else if (n8 > keys[mid]) {
                                low = mid + 1;
                            }
                        }
                        if (found == -1) {
                            setCell(TileLayer.tempCells[0], n8);
                            array = TileLayer.tempCells;
                        }
                        else {
                            final short n17 = GameUtil.remapValues[remap][found];
                            setCell(TileLayer.tempCells[0], n17);
                            array = TileLayer.tempCells;
                        }
                    }
                    else {
                        setCell(TileLayer.tempCells[0], n8);
                        array = TileLayer.tempCells;
                    }
                    for (int j = 0; j < array.length; ++j) {
                        short n19 = array[j][0];
                        final int n20 = GameUtil.moduleCellOffsets[this.layer][n4][n7];
                        final int n21 = n5 + (n20 >> 16) + array[j][1];
                        final int n22 = n6 + (short)n20 + array[j][2];
                        final int k = GameUtil.cellSize(n19);
                        final int n23 = k >>> 16;
                        final int n24 = k & 0xFFFF;
                        // Flag 2 mirrors horizontally and flag 1 vertically, by negating the far
                        // edge; x 4, width 10 becomes -14.
                        final int n27 = (this.flags & 0x2) != 0x0 ? (-(n21 + n23)) : n21;
                        final int n28 = (this.flags & 0x1) != 0x0 ? (-(n22 + n24)) : n22;
                        int n29;
                        int n30;
                        int n31;
                        int n32;
                        // Flag 4 swaps axes and the width and height that go with them.
                        if ((this.flags & 0x4) != 0x0) {
                            n29 = n23;
                            n30 = n24;
                            n31 = n28;
                            n32 = n27;
                        }
                        else {
                            n29 = n24;
                            n30 = n23;
                            n31 = n27;
                            n32 = n28;
                        }
                        if (n == 0) {
                            // Cells below 857 are images; higher ones index a colour table, and
                            // colour -1 draws nothing.
                            if (n19 < 857) {
                                final byte cellTransform = GameUtil.cellTransforms[n19];
                                final int transform = GameUtil.combineTransform(this.flags, cellTransform);
                                final GameUtil image = GameUtil.cellImages[GameUtil.cellImageSets[n19]][GameUtil.cellImageIndices[n19]];
                                image.draw(TileLayer.currentGraphics, n31, n32, transform);
                            }
                            else {
                                final int n33;
                                if ((n33 = GameUtil.cellColors[n19 - 857]) != -1) {
                                    TileLayer.currentGraphics.setColor(n33);
                                    TileLayer.currentGraphics.fillRect(n31, n32, n30, n29);
                                }
                            }
                        }
                        else if (n == 1) {
                            final int n33 = TileLayer.hitData[2];
                            final int n34 = TileLayer.hitData[0];
                            final int n35 = TileLayer.hitData[1];
                            // The hit test grows the cell by the radius in hitData[2] around point
                            // hitData[0], hitData[1]; a match stores the cell in hitData[3], so
                            // the last one visited wins.
                            if (n34 + n33 >= n31 && n34 - n33 < n31 + n30 && n35 + n33 >= n32 && n35 - n33 < n32 + n29) {
                                TileLayer.hitData[3] = n19;
                            }
                        }
                        else {
                            TileLayer.bounds[0] = ((n31 < TileLayer.bounds[0]) ? n31 : TileLayer.bounds[0]);
                            TileLayer.bounds[2] = ((n31 + n30 < TileLayer.bounds[2]) ? TileLayer.bounds[2] : (n31 + n30));
                            TileLayer.bounds[1] = ((n32 < TileLayer.bounds[1]) ? n32 : TileLayer.bounds[1]);
                            TileLayer.bounds[3] = ((n32 + n29 < TileLayer.bounds[3]) ? TileLayer.bounds[3] : (n32 + n29));
                        }
                    }
                    --n7;
                }
            }
        }
    }

    /**
     * Offsets are cleared, so a remapped cell keeps the position of the cell it replaces.
     */
    private static void setCell(final short[] array, final short n) {
        array[0] = n;
        array[1] = 0;
        array[2] = 0;
    }
}
