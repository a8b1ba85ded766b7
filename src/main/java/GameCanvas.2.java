import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static int frameCount;
	public static long frameTime=0L;
	public static int blinkTick=0;
	private static Graphics canvasGraphics;
	public static DirectGraphics directGraphics=null;
	public static String[] strings;
	private static byte[] packedData;
	static int chosenCell;
	private static int[] cellLinks;
	private static byte[] resourceBytes=new byte[70000];
	private static final byte[] offsetsY= {
		30, 24, 37, 23, 32, 24, 29
	};
	private static final boolean[] mirrorFlags= {
		false, true, true, true, false, true, true
	};
	static int[][][] frames;
	public static int[][][] levelData;
	public static int[][][] effectFrames;
	public static final int[] frameSizes= {
		11, 390
	};
	public static final int[] groupColors;
	public static short[] colorIndices;
	public static short[] palette;
	public static byte[][] board;
	private static int[] pixelBuffer;
	public static int screenIndex;
	public static int nextState;
	private static Image cardImage;
	private static Image backgroundImage2;
	private static Image barImage;
	private static Image cursorImage;
	private static Image cursorImage2;
	private static Image hudImage2;
	private static Image bottomImage;
	private static Image barImage2;
	private static Image cardBackImage;
	private static Image imageLeft;
	private static Image buttonImage;
	private static Image arrowImage;
	private static Image borderImage;
	private static Image panelImage;
	private static Image boardImage;
	private static Image backgroundImage3;
	private static Image[] digitImages;
	private static Image cloudImage;
	static Graphics backBuffer;
	static Graphics backBufferGraphics;
	static Graphics cursorGraphics;
	static Graphics digitGraphics;
	public static int initialIndex;
	public static byte[] dataBytes;
	public static String statusText;
	private static boolean resourcesLoaded;
	static byte[][][] entries;
	public static short[][] indexTable;
	public static short[][] coordTable;
	public static boolean autoPlay;
	public static int activeSlot;
	public static int pointsTotal;
	public static int seconds;
	public static int lastSeconds;
	private static int maxX;
	private static int maxY;
	private static byte[] mapData;
	private static Image[] rowImages;
	private static Image currentRow;
	private static Image overlayImage;
	static Image[] spriteImages;
	public static int barY;
	static byte[][] stringBlocks;
	static final byte[] charWidths;
	static final byte[] widthTable;
	public static int animPhase;
	private static short[] bufferShorts;
	public static int baseValue;
	public static int subState;
	public static int baseColor;
	public static int gold;

	private static void loadAllResources() {
		try {
			if((blinkTick & 1) != 0)
				logMemory(new StringBuffer().append(blinkTick).append(" begin: ").toString());
			loadSounds();
			loadForms();
			// Must run before strings is used below for the sheet paths.
			loadObjectData();
			byte[] data=new byte[977];
			readResource("/array.bin", data);
			readInt(data,3);
			saveProgress(false);
			saveLockState(false);
			loadGfxData();
			levelData=splitFrames(loadImageSheet(strings[315]),frameSizes[0]*charWidths[0]);
			effectFrames=splitFrames(loadImageSheet(strings[317]),groupColors[0]*widthTable[0]);
			System.gc();
			Thread.sleep(200L);
			if((blinkTick & 1) != 0)
				logMemory(new StringBuffer().append(blinkTick).append(" end: ").toString());
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}
	private static void loadResourceSet(int set) {
		try {
			if((set & 1) != 0)
				logMemory(new StringBuffer().append(set).append(" loadRes begin: ").toString());
			switch(set) {
				case 1:
					cardImage=loadImage(12);
					createBuffer();
					break;
				case 2:
					backgroundImage3=loadImage(0);
					cursorImage2=Image.createImage(13,20);
					cursorGraphics = cursorImage2.getGraphics();
					borderImage=Image.createImage(8,14);
					digitGraphics = borderImage.getGraphics();
					break;
				case 3:
					frames = new int[7][][];
					frames[0] = loadImageSheet(strings[330]);
    				frames[1] = loadImageSheet(strings[331]);
    				frames[2] = loadImageSheet(strings[332]);
    				frames[3] = loadImageSheet(strings[333]);
    				frames[4] = loadImageSheet(strings[334]);
    				frames[5] = loadImageSheet(strings[335]);
    				frames[6] = loadImageSheet(strings[336]);
					break;
				case 4:
					loadDatabase();
					boardImage = Image.createImage(strings[307]);
					break;
				case 5:
					digitImages[0] = loadImage(1);
					digitImages[1] = loadImage(2);
					overlayImage = loadImage(9);
					loadImageSheet(strings[309]);
					loadImageSheet(strings[310]);
					break;
				case 6:
					loadImageSheet(strings[314]);
					cursorImage = loadImage(13);
					panelImage = loadImage(3);
					Team.images[4] = Image.createImage("/goal_new.png");
					break;
				case 7:
					cloudImage = loadImage(4);
					imageLeft = loadImage(10);
					break;
				case 8:
					barImage = loadImage(5);
					// Replaces the image that case 2 put in the same field.
					backgroundImage3 = loadImage(11);
					break;
				case 9:
					cardBackImage = loadImage(6);
					break;
				case 10:
					barImage2 = loadImage(7);
					break;
				case 11:
					arrowImage = loadImage(8);
					break;
				case 12:
					hudImage2 = Image.createImage(74,15);
					backBuffer = hudImage2.getGraphics();
					backBuffer.setClip(0,0,74,15);
					backBuffer.setColor(0);
					backBuffer.fillRect(0,0,74,15);
					bottomImage = Image.createImage(82,12);
					backBufferGraphics = bottomImage.getGraphics();
					backBufferGraphics.setColor(0);
					backBufferGraphics.fillRect(0,0,82,12);
					packedData = new byte[977];
					readResource("/array.bin", packedData);
					// Section 3 is skipped here; stringBlocks is only read by loadAllResources.
					for(int i = 0; i < 5; i++)
						if(i != 3)
							readInt(packedData, i);
					break;
				case 13:
					spriteImages=new Image[15];
					for(int i=0; i < 15; i++) {
						spriteImages[i]=loadImage(22 + i);
					}
					break;
				case 14:
					subState=0;
					break;
				case 15:
					autoPlay=false;
					setState(9);
					resourcesLoaded=false;
					backgroundImage2=null;
					// Releases the graphics buffer, so loadImage fails and returns null after this
					// step.
					resourceBytes=null;
					System.gc();
					break;
				// Sets with no case of their own only collect garbage and pause 200 ms.
				default:
					System.gc();
					Thread.sleep(200L);
					break;
			}
			if((set & 1) != 0)
				logMemory(new StringBuffer().append(set).append(" end: ").toString());
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}
	private static void updateStage() {
		try {
			if((blinkTick & 1) != 0)
				logMemory(new StringBuffer().append(blinkTick).append(" begin: ").toString());
			// Steps are keyed by tick. Odd ticks listed here do nothing, and unlisted ones collect
			// garbage and pause.
			switch(blinkTick) {
				case 1:
					stopSound();
					paintIcons();
					break;
				case 3:
				case 5:
				case 7:
				case 11:
				case 13:
				case 15:
				case 19:
				case 23:
				case 25:
				case 27:
				case 29:
				case 31:
				case 33:
				case 35:
				case 37:
				case 39:
				case 41:
					break;
				case 9:
					// chosenCell must be below the count of rows built from strings[309].
					currentRow=rowImages[chosenCell];
					break;
				case 17:
					bufferShorts=new short[2580];
					break;
				case 21:
					if(subState != 0 && subState != 3)
						break;
					buildSlots();
					break;
				case 43:
					activeSlot = Match.home.selection;
					pointsTotal = Match.away.selection;
					Match.home.select(activeSlot);
					Match.away.select(pointsTotal);
					// Only a gold value of 0 or 1 with initialIndex below 2 starts substate 6 and
					// sets the match mode.
					if(gold <= 1 && initialIndex < 2) {
						subState = 6;
						Match.mode = gold;
					}
					setState(3);
					break;
				default:
					System.gc();
					Thread.sleep(200L);
					break;
			}
			if((blinkTick & 1) != 0)
				logMemory(new StringBuffer().append(blinkTick).append(" end: ").toString());
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}
	private static void loadMenuResources() {
		try {
			if((blinkTick & 1) != 0)
				logMemory(new StringBuffer().append(blinkTick).append(" loadMenuRes begin: ").toString());
			switch(blinkTick) {
				case 1:
				case 3:
				case 5:
				case 7:
				case 9:
				case 11:
				case 13:
				case 15:
				case 17:
				case 19:
				case 21:
				case 23:
					break;
				case 25:
					// Reloads the same sections as resource set 12, leaving stringBlocks as it
					// was.
					for(int i=0; i < 5; i++)
						if(i != 3)
							readInt(packedData, i);
					break;
				case 27:
					subState = 0;
					autoPlay = false;
					setState(2);
					setScreen(nextState);
					break;
				default:
					System.gc();
					Thread.sleep(200L);
					break;
			}
			if((blinkTick & 1) != 0)
				logMemory(new StringBuffer().append(blinkTick).append(" end: ").toString());
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}
	private static void loadGfxData() {
		int i=0;
		try {
			InputStream inputStream="/gfx.bin".getClass().getResourceAsStream("/gfx.bin");
			DataInputStream dataInputStream=new DataInputStream(inputStream);
			// Fills the fixed 70000-byte buffer. A shorter file leaves the rest as zeroes and the
			// -1 result is ignored. Read errors are swallowed, so cellLinks is still parsed from
			// whatever was read.
			readBytesInto(dataInputStream,resourceBytes,0,resourceBytes.length);
			dataInputStream.close();
		} catch(Exception exception) {}
		// The entry count and offsets are little-endian, unlike the big-endian DataInputStream
		// fields elsewhere.
		i=readLittleEndianInt(resourceBytes,0);
		cellLinks=new int[i];
		for(i=0; i < cellLinks.length; i++)
			cellLinks[i]=readLittleEndianInt(resourceBytes,4+4*i);
	}
	private static Image loadImage(int index) {
		Image image=null;
		try {
			int size=cellLinks[index+1]-cellLinks[index];
			byte[] bytes=new byte[size];
			// Image bytes start after the 4-byte count and the offset table, so the table size is
			// added to the stored offset. index+1 must still be inside cellLinks, since the size
			// is the gap to the next offset.
			System.arraycopy(resourceBytes,4+4*cellLinks.length+cellLinks[index],bytes,0,size);
			image=Image.createImage(bytes,0,bytes.length);
			System.gc();
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		return image;
	}
	private static void drawClippedSprite(int[] pixelData,int centerX,int y,int width,int height,int index) {
		if(mirrorFlags[index]) {
			canvasGraphics.setClip(centerX - offsetsY[index],y,offsetsY[index],78);
			// The mirrored sprite is stored as its left half. It is drawn left of centerX, then
			// flipped horizontally (8192) to the right of it. Clip height is fixed at 78.
			directGraphics.drawPixels(pixelData,true,0,width,centerX - offsetsY[index],y,width,height,0,8888);
			canvasGraphics.setClip(centerX,y,offsetsY[index],78);
			directGraphics.drawPixels(pixelData,true,0,width,centerX,y,width,height,8192,8888);
		} else {
			// Unmirrored sprites are centred, e.g. index 0 is 30 wide and starts at centerX-15.
			canvasGraphics.setClip(centerX - (offsetsY[index] >> 1),y,offsetsY[index],78);
			directGraphics.drawPixels(pixelData,true,0,width,centerX - (offsetsY[index] >> 1),y,width,height,0,8888);
		}
	}
	private static int[][] loadImageSheet(String path) throws Exception {
		DataInputStream dataInputStream=new DataInputStream(path.getClass().getResourceAsStream(path));
		dataInputStream.skipBytes(4);
		int width=dataInputStream.readUnsignedShort();
		int height=dataInputStream.readUnsignedShort();
		dataInputStream.skipBytes(1);
		int i=dataInputStream.readUnsignedByte();
		// The bit count splits each pixel byte into a palette index (low i bits) and a run length
		// (high bits), e.g. i=4 gives mask 255 >> 4 = 15 and runs of 1 to 16 pixels.
		int mask=255 >> 8 - i;
		dataInputStream.readInt();
		int count1=dataInputStream.readUnsignedByte();
		int count2=dataInputStream.readUnsignedByte();
		int[][] buffer=new int[count1][];
		for(int a=0; a < count1; a++) {
			buffer[a]=new int[count2];
			for(int b=0; b < count2; b++) {
				int colorValue=dataInputStream.readInt();
				// Colours with zero alpha are stored as 0 so every transparent pixel has one
				// value.
				if((colorValue & 0xff000000) == 0)
					colorValue=0;
				buffer[a][b]=colorValue;
			}
		}
		int totalPixels=width * height;
		int totalBytes=0;
		int topHalfPixels=0;
		boolean isPaletteFile=false;
		// Compared by reference, so only the String object from strings[314] matches, not an equal
		// copy. The first width*2 pixels of that sheet fill palette and the rest become indices
		// into it.
		if(path == strings[314]) {
			isPaletteFile=true;
			topHalfPixels=width * 2;
			totalBytes=totalPixels - topHalfPixels;
			colorIndices=new short[totalBytes];
		}
		int[][] frameData=new int[count1][totalPixels];
		int position=0;
		// each byte holds a run length in its high bits and a palette index in its low bits
		while(position<totalPixels) {
			int runLength=0;
			int paletteIndex=0;
			paletteIndex=dataInputStream.readUnsignedByte() & 0xff;
			runLength=(paletteIndex >> i) + 1;
			int runEnd=position + runLength;
			for(; position < runEnd; position++) {
				if(isPaletteFile) {
					if(position >= topHalfPixels) {
						for(int c=0; c < 16; c++) {
							// The loop does not stop at a match, so if palette holds a value twice
							// the last matching slot wins.
							if(palette[c] == (paletteIndex & mask))
								colorIndices[position - topHalfPixels]=(short)c;
						}
					} else if(position < 16)
						palette[position]=(short)(paletteIndex & mask);
				}
				for(int a=0; a < count1; a++) {
					frameData[a][position]=buffer[a][paletteIndex & mask];
				}
			}
		}
		if(path == strings[309]) {
			if(rowImages == null) {
				rowImages=new Image[count1];
			}
			for(int a=0; a < count1; a++) {
				if(rowImages[a] == null) {
					// Shift binds looser than minus, so the height is (height-1)*2: the upper half
					// comes from this sheet and the lower half from strings[310].
					rowImages[a]=Image.createImage(width,height - 1 << 1);
				}
				Graphics upperGraphics=rowImages[a].getGraphics();
				// An offset of width skips the sheet's first pixel row, so height-1 rows are
				// drawn.
				DirectUtils.getDirectGraphics(upperGraphics).drawPixels(frameData[a],true,width,width,0,0,width,height - 1,0,8888);
			}
		} else if(path == strings[310]) {
			for(int a=0; a < count1; a++) {
				Graphics lowerGraphics=rowImages[a].getGraphics();
				DirectUtils.getDirectGraphics(lowerGraphics).drawPixels(frameData[a],true,width,width,0,height - 1,width,height - 1,0,8888);
			}
		}
		return frameData;
	}
	private static int[][][] splitFrames(int[][] source, int frameSize) {
		int offset = 0;
		// Trailing pixels that do not fill a whole frame are dropped, e.g. 1000 pixels with
		// frameSize 390 give 2 frames. This local count hides the static frameCount.
		int frameCount = source[0].length / frameSize;
		int rows = source.length;
		int[][][] frames = new int[frameCount][rows][frameSize];

		for (int i = 0; i < frameCount; i++) {
			for (int j = 0; j < rows; j++) {
				System.arraycopy(source[j], offset, frames[i][j], 0, frameSize);
			}
			offset += frameSize;
		}

		return frames;
	}
	private static void loadObjectData() {
		try {
			InputStream inputStream="/o.bin".getClass().getResourceAsStream("/o.bin");
			DataInputStream dataInputStream=new DataInputStream(inputStream);
			int arraySize=dataInputStream.readUnsignedShort();
			dataInputStream.skipBytes(arraySize*4);
			// Sections are read in file order, and any exception stops reading silently, leaving
			// the later tables unset.
			readStrings(dataInputStream);
			readTextData(dataInputStream);
			readSpriteData(dataInputStream);
			// Must follow readSpriteData, because it links each loaded player to its team by
			// teamIndex.
			readStageData(dataInputStream);
			dataInputStream.close();
		} catch(Exception exception) {}
	}
	private static void readStrings(DataInputStream input) throws Exception {
		int count=input.readUnsignedShort();
		// Skips the offset table; the strings are read one after another instead.
		input.skipBytes(count * 4);
		strings=new String[count];
		for(int i=0; i < count; i++) {
			strings[i]=input.readUTF();
		}
	}
	private static void readTextData(DataInputStream input) throws Exception {
		int count = input.readUnsignedShort();
		byte[] data = new byte[count * 4];
		input.readFully(data);
		input.skip(12L);
		// The first int of the table gives the section size including the 12 bytes skipped above.
		mapData = new byte[readBigEndianInt(data, 0) - 12];
		input.readFully(mapData);
		maxY = 607;
		maxX = 2127;
	}
	private static void readSpriteData(DataInputStream input) throws Exception {
		int count = input.readUnsignedShort();
		input.skipBytes(count * 4);
		Player.loadAll(input);
	}
	private static void readStageData(DataInputStream input) throws Exception {
		int levelCount = input.readUnsignedShort();
		Team.teams = new Team[levelCount];
		for (int i = 0; i < levelCount; i++) {
			// Each team record is preceded by 2 bytes that are not used.
			input.skipBytes(2);
			Team.teams[i] = new Team();
			Team.teams[i].index = i;
			Team.teams[i].load(input);
		}
		for (int i = 0; i < Player.count; i++) {
			Player.players[i].team = Team.teams[Player.players[i].teamIndex];
			Player.players[i].setPosition(Player.players[i].position, true);
		}
	}
	private static void readInt(byte[] data, int sectionIndex) {
		// Header is a short count n followed by n shorts, one offset per section after the first.
		// Offsets are relative to the end of the header, 2+2n.
		int headerOffset = 2 + (readShort(data, 0) * 2);
		int offset = headerOffset;
		if (sectionIndex != 0) {
			offset += readShort(data, 2 + ((sectionIndex - 1) * 2));
		}
		if (sectionIndex == 0) {
			// Counts are read as signed bytes, so a group or item count above 127 comes out
			// negative and the array allocation throws.
			int groupCount = data[offset++];
			entries = new byte[groupCount][][];
			for (int g = 0; g < groupCount; g++) {
				int itemCount = data[offset++];
				entries[g] = new byte[itemCount][];
				for (int i = 0; i < itemCount; i++) {
					entries[g][i] = new byte[8];
					System.arraycopy(data, offset, entries[g][i], 0, 8);
					offset += 8;
				}
			}
			return;
		}
		if (sectionIndex == 2 || sectionIndex == 4) {
			int groupCount = data[offset++];
			short[][] indices = new short[groupCount][];
			for (int g = 0; g < groupCount; g++) {
				int itemCount = data[offset++];
				indices[g] = new short[itemCount];
				for (int i = 0; i < itemCount; i++) {
					indices[g][i] = readShort(data, offset);
					offset += 2;
				}
			}
			if (sectionIndex == 2)
				indexTable = indices;
			else
				coordTable = indices;
			return;
		}
		if (sectionIndex == 1 || sectionIndex == 3) {
			int groupCount = data[offset++];
			byte[][] lists = new byte[groupCount][];
			for (int g = 0; g < groupCount; g++) {
				int itemCount = data[offset++];
				lists[g] = new byte[itemCount];
				System.arraycopy(data, offset, lists[g], 0, itemCount);
				offset += itemCount;
			}
			if (sectionIndex == 1)
				board = lists;
			else
				stringBlocks = lists;
		}
	}
	private static int readBytesInto(DataInputStream in, byte[] dest, int start, int length) throws Exception {
		if (dest == null) {
			return -1;
		}
		// Returns -1 for a missing buffer, a range past its end or a failed read. Bytes read
		// before a failure stay in dest.
		if (start + length > dest.length) {
			return -1;
		}
		int count = 0;
		for (; count < length; count++) {
			try {
				dest[start + count] = in.readByte();
			} catch (Exception ex) {
				return -1;
			}
		}
		return count;
	}
}
