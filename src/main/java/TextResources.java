/*
 * Holds the game's texts, font, logo and splash images and resource reading, all in static state
 * set up by the static block. That block reads the language table first, because load picks its
 * text file from the current row of that table. Texts are loaded lazily by getString, or again by
 * setLanguage when a language is chosen. Everything else formats, wraps or draws strings with the
 * one shared font, so widths measured here match what is drawn. The resource helpers read UTF-8
 * text and raw bytes for the rest of the game.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Texts, fonts, images and resource files. Texts come from one table per language,
 * /text_<code in lower case>.txt, where line n holds the text of id n; a "\n" in a line forces a
 * line break.
 * The languages are listed in /languages.txt, one row per language: name;code;left soft key;right
 * soft key. Everything is static and usable from class initialisation on.
 */
public final class TextResources {
    // Text ids: the line of the text in the table. Ranges (car names, titles, slots, ...) follow
    // their base id in order.
    public static final int TEXT_QUICK_PLAY = 0;
    public static final int TEXT_HOST = 1;
    public static final int TEXT_SOLO = 2;
    public static final int TEXT_ONLINE = 3;
    public static final int TEXT_OPTIONS = 4;
    public static final int TEXT_HELP = 5;
    public static final int TEXT_QUIT = 6;
    public static final int TEXT_MUSIC = 7;
    public static final int TEXT_SOUND = 8;
    public static final int TEXT_EFFECTS = 9;
    public static final int TEXT_SCREEN_MODE = 10;
    public static final int TEXT_LANGUAGE = 11;
    public static final int onText = 12;
    public static final int offText = 13;
    public static final int landscapeText = 14;
    public static final int portraitText = 15;
    public static final int TEXT_BOOST = 16;
    public static final int TEXT_STAT_A = 17;
    public static final int TEXT_CAT_C = 18;
    public static final int TEXT_BOOST_INFO = 19;
    public static final int TEXT_STAT_A_INFO = 20;
    public static final int TEXT_CONTROLS_INFO = 21;
    public static final int TEXT_CONTINUE = 22;
    public static final int TEXT_NEW_GAME = 23;
    public static final int TEXT_PLAY = 24;
    public static final int TEXT_INFO = 25;
    public static final int TEXT_NEW_GAME_WARNING = 26;
    public static final int TEXT_CONFIRM = 27;
    public static final int TEXT_CANCEL = 28;
    public static final int TEXT_SELECT_CREW = 29;
    public static final int TEXT_STAT_B = 30;
    public static final int TEXT_SELECT_ITEM = 31;
    public static final int TEXT_PRIMARY = 32;
    public static final int TEXT_SECONDARY = 33;
    public static final int TEXT_YES = 34;
    public static final int TEXT_NO = 35;
    public static final int TEXT_LOADING = 36;
    public static final int TEXT_SAVING = 37;
    public static final int TEXT_WAIT = 38;
    public static final int TEXT_STATUS = 39;
    public static final int TEXT_INTRO = 40;
    public static final int TEXT_RESULTS = 41;
    public static final int TEXT_SELECT = 42;
    public static final int TEXT_BACK = 43;
    /**
     * Car names take ids 44 to 47, one per car index 0..3, which is why the next id is 48.
     */
    public static final int TEXT_CAR_NAMES = 44;
    public static final int HINT_QUICK_PLAY = 48;
    public static final int HINT_HOST = 49;
    public static final int HINT_SOLO = 50;
    public static final int HINT_OPTIONS = 51;
    public static final int HINT_HELP = 52;
    public static final int HINT_QUIT = 53;
    public static final int HINT_NEW_GAME = 54;
    public static final int HINT_CONTINUE = 55;
    public static final int HINT_PLAY = 56;
    public static final int HINT_INFO = 57;
    public static final int HINT_ONLINE = 58;
    public static final int HINT_LOADING = 59;
    public static final int HINT_CHOOSE = 60;
    public static final int HINT_MENU = 61;
    public static final int TEXT_GO = 62;
    public static final int TEXT_RESUME = 63;
    public static final int TEXT_RETRY = 64;
    public static final int TEXT_COURSE = 65;
    public static final int TEXT_PRESS_KEY = 66;
    public static final int TEXT_SHIFT_OK = 67;
    public static final int TEXT_SHIFT_FAIL = 68;
    public static final int TEXT_SHIFT_LIMIT = 69;
    public static final int TEXT_TIME_LOW = 70;
    public static final int TEXT_ELIMINATION = 71;
    public static final int TEXT_GAP = 72;
    public static final int TXT_LAP = 73;
    public static final int TXT_POSITION = 74;
    public static final int TXT_TIME = 75;
    public static final int TXT_TARGET_TIME = 76;
    public static final int TXT_GEAR = 77;
    public static final int TXT_PAUSE_TITLE = 78;
    public static final int TXT_SCREEN7_MESSAGE = 79;
    public static final int TXT_SCREEN8_MESSAGE = 80;
    public static final int TXT_SCREEN14_MESSAGE = 81;
    public static final int TXT_RESULT_1 = 82;
    public static final int TXT_RESULT_2 = 83;
    public static final int TXT_RESULT_4 = 84;
    public static final int TXT_RESULT_9 = 85;
    public static final int TXT_RESULT_DEFAULT = 86;
    public static final int TXT_STAGE_INFO_0 = 87;
    public static final int TXT_STAGE_INFO_1 = 88;
    public static final int TXT_STAGE_INFO_2 = 89;
    public static final int TXT_STAGE_INFO_3 = 90;
    public static final int TXT_STAGE_INFO_4 = 91;
    public static final int TXT_NEW_RECORD = 92;
    public static final int TXT_POINTS_MISSING = 93;
    public static final int TEXT_EXITING = 94;
    public static final int TEXT_TITLE_FORMAT = 95;
    public static final int TEXT_ITEM_0 = 96;
    public static final int TEXT_ITEM_1 = 97;
    public static final int TEXT_ITEM_2 = 98;
    public static final int TEXT_ITEM_3 = 99;
    public static final int TEXT_ITEM_4 = 100;
    public static final int TEXT_ITEM_5 = 101;
    public static final int TEXT_VALUE_A = 102;
    public static final int TEXT_VALUE_B = 103;
    public static final int TEXT_VALUE_C = 104;
    public static final int TEXT_FORMAT_ITEM = 105;
    public static final int TEXT_LEVEL_1 = 106;
    public static final int TEXT_LEVEL_2 = 107;
    public static final int TEXT_LEVEL_3 = 108;
    public static final int TEXT_FORMAT_LEVEL = 109;
    public static final int TEXT_ALREADY_CHOSEN = 110;
    public static final int TEXT_NOT_COMPLETED = 111;
    public static final int TEXT_NOT_AVAILABLE = 112;
    public static final int TEXT_RESULT_A = 113;
    public static final int TEXT_RESULT_B = 114;
    public static final int ICON_LEFT_ALT = 115;
    public static final int ICON_LEFT_CONFIRM = 116;
    /**
     * Titles take ids 117 to 120, so SLOT_DETAIL starts at 121.
     */
    public static final int TITLE = 117;
    public static final int SLOT_DETAIL = 121;
    public static final int DESC_TYPE = 122;
    public static final int DESC_SIDE = 123;
    public static final int DESC_KIND = 124;
    public static final int DESC_VARIANT = 125;
    public static final int DESC_COST = 126;
    /**
     * Ids 127 and 128 are the two course labels, aliased below as TEXT_COURSE_FIRST and
     * TEXT_COURSE_OTHER.
     */
    public static final int TYPE_LABEL = 127;
    /**
     * Type names take ids 129 to 136 and hints 137 to 144.
     */
    public static final int TYPE_NAME = 129;
    public static final int HINT = 137;
    /**
     * Slot names, full level names and short level names each take 24 ids: 145, 169 and 193
     * onward. Group names take 217 to 220.
     */
    public static final int SLOT_NAME = 145;
    public static final int LEVEL_NAME_FULL = 169;
    public static final int LEVEL_NAME_SHORT = 193;
    public static final int GROUP_NAME = 217;
    /**
     * Rank labels take ids 221 to 224 through labelText, so a text table must have at least 225
     * lines.
     */
    public static final int RANK_LABEL = 221;

    // Other names of the same texts; the pause menus compare TXT_* with TEXT_* strings, and the
    // option labels must equal the menu entries.
    public static final int TXT_QUIT = TEXT_QUIT;
    public static final int TXT_RESUME = TEXT_RESUME;
    public static final int TXT_RESTART = TEXT_RETRY;
    public static final int TXT_CONTINUE = TEXT_CONTINUE;
    public static final int TXT_SELECT = TEXT_SELECT;
    public static final int TXT_BACK = TEXT_BACK;
    /**
     * The default soft-key labels reuse the select and back texts, and the tick labels reuse yes
     * and no.
     */
    public static final int ICON_LEFT_DEFAULT = TEXT_SELECT;
    public static final int ICON_RIGHT_DEFAULT = TEXT_BACK;
    public static final int ICON_LEFT_TICK = TEXT_YES;
    public static final int ICON_RIGHT_TICK = TEXT_NO;
    public static final int TEXT_ABORT = TEXT_CANCEL;
    public static final int TEXT_PLEASE_WAIT = TEXT_WAIT;
    public static final int TEXT_CAR_BASE = TEXT_CAR_NAMES;
    public static final int TEXT_COURSE_FIRST = TYPE_LABEL;
    public static final int TEXT_COURSE_OTHER = TYPE_LABEL + 1;
    public static final int TYPE_NAME_1 = TYPE_NAME + 1;
    public static final int TYPE_NAME_2 = TYPE_NAME + 2;
    public static final int TYPE_NAME_3 = TYPE_NAME + 3;
    public static final int TYPE_NAME_4 = TYPE_NAME + 4;
    public static final int TYPE_NAME_5 = TYPE_NAME + 5;
    /**
     * Shares its id with TEXT_CAR_NAMES, so category and car names are the same texts.
     */
    public static final int CATEGORY_NAME = TEXT_CAR_NAMES;
    public static final int soundLabel = TEXT_SOUND;
    public static final int musicLabel = TEXT_MUSIC;
    public static final int viewLabel = TEXT_SCREEN_MODE;
    public static final int effectsLabel = TEXT_EFFECTS;

    /** Shared scratch arguments for format (%0, %1, %2). */
    public static String[] formatArgs = new String[3];
    public static Random random = new Random();
    /** Tint colours (0xRRGGBB) for rival cars. */
    public static int[] randomValues = new int[]{0xD01818, 0x1848D0, 0xE8C000, 0x18A030, 0xE0E0E0, 0xF07010};
    public static Font font;
    /** Height of the black title and ticker strips: one text line plus 2 pixels. */
    public static int lineGap;
    public static Image logoImage;
    public static Image splashImage;
    /**
     * One row per language line, split on ';' into trimmed columns.
     */
    private static String[][] languages;
    /**
     * -1 means no language chosen yet. getLayoutIndex then falls back to row 0.
     */
    private static int language = -1;
    /**
     * Null until the first load. Index n holds the text of id n.
     */
    private static String[] texts;

    static {
        // Every draw and width measure here uses this font, so wrapped widths match the drawn
        // text.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineGap = font.getHeight() + 2;
        // loadLines drops blank lines, so each row is one non-empty line of the file.
        String[] rows = loadLines("/languages.txt");
        languages = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            languages[i] = split(rows[i], ';');
        }
        // Image.createImage throws IOException for a missing or unreadable image.
        try {
            logoImage = loadImage("/fe_logo.png");
            splashImage = loadImage("/fe_splash.png");
        }
        catch (IOException e) {
            // If either image fails, both become the same 1x1 image, including a logo that had
            // loaded.
            logoImage = Image.createImage(1, 1);
            splashImage = logoImage;
        }
    }

    public static boolean isLoaded() {
        return texts != null;
    }

    /**
     * Loads the text table of the chosen language, or of the first one while none is chosen.
     */
    public static void load() {
        // Column 1 is the code, lower-cased: code "EN" reads /text_en.txt. The lines are read
        // untrimmed so blank lines keep their place and line n stays id n.
        texts = readLines("/text_" + languages[getLayoutIndex()][1].toLowerCase() + ".txt", false);
    }

    /**
     * An unknown code changes nothing, and isLanguageSet stays as it was.
     */
    public static void setLanguage(String code) {
        for (int i = 0; i < languages.length; i++) {
            // The match is exact and case-sensitive, even though the file name is lower-cased.
            if (languages[i][1].equals(code)) {
                // Set before load, so load reads the new row.
                language = i;
                load();
                return;
            }
        }
    }

    public static boolean isLanguageSet() {
        return language >= 0;
    }

    /**
     * Row of the current language in the language table; 0 while none is set.
     */
    public static int getLayoutIndex() {
        return language < 0 ? 0 : language;
    }

    public static int getOptionCount() {
        return languages.length;
    }

    /**
     * Column 0 is the language's name, 1 its code, 2 and 3 the left and right soft-key labels.
     */
    public static String getOption(int row, int col) {
        return languages[row][col];
    }

    public static String getString(int id) {
        // Loads lazily, so a text can be read before any language is chosen. An id past the
        // table's end throws ArrayIndexOutOfBoundsException.
        if (texts == null) {
            load();
        }
        return texts[id];
    }

    /**
     * Replaces %0 to %9 with the matching argument: format("%0: ON", {"SOUND"}) gives "SOUND: ON".
     */
    public static String format(String pattern, String[] args) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // Only one digit is read, so "%12" gives argument 1 followed by '2'. A '%' at the end
            // or before a non-digit is copied as it is.
            if (c == '%' && i + 1 < pattern.length() && Character.isDigit(pattern.charAt(i + 1))) {
                out.append(args[pattern.charAt(++i) - '0']);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Fixed-point seconds as seconds:hundredths, rounded: 83.5 s gives "83:50".
     */
    public static String formatTime(int time) {
        // Multiplied in long so large times do not overflow. Adding 2048, half of 4096, rounds to
        // the nearest hundredth: 83.5 s is 342016, times 100 gives 34201600, plus 2048 and shifted
        // right 12 gives 8350.
        int hundredths = (int)(((long)time * 100 + 2048) >> 12);
        // Hundredths below 10 get a leading zero, so 8305 gives "83:05", not "83:5".
        int fraction = hundredths % 100;
        return (hundredths / 100) + (fraction < 10 ? ":0" : ":") + fraction;
    }

    public static String formatNumber(int value) {
        return Integer.toString(value);
    }

    public static String formatAmount(int value) {
        return "$" + value;
    }

    public static String formatPercent(int value) {
        return value + "%";
    }

    /**
     * Rank label above a rival car, "1ST" to "4TH".
     */
    public static String labelText(int rank) {
        // Rank 0 reads id 221 and rank 3 reads id 224.
        return getString(RANK_LABEL + rank);
    }

    public static String[] wrapText(String text, int width, boolean upper) {
        // wrapToVector takes width before text, the other way round from this method.
        Vector lines = wrapToVector(width, text, upper);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Breaks the text at spaces into lines no wider than width, measured in upper case when
     * upper is set; a newline forces a break. A single word wider than width gets a line of its
     * own.
     */
    public static Vector wrapToVector(int width, String text, boolean upper) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        // Runs one step past the end, where the end counts as '\n', so the last word and line are
        // flushed.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c != ' ' && c != '\n') {
                continue;
            }
            String word = text.substring(start, i);
            start = i + 1;
            // Repeated spaces give empty words, which are skipped.
            if (word.length() > 0) {
                String joined = line.length() == 0 ? word : line.toString() + ' ' + word;
                // Measures the line with the next word added. A word that starts an empty line is
                // never measured, so an overlong word gets a line of its own.
                if (line.length() > 0 && getTextWidth(upper ? joined.toUpperCase() : joined) > width) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            // A real newline flushes even an empty line, so "A\n\nB" gives "A", "", "B". The end
            // of the text adds a line only when one is pending, so there is no empty last line.
            if (c == '\n' && (line.length() > 0 || i < text.length())) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
        }
        return lines;
    }

    public static void drawText(Graphics g, String text, int x, int y) {
        drawText(g, text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * White text with a black shadow one pixel right and down.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, text, x, y, 1, 0xFFFFFF, true, 0, anchor);
    }

    public static void drawText(Graphics g, String text, int x, int y, int offset, int rgb, boolean shadow, int shadowRgb, int anchor) {
        g.setFont(font);
        // The shadow is drawn first, shifted by offset on both axes, so the text sits on top of
        // it.
        if (shadow) {
            g.setColor(shadowRgb);
            g.drawString(text, x + offset, y + offset, anchor);
        }
        g.setColor(rgb);
        g.drawString(text, x, y, anchor);
    }

    public static int getFontHeight() {
        return font.getHeight();
    }

    public static int getTextWidth(String text) {
        return font.stringWidth(text);
    }

    /**
     * A mutable w x h image with a vertical gradient from top to bottom colour, and the argb
     * pixels (aw x ah) drawn along its bottom edge when given.
     */
    public static Image composeBackground(int w, int h, int top, int bottom, int[] argb, int aw, int ah, boolean alpha) {
        // A mutable image, so its Graphics can draw the gradient into it.
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        for (int y = 0; y < h; y++) {
            // Each channel is interpolated linearly, with integer division, so the last row only
            // nears the bottom colour. For a red channel going from 0 to 255 with h = 4, the rows
            // get 0, 63, 127 and 191.
            int r = ((top >> 16) & 0xFF) + (((bottom >> 16) & 0xFF) - ((top >> 16) & 0xFF)) * y / h;
            int gr = ((top >> 8) & 0xFF) + (((bottom >> 8) & 0xFF) - ((top >> 8) & 0xFF)) * y / h;
            int b = (top & 0xFF) + ((bottom & 0xFF) - (top & 0xFF)) * y / h;
            g.setColor(r, gr, b);
            g.drawLine(0, y, w - 1, y);
        }
        if (argb != null) {
            // The pixels start at x 0 and y h - ah, so their bottom edge lies on the image's, and
            // scanlength aw reads them row by row. With alpha set, they are blended over the
            // gradient.
            g.drawRGB(argb, 0, aw, 0, h - ah, aw, ah, alpha);
        }
        return image;
    }

    public static Image loadImage(String path) throws IOException {
        return Image.createImage(path);
    }

    /**
     * Null when there is no such resource.
     */
    public static InputStream openStream(String path) {
        // Resolved from the class, so paths start with '/' to name the root of the resources.
        return TextResources.class.getResourceAsStream(path);
    }

    public static byte[] readResource(String path) throws IOException {
        InputStream in = openStream(path);
        if (in == null) {
            // A missing resource becomes an IOException carrying the path.
            throw new IOException(path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        try {
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            // The stream is closed even when a read throws.
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * The trimmed, non-empty lines of a UTF-8 text resource; none when it cannot be read.
     */
    public static String[] loadLines(String path) {
        return readLines(path, true);
    }

    /**
     * The value of "key=value" (or "key: value", "key value") among the lines, or null.
     */
    public static String findValue(String[] lines, String key) {
        // A null array counts as no lines.
        for (int i = 0; lines != null && i < lines.length; i++) {
            String line = lines[i];
            // The key must be followed by '=', ':', a space or a tab, so key "speed" does not
            // match "speedMax=3".
            if (line.startsWith(key) && line.length() > key.length() && "=: \t".indexOf(line.charAt(key.length())) >= 0) {
                String value = line.substring(key.length()).trim();
                // One '=' or ':' is stripped after trimming: "key = 5" gives "5", "key: x" gives
                // "x" and "key value" gives "value".
                if (value.startsWith("=") || value.startsWith(":")) {
                    value = value.substring(1).trim();
                }
                return value;
            }
        }
        return null;
    }

    /**
     * Lines of a UTF-8 text resource, each "\n" in them turned into a newline. Trimmed drops
     * blank lines and surrounding spaces; otherwise every line is kept as it is.
     */
    private static String[] readLines(String path, boolean trimmed) {
        String text;
        try {
            text = new String(readResource(path), "UTF-8");
        }
        catch (IOException e) {
            // An unreadable resource becomes empty text, so the result is an empty array.
            text = "";
        }
        Vector lines = new Vector();
        int start = 0;
        // A trailing newline adds no empty last line, because the loop stops at the text's length.
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 1;
            // Drops the '\r' of CRLF line ends.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (trimmed) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
            }
            // The two characters backslash and n become a real newline after trimming, so a
            // newline at a line's end is kept.
            lines.addElement(replace(line, "\\n", "\n"));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static String replace(String text, String from, String to) {
        int index;
        // Each pass replaces the first match and searches again from the start.
        while ((index = text.indexOf(from)) >= 0) {
            text = text.substring(0, index) + to + text.substring(index + from.length());
        }
        return text;
    }

    private static String[] split(String row, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        // Empty fields are kept: "a;;b" gives "a", "", "b". Each field is trimmed.
        while ((end = row.indexOf(separator, start)) >= 0) {
            parts.addElement(row.substring(start, end).trim());
            start = end + 1;
        }
        // The field after the last separator is always added, so a row without ';' gives one
        // column.
        parts.addElement(row.substring(start).trim());
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
