/*
 * Builds and runs one puzzle level on a cell grid held in 16x16 arrays. loadLevel() reads a byte
 * map into tiles, can mirror or transpose it, places units and objects, and derives corner wall
 * flags and door barriers. It then pre-renders the static board into snapshot. During play, move()
 * triggers each unit and object in sweep order, and gameLogic() polls them every frame until all
 * settle, then clears per-move state; canMove() and tileAt() answer movement queries from the edge
 * values (0 open, 1 wall, above 1 a door opened by a key via setKeyUnlocked()). The class shares
 * actor lists, the image cache and text panels through GameLogic statics, so loadLevel() must run
 * before the query and paint methods.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMap
{
    /**
     * Starts with 19-pixel tiles and imageState -1, so the first loadImages() call cuts the floor
     * and wall sheets. loadLevel() sets the size to 9 before that call, so the 19 is only seen
     * before a level has loaded.
     */
    public LevelMap()
    {
        monsters = new Vector();
        objects = new Vector();
        barriers = new Vector();

        tileWidth = 19;
        tileHeight = 19;
        originX = 0;
        originY = 0;
        offsetX = 0;
        offsetY = 0;
        imageState = -1;
        snapshot = null;
        rotation = 0;
        floorTiles = new Sprite();
        wallTiles = new Sprite();
    }

    // ============= Method Definitions =============

    public final void setSheepVisible(boolean active)
    {
        // Only units of type 1 change visibility. These are the units placeTile() counts in
        // sheepCount. Null entries are skipped, and other unit types keep their current
        // visibility.
        for (int i=0; i < monsters.size(); i++)
        {
            Unit unit;
            if ((unit = (Unit)monsters.elementAt(i)) == null) continue;
            if (unit.type == 1) {
                unit.mainSprite.visible = active;
            }
        }
    }

    /**
     * Clears the per-level counts and every list, including the five shared actor lists owned by
     * the GameLogic. Tile size becomes 0 until loadLevel() sets it again.
     */
    public final void reset() {
        // Tiles, keysUnlocked and sheepLeft are left alone here. loadLevel() clears tiles and keys
        // itself right after calling this, and it sets sheepLeft only once a map has been read.
        tileWidth = 0;
        tileHeight = 0;
        originX = 0;
        originY = 0;
        itemCount = 0;
        sheepCount = 0;
        objects.removeAllElements();
        monsters.removeAllElements();
        barriers.removeAllElements();
        GameLogic.actorsFirst.removeAllElements();
        GameLogic.actorsSecond.removeAllElements();
        GameLogic.actorsThird.removeAllElements();
        GameLogic.actorsFourth.removeAllElements();
        GameLogic.actorsFifth.removeAllElements();
    }

    /**
     * Rebuilds the whole level from "/map<levelNum>.bin". The order is: clear state, parse the
     * header and grids, rotate, place ceilings and objects, build walls and doors, then render the
     * snapshot. When no map bytes are available, only the tutorial message is set up and state
     * becomes 1.
     */
    public final void loadLevel(int levelNum, boolean continueMode) {
        GameLogic.screenDirty = true;
        int currentTutorial = 0;
        this.reset();
        System.gc();
        this.messageShown = false;
        int tutorialIdx = GameLogic.indexOfTutorial(GameLogic.currentLevel);
        primarySprite = null;
        anim = null;
        hintIndex = 0;
        // currentTutorial counts the tutorialLevels entries at or below levelNum. For example,
        // with entries 2, 5 and 9 below levelNum 10 it becomes 3, so levelNumber becomes 7.
        for (int i = 0; i < 14; i++) {
            if (levelNum >= GameLogic.tutorialLevels[i]) {
                currentTutorial++;
            }
        }
        for (int i = 0; i < 5; i++) {
            keysUnlocked[i] = false;
        }
        // Every cell in the 15x15 area is reset to an open floor cell with no edges, ceiling, unit
        // or object. Map data then overwrites only the cells it covers.
        for (int y = 0; y < 15; y++) {
            for (int x = 0; x < 15; x++) {
                if (tiles[x][y] == null) {  tiles[x][y] = new FrameInfo();  }
                tiles[x][y].leftEdge = 0;
                tiles[x][y].rightEdge = 0;
                tiles[x][y].topEdge = 0;
                tiles[x][y].bottomEdge = 0;
                tiles[x][y].floor = 1;
                tiles[x][y].ceiling = 0;
                tiles[x][y].unit = null;
                tiles[x][y].object = null;
            }
        }
        // The map read sits between two setResourceName() calls, and the second call restores
        // "/dat.bin" before loadImages() and the ceiling image load run.
        GraphicsHelper.setResourceName("/maps.bin");
        byte[] mapData = null;
        // In continueMode no map is read, so mapData stays null and the tutorial-message branch
        // below runs.
        if (!continueMode) {
            GameLogic.levelNumber = levelNum - currentTutorial;
            mapData = GraphicsHelper.readResource("/map" + levelNum + ".bin");
        }
        GraphicsHelper.setResourceName("/dat.bin");
        int pos = 0;
        GameLogic.bucketLabelShown = false;
        if(mapData == null) {
            GameLogic.bucketPanel.reset();
            // The tutorial number shown is 1-based: indexOfTutorial() returning 0 displays 1.
            GameLogic.bucketPanel.addLine(String.valueOf(GameConfig.getText("tutorialopen")) + " " + (tutorialIdx + 1));
            this.messageShown = true;
            this.showHint();
            this.state = 1;
        } else {
            int i;
            // Header layout: byte 0 is the name length and the name bytes follow. For a
            // 5-character name, bytes 1 to 5 hold the name, byte 6 is mapHeight, byte 7 is skipped
            // and the eight size bytes start at 8.
            ++pos;
            int nameLength = mapData[0];

            for(i = 0; i < nameLength; ++i) {
                this.levelName[i] = (char)mapData[pos++];
            }

            // The terminator is written at levelName[nameLength], so a name longer than 49 bytes
            // would overrun the 50-char buffer.
            this.levelName[nameLength] = 0;
            GameLogic.bucketPanel.reset();
            GameLogic.bucketPanel.addLine(new String(this.levelName, 0, nameLength));
            this.mapHeight = mapData[pos++];
            ++pos;
            if(continueMode) {
                GameLogic.nextRandom();
            }

            // These eight bytes must be read in this exact order, because every later block's
            // length comes from them and pos only moves forward.
            byte floorRows = mapData[pos++];
            byte floorCols = mapData[pos++];
            byte ceilingRows = mapData[pos++];
            byte ceilingCols = mapData[pos++];
            byte gridWidth = mapData[pos++];
            byte vEdgeRows = mapData[pos++];
            byte gridHeight = mapData[pos++];
            byte hEdgeRows = mapData[pos++];
            // For example, gridWidth 6, vEdgeRows 7 and gridHeight 6 give mapWidth 6, mapDepth 7,
            // rowCount 7 and lastRow 5.
            this.mapWidth = gridWidth;
            this.mapDepth = vEdgeRows;
            this.rowCount = vEdgeRows;
            this.lastRow = gridHeight - 1;
            byte sizeClass = 0;
            // The size class depends on whether the screen is at most 128x128 and on the map size.
            // Both classes set the same 9-pixel tiles.
            if(GameLogic.screenWidth <= 128 && GameLogic.screenHeight <= 128) {
                if(this.mapWidth <= 7 && this.mapDepth <= 7) {
                    sizeClass = 0;
                } else {
                    sizeClass = 1;
                }
            } else if(this.mapWidth <= 8 && this.mapDepth <= 8) {
                sizeClass = 0;
            } else {
                sizeClass = 1;
            }

            if(sizeClass == 0) {
                this.tileWidth = 9;
                this.tileHeight = 9;
                this.cellSize = 9;
            } else if(sizeClass == 1) {
                this.tileWidth = 9;
                this.tileHeight = 9;
                this.cellSize = 9;
            }

            // These assignments decide the size. loadImages() cuts the floor and wall sheets into
            // frames of exactly this size, so they must be set before that call.
            this.tileWidth = 9;
            this.tileHeight = 9;
            this.cellSize = 9;
            this.loadImages();
            // A zero floorCols means "every cell has a floor". Otherwise the grid is read row by
            // row, and each byte becomes floor for tiles[col][row].
            if(floorCols == 0) {
                for(i = 0; i < 15; ++i) {
                    for(int y = 0; y < 15; ++y) {
                        this.tiles[y][i].floor = 1;
                    }
                }
            } else {
                // Cells outside the floorRows by floorCols block keep floor 1 from the reset loop
                // above, so they still count as floor for tileAt().
                for(i = 0; i < floorRows; ++i) {
                    for(int y = 0; y < floorCols; ++y) {
                        this.tiles[y][i].floor = mapData[pos++];
                    }
                }
            }

            // A zero ceilingCols means no ceilings. Otherwise one byte per cell becomes
            // ceiling, and any value above 0 later produces a ceiling sprite.
            if(ceilingCols == 0) {
                for(i = 0; i < 15; ++i) {
                    for(int y = 0; y < 15; ++y) {
                        this.tiles[y][i].ceiling = 0;
                    }
                }
            } else {
                for(i = 0; i < ceilingRows; ++i) {
                    for(int y = 0; y < ceilingCols; ++y) {
                        this.tiles[y][i].ceiling = mapData[pos++];
                    }
                }
            }

            // Each edge table takes rows times columns bytes. For example, 7 vertical-edge rows by
            // 6 columns use 42 bytes, and the horizontal table starts right after them.
            for(i = 0; i < vEdgeRows; ++i) {
                for(int x = 0; x < gridWidth; ++x) {
                    this.verticalEdges[i][x] = mapData[pos++];
                }
            }

            for(i = 0; i < hEdgeRows; ++i) {
                for(int x = 0; x < gridHeight; ++x) {
                    this.horizontalEdges[i][x] = mapData[pos++];
                }
            }

            // Each vertical-edge value is shared by two cells. It is the topEdge of cell
            // (x, i) and the bottomEdge of the cell above, (x, i-1).
            int x;
            for(i = 0; i < this.rowCount; ++i) {
                for(x = 0; x < this.mapWidth; ++x) {
                    if(i < this.mapDepth) {
                        this.tiles[x][i].topEdge = (byte)this.verticalEdges[i][x];
                    }

                    if(i > 0) {
                        this.tiles[x][i - 1].bottomEdge = (byte)this.verticalEdges[i][x];
                    }
                }
            }

            // Each horizontal-edge value is likewise shared. It is the leftEdge of cell (i,
            // x) and the rightEdge of the cell to its left, (i-1, x).
            for(i = 0; i < hEdgeRows; ++i) {
                for(x = 0; x < gridHeight; ++x) {
                    if(i < hEdgeRows) {
                        this.tiles[i][x].leftEdge = (byte)this.horizontalEdges[i][x];
                    }

                    if(i > 0) {
                        this.tiles[i - 1][x].rightEdge = (byte)this.horizontalEdges[i][x];
                    }
                }
            }

            // mirror or transpose the map according to the rotation mode
            if(this.rotation == 2) {
                this.mirrorColumns(this.mapWidth, gridHeight);
            } else if(this.rotation == 1) {
                this.mirrorRows(this.mapWidth, gridHeight);
            } else if(this.rotation == 3) {
                // After transposing, the dimensions swap. For example, mapWidth 6 and mapDepth 5
                // become mapWidth 4 and mapDepth 7, and gridWidth and gridHeight trade values
                // before lastRow is recomputed from the new gridHeight.
                this.transpose();
                byte swap = gridWidth;
                gridWidth = gridHeight;
                gridHeight = swap;
                this.lastRow = gridHeight - 1;
                int newDepth = this.mapWidth + 1;
                this.mapWidth = this.mapDepth - 1;
                this.mapDepth = newDepth;
                this.mirrorColumns(this.mapWidth, gridHeight);
            }

            // The board is centred horizontally. The product is taken before the shift, so with
            // halfWidth 88 and mapWidth 8 the result is 88 - (72 >> 1) = 52.
            this.originX = GameLogic.halfWidth - (this.tileWidth * this.mapWidth >> 1);
            this.originY = 15 + GameLogic.halfHeight - (this.tileHeight * this.mapDepth >> 1);
            // This keeps the top half-row below the bucket panel. For example, with originY 20,
            // offsetY 0 and bucketHeight 30, 20 + 4 < 30, so originY becomes 34.
            if(this.originY + this.offsetY + (this.tileHeight >> 1) < GameLogic.bucketHeight) {
                this.originY = GameLogic.bucketHeight + (this.tileHeight >> 1);
            }

            Sprite ceiling;
            // Ceilings use image cache slot 49, which matches ceilingInfo[0]. The frame is chosen
            // by whether the cell has a bottomEdge and a rightEdge; see pickFrame().
            if(ceilingCols != 0) {
                for(i = 0; i < ceilingRows; ++i) {
                    for(x = 0; x < ceilingCols; ++x) {
                        if(this.tiles[x][i].ceiling > 0) {
                            ceiling = new Sprite();
                            // Each ceiling sprite sits at the cell's column and half a tile below
                            // the row origin. For example, cell (2, 1) with origins 52 and 40 is
                            // placed at (70, 53).
                            int ceilingX = x * this.tileWidth + this.originX;
                            int ceilingY = i * this.tileHeight + this.originY + (this.tileHeight >> 1);
                            // loadImages() cleared slot 49, so the first ceiling cell reloads the
                            // sheet and later cells reuse it. If the load returns null, no ceiling
                            // sprites are created.
                            if(GameLogic.imageCache[49] == null) {
                                GameLogic.imageCache[49] = GraphicsHelper.loadImage("/ceilings_default_t.png");
                            }

                            if(GameLogic.imageCache[49] != null) {
                                // bottomEdge is passed as leftSplit and rightEdge as rightSplit. A
                                // cell with both edges set gets frame 3, and a cell with only a
                                // rightEdge gets frame 2.
                                ceiling.applyFrameData(ceilingInfo, false, pickFrame(this.tiles[x][i].bottomEdge > 0, this.tiles[x][i].rightEdge > 0));
                                ceiling.placeAnimation(ceilingX, ceilingY);
                                // Unary minus binds before the shift, so the offset is (-9) >> 1 =
                                // -5, not -4.
                                ceiling.setPosition(0, -this.tileHeight >> 1);
                                GameLogic.actorsFifth.addElement(ceiling);
                            }
                        }
                    }
                }
            }

            // Each object record is three bytes: type, column, row. The column and row are in file
            // orientation and are converted below to match the rotated tiles.
            byte objectCount = mapData[pos++];

            int objRow;
            for(int n = 0; n < objectCount; ++n) {
                int objType = mapData[pos++];
                x = mapData[pos++];
                objRow = mapData[pos++];
                // Rotation 2 mirrors the column (mapWidth 6, column 1 becomes 4). Rotation 1
                // mirrors the row (gridHeight 6, row 0 becomes 5). Rotation 3 swaps column and row
                // and then mirrors the column using the post-transpose mapWidth.
                if(this.rotation != 2) {
                    if(this.rotation == 1) {
                        objRow = gridHeight - 1 - objRow;
                    } else if(this.rotation == 3) {
                        int swapTemp = objRow;
                        objRow = x;
                        x = swapTemp;
                        // Types 6 and 7, and 11 and 12, differ only in the first flag placeTile()
                        // passes to configure(). Swapping them under transpose flips that flag
                        // along with the axes.
                        if(objType == 6) {
                            objType = 7;
                        } else if(objType == 11) {
                            objType = 12;
                        } else if(objType == 7) {
                            objType = 6;
                        } else if(objType == 12) {
                            objType = 11;
                        }

                        x = this.mapWidth - 1 - x;
                    }
                } else {
                    x = this.mapWidth - 1 - x;
                }

                this.placeTile(objType, x, objRow);
            }

            // The byte after the object records is a hint flag. It is read without advancing pos,
            // and it is the last byte used.
            if(mapData[pos] > 0) {
                this.messageShown = true;
                this.showHint();
            }

            // Walls and doors are derived only after rotation, so they see the final edge values
            // of each cell.
            this.buildCellWalls();
            this.buildBarriers();
            // The old snapshot is dropped and collected before the new image is allocated, so two
            // board images are not held at once.
            if(this.snapshot != null) {
                this.snapshot = null;
                System.gc();
            }

            // The snapshot adds one pixel to the grid size. For example, gridWidth 6 and
            // gridHeight 6 give a 55x55 image.
            this.snapshot = Image.createImage( gridWidth * this.tileWidth + 1, gridHeight * this.tileHeight + 1);
            this.snapshotGraphics = this.snapshot.getGraphics();
            // With left and top at -(9 >> 1) = -4, a floor cell centred at col*9 + 4 + left lands
            // at col*9. paint() then draws the snapshot 4 pixels up and left of the origin.
            this.paintBoard(this.snapshotGraphics, this.snapshot,  -(this.tileWidth >> 1),  -(this.tileHeight >> 1));
            // Every sheep placed (type 1) is left to bring home.
            this.sheepLeft = this.sheepCount;
            // State 1 is the idle state: move() may start a turn and gameLogic() does no clean-up.
            this.state = 1;
        }
    }

    /**
     * hintIndex is incremented first, so the first call after loadLevel() asks for hint 1. For
     * example, level 3 builds the key "pb3n1". The method returns false and leaves the panel
     * untouched when GameConfig returns "Text is missing!".
     */
    public final boolean showHint() {
        ++this.hintIndex;
        String key = "pb" + GameLogic.currentLevel;
        key = String.valueOf(key) + "n";
        key = String.valueOf(key) + this.hintIndex;
        int top;
        // The panel top is 15 below panelTop but not above bucketHeight + 16. For example,
        // panelTop 20 and bucketHeight 30 give 35, which is below 45, so top becomes 46.
        if((top = GameLogic.panelTop + 15) < GameLogic.bucketHeight + 15) {
            top = GameLogic.bucketHeight + 16;
        }

        int height = 90;
        // The height is 90 unless that would pass the screen bottom. For example, top 46 on a
        // 120-pixel screen gives height 74.
        if(top + 90 > GameLogic.screenHeight) {
            height = GameLogic.screenHeight - top;
        }

        String text;
        if((text = GameConfig.getText(key)).equals("Text is missing!")) {
            return false;
        } else {
            GameLogic.overlayPanel.reset();
            GameLogic.overlayPanel.addLine(text);
            // The text area runs from halfWidth - 44 to halfWidth + 40, inside the 96-wide box
            // that paint() draws from halfWidth - 48.
            GameLogic.overlayPanel.setBounds(GameLogic.halfWidth - 48 + 4, top, GameLogic.halfWidth - 48 + 96 - 8, top + height - 10, 0);
            return true;
        }
    }

    /**
     * Converts per-cell edges into per-corner flags. cellWalls[x][y] is the corner at the top-left
     * of cell (x, y). Slot 0 marks a wall going up from the corner, 1 down, 2 left and 3 right.
     */
    private void buildCellWalls() 
    {
        int i;
        int j;

        // The full 16x16 corner grid is cleared, so flags from a larger previous map do not stay
        // behind.
        for(i = 0; i < 16; ++i) {
            for(j = 0; j < 16; ++j) {
                this.cellWalls[j][i][0] = 0;
                this.cellWalls[j][i][1] = 0;
                this.cellWalls[j][i][2] = 0;
                this.cellWalls[j][i][3] = 0;
            }
        }

        // Writes reach index j+1 and i+1, so mapWidth must be at most 15 and lastRow at most 14 to
        // stay inside the array. Neighbouring cells write the same corner slots with equal values,
        // because loadLevel() copied each shared edge to both cells.
        for(i = 0; i < this.lastRow + 1; ++i) {
            for(j = 0; j < this.mapWidth; ++j) {
                FrameInfo tile;
                // A cell's top edge runs right from its top-left corner (slot 3) and left from its
                // top-right corner (slot 2). The left edge runs down from the top-left (slot 1)
                // and up from the bottom-left (slot 0).
                this.cellWalls[j][i][3] = (tile = this.tiles[j][i]).topEdge;
                this.cellWalls[j + 1][i][2] = tile.topEdge;
                this.cellWalls[j][i + 1][3] = tile.bottomEdge;
                this.cellWalls[j + 1][i + 1][2] = tile.bottomEdge;
                this.cellWalls[j][i][1] = tile.leftEdge;
                this.cellWalls[j][i + 1][0] = tile.leftEdge;
                this.cellWalls[j + 1][i][1] = tile.rightEdge;
                this.cellWalls[j + 1][i + 1][0] = tile.rightEdge;
            }
        }

    }

    /**
     * Creates one DoorTile for each edge value above 1. The door's key index is the value minus 2,
     * and its side code is 0 top, 1 bottom, 2 left or 3 right. Left and top doors are made only in
     * the first column and row, because every other left or top edge is also the right or bottom
     * edge of a neighbouring cell and is already covered there.
     */
    private void buildBarriers()
    {
        for(int i = 0; i < this.mapDepth; ++i) 
        {
            for(int j = 0; j < this.mapWidth; ++j) 
            {
                FrameInfo tile = this.tiles[j][i];
                DoorTile door;
                if(j == 0 && tile.leftEdge > 1) 
                {
                    (door = new DoorTile(18)).setupTile(j, i, tile.leftEdge - 2, 2);
                    this.barriers.addElement(door);
                }

                if(i == 0 && tile.topEdge > 1) 
                {
                    (door = new DoorTile(18)).setupTile(j, i, tile.topEdge - 2, 0);
                    this.barriers.addElement(door);
                }

                if(tile.rightEdge > 1) 
                {
                    (door = new DoorTile(18)).setupTile(j, i, tile.rightEdge - 2, 3);
                    this.barriers.addElement(door);
                }

                if(tile.bottomEdge > 1) 
                {
                    (door = new DoorTile(18)).setupTile(j, i, tile.bottomEdge - 2, 1);
                    this.barriers.addElement(door);
                }
            }
        }
    }

    /**
     * Returns one of four one-element frame arrays, frames 0 to 3. leftSplit adds 1 and rightSplit
     * adds 2.
     */
    private static byte[] pickFrame(boolean leftSplit, boolean rightSplit) 
    {
        if(leftSplit && rightSplit) 
        {
            return ceilingFrameBoth;
        } 
        else if(leftSplit) 
        {
            return ceilingFrameLeft;
        } 
        else if(rightSplit) 
        {
            return ceilingFrameRight;
        } 
        else 
        {
            return ceilingFrameNone;
        }
    }

    /**
     * Creates the object or unit for a map object type at (col, row). Units go in tile.unit and
     * the monster list. Objects go in tile.object and the object list. Type 2 only marks the floor
     * with floor 100. Unknown types are ignored.
     */
    private void placeTile(int tileType, int col, int row) {
        int px = col;
        int py = row;
        DoorTile tile;
        Unit unit;

        switch(tileType) 
        {
            case 0:
                // itemCount counts only type 0 objects.
                ++this.itemCount;
                (tile = new DoorTile(0)).setupTile(px, py, this.tileWidth, this.tileHeight);
                this.tiles[px][py].object = tile;
                this.objects.addElement(tile);
                break;
            // Type 1 units also get their sprite visibility switched by setSheepVisible().
            case 1:
                // Every type 1 unit adds one to the sheep that sheepCleared() counts down.
                ++this.sheepCount;
                (unit = new Unit(1)).configureType(px, py);
                this.monsters.addElement(unit);
                this.tiles[px][py].unit = unit;
                break;
            case 2:
                this.tiles[px][py].floor = 100;
                break;
            case 3:
                (tile = new DoorTile(3)).setupTile(px, py, this.tileWidth, this.tileHeight);
                this.objects.addElement(tile);
                this.tiles[px][py].object = tile;
                break;
            case 4:
                (unit = new Unit(4)).configureType(px, py);
                this.tiles[px][py].unit = unit;
                this.monsters.addElement(unit);
                break;
            case 5:
                (unit = new Unit(5)).configureType(px, py);
                this.tiles[px][py].unit = unit;
                this.monsters.addElement(unit);
                break;
            case 6:
                (unit = new Unit(6)).configure(px, py, false, false);
                this.tiles[px][py].unit = unit;
                this.monsters.addElement(unit);
                break;
            case 7:
                (unit = new Unit(7)).configure(px, py, true, false);
                this.tiles[px][py].unit = unit;
                this.monsters.addElement(unit);
                break;
            case 8:
                (tile = new DoorTile(8)).setupTile(px, py, this.tileWidth, this.tileHeight);
                this.tiles[px][py].object = tile;
                this.objects.addElement(tile);
                break;
            case 9:
                (unit = new Unit(9)).configureType(px, py);
                this.tiles[px][py].unit = unit;
                this.monsters.addElement(unit);
                break;
            case 10:
                (unit = new Unit(10)).configureType(px, py);
                this.tiles[px][py].unit = unit;
                this.monsters.addElement(unit);
                break;
            case 11:
                (unit = new Unit(11)).configure(px, py, false, true);
                this.tiles[px][py].unit = unit;
                this.monsters.addElement(unit);
                break;
            case 12:
                (unit = new Unit(12)).configure(px, py, true, true);
                this.tiles[px][py].unit = unit;
                this.monsters.addElement(unit);
                break;
            // Types 13 to 17 use setupSprite() instead of setupTile(). They are the same types
            // that setKeyUnlocked() maps to key indexes 0 to 4.
            case 13:
                (tile = new DoorTile(13)).setupSprite(px, py);
                this.tiles[px][py].object = tile;
                this.objects.addElement(tile);
                break;
            case 14:
                (tile = new DoorTile(14)).setupSprite(px, py);
                this.tiles[px][py].object = tile;
                this.objects.addElement(tile);
                break;
            case 15:
                (tile = new DoorTile(15)).setupSprite(px, py);
                this.tiles[px][py].object = tile;
                this.objects.addElement(tile);
                break;
            case 16:
                (tile = new DoorTile(16)).setupSprite(px, py);
                this.tiles[px][py].object = tile;
                this.objects.addElement(tile);
                break;
            case 17:
                (tile = new DoorTile(17)).setupSprite(px, py);
                this.tiles[px][py].object = tile;
                this.objects.addElement(tile);
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors rows in place. Swapping rows j and height-1-j also swaps each cell's topEdge and
     * bottomEdge, because up and down trade places. A middle row swaps them within the row. Cells
     * outside the width and height are cleared afterwards.
     */
    private void mirrorRows(int width, int height) {
        FrameInfo temp = new FrameInfo();

        // For height 5, j runs from 0 to 3. Rows pair as (0,4) and (1,3), row 2 swaps its own
        // edges, and j = 3 is skipped because its partner row 1 is already done. Units and objects
        // are not moved.
        for(int j = 0; j <= height / 2 + height % 2; ++j) {
            int i;
            if((i = height - 1 - j) <= j) {
                if(i == j) {
                    for(i = 0; i < width; ++i) {
                        temp.topEdge = this.tiles[i][j].topEdge;
                        this.tiles[i][j].topEdge = this.tiles[i][j].bottomEdge;
                        this.tiles[i][j].bottomEdge = temp.topEdge;
                    }
                }
            } else {
                // k runs up to and including width, so one column beyond the given width is
                // mirrored too.
                for(int k = 0; k <= width; ++k) {
                    temp.topEdge = this.tiles[k][i].topEdge;
                    temp.bottomEdge = this.tiles[k][i].bottomEdge;
                    temp.leftEdge = this.tiles[k][i].leftEdge;
                    temp.rightEdge = this.tiles[k][i].rightEdge;
                    temp.floor = this.tiles[k][i].floor;
                    temp.ceiling = this.tiles[k][i].ceiling;
                    this.tiles[k][i].topEdge = this.tiles[k][j].bottomEdge;
                    this.tiles[k][i].bottomEdge = this.tiles[k][j].topEdge;
                    this.tiles[k][i].leftEdge = this.tiles[k][j].leftEdge;
                    this.tiles[k][i].rightEdge = this.tiles[k][j].rightEdge;
                    this.tiles[k][i].floor = this.tiles[k][j].floor;
                    this.tiles[k][i].ceiling = this.tiles[k][j].ceiling;
                    this.tiles[k][j].topEdge = temp.bottomEdge;
                    this.tiles[k][j].bottomEdge = temp.topEdge;
                    this.tiles[k][j].leftEdge = temp.leftEdge;
                    this.tiles[k][j].rightEdge = temp.rightEdge;
                    this.tiles[k][j].floor = temp.floor;
                    this.tiles[k][j].ceiling = temp.ceiling;
                }
            }
        }

        // The test uses greater-than, so the row at index height and the column at index width are
        // kept, matching the inclusive inner loop.
        for(int y = 0; y < 15; ++y) {
            for(int x = 0; x < 15; ++x) {
                if(y > height || x > width) {
                    this.tiles[x][y].topEdge = 0;
                    this.tiles[x][y].bottomEdge = 0;
                    this.tiles[x][y].leftEdge = 0;
                    this.tiles[x][y].rightEdge = 0;
                    this.tiles[x][y].floor = 0;
                    this.tiles[x][y].ceiling = 0;
                }
            }
        }

    }
    
    /**
     * Mirrors columns in place. The leftEdge and rightEdge swap, because left and right
     * trade places. Cells outside the width and height are cleared afterwards.
     */
    private void mirrorColumns(int width, int height) {
        FrameInfo temp = new FrameInfo();

        // For width 5, index runs from 0 to 2: pairs (0,4) and (1,3), and column 2 swaps its own
        // left and right edges. For width 4, the pairs are (0,3) and (1,2).
        for(int index = 0; index < width / 2 + width % 2; ++index) {
            int reverseIdx;
            if((reverseIdx = width - 1 - index) <= index) {
                if(reverseIdx == index) {
                    for(reverseIdx = 0; reverseIdx < height; ++reverseIdx) {
                        temp.leftEdge = this.tiles[index][reverseIdx].leftEdge;
                        this.tiles[index][reverseIdx].leftEdge = this.tiles[index][reverseIdx].rightEdge;
                        this.tiles[index][reverseIdx].rightEdge = temp.leftEdge;
                    }
                }
            } else {
                // k runs up to and including height, so one row beyond the given height is swapped
                // too.
                for(int k = 0; k <= height; ++k) {
                    temp.topEdge = this.tiles[reverseIdx][k].topEdge;
                    temp.bottomEdge = this.tiles[reverseIdx][k].bottomEdge;
                    temp.leftEdge = this.tiles[reverseIdx][k].leftEdge;
                    temp.rightEdge = this.tiles[reverseIdx][k].rightEdge;
                    temp.floor = this.tiles[reverseIdx][k].floor;
                    temp.ceiling = this.tiles[reverseIdx][k].ceiling;
                    this.tiles[reverseIdx][k].topEdge = this.tiles[index][k].topEdge;
                    this.tiles[reverseIdx][k].bottomEdge = this.tiles[index][k].bottomEdge;
                    this.tiles[reverseIdx][k].leftEdge = this.tiles[index][k].rightEdge;
                    this.tiles[reverseIdx][k].rightEdge = this.tiles[index][k].leftEdge;
                    this.tiles[reverseIdx][k].floor = this.tiles[index][k].floor;
                    this.tiles[reverseIdx][k].ceiling = this.tiles[index][k].ceiling;
                    this.tiles[index][k].topEdge = temp.topEdge;
                    this.tiles[index][k].bottomEdge = temp.bottomEdge;
                    this.tiles[index][k].leftEdge = temp.rightEdge;
                    this.tiles[index][k].rightEdge = temp.leftEdge;
                    this.tiles[index][k].floor = temp.floor;
                    this.tiles[index][k].ceiling = temp.ceiling;
                }
            }
        }

        for(int y = 0; y < 15; ++y) {
            for(int x = 0; x < 15; ++x) {
                if(y > height || x > width) {
                    this.tiles[x][y].topEdge = 0;
                    this.tiles[x][y].bottomEdge = 0;
                    this.tiles[x][y].leftEdge = 0;
                    this.tiles[x][y].rightEdge = 0;
                    this.tiles[x][y].floor = 0;
                    this.tiles[x][y].ceiling = 0;
                }
            }
        }
    }

    /**
     * Transposes by first remapping each cell's edges (topEdge<->leftEdge, bottomEdge<->rightEdge)
     * and then swapping cell objects across the diagonal. The whole 15x15 area is processed
     * regardless of map size.
     */
    private void transpose() {
        FrameInfo temp = new FrameInfo();
        // Each cell's edges are rotated in place first, so after the swap below every moved cell
        // already has its edges in transposed orientation.
        for(int x = 0; x < 15; ++x) {
            for(int y = 0; y < 15; ++y) {
                temp.topEdge = this.tiles[x][y].topEdge;
                temp.bottomEdge = this.tiles[x][y].bottomEdge;
                temp.leftEdge = this.tiles[x][y].leftEdge;
                temp.rightEdge = this.tiles[x][y].rightEdge;
                this.tiles[x][y].topEdge = temp.leftEdge;
                this.tiles[x][y].leftEdge = temp.topEdge;
                this.tiles[x][y].rightEdge = temp.bottomEdge;
                this.tiles[x][y].bottomEdge = temp.rightEdge;
            }
        }

        // Starting y at x + 1 swaps each off-diagonal pair exactly once; for example, (2,5) and
        // (5,2). Whole FrameInfo references move, including unit and object fields, which are
        // still null when loadLevel() calls this.
        for(int x = 0; x < 15; ++x) {
            for(int y = x + 1; y < 15; ++y) {
                temp = this.tiles[x][y];
                this.tiles[x][y] = this.tiles[y][x];
                this.tiles[y][x] = temp;
            }
        }

    }

    /**
     * Removes a unit reference only from the grid cell. The Unit stays in monsters. If the cell
     * also holds a type 3 object, that object is marked hit first. Cells outside the grid or
     * without floor are ignored.
     */
    public final void clearMonster(int col, int row)
    {
      FrameInfo frameData;
      DoorTile animSet;

      if((frameData = this.tileAt(col, row)) != null && frameData.unit != null) {
         if(frameData.object != null && (animSet = (DoorTile)frameData.object).type == 3) {
            animSet.markHit();
         }

         frameData.unit = null;
      }

   }
    /**
     * Clears all 51 image cache slots, including slot 49, which the ceiling code reloads
     * afterwards.
     */
    private void loadImages() {
        for(int i = 0; i < 51; ++i) {
            GameLogic.imageCache[i] = null;
        }

        System.gc();
        // The background is loaded once and kept across levels. tileSize takes its width, or 64
        // when loading fails.
        if(GameLogic.background == null) {
            GameLogic.background = GraphicsHelper.loadImage("/bg.png");
            if(GameLogic.background != null) {
            GameLogic.tileSize = GameLogic.background.getWidth();
            } else {
            GameLogic.tileSize = 64;
            }
        }

        String suffix = "_t.png";
        // While imageState is -1, the floor and wall sheets are cut into tileWidth by tileHeight
        // frames, so the tile size must already be set.
        if(this.imageState == -1) {
            Image floorImage = GraphicsHelper.loadImage("/flo" + suffix);
            Image wallImage = GraphicsHelper.loadImage("/wal" + suffix);
            this.floorTiles.animation.loadTiles(floorImage, this.tileWidth, this.tileHeight);
            this.wallTiles.animation.loadTiles(wallImage, this.tileWidth, this.tileHeight);
        }
    }

    /**
     * Per-frame update. Units in state 0, 4, 5 or 8 count as settled. State 6 also forces a redraw.
     * The level settles only when every unit has settled and every object has reached timer 5.
     * State 1 means idle, so clean-up runs once per move, after move() has set state 2.
     */
    public final void gameLogic() 
    {
        if(this.state == 0) {
            return;
        }

        // While a message is shown, units are not updated and nothing settles.
        if(this.messageShown) 
        {
            return;
        } 

        boolean allComplete = true;


        for(int i = 0; i < this.monsters.size(); ++i) 
        {
            Unit unit;
            if((unit = (Unit)this.monsters.elementAt(i)) != null) 
            {
                // Units are updated every frame, even in the idle state 1. Only the clean-up below
                // is skipped while idle.
                unit.update();
                switch(unit.state) 
                {
                    case 0:
                    case 4:
                    case 5:
                    case 8:
                        break;

                    case 6: 
                        allComplete = false;
                        GameLogic.redrawNeeded = true;
                        break;
                    default:
                        allComplete = false;
                }
            }
        }

        // Barriers still animating only request a redraw. They do not stop the level from
        // settling.
        for(int i = 0; i < this.barriers.size(); ++i) 
        {
            DoorTile door;
            if(!(door = (DoorTile)this.barriers.elementAt(i)).sprite.finished) 
            {
                GameLogic.redrawNeeded = true;
            }
        }

        for(int i = 0; i < this.objects.size(); ++i) 
        {
            DoorTile door;
            if((door = (DoorTile)this.objects.elementAt(i)) != null && (door.timer != 5)) {
                allComplete = false;
            }
        }

        if(!allComplete) {
            return;
        }

        // Reaching this point in state 1 means nothing is in progress, so the units are not
        // released again.
        if(this.state == 1) {
            return;
        }

        // Once everything has settled after a move, each unit is released. Then state returns to
        // 1, and refresh() resets per-move unit and object state.
        for(int i = 0; i < this.monsters.size(); ++i) {
            Unit unit;
            if((unit = (Unit)this.monsters.elementAt(i)) != null) 
            {
                unit.release();
            }
        }

        for(int i = 0; i < this.objects.size(); ++i) {
            this.objects.elementAt(i);
        }

        this.state = 1;
        this.refresh();
    }

    private void updateAll()
    {
        for(int i = 0; i < this.monsters.size(); ++i) 
        {
            Unit unit;
            if((unit = (Unit)this.monsters.elementAt(i)) != null) 
            {
                unit.reset();
            }
        }

        for(int i = 0; i < this.objects.size(); ++i) 
        {
            DoorTile obj;
            if((obj = (DoorTile)this.objects.elementAt(i)) != null) 
            {
                obj.clearTimer();
            }
        }

    }

    /**
     * Clears the move flag set by move(), resets each unit and each object timer, and marks the
     * screen for repaint.
     */
    private void refresh() 
    {
        this.needsRedraw = false;
        this.updateAll();
        GameLogic.screenDirty = true;
    }

    /**
     * Maps key tile types 13 to 17 to key indexes 0 to 4. Any other type does nothing.
     */
    public final void setKeyUnlocked(int tileType) {
        int keyIndex = -1;
        switch(tileType) {
        case 13:
            keyIndex = 0;
            break;
        case 14:
            keyIndex = 1;
            break;
        case 15:
            keyIndex = 2;
            break;
        case 16:
            keyIndex = 3;
            break;
        case 17:
            keyIndex = 4;
        }

        if(keyIndex == -1) {
            return;
        } else {
            this.keysUnlocked[keyIndex] = true;
            int count = this.barriers.size();

            // Every barrier is set to the same frame index, keyIndex, whatever key index it was
            // built with.
            for(int i = 0; i < count; ++i) {
                DoorTile barrier;
                (barrier = (DoorTile)this.barriers.elementAt(i)).setFrame(keyIndex);
            }

        }
    }

    /**
     * Returns null outside the grid or where the cell has no floor (floor 0). The upper
     * bounds are inclusive.
     */
    public final FrameInfo tileAt(int x, int y) 
    {
        // For example, with mapWidth 6, x = 6 still passes the bounds check and returns a cell if
        // its floor is non-zero.
        return x >= 0 && y >= 0 && x <= this.mapWidth && y <= this.lastRow ?  (this.tiles[x][y].floor != 0 ? this.tiles[x][y] : null) : null;
    }

    /**
     * Direction 0 is up (y-1), 1 down, 2 left and 3 right. Any other value returns the starting
     * cell itself through tileAt().
     */
    public final FrameInfo neighborAt(int x, int y, int direction) 
    {
        int px = x;
        int py = y;
        switch(direction) {
            case 0:
                py = y - 1;
                break;
            case 1:
                py = y + 1;
                break;
            case 2:
                px = x - 1;
                break;
            case 3:
                px = x + 1;
        }

        return this.tileAt(px, py);
    }

    public final void paint(Graphics gfx) 
    {
        // The message box here starts 10 below panelTop, while showHint() places the text 15 below
        // it. Both use the same clamp against bucketHeight.
        if(this.messageShown) 
        {
            int top;
            if((top = GameLogic.panelTop + 10) < GameLogic.bucketHeight + 15) {
                top = GameLogic.bucketHeight + 16;
            }

            int height = 90;
            if(top + 90 > GameLogic.screenHeight) {
                height = GameLogic.screenHeight - top;
            }

            GameLogic.paintMenuItemsPanel(gfx, GameLogic.halfWidth - 48, top, 96, height - 10);
            GameLogic.overlayPanel.paint(gfx, true, false);
            // The icon is picked by tutorial index and cached in primarySprite (and anim for
            // two-icon cases). loadLevel() nulls both, so a new level loads fresh images.
            int tutorialIdx = GameLogic.indexOfTutorial(GameLogic.currentLevel);
            int y = top - 4;

            switch(tutorialIdx) 
            {
                case 0:
                    if(this.primarySprite == null) 
                    {
                        Image img = GraphicsHelper.loadImage("/sya_t.png");
                        // Frame size is the image size divided by the sheet's column count at
                        // index 1 and row count at index 2. For example, a 40x20 image on a 4 by 1
                        // sheet gives 10x20 frames.
                        this.primarySprite = new TileAnimation(img, img.getWidth() / Unit.TYPE1_IDLE_SHEET[1], img.getHeight() / Unit.TYPE1_IDLE_SHEET[2]);
                    }

                    this.primarySprite.setFrame(9);
                    this.primarySprite.setPosition(GameLogic.halfWidth - 4, y);
                    this.primarySprite.paint(gfx);
                    return;
                case 1:
                    // This case keeps no cached icons. It clears both fields on every paint and
                    // draws floor frame 1, the frame used for floor value 100.
                    primarySprite = null;
                    anim = null;
                    this.floorTiles.animation.setPosition(GameLogic.halfWidth - 7, y);
                    this.floorTiles.animation.setFrame(1);
                    this.floorTiles.draw(gfx);
                    return;
                case 2:
                    if(this.primarySprite == null) {
                        Image img = GraphicsHelper.loadImage("/gum_t.png");
                        this.primarySprite = new TileAnimation(img, img.getWidth() / DoorTile.gumAnim[1], img.getHeight() / DoorTile.gumAnim[2]);
                    }

                    this.primarySprite.setFrame(1);
                    this.primarySprite.setPosition(GameLogic.halfWidth - 4, y);
                    this.primarySprite.paint(gfx);
                    return;
                case 3:
                    if(this.primarySprite == null) {
                        Image img = GraphicsHelper.loadImage("/bofa_t.png");
                        this.primarySprite = new TileAnimation(img, img.getWidth() / Unit.TYPE4_IDLE_SHEET[1], img.getHeight() / Unit.TYPE4_IDLE_SHEET[2]);
                    }

                    this.primarySprite.setFrame(0);
                    this.primarySprite.setPosition(GameLogic.halfWidth - 4, y);
                    this.primarySprite.paint(gfx);
                    return;
                case 4:
                    if(this.primarySprite == null) {
                        Image img = GraphicsHelper.loadImage("/vat_t.png");
                        this.primarySprite = new TileAnimation(img, img.getWidth() / DoorTile.vatAnim[1], img.getHeight() / DoorTile.vatAnim[2]);
                    }

                    this.primarySprite.setFrame(0);
                    this.primarySprite.setPosition(GameLogic.halfWidth - 4, y);
                    this.primarySprite.paint(gfx);
                    return;
                case 5:
                    if(this.primarySprite == null) {
                        Image img = GraphicsHelper.loadImage("/unga_t.png");
                        this.primarySprite = new TileAnimation(img, img.getWidth() / Unit.TYPE9_IDLE_SHEET[1], img.getHeight() / Unit.TYPE9_IDLE_SHEET[2]);
                    }

                    this.primarySprite.setFrame(0);
                    this.primarySprite.setPosition(GameLogic.halfWidth - 4, y);
                    this.primarySprite.paint(gfx);
                    return;
                case 6:
                    if(this.primarySprite == null) 
                    {
                        Image imgL = GraphicsHelper.loadImage("/sya_t.png");
                        this.primarySprite = new TileAnimation(imgL, imgL.getWidth() / Unit.TYPE1_IDLE_SHEET[1], imgL.getHeight() / Unit.TYPE1_IDLE_SHEET[2]);
                        // Both icons share one image, drawn side by side 11 pixels apart at frame
                        // 9.
                        Image imgR = imgL;
                        this.anim = new TileAnimation(imgR, imgR.getWidth() / Unit.TYPE1_IDLE_SHEET[1], imgR.getHeight() / Unit.TYPE1_IDLE_SHEET[2]);
                    }

                    this.primarySprite.setFrame(9);
                    this.primarySprite.setPosition(GameLogic.halfWidth - 9, y);
                    this.anim.setPosition(GameLogic.halfWidth + 2, y);
                    this.anim.setFrame(9);
                    this.primarySprite.paint(gfx);
                    this.anim.paint(gfx);
                    return;
                case 7:
                    if(this.primarySprite == null) {
                        Image img = GraphicsHelper.loadImage("/spaa_t.png");
                        this.primarySprite = new TileAnimation(img, img.getWidth() / Unit.TYPE5_IDLE_SHEET[1], img.getHeight() / Unit.TYPE5_IDLE_SHEET[2]);
                    }

                    this.primarySprite.setFrame(0);
                    this.primarySprite.setPosition(GameLogic.halfWidth - 4, y);
                    this.primarySprite.paint(gfx);
                    return;
                case 8:
                    if(this.primarySprite == null) {
                        Image img = GraphicsHelper.loadImage("/rega_t.png");
                        this.primarySprite = new TileAnimation(img, img.getWidth() / Unit.TYPE10_IDLE_SHEET[1], img.getHeight() / Unit.TYPE10_IDLE_SHEET[2]);
                    }

                    this.primarySprite.setFrame(0);
                    this.primarySprite.setPosition(GameLogic.halfWidth - 7, y);
                    this.primarySprite.paint(gfx);
                    this.primarySprite.paint(gfx);
                    return;
                case 9:
                    if(this.primarySprite == null) 
                    {
                        Image img = GraphicsHelper.loadImage("/nika_t.png");
                        this.primarySprite = new TileAnimation(img, img.getWidth() / Unit.HORIZONTAL_IDLE_SHEET[1], img.getHeight() / Unit.HORIZONTAL_IDLE_SHEET[2]);
                    }

                    this.primarySprite.setFrame(0);
                    this.primarySprite.setPosition(GameLogic.halfWidth - 4, y);
                    if(anim == null) 
                    {
                        Image img = GraphicsHelper.loadImage("/bara_t.png");
                        anim = new TileAnimation(img, img.getWidth() / Unit.VERTICAL_IDLE_SHEET[1], img.getHeight() / Unit.VERTICAL_IDLE_SHEET[2]);
                    }

                    anim.setFrame(0);
                    anim.setPosition(GameLogic.halfWidth + 5, y);
                    this.primarySprite.paint(gfx);
                    anim.paint(gfx);
                    return;
                case 10:
                    if(this.primarySprite == null) {
                        Image img = GraphicsHelper.loadImage("/gora_t.png");
                        this.primarySprite = new TileAnimation(img, img.getWidth() / Unit.HORIZONTAL_ALT_IDLE_SHEET[1], img.getHeight() / Unit.HORIZONTAL_ALT_IDLE_SHEET[2]);
                    }

                    this.primarySprite.setFrame(0);
                    this.primarySprite.setPosition(GameLogic.halfWidth - 4, y);
                    if(this.anim == null) {
                        Image img = GraphicsHelper.loadImage("/klaa_t.png");
                        this.anim = new TileAnimation(img, img.getWidth() / Unit.VERTICAL_ALT_IDLE_SHEET[1], img.getHeight() / Unit.VERTICAL_ALT_IDLE_SHEET[2]);
                    }

                    this.anim.setFrame(0);
                    this.anim.setPosition(GameLogic.halfWidth + 5, y);
                    this.primarySprite.paint(gfx);
                    this.anim.paint(gfx);
                    return;
                case 11:
                    if(this.primarySprite == null) {
                        Image img = GraphicsHelper.loadImage("/key_red_t.png");
                        this.primarySprite = new TileAnimation(img, img.getWidth() / DoorTile.redKeyAnim[1], img.getHeight() / DoorTile.redKeyAnim[2]);
                    }

                    this.primarySprite.setFrame(0);
                    this.primarySprite.setPosition(GameLogic.halfWidth - 4, y);
                    this.primarySprite.paint(gfx);
                    return;
                case 12:
                    if(this.primarySprite == null) 
                    {
                        Image img = GraphicsHelper.loadImage("/ceilings_default_t.png");
                        this.primarySprite = new TileAnimation(img, img.getWidth() / ceilingInfo[1], img.getHeight() / ceilingInfo[2]);
                    }

                    this.primarySprite.setFrame(0);
                    this.primarySprite.setPosition(GameLogic.halfWidth - 4, y);
                    this.primarySprite.paint(gfx);
                    return;
                case 13:
                    if(this.primarySprite == null) 
                    {
                        Image img = GraphicsHelper.loadImage("/sya_t.png");
                        this.primarySprite = new TileAnimation(img, img.getWidth() / Unit.TYPE1_IDLE_SHEET[1], img.getHeight() / Unit.TYPE1_IDLE_SHEET[2]);
                    }

                    this.primarySprite.setFrame(9);
                    this.primarySprite.setPosition(GameLogic.halfWidth - 4, y);
                    this.primarySprite.paint(gfx);
            }
        } 
        else 
        {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT. The snapshot is drawn with the same -4
            // shift used when it was rendered, plus offsetX and offsetY.
            if(this.snapshot != null) 
            {
                gfx.drawImage(this.snapshot, this.originX + this.offsetX - (this.tileWidth >> 1), this.originY + this.offsetY - (this.tileHeight >> 1), 20);
            } 
            else 
            {
                // Without a snapshot, the board is painted directly each frame at the same screen
                // position.
                this.paintBoard(gfx, (Image)null, this.originX + this.offsetX - (this.tileWidth >> 1), this.originY + this.offsetY - (this.tileHeight >> 1));
            }
        }



    }

    /**
     * With a buffer, the buffer is filled with the background colour first. Floor cells then use
     * floor frame 1 for floor 100 and frame 0 for any other non-zero value. Walls are drawn
     * per corner.
     */
    private void paintBoard(Graphics g, Image buffer, int left, int top)
    {
        // The background fill runs only when painting into an image buffer. Direct painting leaves
        // the screen behind the board as it is.
        if(buffer != null && !this.messageShown) 
        {
            g.setColor(5070800);
            g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        }

        if(this.messageShown) 
        {
            return;
        }

        int row;
        int col;

        // Floor rows stop at mapDepth - 1. For example, with mapDepth 7 rows 0 to 5 are drawn,
        // matching lastRow when gridHeight is 6.
        for(row = 0; row < this.mapDepth - 1; ++row) 
        {
            for(col = 0; col < this.mapWidth; ++col) 
            {
                if(this.tiles[col][row].floor == 100) 
                {
                    this.floorTiles.placeAnimation(col * this.tileWidth + (this.tileWidth >> 1) + left, row * this.tileHeight + (this.tileHeight >> 1) + top);
                    this.floorTiles.animation.setFrame(1);
                    this.floorTiles.animation.paint(g);
                } 
                else if(this.tiles[col][row].floor != 0) 
                {
                    this.floorTiles.placeAnimation(col * this.tileWidth + (this.tileWidth >> 1) + left, row * this.tileHeight + (this.tileHeight >> 1) + top);
                    this.floorTiles.animation.setFrame(0);
                    this.floorTiles.animation.paint(g);
                }
            }
        }

        // All 16x16 corners are checked, whatever the map size. Corners with no wall flag have
        // mask 0 and draw nothing.
        for(row = 0; row < 16; ++row) 
        {
            for(col = 0; col < 16; ++col) 
            {
                int frameCol = 0;
                int frameRow = 0;
                // bit mask of the wall sides meeting at this corner
                int mask = 0;
                // Only the value 1 counts as a wall here, so door edges (values above 1) draw no
                // wall piece and are shown by their barrier sprites instead.
                if(this.cellWalls[col][row][0] == 1) {
                    mask += 8;
                }

                if(this.cellWalls[col][row][1] == 1) {
                    mask += 4;
                }

                if(this.cellWalls[col][row][2] == 1) {
                    mask += 2;
                }

                if(this.cellWalls[col][row][3] == 1) {
                    ++mask;
                }

                // Each mask maps to a cell in the wall sheet. For example, a corner with walls
                // going down and right has mask 4 + 1 = 5, which gives column 0, row 1.
                switch(mask) {
                    case 1:
                        frameCol = 4;
                        break;
                    case 2:
                        frameCol = 2;
                        break;
                    case 3:
                        frameCol = 1;
                        frameRow = 1;
                        break;
                    case 4:
                        frameCol = 1;
                        break;
                    case 5:
                        frameCol = 0;
                        frameRow = 1;
                        break;
                    case 6:
                        frameCol = 2;
                        frameRow = 1;
                        break;
                    case 7:
                        frameCol = 0;
                        frameRow = 2;
                        break;
                    case 8:
                        frameCol = 3;
                        break;
                    case 9:
                        frameCol = 4;
                        frameRow = 1;
                        break;
                    case 10:
                        frameCol = 3;
                        frameRow = 1;
                        break;
                    case 11:
                        frameCol = 2;
                        frameRow = 2;
                        break;
                    case 12:
                        frameCol = 5;
                        break;
                    case 13:
                        frameCol = 3;
                        frameRow = 2;
                        break;
                    case 14:
                        frameCol = 1;
                        frameRow = 2;
                        break;
                    case 15:
                        frameCol = 4;
                        frameRow = 2;
                }

                if(mask != 0) 
                {
                    this.wallTiles.placeAnimation(col * this.tileWidth + left, row * this.tileHeight + top);
                    // The wall sheet is six frames wide, so column 0, row 1 is frame 6 and mask 15
                    // is frame 4 + 12 = 16.
                    this.wallTiles.animation.setFrame(frameCol + frameRow * 6);
                    this.wallTiles.draw(g);
                }
            }
        }

    }

    /**
     * Ends the level when the last sheep is cleared. Further calls keep decrementing below 0
     * without setting it again.
     */
    public final void sheepCleared() 
    {
        --this.sheepLeft;
        if(this.sheepLeft == 0) 
        {
            this.ended = true;
        }
    }

    /**
     * For example, column 3 with originX 52 gives 79. offsetX is not added here, unlike in
     * paint().
     */
    public final int screenX(int colIndex) 
    {
        return colIndex * this.tileWidth + this.originX;
    }

    public final int screenY(int rowIndex) 
    {
        return rowIndex * this.tileHeight + this.originY;
    }

    /**
     * Option 2 (left) moves the result back by pixelOffset and option 3 (right) moves it forward.
     * Every other option returns the plain column position.
     */
    public final int screenXOffset(int colIndex, int offsetOption, int pixelOffset) {
        int px = colIndex * this.tileWidth + this.originX;
        switch(offsetOption) {
            case 2:
                px -= pixelOffset;
                break;
            case 3:
                px += pixelOffset;
                break;
            default:
                break;
        }
        return px;
    }

    /**
     * Option 0 (up) moves the result up by pixelOffset and option 1 (down) moves it down. Other
     * options return the plain row position.
     */
    public final int screenYOffset(int rowIndex, int offsetOption, int pixelOffset)
    {
        int py = rowIndex * this.tileHeight + this.originY;
        switch(offsetOption) {
            case 0:
                py -= pixelOffset;
                break;
            case 1:
                py += pixelOffset;
            default:
                break;
        }
        return py;
    }


    /**
     * Returns the key-gated amount for an edge: value-1 when the edge is above 1, else 0. The edge
     * types match the directions: 0 topEdge, 1 bottomEdge, 2 leftEdge, 3 rightEdge.
     */
    private static int edgeCount(FrameInfo tile, int edgeType) {
        switch(edgeType) {
            case 0:
                if(tile.topEdge > 1) {
                    return tile.topEdge - 1;
                }

                return 0;
            case 1:
                if(tile.bottomEdge > 1) {
                    return tile.bottomEdge - 1;
                }

                return 0;
            case 2:
                if(tile.leftEdge > 1) {
                    return tile.leftEdge - 1;
                }

                return 0;
            // When the right edge is 1 or below, case 3 falls through to default and also returns
            // 0.
            case 3:
                if(tile.rightEdge > 1) {
                    return tile.rightEdge - 1;
                }
            default:
                return 0;
        }
    }

    /**
     * A side of exactly 1 blocks the move. A side of 0 or 1-less-than-a-door is open, and a door
     * value v needs keysUnlocked[v - 2]. For example, rightEdge 3 needs key index 1, which
     * setKeyUnlocked(14) sets. The cell is read from tiles without a bounds check.
     */
    public final boolean canMove(int x, int y, int iDir) {
        FrameInfo tile;
        if(isBlocked(tile = this.tiles[x][y], iDir)) {
            return false;
        } else {
            int edgeType;
            return (edgeType = edgeCount(tile, iDir)) == 0?  true :
            this.keysUnlocked[edgeType - 1];
        }
    }

    /**
     * Only the side the move heads toward is tested, and only a value of exactly 1 counts as
     * blocked.
     */
    private static boolean isBlocked(FrameInfo tile, int iDir) {
        if(iDir == 1 && tile.bottomEdge == 1) {
            return true;
        } else if(iDir == 2 && tile.leftEdge == 1) {
            return true;
        } else if(iDir == 3 && tile.rightEdge == 1) {
            return true;
        } else {
            return iDir == 0 && tile.topEdge == 1;
        }
    }

    /**
     * A unit on the cell is asked to move first, and then any object on the cell is marked hit, so
     * each cell may trigger both.
     */
    private static void triggerTile(FrameInfo tile, int iDir) {
        Unit unit;
        if((unit = (Unit)tile.unit) != null) {
            unit.tryMove(iDir);
        }

        DoorTile door;
        if((door = (DoorTile)tile.object) != null) {
            door.markHit();
        }

    }

    /**
     * Setting finished makes move() refuse input. timeoutAt is set 2000 ms after the current time.
     */
    public final void startTimer() {
        this.finished = true;
        GameLogic.timeoutAt = GameLogic.currentTimeMillis() + 2000L;
    }

    /**
     * Restores units, objects, barriers, keys and the sheep left to the loaded state without
     * re-reading the map.
     */
    public final void resetLevel() 
    {
        int idx;

        for(idx = 0; idx < 5; ++idx) 
        {
            this.keysUnlocked[idx] = false;
        }

        // Only unit references in the map area are cleared. Object references stay on their cells.
        for(idx = 0; idx < this.mapDepth; ++idx) 
        {
            for(int i = 0; i < this.mapWidth; ++i) 
            {
                this.tiles[i][idx].unit = null;
            }
        }

        for(idx = 0; idx < this.monsters.size(); ++idx) 
        {
            Unit unit;
            if((unit = (Unit)this.monsters.elementAt(idx)) != null) 
            {
                unit.restore();
            }
        }

        for(idx = 0; idx < this.objects.size(); ++idx) 
        {
            DoorTile obj;
            if((obj = (DoorTile)this.objects.elementAt(idx)) != null) 
            {
                obj.resetAnimation();
            }
        }

        for(idx = 0; idx < this.barriers.size(); ++idx) 
        {
            DoorTile barrier;
            if((barrier = (DoorTile)this.barriers.elementAt(idx)) != null) 
            {
                barrier.resetAnimation();
            }
        }

        // The sheep count is restored from the total placed by loadLevel(), so sheepCleared() can
        // end the level again.
        this.sheepLeft = this.sheepCount;
        this.ended = false;
        this.finished = false;
        this.refresh();
    }


    /**
     * Starts a turn and returns true, unless the level is finished or ended, in which case it
     * returns false and changes nothing. Each direction sweeps from the side the move heads
     * toward, so a unit nearer that side is triggered before the one behind it.
     */
    public final boolean move(int direction) {
        if(!this.finished && !this.ended) 
        {
            this.needsRedraw = true;
            this.state = 2;
            int i;
            int row;
            switch(direction) {
                case 0:
                    // Moving up (0) scans rows from the top. Moving down (1) scans from the bottom
                    // row, left (2) from column 0 and right (3) from the last column. Any other
                    // direction sets state 2 but triggers nothing.
                    for(i = 0; i < this.mapDepth; ++i) {
                        for(row = 0; row < this.mapWidth; ++row) {
                            triggerTile(this.tiles[row][i], direction);
                        }
                    }
                    break;
                case 1:
                    for(i = this.mapDepth - 1; i >= 0; --i) {
                        for(row = 0; row < this.mapWidth; ++row) {
                            triggerTile(this.tiles[row][i], direction);
                        }
                    }
                    break;
                case 2:
                    for(i = 0; i < this.mapWidth; ++i) {
                        for(row = 0; row < this.mapDepth; ++row) {
                            triggerTile(this.tiles[i][row], direction);
                        }
                    }
                    break;
                case 3:
                    for(i = this.mapWidth - 1; i >= 0; --i) {
                        for(row = 0; row < this.mapDepth; ++row) {
                            triggerTile(this.tiles[i][row], direction);
                        }
                    }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears frame, finished, needsRedraw and ended. Updates object and barrier animations and
     * spawns each unit. Plays soundIds[8] only while a message is shown.
     */
    public final void stopLevel() 
    {
        this.frame = 0;
        this.finished = false;

        for(int idx = 0; idx < this.objects.size(); ++idx) 
        {
            DoorTile obj;
            if((obj = (DoorTile)this.objects.elementAt(idx)) != null) 
            {
                obj.updateAnimation();
            }
        }

        for(int idx = 0; idx < this.monsters.size(); ++idx) 
        {
            Unit unit;
            if((unit = (Unit)this.monsters.elementAt(idx)) != null) 
            {
                unit.spawn();
            }
        }

        for(int idx = 0; idx < this.barriers.size(); ++idx) 
        {
            DoorTile barrier;
            if((barrier = (DoorTile)this.barriers.elementAt(idx)) != null) 
            {
                barrier.updateAnimation();
            }
        }

        this.needsRedraw = false;
        this.ended = false;
        if(this.messageShown) 
        {
            GameLogic.playTrack(GameLogic.soundIds[8]);
        }
    }

    // ============= Fields =============

    // --------- Arrays ---------
    public int[][] verticalEdges = new int[15][15];
    /**
     * Raw edge bytes from the map, indexed [row][column]. loadLevel() copies them into each tile's
     * edge fields and does not read them again.
     */
    public int[][] horizontalEdges = new int[15][15];
    public char levelName[] = new char[50];

    public short imageState;
    /**
     * Indexed [column][row]. Loops cover at most 15x15; the extra row and column give slack for
     * inclusive bounds such as tileAt() and the mirror loops.
     */
    public FrameInfo tiles[][] = new FrameInfo[16][16];
    /**
     * Corner wall flags built by buildCellWalls(), indexed [column][row][slot] with slots 0 up, 1
     * down, 2 left and 3 right.
     */
    public byte cellWalls[][][] = new byte[16][16][4];
    /**
     * Index k is set by setKeyUnlocked(13 + k) and checked by canMove() for door edge value k + 2.
     */
    public boolean keysUnlocked[] = new boolean[5];

    // --------- Vectors ---------
    public Vector monsters;
    /**
     * DoorTile objects placed from the map. gameLogic() waits for each one to reach timer 5.
     */
    public Vector objects;
    /**
     * Door DoorTiles made by buildBarriers(). Their animation only affects redraw, not settling.
     */
    public Vector barriers;

    // ---------  Animation/Scene/Objects Info ---------
    public TileAnimation primarySprite;
    // The moves made on this level, shown in the HUD and scored.
    public int moveCount;
    /**
     * Second tutorial icon, used only by tutorial cases that draw two sprites.
     */
    public TileAnimation anim;
    public int tileWidth;
    public int tileHeight;
    /**
     * Screen position of cell (0,0). loadLevel() computes it so the board is centred and stays
     * below the bucket panel.
     */
    public int originX, originY;
    /**
     * Extra shift applied only when drawing the board in paint(). The origin clamp in loadLevel()
     * also uses offsetY.
     */
    public int offsetX, offsetY;
    public int sheepLeft;
    /**
     * 0 keeps the file layout, 1 mirrors rows, 2 mirrors columns and 3 transposes and then mirrors
     * columns. It is applied during loadLevel().
     */
    public int rotation;
    public int mapHeight;
    public int mapWidth;
    /**
     * Number of vertical-edge rows from the header. Floor painting uses one fewer row, and move()
     * sweeps all of them.
     */
    public int mapDepth;
    /**
     * Last valid row for tileAt() and buildCellWalls(), set to gridHeight - 1.
     */
    public int lastRow;
    public int rowCount;
    public int sheepCount;
    public int hintIndex;
    public int cellSize;
    public int itemCount;

    /**
     * 0 stops gameLogic(), 1 is idle and 2 is set by move() until everything settles.
     */
    public int state;
    public int frame;

    // ---------  Sprites ---------
    public Sprite wallTiles;
    /**
     * Floor sheet: frame 0 for ordinary floor, frame 1 for floor value 100.
     */
    public Sprite floorTiles;


    // ---------  Booleans ---------
    public boolean finished;
    public boolean needsRedraw;
    /**
     * Set by sheepCleared() when sheepLeft reaches 0, and cleared by resetLevel() and stopLevel().
     * While set, move() refuses input.
     */
    public boolean ended;
    /**
     * While true, gameLogic() returns early, paint() shows the message panel and tutorial icon,
     * and paintBoard() draws nothing.
     */
    public boolean messageShown;

    // Static Constants
    public static final byte[] ceilingInfo  =
    {
        49,    // image cache slot
        4,     // frame columns
        1      // frame rows
    };
 
    /**
     * One-element frame arrays passed to Sprite.applyFrameData() for ceilings and chosen by
     * pickFrame().
     */
    public static final byte[] ceilingFrameNone =
    {
        0
    };

    public static final byte[] ceilingFrameLeft =
    {
        1
    };

    public static final byte[] ceilingFrameRight =
    {
        2
    };

    public static final byte[] ceilingFrameBoth =
    {
        3
    };

    /**
     * Pre-rendered board image, rebuilt by each loadLevel() that reads a map. When it is null,
     * paint() draws the board directly instead.
     */
    public Image snapshot;
    public Graphics snapshotGraphics;

}
