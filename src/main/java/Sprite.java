import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames sit in a grid of frameCols by frameRows cells on one image, numbered left to right, then
 * row by row.
 */
public final class Sprite {
	private boolean loaded;
	public Image image;
	public int imageWidth = 0;
	public int imageHeight = 0;
	public int frameWidth = 1;
	public int frameHeight = 1;
	public int frameCols = 1;
	public int frameRows = 1;
	private String path;
	private int frameIndex = 0;
	public int areaWidth = 176;
	public int areaHeight = 208;

	// 构造函数 Sprite(String, int, int, boolean)
	public Sprite(String p, int cols, int rows, boolean preload) {
		path = p;
		frameCols = cols;
		frameRows = rows;
		image = null;
		loaded = false;
		// Without preload, the image loads on the first draw call.
		if (preload) {
			load();
		}
	}

	// load
	public final boolean load() {
		try {
			image = Image.createImage(path);
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
			// Integer division, so a 100-pixel-wide image with 3 columns gives 33-pixel frames.
			frameWidth = imageWidth / frameCols;
			frameHeight = imageHeight / frameRows;
			loaded = true;
		} catch (Exception e) {
			// A failed load leaves loaded false, and every draw call tries to load again.
			loaded = false;
		}
		return loaded;
	}

	// drawAligned — Sprite 组件方法
	// 入参 x 维度: int (基本类型, 无组件)
	// 入参 y 维度: int (基本类型, 无组件)
	// 入参 align 维度: int (基本类型, 无组件)
	// 返回值 维度: void
	// 说明: 按X/Y轴组合定位绘制图像帧
	public final void drawAligned(Graphics g, int x, int y, int align) {
		int ox = 0;
		int oy = 0;
		if (!loaded) {
			load();
		}
		if (loaded) {
			// Later checks override earlier ones, so HCENTER replaces the RIGHT x offset. In the
			// default 176x208 area, a 40-pixel-high frame gets oy 168 from BOTTOM and 84 from
			// VCENTER.
			if ((align & Graphics.BOTTOM) != 0) {
				oy = areaHeight - frameHeight;
			}
			if ((align & Graphics.RIGHT) != 0) {
				ox = areaWidth - frameWidth;
			}
			if ((align & Graphics.HCENTER) != 0) {
				ox = (areaWidth - frameWidth) / 2;
			}
			if ((align & Graphics.VCENTER) != 0) {
				oy = (areaHeight - frameHeight) / 2;
			}
			drawCurrent(g, ox + x, oy + y);
		}
	}

	// drawCurrent — Sprite 组件方法
	// 入参 x 维度: int (基本类型, 无组件)
	// 入参 y 维度: int (基本类型, 无组件)
	// 返回值 维度: void
	// 说明: 在指定坐标绘制图像帧
	public final void drawCurrent(Graphics g, int x, int y) {
		if (!loaded) {
			load();
		}
		if (loaded) {
			// frameIndex stays 0 in this class, so this always draws the first frame.
			int frame = frameIndex;
			// The clip limits drawing to one frame and stays set afterwards.
			g.setClip(x, y, frameWidth, frameHeight);
			// Frame 5 with 3 columns is column 2, row 1, so the image is drawn at (x -
			// 2*frameWidth, y - frameHeight).
			int col = frame % frameCols;
			int col_adj = col < 0 ? -col : col;
			int off_x = x - col_adj * frameWidth;
			int off_y = y - (frame / frameCols) * frameHeight;
			g.drawImage(image, off_x, off_y, 0);
		}
	}

	// drawCentered — Sprite 组件方法
	// 入参 x 维度: int (基本类型, 无组件)
	// 入参 y 维度: int (基本类型, 无组件)
	// 入参 frame 维度: int (基本类型, 无组件)
	// 返回值 维度: void
	// 说明: 以指定坐标为中心绘制指定图像帧
	public final void drawCentered(Graphics g, int x, int y, int frame) {
		// For a 32x20 frame centred on (50, 50), drawing starts at (34, 40).
		drawFrame(g, x - (frameWidth >> 1), y - (frameHeight >> 1), frame);
	}

	// drawFrame — Sprite 组件方法
	// 入参 x 维度: int (基本类型, 无组件)
	// 入参 y 维度: int (基本类型, 无组件)
	// 入参 frame 维度: int (基本类型, 无组件)
	// 返回值 维度: void
	// 说明: 在指定坐标绘制指定图像帧
	public final void drawFrame(Graphics g, int x, int y, int frame) {
		if (!loaded) {
			load();
		}
		if (loaded) {
			g.setClip(x, y, frameWidth, frameHeight);
			int col = frame % frameCols;
			int col_adj = col < 0 ? -col : col;
			int off_x = x - col_adj * frameWidth;
			int off_y = y - (frame / frameCols) * frameHeight;
			g.drawImage(image, off_x, off_y, 0);
		}
	}
}
