/**
 * Maps the game's resource names to fixed integer positions and builds index tables over those
 * positions. resourceNames fixes the index of each name. effectIds and pickupIds list the
 * contiguous index runs of the "effect" and "mapEat" names. lookupTable holds 26 rows of such
 * indices, built once by Table.initLookupTable when the interface's fields are initialized. Every
 * number in the three tables is a position in resourceNames, so inserting, removing or reordering
 * a name shifts each later index and all tables must be renumbered with it.
 */
public interface GameResources {
    String[] resourceNames = {
            "player","02_enemy3", "03_enemy4", "04_enemy5", "05_enemy6",
            "00_boss1_2", "01_boss1_2", "02_boss3",
            "00_effect_flash", "01_effect_eyes", "02_effect_vertigo", "03_effect_line", "04_effect_aoyi",
            "05_effect_OSP1", "06_effect_OSP2", "07_effect_blood", "08_effect_breaking", "09_effect_getThing",
            "00_mapEat_cake", "01_mapEat_chicken", "02_mapEat_ark", "03_mapEat_drink", "04_mapEat_doChicken",
            "05_mapEat_doPig", "06_mapEat_smaMoney", "07_mapEat_gold",
            "02_enemy3_bullet", "00_boss1_bullet", "01_boss2_bullet",
            "trap_jackstraw", "trap_barrel", "trap_rock","trap_stick","trap_clamp","trap_thief",
            "00_playerbullet1", "01_playerbullet2",
            "shadow", "dailog", "stagesprite","misson","arrowhead"
    };

    // 查找表定义
    int[] effectIds = {8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    /**
     * Covers 18 through 25, the eight "mapEat" names, just as effectIds above covers 8 through 17,
     * the ten "effect" names; both are bare index runs, so adding a name inside either block means
     * widening the run and renumbering everything after it.
     */
    int[] pickupIds = {18, 19, 20, 21, 22, 23, 24, 25};

    // in a class of its own: MicroEmulator's class rewriting breaks calls to static interface methods
    int[][] lookupTable = Table.initLookupTable();
    /**
     * Returns a ragged table of 26 rows, each a separately allocated array of resourceNames
     * indices. Every row is filled from slot 1 to its last slot; slot 0 is never assigned and
     * keeps Java's default 0, which as an index is "player".
     */
    final class Table { static int[][] initLookupTable(){
        // Only the outer array is allocated here; each row gets its exact length below, so a row's
        // length minus one equals its number of entries, from 13 (rows 2 and 22) to 20 (row 20).
        int[][] table = new int[26][];
        
        // Row 0 has 15 entries: the shared seven, then 1, 26, 2, 3, 7, and only three traps, 30,
        // 32 and 34.
        table[0] = new int[16];
        // Slots 1 to 7 hold the same seven indices in every row, "00_playerbullet1",
        // "01_playerbullet2", "dailog", "shadow", "stagesprite", "misson", "arrowhead"; 38
        // precedes 37 each time, so the order differs from resourceNames.
        table[0][1] = 35; table[0][2] = 36; table[0][3] = 38; table[0][4] = 37;
        // From slot 8 on, enemy and boss indices (1 to 7) appear, each bullet right after its
        // owner: 1 ("02_enemy3") is followed by 26 ("02_enemy3_bullet") in every row that has it,
        // likewise 5 by 27 and 6 by 28.
        table[0][5] = 39; table[0][6] = 40; table[0][7] = 41; table[0][8] = 1;
        table[0][9] = 26; table[0][10] = 2; table[0][11] = 3; table[0][12] = 7;
        // The trap indices 29 to 34 close each row in ascending order; only rows 0, 2 and 22 lack
        // some or all of them.
        table[0][13] = 30; table[0][14] = 32; table[0][15] = 34;

        // Row 1 holds 1, 26, 2, 4 and all six traps, 17 entries; row 8 repeats these values in its
        // own array.
        table[1] = new int[18];
        table[1][1] = 35; table[1][2] = 36; table[1][3] = 38; table[1][4] = 37;
        table[1][5] = 39; table[1][6] = 40; table[1][7] = 41; table[1][8] = 1;
        table[1][9] = 26; table[1][10] = 2; table[1][11] = 4; table[1][12] = 29;
        table[1][13] = 30; table[1][14]= 31;table[1][15] = 32; table[1][16]= 33;
        table[1][17] = 34;

        // Row 2 has no 1/26 pair: it lists 4, the 6/28 pair and traps 30, 32, 33 only.
        table[2] = new int[14];
        table[2][1] = 35; table[2][2] = 36; table[2][3] = 38; table[2][4] = 37;
        table[2][5] = 39; table[2][6] = 40; table[2][7] = 41; table[2][8] = 4;
        table[2][9] = 6;  table[2][10]= 28; table[2][11]= 30; table[2][12]= 32;
        table[2][13] = 33;

        // Row 3 lists 3, the 6/28 pair, then all six traps.
        table[3] = new int[17];
        table[3][1] = 35; table[3][2] = 36; table[3][3] = 38; table[3][4] = 37;
        table[3][5] = 39; table[3][6] = 40; table[3][7] = 41; table[3][8] = 3;
        table[3][9] = 6;  table[3][10]= 28; table[3][11]= 29; table[3][12]= 30;
        table[3][13] = 31;table[3][14]= 32; table[3][15]= 33; table[3][16]= 34;

        // Row 4 lists 2, 3, 4 with no bullet index; row 14 repeats it.
        table[4] = new int[17];
        table[4][1] = 35; table[4][2] = 36; table[4][3] = 38; table[4][4] = 37;
        table[4][5] = 39; table[4][6] = 40; table[4][7] = 41; table[4][8] = 2;
        table[4][9] = 3;  table[4][10]= 4;  table[4][11]= 29; table[4][12]= 30;
        table[4][13] = 31;table[4][14]= 32; table[4][15]= 33; table[4][16]= 34;

        // Row 5 lists 1, 26, 3 before the traps; row 18 repeats it.
        table[5] = new int[17];
        table[5][1] = 35; table[5][2] = 36; table[5][3] = 38; table[5][4] = 37;
        table[5][5] = 39; table[5][6] = 40; table[5][7] = 41; table[5][8] = 1;
        table[5][9] = 26; table[5][10]= 3;  table[5][11]= 29; table[5][12]= 30;
        table[5][13] = 31;table[5][14]= 32; table[5][15]= 33; table[5][16]= 34;

        // Row 6 has a single enemy index, 6, with its bullet 28.
        table[6] = new int[16];
        table[6][1] = 35; table[6][2] = 36; table[6][3] = 38; table[6][4] = 37;
        table[6][5] = 39; table[6][6] = 40; table[6][7] = 41; table[6][8] = 6;
        table[6][9] = 28; table[6][10]= 29; table[6][11]= 30; table[6][12]= 31;
        table[6][13] = 32;table[6][14]= 33; table[6][15]= 34;

        // Row 7 lists 2 and 3 only, with no bullet index; row 25 repeats it.
        table[7] = new int[16];
        table[7][1] = 35; table[7][2] = 36; table[7][3] = 38; table[7][4] = 37;
        table[7][5] = 39; table[7][6] = 40; table[7][7] = 41; table[7][8] = 2;
        table[7][9] = 3;  table[7][10]= 29; table[7][11]= 30; table[7][12]= 31;
        table[7][13] = 32;table[7][14]= 33; table[7][15]= 34;

        table[8] = new int[18];
        table[8][1] = 35; table[8][2] = 36; table[8][3] = 38; table[8][4] = 37;
        table[8][5] = 39; table[8][6] = 40; table[8][7] = 41; table[8][8] = 1;
        table[8][9] = 26; table[8][10]= 2; table[8][11]= 4; table[8][12]= 29;
        table[8][13] = 30; table[8][14]= 31;table[8][15] = 32; table[8][16]= 33;
        table[8][17] = 34;

        // Row 9 lists 1, 26, 4 before the traps.
        table[9] = new int[17];
        table[9][1] = 35; table[9][2] = 36; table[9][3] = 38; table[9][4] = 37;
        table[9][5] = 39; table[9][6] = 40; table[9][7] = 41; table[9][8] = 1;
        table[9][9] = 26; table[9][10]= 4; table[9][11]= 29; table[9][12]= 30;
        table[9][13] = 31;table[9][14]= 32;table[9][15] = 33; table[9][16]= 34;

        // Row 10 lists 1, 26, 2, 3; row 13 repeats it.
        table[10] = new int[18];
        table[10][1] = 35; table[10][2] = 36; table[10][3] = 38; table[10][4] = 37;
        table[10][5] = 39; table[10][6] = 40; table[10][7] = 41; table[10][8] = 1;
        table[10][9] = 26; table[10][10]= 2; table[10][11]= 3; table[10][12]= 29;
        table[10][13] = 30; table[10][14]= 31;table[10][15] = 32; table[10][16]= 33;
        table[10][17] = 34;

        // Row 11 lists 1, 26, 2, 3, 4 and all traps; rows 17, 19, 21 and 23 repeat it, each as a
        // distinct array.
        table[11] = new int[19];
        table[11][1] = 35; table[11][2] = 36; table[11][3] = 38; table[11][4] = 37;
        table[11][5] = 39; table[11][6] = 40; table[11][7] = 41; table[11][8] = 1;
        table[11][9] = 26; table[11][10]= 2; table[11][11]= 3; table[11][12]= 4;
        table[11][13] = 29; table[11][14]= 30;table[11][15] = 31; table[11][16]= 32;
        table[11][17] = 33; table[11][18]= 34;

        // Row 12 adds the 6/28 pair to 1, 26, 2, 3, giving 19 entries.
        table[12] = new int[20];
        table[12][1] = 35; table[12][2] = 36; table[12][3] = 38; table[12][4] = 37;
        table[12][5] = 39; table[12][6] = 40; table[12][7] = 41; table[12][8] = 1;
        table[12][9] = 26; table[12][10]= 2; table[12][11]= 3; table[12][12]= 6;
        table[12][13] = 28; table[12][14]= 29;table[12][15] = 30; table[12][16]= 31;
        table[12][17] = 32; table[12][18]= 33;table[12][19] = 34;


        table[13] = new int[18];
        table[13][1] = 35; table[13][2] = 36; table[13][3] = 38; table[13][4] = 37;
        table[13][5] = 39; table[13][6] = 40; table[13][7] = 41; table[13][8] = 1;
        table[13][9] = 26; table[13][10]= 2; table[13][11]= 3;
        table[13][12] = 29;table[13][13] = 30; table[13][14]= 31; table[13][15] = 32;
        table[13][16]= 33; table[13][17] = 34;

        table[14] = new int[17];
        table[14][1] = 35; table[14][2] = 36; table[14][3] = 38; table[14][4] = 37;
        table[14][5] = 39; table[14][6] = 40; table[14][7] = 41; table[14][8] = 2;
        table[14][9] = 3; table[14][10]= 4;
        table[14][11] = 29;table[14][12] = 30; table[14][13]= 31; table[14][14] = 32;
        table[14][15]= 33; table[14][16] = 34;

        // Row 15 lists 1, 26, 2 before the traps.
        table[15] = new int[17];
        table[15][1] = 35; table[15][2] = 36; table[15][3] = 38; table[15][4] = 37;
        table[15][5] = 39; table[15][6] = 40; table[15][7] = 41; table[15][8] = 1;
        table[15][9] = 26; table[15][10]= 2;
        table[15][11] = 29;table[15][12] = 30; table[15][13]= 31; table[15][14] = 32;
        table[15][15]= 33; table[15][16] = 34;

        // Row 16 lists 1, 26, 3, 4, skipping 2.
        table[16] = new int[18];
        table[16][1] = 35; table[16][2] = 36; table[16][3] = 38; table[16][4] = 37;
        table[16][5] = 39; table[16][6] = 40; table[16][7] = 41; table[16][8] = 1;
        table[16][9] = 26; table[16][10] = 3; table[16][11] = 4;
        table[16][12] = 29; table[16][13] = 30; table[16][14] = 31; table[16][15] = 32;
        table[16][16] = 33; table[16][17] = 34;

        table[17] = new int[19];
        table[17][1] = 35; table[17][2] = 36; table[17][3] = 38; table[17][4] = 37;
        table[17][5] = 39; table[17][6] = 40; table[17][7] = 41; table[17][8] = 1;
        table[17][9] = 26; table[17][10] = 2; table[17][11] = 3; table[17][12] = 4;
        table[17][13] = 29; table[17][14] = 30; table[17][15] = 31; table[17][16] = 32;
        table[17][17] = 33; table[17][18] = 34;

        table[18] = new int[17];
        table[18][1] = 35; table[18][2] = 36; table[18][3] = 38; table[18][4] = 37;
        table[18][5] = 39; table[18][6] = 40; table[18][7] = 41; table[18][8] = 1;
        table[18][9] = 26; table[18][10] = 3;
        table[18][11] = 29;table[18][12] = 30; table[18][13]= 31; table[18][14] = 32;
        table[18][15]= 33; table[18][16] = 34;

        table[19] = new int[19];
        table[19][1] = 35; table[19][2] = 36; table[19][3] = 38; table[19][4] = 37;
        table[19][5] = 39; table[19][6] = 40; table[19][7] = 41; table[19][8] = 1;
        table[19][9] = 26; table[19][10] = 2;  table[19][11] = 3; table[19][12] = 4;
        table[19][13] = 29; table[19][14] = 30; table[19][15] = 31; table[19][16] = 32;
        table[19][17] = 33; table[19][18] = 34;

        // Row 20 is the longest, 20 entries: every pair and index of row 11 plus the 6/28 pair
        // before the traps.
        table[20] = new int[21];
        table[20][1] = 35; table[20][2] = 36; table[20][3] = 38; table[20][4] = 37;
        table[20][5] = 39; table[20][6] = 40; table[20][7] = 41; table[20][8] = 1;
        table[20][9] = 26; table[20][10] = 2;  table[20][11] = 3; table[20][12] = 4;
        table[20][13] = 6; table[20][14] = 28; table[20][15] = 29; table[20][16] = 30;
        table[20][17] = 31; table[20][18] = 32; table[20][19] = 33; table[20][20] = 34;

        table[21] = new int[19];
        table[21][1] = 35; table[21][2] = 36; table[21][3] = 38; table[21][4] = 37;
        table[21][5] = 39; table[21][6] = 40; table[21][7] = 41; table[21][8] = 1;
        table[21][9] = 26; table[21][10] = 2;  table[21][11] = 3; table[21][12] = 4;
        table[21][13] = 29; table[21][14] = 30; table[21][15] = 31; table[21][16] = 32;
        table[21][17] = 33; table[21][18] = 34;

        // Row 22 has no trap indices; it is the only row pairing 5 with 27 and also holding 7, and
        // its 13 entries end at slot 13 with 7.
        table[22] = new int[14];
        table[22][1] = 35; table[22][2] = 36; table[22][3] = 38; table[22][4] = 37;
        table[22][5] = 39; table[22][6] = 40; table[22][7] = 41; table[22][8] = 2;
        table[22][9] = 5; table[22][10] = 27; table[22][11] = 6; table[22][12] = 28;
        table[22][13] = 7;

        table[23] = new int[19];
        table[23][1] = 35; table[23][2] = 36; table[23][3] = 38; table[23][4] = 37;
        table[23][5] = 39; table[23][6] = 40; table[23][7] = 41; table[23][8] = 1;
        table[23][9] = 26; table[23][10] = 2;  table[23][11] = 3; table[23][12] = 4;
        table[23][13] = 29; table[23][14] = 30; table[23][15] = 31; table[23][16] = 32;
        table[23][17] = 33; table[23][18] = 34;

        // Row 24 lists the 5/27 and 6/28 pairs with no index from 1 to 4.
        table[24] = new int[18];
        table[24][1] = 35; table[24][2] = 36; table[24][3] = 38; table[24][4] = 37;
        table[24][5] = 39; table[24][6] = 40; table[24][7] = 41; table[24][8] = 5;
        table[24][9] = 27; table[24][10] = 6; table[24][11] = 28; table[24][12] = 29;
        table[24][13] = 30; table[24][14] = 31; table[24][15] = 32; table[24][16] = 33;
        table[24][17] = 34;

        table[25] = new int[16];
        table[25][1] = 35; table[25][2] = 36; table[25][3] = 38; table[25][4] = 37;
        table[25][5] = 39; table[25][6] = 40; table[25][7] = 41; table[25][8] = 2;
        table[25][9] = 3;
        table[25][10] = 29;table[25][11] = 30; table[25][12] = 31; table[25][13] = 32;
        table[25][14] = 33; table[25][15] = 34;

        // Rows are returned unchanged; since the fields are arrays, a caller writing into
        // lookupTable alters the values every other reader sees.
        return table;
    }
}
}
