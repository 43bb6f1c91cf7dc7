package app.ui;

/**
 * A user (company) row for FavoriteSearchAdapter. The profile page is addressed by the encrypted
 * id; location and level are given only by the seven-argument constructor and stay null otherwise.
 */
public class CompanyItem {
    private int id;
    private String name;
    private String updateDate;
    private String imageUrl;
    private String location;
    private String encryptId;
    private String level;

    public CompanyItem(int id, String name, String updateDate, String imageUrl, String location, String encryptId, String level) {
        this.id = id;
        this.name = name;
        this.updateDate = updateDate;
        this.imageUrl = imageUrl;
        this.location = location;
        this.encryptId = encryptId;
        this.level = level;
    }

    public CompanyItem(int id, String name, String updateDate, String imageUrl, String encryptId) {
        this.id = id;
        this.name = name;
        this.updateDate = updateDate;
        this.imageUrl = imageUrl;
        this.encryptId = encryptId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Returns the "state - city" location.
     */
    public String getInfo() {
        return location;
    }

    public String getLevel() {
        return level;
    }

    /**
     * Returns the encrypted id.
     */
    public String getProfileId() {
        return encryptId;
    }

    /**
     * Returns the encrypted id.
     */
    public String getUserId() {
        return encryptId;
    }
}
