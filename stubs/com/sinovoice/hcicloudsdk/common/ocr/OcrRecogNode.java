package com.sinovoice.hcicloudsdk.common.ocr;

import android.graphics.Rect;

import java.util.List;

/**
 * Stand-in for the HCI cloud SDK: a node of the result tree, of type 0 page, 1 region, 2 cell,
 * 3 line or 4 character, with the part of that type.
 */
public class OcrRecogNode {

	private final int type;
	private final Object part;

	public OcrRecogNode(int type, Object part) {
		this.type = type;
		this.part = part;
	}

	public int getNodeType() {
		return type;
	}

	public PageNode getPageNode() {
		return (PageNode) part;
	}

	public RegionNode getRegionNode() {
		return (RegionNode) part;
	}

	public CellNode getCellNode() {
		return (CellNode) part;
	}

	public LineNode getLineNode() {
		return (LineNode) part;
	}

	public CharNode getCharNode() {
		return (CharNode) part;
	}

	public static class PageNode {
		private final int width;
		private final int height;

		public PageNode(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public float getDeskewAngle() {
			return 0;
		}
	}

	public static class RegionNode {
		public int getRegionType() {
			return 0;
		}

		public Rect getRegionRect() {
			return new Rect();
		}
	}

	public static class CellNode {
		private final Rect rect;

		public CellNode(Rect rect) {
			this.rect = rect;
		}

		public Rect getCellRect() {
			return rect;
		}
	}

	public static class LineNode {
		public int getBaseLine() {
			return 0;
		}

		public int getLineSize() {
			return 0;
		}

		public int getXChar() {
			return 0;
		}

		public int getYChar() {
			return 0;
		}
	}

	public static class CharNode {
		public boolean isAccept() {
			return true;
		}

		public String getChar() {
			return null;
		}

		public List<String> getCandidateWords() {
			return null;
		}

		public Rect getImageRect() {
			return new Rect();
		}

		public char getSpaceBefore() {
			return 0;
		}
	}
}
