package unnamed;

public interface Constants {
    String[] channelNames = {"XMessage", "XConnection"};
    byte[] steps = {0, 2, 4, 8, 16};
    byte[] indices = {0, 1, 2, 3, 4};
}
