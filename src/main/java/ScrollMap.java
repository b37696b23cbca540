/*
 * Draws a horizontally scrolling tile background from a ring of column images, one per visible
 * column plus a spare. Each buffer is filled once from the tile sheet. scroll then redraws the
 * buffer that has just left the view with the next level column. draw blits the ring from the
 * current column, shifted by the part-tile remainder. A map made with linkedMap shares its tile
 * sheet and level data instead of loading them.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollMap {

		private int viewWidth; 
		private int viewHeight;

		public int columns;
		public int rows;

		public int tileWidth;
		public int tileHeight;

		public Image mapImage;

		private int scrollX;

		public byte[] tiles;
		public int levelWidth;
		public int levelHeight;

		/**
		 * Next level column to draw into a freed buffer; it starts at columns because redrawAll
		 * has already drawn columns 0 to columns-1.
		 */
		public int redrawCursor;

		public int rowStride;

		/**
		 * One byte per level column: the first flag entry sets the low nibble, a second adds into
		 * the high nibble.
		 */
		public byte[] tileFlags;

		public Image[] frames;

		/**
		 * First level row shown, so maps sharing one level can each show a different band of rows.
		 */
		public int startRow;

		public ScrollMap(int columns, int rows, int startRow, int worldNumber, int tileWidth, int tileHeight,
		 int totalFrames, ScrollMap linkedMap, Image[] pregen) {

			// View size uses the count before the extra buffer, e.g. 8 columns of 24 px gives a
			// 192-pixel view and 9 buffers.
			this.viewWidth=columns*tileWidth;
			this.viewHeight=rows*tileHeight;

			frames=pregen;

			columns++;

			this.columns=columns;
			this.rows=rows;

			this.tileWidth=tileWidth;
			this.tileHeight=tileHeight;

			this.startRow=startRow;

			if(linkedMap==null) {

				int scrollSet;

				// World 1 uses map1, worlds 2-3 map2, and 4 and up map3.
				if(worldNumber==1) scrollSet=1;
				else if(worldNumber<4) scrollSet=2;
				else scrollSet=3;

				try {
					mapImage=Image.createImage("/img/map" + scrollSet + ".png");
	
				}
				catch(IOException e) { System.out.println("Scroll Exception: File not found /img/map" + scrollSet + ".png"); }
			}

			else {
				mapImage=linkedMap.mapImage;
			}

			int width=mapImage.getWidth();
			int height=mapImage.getHeight();

			if(linkedMap==null) loadLevel("/lv/lv" + worldNumber + ".lv");

			else {
				tiles=linkedMap.tiles;
				levelWidth=linkedMap.levelWidth;
				levelHeight=linkedMap.levelHeight;
				rowStride=linkedMap.rowStride;
				tileFlags=linkedMap.tileFlags;
			}

			redrawAll();
		}

		/**
		 * Clips to one cell and draws the whole sheet offset so the chosen tile lands in it; tile
		 * 10 at 24x24 gives sx 48 and sy 24.
		 */
		public final void drawTile(Graphics g, int col, int row, int tile) {

			int px;
			int py;
			int sx;
			int sy;

			px=col*tileWidth;
			py=row*tileHeight;

			g.setClip(px,py,tileWidth,tileHeight);

			// tile sheet is 8 tiles wide
			sx=tile%8;
			sy=tile/8;

			sx*=tileWidth;
			sy*=tileHeight;

			g.drawImage(mapImage,px-sx,py-sy,0);
		}

		public final void redrawAll() {

			Graphics g;
			int mapItem;

			g=null;
			for(int i=0; i<columns; i++) {
				g=frames[i].getGraphics();
				for(int j=0; j<rows; j++) {
					mapItem=i;
					mapItem+=(j+startRow)*rowStride;
					// Tile bytes are stored 1-based.
					drawTile(g,0,j,tiles[mapItem]-1);
				}
			}

			redrawCursor=columns;
		}

		public final void redrawColumn(int frame, int col) {

			Graphics g;
			int mapItem;

			g=frames[frame].getGraphics();
			for(int j=0; j<rows; j++) {
				mapItem=col;
				mapItem+=(j+startRow)*rowStride;
				drawTile(g,0,j,tiles[mapItem]-1);
			}

			g=null;
		}

		public final void scroll(int pixels) {

			int oldScroll;
			int newScroll;

			oldScroll=scrollX/tileWidth;
			newScroll=(scrollX+pixels)/tileWidth;

			if(oldScroll!=newScroll) {
				// The buffer indexed by oldScroll is the one that has just scrolled off the left
				// edge.
				redrawColumn(oldScroll,redrawCursor);
				redrawCursor++;
				// Wrapping to column 0 makes the level repeat after its last column.
				if(redrawCursor>=levelWidth) redrawCursor=0;
			}

			scrollX+=pixels;

			// Keeps scrollX within the ring width, 216 for 9 columns of 24 px.
			if(scrollX>columns*tileWidth) scrollX%=columns*tileWidth;

		}

		public final void draw(Graphics g, int x, int y) {

			g.setClip(x,y,viewWidth,viewHeight);

			int pixels;
			int remainder;
			int startCol;

			pixels=-scrollX;
			// scrollX 30 with 24-pixel tiles gives startCol 1 and remainder -6, so the first
			// buffer is drawn 6 px left of x.
			remainder=pixels%tileWidth;
			startCol=scrollX/tileWidth;
			startCol%=columns;

			for(int i=0; i<columns; i++) {
				g.drawImage(frames[startCol],x+remainder,y,0);
				startCol++;
				startCol%=columns;
				x+=tileWidth;
			}
		}

		public final int unsigned(byte input) {

			// Turns the signed byte back into 0-255, e.g. -1 gives 255.
			int out=input;
			if(out<0) out+=256;

			return(out);
		}

		// level file: 16-bit width and height, the tile bytes, then a 16-bit count of 3-byte column flag entries
		public final void loadLevel(String filename) {

			redrawCursor=columns;

			scrollX=0;

			tiles=null;
			tileFlags=null;
			System.gc();

			byte[] bytes=new byte[8];

			InputStream in=getClass().getResourceAsStream(filename);

			try {

				in.read(bytes,0,4);

				// Values are big-endian, e.g. bytes 0x01,0x2C give 300.
				levelWidth=(unsigned(bytes[1]))+(unsigned(bytes[0])<<8);
				levelHeight=(unsigned(bytes[3]))+(unsigned(bytes[2])<<8);
				rowStride=levelWidth;

				int flagCount;
				tiles=new byte[levelWidth*levelHeight];
				tileFlags=new byte[levelWidth];

				in.read(tiles,0,levelWidth*levelHeight);
				in.read(bytes,0,2);
				flagCount=(unsigned(bytes[1]))+(unsigned(bytes[0])<<8);

				for(int i=0; i<levelWidth; i++) tileFlags[i]=0;
				for(int i=0; i<flagCount; i++) {
					in.read(bytes,0,3);
					// bytes[0] selects the column and bytes[2]-80 is the value, e.g. 83 gives 3;
					// bytes[1] is not used.
					if(tileFlags[unsigned(bytes[0])]==0) tileFlags[unsigned(bytes[0])]=(byte)(bytes[2]-80);
					else tileFlags[unsigned(bytes[0])]+=(bytes[2]-80)<<4;
				}
			}
			catch(Exception e) {
				// Any read error is only logged, leaving whatever was loaded so far.
				System.out.println("ERROR: chargement Level Exception: " + e);
			}

			try { in.close(); } catch(Exception e) { }
			in=null;
			System.gc();
		}
}
