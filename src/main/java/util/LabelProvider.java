package util;

/**
 * Caption shown under the price headers of the price lists.
 */
public class LabelProvider {
    private static final String PRICE_CAPTION = "قیمت‌ها به تومان";

    public String getLabel() {
        return PRICE_CAPTION;
    }

    public String getHeaderLabel() {
        return PRICE_CAPTION;
    }
}
