package unnamed;

public final class NamedValue {

    public int value;
    public int extra;
    public String label;

    public NamedValue(int value, String label) {
        this.value = value;
        this.label = label;
    }
}
