package utils;

/**
 * Form cache of the add-price request screen; the screen holds one but reads nothing from it.
 */
public class FormCache {
}
