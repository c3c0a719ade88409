/*
 * Holds fixed tuning tables as interface constants, implicitly public, static and final, though
 * the arrays they point to can still be changed. Most one-dimensional tables share a five-entry
 * length. The sparser tables are built by the nested Tables class while the interface initializes,
 * and any element it does not set stays at Java's default zero.
 */
package unnamed;

public interface GameTables {

    /**
     * Each of the five rows is a pair whose first value does not exceed its second.
     */
    int[][] targetTimeRanges = new int[][] {
        {2000, 2100},
        {1400, 1900},
        {1200, 1400},
        {900, 1100},
        {800, 900},
    };

    /**
     * Only indices 0, 1 and 3 are set, so this yields {25, 10, 0, 10, 0}.
     */
    byte[] startPower = Tables.createStartPower();

    byte[] powerDrain = {2, 2, 2, 2, 2};

    byte[] powerDownChances = {30, 25, 30, 32, 35};

    byte[] powerUpChances = {50, 45, 40, 38, 35};

    /**
     * Index 0 is left unset, giving {0, 5, 5, 5, 5}.
     */
    byte[] refillChances = Tables.createRefillChances();

    /**
     * Same contents as refillChances but a separate array, so changing one leaves the other
     * intact.
     */
    byte[] emptyChances = Tables.createEmptyChances();

    byte[] timeLossChances = {10, 10, 15, 10, 10};

    byte[] timeGainChances = {10, 10, 5, 10, 10};

    int[] ammoRegenMillis = {3000, 4000, 5000, 5000, 5000};

    byte[] powerGain = {10, 10, 10, 9, 9};

    /** 7 rows × 4 columns. */
    int[][] routeTable = Tables.createRouteTable();

    /** 6 rows × 6 columns. */
    int[][] statTable = Tables.createStatTable();

    /** 6 rows × 6 columns. */
    int[][] levelTable = Tables.createLevelTable();

    int[] dimsA = {105, 32, 23, 8};

    int[] dimsB = {97, 24, 23, 8};

    int[] dimsC = {49, 49, 27, 21};

    int[] dimsD = Tables.createDimsD();

    /**
     * Declared long, so each int literal widens to a long element.
     */
    long[] timeLimits = {135000, 120000, 90000, 80000, 75000};

    /** Builds the tables above: a class, as CLDC interfaces hold no methods. */
    final class Tables {

    static byte[] createStartPower() {
        byte[] t = new byte[5];
        t[0] = 25;
        t[1] = 10;
        t[3] = 10;
        return t;
    }

    static byte[] createRefillChances() {
        byte[] t = new byte[5];
        t[1] = 5;
        t[2] = 5;
        t[3] = 5;
        t[4] = 5;
        return t;
    }

    static byte[] createEmptyChances() {
        byte[] t = new byte[5];
        t[1] = 5;
        t[2] = 5;
        t[3] = 5;
        t[4] = 5;
        return t;
    }

    /**
     * Row 3 is the only row with all four columns set; row 6 leaves column 0 at zero and every
     * other row leaves column 1 at zero.
     */
    static int[][] createRouteTable() {
        int[][] t = new int[7][];
        t[0] = new int[4]; t[0][0] = 31; t[0][2] = 24; t[0][3] = 30;
        t[1] = new int[4]; t[1][0] = 71; t[1][2] = 26; t[1][3] = 28;
        t[2] = new int[4]; t[2][0] = 55; t[2][2] = 16; t[2][3] = 29;
        t[3] = new int[] {114, 41, 17, 29};
        t[4] = new int[4]; t[4][0] = 97; t[4][2] = 17; t[4][3] = 24;
        t[5] = new int[4]; t[5][0] = 114; t[5][2] = 17; t[5][3] = 24;
        t[6] = new int[4]; t[6][1] = 2; t[6][2] = 31; t[6][3] = 30;
        return t;
    }

    /**
     * Rows come in identical pairs (0 and 1, 2 and 3, 4 and 5), each pair member a separate array;
     * rows 2 and 3 keep column 0 at zero.
     */
    static int[][] createStatTable() {
        int[][] t = new int[6][];
        t[0] = new int[] {76, 54, 38, 13, -4, 8};
        t[1] = new int[] {76, 54, 38, 13, -4, 8};
        t[2] = new int[6]; t[2][1] = 51; t[2][2] = 49; t[2][3] = 19; t[2][4] = -9; t[2][5] = 5;
        t[3] = new int[6]; t[3][1] = 51; t[3][2] = 49; t[3][3] = 19; t[3][4] = -9; t[3][5] = 5;
        t[4] = new int[] {21, 32, 54, 17, -12, 5};
        t[5] = new int[] {21, 32, 54, 17, -12, 5};
        return t;
    }

    /**
     * Rows 2 to 5 differ only in the last column (5, 9, 12, 14); row 1 leaves that column at zero
     * and row 0 leaves column 0 at zero.
     */
    static int[][] createLevelTable() {
        int[][] t = new int[6][];
        t[0] = new int[6]; t[0][1] = 32; t[0][2] = 21; t[0][3] = 19; t[0][4] = -2; t[0][5] = 1;
        t[1] = new int[6]; t[1][0] = 76; t[1][1] = 32; t[1][2] = 29; t[1][3] = 22; t[1][4] = -6;
        t[2] = new int[] {76, 32, 29, 22, -6, 5};
        t[3] = new int[] {76, 32, 29, 22, -6, 9};
        t[4] = new int[] {76, 32, 29, 22, -6, 12};
        t[5] = new int[] {76, 32, 29, 22, -6, 14};
        return t;
    }

    /**
     * Yields {131, 0, 27, 21}, whose last two values match dimsC.
     */
    static int[] createDimsD() {
        int[] t = new int[4];
        t[0] = 131;
        t[2] = 27;
        t[3] = 21;
        return t;
    }
    }
}
