/*
 * Holds a name, label and kind; index starts at -1 and all four limits start at 9999.
 */
package unnamed;

public final class Record {
    public String name;
    public String label;
    public int index;
    public int[] limits = new int[4];
    public int kind;

    public Record(String name, String label, int kind) {
        this.name = name;
        this.label = label;
        this.kind = kind;
        index = -1;
        resetLimits();
    }

    private void resetLimits() {
        for (int i = 0; i < limits.length; i++) limits[i] = 9999;
    }
}
