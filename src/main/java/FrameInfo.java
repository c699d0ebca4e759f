/**
 * One board cell: its four wall edges, its floor and ceiling values, and the unit and object on it.
 */
public final class FrameInfo {
    public byte leftEdge, rightEdge;
    public byte topEdge, bottomEdge;
    public byte floor, ceiling;
    public Object unit;
    public Object object;
}
