/*
 * Three shared constant tables: two name strings and two five-entry byte arrays.
 */
package unnamed;

public interface Constants {
    String[] channelNames = {"XMessage", "XConnection"};
    byte[] moveSpeeds = {0, 2, 4, 8, 16};
    byte[] animPeriods = {0, 1, 2, 3, 4};
}
