/*
 * Holds the data for one list row and is shared by both list adapters. Each constructor fills a
 * different subset of fields, and the highlighted and header flags decide which layout
 * PriceListAdapter draws: code, symbol and first price for a highlighted item, a date label, price
 * value and HTML detail for a header, and a main price row otherwise. UserListAdapter reads the
 * user fields set by the last constructor. Fields a constructor does not set keep Java defaults:
 * null, 0 or false.
 */
package app.ui;

public class PriceItem {

    //highlighted
    private int sortOrder;
    private boolean highlighted;
    private String code;
    private String symbol;
    private String firstPrice;

    //header
    private int headerOrder;
    private boolean header;
    private String dateLabel;
    private String priceValue;
    private String detail;

    //main
    private int priceId;
    private String title;
    private String priceText;
    private String changeText;
    private String lastUpdate;
    private String slug;

    private String subtitle;
    private String footer;

    // user
    private String iconUrl;
    private String value;
    private String level;
    private String extraInfo;
    private boolean hidden;
    private boolean hasPicture;
    private boolean verified;

    /**
     * Builds a highlighted summary row. header is forced false, so only the highlighted flag
     * drives the adapter's choice of layout.
     */
    public PriceItem(int sortOrder, boolean highlighted, String code, String symbol, String firstPrice) {
        this.sortOrder = sortOrder;
        this.highlighted = highlighted;
        this.code = code;
        this.symbol = symbol;
        this.firstPrice = firstPrice;
        this.header = false;
    }

    /**
     * Builds a date header row. highlighted ends up false whatever the last argument is, so
     * PriceListAdapter reaches its header branch whenever header is true.
     */
    public PriceItem(int headerOrder, boolean header, String dateLabel, String priceValue, String detail, boolean highlighted) {
        this.headerOrder = headerOrder;
        this.header = header;
        this.dateLabel = dateLabel;
        this.priceValue = priceValue;
        this.detail = detail;
        this.highlighted = false;
    }

    /**
     * Builds a main row without a change value. changeText stays null here, but PriceListAdapter's
     * main branch passes that value to Integer.valueOf, which needs a numeric string.
     */
    public PriceItem(int priceId, String title, String priceText, String subtitle, String footer, String symbol, String firstPrice) {
        this.highlighted = false;
        this.header = false;
        this.priceId = priceId;
        this.title = title;
        this.priceText = priceText;
        this.subtitle = subtitle;
        this.footer = footer;
        this.symbol = symbol;
        this.firstPrice = firstPrice;
    }

    /**
     * Builds a main price row and sets changeText. The adapter expects changeText as a signed
     * integer string such as "-120", and its sign picks the text colour.
     */
    public PriceItem(int priceId,
                     String title,
                     String priceText,
                     String changeText,
                     String lastUpdate,
                     String slug) {
        this.priceId = priceId;
        this.title = title;
        this.priceText = priceText;
        this.changeText = changeText;
        this.lastUpdate = lastUpdate;
        this.slug = slug;
        this.highlighted = false;
        this.header = false;
    }

    /**
     * Builds a user row for UserListAdapter. That adapter calls isEmpty on iconUrl, takes the
     * length of title and switches on level, so all three must be non-null.
     */
    public PriceItem(boolean highlight,
                     int priceId,
                     String title,
                     String subtitle,
                     String priceText,
                     String value,
                     String level,
                     String extraInfo,
                     String iconUrl,
                     boolean hidden,
                     boolean hasPicture,
                     boolean verified) {
        this.header = false;
        this.highlighted = highlight;
        this.priceId = priceId;
        this.title = title;
        this.subtitle = subtitle;
        this.priceText = priceText;
        this.value = value;
        this.level = level;
        this.extraInfo = extraInfo;
        this.hidden = hidden;
        this.hasPicture = hasPicture;
        this.verified = verified;
        this.iconUrl = iconUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public String getDetail() {
        return detail;
    }

    public String getPriceValue() {
        return priceValue;
    }

    public String getDateLabel() {
        return dateLabel;
    }

    /**
     * Returns the firstPrice field. Only the highlighted and seven-argument constructors fill it.
     */
    public String getFirstPriceCode() {
        return firstPrice;
    }

    public String getCode() {
        return code;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getPriceId() {
        return priceId;
    }

    public String getPriceText() {
        return priceText;
    }

    public String getChangeText() {
        return changeText;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public String getLevel() {
        return level;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isHeader() {
        return header;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean hasPicture() {
        return hasPicture;
    }
}
