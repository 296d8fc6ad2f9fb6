/**
 * Animation data for Role: source rectangles in coords, frame and duration pairs per section in
 * tiles with pair counts in tileCounts, and part lists in frames; the default has one section of
 * two pairs.
 */
public final class TileMap {

    public TileMap() {
        this.coords = new short[4];
        this.tiles = new byte[1][4];
        this.tileCounts = new byte[1];
        this.frames = new byte[1][4];
        this.tiles[0][0] = 0;
        this.tiles[0][1] = 1;
        this.tiles[0][2] = 0;
        this.tiles[0][3] = 1;
        this.tileCounts[0] = 2;
    }

    public short[] coords;
    public byte[][] tiles;
    public byte[] tileCounts;
    public byte[][] frames;

    public byte[][] attackBoxes;
    public byte[][] bodyBoxes;
}
