package unnamed;

public interface Limits {
    int EVICT_BATCH_SIZE = 10;
}
