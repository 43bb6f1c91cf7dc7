package helper;

/**
 * Helper of the code screen; the screen holds one but calls none of it.
 */
public class Utils {
}
