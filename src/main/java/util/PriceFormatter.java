package util;

/**
 * Shows text with Persian digits; the price methods also group a number's thousands with ",".
 */
public class PriceFormatter {
    private static final String PERSIAN_DIGITS = "۰۱۲۳۴۵۶۷۸۹";

    /**
     * Any text (phone numbers, names, dates, sentences) with its digits in Persian.
     */
    public String format(String text) {
        return localizeDigits(text);
    }

    public String localizeDigits(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(c >= '0' && c <= '9' ? PERSIAN_DIGITS.charAt(c - '0') : c);
        }
        return sb.toString();
    }

    /**
     * A number grouped in thousands, e.g. "1500000" gives "۱,۵۰۰,۰۰۰". Text that is not a number
     * (or "") is only localized.
     */
    public String formatPrice(String price) {
        if (!price.matches("-?\\d+(\\.\\d+)?")) {
            return localizeDigits(price);
        }
        int start = price.startsWith("-") ? 1 : 0;
        int end = price.indexOf('.') < 0 ? price.length() : price.indexOf('.');
        StringBuilder sb = new StringBuilder(price.substring(0, end));
        for (int i = end - 3; i > start; i -= 3) {
            sb.insert(i, ',');
        }
        return localizeDigits(sb + price.substring(end));
    }

    public String formatAmount(String amount) {
        return formatPrice(amount);
    }

    /**
     * Like formatPrice, without the sign: the caller shows "+" or "-" itself.
     */
    public String formatGrouped(String value) {
        return formatPrice(value.startsWith("-") || value.startsWith("+") ? value.substring(1) : value);
    }
}
