/**
 * Mutable record of one placed scene object: its name, position, facing and a byte value.
 */
public final class SceneObject {
    public String name;
    /**
     * Signed 16-bit, so x and y span -32768 to 32767.
     */
    public short x;
    public short y;
    public byte direction;
    public byte value;

    public SceneObject(final String name, final byte layer, final short x, final short y, final byte direction, final byte value) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.direction = direction;
        this.value = value;
    }
}
