import javax.microedition.lcdui.Canvas;

/**
 * Maps raw key codes to bits in the shared flags word. All state is static, so every instance and
 * caller shares the same codes and flags.
 */
public final class KeyClassifier {
    private static int tCode;
    private static int bCode;
    private static int fCode;
    private static int hCode;
    private static int gCode;

    private static int specialCodeOne = 1000;
    private static int specialCodeTwo = 2000;

    public static int flags;


    /**
     * The canvas is only checked for null; the codes set are the same fixed values for any canvas.
     */
    public KeyClassifier(Canvas n) throws IllegalArgumentException {
        initCodes(n);
    }


    private static void initCodes(Canvas n) {
        if (n == null) {
            throw new IllegalArgumentException("n");
        }

        // Fixed device key codes for the groups and the two special keys
        specialCodeOne = -6;
        specialCodeTwo = -7;
        tCode = -1;
        bCode = -2;
        fCode = -3;
        hCode = -4;
        gCode = -5;
    }
    
    // Each row matches a lower-case letter, its upper-case form and one digit key
    private static final boolean matchesGroup(int row, int code) {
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


    public static final boolean isGroupT(int code) {
        boolean one = false;

        // Zero is rejected before any comparison, so it never sets a flag.
        if (code == 0) {
            return false;
        }

        one = (code == tCode) || matchesGroup(2, code);
            
        if (!one) {
            return false;
        }

            return true;
    }
    
    public static final boolean isGroupB(int code) {
        boolean one = false;

        if (code == 0) {
            return false;
        }

        one = (code == bCode) || matchesGroup(8, code);

        if (!one) {
            return false;
        }

            return true;
    }

    public static final boolean isGroupF(int code) {
        boolean one = false;

        if (code == 0) {
            return false;
        }

        one = (code == fCode) || matchesGroup(4, code);

        if (!one) {
            return false;
        }    

            return true;
    }

    public static final boolean isGroupH(int code) {
        boolean one = false;

        if (code == 0) {
            return false;
        }

        one = (code == hCode) || matchesGroup(6, code);

        if (!one) {
            return false;
        }

            return true;
    }
    
    public static final boolean isGroupG(int code) {
        boolean one = false;

        if (code == 0) {
            return false;
        }

        one = (code == gCode) || matchesGroup(5, code);

        if (!one) {
            return false;
        }

        return true;
    }

    
    public static final boolean isSpecialOne(int code) {
        if (code == 0) {
            return false;
        }
            
        if (code == specialCodeOne) {
            return true;
    	} else {
            return false;
    	}
    }
    
    
    public static final boolean isSpecialTwo(int code) {
        if (code == 0) {
            return false;
        }
        
    	if (code == specialCodeTwo) {
            return true;
    	}

    	return false;
    }
    
    
    private static boolean isKeyU(int code) {
        if (code == 0) {
            return false;
        }        
        if (code == Canvas.KEY_STAR || code == 117 || code == 85) {
            return true;
        }
        
        return false;
    }
    
    
    private static boolean isKeyJ(int code) {
        if (code == 0) {
            return false;
        }
        if (code == Canvas.KEY_POUND || code == 106 || code == 74) {
            return true;
        }  
        
        return false;
    }
    
    /**
     * At most one group bit (0 to 4) and at most one key bit (5 to 18) are set per call. A digit
     * key can set both, for example KEY_NUM2 sets bit 0 for group T and bit 7 for the digit.
     */
    public static int addKeyFlag(int code) {
        // Group order matters only if two groups share a code; with the fixed codes here none do.
        if (isGroupG(code)) {
            flags |= (1 << 4);
        } else if (isGroupF(code)) {
            flags |= (1 << 2);
        } else if (isGroupH(code)) {
            flags |= (1 << 3);
        } else if(isGroupT(code)) {
            flags |= (1 << 0);
        } else if(isGroupB(code)) {
            flags |= (1 << 1);
        }

        // Digits take bits 5 to 14, so KEY_NUM0 maps to bit 5 and KEY_NUM9 to bit 14.
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            flags |= (1 << (code - Canvas.KEY_NUM0 + 5));
        } else if(isKeyU(code)) {
            flags |= (1 << 15);
        } else if(isKeyJ(code)) {
            flags |= (1 << 16);
        } else if(isSpecialOne(code)) {
            flags |= (1 << 17);
        } else if(isSpecialTwo(code)) {
            flags |= (1 << 18);
        }

        return flags;
    }

 
    /**
     * Mirrors addKeyFlag bit for bit, so a press and release of the same code leave the other bits
     * untouched.
     */
    public static int removeKeyFlag(int code) {
        if (isGroupG(code)) {
            flags &= ~(1 << 4);
        } else if (isGroupF(code)) {
            flags &= ~(1 << 2);
        } else if (isGroupH(code)) {
            flags &= ~(1 << 3);
        } else if(isGroupT(code)) {
            flags &= ~(1 << 0);
        } else if(isGroupB(code)) {
            flags &= ~(1 << 1); 
        }

        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            flags &= ~(1 << (code - Canvas.KEY_NUM0 + 5));
        } else if(isKeyU(code)) {
            flags &= ~(1 << 15);
        } else if(isKeyJ(code)) {
            flags &= ~(1 << 16);
        } else if(isSpecialOne(code)) {
            flags &= ~(1 << 17);
        } else if(isSpecialTwo(code)) {
            flags &= ~(1 << 18);
        }

        return flags;
    }
}
