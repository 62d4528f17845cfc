/*
 * Loads property collections from internal storage, replacing a collection that cannot be loaded,
 * and formats numbers as lowercase hexadecimal. loadPropertyCollection falls back to
 * recreatePropertyCollection only when getInstance returns null.
 */
package app.ralvorio;

import com.belravan.afp.PropertyCollection;
import com.belravan.ralvorio.RalvorioContext;
import com.belravan.storage.RalvorioStorage;

import java.io.IOException;

public final class PropertyCollectionUtil {
    private PropertyCollectionUtil() {
    }

    public static PropertyCollection loadPropertyCollection(RalvorioContext context, String filename) {
        PropertyCollection pc = PropertyCollection.getInstance(context, filename);
        if(pc == null) {
            pc = recreatePropertyCollection(context, filename);
        }
        return pc;
    }

    /**
     * Deletes any existing file of that name and asks for the collection again. It returns null
     * when storage throws an IOException; otherwise the second getInstance result is returned
     * without a further check.
     */
    private static PropertyCollection recreatePropertyCollection(RalvorioContext context
        , String filename) {
        RalvorioStorage pstorage = context.getInternalRalvorioStorage();
        PropertyCollection pc;
        try {
            if(pstorage.exists(filename)) {
                Log.error("Strings", "recreatePropertyCollection", new StringBuffer().
                    append("Deleting properties file: ").
                        append(filename).
                    append("...").
                toString());
                pstorage.delete(filename);
            }
            pc = PropertyCollection.getInstance(context, filename);
        } catch (IOException e) {
            Log.error("Strings", "recreatePropertyCollection", new StringBuffer().
                append("Could not delete or test properties file: ").
                    append(filename).
            toString());
            e.printStackTrace();
            pc = null;
        }
        return pc;
    }

    /**
     * Converts the specified number into its
     * base 16 representation and returns this number
     * as a String. For example, if <code>number</code>
     * is <code>257</code>, the Strings's value returned
     * is <code>101</code>.
     */
    public static String toHexString(long number) {
        // Digits are filled from the right end of a 16-character buffer, enough for 64 bits. The
        // unsigned shift makes a negative number give all 16 digits, for example -1 gives sixteen
        // f characters, and the do-while writes one digit for zero, giving 0.
        int charPos = 16;
        char[] result = new char[charPos];

        do {
            long digit = number & 0xF;

            charPos--;
            result[charPos] = hexDigits[(int)digit];
            number >>>= 4;
        } while(number != 0);
        return new String(result, charPos, result.length-charPos);
    }

    private static final char[] hexDigits = new char[]{'0','1','2','3','4',
        '5','6','7','8','9','a','b','c','d','e','f'};
}
