package app.ui;

/**
 * One ad row (buy, sell or auction) for DetailListAdapter, TradeListAdapter and OrderListAdapter2.
 * The adapters read some fields under more than one name.
 */
public class AuctionItem {
    private int id;
    private String type;
    private String status;
    private String title;
    private String price;
    private String category;
    private String weight;
    private String startDate;
    private String endDate;
    private String state;
    private String city;
    private String date;
    private String imageUrl;
    private boolean marked;
    private int finalStats;
    private int expireDays;

    /**
     * Ad list row. Start and end dates are given for auctions only.
     */
    public AuctionItem(int id, String type, String status, String title, String price, String category,
                       String weight, String startDate, String endDate, String state, String city,
                       String date, String imageUrl, boolean marked) {
        this.id = id;
        this.type = type;
        this.status = status;
        this.title = title;
        this.price = price;
        this.category = category;
        this.weight = weight;
        this.startDate = startDate;
        this.endDate = endDate;
        this.state = state;
        this.city = city;
        this.date = date;
        this.imageUrl = imageUrl;
        this.marked = marked;
    }

    /**
     * The user's own post, with its final stats count and the days left before it expires.
     */
    public AuctionItem(int id, String type, String title, String price, String category, String weight,
                       String startDate, String endDate, String state, String city, String date,
                       String imageUrl, int finalStats, String status, boolean marked, int expireDays) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.price = price;
        this.category = category;
        this.weight = weight;
        this.startDate = startDate;
        this.endDate = endDate;
        this.state = state;
        this.city = city;
        this.date = date;
        this.imageUrl = imageUrl;
        this.finalStats = finalStats;
        this.status = status;
        this.marked = marked;
        this.expireDays = expireDays;
    }

    public int getId() {
        return id;
    }

    public int getLabel() {
        return id;
    }

    public int getPostId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTypeName() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusName() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    /**
     * No row carries a message, so the full row is always shown.
     */
    public String getMessage() {
        return "";
    }

    /**
     * No row carries an alternate title, so the full row is always shown.
     */
    public String getAlternateTitle() {
        return "";
    }

    /**
     * Returns the price.
     */
    public String getSubtitle() {
        return price;
    }

    /**
     * Returns the price.
     */
    public String getCode() {
        return price;
    }

    /**
     * Returns the category.
     */
    public String getCount() {
        return category;
    }

    /**
     * Returns the weight.
     */
    public String getVolume() {
        return weight;
    }

    /**
     * Returns the auction's start date.
     */
    public String getBidPrice() {
        return startDate;
    }

    /**
     * Returns the auction's start date.
     */
    public String getBid() {
        return startDate;
    }

    /**
     * Returns the auction's end date.
     */
    public String getPrice() {
        return endDate;
    }

    /**
     * Returns the auction's end date.
     */
    public String getAmount() {
        return endDate;
    }

    /**
     * Returns the state.
     */
    public String getFromCity() {
        return state;
    }

    /**
     * Returns the city.
     */
    public String getToCity() {
        return city;
    }

    public String getDate() {
        return date;
    }

    /**
     * Returns the publish date.
     */
    public String getTime() {
        return date;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isHighlighted() {
        return marked;
    }

    public boolean isValidated() {
        return marked;
    }

    /**
     * Returns the days left before the post expires.
     */
    public int getOfferCount() {
        return expireDays;
    }

    /**
     * Returns the final stats count.
     */
    public int getNoticeCount() {
        return finalStats;
    }
}
