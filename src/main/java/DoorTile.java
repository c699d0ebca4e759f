/**
 * Models one map object whose numeric type selects its behaviour: type 0 (goal image), 3 (gum), 8
 * (vat), 13 to 17 (coloured keys) and 18 (doors). Keys are set up with setupSprite and every other
 * type with setupTile. Both create the Sprite and store the grid cell, and they load the shared
 * image into a GameLogic.imageCache slot only while that slot is empty. updateAnimation then picks
 * frame data, places the sprite at the cell's screen position and queues it on a GameLogic actor
 * list. onPlayerContact applies the type's effect when a unit touches the cell, and resetAnimation
 * returns the object to its starting look and flags. Doors also accept setFrame, which plays their
 * opening sequence once until the next reset.
 */
public final class DoorTile {

    /**
     * The first entry of each three-byte table here equals the imageCache slot that setup fills
     * for the same type, for example 39 for the gum image and 43 for the vertical door sheet, so
     * changing a slot means changing both places.
     */
    public static final byte[] gumAnim = {39, 2, 1};
    public static final byte[] goalAnim = {41, 5, 1};
    public static final byte[] goalFrames = {0, 1, 2, 3, 4};
    public static final byte[] vatAnim = {40, 2, 1};
    public static final byte[] vatFrames = {0, 1};
    public static final byte[] idleFrame = {0};
    public static final byte[] activeFrame = {1};
    public static final byte[] twoFrames = {0, 1};
    public static final byte[] redKeyAnim = {47, 2, 1};
    public static final byte[] blueKeyAnim = {44, 2, 1};
    public static final byte[] yellowKeyAnim = {48, 2, 1};
    public static final byte[] greenKeyAnim = {45, 2, 1};
    public static final byte[] purpleKeyAnim = {46, 2, 1};
    public static final byte[] verticalDoorFrames = {43, 10, 4};
    public static final byte[] horizontalDoorFrames = {42, 4, 10};
    /**
     * Single-entry tables give a door its still frame: updateAnimation and resetAnimation choose
     * one by frameIndex, so horizontal frameIndex 1 uses horizontalFrame32 and vertical frameIndex
     * 1 uses verticalFrame8.
     */
    public static final byte[] verticalFrame0 = {0};
    public static final byte[] verticalFrame6 = {6};
    public static final byte[] verticalFrame4 = {4};
    public static final byte[] verticalFrame8 = {8};
    public static final byte[] verticalFrame2 = {2};
    public static final byte[] horizontalFrame0 = {0};
    public static final byte[] horizontalFrame24 = {24};
    public static final byte[] horizontalFrame16 = {16};
    public static final byte[] horizontalFrame32 = {32};
    public static final byte[] horizontalFrame8 = {8};
    /**
     * Sequences that setFrame plays once per door, picked by orientation and index; a horizontal
     * door with frameIndex 2 plays horizontalStep2, which runs from 32 up to 39.
     */
    public static final byte[] verticalStep0 = {0, 10, 20, 30, 40, 50, 60, 70};
    public static final byte[] verticalStep4 = {2, 12, 22, 32, 42, 52, 62, 72};
    public static final byte[] verticalStep3 = {4, 14, 24, 34, 44, 54, 64, 74};
    public static final byte[] verticalStep1 = {6, 16, 26, 36, 46, 56, 66, 76};
    public static final byte[] verticalStep2 = {8, 18, 28, 38, 48, 58, 68, 78};
    public static final byte[] horizontalStep0 = {0, 1, 2, 3, 4, 5, 6, 7};
    public static final byte[] horizontalStep4 = {8, 9, 10, 11, 12, 13, 14, 15};
    public static final byte[] horizontalStep3 = {16, 17, 18, 19, 20, 21, 22, 23};
    public static final byte[] horizontalStep1 = {25, 26, 27, 28, 29, 30, 31};
    public static final byte[] horizontalStep2 = {32, 33, 34, 35, 36, 37, 38, 39};
    /**
     * Looping sequence for goal, vat and key sprites: goalFrames for type 0, vatFrames for type 8
     * and twoFrames for keys. setupTile leaves it unset for gum and doors, which use fixed
     * single-frame tables instead.
     */
    public byte[] frames;
    /**
     * Grid cell used for screen placement and, for gum, for the tileAt lookup; door setup may move
     * it one cell right or down.
     */
    public int tileX;
    public int tileY;
    /**
     * Set to 5 by markHit and to 0 by setup, resetAnimation and clearTimer; no method in this
     * class counts it down.
     */
    public int timer;
    public int type;
    /**
     * For type 8 it blocks repeated contact effects until resetAnimation; for type 3 it tracks
     * whether the active frame is showing.
     */
    public boolean active;
    public Sprite sprite;
    /**
     * For keys it stays true until the first contact by a unit of type 1, then false until
     * resetAnimation, so a key unlocks only once per reset.
     */
    public boolean canTrigger;
    /**
     * Copied from type by setupSprite and passed to levelMap.setKeyUnlocked, so each key colour
     * unlocks by its own type number.
     */
    public int keyId;
    /**
     * Set once setFrame starts the opening sequence and cleared by resetAnimation; while it is
     * set, further setFrame calls return at once.
     */
    public boolean frameLocked;
    /**
     * Door variant from setupTile; values 0 to 4 pick a frame, and any other value matches no
     * branch, leaving the sprite's frame data unchanged.
     */
    public int frameIndex;
    /**
     * After setupTile a dir of 1 or 3 has become 0 or 2, and other values pass through;
     * updateAnimation draws 0 as horizontal and every other value as vertical.
     */
    public int orientation;

    public DoorTile(int doorType) {
        type = doorType;
    }

    /**
     * Key setup for types 13 to 17: the cache check loads each colour's image at most once for all
     * keys sharing that slot, while frames, keyId, timer and canTrigger are set on every call. For
     * any other type the image load is skipped but the same fields are still set.
     */
    public final void setupSprite(int x, int y) {
        sprite = new Sprite();
        tileX = x;
        tileY = y;
        keyId = type;
        String suffix = "_t.png";
        frames = twoFrames;

        if (type == 13) {
            if (GameLogic.imageCache[47] == null) {
                GameLogic.imageCache[47] = GraphicsHelper.loadImage(new StringBuffer().append("/key_red").append(suffix).toString());
            }
        } else if (type == 16) {
            if (GameLogic.imageCache[44] == null) {
                GameLogic.imageCache[44] = GraphicsHelper.loadImage(new StringBuffer().append("/key_blue").append(suffix).toString());
            }
        } else if (type == 14) {
            if (GameLogic.imageCache[48] == null) {
                GameLogic.imageCache[48] = GraphicsHelper.loadImage(new StringBuffer().append("/key_yellow").append(suffix).toString());
            }
        } else if (type == 17) {
            if (GameLogic.imageCache[45] == null) {
                GameLogic.imageCache[45] = GraphicsHelper.loadImage(new StringBuffer().append("/key_green").append(suffix).toString());
            }
        } else if (type == 15) {
            if (GameLogic.imageCache[46] == null) {
                GameLogic.imageCache[46] = GraphicsHelper.loadImage(new StringBuffer().append("/key_purple").append(suffix).toString());
            }
        }
        timer = 0;
        canTrigger = true;
    }

    /**
     * Setup for goal, gum, vat and door types; idx and dir are read only for type 18, and only the
     * vat branch resets active here.
     */
    public final void setupTile(int x, int y, int idx, int dir) {
        sprite = new Sprite();
        tileX = x;
        tileY = y;
        timer = 0;
        String suffix = "_t.png";

        if (type == 0) {
            frames = goalFrames;
            if (GameLogic.imageCache[41] == null) {
                GameLogic.imageCache[41] = GraphicsHelper.loadImage(new StringBuffer().append("/goal").append(suffix).toString());
            }
        } else if (type == 3) {
            if (GameLogic.imageCache[39] == null) {
                GameLogic.imageCache[39] = GraphicsHelper.loadImage(new StringBuffer().append("/gum").append(suffix).toString());
            }
        } else if (type == 8) {
            active = false;
            frames = vatFrames;
            if (GameLogic.imageCache[40] == null) {
                GameLogic.imageCache[40] = GraphicsHelper.loadImage(new StringBuffer().append("/vat").append(suffix).toString());
            }
        } else if (type == 18) {
            frameIndex = idx;
            orientation = dir;
            // finalX and finalY take the shifted cell. Example: dir 3 at cell (5, 7) becomes
            // orientation 2 at (6, 7) and loads the vertical sheet, while dir 1 at (5, 7) becomes
            // orientation 0 at (5, 8).
            int finalX = x;
            int finalY = y;

            // Orientations 3 and 1 map onto 2 and 0, shifted by one tile
            if (orientation == 3) {
                orientation = 2;
                finalX++;
            } else if (orientation == 1) {
                orientation = 0;
                finalY++;
            }

            // Orientation 2 loads the vertical sheet into slot 43; 0 and any other value load the
            // horizontal sheet into slot 42.
            if (orientation == 2) {
                if (GameLogic.imageCache[43] == null) {
                    GameLogic.imageCache[43] = GraphicsHelper.loadImage(new StringBuffer().append("/doors_vertical").append(suffix).toString());
                }
            } else {
                if (GameLogic.imageCache[42] == null) {
                    GameLogic.imageCache[42] = GraphicsHelper.loadImage(new StringBuffer().append("/doors_horizontal").append(suffix).toString());
                }
            }
            tileX = finalX;
            tileY = finalY;
        }
    }

    /**
     * Chooses frame data for the current type, places the sprite at levelMap's screen coordinates
     * for tileX and tileY, and appends it to a GameLogic actor list. Looping types pass true with
     * their frames sequence, while gum and doors pass false with one fixed frame.
     */
    public final void updateAnimation() {

        if (type == 0) {
            sprite.applyFrameData(goalAnim, true, frames);
        } else if (type == 8) {
            sprite.applyFrameData(vatAnim, true, frames);
            // The vat sprite is offset by (1, 1) after its frame data is applied.
            sprite.setPosition(1, 1);
        } else if (type == 3) {
            FrameInfo frame;
            // Gum shows as active when a unit stands on this cell.
            if ((frame = GameLogic.levelMap.tileAt(tileX, tileY)).unit != null) {
                active = true;
                sprite.applyFrameData(gumAnim, false, activeFrame);
            } else {
                active = false;
                sprite.applyFrameData(gumAnim, false, idleFrame);
            }
        } else if (type == 13) {
            sprite.applyFrameData(redKeyAnim, true, frames);
        } else if (type == 14) {
            sprite.applyFrameData(yellowKeyAnim, true, frames);
        } else if (type == 16) {
            sprite.applyFrameData(blueKeyAnim, true, frames);
        } else if (type == 15) {
            sprite.applyFrameData(purpleKeyAnim, true, frames);
        } else if (type == 17) {
            sprite.applyFrameData(greenKeyAnim, true, frames);
        } else if (type == 18) {
            byte[] anim = null;

            if (orientation == 0) {
                anim = horizontalDoorFrames;
                if (frameIndex == 0) {
                    sprite.applyFrameData(anim, false, horizontalFrame0);
                } else if (frameIndex == 1) {
                    sprite.applyFrameData(anim, false, horizontalFrame32);
                } else if (frameIndex == 2) {
                    sprite.applyFrameData(anim, false, horizontalFrame8);
                } else if (frameIndex == 3) {
                    sprite.applyFrameData(anim, false, horizontalFrame16);
                } else if (frameIndex == 4) {
                    sprite.applyFrameData(anim, false, horizontalFrame24);
                }
                // Horizontal doors are offset by (0, -3) and vertical doors by (-3, 0), after the
                // still frame is chosen.
                sprite.setPosition(0, -3);
            } else {
                anim = verticalDoorFrames;
                if (frameIndex == 0) {
                    sprite.applyFrameData(anim, false, verticalFrame0);
                } else if (frameIndex == 1) {
                    sprite.applyFrameData(anim, false, verticalFrame8);
                } else if (frameIndex == 2) {
                    sprite.applyFrameData(anim, false, verticalFrame2);
                } else if (frameIndex == 3) {
                    sprite.applyFrameData(anim, false, verticalFrame4);
                } else if (frameIndex == 4) {
                    sprite.applyFrameData(anim, false, verticalFrame6);
                }
                sprite.setPosition(-3, 0);
            }
        }
        // Placement and queuing run for every type, including a type no branch above matched;
        // doors go to actorsFourth, everything else to actorsFirst.
        sprite.placeAnimation(GameLogic.levelMap.screenX(tileX), GameLogic.levelMap.screenY(tileY));

        if (type == 18) {
            GameLogic.actorsFourth.addElement(sprite);
        } else {
            GameLogic.actorsFirst.addElement(sprite);
        }
    }

    /**
     * Applies the effect of this object's type to the unit touching its cell.
     */
    public final void onPlayerContact(Unit unit) {
        if (type == 0) {
            // Only a unit of type 1 starts the goal's special action; other units pass with no
            // effect.
            if (unit.type == 1) {
                unit.startSpecial();
            }
        } else if (type == 8) {
            // The vat acts once: after the first contact sets active, later contacts return at
            // once until resetAnimation clears it.
            if (active) {
                return;
            }
            unit.startStrike();
            active = true;
            sprite.visible = true;
            GameLogic.playTrack(GameLogic.soundIds[4]);
        } else if (type == 3) {
            // Gum has no guard, so each contact repeats resumeMove, the frame change and the
            // sound.
            unit.resumeMove();
            active = true;
            sprite.applyFrameData(gumAnim, false, activeFrame);
            GameLogic.playTrack(GameLogic.soundIds[3]);
        } else if (type == 13
                || type == 16
                || type == 17
                || type == 14
                || type == 15) {
            // A key is collected once and only by a unit of type 1; it hides its sprite, unlocks
            // keyId on the level map and clears canTrigger.
            if (!canTrigger) {
                return;
            }
            if (unit.type != 1) {
                return;
            }
            GameLogic.playTrack(GameLogic.soundIds[7]);
            sprite.visible = false;
            GameLogic.levelMap.setKeyUnlocked(keyId);
            canTrigger = false;
        }
    }

    /**
     * Restores the starting state: it reapplies frame data, makes vat and key sprites visible and
     * resets them, clears active, frameLocked or canTrigger as the type needs, and zeroes timer.
     * Unlike updateAnimation it neither repositions the sprite nor adds it to an actor list.
     */
    public final void resetAnimation() {
        if (type == 0) {
            sprite.applyFrameData(goalAnim, true, frames);
        } else if (type == 8) {
            sprite.applyFrameData(vatAnim, true, frames);
            sprite.visible = true;
            sprite.reset();
            active = false;
        } else if (type == 3) {
            FrameInfo frame;
            if ((frame = GameLogic.levelMap.tileAt(tileX, tileY)).unit != null) {
                active = true;
                sprite.applyFrameData(gumAnim, false, activeFrame);
            } else {
                active = false;
                sprite.applyFrameData(gumAnim, false, idleFrame);
            }
        } else if (type == 18) {
            byte[] anim = null;

            if (orientation == 0) {
                anim = horizontalDoorFrames;
                if (frameIndex == 0) {
                    sprite.applyFrameData(anim, false, horizontalFrame0);
                } else if (frameIndex == 1) {
                    sprite.applyFrameData(anim, false, horizontalFrame32);
                } else if (frameIndex == 2) {
                    sprite.applyFrameData(anim, false, horizontalFrame8);
                } else if (frameIndex == 3) {
                    sprite.applyFrameData(anim, false, horizontalFrame16);
                } else if (frameIndex == 4) {
                    sprite.applyFrameData(anim, false, horizontalFrame24);
                }
            } else {
                anim = verticalDoorFrames;
                if (frameIndex == 0) {
                    sprite.applyFrameData(anim, false, verticalFrame0);
                } else if (frameIndex == 1) {
                    sprite.applyFrameData(anim, false, verticalFrame8);
                } else if (frameIndex == 2) {
                    sprite.applyFrameData(anim, false, verticalFrame2);
                } else if (frameIndex == 3) {
                    sprite.applyFrameData(anim, false, verticalFrame4);
                } else if (frameIndex == 4) {
                    sprite.applyFrameData(anim, false, verticalFrame6);
                }
            }
            // Cleared so setFrame may play the opening sequence again.
            frameLocked = false;
        } else {
            // This branch takes every type other than 0, 3, 8 and 18; only types 13 to 17 get key
            // frame data, but all of them become visible, are reset and may trigger again.
            if (type == 13) {
                sprite.applyFrameData(redKeyAnim, true, frames);
            } else if (type == 14) {
                sprite.applyFrameData(yellowKeyAnim, true, frames);
            } else if (type == 16) {
                sprite.applyFrameData(blueKeyAnim, true, frames);
            } else if (type == 15) {
                sprite.applyFrameData(purpleKeyAnim, true, frames);
            } else if (type == 17) {
                sprite.applyFrameData(greenKeyAnim, true, frames);
            }
            sprite.visible = true;
            sprite.reset();
            canTrigger = true;
        }
        timer = 0;
    }

    /**
     * Sets timer to 5 and, if gum is showing its active frame, switches it back to idle; other
     * types only get the timer.
     */
    public final void markHit() {
        timer = 5;
        if (type == 3 && active) {
            active = false;
            sprite.applyFrameData(gumAnim, false, idleFrame);
        }
    }

    // Plays the opening animation once, only for the matching index
    public final void setFrame(int index) {
        if (frameLocked) {
            return;
        }
        // Example: a door with frameIndex 2 ignores setFrame(1), while setFrame(2) plays its step
        // sequence and locks until resetAnimation.
        if (index != frameIndex) {
            return;
        }
        byte[] anim = null;

        if (orientation == 0) {
            anim = horizontalDoorFrames;
            if (index == 0) {
                sprite.applyFrameData(anim, false, horizontalStep0);
            } else if (index == 1) {
                sprite.applyFrameData(anim, false, horizontalStep1);
            } else if (index == 2) {
                sprite.applyFrameData(anim, false, horizontalStep2);
            } else if (index == 3) {
                sprite.applyFrameData(anim, false, horizontalStep3);
            } else if (index == 4) {
                sprite.applyFrameData(anim, false, horizontalStep4);
            }
        } else {
            anim = verticalDoorFrames;
            if (index == 0) {
                sprite.applyFrameData(anim, false, verticalStep0);
            } else if (index == 1) {
                sprite.applyFrameData(anim, false, verticalStep1);
            } else if (index == 2) {
                sprite.applyFrameData(anim, false, verticalStep2);
            } else if (index == 3) {
                sprite.applyFrameData(anim, false, verticalStep3);
            } else if (index == 4) {
                sprite.applyFrameData(anim, false, verticalStep4);
            }
        }
        // The sprite is reset after the new frame data is applied, and frameLocked is set last so
        // any later matching call returns early.
        sprite.reset();
        frameLocked = true;
    }

    public final void clearTimer() {
        timer = 0;
    }
}
