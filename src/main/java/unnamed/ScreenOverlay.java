/*
 * Draws full-screen overlays from static state the game sets: a colour fade, letterbox bars, a
 * text card with an optional sliding icon, and column wipes that close or open the screen. setGame
 * must be called first, since the bars and the transition endings use the runner. When a text card
 * or wipe ends, game.transitionCount and game.blockCount are each decremented once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenOverlay {

    public static int textFrames;
    public static String[] lines;
    public static boolean pulsing;
    /**
     * Moves one step per frame toward or away from the letterbox; the bar height is this value
     * times 3.
     */
    private static int pulsePhase;
    public static int fadeTicks;
    public static int fadeRed;
    public static int fadeGreen;
    public static int fadeBlue;
    public static int iconId = -1;
    public static int iconX;
    public static int iconY;
    public static int targetX;
    public static int targetY;
    public static int initialPhase = 2;
    public static int iconVelX;
    public static int iconVelY;
    public static int wipeOffset;

    private static ScriptRunner game;

    private ScreenOverlay() {
    }

    public static void setGame(ScriptRunner runner) {
        game = runner;
    }

    public static void drawLetterbox(Graphics g) {
        g.setClip(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
        drawFade(g);
        if(pulsing) {
            ++pulsePhase;
        } else {
            --pulsePhase;
        }

        // Bars grow one step per frame while pulsing and shrink otherwise, up to 21 px at phase 7;
        // they are shown only when game.currentStage is 4.
        pulsePhase = IoUtil.clamp(pulsePhase, 7);
        if(pulsePhase > 0 && game.currentStage == 4) {
            int barHeight = pulsePhase * 3;
            g.setColor(0);
            g.fillRect(0, 0, DeviceConfig.boxWidth, barHeight);
            g.fillRect(0, DeviceConfig.boxHeight - barHeight, DeviceConfig.boxWidth, barHeight);
        }
    }

    public static void drawTransitions(Graphics g) {
        g.setClip(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
        if(textFrames > 0) {
            g.setColor(0);
            g.fillRect(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
            if(iconId > 0) {
                SpriteSheet icon = SpriteCache.loadImage(iconId);
                // Each axis moves by its velocity until it exactly equals its target, so a target
                // the velocity steps over is never reached.
                if(targetX != iconX) {
                    iconX += iconVelX;
                }

                if(targetY != iconY) {
                    iconY += iconVelY;
                }

                int left = (DeviceConfig.boxWidth - icon.getCellWidth()) / 2;
                int top = (DeviceConfig.boxHeight - icon.getCellHeight()) / 2;
                icon.draw(g, left + iconX, top + iconY);
            }

            g.setColor(16777215);
            // the first two entries of lines are not shown
            int blockHeight = DeviceConfig.rowStride * (lines.length - 2);
            for(int i = 2; i < lines.length; ++i) {
                Renderer.drawWrappedTextBlock(lines[i], 999, 0, 0, g, (DeviceConfig.boxWidth - Renderer.textWidth(lines[i])) / 2, (DeviceConfig.boxHeight - blockHeight) / 2 + (i - 2) * (DeviceConfig.rowHeight + 5) - 3, DeviceConfig.landscape);
            }

            // On the last card frame, the counters drop once and lines is cleared.
            if(--textFrames <= 0) {
                game.transitionCount--;
                game.blockCount--;
                lines = null;
            }
        }

        if(wipeOffset > 0) {
            g.setColor(0);
            g.setClip(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
            int columns = DeviceConfig.boxWidth / 16;
            if(DeviceConfig.boxWidth % 16 != 0) {
                ++columns;
            }

            for(int i = 0; i < columns; ++i) {
                int x = i << 4;
                int barWidth;
                // Note that wipeOffset - i << 2 is (wipeOffset - i) * 4, so each 16 px column
                // fills over four frames, one frame behind its left neighbour. At wipeOffset 3,
                // columns 0..2 are 12, 8 and 4 px wide.
                if((barWidth = wipeOffset - i << 2) > 16) {
                    barWidth = 16;
                }

                if(barWidth > 0) {
                    g.fillRect(x, 0, barWidth, DeviceConfig.boxHeight);
                }
            }

            // The counters are released only on the exact frame wipeOffset reaches columns+6;
            // after that the screen stays black while the value keeps rising.
            if(++wipeOffset == columns + 6) {
                game.transitionCount--;
                game.blockCount--;
            }
        }

        if(wipeOffset < 0) {
            g.setColor(0);
            g.setClip(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
            int columns = DeviceConfig.boxWidth / 16;
            if(DeviceConfig.boxWidth % 16 != 0) {
                ++columns;
            }

            for(int i = 0; i < columns; ++i) {
                int right = i + 1 << 4;
                int opened;
                // The opening wipe mirrors the close: at wipeOffset -3, column 0 has opened 12 px,
                // leaving a 4 px bar against its right edge.
                if((opened = -wipeOffset - i << 2) > 16) {
                    opened = 16;
                }

                if(opened < 0) {
                    opened = 0;
                }

                int barWidth;
                if((barWidth = 16 - opened) > 0) {
                    g.fillRect(right - barWidth, 0, barWidth, DeviceConfig.boxHeight);
                }
            }

            // Once every column is open, the offset returns to 0 so this branch stops.
            if(--wipeOffset == -columns - 6) {
                wipeOffset = 0;
                game.transitionCount--;
                game.blockCount--;
            }
        }

        drawFade(g);
    }

    /**
     * Each call while fadeTicks is positive fills the screen with the fade colour and uses up one
     * tick.
     */
    private static void drawFade(Graphics g) {
        if(fadeTicks > 0) {
            --fadeTicks;
            g.setColor(fadeRed, fadeGreen, fadeBlue);
            g.fillRect(0, 0, DeviceConfig.boxWidth, DeviceConfig.boxHeight);
        }
    }
}
