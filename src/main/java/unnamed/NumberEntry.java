/*
 * Mutable holder for a phone entry: name starts as an empty string, number stays null until set,
 * and blocked starts false.
 */
package unnamed;

public class NumberEntry {
    private String name = "";
    private String number;
    private boolean blocked;

    public boolean isBlocked() {
        return blocked;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(final String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setBlocked(final boolean blocked) {
        this.blocked = blocked;
    }
}
