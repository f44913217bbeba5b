/*
 * Grid of stacked blocks that fall, collapse and collide with other bodies. Each int cell holds
 * either a block head, or a continuation cell marked by a low nibble of 15. A head's low four bits
 * are its run length and bits 4 to 6 its colour index; bits 8 to 15 hold a fall offset used to
 * slide blocks down smoothly. Placement calls findGround, which sets column and row, then
 * canPlace, which sets the anchor, then drawPlacementOutline or spawnPieces, all reading
 * Atlas.pieceShapes at Atlas.pieceIndex. update moves unsupported blocks down and clears one row
 * once the stack is unstable; the body helpers map positions to cells that each span 64 units.
 */
import javax.microedition.lcdui.Graphics;

public final class TerrainMap extends Body {

    /**
     * Row-major array of width * height cells; the index is col + row * width and 0 means empty.
     */
    public int[] cells;

    public int width;

    public int height;

    /**
     * Limit on the stack height, counted as height - highestRow; above it update clears a row at
     * once. resize sets it to h - 10.
     */
    public int collapseThreshold = 5;

    private SpriteSheet tileSprites;

    /**
     * column and row are the landing cell found by findGround and read by canPlace.
     */
    public int column;

    public int row;

    /**
     * Top-left cell of the current piece, set by canPlace and used by drawPlacementOutline and
     * spawnPieces.
     */
    public int anchorColumn;

    public int anchorRow;

    public boolean foundSurface;

    /**
     * Instability score rebuilt on each update; a value above 6 starts the collapse countdown.
     */
    public int spreadLevel;

    /**
     * Row to clear on collapse, or -1 when no gapped row was found in this update.
     */
    public int fallRow;

    /**
     * Counts updates from 0 up to 15 while the stack is unstable; at 15 the fallRow is cleared.
     */
    public int frame;

    public boolean animating;

    /**
     * Random bits redrawn while animating; drawTiles takes one bit per cell to shift it sideways
     * by one pixel.
     */
    public int randomBits;

    /**
     * Topmost scanned row with content; the bottom row always counts, even when empty.
     */
    public int highestRow;

    public TerrainMap() {
        kind = 4;
    }

    /**
     * Drops the references to the grid and the sprite sheet.
     */
    public final void dispose() {
        cells = null;
        tileSprites = null;
    }

    public final void update() {
        if (!active) {
            return;
        }
        spreadLevel = 0;
        fallRow = -1;
        int bridgeSpan = 0;
        highestRow = 0;
        // Rows are scanned bottom-up, so a block moved down lands in a row already processed and
        // cannot fall twice in one update. Row 0 is never scanned.
        for (int y = height - 1; y > 0; y--) {
            int rowFilled = 0;
            int index = width * y;
            boolean rowActive = false;
            // col jumps by each head's run, so the continuation cells of a scanned block are
            // skipped.
            for (int col = 0; col < width; ) {
                int run = cells[index] & 0xf;
                if (y == height - 1) {
                    // The bottom row only counts its filled cells; nothing in it falls.
                    rowFilled += run;
                    rowActive = true;
                } else if (run != 0) {
                    // A 15 reached directly is a continuation cell whose head was not seen in this
                    // scan, and it is cleared.
                    if (run != 15) {
                        boolean blocked = false;
                        // A block can fall only if every cell under its whole run is empty.
                        for (int k = 0; k < run; k++) {
                            if (cells[index + width + k] != 0) {
                                blocked = true;
                                break;
                            }
                        }
                        int fallOffset = (cells[index] >> 8) & 0xff;
                        if (!blocked) {
                            // Each update lowers the offset by 64, so a block takes four updates
                            // per row. When the offset goes below 0 the block moves down one row
                            // with offset 0 - 64 + 256 = 192, is drawn 6 pixels above that row,
                            // and eases down to 0.
                            fallOffset -= 64;
                            if (fallOffset < 0) {
                                fallOffset += 256;
                                if (y < height - 2) {
                                    // 0x800ff keeps bit 19 plus the run and colour bits, and the
                                    // new offset replaces the old one.
                                    cells[index + width] = (cells[index] & 0x800ff) | ((fallOffset & 0xff) << 8);
                                    cells[index] = 0;
                                    for (int k = 1; k < run; k++) {
                                        cells[index + width + k] = 0x800ff;
                                        cells[index + k] = 0;
                                    }
                                } else {
                                    // Landing in the bottom row drops the offset so the block sits
                                    // flush, and its continuation cells are written as 0xff.
                                    cells[index + width] = cells[index] & 0x800ff;
                                    cells[index] = 0;
                                    for (int k = 1; k < run; k++) {
                                        cells[index + width + k] = 0xff;
                                        cells[index + k] = 0;
                                    }
                                }
                            } else cells[index] = (cells[index] & 0x800ff) | ((fallOffset & 0xff) << 8);
                        } else if (fallOffset != 0) {
                            // A block that is now supported keeps sinking the rest of the way in
                            // steps of 64, clamped at 0.
                            fallOffset -= 64;
                            if (fallOffset < 0) fallOffset = 0;
                            cells[index] = (cells[index] & 0x800ff) | ((fallOffset & 0xff) << 8);
                        }
                    } else cells[index] = 0;
                    rowActive = true;
                    rowFilled += run;
                }
                col += run != 0 ? run : 1;
                index += run != 0 ? run : 1;
            }
            if (rowActive) {
                highestRow = y;
                // bridgeSpan is the number of empty cells in the row just below. A lower row with
                // 4 gaps under a filled row adds 1 + 4/4 = 2. The first such lower row found,
                // which is the lowest one, becomes fallRow.
                if (bridgeSpan > 0) spreadLevel += (1 + (bridgeSpan >> 2));
                if (bridgeSpan != 0 && fallRow == -1) fallRow = y + 1;
            }
            // Only partly filled rows count as gaps; an empty or a full row resets the span to 0.
            bridgeSpan = (rowFilled != 0 && rowFilled < width) ? (width - rowFilled) : 0;
        }
        // A pile whose height (height - highestRow) passes the threshold collapses at once.
        if (height - highestRow > collapseThreshold) {
            // With resize's threshold this fires once content reaches a row index under 10.
            // Setting frame to 15 makes the clear happen in this same update.
            spreadLevel = 7;
            fallRow = height - 1;
            frame = 15;
        }
        if (spreadLevel > 6) {
            // While the stack is unstable, 15 updates of shaking pass before the row is cleared.
            // If the score drops back to 6 or less, the countdown resets to 0.
            if (frame < 15) {
                animating = true;
                randomBits = random.nextInt();
                frame++;
            } else {
                animating = false;
                frame = 0;
                int rowStart = width * fallRow;
                Atlas.effectCount++;
                // Starting at -3 lets column 0 spawn a shard; after that, shards are at least
                // three columns apart.
                int lastShard = -3;
                // Cell centres in world units: 64 units per cell plus 32 for half a cell.
                int spawnY = y - drawOffset[3] + 32 + fallRow * 64;
                int spawnX = x - drawOffset[4] + 32;
                for (int col = 0; col < width; col++) {
                    if (cells[rowStart + col] != 0) {
                        // Each velocity part comes from 9 random bits, shifted to -256..255 and
                        // scaled by 48/256 to -48..47.
                        int bits = random.nextInt();
                        if (col - lastShard > 2) {
                            lastShard = col;
                            ((Particle) Atlas.particles[Atlas.shardSlot]).spawn(spawnX, spawnY, 0, 0, 1, bits & 3);
                        }
                        ((Particle) Atlas.particles[Atlas.chunkSlot]).spawn(spawnX, spawnY, ((((bits >> 4) & 0x1ff) - 256) * 48) >> 8, ((((bits >> 13) & 0x1ff) - 256) * 48) >> 8, 1, (bits >> 2) & 3);
                        bits = random.nextInt();
                        ((Particle) Atlas.particles[Atlas.chunkSlot]).spawn(spawnX, spawnY, ((((bits >> 4) & 0x1ff) - 256) * 48) >> 8, ((((bits >> 13) & 0x1ff) - 256) * 48) >> 8, 1, (bits >> 2) & 3);
                    }
                    cells[rowStart + col] = 0;
                    spawnX += 64;
                }
            }
        } else {
            animating = false;
            frame = 0;
        }
        super.update();
    }

    public final void drawTiles(Graphics g, boolean background) {
        // Skips the background pass when backSurface is set.
        if (background && backSurface != null) return;
        if (tileSprites == null || !active || !visible) return;
        // Screen y starts at the bottom row and moves up 8 pixels per row until it reaches
        // highestRow.
        int tileY = originY + 8 * height - 11;
        for (int rowStart = width * (height - 1), line = height - 1; line >= highestRow; line--) {
            if (tileY < GameScreen.clipBottom) {
                for (int index = rowStart, tileX = originX, col = 0; col < width; col++) {
                    int tileRun = cells[index] & 0xf;
                    // Only heads with runs of 1 to 3 are drawn, each as one sprite covering its
                    // run. Continuation cells (15) are skipped, and runs that end left of clipX
                    // are culled.
                    if (tileRun != 0 && tileRun < 4 && (tileX + tileRun * 8) > GameScreen.clipX) {
                        int tileFrame = (cells[index] >> 4) & 7;
                        // An offset of 0..255 becomes 0..7 pixels; 192 gives 6.
                        int fallOffset = ((cells[index] >> 8) & 0xff) * 8 >> 8;
                        // The sprite frame is run + colour * 3. While animating, rows at or above
                        // fallRow shift by one random pixel.
                        if (!animating || line > fallRow) tileSprites.draw(g, tileX, tileY - fallOffset, tileRun + tileFrame * 3, 0);
                        else tileSprites.draw(g, tileX + ((randomBits >> (index & 0x1f)) & 1), tileY - fallOffset, tileRun + tileFrame * 3, 0);
                    }
                    tileX += 8;
                    // Stops the row once the right clip edge is passed.
                    if (tileX >= GameScreen.clipRight) break;
                    index++;
                }
            }
            rowStart -= width;
            tileY -= 8;
        }
    }

    public final void drawPlacementOutline(Graphics g) {
        if (!Atlas.showOutline) return;
        int shapeIndex = 4;
        int left = originX + anchorColumn * 8;
        int top = originY + anchorRow * 8;
        g.setColor(0xffffff);
        // Each shape line is a pair starting at index 4: its length in cells and its column
        // offset. Each is drawn as one rectangle 8 pixels tall.
        for (int line = 0; line < Atlas.pieceShapes[Atlas.pieceIndex][2]; line++) {
            g.drawRect(left + Atlas.pieceShapes[Atlas.pieceIndex][shapeIndex + 1] * 8, top, Atlas.pieceShapes[Atlas.pieceIndex][shapeIndex] * 8, 8);
            top += 8;
            shapeIndex += 2;
        }
    }

    public final void setSprites(SpriteSheet spriteSheet, int w, boolean breakable) {
        tileSprites = spriteSheet;
    }

    public final void resize(int w, int h) {
        width = w;
        height = h;
        collapseThreshold = h - 10;
        // Allocating a new array leaves the whole grid empty.
        cells = new int[width * height];
        // Each cell is 8 pixels, or 64 units: (w * 8 << 8) / 32 equals w * 64.
        int boxWidth = (w * 8 << 8) / 32;
        int boxHeight = (h * 8 << 8) / 32;
        hitHalfWidth = boxWidth >> 1;
        hitHeight = boxHeight;
        setBounds(0, 0, boxWidth, boxHeight, true);
        friction = 128;
    }

    public final boolean collideWith(Body body) {
        if (!touches(body)) return false;
        // Positions relative to the map's hit box corner, for both the current and the previous
        // frame.
        int lx = body.x - (x - hitOffset[2]);
        int ly = body.y - (y - hitOffset[3]);
        int px = body.prevX - (x - hitOffset[2]);
        int py = body.prevY - (y - hitOffset[3]);
        int dx = body.x - body.prevX;
        int dy = body.y - body.prevY;
        int left = x - hitOffset[2];
        int top = y - hitOffset[3];
        // (v * 32 >> 8) / 8 turns units into a cell index because a cell spans 64 units; 200 gives
        // 25 / 8 = 3.
        int cx = (((lx * 32) >> 8) / 8);
        int cy = (((ly * 32) >> 8) / 8);
        int pcx = (((px * 32) >> 8) / 8);
        int pcy = (((py * 32) >> 8) / 8);
        // Clamping the row lets a body below the grid be tested against the bottom row.
        if (cy >= height) cy = height - 1;
        if (pcy >= height) pcy = height - 1;
        // If the body stayed in one cell, it collides only when that cell is filled. A kind 1 body
        // that is not moving up is cast to Debris and scattered.
        if (cx == pcx && cy == pcy) {
            if (cells[cx + cy * width] == 0) return false;
            if (body.kind == 1 && body.velY >= 0) ((Debris) body).scatter(256);
            return true;
        }
        // Diagonal move: the sign of the cross product between the motion and the vector to the
        // previous cell's corner decides which edge was crossed first. That axis is tried first,
        // then the other.
        if (cx != pcx && cy != pcy) {
            int edgeX;
            if (cx < pcx) edgeX = (((pcx * 8) << 8) / 32);
            else edgeX = (((pcx + 1) * 8) << 8) / 32;
            int edgeY;
            if (cy < pcy) edgeY = (((pcy * 8) << 8) / 32);
            else edgeY = (((pcy + 1) * 8) << 8) / 32;
            int cross = (edgeX - px) * dy - (edgeY - py) * dx;
            if ((cy > pcy) == (cx > pcx)) cross = -cross;
            if (cross > 0) {
                if (bounceHorizontal(body, cx, pcx, pcy, left)) {
                    bounceVertical(body, pcx, cy, pcy, top);
                    return true;
                }
                return bounceVertical(body, cx, cy, pcy, top);
            }
            if (bounceVertical(body, pcx, cy, pcy, top)) {
                bounceHorizontal(body, cx, pcx, pcy, left);
                return true;
            }
            return bounceHorizontal(body, cx, pcx, cy, left);
        }
        if (cx != pcx) return bounceHorizontal(body, cx, pcx, cy, left);
        return bounceVertical(body, cx, cy, pcy, top);
    }

    private boolean bounceHorizontal(Body body, int cellX, int prevCellX, int cellY, int left) {
        if (cellX >= width || cellY > height || cellY < 0) return false;
        if (cells[cellX + cellY * width] == 0) return false;
        else {
            // Puts the body one unit inside the previous cell's edge and reflects velX scaled by
            // bounce out of 256; velX 100 with bounce 128 becomes -50.
            if (prevCellX < cellX) body.x = left + ((prevCellX + 1) * 8 << 8) / 32 - 1;
            else body.x = left + (prevCellX * 8 << 8) / 32 + 1;
            body.velX = -(body.velX * body.bounce >> 8);
            return true;
        }
    }

    private boolean bounceVertical(Body body, int cellX, int cellY, int prevCellY, int top) {
        if (cellX < 0 || cells[cellX + cellY * width] == 0) return false;
        else {
            // velY is reflected before the direction check, so it is reflected even when a kind 1
            // body moving up returns false and passes through.
            body.velY = -(body.velY * body.bounce >> 8);
            if (prevCellY < cellY) {
                body.y = top + ((prevCellY + 1) * 8 << 8) / 32 - 1;
                // A body that lands with no rebound left is marked grounded.
                if (body.velY == 0) body.grounded = true;
            } else {
                if (body.kind == 1) return false;
                body.y = top + (prevCellY * 8 << 8) / 32 + 1;
            }
            return true;
        }
    }

    public final boolean findGround(Body body, int depth) {
        foundSurface = false;
        if (!touches(body) || !Atlas.landingEnabled) return foundSurface;
        int lx = body.x - (x - hitOffset[2]);
        int ly = body.y - (y - hitOffset[3]);
        // For pieces of even width, the column is taken half a cell (32 units) further left.
        if ((Atlas.pieceShapes[Atlas.pieceIndex][1] & 1) == 0) {
            lx -= 32;
        }
        column = (((lx * 32) >> 8) / 8);
        row = (((ly * 32) >> 8) / 8);
        // Scans at most depth rows down from the body's row for the first filled cell. Reaching
        // the bottom row without finding one treats the floor below it as the surface.
        int endRow = row + depth < height ? row + depth : height;
        for (int r = row; r < endRow; r++) {
            if (cells[column + width * r] != 0) {
                row = r;
                foundSurface = true;
                break;
            }
            if (r == height - 1) {
                row = r + 1;
                foundSurface = true;
            }
        }
        if (foundSurface) {
            // Raises row by the piece height so the piece rests on the surface, clamped to fit the
            // grid; a piece 2 tall above filled row 12 gives row 10.
            row -= Atlas.pieceShapes[Atlas.pieceIndex][2];
            row = row > height - Atlas.pieceShapes[Atlas.pieceIndex][2] ? height - Atlas.pieceShapes[Atlas.pieceIndex][2] : row;
        }
        return foundSurface;
    }

    public final boolean canPlace(int piece, int col, int line) {
        boolean canPlace = true;
        int pieceWidth = Atlas.pieceShapes[piece][1];
        int pieceHeight = Atlas.pieceShapes[piece][2];
        // Centres the piece on col and clamps it inside the grid; a piece 3 wide at col 5 starts
        // at column 4.
        if ((col -= (pieceWidth - 1) >> 1) < 0) col = 0;
        if (col + pieceWidth > width) col = width - pieceWidth;
        if (col + pieceWidth > width || line + pieceHeight > height) return false;
        int rowStart = width * line;
        int shapeIndex = 4;
        // The anchor is set from findGround's column and row and from Atlas.pieceIndex, not from
        // the arguments.
        anchorColumn = column - ((Atlas.pieceShapes[Atlas.pieceIndex][1] - 1) >> 1);
        anchorRow = row;
        if (anchorColumn < 0) anchorColumn = 0;
        if (anchorColumn > width - Atlas.pieceShapes[Atlas.pieceIndex][1]) anchorColumn = width - Atlas.pieceShapes[Atlas.pieceIndex][1];
        // Fails at the first shape cell that overlaps a filled cell.
        for (int shapeLine = 0; shapeLine < Atlas.pieceShapes[piece][0]; shapeLine++) {
            for (int cell = 0; cell < Atlas.pieceShapes[piece][shapeIndex]; cell++) {
                if (cells[col + rowStart + cell + Atlas.pieceShapes[piece][shapeIndex + 1]] != 0) {
                    canPlace = false;
                    break;
                }
            }
            shapeIndex += 2;
            rowStart += width;
            if (!canPlace) break;
        }
        return canPlace;
    }

    public final int spawnPieces() {
        int rowStart = anchorRow * width;
        int color = Atlas.pieceShapes[Atlas.pieceIndex][3];
        for (int line = 0; line < Atlas.pieceShapes[Atlas.pieceIndex][0]; line++) {
            // Writes each shape line as one head cell holding colour and run, followed by
            // continuation cells 0x8000f.
            int start = anchorColumn + rowStart + Atlas.pieceShapes[Atlas.pieceIndex][5 + (line << 1)];
            int run = Atlas.pieceShapes[Atlas.pieceIndex][4 + (line << 1)];
            cells[start] = 0x80000 | (color << 4) | run;
            for (int k = 1; k < run; k++) cells[start + k] = 0x8000f;
            rowStart += width;
        }
        Atlas.setCount(1, Atlas.pieceCounts[1] + Atlas.pieceShapes[Atlas.pieceIndex][0], true);
        int checkStart = anchorRow * width;
        int cleared = 0;
        // Checks each row the piece covers. Every full row emits one particle per column and adds
        // one to the returned count.
        for (int line = 0; line < Atlas.pieceShapes[Atlas.pieceIndex][2]; line++) {
            boolean full = true;
            for (int col = 0; col < width; col++) {
                if (cells[checkStart + col] == 0) {
                    full = false;
                    break;
                }
            }
            if (full) {
                for (int col = 0; col < width; col++) {
                    int spawnY = y - drawOffset[3] + 128 + (anchorRow + line) * 64;
                    // Horizontal speed is -32..31 from 9 random bits; vertical speed is fixed at
                    // -112.
                    int bits = random.nextInt();
                    int spawnX = x - drawOffset[4] + 32 + col * 64;
                    ((Particle) Atlas.particles[Atlas.pieceSlot]).spawn(spawnX, spawnY, (((bits & 0x1ff) - 256) * 32) >> 8, -112, 20, (bits >> 9) & 3);
                }
                cleared++;
            }
            checkStart += width;
        }
        return cleared;
    }

    public final boolean placeBlock(int col, int line, int length, int color) {
        // Accepts runs of at most 3, the range drawTiles draws, and only inside the grid on empty
        // cells.
        if (length > 3 || line < 0 || line >= height || col < 0 || col + length > width) return false;
        int start = line * width + col;
        for (int k = 0; k < length; k++) if (cells[start + k] != 0) return false;
        cells[start] = 0x80000 | (color << 4) | length;
        for (int k = 1; k < length; k++) cells[start + k] = 0x8000f;
        return true;
    }

    public final boolean spawnDebris(Body body) {
        if (!touches(body)) return false;
        int lx = body.x - (x - hitOffset[2]);
        int ly = body.y - (y - hitOffset[3]);
        int cellX = (((lx * 32) >> 8) / 8);
        int cellY = (((ly * 32) >> 8) / 8);
        // The region spans columns cellX-3 to cellX+2 and rows from up to five below the body up
        // to its own row.
        int bottom = cellY + 5 < height ? cellY + 5 : height - 1;
        int left = cellX - 3;
        int right = cellX + 3;
        if (left < 0) left = 0;
        int clampedRight = right;
        if (clampedRight > width) clampedRight = width;
        int filled = 0;
        int rowStart = bottom * width;
        // Debris cells are single-cell heads with colour index Atlas.pieceTypes.length.
        int debrisCell = 0x80000 | (Atlas.pieceTypes.length << 4) | 1;
        // Fills empty cells bottom-up and left to right, stopping after 6. Each filled cell emits
        // two puffs with speeds of -96..95.
        for (int line = bottom; line >= cellY; line--) {
            int col = left;
            while (col < clampedRight) {
                if (cells[rowStart + col] == 0) {
                    cells[rowStart + col] = debrisCell;
                    filled++;
                    int px = x - drawOffset[4] + 32 + col * 64;
                    int py = y - drawOffset[3] + 32 + line * 64;
                    int bits = random.nextInt();
                    ((Particle) Atlas.particles[Atlas.puffSlot]).spawn(px, py, (((bits & 0x1ff) - 256) * 96) >> 8, (((((bits & 0x1ff000) >> 12)) - 256) * 96) >> 8, 20, bits & 0xf);
                    bits = random.nextInt();
                    ((Particle) Atlas.particles[Atlas.puffSlot]).spawn(px, py, (((bits & 0x1ff) - 256) * 96) >> 8, (((((bits & 0x1ff000) >> 12)) - 256) * 96) >> 8, 20, bits & 0xf);
                }
                if (filled >= 6) break;
                col++;
            }
            rowStart -= width;
            if (filled >= 6) break;
        }
        // Returns true whenever the body touches the map, even if no cell was filled.
        return true;
    }

    public final void removeBlock(int col, int line) {
        int index = line * width + col;
        if (cells[index] == 0) return;
        // Walks left over continuation cells to the block's head, then clears the whole run; a hit
        // on column 6 clears a run of 2 headed at column 5.
        for (; (cells[index] & 0xf) == 15; index--);
        int run = cells[index] & 0xf;
        for (int n = 0; n < run; n++) {
            cells[index + n] = 0;
        }
    }

    public final void carveCrater(Body body, int radius) {
        if (!hits(body)) return;
        int lx = body.x - (x - hitOffset[2]);
        int ly = body.y - (y - hitOffset[3]);
        // A square of radius cells centred on the body, clipped to the grid. Radius 4 at cell
        // column 1 gives tx = -1, so w becomes 3 and tx becomes 0.
        int tx = (((lx * 32) >> 8) / 8) - (radius >> 1);
        int ty = (((ly * 32) >> 8) / 8) - (radius >> 1);
        int h = radius;
        int w = radius;
        if (tx < 0) {
            w += tx;
            tx = 0;
        } else if (tx + w > width) w = width - tx;
        if (ty < 0) {
            h += ty;
            ty = 0;
        } else if (ty + h > height) h = height - ty;
        for (int r = 0; r < h; r++) {
            int rowStart = (r + ty) * width;
            for (int c = 0; c < w; c++) {
                int index = c + tx + rowStart;
                // Any block touched is removed whole, using the same walk to the head as
                // removeBlock.
                if (cells[index] == 0) continue;
                for (; (cells[index] & 0xf) == 15; index--);
                int run = cells[index] & 0xf;
                for (int n = 0; n < run; n++) {
                    cells[index + n] = 0;
                }
            }
        }
    }

}
