/*
 * Mutable holder for a card's title, color, date, variant and pinned flag.
 */
package unnamed;

public class TitleCard {
    private String title;
    private int color;
    private long date;
    private int variant;
    private boolean pinned;

    /**
     * Arguments come as title, date, color, variant, pinned, so date comes before color, unlike
     * the field order.
     */
    public TitleCard(String title, long date, int color, int variant,boolean pinned) {
        this.title = title;
        this.date = date;
        this.color = color;
        this.variant = variant;
        this.pinned = pinned;
    }

    public boolean isPinned() {
        return pinned;
    }

    public long getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    /**
     * variant is set only by the constructor and has no setter.
     */
    public int getVariant() {
        return variant;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    @Override
    public String toString() {
        // The string leaves out variant and pinned.
        return "Title: "+ title + ", Color: " + color + ", Date: "+ date;
    }
}
