/*
 * Pins PriceFormatter's rules: format swaps Latin digits for Persian ones anywhere in a string,
 * the price methods also group thousands with commas, and formatGrouped drops a leading minus.
 */
package util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PriceFormatterTest {
    private final PriceFormatter formatter = new PriceFormatter();

    @Test
    public void formatLocalizesDigitsAndKeepsAnyText() {
        assertEquals("۰۹۱۲۳۴۵۶۷۸۹", formatter.format("09123456789"));
        assertEquals("کد به شماره ۰۹۱۲ ارسال شد", formatter.format("کد به شماره 0912 ارسال شد"));
    }

    @Test
    public void priceMethodsGroupThousands() {
        assertEquals("۱,۵۰۰,۰۰۰", formatter.formatPrice("1500000"));
        assertEquals("۲۵۰", formatter.formatAmount("250"));
        // Only the whole part is grouped, and the fraction is kept after the point.
        assertEquals("۱۲,۳۴۵.۵", formatter.formatPrice("12345.5"));
        // Empty input stays empty, and text that is not a number comes back unchanged.
        assertEquals("", formatter.formatPrice(""));
        assertEquals("توافقی", formatter.formatPrice("توافقی"));
    }

    @Test
    public void formatGroupedLeavesTheSignToTheCaller() {
        // The minus is dropped: -500 gives ۵۰۰, so a caller showing a negative amount must add the
        // sign itself.
        assertEquals("۵۰۰", formatter.formatGrouped("-500"));
        assertEquals("۱,۰۰۰", formatter.formatGrouped("-1000"));
        assertEquals("۱۲,۰۰۰", formatter.formatGrouped("12000"));
        assertEquals("۰", formatter.formatGrouped("0"));
    }
}
