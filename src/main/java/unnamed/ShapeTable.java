package unnamed;

import java.util.Hashtable;

public final class ShapeTable {

    public String layoutName;
    public Hashtable shapes = new Hashtable();
    public int shapeCount;

    // layoutName is "directions*states*frames"; each entry is {facing, state, frame count, first frame, ping-pong}
    public ShapeTable(String layoutName) {
        this.layoutName = layoutName;
        int first = layoutName.indexOf('*');
        int second = layoutName.indexOf('*', first + 1);
        int directions = Integer.parseInt(layoutName.substring(0, first));
        int states = Integer.parseInt(layoutName.substring(first + 1, second));
        int frames = Integer.parseInt(layoutName.substring(second + 1));

        for(int facing = 0; facing < 4; ++facing) {
            for(int state = 0; state < 2; ++state) {
                int row = (facing < directions ? facing : 0) * states + (state < states ? state : 0);
                this.shapes.put(key(facing, state), new short[]{(short)facing, (short)state, (short)frames, (short)(row * frames), (short)(frames > 2 ? 1 : 0)});
            }
        }
    }

    public static String key(int facing, int state) {
        return (new StringBuffer()).append(facing).append('*').append(state).toString();
    }
}
