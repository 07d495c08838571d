/*
 * Plays one animation from a SpriteSheet and draws its current frame at (x, y). setAnimation
 * rewinds to frame 0, nextFrame stops on the last frame and advance wraps back to frame 0. draw
 * builds the frame from its parts, mapping each part through the sheet's partLookup and frameTable
 * to a region of one sheet image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteAnimator {

    /**
     * Must be set, through setSheet or the one-argument constructor, before setAnimation or draw;
     * advance also reads it when it wraps.
     */
    public SpriteSheet sheet;
    public boolean visible = true;
    public int x, y;
    public int animIndex;
    public int frameIndex;
    public int maxFrame;

    public SpriteAnimator() {
    }

    public SpriteAnimator(SpriteSheet sheet) {
        setSheet(sheet);
    }

    public final void setSheet(SpriteSheet sheet) {
        this.sheet = sheet;
        setAnimation(0);
    }

    public final void setAnimation(int animIndex) {
        this.animIndex = animIndex;
        // Starting at -1 lets the following nextFrame land on 0; if the animation has no frames,
        // maxFrame is -1 and frameIndex stays at -1.
        frameIndex = -1;

        maxFrame = sheet.frames[animIndex].length - 1;

        nextFrame();
    }

    public final void nextFrame() {
        if (frameIndex < maxFrame) {
            frameIndex++;
        }
    }

    public final void advance() {
        if (frameIndex < maxFrame) {
            frameIndex++;
        } else {
            // Past the last frame, replaying the same animation resets frameIndex to 0, so a
            // 3-frame animation steps 0, 1, 2, 0.
            setAnimation(animIndex);
        }
    }

    public final void draw(Graphics g) {

        if (!visible) {
            return;
        }

        final int length = sheet.subFrames[animIndex][frameIndex].length;
        char paletteOffset;
        int tileNameOffset;
        short frameOffsetX;
        short frameOffsetY;

        boolean flipHoriz;
        boolean flipVerts;

        short tableIndex;
        short partIndex;
        short tableOffsetX;
        short tableOffsetY;
        short tableWidth;
        short tableHeight;

        int drawX;
        int drawY;

        for (int i = 0; i < length; i++) {

            // Palette set 0 adds no offset; otherwise part i is shifted by that set's i-th tile
            // name, so one frame can pick different parts per palette set.
            paletteOffset = sheet.paletteIndex > 0 ? sheet.tileNames[sheet.paletteIndex][i] : 0; //tile name palette offset

            tileNameOffset = paletteOffset + sheet.subFrames[animIndex][frameIndex][i][0]; //part lookup index
            frameOffsetX = sheet.subFrames[animIndex][frameIndex][i][1]; //x offset
            frameOffsetY = sheet.subFrames[animIndex][frameIndex][i][2]; //y offset

            flipHoriz = (sheet.subFrames[animIndex][frameIndex][i][3] & 1) != 0; //flip transformations
            flipVerts = (sheet.subFrames[animIndex][frameIndex][i][3] & 2) != 0;

            tableIndex = sheet.partLookup[tileNameOffset][0]; //image index
            partIndex = sheet.partLookup[tileNameOffset][1];

            tableOffsetX = sheet.frameTable[tableIndex][partIndex][2]; //x position on image
            tableOffsetY = sheet.frameTable[tableIndex][partIndex][3]; //y position on image
            tableWidth = sheet.frameTable[tableIndex][partIndex][4]; //width on image
            tableHeight = sheet.frameTable[tableIndex][partIndex][5]; //height on image

            //draw the image item
            drawX = frameOffsetX + x;
            drawY = frameOffsetY + y;

            // Parts lying wholly off screen are skipped; e.g. a 16-pixel-wide part at drawX -16
            // ends at 0 and is culled.
            if (drawX < Game.instance.screenWidth && drawY < Game.instance.screenHeight && drawX + tableWidth > 0 && drawY + tableHeight > 0) {

                // Resetting the clip to the full screen before intersecting it with this part's
                // rectangle stops an earlier part's clip from cutting into this one.
                g.setClip(0, 0, Game.instance.screenWidth, Game.instance.screenHeight);
                g.clipRect(drawX, drawY, tableWidth, tableHeight);
                // With both flags set, TRANS_MIRROR and TRANS_MIRROR_ROT180 OR together into
                // TRANS_ROT180, which flips both axes.
                g.drawRegion(sheet.images[tableIndex], tableOffsetX, tableOffsetY,
                        tableWidth, tableHeight,
                        (flipHoriz ? Sprite.TRANS_MIRROR : 0) | (flipVerts ? Sprite.TRANS_MIRROR_ROT180 : 0),
                        drawX, drawY,
                        Graphics.TOP | Graphics.LEFT);
            }

        }

    }

}
