/*
 * Reads a sprite sheet from the resource resourceRoot + "b<bank>c<sheet>.pak", a stream of
 * sections each led by a tag byte and ended by a -1 tag. The sections fill the arrays
 * SpriteAnimator indexes: frames and subFrames per animation, partLookup and frameTable mapping a
 * part id to a rectangle on one image, tile names and indexes per palette set, and an optional
 * cell map. Images come embedded in the pak or from separate PNG resources. They may be recolored
 * before decoding by rewriting the PNG PLTE chunk and its CRC-32.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads a sprite sheet from a .pak resource
 */
public final class SpriteSheet {

    public int imageCount;
    public Image images[];
    public int palettes[][];
    public char paletteIds[];
    public char tileNames[][];
    public char tileIndexes[][];
    public short frameTable[][][];
    public short partLookup[][];
    public short frames[][][];
    public short subFrames[][][][];
    public char paletteIndex;
    public DataInputStream input;
    public int bankId, sheetId;
    public char cellMap[][][];

    public static String resourceRoot = "/";

    // palette magic
    public static byte globalPalette[][] = null;
    public static int globalPaletteMap[] = null;
    public byte paletteRgb[][];

    public SpriteSheet(int bankId, int sheetId, int paletteIndex) throws Exception {
        this.bankId = bankId;
        this.sheetId = sheetId;
        this.paletteIndex = (char) paletteIndex;

        load();
    }

    public SpriteSheet(int bankId, int sheetId) throws Exception {
        this(bankId, sheetId, 0);
    }

    /**
     * A sheet with nothing loaded, for recolorImage alone.
     */
    public SpriteSheet() {
    }

    private void load() throws Exception {
        String baseName = resourceRoot; //base filename of the sheet resources
        baseName += "b" + bankId + "c" + sheetId;
        boolean loadImages = true;

        input = new DataInputStream(getClass().getResourceAsStream(baseName + ".pak"));

        int section = 0;
        //loop through the file sections until the -1 marker
        do {
            // readByte is signed, so a 0xFF byte gives -1, falls to the default case and ends the
            // loop.
            section = input.readByte();
            // Order matters: 0 allocates partLookup and 1 allocates images and frameTable before 4
            // fills them, 6 must precede 2 because embedded images read tileIndexes, and so must 3
            // when paletteIndex is non-zero. An unknown tag consumes only its own byte.
            switch (section) {
                case 0:
                    readHeader();
                    break;
                case 1:
                    readImageCount();
                    break;
                case 2:
                    loadImages = false;
                    readEmbeddedImages(baseName); //read embedded image data
                    break;
                case 3:
                    readPalettes();
                    break;
                case 4:
                    readFrameTable();
                    break;
                case 5:
                    readFrames();
                    break;
                case 6:
                    readTileNames();
                    break;
                case 7:
                    readCellMap();
                    break;

                default:
                    break;
            }

        } while (section != -1);

        input.close();
        input = null;

        // Separate PNG files are read only after the stream is closed, and only when no
        // embedded-image section was seen.
        if (loadImages) {
            loadImages(baseName); //load independent images (not embedded)
        }

        System.gc();
    }

    private void loadImages(String baseName) throws Exception {
        for (int i = 0; i < imageCount; i++) {

            String name = Integer.toString(i);
            String uniqueName = baseName + "g" + name;
            String paletteName = uniqueName + "p" + (int) tileIndexes[paletteIndex][i];

            // A per-sheet palette set takes precedence, using palette tileIndexes[paletteIndex][i]
            // for image i; the static global palette comes next, and loadImage is used only when
            // neither applies.
            if (paletteIndex != 0) {
                char paletteId = tileIndexes[paletteIndex][i];
                images[i] = recolorImage(Game.instance.readResource(uniqueName + ".png"), palettes[paletteId]);

            } else if (globalPalette != null) { //load the image from a png file and apply the colour palette transformation
                images[i] = Game.instance.createRecoloredImage(Game.instance.readResource(uniqueName + ".png"), globalPalette, globalPaletteMap);
            } else {
                images[i] = Game.instance.loadImage(uniqueName);
            }
        }

    }

    private void readCellMap() throws Exception {

        // Counts are unsigned 16-bit, and cells are stored as cellMap[col][row], two chars each.
        int numCols = input.readShort() & 0xFFFF;
        int numRows = input.readShort() & 0xFFFF;

        cellMap = new char[numCols][numRows][2];
        for (int i = 0; i < numCols; i++) {
            for (int j = 0; j < numRows; j++) {
                cellMap[i][j][0] = input.readChar();
                cellMap[i][j][1] = input.readChar();
            }
        }
    }

    private void readEmbeddedImages(String baseName) throws Exception {

        for (int i = 0; i < imageCount; i++) {

            int imageDataSize = input.readInt(); //read image data size

			String name = Integer.toString(i);
            String uniqueName = baseName + "g" + name;
            String paletteName = uniqueName + "p" + (int) tileIndexes[paletteIndex][i];

            byte[] imageStream = new byte[imageDataSize]; //create holding array
            input.readFully(imageStream); //fill it

            if (paletteIndex != 0) { //do colour palette transform

                char paletteId = tileIndexes[paletteIndex][i];
                images[i] = recolorImage(imageStream, palettes[paletteId]);

            } else {
                images[i] = Image.createImage(imageStream, 0, imageStream.length);
            }

        }

    }
	
    private void readTileNames() throws Exception {

        // Each palette set holds two char-count-prefixed lists: tileNames gives the offset draw
        // adds to each part id, and tileIndexes gives the palette used for each image.
        short numPaletteSets = input.readShort();
        tileNames = new char[numPaletteSets][];
        tileIndexes = new char[numPaletteSets][];
        for (int i = 0, j = 0; i < numPaletteSets; i++) {

            char nonZeroTiles = input.readChar();

            tileNames[i] = new char[nonZeroTiles];
            for (j = 0; j < nonZeroTiles; j++) {
                tileNames[i][j] = input.readChar();
            }

            nonZeroTiles = input.readChar();

            tileIndexes[i] = new char[nonZeroTiles];
            for (j = 0; j < nonZeroTiles; j++) {
                tileIndexes[i][j] = input.readChar();
            }
        }

    }

    private void readFrames() throws Exception {

        // The outer level has one entry per animation and the next one entry per frame, so
        // frames[a].length is the frame count and subFrames[a][f] lists the parts of frame f.
        int numFrames = input.readShort() & 0xFFFF;

        frames = new short[numFrames][][];
        subFrames = new short[numFrames][][][];

        for (int i = 0; i < numFrames; i++) {

            int numTiles = input.readShort() & 0xFFFF;

            frames[i] = new short[numTiles][4];
            subFrames[i] = new short[numTiles][][];

            for (int j = 0; j < numTiles; j++) {

                frames[i][j][0] = input.readShort();
                frames[i][j][1] = input.readShort();
                frames[i][j][2] = input.readShort();
                frames[i][j][3] = input.readShort();

                // The part count is one unsigned byte, so a frame has at most 255 parts; each part
                // is a part id, an x offset and a y offset.
                int numFrameTiles = input.readByte() & 0xFF;

                subFrames[i][j] = new short[numFrameTiles][4];

                for (int k = 0; k < numFrameTiles; k++) {

                    subFrames[i][j][k][0] = input.readShort();
                    subFrames[i][j][k][1] = input.readShort();
                    subFrames[i][j][k][2] = input.readShort();

                    //flip flags: 1 horizontal, 2 vertical
                    for (int l = 1; l <= 2; l++) {
                        if (input.readBoolean() == true) {
                            subFrames[i][j][k][3] += l;
                        }
                    }

                }

            }

        }

    }

    private void readFrameTable() throws Exception {

        // One section fills the table of one image, setIndex, so filling every image's table takes
        // one section per image.
        int setIndex = input.readByte() & 0xFF;

        int numItems = input.readShort() & 0xFFFF;
        frameTable[setIndex] = new short[numItems][6];

        for (int i = 0; i < numItems; i++) {

            short tileIndex = input.readShort() ;
            // partLookup maps a global part id back to its image and its row in that image's
            // table; draw reads slots 2 to 5 of the row as x, y, width and height on the image.
            partLookup[tileIndex][0] = (short)setIndex;
            partLookup[tileIndex][1] = (short)i;

            for(int j = 0; j < 6; j++) {
                 frameTable[setIndex][i][j] = input.readShort();
            }
        }

    }

    private void readImageCount() throws Exception {
        // Read as an unsigned byte, so 0 to 255 images.
        imageCount = input.readByte() & 0xFF;

        images = new Image[imageCount];
        frameTable = new short[imageCount][][];
    }

    private void readHeader() throws Exception {
        // The first two shorts are read and discarded; the third sizes partLookup, the number of
        // part ids.
        input.readShort();
        input.readShort();
        partLookup = new short[input.readShort() & 0xFFFF][2];
    }

    private void readPalettes() throws Exception {

        char paletteCount = input.readChar();

        palettes = new int[paletteCount][];
        paletteIds = new char[paletteCount];

        for (int i = 0; i < paletteCount; i++) {

            paletteIds[i] = input.readChar();

            char colorCount = input.readChar();
            palettes[i] = new int[colorCount];

            for (int j = 0; j < palettes[i].length; j++) {
                palettes[i][j] = input.readInt();
            }

        }

        //RGB components of the first palette
        paletteRgb = new byte[palettes[0].length][3];
        // Palette 0 is the reference that recolorImage matches against, so this section must hold
        // at least one palette; e.g. 0x336699 splits into 0x33, 0x66 and 0x99.
        for (int i = 0; i < palettes[0].length; i++) {
            paletteRgb[i][0] = (byte)((palettes[0][i] >> 16) & 0xFF);
            paletteRgb[i][1] = (byte)((palettes[0][i] >> 8) & 0xFF);
            paletteRgb[i][2] = (byte)(palettes[0][i] & 0xFF);
        }

        paletteIds = null;
    }

    //colour palette magic
    public final Image recolorImage(byte[] image, int[] paletteMap) {

        // Rewrites the caller's PNG bytes in place and then decodes them. The data must be a
        // paletted PNG with a PLTE chunk after offset 32, or the scan runs off the array.
        // paletteMap must be no longer than the reference palette, since both are indexed by i.
        int crc32Index = 0;
        int dataBegin = 0;
        int chunksize = 0;

        //search for palette in image data (PLTE), starting past the PNG signature
        crc32Index = 32;
        while (!(image[crc32Index] == 'P' && image[crc32Index + 1] == 'L' && image[crc32Index + 2] == 'T' && image[crc32Index + 3] == 'E')) {
            crc32Index++;
        }
        dataBegin = crc32Index;

        crc32Index += 4; //skip the chunk type
        // Only the low two bytes of the big-endian chunk length, just before the type, are read; a
        // 16-colour PLTE has length 48 (0x30).
        chunksize = (image[crc32Index - 4 - 1] & 0xFF) + ((image[crc32Index - 4 - 2] & 0xFF) << 8);

        //transform palette colours
        for (int j = 0; j < chunksize; j += 3) { //palette #j

            boolean found = false;
            // Each image colour takes the first reference colour whose R, G and B agree in their
            // high four bits, e.g. 0x3A matches 0x35; unmatched colours keep their values.
            for (int i = 0; !found && i < paletteMap.length; i++) {

                //4 bit accuracy
                if (  ((image[crc32Index + j] & 0xF0) >> 4) == ((paletteRgb[i][0] & 0xF0) >> 4) &&  // R
                		((image[crc32Index + j + 1] & 0xF0) >> 4) == ((paletteRgb[i][1] & 0xF0) >> 4) &&  // G
                		((image[crc32Index + j + 2] & 0xF0) >> 4) == ((paletteRgb[i][2] & 0xF0) >> 4) ) {  // B

                    image[crc32Index + j] = (byte) ((paletteMap[i] >> 16) & 0xFF);
                    image[crc32Index + j + 1] = (byte) ((paletteMap[i] >>  8) & 0xFF);
                    image[crc32Index + j + 2] = (byte) (paletteMap[i] & 0xFF);
                    found = true;

                }

            }

        }

        //update the CRC-32 code
        crc32Index += chunksize;
        // The PNG chunk CRC covers the type and data but not the length, hence dataBegin and 4 +
        // chunksize; the result is written big-endian right after the data.
        int crc32 = crc32(image, dataBegin, 4 + chunksize);
        image[crc32Index] = (byte) ((crc32 & 0xFF000000) >> 24);
        image[crc32Index + 1] = (byte) ((crc32 & 0x00FF0000) >> 16);
        image[crc32Index + 2] = (byte) ((crc32 & 0x0000FF00) >> 8);
        image[crc32Index + 3] = (byte) (crc32 & 0x000000FF);

        return Image.createImage(image, 0, image.length);

    }

    public int[] crcTable = new int[256];
    public boolean crcTableReady = false;

    //calculate partial CRC-32 code
    public final int updateCrc(int crc, byte[] buf, int offset, int len) {

        int c = crc;
        int n;

        if (!crcTableReady) {
            initCrcTable();
        }

        for (n = 0; n < len; n++) {
            // Table-driven, least-significant-bit-first update; masking with 0xFF drops the byte's
            // sign extension.
            c = crcTable[(c ^ buf[offset + n]) & 0xFF] ^ (c >>> 8);
        }

        return c;
    }

    //calculate the CRC-32 code
    public final int crc32(byte[] buf, int offset, int len) {
        // Standard CRC-32 framing: start from all ones and invert the result.
        return updateCrc(0xffffffff, buf, offset, len) ^ 0xffffffff;
    }

    //make the table for a fast CRC
    public final void initCrcTable() {

        int c;
        int k;

        for (int n = 0; n < 256; n++) {

            c = n;
            for (k = 0; k < 8; k++) {

                if ((c & 1) == 1) {
                    // Shift binds tighter than ^, so this is 0xedb88320 ^ (c >>> 1), the reflected
                    // CRC-32 polynomial; e.g. n = 128 shifts out seven zeros, then gives
                    // crcTable[128] = 0xedb88320.
                    c = 0xedb88320 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }

            }
            crcTable[n] = c;
        }
        crcTableReady = true;
    }
    
}
