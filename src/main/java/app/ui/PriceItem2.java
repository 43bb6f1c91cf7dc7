/*
 * Holds one row of a price list. The four-argument constructor builds a group header with only
 * group id, name and image. The other two build a tag row with the tag id, tag name and five price
 * strings, with or without an image. The header flag is stored as passed, not derived from the
 * constructor used. Fields a constructor skips stay 0 or null, so a header row's tag id is 0 and
 * its prices are null.
 */
package app.ui;

/**
 * A price group header or one price tag of that group, for OrderListAdapter and
 * AuctionListAdapter. The callers read some fields under more than one name.
 */
public class PriceItem2 {
    private int groupId;
    private String groupName;
    private boolean header;
    private int tagId;
    private String tagName;
    private String maxPrice;
    private String averagePrice;
    private String minPrice;
    private String wholePrice;
    private String retailPrice;
    private String imageUrl;

    /**
     * Group header row.
     */
    public PriceItem2(int groupId, String groupName, boolean header, String imageUrl) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.header = header;
        this.imageUrl = imageUrl;
    }

    /**
     * Tag row without an image; imageUrl stays null.
     */
    public PriceItem2(int groupId, String groupName, boolean header, int tagId, String tagName, String maxPrice,
                      String averagePrice, String minPrice, String wholePrice, String retailPrice) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.header = header;
        this.tagId = tagId;
        this.tagName = tagName;
        this.maxPrice = maxPrice;
        this.averagePrice = averagePrice;
        this.minPrice = minPrice;
        this.wholePrice = wholePrice;
        this.retailPrice = retailPrice;
    }

    /**
     * Tag row with the tag's image.
     */
    public PriceItem2(int groupId, String groupName, boolean header, int tagId, String tagName, String maxPrice,
                      String averagePrice, String minPrice, String wholePrice, String retailPrice, String imageUrl) {
        // Delegates to the ten-argument constructor, which leaves imageUrl null, then sets it.
        this(groupId, groupName, header, tagId, tagName, maxPrice, averagePrice, minPrice, wholePrice, retailPrice);
        this.imageUrl = imageUrl;
    }

    /**
     * Returns the tag id.
     */
    public int getId() {
        // Gives the tag id, not the group id, so on a header row it is 0.
        return tagId;
    }

    public boolean isHeader() {
        return header;
    }

    public int getGroupId() {
        return groupId;
    }

    /**
     * Same value as getGroupId under a second name; the pairs below do the same for group name,
     * tag id, tag name, image and wholesale price.
     */
    public int groupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String groupName() {
        return groupName;
    }

    public int getTagId() {
        return tagId;
    }

    public int tagId() {
        return tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public String tagName() {
        return tagName;
    }

    /**
     * Gives the tag name, not the group name, so on a header row it is null.
     */
    public String getName() {
        return tagName;
    }

    public String getAvatar() {
        return imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getWholePrice() {
        return wholePrice;
    }

    public String getWholesalePrice() {
        return wholePrice;
    }

    public String getRetailPrice() {
        return retailPrice;
    }

    /**
     * Returns the maximum price.
     */
    public String getMaxPrice() {
        return maxPrice;
    }

    /**
     * Returns the average price.
     */
    public String getAveragePrice() {
        return averagePrice;
    }

    /**
     * Returns the minimum price.
     */
    public String getMinPrice() {
        return minPrice;
    }
}
