/*
 * Holds one wallet transaction's id, amount, status, type, date and name as the constructor got
 * them, with one getter each and no setters.
 */
package app.ui;

/**
 * One wallet transaction row for PaymentListAdapter.
 */
public class PaymentItem {
    private int id;
    /**
     * Kept as text, so no number formatting or arithmetic is done here.
     */
    private String amount;
    private String status;
    private String type;
    private String date;
    private String name;

    public PaymentItem(int id, String amount, String status, String type, String date, String name) {
        this.id = id;
        this.amount = amount;
        this.status = status;
        this.type = type;
        this.date = date;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getAmount() {
        return amount;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }
}
