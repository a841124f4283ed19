/*
 * Keeps a HashMap cached in memory and persisted by Java serialization to a file named numberMap
 * in the app's private files directory. getNumberMap loads the file lazily on its first call and
 * then returns the same cached instance; setNumberMap replaces the cache and writes it out at
 * once. Read and write failures are printed and swallowed, so a missing or unreadable file yields
 * an empty map rather than an error.
 */
package unnamed;

import android.content.Context;

import com.calldorado.configs.Configs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Map;

public class NumberMapStore {
    private static final String TAG = "o9Y";

    private HashMap numberMap;
    private Context context;
    private Configs configs;

    public NumberMapStore(Context context, Configs configs) {
        this.context = context;
        this.configs = configs;
    }

    private HashMap readMap(final String file) {
        HashMap tmpMap = null;
        try {

            FileInputStream fis = new FileInputStream(new File(context.getFilesDir(), file));
            ObjectInputStream ois = new ObjectInputStream(fis);
            tmpMap = (HashMap) ois.readObject();
            ois.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Any failure above leaves tmpMap null, so callers get an empty map instead of null.
        if (tmpMap == null) {
            tmpMap = new HashMap<>();
        }
        return tmpMap;

    }

    private void writeMap(final HashMap objectMap, final String file) {
        // A null map is neither written nor logged, though setNumberMap has already cached the
        // null.
        if (objectMap == null) {
            return;
        }
        ClogLogger.debug(TAG, "writeObject Size " + objectMap.size());


        FileOutputStream fos = null;
        try {
            // Opening the output stream truncates the file, so each write replaces the previous
            // contents entirely.
            fos = new FileOutputStream(new File(context.getFilesDir(), file));
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(objectMap);
            oos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return The call log and contact number map, read from file on first use.
     */
    public HashMap getNumberMap() {
        ClogLogger.debug(TAG, "getCallLogAndContactNumberMap()");
        if (numberMap == null) {
            //Read from file

            numberMap = new HashMap();
            // readMap never returns null, so the cache is non-null after this even when the file
            // could not be read.
            HashMap tMap = readMap("numberMap");
            numberMap.putAll(tMap);
            for (Map.Entry<String, String> entry : ((Map<String, String>) numberMap).entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                ClogLogger.info(TAG, "getCallLogAndContactNumberMap()   key = " + key + ",        value = " + value);
            }
        }
        return numberMap;
    }


    /**
     * If the write fails the in-memory map still holds the new value, so memory and file can
     * differ until the next successful write.
     */
    public void setNumberMap(final HashMap numberMap) {
        this.numberMap = numberMap;
        writeMap(numberMap, "numberMap");
    }

}
