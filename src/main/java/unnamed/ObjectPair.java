/*
 * Holds two parallel object arrays, a keys array and a values array, as one value.
 */
package unnamed;

public final class ObjectPair
{
    public Object[] keys;
    public Object[] values;

    public ObjectPair(final Object[] keys, final Object[] values) {
        this.keys = keys;
        this.values = values;
    }
}
