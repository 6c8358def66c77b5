/*
 * Turns key codes from a MIDP Canvas into directions, select, the two soft keys, digits, star and
 * pound, and records held keys as bits in one static mask. Every direction and select also answers
 * to a digit key and to one letter in either case. Constructing a KeyClassifier sets the device
 * codes for the whole class, since all state is static. Until then the direction and select codes
 * are 0, so only their letter and digit aliases match. addKeyFlag and removeKeyFlag set and clear
 * the mask's bits on press and release.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyClassifier {
    private static int upCode;
    private static int downCode;
    private static int leftCode;
    private static int rightCode;
    private static int selectCode;

    /**
     * The values 1000 and 2000 hold only until initCodes replaces them with -6 and -7.
     */
    private static int leftSoftKeyCode = 1000;
    private static int rightSoftKeyCode = 2000;

    /**
     * The mask is shared by all callers. Bits 0 to 4 are up, down, left, right and select, bits 5
     * to 14 are digits 0 to 9, bit 15 is star, bit 16 is pound, and bits 17 and 18 are the left
     * and right soft keys.
     */
    public static int flags;


    /**
     * The canvas is only checked for null; none of its methods are called.
     */
    public KeyClassifier(Canvas canvas) throws IllegalArgumentException {
        initCodes(canvas);
    }


    private static void initCodes(Canvas canvas) {
        if (canvas == null) {
            throw new IllegalArgumentException("canvas");
        }

        // Fixed device key codes for the arrow and select keys and the two soft keys
        leftSoftKeyCode = -6;
        rightSoftKeyCode = -7;
        upCode = -1;
        downCode = -2;
        leftCode = -3;
        rightCode = -4;
        selectCode = -5;
    }
    
    // Each row matches a lower-case letter, its upper-case form and one digit key
    private static final boolean matchesGroup(int row, int code) {
        // A row outside 0 to 9 matches nothing. For example, row 2 matches 't', 'T' and KEY_NUM2.
        boolean ret = false;
        switch (row) {
        case 0: ret = (code == 'm' || code == 'M' || code == Canvas.KEY_NUM0); break;
        case 1: ret = (code == 'r' || code == 'R' || code == Canvas.KEY_NUM1); break;
        case 2: ret = (code == 't' || code == 'T' || code == Canvas.KEY_NUM2); break;
        case 3: ret = (code == 'y' || code == 'Y' || code == Canvas.KEY_NUM3); break;
        case 4: ret = (code == 'f' || code == 'F' || code == Canvas.KEY_NUM4); break;
        case 5: ret = (code == 'g' || code == 'G' || code == Canvas.KEY_NUM5); break;
        case 6: ret = (code == 'h' || code == 'H' || code == Canvas.KEY_NUM6); break;
        case 7: ret = (code == 'v' || code == 'V' || code == Canvas.KEY_NUM7); break;
        case 8: ret = (code == 'b' || code == 'B' || code == Canvas.KEY_NUM8); break;
        case 9: ret = (code == 'n' || code == 'N' || code == Canvas.KEY_NUM9); break;
        default: break;
        }

        return ret;        
    }


    public static final boolean isUp(int code) {
        boolean matched = false;

        // Zero is rejected first, so a direction code still at 0 before initCodes runs can never
        // match.
        if (code == 0) {
            return false;
        }

        // Up is device code -1, 't', 'T' or KEY_NUM2.
        matched = (code == upCode) || matchesGroup(2, code);
            
        if (!matched) {
            return false;
        }

            return true;
    }
    
    public static final boolean isDown(int code) {
        boolean matched = false;

        if (code == 0) {
            return false;
        }

        // Down is device code -2, 'b', 'B' or KEY_NUM8.
        matched = (code == downCode) || matchesGroup(8, code);

        if (!matched) {
            return false;
        }

            return true;
    }

    public static final boolean isLeft(int code) {
        boolean matched = false;

        if (code == 0) {
            return false;
        }

        // Left is device code -3, 'f', 'F' or KEY_NUM4.
        matched = (code == leftCode) || matchesGroup(4, code);

        if (!matched) {
            return false;
        }    

            return true;
    }

    public static final boolean isRight(int code) {
        boolean matched = false;

        if (code == 0) {
            return false;
        }

        // Right is device code -4, 'h', 'H' or KEY_NUM6.
        matched = (code == rightCode) || matchesGroup(6, code);

        if (!matched) {
            return false;
        }

            return true;
    }
    
    public static final boolean isSelect(int code) {
        boolean matched = false;

        if (code == 0) {
            return false;
        }

        // Select is device code -5, 'g', 'G' or KEY_NUM5.
        matched = (code == selectCode) || matchesGroup(5, code);

        if (!matched) {
            return false;
        }

        return true;
    }

    
    public static final boolean isLeftSoftKey(int code) {
        if (code == 0) {
            return false;
        }
            
        // The soft keys have no letter or digit alias.
        if (code == leftSoftKeyCode) {
            return true;
    	} else {
            return false;
    	}
    }
    
    
    public static final boolean isRightSoftKey(int code) {
        if (code == 0) {
            return false;
        }
        
    	if (code == rightSoftKeyCode) {
            return true;
    	}

    	return false;
    }
    
    
    private static boolean isStar(int code) {
        if (code == 0) {
            return false;
        }        
        // Star also answers to 'u' and 'U', and pound answers to 'j' and 'J'.
        if (code == Canvas.KEY_STAR || code == 'u' || code == 'U') {
            return true;
        }
        
        return false;
    }
    
    
    private static boolean isPound(int code) {
        if (code == 0) {
            return false;
        }
        if (code == Canvas.KEY_POUND || code == 'j' || code == 'J') {
            return true;
        }  
        
        return false;
    }
    
    /**
     * At most one group bit (0 to 4) and at most one key bit (5 to 18) are set per call. A digit
     * key can set both, for example KEY_NUM2 sets bit 0 for up and bit 7 for the digit.
     */
    public static int addKeyFlag(int code) {
        // The else-if chain sets at most one group bit, with select tested first.
        if (isSelect(code)) {
            flags |= (1 << 4);
        } else if (isLeft(code)) {
            flags |= (1 << 2);
        } else if (isRight(code)) {
            flags |= (1 << 3);
        } else if(isUp(code)) {
            flags |= (1 << 0);
        } else if(isDown(code)) {
            flags |= (1 << 1);
        }

        // KEY_NUM0 to KEY_NUM9 are the consecutive codes '0' to '9'. For example, KEY_NUM7 is 55,
        // giving bit 55 - 48 + 5 = 12. A letter alias such as 't' sets only its group bit.
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            flags |= (1 << (code - Canvas.KEY_NUM0 + 5));
        } else if(isStar(code)) {
            flags |= (1 << 15);
        } else if(isPound(code)) {
            flags |= (1 << 16);
        } else if(isLeftSoftKey(code)) {
            flags |= (1 << 17);
        } else if(isRightSoftKey(code)) {
            flags |= (1 << 18);
        }

        // The returned mask also holds bits set by earlier calls that have not been cleared.
        return flags;
    }

 
    /**
     * Clearing mirrors addKeyFlag bit for bit. A bit that is already clear stays unchanged.
     * Because aliases share one group bit, releasing 'T' clears up even if KEY_NUM2 is still held.
     */
    public static int removeKeyFlag(int code) {
        if (isSelect(code)) {
            flags &= ~(1 << 4);
        } else if (isLeft(code)) {
            flags &= ~(1 << 2);
        } else if (isRight(code)) {
            flags &= ~(1 << 3);
        } else if(isUp(code)) {
            flags &= ~(1 << 0);
        } else if(isDown(code)) {
            flags &= ~(1 << 1); 
        }

        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            flags &= ~(1 << (code - Canvas.KEY_NUM0 + 5));
        } else if(isStar(code)) {
            flags &= ~(1 << 15);
        } else if(isPound(code)) {
            flags &= ~(1 << 16);
        } else if(isLeftSoftKey(code)) {
            flags &= ~(1 << 17);
        } else if(isRightSoftKey(code)) {
            flags &= ~(1 << 18);
        }

        return flags;
    }
}
