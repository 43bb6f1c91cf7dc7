package app.ui;

/**
 * An agent row for CompanyAdapter. The user id is the encrypted id the profile page is addressed by.
 */
public class AgentItem {
    private String userId;
    private String name;
    private String province;
    private String city;
    private String alias;
    private String imageUrl;
    private String ratePercent;

    public AgentItem(String userId, String name, String province, String city, String alias, String imageUrl, String ratePercent) {
        this.userId = userId;
        this.name = name;
        this.province = province;
        this.city = city;
        this.alias = alias;
        this.imageUrl = imageUrl;
        this.ratePercent = ratePercent;
    }

    public String getUserId() {
        return userId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Returns the alias (the agent's shop name).
     */
    public String getTitle() {
        return alias;
    }

    /**
     * Returns the user's name.
     */
    public String getStatus() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }

    /**
     * Returns the rate percent.
     */
    public String getDate() {
        return ratePercent;
    }
}
