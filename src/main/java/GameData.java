/*
 * Central static store for the game: numeric constants, a few mutable global fields, the text
 * table with its index constants, integer sine and cosine read from a quarter-wave table,
 * per-level data, and persistence through the MIDP record store. Nothing is instantiated, and
 * callers reach everything through static members, so level, selected, knockback and
 * knockbackTimer are shared by every user of the class. Text is fetched by index with getString or
 * getStrings, and those indices must stay aligned with the STR_ and MENU_ constants. A save
 * through transferRecord replaces the named store's contents with the given bytes, which a load
 * reads back as record 1, and getLevelData builds a fresh array on each call.
 */
import javax.microedition.rms.RecordStore;

public class GameData {
    public static final boolean FLAG_ENABLED = true;
    public static final boolean FLAG_DISABLED = false;
    /**
     * Each constant's name repeats its decimal value, written here in hex: BASE_20 is 0x14 and
     * STATE_10 is 0x0a.
     */
    public static final byte BASE_20 = (byte)0x14;
    public static final byte BASE_2 = (byte)0x02;
    public static final byte BASE_1 = (byte)0x01;
    public static final byte BASE_0 = (byte)0x00;
    public static final byte STATE_1 = (byte)0x01;
    public static final byte STATE_2 = (byte)0x02;
    public static final byte STATE_0 = (byte)0x00;
    public static final byte STATE_9 = (byte)0x09;
    public static final byte STATE_10 = (byte)0x0a;
    public static final byte STATE_11 = (byte)0x0b;
    public static final byte STATE_4 = (byte)0x04;
    public static final byte STATE_5 = (byte)0x05;
    public static final byte STATE_6 = (byte)0x06;
    public static final byte STATE_7 = (byte)0x07;
    public static final byte STATE_8 = (byte)0x08;
    public static final byte STATE_3 = (byte)0x03;

    public static final boolean OPTION_1_ENABLED = false;
    public static final boolean OPTION_2_ENABLED = false;
    public static final boolean OPTION_3_ENABLED = false;
    public static final boolean OPTION_4_ENABLED = false;

    public static final short LIMIT_300 = (short)0x012c;
    public static final byte ACTION_1 = (byte)0x01;
    public static final byte ACTION_0 = (byte)0x00;
    public static final byte ACTION_2 = (byte)0x02;
    public static final byte TYPE_0 = (byte)0x00;
    public static final byte TYPE_2 = (byte)0x02;
    public static final byte TYPE_3 = (byte)0x03;
    public static final byte TYPE_1 = (byte)0x01;
    public static final byte TYPE_4 = (byte)0x04;
    public static final byte TYPE_6 = (byte)0x06;
    public static final byte TYPE_5 = (byte)0x05;
    public static final byte LIMIT_4 = (byte)0x04;

    public static final byte LIMIT_50 = (byte)0x32;
    public static final byte LIMIT_40 = (byte)0x28;
    public static final int LIMIT_100 = 0x64;

    public static final byte COUNT_3 = (byte)0x03;
    public static final byte COUNT_10 = (byte)0x0a;
    public static final byte COUNT_5 = (byte)0x05;

    public static byte selected = (byte)0x03;
    public static final boolean OPTION_5_ENABLED = false;
    public static final boolean OPTION_6_ENABLED = false;
    public static boolean knockback = false;
    /**
     * 0x0140 is 320 and 0x00f0 is 240; in the same way SCORE_LIMIT below is 32000 and SCORE_Y is
     * 24000.
     */
    public static final int SCREEN_WIDTH = 0x0140;
    public static final int SCORE_LIMIT = 0x7d00;
    public static final int SCREEN_HEIGHT = 0x00f0;
    public static final int SCORE_Y = 0x5dc0;
    // sine of 0..90 degrees, scaled by 10000
    private static final short[] SIN_TABLE = new short[] {
        (short)0,
        (short)175,
        (short)349,
        (short)524,
        (short)698,
        (short)872,
        (short)1045,
        (short)1219,
        (short)1392,
        (short)1564,
        (short)1736,
        (short)1908,
        (short)2079,
        (short)2249,
        (short)2419,
        (short)2588,
        (short)2756,
        (short)2924,
        (short)3090,
        (short)3255,
        (short)3420,
        (short)3584,
        (short)3746,
        (short)3907,
        (short)4067,
        (short)4226,
        (short)4384,
        (short)4540,
        (short)4695,
        (short)4848,
        (short)5000,
        (short)5150,
        (short)5299,
        (short)5446,
        (short)5592,
        (short)5736,
        (short)5878,
        (short)6018,
        (short)6156,
        (short)6293,
        (short)6428,
        (short)6561,
        (short)6691,
        (short)6820,
        (short)6947,
        (short)7071,
        (short)7193,
        (short)7314,
        (short)7431,
        (short)7547,
        (short)7660,
        (short)7771,
        (short)7880,
        (short)7986,
        (short)8090,
        (short)8192,
        (short)8290,
        (short)8387,
        (short)8480,
        (short)8572,
        (short)8660,
        (short)8746,
        (short)8829,
        (short)8910,
        (short)8988,
        (short)9063,
        (short)9135,
        (short)9205,
        (short)9272,
        (short)9336,
        (short)9397,
        (short)9455,
        (short)9511,
        (short)9563,
        (short)9612,
        (short)9659,
        (short)9703,
        (short)9744,
        (short)9781,
        (short)9816,
        (short)9848,
        (short)9877,
        (short)9902,
        (short)9925,
        (short)9945,
        (short)9962,
        (short)9976,
        (short)9986,
        (short)9994,
        (short)9998,
        (short)10000
    };
    /**
     * Read through getStrings, ids 0 to 5 yield CONTINUE, START, RANK, OPTION, HELP and EXIT, the
     * same values the MENU_ constants use, so a selected menu index can be compared directly with
     * MENU_START and the rest.
     */
    public static final byte[] MENU_TEXT_IDS = { 
        (byte)0x00,
        (byte)0x01,
        (byte)0x02,
        (byte)0x03,
        (byte)0x04,
        (byte)0x05
    };
    // indices into STRINGS
    public static final byte STR_HELP_TEXT = (byte)0x08;
    public static final byte STR_SOUND = (byte)0x11;
    public static final byte STR_OFF = (byte)0x1a;
    public static final byte STR_EASY = (byte)0x17;
    public static final byte STR_HARD = (byte)0x18;
    public static final byte STR_DIFFICULTY = (byte)0x16;
    public static final byte STR_TITLE = (byte)0x07;
    /**
     * Same index 8 as STR_HELP_TEXT, so both fetch the control help text.
     */
    public static final byte STR_GAME_CONTROL = (byte)0x08;
    public static final byte STR_NAME = (byte)0x15;
    public static final byte STR_HELP = (byte)0x04;
    public static final byte STR_OK = (byte)0x13;
    public static final byte STR_ON = (byte)0x19;
    public static final byte STR_FINISH = (byte)0x0f;
    public static final byte STR_PRESS_ANY_KEY = (byte)0x0b;
    public static final byte STR_BACK = (byte)0x10;
    public static final byte STR_OPTION = (byte)0x03;
    public static final byte STR_LOADING = (byte)0x12;
    public static final byte STR_VICTORY = 20;
    /**
     * Five rows of seven values, as many rows as finalLevel; rows 0 and 3 are equal, as are rows 2
     * and 4.
     */
    public static final short[][] LEVEL_TABLE = new short[][]{
        {1,0,1,101,3,103,4},
    {1,0,1,0,3,0,4},
        {0,0,1,103,2,109,3},
        {1,0,1,101,3,103,4},
        {0,0,1,103,2,109,3}
    };
    /**
     * Current mission, starting at 1; getLevelData returns null for any value outside 1 to 5.
     */
    public static byte level = 1;
    // number of missions, the levels that getLevelData and LEVEL_TABLE hold
    public static final byte finalLevel = 5;
    // main menu entries, in the order of MENU_TEXT_IDS
    public static final byte MENU_CONTINUE = (byte)0x00;
    public static final byte MENU_OPTION = (byte)0x03;
    public static final byte MENU_HELP = (byte)0x04;
    public static final byte MENU_RANK = (byte)0x02;
    public static final byte MENU_START = (byte)0x01;
    public static final byte MENU_EXIT = (byte)0x05;
    public static final byte SLOT_0 = 0,SLOT_1 =1,SLOT_2 = 2,
    SLOT_3 = 3,SLOT_4 = 4,SLOT_5 = 5,SLOT_6 = 6,SLOT_7 = 7,SLOT_8 = 8,SLOT_9 =9;

    public static final byte SLOT_100 = (byte)0x64;
    public static int knockbackTimer = 0;
    /**
     * Twenty-nine entries, indexed 0 to 28; the empty strings hold positions so later entries stay
     * at the indices the STR_ constants name, and inserting or removing any entry shifts every
     * index after it.
     */
    private static final String[] STRINGS = {
        "CONTINUE",
        "START",
        "RANK",
        "OPTION",
        "HELP",
        "EXIT",
        "",
        "Hero Peter",
        "Game control\n\n5/ok push = move up\n5/ok/put up = move down\n6 fire when POW full\n\nBrightplay is a professional company which deals in mobile games and other mobile products, you can find the best and cheapest games here which can make your game experience much more wonderful, each game is selected carefully by our professional staffs in order to make you satisfied. If you have any questions or suggestions, please login our website www.brightplay.example to find the answers or email us at support@brightplay.example, we will be always there and waiting for you!",
        "",
        "",
        "PRESS ANY KEY",
        "",
        "",
        "",
        "FINISH",
        "BACK",
        "SOUND",
        "LOADING...",
        "OK",
        "VICTORY",
        "NAME",
        "DIFFICULTY",
        "EASY",
        "HARD",
        "ON",
        "OFF", "", ""
    };
   
    public static void log(String msg) {
        System.out.println(msg);
    }

    /**
     * With load true, returns the bytes of record 1 in store recordName, or null if the store
     * is empty or any RMS call fails. With load false, replaces the store's contents with
     * content and returns null; a null content then does nothing. All exceptions are swallowed.
     */
    public static final byte[] transferRecord(boolean load, byte[] content, String recordName) {
        byte[] loaded = null;
        // A save with no content returns before the store is touched, so existing saved data
        // survives.
        if (content == null && !load) {
            return null;
        }
        if (!load) {
            try {
                // Deleting first means the reopened store is new and empty, so a save normally
                // takes the addRecord branch and the bytes become record 1; if the delete fails,
                // the setRecord branch overwrites record 1 instead.
                RecordStore.deleteRecordStore(recordName);
            } catch (Exception e) {
            }
        }
        // Stays null when openRecordStore throws; the close in finally then throws too, and that
        // is caught as well.
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            // A load of an empty store skips both branches and returns null.
            if (recordStore.getNumRecords() == 0) {
                if (!load) {
                    recordStore.addRecord(content, 0, content.length);
                }
            } else {
                if (load) {
                    // Only record 1 is read; any other records in the store are ignored.
                    loaded = recordStore.getRecord(1);
                } else {
                    recordStore.setRecord(1, content, 0, content.length);
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return loaded;
    }

    /**
     * Returns the sine scaled by 10000 by folding the angle into the first quadrant of SIN_TABLE.
     * For example sin(100) reads index 80 and gives 9848, and sin(200) reads index 20 and gives
     * -3420.
     */
    public static final short sin(int angle) {
        // Exactly 360 is not reduced; it falls through to the last branch and reads SIN_TABLE[0],
        // giving 0.
        if (angle > 360) {
            angle %= 360;
        }
        // Negative angles wrap upward: -30 becomes 330, which returns -SIN_TABLE[30], that is
        // -5000, and -360 becomes 360.
        if (angle < 0) {
            angle = 360 - (-angle % 360);
        }
        if (angle < 180) {
            if (angle < 90) {
                return SIN_TABLE[angle];
            }
            return SIN_TABLE[180 - angle];
        }
        if (angle < 270) {
            return (short) -SIN_TABLE[angle - 180];
        }
        return (short) -SIN_TABLE[360 - angle];
    }

    /**
     * Reads the same table mirrored, since the cosine of a equals the sine of 90 minus a: cos(0)
     * reads index 90 for 10000, cos(120) gives -SIN_TABLE[30], that is -5000, and cos(300) gives
     * SIN_TABLE[30], that is 5000.
     */
    public static final short cos(int angle) {
        // The same reduction as in sin, so 360 stays 360 and yields SIN_TABLE[90], that is 10000.
        if (angle > 360) {
            angle %= 360;
        }
        if (angle < 0) {
            angle = 360 - (-angle % 360);
        }
        if (angle < 180) {
            if (angle < 90) {
                return SIN_TABLE[90 - angle];
            }
            return (short) -SIN_TABLE[angle - 90];
        }
        if (angle < 270) {
            return (short) -SIN_TABLE[270 - angle];
        }
        return SIN_TABLE[angle - 270];
    }

    /**
     * There is no range check, so an id outside 0 to 28 throws ArrayIndexOutOfBoundsException.
     */
    public static final String getString(int id) {
        return STRINGS[id];
    }

    /**
     * Builds a new array with one string per id, in the same order; a null array gives null, and
     * an id outside STRINGS throws as in getString.
     */
    public static final String[] getStrings(byte[] ids) {
        if (ids == null) {
            return null;
        }
        String[] strings = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            strings[i] = STRINGS[ids[i]];
        }
        return strings;
    }
    
    

    /**
     * Each call builds a new array, so callers may change it without affecting later calls. Each
     * entry pairs a one-value array with a three-value array, and every level ends with an entry
     * whose first value is 20 where the earlier ones hold 10. Levels 1 and 4 build identical data,
     * level 5 matches level 3 except in its last entry, and any level outside 1 to 5 returns null.
     */
    public static byte[][][] getLevelData(int level){
        byte[][][] data = null;
        switch (level){
        case 1:
            data = new byte[][][]{
              {{10},{0,15,-1}},
              {{10},{10,1,4}},
                  {{10},{0,15,-1}},
                  {{10},{10,1,4}},
                  {{20},{21,1,7}}
              };
              break;
            case 2:
                data = new byte[][][]{
                  {{10},{0,15,-1}},
                  {{10},{10,1,5}},
                      {{10},{0,15,-1}},
                      {{10},{10,1,4}},
                      {{10},{0,6,-1}},
                      {{10},{10,1,5}},
                      {{20},{22,1,8}}
                };
                  break;
        case 3 :
                    data = new byte[][][]{
                  {{10},{0,15,-1}},
                  {{10},{10,1,6}},
                      {{10},{0,15,-1}},
                      {{10},{10,1,5}},
                      {{10},{0,15,-1}},
                      {{10},{10,1,6}},
                      {{10},{0,5,-1}},
                      {{20},{23,1,9}}
                };
                      break;
                      case 4 :
                data = new byte[][][]{
              {{10},{0,15,-1}},
              {{10},{10,1,4}},
                  {{10},{0,15,-1}},
                  {{10},{10,1,4}},
                  {{20},{21,1,7}}
              };
               break;
        case 5:
            data = new byte[][][]{
                  {{10},{0,15,-1}},
                  {{10},{10,1,6}},
                      {{10},{0,15,-1}},
                      {{10},{10,1,5}},
                      {{10},{0,15,-1}},
                      {{10},{10,1,6}},
                      {{10},{0,5,-1}},
                      {{20},{22,1,8}}
                };
            break;
        }
        return data;
    }
}
