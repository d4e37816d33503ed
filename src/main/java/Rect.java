/**
 * Holds a rectangle as left, top, right and bottom edges. Width and height are edge differences,
 * so right and bottom lie just outside the area.
 */
public final class Rect {
  int top;
  int left;
  int bottom;
  int right;

  public Rect(final int left, final int top, final int right, final int bottom) {
    this.top = top;
    this.left = left;
    this.bottom = bottom;
    this.right = right;
  }
  
  public Rect(final Rect rhs) {
    this.top = rhs.top;
    this.left = rhs.left;
    this.bottom = rhs.bottom;
    this.right = rhs.right;
  }
  
  public final void move(final int dx, final int dy) {
    if (dx != 0) {
      this.left += dx;
      this.right += dx;
    }
    if (dy != 0) {
      this.bottom += dy;
      this.top += dy;
    }
  }
  
  /**
   * A negative size leaves that dimension unchanged; the top-left corner stays put.
   */
  public final void resize(final int width, final int height) {
    if (width >= 0) {
      this.right = this.left + width;
    }
    if (height >= 0) {
      this.bottom = this.top + height;
    }
  }
  
  public final int getWidth() {
    return this.right - this.left;
  }
  
  public final int getHeight() {
    return this.bottom - this.top;
  }
  
  /**
   * Strict comparisons mean rectangles that only share an edge, such as right 10 against left 10,
   * do not intersect.
   */
  public final boolean intersects(final int left, final int top, final int right, final int bottom) {
    return this.bottom > top && this.top < bottom && this.right > left && this.left < right;
  }
}
