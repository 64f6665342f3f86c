/*
 * Reads packaged resources and localized strings and caches them in static arrays. Resource file
 * "r" starts with 31 int offsets; entries 0 to 18 are images, 19 to 29 byte blobs, and an id with
 * its high bit set lives in a separate file named by its number, with its negated length in the
 * offset table. String file "l" holds locale names, per-locale offset tables and UTF strings. To
 * avoid reopening files, one stream per file is left open with nextResource or stringIndex marking
 * where it stands, so these static positions must stay in step with the streams.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{

    // ==========================================
    //  STATIC MEMBERS
    // ==========================================

    private static ResourceLoader instance = null;

    // offsets of the resources in "r" file 

    private static int[] resourceOffsets = null;

    // offsets of the UTF strings in "l" file

    private static int[] stringOffsets = null;

    // index of the next resource to be read.
    // This helps to avoid reopening "r" stream all the time

    // -2 when not initialized

    private static int nextResource = -2;

    // stream reading resource data 

    private static DataInputStream resourceStream = null;

    // currently open resource package

    private static String resourceName = null;

    // next string to be read.
    // This helps to avoid reopening "l" stream all the time

    // -2 when not initialized

    private static int stringIndex = -2;

    //stream reading UTF strings

    private static DataInputStream stringStream = null;

    private static Image[] images = null;
    private static String[] strings = null;
    private static byte[][] blobs = null;


    // Number of string sets stored in "l" file
    public static short localeCount;

    // ==========================================
    //  CONSTRUCTORS
    // ==========================================

    private ResourceLoader() {
        // only instantiated internally to reach getClass()
    }

    // ==========================================
    //  PUBLIC API
    // ==========================================


    // call this to initialize all resources and string table.
    // after loading is done header information is kept in memory to allow faster resource access.



    public static void load()
    {
        // load must run before any other method, since they all use instance and the offset
        // tables.
        int i = 0;

        InputStream stringInput = null;
        InputStream resourceInput = null;

        if (instance == null)
        {
            instance = new ResourceLoader();
        }
        try
        {
            resourceName = "r";
            resourceInput = instance.getClass().getResourceAsStream(resourceName);
            resourceStream = new DataInputStream(resourceInput);

            // Entry 30 is never loaded as a resource; it only serves as the end mark for
            // getLength.
            resourceOffsets = new int[31];
            for (int index = 0; index < resourceOffsets.length; index++)
            {
                resourceOffsets[index] = resourceStream.readInt();
            }

            nextResource = 0;

            images = new Image[19];

            // Entries with non-negative offsets are read first in ascending order so readBytes can
            // go on from one open stream without reopening "r".
            for ( i = 0; i < 19; i++)
                if (resourceOffsets[i] >= 0)
                {
                    images[i] = loadImage(i, resourceName);
                }

            blobs = new byte[11][];

            for ( i = 19; i < 30; i++)
                if (resourceOffsets[i] >= 0)
                {
                    blobs[i - 19] = readBytes(i, resourceName);
                }
            for ( i = 0; i < 19; i++)
                if (resourceOffsets[i] < 0)
                {
                    // Entries with negative offsets are then read from their own files, which
                    // leaves the shared "r" stream untouched.
                    images[i] = loadImage(i | 0x80000000, resourceName);
                }
            for ( i = 19; i < 30; i++)
                if (resourceOffsets[i] < 0)
                {
                    blobs[i - 19] = readBytes(i | 0x80000000, resourceName);
                }

            stringInput = instance.getClass().getResourceAsStream("l");
            stringStream = new DataInputStream(stringInput);
            // The first short of "l" is the locale count; the stream is closed at once and strings
            // are read by loadStrings.
            localeCount = stringStream.readShort();

            stringStream.close();
            stringInput = null;
            stringStream = null;
            stringIndex = -2;

            strings = new String[131];
            stringOffsets = new int[131];

            // Setting 2 holds the selected locale index.
            loadStrings(SettingsStore.getSetting(2));
        }
        catch (Exception e)
        {
        }
    }





    /**
     * Returns a cached blob for blob ids; otherwise reads getLength bytes either by continuing the
     * open "r" stream or from a fresh stream from openStream. Returns null for -1 and, because
     * errors are swallowed, possibly null or partly read data.
     */
    public static byte[] readBytes(int id, String name)
    {
        byte[] data = null;
        DataInputStream stream = null;

        if (id == -1)
        {
            return data;
        }

        if ((id & 0x7FFFFFFF) >= 19)
        {
            data = blobs[(id & 0x7FFFFFFF) - 19];
        }
        if (data == null)
        {
            try
            {
                // Continuing is only possible forwards, in the same package and for an id stored
                // in "r".
                if ((nextResource != -2) && (id >= nextResource) && (resourceName.equals(name)) && ((id & 0x80000000) == 0))
                {
                    int j = nextResource;
                    // The stream stands at the offset of the first entry from nextResource on that
                    // is stored in "r". Example: nextResource 3, offsets[3] is 100 and offsets[5]
                    // is 180; reading id 5 skips 80 bytes.
                    while (resourceOffsets[j] < 0)
                    {
                        j++;
                    }
                    resourceStream.skipBytes(resourceOffsets[id] - resourceOffsets[j]);

                    stream = resourceStream;
                } else
                {
                    // A high-bit read leaves the shared stream open and positioned.
                    if (((id & 0x80000000) == 0) && (resourceStream != null))
                    {
                        resourceStream.close();

                        resourceStream = null;
                    }

                    stream = openStream(id, name);
                }

                data = new byte[getLength(id, name)];

                for (int i = 0; i < data.length; i++)
                {
                    data[i] = stream.readByte();
                }

                if ((id & 0x80000000) == 0)
                {
                    // The stream now stands at the end of id, which is the start of the next
                    // stored entry, so it is kept for the next call.
                    nextResource = (id + 1);
                    resourceStream = stream;
                } else
                {
                    stream.close();
                    stream = null;
                }
            } catch (Exception e)
            {
            }
        }

        return data;
    }

    /**
     * Returns a stream positioned at the start of the resource: over the cached blob if present,
     * else over the named file skipped to its offset, or over the whole separate file for a
     * high-bit id.
     */
    public static DataInputStream openStream(int id, String name)
    {
        DataInputStream stream = null;

        if (id == -1)
        {
            return stream;
        }
        try
        {
            if ((id & 0x7FFFFFFF) >= 19)
            {
                int j = (id & 0x7FFFFFFF) - 19;
                if (blobs[j] != null)
                {
                    stream = new DataInputStream(new ByteArrayInputStream(blobs[j]));
                }
            }
            if (stream == null)
            {
                // ids with the high bit set live in their own file named after the id
                String fileName = null;
                if ((id & 0x80000000) != 0)
                {
                    fileName = new StringBuffer().append("").append(id & 0x7FFFFFFF).toString();
                } else
                    fileName = name;
                InputStream input = instance.getClass().getResourceAsStream(fileName);
                stream = new DataInputStream(input);
                if ((id & 0x80000000) == 0)
                    stream.skipBytes(resourceOffsets[id]);
            }
        }
        catch (Exception e)
        {
        }
        return stream;
    }

    public static Image loadImage(int id, String name)
    {
        Image image = null;
        byte[] bytes = null;

        if (id == -1)
        {
            return image;
        }

        // The high bit is masked off so both kinds of id share the one image cache.
        image = images[id & 0x7FFFFFFF];
        if (image == null)
        {
            bytes = readBytes(id, name);
            try
            {
                image = Image.createImage(bytes, 0, bytes.length);
            } catch (Exception e)
            {
            }
        }

        return image;
    }


    // length of a resource in bytes; resources with the high bit set
    // keep their negated length in the offset table

    public static int getLength(int id, String name)
    {
        // A stored entry's length is the gap to the next non-negative offset. Example: offsets[4]
        // is 200, offsets[5] is -50 and offsets[6] is 260; entry 4 is 60 bytes long and entry 5
        // with the high bit set is 50.
        int length = 0;

        if (id == -1)
        {
            return length;
        }

        if ((id & 0x80000000) == 0)
        {
            int i = id + 1;
            while (resourceOffsets[i] < 0)
            {
                i++;
            }
            length = resourceOffsets[i] - resourceOffsets[id];
        } else
        {
            length = -resourceOffsets[(id & 0x7FFFFFFF)];
        }

        return length;
    }


    // close the input streams used to read resources and strings

    public static void closeStreams()
    {
        try
        {
            // Resetting the markers to -2 makes the next read reopen its file instead of skipping
            // on a closed stream.
            if (resourceStream != null)
            {
                nextResource = -2;
                resourceStream.close();
                resourceStream = null;
            }
            if (stringStream != null)
            {
                stringIndex = -2;
                stringStream.close();
                stringStream = null;
            }
        }
        catch (Exception e)
        {
        }
    }


    // returns the names of all available locales

    public static String[] readLocales()
    {
        // Layout after the count: locale codes taking localeCount times 7 bytes, then one offset
        // table of 131 ints per locale, then an int giving the byte count to skip before the
        // localized locale names.
        String[] locales = new String[localeCount];
        try
        {
            InputStream input = instance.getClass().getResourceAsStream("l");
            stringStream = new DataInputStream(input);
            stringStream.skipBytes(localeCount * 131 * 4 + localeCount * 7 + 2);
            int i = stringStream.readInt();

            stringStream.skipBytes(i);
            for (int j = 0; j < localeCount; j++) {
                locales[j] = stringStream.readUTF();
            }
            stringStream.close();
            input = null;
            stringStream = null;
            stringIndex = -2;
        } catch (IOException e)
        {
        }

        return locales;
    }

    /**
     * Compares each stored locale code with the microedition.locale system property; returns -1
     * when none matches, and the last match when several do.
     */
    public static int findLocaleIndex()
    {
        int index = -1;
        try
        {
            InputStream input = instance.getClass().getResourceAsStream("l");
            stringStream = new DataInputStream(input);
            stringStream.skipBytes(2);
            for (int i1 = 0; i1 < localeCount; i1++)
            {
                String locale = stringStream.readUTF();
                if (locale.equals(System.getProperty("microedition.locale"))) {
                    index = i1;
                }
            }
            stringStream.close();
            input = null;
            stringStream = null;
            stringIndex = -2;
        } catch (IOException e)
        {
        }

        return index;
    }


    // loads the whole string table of the given locale

    public static void loadStrings(int localeIndex)
    {
        try
        {
            InputStream input = instance.getClass().getResourceAsStream("l");
            stringStream = new DataInputStream(input);

            stringStream.skipBytes(4 * localeIndex * 131 + localeCount * 7 + 2);
            for (int i = 0; i < stringOffsets.length; i++)
            {
                stringOffsets[i] = stringStream.readInt();
            }

            // Subtracts the bytes already consumed so the stream lands on the first string.
            // Example: two locales and index 1 start the table at 2 + 14 + 524 = 540, reading it
            // ends at 1064, and the skip is stringOffsets[0] minus 1064.
            stringStream.skipBytes(stringOffsets[0] - (4 * 131 + localeCount * 7 + 2 + 4 * localeIndex * 131));
            for (int i = 0; i < strings.length; i++)
            {
                strings[i] = stringStream.readUTF();
            }
            stringStream.close();
            input = null;
            stringStream = null;
            stringIndex = -2;
        }
        catch (Exception e)
        {
        }
    }


    // replaces the first occurence of a string with another string

    private static String replaceFirst(String text, String search, String replacement)
    {
        // Only the first occurrence is replaced; the text is returned unchanged when search is
        // absent.
        int i = text.indexOf(search);
        if (i >= 0)
        {
            text = new StringBuffer().append(text.substring(0, i)).append(replacement).append(text.substring(i + search.length())).toString();
        }

        return text;
    }

    /**
     * Synchronized like formatString because both share the string cache and the open string
     * stream.
     */
    public static synchronized String getString(int id)
    {
        return formatString(id, null);
    }

    /**
     * Returns the cached string, reading it from "l" on a miss, then fills placeholders. Example:
     * args {"3"} replaces "%U" with "3", while args {"a","b"} replace "%0U" and "%1U". Returns
     * null for -1.
     */
    public static synchronized String formatString(int id, String[] args)
    {
        String result = null;

        if (id == -1)
        {
            return result;
        }
        try
        {
            result = strings[id];
            if (result == null)
            {

                // A read forwards of the last one continues the open stream; otherwise "l" is
                // reopened and skipped to the absolute offset.
                if ((stringIndex != -2) && (id >= stringIndex))
                {
                    stringStream.skipBytes(stringOffsets[id] - stringOffsets[stringIndex]);
                } else
                {
                    if (stringStream != null)
                    {
                        stringStream.close();
                        stringStream = null;
                    }
                    InputStream input = instance.getClass().getResourceAsStream("l");
                    stringStream = new DataInputStream(input);
                    stringStream.skipBytes(stringOffsets[id]);
                }

                result = stringStream.readUTF();

                // After the last string there is no next position, so the stream is not reused.
                if (id < stringOffsets.length - 1)
                {
                    stringIndex = (id + 1);
                } else
                {
                    stringIndex = -2;
                }
                strings[id] = result;
            }
            if (args != null)
            {
                if (args.length != 1) {
                    for (int i = 0; i < args.length; i++)
                    {
                        result = replaceFirst(result, new StringBuffer().append("%").append(i).append("U").toString(), args[i]);
                    }
                } else {
                    result = replaceFirst(result, "%U", args[0]);
                }
            }
        }
        catch (IOException e) { }

        return result;
    }

}
