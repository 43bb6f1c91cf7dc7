/*
 * Holds one list entry's id, name, image URL, user id, category, status and active flag, set once
 * in the constructor and exposed only through getters.
 */
package app.ui;

public class ListItem {
    private int id;
    private String name;
    private String category;
    private String status;
    private String userId;
    private String imageUrl;
    private boolean active;

    /**
     * Arguments come in a different order from the fields: image URL before user id, then category
     * and status after them.
     */
    public ListItem(int id, String name, String imageUrl, String userId, String category, String status,  boolean active) {
        this.id=id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.userId = userId;
        this.category = category;
        this.status = status;
        this.active = active;
    }

    public String getImageUrl(){
        return this.imageUrl;
    }

    public String getStatus(){
        return status;
    }

    public String getUserId(){
        return  this.userId;
    }

    public int getId() {
        return id;
    }

    public String getName(){
        return this.name;
    }

    public String getCategory(){
        return this.category;
    }

    public boolean isActive(){
        return this.active;
    }
}
