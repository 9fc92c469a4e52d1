/*
 * Groups text lines (Arc objects) into one paragraph-like block, keeping them ordered from highest
 * to lowest, where a larger y value is higher on the page. Each accepted line updates running
 * width, height, spacing and gap totals and widens two bounds; the averages taken from these
 * totals drive the scoring heuristics. New lines enter through tryAdd, which uses lineIndex to
 * pick a slot and then attaches the line at an edge or merges it into an existing line. combine
 * interleaves two blocks line by line, and the Block overrides route to combine, tryAdd or
 * Region.connect. The appendStyled and appendText methods write the lines out with separators
 * between them.
 */
package com.solvalio.android.pdf.layout;

import android.text.SpannableStringBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TextBlock extends BaseShape implements Block {
	/**
	 * Lines from top to bottom; index 0 is the highest line.
	 */
	protected LinkedList<Arc> lines = new LinkedList<Arc>();
	/**
	 * Widened in step with boundsB; only boundsB feeds the edge getters below.
	 */
	protected Bounds boundsA;
	protected Bounds boundsB;

	protected double widthTotal;
	/**
	 * Sum of the gaps between adjacent lines, so averageGap divides it by the line count minus
	 * one.
	 */
	protected double gapTotal;
	protected double heightTotal;
	protected double spacingTotal;

	private TextBlock() {

	}

	

	@Override
	public List<? extends AbstractShape> getLines() {
		return lines;
	}



	public TextBlock(Arc h) {
		this.lines.add(h);
		boundsA = h.getBoundsA().clone();
		boundsB = h.getBoundsB().clone();

		widthTotal += h.getWidth();
		heightTotal += h.getHeight();
		spacingTotal += h.getSpacing();
	}

	/**
	 * Rebuilds the totals from scratch: the first line seeds the block and each later line goes
	 * through appendLine in list order.
	 */
	private TextBlock(List<Arc> lines) {
		this(lines.get(0));
		Iterator<Arc> iterator = lines.iterator();
		iterator.next();
		while (iterator.hasNext()) {
			Arc line = iterator.next();
			appendLine(line);
		}
	}

	/**
	 * Scores closeness to the mean line width: average 100 and w 80 gives pctDiff 0.2 and weight
	 * 0.6, while w 40 gives -0.2, which is clamped to 0.
	 */
	private double widthWeight(double w) {
		double pctDiff = Math.abs(averageWidth() - w) / averageWidth();
		double weight = 1.0 - 2.0 * pctDiff;
		if (weight < 0.0)
			weight = 0.0;
		else if (weight > 1.0)
			weight = 1.0;
		return weight;
	}

	/**
	 * With one line (bottom false) a gap costs a tenth of its width ratio: gap 20 and width 100
	 * give 0.98. Otherwise it is scored against the average gap: gap 14, average 10 and width 100
	 * give 0.96.
	 */
	private double gapWeight(double width, double gap, double avgGap,
			boolean bottom) {
		if (!bottom) {
			double offset = gap / width / 10.0;
			double v = 1.0 - offset;
			if (v < 0)
				v = 0;
			return v;
		} else {
			double offsetScale = Math.abs(gap - avgGap) / width;
			double v = 1.0 - offsetScale;
			if (v < 0)
				v = 0;
			return v;
		}
	}

	/**
	 * Try add the line to an edge of the text block
	 */
	private boolean tryAddAtEdge(Arc h1, int indexHint) {
		double wWeight = widthWeight(h1.getWidth()); // weight how close line is
														// to lines in block
		double oWeight = horizontalOverlap(h1);
		double sWeight = spacingScore(h1);

		// Each of the three scores counts for a third, so 0.6, 1 and 1 average 0.867 and pass.
		if ((wWeight / 3.0 + oWeight / 3.0 + sWeight / 3.0) >= 0.8) {
			/**
			 * Check the weights of all the scores have to be equal to 0.8 or
			 * greater
			 **/
			return addLineAt(h1, indexHint);
		}
		return false;
	}

	/**
	 * Try to connect the line if the block is too small to make an analysis
	 */
	private boolean tryAddWithBounds(Arc h1, int indexHint, Bounds clip) {
		if (getTop() >= h1.getTop()) {
			if (belongsTogether(lines.get(0), h1, clip))
				return addLineAt(h1, indexHint);
		} else {
			if (belongsTogether(h1, lines.get(0), clip))
				return addLineAt(h1, indexHint);
		}
		return false;
	}

	/**
	 * Detect if two lines belong to the same text block
	 */
	protected static boolean belongsTogether(Arc a, Arc b, Bounds clip) {
		double ratioScore = ratioScore(a.getWidth(), b.getWidth());
		double overlapScore = overlapScore(a, b, clip);
		double gapScore = gapScore(a, b);
		// The bar is stricter than at an edge: width ratio 0.8 scores 0.72, and with full overlap
		// and gap scores the mean is 0.907, which passes; ratio 0.7 gives 0.877, which fails.
		if (ratioScore / 3 + overlapScore / 3 + gapScore / 3 >= 0.9)
			return true;
		return false;
	}

	/**
	 * Score how much two lines overlap horizontally
	 */
	private static double overlapScore(Arc a, Arc b, Bounds clip) {
		double score = 0;

		if (clip != null) {
			/**
			 * If clip is provided use it to determine if the lines are
			 * overlapped
			 **/
			double iLeft = clip.getLeft();
			double iRight = clip.getRight();
			// With a clip, the score is the share of the pair's horizontal span that lies inside
			// the clip's span: span 0..100 and clip 10..100 give 0.9. Anything below 0.75 counts
			// as 0.
			double l = Math.min(a.getLeft(), b.getLeft());
			double r = Math.max(a.getRight(), b.getRight());
			double iWidth = Math.min(iRight, r) - Math.max(iLeft, l);
			double width = r - l;
			score = iWidth / width;
			if (score < 0.75)
				score = 0;
		} else {

			/** We don't have a clip to base the overlap on **/
			double lDiff = Math.abs(a.getLeft() - b.getLeft());
			double spacing = Math.min(a.getSpacing(), b.getSpacing());

			// Without a clip, lines whose left edges, right edges or centres agree within the
			// smaller spacing score 1. Otherwise the score is the shared width over the narrower
			// width: 0..100 against 80..150 gives 20/70.
			if (lDiff <= spacing) {
				/** Left sides are roughly equal **/
				score = 1;
			} else {
				double rDiff = Math.abs(b.getRight() - a.getRight());
				if (rDiff <= spacing) {
					/** Right sides are roughly equal **/
					score = 1;
				} else {
					double widthA = a.getRight() - a.getLeft();
					double widthB = b.getRight() - b.getLeft();

					double centerA = a.getLeft() + widthA / 2;
					double centerB = b.getLeft() + widthB / 2;

					double diff = Math.abs(centerA - centerB);
					if (diff <= spacing) {
						score = 1;
					} else {
						double overlap = Math.min(a.getRight(), b.getRight())
								- Math.max(a.getLeft(), b.getLeft());
						if (overlap < 0)
							score = 0;
						else {
							double minWidth = Math.min(widthA, widthB);
							if (minWidth <= 0) {
								score = 0;
							} else {
								score = overlap / minWidth;
							}
						}
					}
				}
			}
		}
		return score;
	}

	/**
	 * Determine the index of the first line of one text block relative to the
	 * lines of another text block.
	 */
	private int relativeIndex(TextBlock b, TextBlock line) {
		// This is the slot the other block's first line would take in b's line grid, so a result
		// of 0..size marks a valid place to merge.
		return b.lineIndex(line.lines.get(0));
	}

	/**
	 * Add a new line to the text block
	 */
	private boolean addLineAt(Arc h1, int indexHint) {
		boolean added = false;
		// -1 inserts above the first line and lines.size() appends below the last. The gap is
		// measured against the block's edge before the unions widen the bounds. Any other hint
		// merges into the existing line through tryMerge.
		if (indexHint == -1) {
			if (!h1.isValid())
				return false;
			/** Beginning of block **/
			lines.add(0, h1);

			widthTotal += h1.getWidth();
			gapTotal += h1.getBottom() - getTop();
			heightTotal += h1.getHeight();
			spacingTotal += h1.getSpacing();
			boundsA.union(h1.getBoundsA());
			boundsB.union(h1.getBoundsB());

			added = true;
		} else if (indexHint == lines.size()) {
			if (!h1.isValid())
				return false;
			/** Connecting to the end **/
			lines.add(h1);

			widthTotal += h1.getWidth();
			gapTotal += getBottom() - h1.getTop();
			heightTotal += h1.getHeight();
			spacingTotal += h1.getSpacing();
			boundsA.union(h1.getBoundsA());
			boundsB.union(h1.getBoundsB());

			added = true;
		} else {
			/** Possibly into the middle **/
			Arc line = lines.get(indexHint);
			if (line.tryMerge(h1))
				added = true;
		}

		return added;
	}

	public static Block<?> tryCreate(Arc h1, Arc h2) {
		// The pair must pass the stricter two-line test with h1 as the upper line. The block then
		// also has to accept h2 through tryAdd.
		if (!h1.isValid() || !h2.isValid())
			return null;
		if (belongsTogether(h1, h2, null)) {
			TextBlock b = new TextBlock(h1);
			return b.tryAdd(h2, null) ? b : null;
		}
		return null;
	}

	private boolean replaceLine(Arc h1, int start) {
		Arc oldLine = lines.get(start);
		// The merge is limited to the block's B bounds. The line is replaced in place, so its
		// position in the order is kept.
		Arc mergeLine = oldLine.mergeWith(h1, getBoundsB());
		if (mergeLine != null) {
			lines.set(start, mergeLine);
			boundsA.union(mergeLine.getBoundsA());
			boundsB.union(mergeLine.getBoundsB());
			return true;
		}
		return false;
	}

	/**
	 * Score the gap between two lines
	 */
	private static double gapScore(Arc a, Arc b) {
		// The vertical distance is scaled by the width of a, not by line height. Ratios between
		// -1.5 and 0.5 score fully, and the wider bands give 0.5 and then 0.1.
		double gap = (a.getBottom() - b.getTop()) / a.getWidth();
		if (gap > -1.5 && gap < .5)
			return 1.0;
		else if (gap > -2.0 && gap < 1.00)
			return 0.5;
		else if (gap > -3.0 && gap < 2.00)
			return 0.1;
		return 0.0;
	}

	private double spacingScore(Arc h1) {
		// First the line is tried as sitting above the block, then below it. If both distances are
		// negative the line overlaps vertically and scores 1.
		double gap = h1.getBottom() - getTop();
		if (gap < 0)
			gap = getBottom() - h1.getTop();

		/** Line appears to be side by side **/
		if (gap < 0)
			return 1.0;

		double avgGap = averageGap();
		double width = averageWidth();

		/**
		 * When there's only one line we can't tell what the gap is which
		 * indicates it could be the bottom or top of the block
		 **/
		boolean bottom = lines.size() > 1;
		return gapWeight(width, gap, avgGap, bottom);
	}

	private double averageGap() {
		return lines.size() > 1 ? (gapTotal / (lines.size() - 1)) : 0;
	}

	/**
	 * Widths within 10% count as equal. Otherwise the ratio is damped: 50 against 100 scores 0.45.
	 */
	private static double ratioScore(double a, double b) {
		double ratio = Math.min(a, b) / Math.max(a, b);
		if (ratio >= 0.9)
			return 1.0;
		else
			return ratio * 0.9;
	}

	/**
	 * Append a line to the text block
	 */
	private void appendLine(Arc h2) {
		// The gap is taken before the bounds union, because afterwards getBottom would already
		// include h2.
		gapTotal += getBottom() - h2.getTop();
		lines.add(h2);
		boundsA.union(h2.getBoundsA());
		boundsB.union(h2.getBoundsB());

		widthTotal += h2.getWidth();
		heightTotal += h2.getHeight();
		spacingTotal += h2.getSpacing();
	}

	private double lineSpacingRatio(TextBlock b_) {
		double average = lineSpacing();
		double lineSpacing = b_.lineSpacing();
		return Math.min(average, lineSpacing) / Math.max(average, lineSpacing);
	}

	/**
	 * Both clipWith and intersectWith run the same combine.
	 */
	public TextBlock clipWith(TextBlock block, Bounds clip) {
		return combine(block, clip);
	}

	public TextBlock intersectWith(TextBlock block, Bounds clip) {
		return combine(block, clip);
	}

	/**
	 * Determine the percentage amount two shapes overlap
	 */
	double overlapRatio(TextBlock b, Bounds clip) {
		if (clip != null) {
			Bounds bounds = b.getBoundsB().intersect(clip);
			// With a clip, the result is the part of b's area inside the clip divided by the
			// smaller of the two areas.
			return bounds.area() / Math.min(b.getBoundsB().area(), clip.area());
		} else {
			double left = getLeft();
			double r1 = b.getLeft();
			double right = getRight();
			double r2 = b.getRight();

			double width = right - left;
			double width2 = r2 - r1;

			double lDiff = Math.abs(r1 - left);
			double rDiff = Math.abs(r2 - right);

			// Without a clip, the best of left, right and centre alignment is scaled by the
			// narrower width, then multiplied by the width ratio. Widths 100 and 80 with equal
			// left edges give 0.8, and a negative result is clamped to 0.
			double cw = Math.abs(width2 / 2.0 + r1 - (width / 2.0 + left));
			double closest = Math.min(lDiff, Math.min(cw, rDiff));

			double vScore = (1 - closest / Math.min(width, width2));
			double overlap = vScore * (Math.min(width, width2) / Math.max(width, width2));
			if (overlap < 0)
				overlap = 0;
			return overlap;
		}
	}

	/**
	 * Merge two text blocks line by line. Returns null when the blocks do not
	 * fit together.
	 */
	public TextBlock combine(TextBlock b, Bounds bounds) {
		TextBlock top;
		TextBlock bottom;
		// The block with the larger top is treated as the upper one. Its line grid decides where
		// the lower block's lines start.
		if (getTop() < b.getTop()) {
			bottom = this;
			top = b;
		} else {
			bottom = b;
			top = this;
		}
		int index = relativeIndex(top, bottom);
		if (index < 0 || index > top.lines.size())
			return null;

		// If b's bounds contain this block the overlap is taken as complete. Otherwise it is
		// measured from the upper block.
		double area = b.getBoundsB().contains(getBoundsB()) ? 1.0 : top.overlapRatio(bottom, bounds);

		if (top.lineSpacingRatio(bottom) > 0.75) {
			/** Matching spacing between lines **/
			double spacing = Math.min(top.lines.get(0).getSpacing(), bottom.lines.get(0).getSpacing());
			// A positive value is the horizontal gap between the blocks. A gap wider than two
			// spacings is allowed only if the overlap is at least 0.9.
			double position = Math.max(top.getLeft(), bottom.getLeft()) - Math.min(bottom.getRight(), top.getRight());
			if (position > spacing * 2.0) {
				if (area < 0.90) {
					/** There is a position error that keeps us from merging **/
					return null;
				}
			}

			Iterator<Arc> topIter = top.lines.iterator();
			List<Arc> lines = new ArrayList<Arc>();

			int topIndex = 0;
			while (topIter.hasNext() && topIndex < index) {
				Arc line1 = topIter.next();
				lines.add(line1);
				topIndex++;
			}

			Iterator<Arc> bottomIter = bottom.lines.iterator();
			while (topIter.hasNext() && bottomIter.hasNext() && topIndex == index) {
				Arc line1 = topIter.next();
				Arc line2 = bottomIter.next();
				/** Order the two lines by their left edge **/
				if (!(line1.getLeft() >= line2.getLeft())) {
					Arc temp = line2;
					line2 = line1;
					line1 = temp;
				}
				Arc fusion = line1.joinWith(line2, top.getBoundsB().intersect(bottom.getBoundsB()));
				if (fusion == null)
					return null;

				lines.add(fusion);
				topIndex++;
				index++;
			}

			while (topIter.hasNext()) {
				lines.add(topIter.next());
			}

			while (bottomIter.hasNext()) {
				lines.add(bottomIter.next());
			}
			return new TextBlock(lines);
		}
		return null;
	}

	protected double averageWidth() {
		return widthTotal / lines.size();
	}

	protected double horizontalOverlap(Arc h1) {
		// The line counts as horizontally touching when its gap to the block is at most 1.6 times
		// the smaller spacing. With spacing 5, a line starting 6 units to the right still scores
		// 1.
		double elbowRoom = Math.min(h1.getSpacing(), averageSpacing()) * 1.6;

		double overlap = Math.min(h1.getRight(), getRight()) - Math.max(h1.getLeft(), getLeft());
		if (overlap + elbowRoom >= 0)
			return 1;
		else
			return 0;
	}

	public boolean tryAdd(Arc h1, Bounds clip) {
		int indexHint = lineIndex(h1);
		// With one line, the hint is clamped to -1, 0 or 1. Hint 1 equals the line count, so the
		// line is appended; hint 0 merges into the single line.
		if (lines.size() < 2) {
			if (indexHint < -1)
				indexHint = -1;
			else if (indexHint > 1)
				indexHint = 1;
			return tryAddWithBounds(h1, indexHint, clip);
		} else if (indexHint < 0 || indexHint >= lines.size()) {
			if (indexHint == -1 || indexHint == lines.size()) {
				return tryAddAtEdge(h1, indexHint);
			} else
				return false;
		} else {
			return replaceLine(h1, indexHint);
		}
	}

	public TextBlock copy() {
		TextBlock h = new TextBlock();
		// The new list holds the same Arc objects. Only the bounds are cloned, so later unions on
		// the copy do not touch this block's bounds.
		h.lines.addAll(lines);
		h.boundsA = boundsA.clone();
		h.boundsB = boundsB.clone();
		h.widthTotal = widthTotal;
		h.gapTotal = gapTotal;
		h.heightTotal = heightTotal;
		h.spacingTotal = spacingTotal;
		return h;
	}

	protected int lineIndex(Arc h1) {
		// The slot height is the average line height plus the average gap. When that is smaller
		// than the first line's line height, the block's line height per line is used instead.
		double avgLineSpace = lineSpacing();

		if (avgLineSpace < lines.getFirst().getLineHeight()) {
			avgLineSpace = getLineHeight() / lines.size();
		}

		/** Find the line index the line sits in. **/
		int floorIndex = (int) Math.floor((getTop() - h1.getTop()) / avgLineSpace);
		int ceilIndex = (int) Math.floor((getTop() - h1.getBottom()) / avgLineSpace);

		assert floorIndex <= ceilIndex;

		if (ceilIndex - floorIndex > 1) {
			floorIndex = ceilIndex - 1;
		}

		// When the line straddles a slot boundary, it is assigned by how much of it lies on each
		// side. With top 100, slot 10 and a line from 88 to 95, the indexes are 0 and 1 and the
		// divider is 90. The upper share of 0.5 beats the lower share of 0.2, so the result is 0.
		if (ceilIndex != floorIndex) {
			double divider = getTop() - ceilIndex * avgLineSpace;
			double topOverlap = (divider - h1.getBottom()) / avgLineSpace;
			if (topOverlap > 0.75)
				return ceilIndex;

			double bottomOverlap = (h1.getTop() - divider) / avgLineSpace;
			if (bottomOverlap > topOverlap)
				return floorIndex;
			else
				return ceilIndex;
		} else
			return ceilIndex;
	}

	double averageSpacing() {
		return spacingTotal / lines.size();
	}

	public Region toRegion() {
		return new Region(this);
	}

	public double lineSpacing() {
		return getHeight() + averageGap();
	}

	@Override
	public Bounds getBoundsA() {
		return boundsA;
	}

	@Override
	public double getLeft() {
		return boundsB.getLeft();
	}

	@Override
	public double getRight() {
		return boundsB.getRight();
	}

	@Override
	public double getBottom() {
		return boundsB.getBottom();
	}

	@Override
	public double getTop() {
		return boundsB.getTop();
	}

	@Override
	public double getTolerance() {
		// Objects within a fifth of the line spacing are treated as close.
		return lineSpacing() * 0.2;
	}

	@Override
	public double getHeight() {
		return heightTotal / lines.size();
	}

	@Override
	public String toString() {
		return "<<<P>>>\n" + lines + "\n<<</P>>>\n";
	}

	@Override
	public Bounds getBoundsB() {
		return boundsB;
	}

	@Override
	public int headDistance(Block b) {
		// The result counts the whole line spacings from this block's bottom down to b's top.
		// Bottom 200, b top 170 and spacing 12 give 2. Touching or overlapping blocks give 0.
		double gap = getBottom() - b.getTop();
		if (gap <= 0)
			return 0;
		return (int) (gap / lineSpacing());
	}

	@Override
	public int endDistance(Block b) {
		double gap = b.getBottom() - getTop();
		if (gap <= 0)
			return 0;
		return (int) (gap / lineSpacing());
	}

	@Override
	public void appendStyled(SpannableStringBuilder builder, float textSize) {
		TextElement last = null;
		// Starting at the maximum means the step test cannot fire for the first pair. From then on
		// the previous vertical step is the reference.
		float maxRatio = Float.MAX_VALUE;
		for (Arc line : (List<Arc>) (List) getLines()) {
			if (last != null) {
				float gap = (float) (last.getBoundsB().getTop() - line.getBoundsB().getTop());
				// A separator is written when the line is indented by more than its spacing, or
				// when its step down grows by at least 20%. A step of 12 followed by 15 meets the
				// 14.4 threshold.
				if (line.getBoundsB().getLeft() - last.getBoundsB().getLeft() > line.getSpacing() ||
						gap >= maxRatio * 1.2f) {
					last.appendSeparator(builder, line);
				}
				else if (line.isValid()) {
					List<? extends AbstractShape> elements = line.getLines();
					assert !elements.isEmpty();
					Glyph character = (Glyph)elements.get(0);
					// A line whose first glyph is not whitespace is joined with a single space. A
					// line starting with whitespace gets a separator instead.
					if (!character.getText().matches("\\s.*"))
						builder.append(' ');
					else
						last.appendSeparator(builder, line);
				}
				maxRatio = gap;
			}

			last = line;
			line.appendStyled(builder, textSize);
		}
	}

	@Override
	public void appendTo(Appendable out, TextElement element) {
		try {
			// A valid element is preceded by two separators. An IOException from the Appendable is
			// swallowed.
			if (element.isValid())
				out.append("" + SEPARATOR + SEPARATOR);
		} catch (IOException e) {
		}
	}

	@Override
	public void appendText(StringBuffer b) {
		TextElement prev = null;
		for (TextElement line : getLines()) {
			if (prev != null)
				b.append(' ');
			line.appendText(b);
			prev = line;
		}
	}



	@Override
	public Block clipWith(Block block, Bounds clip){
		// The cast means that passing a Block that is not a TextBlock throws ClassCastException.
		return clipWith((TextBlock)block, clip);
	}
	@Override
	public Block intersectWith(Block block, Bounds clip){
		return intersectWith((TextBlock)block, clip);
	}	@Override
	public Block merge(Block b){return b.appendBox(this);}
	@Override
	public Block<?> prependSegment(Region s){return s.attachTo(this)?s:null;}
	@Override
	public Block<?> appendSegment(Region s){return s.attachTo(this)?s:null;}
	/**
	 * Both merge and joinWith hand this block to b, so the other block's type chooses between
	 * appendBox and prependBox.
	 */
	@Override
	public Block joinWith(Block b){return b.prependBox(this);}
	@Override
	public Block<?> prependBox(TextBlock t){
		// If the blocks cannot be combined line by line, they are linked into a Region instead.
		Block a=combine(t,null);if(a!=null) return a;
		return Region.connect(t,this);
	}
	@Override
	public Block<?> appendBox(TextBlock t){
		TextBlock other = this;
		Block a=combine(t,null);
		if(a==null){
			// Region.connect always receives the block with the larger top first.
			if(!(getTop()<t.getTop())){
				other = t;
				t = this;
			}
			a = Region.connect(t,other);
		}
		return a;
	}
	
	@Override
	public Block<?> prependCurve(Arc line){
		// Both the prepend and append directions use tryAdd, which works out the position itself.
		return tryAdd(line, null) ? this : null;
	}
	@Override
	public Block<?> appendCurve(Arc line){
		return tryAdd(line, null) ? this : null;
	}

}
