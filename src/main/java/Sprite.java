/*
 * Represents a game object with a fixed-point position, animation fields, a hit box and an attack
 * box, both boxes relative to the position. Collision and visibility tests shift positions right
 * by 8 to get pixels and mirror the boxes horizontally for flipped sprites. They use strict
 * comparisons, so touching edges never count. Drawing, visibility and debug boxes add a camera
 * offset that all sprites share.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
  public int clipX = 0;
  public int clipY = 0;
  public int speedX;
  public int speedY;
  public int frameIndex = 0;
  public int posX;
  public int posY;
  public int animState = 0;
  public int phase = 0;
  public boolean flipped = false;
  private int spriteSetId;

  public int hitTop;
  public int hitLeft;
  public int hitBottom;
  public int hitRight;


  public int attackTop;
  public int attackLeft;
  public int attackBottom;
  public int attackRight;

  /**
   * Shared by every sprite and added after the pixel conversion.
   */
  public static int cameraX;
  public static int cameraY;

  public Sprite(int spriteSetId) {
    this.spriteSetId = spriteSetId;
  }

  public void setSpriteSet(int spriteSetId) {
    this.spriteSetId = spriteSetId;
  }

  public void reset() {
    clipX = 0;
    clipY = 0;
    frameIndex = 0;
    animState = 0;
    flipped = false;
    phase = 0;
  }
  
  /**
   * posX and posY start equal to the speedX and speedY arguments.
   */
  public void init(int clipX, int speedX, int speedY, int frameIndex, int delay, int speed, int animState, int phase, int spriteSetId, int layer) {
    this.clipX = clipX;
    this.speedX = speedX;
    this.speedY = speedY;
    this.frameIndex = frameIndex;
    posX = speedX;
    posY = speedY;

    this.animState = animState;
    this.phase = phase;
    this.spriteSetId = spriteSetId;
  }

  /**
   * Unlike copyFields, this also takes the source's sprite set.
   */
  public final void copyFrom(Sprite src) {
    copyFields(src);
    spriteSetId = src.spriteSetId;
  }

  public ScoreEntry[] getSprites() {
    return HashUtil.spritesFor(spriteSetId);
  }

  public final void copyFields(Sprite src) {
    clipX = src.clipX;
    clipY = src.clipY;
    speedX = src.speedX;
    speedY = src.speedY;
    frameIndex = src.frameIndex;
    posX = src.posX;
    posY = src.posY;
    animState = src.animState;
    flipped = src.flipped;
    phase = src.phase;
    hitRight = src.hitRight;
    hitLeft = src.hitLeft;
    hitTop = src.hitTop;
    hitBottom = src.hitBottom;
    attackRight = src.attackRight;
    attackLeft = src.attackLeft;
    attackTop = src.attackTop;
    attackBottom = src.attackBottom;
  }

  public final void draw(Graphics dest) {
    drawFrame(dest, animState, posX, posY, flipped);
  }

  // positions are fixed point with 8 fractional bits
  public final void drawFrame(Graphics dest, int frame, int x, int y, boolean flip) {
    ScoreEntry[] sprites = getSprites();

    // Only frame indices past the end are skipped, and a flipped sprite is drawn in mode 2. For
    // example, posX 0x1280 is pixel 18, before cameraX is added.
    if (frame >= sprites.length) {
      return;
    }
    ScoreEntry sprite = sprites[frame];
    sprite.draw(dest, (x >> 8) + cameraX, (y >> 8) + cameraY, flip ? 2 : 0);
  }

  /**
   * This test ignores this sprite's own flip, while overlapsHitFlipped applies it. The other
   * sprite's hit box is always mirrored by its own flip.
   */
  public final boolean overlapsHit(Sprite others) {
    return overlaps(others, this.hitTop, this.hitLeft, this.hitBottom, this.hitRight, false);
  }

  public final boolean overlapsHitFlipped(Sprite others) {
    return overlaps(others, this.hitTop, this.hitLeft, this.hitBottom, this.hitRight, true);
  }

  /**
   * Compares this sprite's attack box, mirrored when flipped, against the other sprite's hit box.
   */
  public final boolean overlapsAttack(Sprite others) {
    return overlaps(others, this.attackTop, this.attackLeft, this.attackBottom, this.attackRight, true);
  }

  public final boolean containsPoint(int x, int y) {
    int xPos = this.posX >> 8;
    int yPos = this.posY >> 8;

    int top = this.hitTop;
    int left = this.hitLeft;
    int bottom = this.hitBottom;
    int right = this.hitRight;

    // Mirroring swaps and negates the horizontal offsets, so left -5 and right 10 become -10 and
    // 5.
    if (this.flipped) {
      int tmp = left;
      left = -right;
      right = -tmp;
    }

    // The point must lie strictly inside the box, so an x equal to an edge counts as outside.
    if (xPos + left >= x)
      return false;
    if (xPos + right <= x)
      return false;
    if (yPos + top >= y)
      return false;
    if (yPos + bottom <= y)
      return false;
    return true;
  }

  /**
   * Works like containsPoint but tests against the attack box.
   */
  public final boolean containsAttackPoint(int x, int y) {
    int xPos = this.posX >> 8;
    int yPos = this.posY >> 8;

    int top = this.attackTop;
    int left = this.attackLeft;
    int bottom = this.attackBottom;
    int right = this.attackRight;

    if (this.flipped) {
      int tmp = left;
      left = -right;
      right = -tmp;
    }

    if (xPos + left >= x)
      return false;
    if (xPos + right <= x)
      return false;
    if (yPos + top >= y)
      return false;
    if (yPos + bottom <= y)
      return false;
    return true;
  }

  private final boolean overlaps(Sprite others, int top, int left, int bottom, int right, boolean mirror) {
    int xPos = this.posX >> 8;
    int yPos = this.posY >> 8;
    int otherX = others.posX >> 8;
    int otherY = others.posY >> 8;

    if (this.flipped && mirror) {
      int tmp = left;
      left = -right;
      right = -tmp;
    }

    int otherTop = others.hitTop;
    int otherLeft = others.hitLeft;
    int otherBottom = others.hitBottom;
    int otherRight = others.hitRight;

    if (others.flipped) {
      int tmp = otherLeft;
      otherLeft = -otherRight;
      otherRight = -tmp;
    }

    // Boxes are separate if either one lies wholly to one side of the other. For example, this
    // box's right edge at 40 and the other's left edge at 40 do not overlap.
    if (xPos + left >= otherX + otherRight)
      return false;
    if (xPos + right <= otherX + otherLeft)
      return false;
    if (yPos + top >= otherY + otherBottom)
      return false;
    if (yPos + bottom <= otherY + otherTop)
      return false;
    return true;
  }


  /**
   * mirror lets the caller choose whether the sprite's flip mirrors its hit box.
   */
  public boolean isVisibleIn(boolean mirror, int x, int y, int width, int height) {
    int locX = this.posX >> 8;
    int locY = this.posY >> 8;

    int left = this.hitLeft;
    int right = this.hitRight;
    int bottom = this.hitBottom;
    int top = this.hitTop;

    if (this.flipped && mirror) {
      int tmp = left;
      left = -right;
      right = -tmp;
    }

    // The box is moved to screen coordinates here, so x, y, width and height describe a screen
    // rectangle.
    int aabbLeft = locX + left + cameraX;
    int aabbRight = locX + right + cameraX;
    int aabbTop = locY + top + cameraY;
    int aabbBottom = locY + bottom + cameraY;

    if (aabbRight <= x)
      return false;
    if (aabbLeft >= x + width)
      return false;
    if (aabbBottom <= y)
      return false;
    if (aabbTop >= y + height)
      return false;

    return true;
  }

  // debug outline of the given box relative to the sprite position
  public void drawBox(Graphics g, int y0, int dx0, int y1, int dx1, boolean invert) {
    int xPos = this.posX >> 8;
    int yPos = this.posY >> 8;

    if (this.flipped && invert) {
      int tmp = dx0;
      dx0 = -dx1;
      dx1 = -tmp;
    }

    int left = xPos + dx0 + cameraX;
    int right = xPos + dx1 + cameraX;
    int top = yPos + y0 + cameraY;
    int bottom = yPos + y1 + cameraY;
    g.setColor(0xff0000);
    g.drawLine(left, top, right, top);
    g.drawLine(left, bottom, right, bottom);
    g.drawLine(left, top, left, bottom);
    g.drawLine(right, top, right, bottom);
    // After the red outline, a single cyan pixel marks the top-left corner.
    g.setColor(0xffff);
    g.drawLine(left, top, left, top);
  }
}
