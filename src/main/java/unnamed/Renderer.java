/*
 * Renderer is a static drawing toolkit built on the MIDP lcdui Graphics API. Its core is a
 * wrap-around offscreen image the size of the play box. scrollX and scrollY mark the seams in that
 * image: tiles and sprites are split into up to four pieces at the seams on the way in, and
 * drawOffscreenWrapped reassembles them on the way out. The rest are stateless helpers for frames,
 * bevel borders, bitmap-font text with colour markup, numbers, scroll bars and stat bars. These
 * share the static saveState slot and the scratch arrays clipBounds and digitBuffer.
 * createOffscreen must run before any scroll, tile or sprite call, because those use
 * offscreenGraphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {
    /**
     * Physical backing image for the wrapped view; allocated once by createOffscreen and never
     * replaced.
     */
    private static Image offscreenImage;
    public static Graphics offscreenGraphics;
    private static int offscreenWidth;
    private static int offscreenHeight;
    /**
     * Seam column in the offscreen image, kept between 0 and offscreenWidth inclusive by scroll;
     * logical column L is stored at physical column (L - scrollX) wrapped into the image width.
     */
    private static int scrollX;
    private static int scrollY;
    /**
     * Scratch rectangle (left, top, right, bottom) reused by the wrapped drawing routines; every
     * call overwrites it, so those routines must not run concurrently.
     */
    private static int[] clipBounds = new int[4];
    /**
     * Second, caller-sized image; only the first createBuffer call sets its size.
     */
    private static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int bufferWidth;
    public static int bufferHeight;
    private static final int[] menuFrameData = new int[]{2381183, 0, 0};
    /**
     * Triples of (color, x inset, y inset); this set steps the y inset 0, 1, 2, giving three
     * stacked horizontal lines for the top and bottom sides of a bevel.
     */
    private static final int[] frameStyleB = new int[]{1270134, 0, 0, 16777215, 0, 1, 3774127, 0, 2};
    private static final int[] frameStyleA = new int[]{1270134, 0, 0, 16777215, 1, 0, 3774127, 2, 0};
    /**
     * Per-side line table (left, right, top, bottom) passed to drawBevelBorder; drawButtonFrame
     * refills it on each call, so its contents are valid only during that call.
     */
    private static final int[][] borderTable = new int[4][];
    /**
     * Set once in the static initializer from the box width at class-load time.
     */
    public static final int iconSize;
    private static final int[] panelFrameA = new int[]{16182716, 0, 0};
    private static final int[] checkFrameA = new int[]{2381183, 0, 0};
    private static int[] checkFrameB = new int[]{2381183, 0, 0};
    private static int[] borderLineData = new int[]{16182716, 0, 0, 16182716, 0, 1, 16182716, 0, 2};
    private static int[] edgeFrameA = new int[]{1270134, 0, 0, 16777215, 0, 1, 3774127, 0, 2};
    private static int[] edgeFrameB = new int[]{1270134, 0, 0, 16777215, 1, 0, 3774127, 2, 0};
    private static final int[][] borderTableB = new int[4][];
    /**
     * Single save slot shared by saveState and restoreState; a second save before the matching
     * restore overwrites the first.
     */
    private static int savedColor = 0;
    private static int[] savedClip = new int[4];
    private static int[] barBackColors = new int[]{6447165, 9604962, 15986885};
    private static int[] barFillColors = new int[]{15986885, 13881487, 7960396};
    /**
     * Holds decimal digits least-significant first for the number drawers; nine slots, so values
     * must have at most nine digits.
     */
    private static byte[] digitBuffer = new byte[9];
    private static int reserved = 0;

    public static void createOffscreen() {
        // Only the first call allocates. The image size is frozen at the box size current at that
        // moment, and later calls leave both the size and the contents alone.
        if (offscreenImage == null) {
            offscreenWidth = DeviceConfig.boxWidth;
            offscreenHeight = DeviceConfig.boxHeight;
            // Estimates two bytes per pixel, since * binds before <<. For example, 176 x 208 gives
            // 73216. When free memory is below that, the code runs the collector and blocks this
            // thread for four seconds, then allocates regardless.
            if (Runtime.getRuntime().freeMemory() < offscreenWidth * offscreenHeight << 1) {
                System.gc();

                try {
                    Thread.sleep(4000L);
                } catch (Exception e) {
                }
            }

            offscreenImage = Image.createImage(offscreenWidth, offscreenHeight);
            offscreenGraphics = offscreenImage.getGraphics();
            offscreenGraphics.setFont(DeviceConfig.textFont);
            // Must follow getGraphics, because clearOffscreen paints through offscreenGraphics; it
            // also resets both seams to zero.
            clearOffscreen();
        }

    }

    /**
     * Moves the seams rather than the pixels. Each axis is wrapped once, so a step larger than the
     * image size in one call leaves the seam out of range. Example: width 176, scrollX 170, dx 10
     * gives 180, which wraps to 4.
     */
    public static void scroll(int dx, int dy) {
        scrollX += dx;
        scrollY += dy;
        // Uses > rather than >=, so a seam equal to the full size is kept as is; it behaves the
        // same as zero, since the matching piece has no width.
        if (scrollX > offscreenWidth) {
            scrollX -= offscreenWidth;
        } else if (scrollX < 0) {
            scrollX += offscreenWidth;
        }

        if (scrollY > offscreenHeight) {
            scrollY -= offscreenHeight;
        } else if (scrollY < 0) {
            scrollY += offscreenHeight;
        }

    }

    // The offscreen image is a wrap-around buffer: the sprite is split into up to four pieces at the scroll seams.
    private static void drawSpriteWrapped(SpriteSheet sheet, int frame, int x, int y) {
        // x and y are logical coordinates. Each of the four blocks clips the cell against one seam
        // quadrant and shifts it to its physical place. Example: width 176, scrollX 40, a 16-wide
        // cell at x 30. Columns 30 to 39 land at physical 166 to 175, and columns 40 to 45 land at
        // physical 0 to 5.
        int width = sheet.getCellWidth();
        int height = sheet.getCellHeight();
        // Quadrant left of scrollX and above scrollY; its logical pixels sit at the right and
        // bottom of the physical image, hence the + size - scroll shift.
        clipBounds[0] = Math.max(x, 0);
        clipBounds[1] = Math.max(y, 0);
        clipBounds[2] = Math.min(x + width, scrollX);
        clipBounds[3] = Math.min(y + height, scrollY);
        int regionW = clipBounds[2] - clipBounds[0];
        int regionH = clipBounds[3] - clipBounds[1];
        int srcX;
        int srcY;
        int dstX;
        int dstY;
        if (regionW > 0 && regionH > 0) {
            srcX = clipBounds[0] - x;
            srcY = clipBounds[1] - y;
            dstX = clipBounds[0] + offscreenWidth - scrollX;
            dstY = clipBounds[1] + offscreenHeight - scrollY;
            // Passes where the whole cell's top-left would land in the image (dst - src), plus the
            // offset and size of the visible part of the cell.
            sheet.drawRegion(offscreenGraphics, frame, dstX - srcX, dstY - srcY, srcX, srcY, regionW, regionH);
        }

        // Quadrant right of the horizontal seam, still above the vertical one: x shifts left by
        // scrollX, y wraps to the bottom.
        clipBounds[0] = Math.max(x, scrollX);
        clipBounds[1] = Math.max(y, 0);
        clipBounds[2] = Math.min(x + width, offscreenWidth);
        clipBounds[3] = Math.min(y + height, scrollY);
        regionW = clipBounds[2] - clipBounds[0];
        regionH = clipBounds[3] - clipBounds[1];
        if (regionW > 0 && regionH > 0) {
            srcX = clipBounds[0] - x;
            srcY = clipBounds[1] - y;
            dstX = clipBounds[0] - scrollX;
            dstY = clipBounds[1] + offscreenHeight - scrollY;
            sheet.drawRegion(offscreenGraphics, frame, dstX - srcX, dstY - srcY, srcX, srcY, regionW, regionH);
        }

        // Quadrant left of the horizontal seam and below the vertical one: x wraps to the right
        // edge, y shifts up by scrollY.
        clipBounds[0] = Math.max(x, 0);
        clipBounds[1] = Math.max(y, scrollY);
        clipBounds[2] = Math.min(x + width, scrollX);
        clipBounds[3] = Math.min(y + height, offscreenHeight);
        regionW = clipBounds[2] - clipBounds[0];
        regionH = clipBounds[3] - clipBounds[1];
        if (regionW > 0 && regionH > 0) {
            srcX = clipBounds[0] - x;
            srcY = clipBounds[1] - y;
            dstX = clipBounds[0] + offscreenWidth - scrollX;
            dstY = clipBounds[1] - scrollY;
            sheet.drawRegion(offscreenGraphics, frame, dstX - srcX, dstY - srcY, srcX, srcY, regionW, regionH);
        }

        // Quadrant right of and below both seams; a plain shift by (-scrollX, -scrollY).
        clipBounds[0] = Math.max(x, scrollX);
        clipBounds[1] = Math.max(y, scrollY);
        clipBounds[2] = Math.min(x + width, offscreenWidth);
        clipBounds[3] = Math.min(y + height, offscreenHeight);
        regionW = clipBounds[2] - clipBounds[0];
        regionH = clipBounds[3] - clipBounds[1];
        if (regionW > 0 && regionH > 0) {
            srcX = clipBounds[0] - x;
            srcY = clipBounds[1] - y;
            dstX = clipBounds[0] - scrollX;
            dstY = clipBounds[1] - scrollY;
            sheet.drawRegion(offscreenGraphics, frame, dstX - srcX, dstY - srcY, srcX, srcY, regionW, regionH);
        }

    }

    /**
     * The clip given here replaces the current clip rather than intersecting it; color and clip
     * are restored afterwards through the shared save slot.
     */
    public static void drawOffscreenRegion(Graphics graphics, int x, int y, int clipX, int clipY, int clipW, int clipH) {
        saveState(graphics);
        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.drawImage(offscreenImage, x, y, 0);
        restoreState(graphics);
    }

    /**
     * Undoes the wrap on screen by drawing the image up to four times with shifted origins, so
     * logical column L appears at screen column L. The x parameter is not used; the horizontal
     * pieces start at screen 0. Each piece sets its own clip, and the caller's clip is read but
     * not set back afterwards.
     */
    public static void drawOffscreenWrapped(Graphics graphics, int x, int y, int width, int height) {
        byte originX = 0;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Upper-left piece: physical column offscreenWidth - scrollX is drawn at screen 0,
        // bringing the wrapped-around right part back to the front.
        if (scrollX > 0 && scrollY - y > 0) {
            graphics.setClip(Math.max(clipX, 0), Math.max(clipY, y), Math.min(scrollX, clipWidth), Math.min(scrollY - y, clipHeight));
            graphics.drawImage(offscreenImage, -(offscreenWidth - scrollX), -(offscreenHeight - scrollY), 0);
        }

        // Upper-right piece: the image starts at screen scrollX, so physical column 0, which holds
        // logical column scrollX, lines up with it.
        if (originX + width - scrollX > 0 && scrollY - y > 0) {
            graphics.setClip(Math.max(clipX, scrollX), Math.max(clipY, y), Math.min(originX + width - scrollX, clipWidth), Math.min(scrollY - y, clipHeight));
            graphics.drawImage(offscreenImage, scrollX, -(offscreenHeight - scrollY), 0);
        }

        // Lower pieces repeat the two above with the vertical seam: rows at and below scrollY come
        // from the top of the physical image.
        if (scrollX > 0 && y + height - scrollY > 0) {
            graphics.setClip(Math.max(clipX, 0), Math.max(clipY, scrollY), Math.min(scrollX, clipWidth), Math.min(y + height - scrollY, clipHeight));
            graphics.drawImage(offscreenImage, -(offscreenWidth - scrollX), scrollY, 0);
        }

        if (originX + width - scrollX > 0 && y + height - scrollY > 0) {
            graphics.setClip(Math.max(clipX, scrollX), Math.max(clipY, scrollY), Math.min(originX + width - scrollX, clipWidth), Math.min(y + height - scrollY, clipHeight));
            graphics.drawImage(offscreenImage, scrollX, scrollY, 0);
        }

    }

    /**
     * Resetting the seams to zero makes logical and physical coordinates equal again, and the
     * full-image clip ensures the fill covers every pixel.
     */
    public static void clearOffscreen() {
        scrollX = 0;
        scrollY = 0;
        offscreenGraphics.setColor(0);
        offscreenGraphics.setClip(0, 0, offscreenWidth, offscreenHeight);
        offscreenGraphics.fillRect(0, 0, offscreenWidth, offscreenHeight);
    }

    /**
     * Black counterpart of drawSpriteWrapped for an empty 16 x 16 map cell, using the same
     * four-quadrant split; the width and height arguments are not read.
     */
    private static void fillWrappedTile(int x, int y, int width, int height) {
        offscreenGraphics.setColor(0);
        clipBounds[0] = Math.max(x, 0);
        clipBounds[1] = Math.max(y, 0);
        clipBounds[2] = Math.min(x + 16, scrollX);
        clipBounds[3] = Math.min(y + 16, scrollY);
        int regionW = clipBounds[2] - clipBounds[0];
        int regionH = clipBounds[3] - clipBounds[1];
        int dstX;
        int dstY;
        if (regionW > 0 && regionH > 0) {
            dstX = clipBounds[0] + offscreenWidth - scrollX;
            dstY = clipBounds[1] + offscreenHeight - scrollY;
            offscreenGraphics.fillRect(dstX, dstY, regionW, regionH);
        }

        clipBounds[0] = Math.max(x, scrollX);
        clipBounds[1] = Math.max(y, 0);
        clipBounds[2] = Math.min(x + 16, offscreenWidth);
        clipBounds[3] = Math.min(y + 16, scrollY);
        regionW = clipBounds[2] - clipBounds[0];
        regionH = clipBounds[3] - clipBounds[1];
        if (regionW > 0 && regionH > 0) {
            dstX = clipBounds[0] - scrollX;
            dstY = clipBounds[1] + offscreenHeight - scrollY;
            offscreenGraphics.fillRect(dstX, dstY, regionW, regionH);
        }

        clipBounds[0] = Math.max(x, 0);
        clipBounds[1] = Math.max(y, scrollY);
        clipBounds[2] = Math.min(x + 16, scrollX);
        clipBounds[3] = Math.min(y + 16, offscreenHeight);
        regionW = clipBounds[2] - clipBounds[0];
        regionH = clipBounds[3] - clipBounds[1];
        if (regionW > 0 && regionH > 0) {
            dstX = clipBounds[0] + offscreenWidth - scrollX;
            dstY = clipBounds[1] - scrollY;
            offscreenGraphics.fillRect(dstX, dstY, regionW, regionH);
        }

        clipBounds[0] = Math.max(x, scrollX);
        clipBounds[1] = Math.max(y, scrollY);
        clipBounds[2] = Math.min(x + 16, offscreenWidth);
        clipBounds[3] = Math.min(y + 16, offscreenHeight);
        regionW = clipBounds[2] - clipBounds[0];
        regionH = clipBounds[3] - clipBounds[1];
        if (regionW > 0 && regionH > 0) {
            dstX = clipBounds[0] - scrollX;
            dstY = clipBounds[1] - scrollY;
            offscreenGraphics.fillRect(dstX, dstY, regionW, regionH);
        }

    }

    /**
     * Only the first call has any effect; later calls with a different size keep the original
     * image and its dimensions.
     */
    public static void createBuffer(int width, int height) {
        if (bufferImage == null) {
            // Same two-bytes-per-pixel estimate and four-second wait as createOffscreen; the
            // allocation is attempted whatever the result.
            if (Runtime.getRuntime().freeMemory() < width * height << 1) {
                System.gc();

                try {
                    Thread.sleep(4000L);
                } catch (Exception e) {
                }
            }

            bufferWidth = width;
            bufferHeight = height;
            bufferImage = Image.createImage(width, height);
            bufferGraphics = bufferImage.getGraphics();
            bufferGraphics.setFont(DeviceConfig.textFont);
        }

    }

    /**
     * Leaves color set on the Graphics; callers that need the old color use saveState first.
     */
    public static void fillColorRect(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Records color and clip in the single static slot; restoreState puts back whatever the most
     * recent save recorded.
     */
    private static void saveState(Graphics graphics) {
        savedColor = graphics.getColor();
        savedClip[0] = graphics.getClipX();
        savedClip[1] = graphics.getClipY();
        savedClip[2] = graphics.getClipWidth();
        savedClip[3] = graphics.getClipHeight();
    }

    private static void restoreState(Graphics graphics) {
        graphics.setColor(savedColor);
        graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    // data holds triples of (color, horizontal inset, vertical inset).
    public static void drawRectList(Graphics graphics, int x, int y, int w, int h, int[] data) {
        // A null table draws nothing and leaves the Graphics untouched.
        if (data != null) {
            saveState(graphics);
            int length = data.length;

            // Reads data[idx + 2], so the array length must be a multiple of three. Each triple
            // fills the rectangle shrunk by its insets on both sides; for example, inset (1, 0) on
            // width 40 gives a 38-wide strip starting at x + 1.
            for(int idx = 0; idx < length; idx += 3) {
                int rx = x + data[idx + 1];
                int ry = y + data[idx + 2];
                int rw = w - 2 * data[idx + 1];
                int rh = h - 2 * data[idx + 2];
                int color;
                // Only strictly positive colors are filled, so a zero or negative entry leaves its
                // layer transparent.
                if ((color = data[idx]) > 0) {
                    fillColorRect(graphics, rx, ry, rw, rh, color);
                }
            }

            restoreState(graphics);
        }
    }

    /**
     * lines holds one triple table per side, ordered left, right, top, bottom; a null entry skips
     * that side. Vertical sides are shortened by the corner cell height at each end, and
     * horizontal sides by the corner width. Corners are drawn last, over the line ends.
     */
    private static void drawBevelBorder(Graphics graphics, int x, int y, int w, int h, int[][] lines, SpriteSheet corner, int cornerStyle) {
        saveState(graphics);
        int cornerW = 0;
        int cornerH = 0;
        if (corner != null) {
            cornerW = corner.getCellWidth();
            cornerH = corner.getCellHeight();
        }

        int sideCount = lines.length;
        int side = 0;

        int[] lineData;
        int lineColor;
        int lineSide;
        int lx;
        int ly;
        int lw;
        // Iterates lines.length entries, but only indices 0 to 3 compute a position and pick a
        // line direction.
        while(side < sideCount) {
            if ((lineData = lines[side]) != null) {
                for(int idx = 0; idx < lineData.length; idx += 3) {
                    lx = 0;
                    ly = 0;
                    lw = 0;
                    int lh = 0;
                    switch(side) {
                        // For left and right, x inset moves the line inward and y inset shortens
                        // it. Example: cornerH 4, inset (1, 0), h 30 gives a line from y + 4
                        // spanning 22 rows at x + 1.
                        case 0:
                        case 1:
                            lx = x + lineData[idx + 1];
                            ly = y + cornerH + lineData[idx + 2];
                            lw = w - (lineData[idx + 1] << 1);
                            // The shift binds after the addition, so this subtracts twice (cornerH
                            // + inset), trimming both ends.
                            lh = h - (cornerH + lineData[idx + 2] << 1);
                            break;
                        case 2:
                        case 3:
                            lx = x + cornerW + lineData[idx + 1];
                            ly = y + lineData[idx + 2];
                            lw = w - (cornerW + lineData[idx + 1] << 1);
                            lh = h - (lineData[idx + 2] << 1);
                    }

                    lineSide = side;
                    lineColor = lineData[idx];
                    int drawH = lh;
                    int drawW = lw;
                    int drawY = ly;
                    Graphics target = graphics;
                    // Unlike drawRectList, a zero color is drawn here; only negative colors are
                    // skipped.
                    if (lineSide >= 0 && lineColor >= 0) {
                        target.setColor(lineColor);
                        switch(lineSide) {
                            case 0:
                                target.drawLine(lx, drawY, lx, drawY + drawH);
                                break;
                            case 1:
                                // The right and bottom lines are offset by one, so that inset 0
                                // hits the last column or row inside the rectangle rather than one
                                // past it.
                                target.drawLine(lx + drawW - 1, drawY, lx + drawW - 1, drawY + drawH);
                                break;
                            case 2:
                                target.drawLine(lx, drawY, lx + drawW, drawY);
                                break;
                            case 3:
                                target.drawLine(lx, drawY + drawH - 1, lx + drawW, drawY + drawH - 1);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            ++side;
        }

        // Style 0 stamps frames 0 to 3 at all four corners, style 1 only the top two, and any
        // other style draws no corners.
        if (corner != null) {
            switch(cornerStyle) {
                case 0:
                    corner.drawFrame(graphics, 0, x, y);
                    corner.drawFrame(graphics, 1, x + w - cornerW, y);
                    corner.drawFrame(graphics, 2, x, y + h - cornerH);
                    corner.drawFrame(graphics, 3, x + w - cornerW, y + h - cornerH);
                    break;
                case 1:
                    corner.drawFrame(graphics, 0, x, y);
                    corner.drawFrame(graphics, 1, x + w - cornerW, y);
            }
        }

        restoreState(graphics);
    }

    /**
     * One full-size solid fill with no insets.
     */
    public static void drawMenuFrame(Graphics graphics, int x, int y, int w, int h) {
        drawRectList(graphics, x, y, w, h, menuFrameData);
    }

    /**
     * The variant argument is not used. Left and right sides get three lines stepping inward in x,
     * and top and bottom get three stepping inward in y, with corners from sprite 6021.
     */
    public static void drawButtonFrame(Graphics graphics, int x, int y, int w, int h, int variant) {
        SpriteSheet corner = SpriteCache.loadImage(6021);
        borderTable[0] = frameStyleA;
        borderTable[1] = frameStyleA;
        borderTable[2] = frameStyleB;
        borderTable[3] = frameStyleB;
        drawBevelBorder(graphics, x, y, w, h, borderTable, corner, 0);
    }

    /**
     * Styles 0, 1 and 2 choose a single-color fill inset two pixels on every side; any other style
     * passes null and draws nothing.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int w, int h, int style) {
        int[] frame = null;
        switch(style) {
            case 0:
                frame = panelFrameA;
                break;
            case 1:
                frame = checkFrameA;
                break;
            case 2:
                frame = checkFrameB;
        }

        drawRectList(graphics, x + 2, y + 2, w - 4, h - 4, frame);
    }

    /**
     * Fills the shared side table before each call. Style 0 gives a full bevel with four corners.
     * Style 2 and unknown styles fall to the default case and draw nothing.
     */
    public static void drawFrameByStyle(Graphics graphics, int x, int y, int w, int h, int style) {
        SpriteSheet corner = null;
        int bevelStyle = 0;
        switch(style) {
            case 0:
                borderTableB[0] = edgeFrameB;
                borderTableB[1] = edgeFrameB;
                borderTableB[2] = edgeFrameA;
                borderTableB[3] = edgeFrameA;
                corner = SpriteCache.loadImage(6021);
                break;
            // Bevel without a bottom side; bevelStyle 1 limits corners to the top pair, giving an
            // open-bottomed frame.
            case 1:
                borderTableB[0] = edgeFrameB;
                borderTableB[1] = edgeFrameB;
                borderTableB[2] = edgeFrameA;
                borderTableB[3] = null;
                bevelStyle = 1;
                corner = SpriteCache.loadImage(6021);
                break;
            // Corners from sprite 6028 only, with no lines.
            case 3:
                borderTableB[0] = null;
                borderTableB[1] = null;
                borderTableB[2] = null;
                borderTableB[3] = null;
                corner = SpriteCache.loadImage(6028);
                break;
            // The same table on all four sides; its triples vary only the y inset, so top and
            // bottom get three rows while left and right repeat one column with shrinking length.
            case 4:
                borderTableB[0] = borderLineData;
                borderTableB[1] = borderLineData;
                borderTableB[2] = borderLineData;
                borderTableB[3] = borderLineData;
                corner = SpriteCache.loadImage(6028);
                break;
            // Covers style 2 and unknown styles, and clears every side so no lines from an earlier
            // call linger.
            default:
                borderTableB[0] = null;
                borderTableB[1] = null;
                borderTableB[2] = null;
                borderTableB[3] = null;
        }

        drawBevelBorder(graphics, x, y, w, h, borderTableB, corner, bevelStyle);
    }

    /**
     * The outline is four copies shifted one pixel up, down, left and right in a fixed color, with
     * the character drawn on top. Every copy is moved down by DeviceConfig.scrollSpeed.
     */
    public static void drawShadowedChar(Graphics graphics, char c, int x, int y, boolean shadow) {
        saveState(graphics);
        if (shadow) {
            // Keeps the caller's color so the final character uses it rather than the outline
            // color.
            int color = graphics.getColor();
            graphics.setColor(3546633);
            graphics.drawChar(c, x, y + DeviceConfig.scrollSpeed + 1, 0);
            graphics.drawChar(c, x, y + DeviceConfig.scrollSpeed - 1, 0);
            graphics.drawChar(c, x + 1, y + DeviceConfig.scrollSpeed, 0);
            graphics.drawChar(c, x - 1, y + DeviceConfig.scrollSpeed, 0);
            graphics.setColor(color);
        }

        graphics.drawChar(c, x, y + DeviceConfig.scrollSpeed, 0);
        restoreState(graphics);
    }

    /**
     * String version of drawShadowedChar, with the same four-way outline and vertical shift.
     */
    public static void drawShadowedString(Graphics graphics, String text, int x, int y, boolean shadow) {
        saveState(graphics);
        if (shadow) {
            int color = graphics.getColor();
            graphics.setColor(3546633);
            graphics.drawString(text, x, y + DeviceConfig.scrollSpeed + 1, 0);
            graphics.drawString(text, x, y + DeviceConfig.scrollSpeed - 1, 0);
            graphics.drawString(text, x + 1, y + DeviceConfig.scrollSpeed, 0);
            graphics.drawString(text, x - 1, y + DeviceConfig.scrollSpeed, 0);
            graphics.setColor(color);
        }

        graphics.drawString(text, x, y + DeviceConfig.scrollSpeed, 0);
        restoreState(graphics);
    }

    /**
     * Returns false without drawing for codes outside 33 to 255, which includes space and control
     * characters. Callers use that to choose a fallback.
     */
    public static final boolean drawGlyph(char code, Graphics graphics, int x, int y, boolean shadow) {
        if (code >= 33 && code <= 255) {
            SpriteSheet glyphs = SpriteCache.loadImage(6104);
            if (glyphs != null) {
                // Frame index is code - 33, so '0' (48) is frame 15. The cell is moved down by
                // half of rowHeight - 16; for example, rowHeight 20 gives 2 pixels. The shadow
                // flag does not apply on this path.
                glyphs.drawFrame(graphics, code - 33, x, y + (DeviceConfig.rowHeight - 16) / 2);
                return true;
            } else {
                drawShadowedChar(graphics, code, x, y, shadow);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Tiles the middle strip of sprite 6026 over len + 5 pixels from x - 3, then places the two
     * end caps from sprite 6027 at x - 5 and x + len + 2.
     */
    public static void drawScrollBarFrame(Graphics graphics, int x, int y, int len) {
        SpriteSheet top = SpriteCache.loadImage(6026);
        SpriteSheet ends = SpriteCache.loadImage(6027);
        top.drawTile(graphics, x - 3, y, 0, 0, len + 5, top.getCellHeight());
        ends.drawFrame(graphics, 0, x - 5, y);
        ends.drawFrame(graphics, 1, x + len + 2, y);
    }

    /**
     * Track and thumb are both four pixels wide, drawn as 1, 2 and 1 columns in three shades.
     * total must be non-zero, because it divides both thumb values.
     */
    public static void drawScrollBar(Graphics graphics, int x, int y, int height, int position, int visible, int total) {
        graphics.setColor(barBackColors[0]);
        graphics.fillRect(x, y, 1, height);
        graphics.setColor(barBackColors[1]);
        graphics.fillRect(x + 1, y, 2, height);
        graphics.setColor(barBackColors[2]);
        graphics.fillRect(x + 3, y, 1, height);
        // Example: height 100, total 30, position 20, visible 10 gives top 66 and length 33. They
        // end at 99, one short, so the snap below makes the length 34.
        int fillTop = position * height / total;
        int fillLen = visible * height / total;
        // Snap the thumb to the bottom edge when rounding leaves a gap of one pixel.
        if (Math.abs(fillTop + fillLen - height) < 2) {
            fillLen = height - fillTop;
        }

        graphics.setColor(barFillColors[0]);
        graphics.fillRect(x, y + fillTop, 1, fillLen);
        graphics.setColor(barFillColors[1]);
        graphics.fillRect(x + 1, y + fillTop, 2, fillLen);
        graphics.setColor(barFillColors[2]);
        graphics.fillRect(x + 3, y + fillTop, 1, fillLen);
    }

    /**
     * Frame 1 lands on the right corner exactly when swapKeys is set. With flag 6 enabled, frame 0
     * also fills the opposite corner; otherwise only frame 1 is shown.
     */
    public static void drawFooter(Graphics graphics) {
        SpriteSheet icons = SpriteCache.loadImage(6101);
        if (FlagTable.enabled[6]) {
            int left = 0;
            int right = 1;
            if (!DeviceConfig.swapKeys) {
                left = 1;
                right = 0;
            }

            icons.drawFrame(graphics, left, 0, DeviceConfig.boxHeight - icons.getCellHeight());
            icons.drawFrame(graphics, right, DeviceConfig.boxWidth - icons.getCellWidth(), DeviceConfig.boxHeight - icons.getCellHeight());
        } else if (DeviceConfig.swapKeys) {
            icons.drawFrame(graphics, 1, DeviceConfig.boxWidth - icons.getCellWidth(), DeviceConfig.boxHeight - icons.getCellHeight());
        } else {
            icons.drawFrame(graphics, 1, 0, DeviceConfig.boxHeight - icons.getCellHeight());
        }

    }

    /**
     * height is not read, and both colors are the same value.
     */
    public static void drawUnitMiniBar(Unit unit, Graphics graphics, int x, int y, int width, int height) {
        int current = unit.getStat(3, 0);
        int total = unit.getStat(2, 3);
        int colorA = 16170510;
        int colorB = 16170510;
        int barLen = 0;
        if (unit != null) {
            // Integer scaling with a one-pixel floor for any non-zero value. Example: current 3,
            // total 400, width 40 gives 120 / 400 = 0, raised to 1. total must not be zero.
            barLen = current * width / total;
            if (barLen < 1 && current != 0) {
                barLen = 1;
            }
        }

        graphics.setColor(colorA);
        graphics.fillRect(x, y, barLen, 1);
        graphics.setColor(colorB);
        // The three lower rows are one pixel longer than the top row.
        graphics.fillRect(x, y + 1, barLen + 1, 3);
    }

    /**
     * Fifteen 26-pixel bands alternate between two colors, so the pattern repeats every 52 pixels
     * of offset. The clip is set to the full width and the given height, and is not restored.
     */
    public static void drawStripes(Graphics graphics, int offset, int height) {
        // Example: offset 60 gives phase 8, so bands start at y -44. The start is never above -52,
        // so the bands always reach at least y 338.
        int phase = offset % 52;
        int startY = phase - 52;
        graphics.setClip(0, 0, DeviceConfig.boxWidth, height);

        for(int stripe = 0; stripe < 15; ++stripe) {
            graphics.setColor(stripe % 2 == 0 ? 6789614 : 11849207);
            graphics.fillRect(0, stripe * 26 + startY, DeviceConfig.boxWidth, 26);
        }

    }

    /**
     * Undoes applyOffset; both test the same flag, so calls must stay paired while the flag is
     * unchanged.
     */
    public static void resetOffset(Graphics graphics) {
        if (DeviceConfig.vibrate) {
            graphics.translate(-DeviceConfig.centerX, -DeviceConfig.centerY);
        }

    }

    /**
     * The stripes are painted before the translate, so they fill the untranslated area behind the
     * shifted content.
     */
    public static void applyOffset(Graphics graphics, int offset, boolean drawBackground) {
        if (DeviceConfig.vibrate) {
            if (drawBackground) {
                drawStripes(graphics, offset, DeviceConfig.boxHeight);
            }

            graphics.translate(DeviceConfig.centerX, DeviceConfig.centerY);
        }

    }

    /**
     * Shifts drawing into the box origin when DeviceConfig.soundOn is set; clearOutside reverses
     * it.
     */
    public static void applyTranslation(Graphics graphics) {
        if (DeviceConfig.soundOn) {
            graphics.translate(DeviceConfig.boxX, DeviceConfig.boxY);
        }

    }

    /**
     * Translates back to device coordinates, then paints black the four bands around the box. It
     * must follow applyTranslation with the flag unchanged, or the translate-back would not match.
     */
    public static void clearOutside(Graphics graphics) {
        if (DeviceConfig.soundOn) {
            graphics.translate(-DeviceConfig.boxX, -DeviceConfig.boxY);
            graphics.setClip(0, 0, DeviceConfig.viewX, DeviceConfig.viewY);
            graphics.setColor(0);
            graphics.fillRect(0, 0, DeviceConfig.boxX, DeviceConfig.viewY);
            graphics.fillRect(DeviceConfig.boxRight, 0, DeviceConfig.viewX, DeviceConfig.viewY);
            graphics.fillRect(0, 0, DeviceConfig.viewX, DeviceConfig.boxY);
            graphics.fillRect(0, DeviceConfig.boxBottom, DeviceConfig.viewX, DeviceConfig.viewY);
        }

    }

    /**
     * Starts at the first line with no line limit when lines is 0, and uses DeviceConfig.landscape
     * as the shadow flag; a null text draws nothing.
     */
    public static void drawWrappedText(Graphics graphics, String text, int x, int y, int width, int lines) {
        if (text != null) {
            graphics.setColor(16777215);
            drawWrappedTextBlock(text, width, 0, lines, graphics, x, y, DeviceConfig.landscape);
        }

    }

    /**
     * x and y are logical coordinates in the wrapped image, so this draw appears after
     * drawOffscreenWrapped copies it out.
     */
    public static void drawSprite(int spriteId, int x, int y, int frame) {
        SpriteSheet sheet = SpriteCache.loadImage(spriteId);
        drawSpriteWrapped(sheet, frame, x, y);
    }

    /**
     * Codes 256 and above use DeviceConfig.cursorMin. The padded width of 9 matches the advance
     * drawWrappedTextBlock uses after a bitmap glyph.
     */
    public static int charWidth(char c, boolean padded) {
        if (c >= 256) {
            return DeviceConfig.cursorMin;
        } else {
            return padded ? 9 : DeviceConfig.cursorStart;
        }
    }

    /**
     * Ignores '|', '(' and ')'; for example, "A(b)" measures 2 x 9 = 18.
     */
    public static int textWidth(String text) {
        if (text == null) {
            return 0;
        } else {
            int width = 0;

            for(int i = 0; i < text.length(); ++i) {
                char c;
                if ((c = text.charAt(i)) != '|' && c != ')' && c != '(') {
                    width += charWidth(c, true);
                }
            }

            return width;
        }
    }

    /**
     * Mirrors the wrap loop of drawWrappedTextBlock to count lines without drawing; '|' forces a
     * break and parentheses take no width.
     */
    public static int lineCount(String text, int width) {
        if (text == null) {
            return 0;
        } else {
            int lineWidth = 0;
            int lineCount = 1;

            for(int i = 0; i < text.length(); ++i) {
                char c;
                if ((c = text.charAt(i)) == '|') {
                    ++lineCount;
                    lineWidth = 0;
                } else if (c != ')' && c != '(') {
                    lineWidth += charWidth(c, true);
                    // On reaching the width, i steps back so the same character is counted again
                    // on the fresh line. width must be larger than a single character, or the
                    // count cannot move past that character.
                    if (lineWidth >= width) {
                        --i;
                        ++lineCount;
                        lineWidth = 0;
                    }
                }
            }

            return lineCount;
        }
    }

    /**
     * Draws nothing when the glyph sheet is missing, so no device-font fallback applies here,
     * unlike single glyphs.
     */
    public static void drawNumber(int value, boolean padZero, int align, Graphics g, int x, int y) {
        SpriteSheet glyphs = SpriteCache.loadImage(6104);
        if (glyphs == null) {
            return;
        }
        // Drops the sign. Integer.MIN_VALUE stays negative, the digit loop does not run, and
        // nothing is drawn.
        int abs = Math.abs(value);

        int digits = 0;
        if (abs == 0) {
            digitBuffer[digits++] = (byte)0;
        } else {
            // Extracts digits lowest first, so 305 is stored as 5, 0, 3; ten-digit values would
            // exceed the nine-slot buffer.
            for(; abs > 0; abs /= 10) {
                digitBuffer[digits++] = (byte)(abs % 10);
            }
        }

        int drawX = x;
        // Align 1 centres on x and align 2 ends at x. Example: 305 with cursorStart 8 and align 2
        // starts at x - 24.
        if (align == 1) {
            drawX = x - DeviceConfig.cursorStart * digits / 2;
        } else if (align == 2) {
            drawX = x - DeviceConfig.cursorStart * digits;
        }

        // Reads the buffer backwards to print the most significant digit first; + 48 maps each
        // digit to its '0' to '9' character code.
        for(int i = digits - 1; i >= 0; --i) {
            drawGlyph((char)(digitBuffer[i] + 48), g, drawX, y, DeviceConfig.landscape);
            drawX += DeviceConfig.cursorStart;
        }
    }

    /**
     * Frames 0 to 9 of the sheet are the digits themselves; alignment works as in drawNumber.
     */
    public static void drawSpriteNumber(int value, int align, SpriteSheet sprite, Graphics g, int x, int y) {
        int abs = Math.abs(value);

        int digits = 0;
        if (abs == 0) {
            digitBuffer[digits++] = (byte)0;
        } else {
            for(; abs > 0; abs /= 10) {
                digitBuffer[digits++] = (byte)(abs % 10);
            }
        }

        // Advances one pixel less than the cell width, so adjacent digits overlap by a column.
        // Example: cell width 7 gives a step of 6, and "42" with align 1 starts at x - 6.
        int step = sprite.getCellWidth() - 1;
        if (align == 1) {
            x -= step * digits / 2;
        } else if (align == 2) {
            x -= step * digits;
        }

        for(int i = digits - 1; i >= 0; --i) {
            sprite.drawFrame(g, digitBuffer[i], x, y);
            x += step;
        }
    }

    // Markup: '(' and '[' switch the color, ')' restores white, '|' starts a new line.
    public static int drawWrappedTextBlock(String text, int width, int lineOffset, int maxLines, Graphics graphics, int startX, int startY, boolean shadow) {
        // Lines are numbered from 0. Lines before lineOffset are laid out but not drawn and do not
        // move y, and only lineOffset to lineOffset + maxLines - 1 are drawn. Returns the total
        // line count, hidden lines included.
        int lineNo = 0;
        int curX = startX;
        // Zero for width or maxLines means effectively unlimited, via a value of 999.
        if (width == 0) {
            width = 999;
        }

        if (maxLines == 0) {
            maxLines = 999;
        }

        graphics.setColor(16777215);

        for(int idx = 0; idx < text.length(); ++idx) {
            char ch;
            int glyphWidth;
            switch(ch = text.charAt(idx)) {
                case '(':
                    graphics.setColor(2281215);
                    break;
                case ')':
                    graphics.setColor(16777215);
                    break;
                case '[':
                    graphics.setColor(8287578);
                    break;
                case '|':
                    curX = startX;
                    // y advances only when leaving a visible line, so the break into line
                    // lineOffset keeps the first shown line at startY.
                    if (lineNo >= lineOffset) {
                        startY += DeviceConfig.rowStride;
                    }

                    ++lineNo;
                    break;
                default:
                    glyphWidth = charWidth(ch, true);
                    // Wraps before placing a character that would cross the right edge, using the
                    // padded width of 9 for codes below 256.
                    if (curX + glyphWidth > startX + width) {
                        curX = startX;
                        if (lineNo >= lineOffset) {
                            startY += DeviceConfig.rowStride;
                        }

                        ++lineNo;
                    }

                    try {
                        // Spaces and out-of-range lines are never drawn, but still advance x, so
                        // wrapping stays the same whatever lineOffset is.
                        if (lineNo >= lineOffset && lineNo <= lineOffset + maxLines - 1 && ch != ' ') {
                            if (drawGlyph(ch, graphics, curX, startY, shadow)) {
                                // A bitmap glyph always advances 9. Characters drawGlyph rejects,
                                // such as codes of 256 and above, go to the device font and
                                // advance by their unpadded width.
                                curX += 9;
                            } else {
                                drawShadowedChar(graphics, ch, curX, startY, shadow);
                                curX += charWidth(ch, false);
                            }
                        } else {
                            curX += charWidth(ch, false);
                        }
                    } catch (Exception exception) {
                    }
            }
        }

        // lineNo counts breaks, so one more gives the number of lines; empty text returns 1.
        return lineNo + 1;
    }

    /**
     * Draws nothing if sprite 6100 is missing. Icons sit with their bottom edge on bottom, and
     * swapKeys decides which frame takes the left corner.
     */
    public static void drawHeaderBar(Graphics graphics, int bottom) {
        SpriteSheet icons;
        if ((icons = SpriteCache.loadImage(6100)) != null) {
            if (DeviceConfig.swapKeys) {
                icons.drawFrame(graphics, 0, 0, bottom - icons.getCellHeight());
                icons.drawFrame(graphics, 1, DeviceConfig.boxWidth - icons.getCellWidth(), bottom - icons.getCellHeight());
            } else {
                icons.drawFrame(graphics, 1, 0, bottom - icons.getCellHeight());
                icons.drawFrame(graphics, 0, DeviceConfig.boxWidth - icons.getCellWidth(), bottom - icons.getCellHeight());
            }

        }
    }

    /**
     * compact chooses between two pairs of stat queries. The current value is drawn left-aligned,
     * and unless primary is set, a separator (frame 10) and the total follow.
     */
    public static void drawUnitStats(Unit unit, boolean compact, boolean primary, Graphics graphics, SpriteSheet sprite, int x, int y) {
        int current;
        int total;
        if (compact) {
            current = unit.getStat(3, 0);
            total = unit.getStat(2, 3);
        } else {
            current = unit.getStat(5, 0);
            total = unit.getStat(4, 3);
        }

        drawSpriteNumber(current, 0, sprite, graphics, x, y);
        if (!primary) {
            // Uses the digit step of drawSpriteNumber, leaving room for four digits of the first
            // number. Example: cell width 7 puts the separator at x + 23 and the total at x + 30.
            int lastIdx = sprite.getCellWidth() - 1;
            sprite.drawFrame(graphics, 10, x + (lastIdx << 2) - 1, y);
            drawSpriteNumber(total, 0, sprite, graphics, x + lastIdx * 5, y);
        }

    }

    /**
     * Draws the half-open cell range [startCol, endCol) x [startRow, endRow) of a row-major byte
     * map with 16-pixel cells into the wrapped image. Example: startCol 2 and startRow 1 put the
     * first cell at (baseX + 32, baseY + 16).
     */
    public static void drawTileMap(SpriteSheet sheet, byte[] mapData, int baseX, int baseY, int columns, int startCol, int startRow, int endCol, int endRow) {
        int px = startCol << 4;
        int py = baseY + (startRow << 4);

        for(int row = startRow; row < endRow; ++row) {
            int cx = baseX + px;
            int base = row * columns;

            for(int col = startCol; col < endCol; ++col) {
                int tile;
                // Bytes are signed, so values 128 to 255 read as negative and, like 0, are painted
                // black instead of drawn.
                if ((tile = mapData[base + col]) > 0) {
                    drawSpriteWrapped(sheet, tile, cx, py);
                } else {
                    fillWrappedTile(cx, py, 16, 16);
                }

                cx += 16;
            }

            py += 16;
        }

    }

    /**
     * Draws one row (horizontal) or one column of the map, at position fixed, covering positions
     * start to end - 1. The same empty-cell rule as drawTileMap applies.
     */
    public static void drawTileStrip(SpriteSheet sheet, boolean horizontal, byte[] mapData, int baseX, int baseY, int columns, int start, int end, int fixed) {
        int fixedPos = fixed << 4;

        for(int col = start; col < end; ++col) {
            int index;
            int tx;
            int ty;
            // Example, horizontal: fixed 3, columns 20, col 5 reads index 65 and draws it at
            // (baseX + 80, baseY + 48).
            if (horizontal) {
                index = fixed * columns + col;
                tx = baseX + (col << 4);
                ty = baseY + fixedPos;
            } else {
                index = col * columns + fixed;
                tx = baseX + fixedPos;
                ty = baseY + (col << 4);
            }

            int tile;
            if ((tile = mapData[index]) > 0) {
                drawSpriteWrapped(sheet, tile, tx, ty);
            } else {
                fillWrappedTile(tx, ty, 16, 16);
            }
        }

    }

    /**
     * Uses the same stat pairs as drawUnitStats, with a color set chosen by compact; height is not
     * read and the bar is four rows tall.
     */
    public static void drawUnitStatsBar(Unit unit, boolean compact, Graphics graphics, int x, int y, int width, int height) {
        int current;
        int total;
        int topColor;
        int midColor;
        int bottomColor;
        if (compact) {
            current = unit.getStat(3, 0);
            total = unit.getStat(2, 3);
            topColor = 14288128;
            midColor = 16730112;
            bottomColor = 14288128;
        } else {
            current = unit.getStat(5, 0);
            total = unit.getStat(4, 3);
            topColor = 4085133;
            midColor = 3968500;
            bottomColor = 4085133;
        }

        int barLen = 0;
        if (unit != null) {
            // Same scaling and one-pixel floor as drawUnitMiniBar; total must be non-zero.
            barLen = current * width / total;
            if (barLen < 1 && current != 0) {
                barLen = 1;
            }
        }

        graphics.setColor(topColor);
        graphics.drawLine(x, y, x + barLen - 1, y);
        graphics.setColor(midColor);
        graphics.drawLine(x, y + 1, x + barLen - 1, y + 1);
        graphics.setColor(bottomColor);
        graphics.fillRect(x, y + 2, barLen, 2);
    }

    /**
     * Covers w x h with cells of sprite 6199. The loops run one extra column and row, so the edges
     * get partial cells.
     */
    public static void fillTiles(Graphics graphics, int x, int y, int w, int h) {
        SpriteSheet tileSheet = SpriteCache.loadImage(6199);
        int cols = w / tileSheet.getCellWidth();
        int rows = h / tileSheet.getCellHeight();

        for(int row = 0; row <= rows; ++row) {
            for(int col = 0; col <= cols; ++col) {
                // The last cell is cut to what remains. Example: w 50 and cell 16 give a final
                // width of 50 - 48 = 2; when w divides evenly, the extra column has width 0.
                int cellW = (col + 1) * tileSheet.getCellWidth() > w ? w - tileSheet.getCellWidth() * col : tileSheet.getCellWidth();
                int cellH = (row + 1) * tileSheet.getCellHeight() > h ? h - tileSheet.getCellHeight() * row : tileSheet.getCellHeight();
                tileSheet.drawClip(graphics, x + tileSheet.getCellWidth() * col, y + tileSheet.getCellHeight() * row, cellW, cellH);
            }
        }

    }

    static {
        int[] spareData = new int[]{6023, 0, 0, -1, 6024, 0, 0, 0, 6025, 0, -1, -1};
        // Evaluated once at class load, so DeviceConfig.boxWidth must already be set before
        // Renderer is first used.
        iconSize = DeviceConfig.boxWidth > 200 ? 30 : 12;
    }
}
