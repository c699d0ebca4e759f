/*
 * Turns device key codes into game actions and into a bitmask of held keys. init must run first,
 * because the direction and fire tests ask the canvas for game actions and init sets the soft key
 * codes to -6 and -7. pressKey and releaseKey set and clear bits in the shared keyState: up 1,
 * down 2, left 4, right 8, fire 0x10, digits in bits 5-14, star 0x8000, hash 0x10000, left soft
 * 0x20000 and right soft 0x40000.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyInput {

    private static Canvas canvas;
    private static int keyCodeA;
    private static int keyCodeB;
    /**
     * These values hold only until init replaces them.
     */
    private static int leftSoftKeyCode = 1000;
    private static int rightSoftKeyCode = 2000;

    public static int keyState = 0;

    public static void init(Canvas c) {
        if (c == null) {
            throw new IllegalArgumentException("n");
        }

        canvas = c;

        canvas.getKeyCode(Canvas.UP);
        canvas.getKeyCode(Canvas.DOWN);
        canvas.getKeyCode(Canvas.LEFT);
        canvas.getKeyCode(Canvas.RIGHT);

        canvas.getKeyCode(Canvas.FIRE);
        // A and B are matched by exact code only.
        keyCodeA = canvas.getKeyCode(Canvas.GAME_A);
        keyCodeB = canvas.getKeyCode(Canvas.GAME_B);

        leftSoftKeyCode = -6;
        rightSoftKeyCode = -7;

    }

    /**
     * Code 0 is never treated as a key. Codes of 1000 or more skip getGameAction, and keypad 2
     * counts as up whatever the device mapping.
     */
    public static final boolean isUp(int code) {
        if (code == 0) {
            return false;
        }

        if ((code < 1000 && canvas.getGameAction(code) == Canvas.UP) || code == Canvas.KEY_NUM2) {
            return true;
        }

        return false;
    }

    public static final boolean isDown(int code) {
        if (code == 0) {
            return false;
        }

        if ((code < 1000 && canvas.getGameAction(code) == Canvas.DOWN) || code == Canvas.KEY_NUM8) {
            return true;
        }

        return false;
    }

    public static final boolean isLeft(int code) {
        if (code == 0) {
            return false;
        }

        if ((code < 1000 && canvas.getGameAction(code) == Canvas.LEFT) || code == Canvas.KEY_NUM4) {
            return true;
        }

        return false;
    }

    public static final boolean isRight(int code) {
        if (code == 0) {
            return false;
        }

        if ((code < 1000 && canvas.getGameAction(code) == Canvas.RIGHT) || code == Canvas.KEY_NUM6) {
            return true;
        }

        return false;
    }

    public static final boolean isFire(int code) {
        if (code == 0) {
            return false;
        }
        // Keypad 5 also counts as fire, whatever the device mapping.
        if (code == Canvas.KEY_NUM5 || (code < 1000 && canvas.getGameAction(code) == Canvas.FIRE)) {
            return true;
        }
        return false;
    }

    public static final boolean isKeyA(int code) {
        if (code == 0) {
            return false;
        }
        if (code == keyCodeA) {
            return true;
        }
        return false;
    }

    public static final boolean isKeyB(int code) {
        if (code == 0) {
            return false;
        }
        if (code == keyCodeB) {
            return true;
        }

        return false;
    }

    public static final boolean isLeftSoftKey(int code) {
        if (code == 0) {
            return false;
        }

        if (code == leftSoftKeyCode)
            return true;
        return false;
    }

    public static final boolean isRightSoftKey(int code) {
        if (code == 0) {
            return false;
        }

        if (code == rightSoftKeyCode)
            return true;
        return false;
    }

    public static final int getLeftSoftKeyCode() {
        return leftSoftKeyCode;
    }

    public static final int getRightSoftKeyCode() {
        return rightSoftKeyCode;
    }

    /**
     * Only the first match among fire, left, right, up and down sets a bit, so this order decides
     * overlaps. Digits are tested separately and can add a second bit: keypad 5 (code 53) sets
     * fire 0x10 and 1 << 10, giving 0x410 from an empty state.
     */
    public static int pressKey(int code) {
        if (isFire(code))
            keyState |= 0x10;
        else if (isLeft(code))
            keyState |= 4;
        else if (isRight(code))
            keyState |= 8;
        else if (isUp(code))
            keyState |= 1;
        else if (isDown(code))
            keyState |= 2;

        // digit keys 0-9 take bits 5 to 14
        if (code >= 48 && code <= 57)
            keyState |= (1 << (code - 48 + 5));
        else if (code == 42)//*
            keyState |= 0x8000;
        else if (code == 35)//#
            keyState |= 0x10000;
        else if (isLeftSoftKey(code))//left soft
            keyState |= 0x20000;
        else if (isRightSoftKey(code))//right soft
            keyState |= 0x40000;

        return keyState;
    }


    /**
     * Clears exactly the bits pressKey sets for the same code, so each press must be paired with a
     * release of that code.
     */
    public static int releaseKey(int code) {

        if (isFire(code))
            keyState &= ~0x10;
        else if (isLeft(code))
            keyState &= ~4;
        else if (isRight(code))
            keyState &= ~8;
        else if (isUp(code))
            keyState &= ~1;
        else if (isDown(code))
            keyState &= ~2;

        if (code >= 48 && code <= 57)
            keyState &= ~(1 << (code - 48 + 5));
        else if (code == 42)//*
            keyState &= ~0x8000;
        else if (code == 35)//#
            keyState &= ~0x10000;
        else if (isLeftSoftKey(code))//left soft
            keyState &= ~0x20000;
        else if (isRightSoftKey(code))//right soft
            keyState &= ~0x40000;

        return keyState;
    }

}
