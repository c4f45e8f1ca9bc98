/*
 * Loads binary entries from numbered "data" resource files. Each file holds an int entry count,
 * then entries stored as an int length followed by that many bytes. entryTypes picks the file for
 * an entry and cellIndex its position in that file. Once loadGroup has read a whole file into
 * animationData, readEntry serves that file's entries from memory instead of reopening it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas
        implements Runnable {
    private static boolean active = true;


    private static int counter = 0;




    private static short leftArrow;

    public static int cameraX = 0;

    private static String bannerText = null;


    public static Cell[][] cellGrid;


    // Opens "dataNNN.bar", with the index zero-padded to three digits.
    private static DataInputStream openDataFile(int index) {
        String suffix = "00" + index;
        // Keeps the last three characters, so index 5 gives "005" and 42 gives "042".
        suffix = suffix.substring(suffix.length() - 3, suffix.length());
        return openResource("data" + suffix + ".bar");
    }

    private static DataInputStream openEntryStream(int index) {
        return new DataInputStream(
                new ByteArrayInputStream(readEntry(index)));
    }

    // Returns the entry from its cached group, or reads it straight from the data file
    // by skipping the length-prefixed entries before it.
    private static byte[] readEntry(int index) {
        byte type = entryTypes[index];
        int subIndex = cellIndex[index];
        byte[] buffer = null;
        if (animationData[type] == null) {
            DataInputStream stream = openDataFile(type);
            try {
                // Skips the entry count at the head of the file.
                stream.readInt();
                // Skips the subIndex entries before the wanted one, each by its own length prefix.
                while (--subIndex >= 0) {
                    stream.skip(stream.readInt());
                }
                int length = stream.readInt();
                buffer = new byte[length];
                stream.readFully(buffer);
                stream.close();
            } catch (Exception e) {
            }
        } else {
            buffer = animationData[type][subIndex];
        }
        return buffer;
    }


    private static void loadGroup(int groupIndex) {
        // A group is read only while its slot is null, so each file is loaded once.
        if (animationData[groupIndex] == null) {
            DataInputStream data = openDataFile(groupIndex);
            try {
                int entries = data.readInt();
                animationData[groupIndex] = new byte[entries][];
                for (int i = 0; i < animationData[groupIndex].length;
                        ++i) {
                    animationData[groupIndex][i] =
                            new byte[data.readInt()];
                    data.readFully(animationData[groupIndex][i]);
                }
                data.close();
            } catch (Exception e) {
            }
        }
    }

    private static byte[] getChunk(int cellId) {
        if (chunkCache == null) {
            return null;
        }
        // The bits above the low eight pick the group and the low eight pick the entry, so 0x0305
        // gives group 3, entry 5.
        if (chunkCache[cellId >> 8] == null) {
            return null;
        } else {
            return chunkCache[cellId >> 8][cellId & 0xff];
        }
    }

    private static byte[][][] chunkCache;
    /**
     * One array of entries per data file, left null until loadGroup fills it.
     */
    private static byte[][][] animationData;
    // data group index per entry
    private static byte[] entryTypes;
    // position of the entry within its group
    private static int[] cellIndex;
}
