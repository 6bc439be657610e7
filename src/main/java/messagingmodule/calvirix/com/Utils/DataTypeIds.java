/*
 * Holds integer ids for data types; only a text type is defined.
 */
package messagingmodule.calvirix.com.Utils;

public class DataTypeIds {
    public static final int TEXT = 1;
}
