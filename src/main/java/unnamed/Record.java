package unnamed;

public final class Record {
    public String name;
    public String label;
    public int index;
    public int[] limits = new int[4];
    public int kind;

    public Record(String record, String message, int position) {
        name = record;
        label = message;
        kind = position;
        index = -1;
        resetLimits();
    }

    private void resetLimits() {
        for (int i = 0; i < limits.length; i++) limits[i] = 9999;
    }
}
