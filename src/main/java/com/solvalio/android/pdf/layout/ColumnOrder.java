/*
 * Orders layout blocks for reading by cutting a region into columns or bands again and again.
 * orderBlocks builds a Region that holds two copies of the blocks: one ordered by left edge and
 * one by top, highest first. orderRegionAlt asks classifyRegion for the widest empty gap along x
 * or y and cuts there. It orders each half the same way and joins the halves with mergeColumns or
 * mergeSortedAlt, which pair blocks that line up across the cut. A region with no usable cut is
 * handled by orderRegion, which chains neighbouring blocks. Static helpers merge two top-ordered
 * lists of blocks and cluster glyphs by angle.
 */
package com.solvalio.android.pdf.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class ColumnOrder {

	/**
	 * Holds one set of blocks in two orders: vertical by top, highest first, and horizontal by
	 * left edge. The splits only filter both lists, so each half keeps the same sort orders and
	 * equal sizes.
	 */
	private static class Region {
		List<Block<?>> vertical;
		List<Block<?>> horizontal;

		Region(LinkedList<Block<?>> vertical, LinkedList<Block<?>> horizontal) {
			this.vertical = vertical;
			this.horizontal = horizontal;
		}

		@Override
		public String toString() {
			return new String("VSize: " + vertical.size() + "\nHSize: " + horizontal.size() +
					"\nVertically:\n" + vertical + "\nHorizontally:\n" + horizontal);
		}
	}

	/**
	 * Candidate x cut from findHorizontalRun: position is a left edge, count is the gap estimate
	 * there, and overlapping marks a zero count where all blocks share x space. VerticalRun below
	 * holds the same for a y cut.
	 */
	private class HorizontalRun {
		boolean overlapping;
		double position;
		int count;

		HorizontalRun(int index, double position, int count) {
			this.position = position;
			this.count = count;
		}
	}

	private class VerticalRun {
		boolean overlapping;
		double position;
		int count;

		VerticalRun(int index, double position, int count) {
			this.position = position;
			this.count = count;
		}
	}

	/**
	 * Length by which the x ranges overlap; a negative result is the width of the gap between
	 * them.
	 */
	private static double xOverlap(Block<?> b1, Block<?> b2) {
		return Math.min(b1.getRight(), b2.getRight()) -
				Math.max(b1.getLeft(), b2.getLeft());
	}

	/**
	 * Same along y, with top as the larger coordinate: tops 10 and 8 with bottoms 0 and 5 give 8 -
	 * 5 = 3.
	 */
	private static double yOverlap(Block<?> b1, Block<?> b2) {
		return Math.min(b1.getTop(), b2.getTop()) -
				Math.max(b1.getBottom(), b2.getBottom());
	}

	/**
	 * True when the x ranges overlap by more than a tenth of the narrower width; widths 10 and 20
	 * sharing 2 units give 0.2. A zero-width block gives no ratio, so the test falls back to
	 * whether the closed ranges touch.
	 */
	static boolean sameLine(Block<?> p1, Block<?> p2) {
		double overlap = xOverlap(p1,p2);
		double minW = Math.min(p1.getWidth(), p2.getWidth());
		if (minW > 0.0) {
			return overlap/minW > 0.1;
		}
		return p2.getRight() >= p1.getLeft() && p2.getLeft() <= p1.getRight();
	}

	/**
	 * Same test along y with a 0.35 threshold of the smaller height: heights 10 and 12 overlapping
	 * by 4 give 0.4 and pass.
	 */
	static boolean sameColumn(Block<?> p1, Block<?> p2) {
		double overlap = yOverlap(p1,p2);
		double minH = Math.min(p1.getHeight(), p2.getHeight());
		if (minH > 0.0) {
			return overlap/minH > 0.35;
		}
		return p1.getBottom() <= p2.getTop() && p1.getTop() >= p2.getBottom();
	}

	// relative overlap of the intervals [min1, max1] and [min2, max2], never negative
	private double intervalOverlap(double min1, double max1, double min2, double max2) {
		// The shared length is divided by the shorter interval: [0,10] and [5,20] share 5 of 10,
		// giving 0.5. Disjoint intervals give a negative ratio, which is clamped to 0.
		return Math.max(0.0, (Math.min(max1, max2) - Math.max(min1, min2)) / Math.min(max1 - min1, max2 - min2));
	}

	/**
	 * Population standard deviation of values[start..end), dividing by the count rather than count
	 * - 1; the range must hold at least one value.
	 */
	private static double stdDev(double[] values, int start, int end) {
		assert end <= values.length && end > start;
		int count = end - start;
		double avg = 0.0;
		for (int i = start; i < end; i++) {
			avg += values[i];
		}
		avg /= count;
		double sdsq = 0.0;
		while (start < end) {
			double dev = avg - values[start++];
			sdsq += dev*dev;
		}
		sdsq /= count;
		return Math.sqrt(sdsq);
	}


	private static final double TWO_PI = 2 * Math.PI;

	/**
	 * Distance from left forward to right on the circle; a smaller right wraps by a full turn, so
	 * angleDiff(6.2, 0.1) is about 0.18.
	 */
	private static double angleDiff(double left, double right) {
		if (right < left) {
			right += TWO_PI;
		}
		return right - left;
	}

	/**
	 * @param values sorted angles
	 * @return the index of the first value after the largest gap between neighbouring values,
	 *  counting the gap from the last value back to the first one
	 */
	private static int largestGapIndex(double[] values) {
		int index = 0;
		double maxDiff = 0.0;

		for (int i=0; i < values.length; i++) {
			// The last value pairs with the first, so the wrap-around gap competes too. With 0.1,
			// 3.0 and 6.2 the gaps are 2.9, 3.2 and about 0.18, so index 2 is returned.
			int next = (i == values.length - 1) ? 0 : i+1;
			double currDiff = angleDiff(values[i], values[next]);

			// The strict comparison keeps the earliest of equal gaps; a single value or all-equal
			// values leave index 0.
			if (currDiff > maxDiff) {
				maxDiff = currDiff;
				index = next;
			}
		}

		return index;
	}

	/**
	 * Keeps merging into left the next block of either list, higher top first, until merge returns
	 * null. That block is stepped back so the caller reads it again. Once one list runs out, the
	 * rest of the other is tried alone, and both iterators end just past what was absorbed.
	 */
	private static <T extends Block<T>> T mergeChain(T left, ListIterator<T> itLeft, ListIterator<T> itRight) {
		while (itLeft.hasNext() && itRight.hasNext()) {
			T next = itLeft.next();
			ListIterator<T> it;

			{
				T candidate = itRight.next();
				if (next.getTop() >= candidate.getTop()) {
					itRight.previous();
					it = itLeft;
				} else {
					itLeft.previous();
					next = candidate;
					it = itRight;
				}
			}
			T next2 = (T) left.merge(next);
			if (next2 == null) {
				// Un-read the refused block so it stays in its list for the caller.
				it.previous();
				return left;
			} else {
				left = next2;
			}
		}
		// With the left list used up, the variable is pointed at the right list so one loop drains
		// whichever still has blocks.
		if (!itLeft.hasNext()) {
			itLeft = itRight;
		}
		while (itLeft.hasNext()) {
			T next = itLeft.next();
			T next2 = (T) left.merge(next);
			if (next2 == null) {
				itLeft.previous();
				return left;
			} else {
				left = next2;
			}
		}

		return left;
	}

	/**
	 * Merges two lists ordered by top, highest first, into one such list. Each block taken is
	 * tried against the pending block of the other list. At most one of currLeft and currRight is
	 * pending at a time. A pending block is emitted unmerged as soon as its own list supplies the
	 * next highest block.
	 */
	public static <T extends Block<T>> List<T> mergeSorted(List<T> left, List<T> right) {
		ListIterator<T> itLeft = left.listIterator();
		ListIterator<T> itRight = right.listIterator();
		List<T> sorted = new ArrayList<>();
		T currRight = null;
		T currLeft = null;
		while (itLeft.hasNext() && itRight.hasNext()) {
			assert currLeft == null || currRight == null;
			T next = itLeft.next();
			T other = itRight.next();
			// The left block is higher: the right one goes back, and the left block is compared
			// with any pending right block.
			if (next.getTop() >= other.getTop()) {
				if (currLeft != null) {
					sorted.add(currLeft);
				}
				itRight.previous();
				other = currRight;
			} else {
				if (currRight != null) {
					sorted.add(currRight);
				}
				itLeft.previous();
				next = currLeft;
			}
			// A fresh block and a pending one from the other list: merging the lower into the
			// upper is tried.
			if (other != null && next != null) {
				T lower;
				T upper;
				if (next.getTop() >= other.getTop()) {
					lower = other;
					upper = next;
				} else {
					lower = next;
					upper = other;
				}
				T merged = (T) upper.merge(lower);
				// No merge: the upper is emitted and the lower stays pending on its own side.
				if (merged == null) {
					sorted.add(upper);
					if (upper == next) {
						currRight = other;
						currLeft = null;
						continue;
					}
					currLeft = next;
					currRight = null;
					continue;
				}
				// A merge worked, so mergeChain keeps absorbing following blocks of both lists
				// before the result is emitted.
				sorted.add(mergeChain(merged, itLeft, itRight));
				currRight = null;
				currLeft = null;
				continue;
			}
			// Nothing was pending on the other side, so the fresh block becomes pending; the other
			// variable is null here.
			currLeft = next;
			currRight = other;
		}
		// A leftover pending block can still merge with what remains of the other list.
		if (currLeft != null) {
			sorted.add(itRight.hasNext() ? mergeChain(currLeft, itLeft, itRight) : currLeft);
		} else if (currRight != null) {
			sorted.add(itLeft.hasNext() ? mergeChain(currRight, itLeft, itRight) : currRight);
		}
		assert !itRight.hasNext() || !itLeft.hasNext();
		// At most one list still has blocks; they are appended unmerged.
		while (itRight.hasNext()) {
			sorted.add(itRight.next());
		}
		while (itLeft.hasNext()) {
			sorted.add(itLeft.next());
		}
		return sorted;
	}

	/**
	 * Cuts a region into the blocks whose top lies above splitY and the rest. vLeft and vRight
	 * filter the horizontal list and become each half's horizontal list, while hLeft and hRight do
	 * the same for the vertical one. The recursion relies on both halves being non-empty, as the
	 * assertions check.
	 */
	private Region[] splitByRight(Region region, double splitY) {
		LinkedList<Block<?>> vLeft = new LinkedList<Block<?>>();
		LinkedList<Block<?>> hLeft = new LinkedList<Block<?>>();
		LinkedList<Block<?>> vRight = new LinkedList<Block<?>>();
		LinkedList<Block<?>> hRight = new LinkedList<Block<?>>();
		for (Block<?> p : region.horizontal) {
			if (p.getTop() > splitY) {
				vLeft.add(p);
			} else {
				vRight.add(p);
			}
		}
		for (Block<?> p : region.vertical) {
			if (p.getTop() > splitY) {
				hLeft.add(p);
			} else {
				hRight.add(p);
			}
		}
		if (vLeft.isEmpty() || vRight.isEmpty()) {
			System.out.println("finbs");
		}
		assert vLeft.size() == hLeft.size();
		assert vRight.size() == hRight.size();
		assert vLeft.size() + vRight.size() == region.horizontal.size();
		assert !vLeft.isEmpty() && !vRight.isEmpty();
		return new Region[] {new Region(hLeft, vLeft), new Region(hRight, vRight)};
	}
	/**
	 * Same cut along x: blocks whose left edge is below splitX go to the first half.
	 */
	private Region[] splitByLeft(Region region, double splitX) {
		LinkedList<Block<?>> vLeft = new LinkedList<Block<?>>();
		LinkedList<Block<?>> hLeft = new LinkedList<Block<?>>();
		LinkedList<Block<?>> vRight = new LinkedList<Block<?>>();
		LinkedList<Block<?>> hRight = new LinkedList<Block<?>>();
		for (Block<?> p : region.horizontal) {
			if (p.getLeft() < splitX) {
				vLeft.add(p);
			} else {
				vRight.add(p);
			}
		}
		for (Block<?> p : region.vertical) {
			if (p.getLeft() < splitX) {
				hLeft.add(p);
			} else {
				hRight.add(p);
			}
		}
		assert vLeft.size() == hLeft.size();
		assert vRight.size() == hRight.size();
		assert vLeft.size() + vRight.size() == region.horizontal.size();
		assert !vLeft.isEmpty() && !vRight.isEmpty();
		return new Region[] {new Region(hLeft, vLeft), new Region(hRight, vRight)};
	}

	/**
	 * Outcome of a classification. When valid is false, no cut was found. Otherwise splitLeft true
	 * means a cut at x = position through splitByLeft, and false a cut at y = position through
	 * splitByRight.
	 */
	private static class Decision {
		boolean valid;
		boolean splitLeft;
		double position;

		Decision(boolean valid, boolean decision2, double value) {
			this.valid = valid;
			this.splitLeft = decision2;
			position = value;
		}
	}

	/**
	 * Estimates how many text lines fit between a and a lower block b, in units of the smaller
	 * height. It returns 0 when that height is zero or b's top is less than half of it below a's
	 * top. For a at 90..100 and b at 60..70, the gap 90 - 70 = 20 gives 1 + 2 = 3.
	 */
	private int estimateLines(Block<?> a, Block<?> b) {
		int lines = 0;
		double ha = Math.min(a.getHeight(), b.getHeight());
		double hb = Math.max(a.getHeight(), b.getHeight());
		if (ha == 0 || a.getTop() - b.getTop() < 0.5*ha) {
			return 0;
		}
		double high = a.getBottom() - b.getTop();
		if (high > 0) {
			lines += 1 + (int)(high/ha);
		} else {
			lines += 1;
		}
		// A taller block adds one line per smaller height by which it exceeds 1.3 times that
		// height, rounded up; equal heights add nothing.
		lines += Math.max(0.0, Math.ceil((hb - 1.3*ha)/ha));
		return (int) lines;
	}

	/**
	 * Walks the top-ordered blocks, comparing each with the earlier block that reaches lowest, and
	 * keeps the blocks after which estimateLines peaks. Ties collect, and the middle one is
	 * returned so its top can serve as a cut. overlapping is set only for a zero count when the
	 * last top stays above every bottom seen.
	 */
	private VerticalRun findVerticalRun(Region r) {
		if (r.vertical.size() < 2)
			return null;
		ArrayList<VerticalRun> runs = new ArrayList<VerticalRun>();
		Iterator<Block<?>> iter = r.vertical.iterator();

		Block<?> a = iter.next();
		Block<?> b = iter.next();

		double lastRunBottom = b.getTop();
		double maxTop = Math.max(a.getBottom(), b.getBottom());
		int lastLineCount = estimateLines(a, b);
		runs.add(new VerticalRun(1, b.getTop(), lastLineCount));
		int n = 1;
		while (iter.hasNext()) {
			if (b.getBottom() < a.getBottom()) {
				a = b;
			}
			b = iter.next();
			int currentLineCount = estimateLines(a, b);
			++n;
			if (currentLineCount > lastLineCount) {
				lastLineCount = currentLineCount;
				runs.clear();
				runs.add(new VerticalRun(n, b.getTop(), currentLineCount));
			} else if (currentLineCount == lastLineCount) {
				runs.add(new VerticalRun(n, b.getTop(), currentLineCount));
			}
			lastRunBottom = b.getTop();
			maxTop = Math.max(maxTop, b.getBottom());
		}
		if (runs.isEmpty()) 
			return null;
		// (size - 1) / 2 takes the middle run, the earlier of two middles: four runs give index 1.
		VerticalRun run = runs.get((runs.size() -1)/2);
		if (lastRunBottom > maxTop && run.count < 1) {
			run.overlapping = true;
		}
		return run;
	}

	/**
	 * Counts glyph-width gaps between a and a block b to its right; both must be Arc, or the casts
	 * throw. It returns 0 when a glyph width is zero or b starts less than a fifth of it after a.
	 * With width 5, a ending at 20 and b starting at 32 give 1 + 2 = 3.
	 */
	private int countGaps(Block<?> a, Block<?> b) {
		int gaps = 0;

		Arc aa = (Arc) a;
		Arc bb = (Arc) b;
		double ha = Math.min(aa.getGlyphWidth(), bb.getGlyphWidth());
		if (ha == 0.0 || bb.getLeft() - aa.getLeft() < 0.2 * ha) {
			return 0;
		}

		double left = bb.getLeft() - aa.getRight();
		if (left > 0) {
			gaps += 1 + (int)(left/ha);
		} else {
			gaps += 1;
		}
		return (int) gaps;
	}

	/**
	 * Left-to-right counterpart of findVerticalRun. Here a tracks the block reaching furthest
	 * right, and position is the left edge where the gap count peaks. overlapping marks a zero
	 * count where the last left edge stays left of every right edge.
	 */
	private HorizontalRun findHorizontalRun(Region r) {
		if (r.horizontal.size() < 2)
			return null;
		ArrayList<HorizontalRun> runs = new ArrayList<HorizontalRun>();
		Iterator<Block<?>> iter = r.horizontal.iterator();

		Block<?> a = iter.next();
		Block<?> b = iter.next();

		double lastRunLeft = b.getLeft();
		double minRight = Math.min(a.getRight(), b.getRight());
		int lastGapCount = countGaps(a, b);
		runs.add(new HorizontalRun(1, b.getLeft(), lastGapCount));
		int n = 1;
		while (iter.hasNext()) {
			if (b.getRight() > a.getRight()) {
				a = b;
			}
			b = iter.next();
			int currentGapCount = countGaps(a, b);
			++n;
			if (currentGapCount > lastGapCount) {
				lastGapCount = currentGapCount;
				runs.clear();
				runs.add(new HorizontalRun(n, b.getLeft(), currentGapCount));
			} else if (currentGapCount == lastGapCount) {
				runs.add(new HorizontalRun(n, b.getLeft(), currentGapCount));
			}
			lastRunLeft = b.getLeft();
			minRight = Math.min(minRight, b.getRight());
		}
		if (runs.isEmpty()) 
			return null;
		HorizontalRun run = runs.get((runs.size() -1)/2);
		if (lastRunLeft < minRight && run.count < 1) {
			run.overlapping = true;
		}
		return run;
	}

	/**
	 * Collections.sort is stable, so blocks with equal left edges keep their order.
	 */
	private void sortByLeft(List<Block<?>> glyphs) {
		Collections.sort(glyphs, 
				new Comparator<Block<?>>() {
					@Override
					public int compare(Block<?> a, Block<?> b) {
						return Double.compare(a.getLeft(), b.getLeft());
					}
				});
	}

	/**
	 * Compares tops, highest first, keeping the order of equal tops.
	 */
	private void sortByBottomDesc(List<Block<?>> glyphs) {
		Collections.sort(glyphs, 
				new Comparator<Block<?>>() {
					@Override
					public int compare(Block<?> a, Block<?> b) {
						return Double.compare(b.getTop(), a.getTop());
					}
				});
	}

	/**
	 * Sorts a copy, so the caller's list keeps its order.
	 */
	private static LinkedList<Block<?>> copySortedByLeft(List<? extends Block<?>> glyphs) {
		LinkedList<Block<?>> copy = new LinkedList<Block<?>>(glyphs);
		Collections.sort(copy, 
				new Comparator<Block<?>>() {
					@Override
					public int compare(Block<?> a, Block<?> b) {
						return Double.compare(a.getLeft(), b.getLeft());
					}
				});
		return copy;
	}

	private static LinkedList<Block<?>> copyByBottomDesc(List<? extends Block<?>> glyphs) {
		LinkedList<Block<?>> copy = new LinkedList<Block<?>>(glyphs);
		Collections.sort(copy, 
				new Comparator<Block<?>>() {
					@Override
					public int compare(Block<?> a, Block<?> b) {
						return Double.compare(b.getTop(), a.getTop());
					}
				});
		return copy;
	}

	/**
	 * Folds neighbouring blocks in list order. While chainVertically (colinear) or
	 * chainHorizontally accepts the next block, the running chain grows; otherwise the chain is
	 * emitted and the next block starts a new one. The list must not be empty.
	 */
	private List<Block<?>> chainBlocks(List<Block<?>> blocks, boolean colinear) {
		assert !blocks.isEmpty();
		ListIterator<Block<?>> iter = blocks.listIterator();
		Block<?> curr = iter.next();
		List<Block<?>> chained = new ArrayList<>();
		while (iter.hasNext()) {
			Block<?> next = iter.next();
			Block<?> chain = colinear ? curr.chainVertically(next) : curr.chainHorizontally(next);
			if (chain != null) {
				curr = chain;
			} else {
				chained.add(curr);
				curr = next;
			}
		}
		chained.add(curr);
		return chained;
	}

	/**
	 * Joins the ordered blocks above a y cut (vertical) with those below it (horizontal). Pairs
	 * sharing x space are chained vertically into one block. When that fails, the pair's block
	 * with the smaller right edge is queued; when they share no x space, the one with the smaller
	 * left edge is queued and the groups are flushed. With leftToRight false, the result is then
	 * reordered by top.
	 */
	private List<Block<?>> mergeSortedAlt(List<Block<?>> vertical, List<Block<?>> horizontal, boolean leftToRight) {
		LinkedList<Block<?>> sorted = new LinkedList<Block<?>>();
		List<Block<?>> vList = new ArrayList<Block<?>>();
		List<Block<?>> hList = new ArrayList<Block<?>>();
		Block<?> v = null, h = null;
		ListIterator<Block<?>> vIter = vertical.listIterator();
		ListIterator<Block<?>> hIter = horizontal.listIterator();
		assert vIter.hasNext() && hIter.hasNext();
		v = vIter.next();
		h = hIter.next();
		while (v != null && h != null) {
			if (sameLine(v, h)) {
				Block<?> col = v.chainVertically(h);
				if (col == null) {
					if (v.getRight() < h.getRight()) {
						vList.add(v);
						v = null;
					} else {
						hList.add(h);
						h = null;
					}
				} else {
					// Pending groups are emitted before the chained pair so that earlier blocks
					// stay ahead of it.
					flushGroupsAlt(vList, hList, sorted);
					sorted.add(col);
					v = h = null;
				}
			} else {
				if (v.getLeft() < h.getLeft()) {
					vList.add(v);
					v = null;
				} else {
					hList.add(h);
					h = null;
				}
				flushGroupsAlt(vList, hList, sorted);
			}
			if (v == null && vIter.hasNext()) {
				v = vIter.next();
			}
			if (h == null && hIter.hasNext()) {
				h = hIter.next();
			}
		}
		// The loop ends only once a list has run out, so at most one current block remains and
		// only its own list can still hold blocks.
		assert v != null || !vIter.hasNext();
		assert h != null || !hIter.hasNext();
		assert v == null || h == null;
		if (v != null) {
			vList.add(v);
		}
		if (h != null) {
			hList.add(h);
		}
		flushGroupsAlt(vList, hList, sorted);
		while (vIter.hasNext()) {
			sorted.add(vIter.next());
		}
		while (hIter.hasNext()) {
			sorted.add(hIter.next());
		}
		if (!leftToRight && sorted.size() > 1) {
			sortByBottomDesc(sorted);
		}
		return sorted;
	}

	/**
	 * When both queues hold blocks, they become one CompositePath of the vertical group and the
	 * horizontal group, each wrapped in a CompoundShape when it has several blocks. A single
	 * non-empty queue is emitted as it is, and both queues end empty.
	 */
	private void flushGroupsAlt(List<Block<?>> vList, List<Block<?>> hList, LinkedList<Block<?>> sorted) {
		if (!hList.isEmpty() && !vList.isEmpty()) {
			Block<?> left = hList.size() > 1 ? new CompoundShape(hList) : hList.get(0);
			hList.clear();
			Block<?> right = vList.size() > 1 ? new CompoundShape(vList) : vList.get(0);
			vList.clear();
			sorted.add(new CompositePath(right, left));
		} else if (!hList.isEmpty()) {
			sorted.addAll(hList);
			hList.clear();
		} else if (!vList.isEmpty()) {
			sorted.addAll(vList);
			vList.clear();
		}
	}

	/**
	 * Joins the ordered blocks left of an x cut (vertical) with those right of it (horizontal).
	 * Pairs that overlap in y per sameColumn are chained horizontally. Otherwise the higher block
	 * is queued: by bottom edge when they overlap, without a flush, and by top edge when they
	 * don't, with a flush. With leftToRight true, the result is resorted by left edge.
	 */
	private List<Block<?>> mergeColumns(List<Block<?>> vertical, List<Block<?>> horizontal, boolean leftToRight) {
		LinkedList<Block<?>> sorted = new LinkedList<Block<?>>();
		List<Block<?>> vList = new ArrayList<Block<?>>();
		List<Block<?>> hList = new ArrayList<Block<?>>();
		Block<?> v = null, h = null;
		ListIterator<Block<?>> vIter = vertical.listIterator();
		ListIterator<Block<?>> hIter = horizontal.listIterator();
		assert vIter.hasNext() && hIter.hasNext();
		v = vIter.next();
		h = hIter.next();
		while (v != null && h != null) {
			if (sameColumn(v, h)) {
				Block<?> col = v.chainHorizontally(h);
				if (col == null) {
					if (v.getBottom() > h.getBottom()) {
						vList.add(v);
						v = null;
					} else {
						hList.add(h);
						h = null;
					}
				} else {
					flushGroups(vList, hList, sorted);
					sorted.add(col);
					v = h = null;
				}
			} else {
				if (v.getTop() > h.getTop()) {
					vList.add(v);
					v = null;
				} else {
					hList.add(h);
					h = null;
				}
				flushGroups(vList, hList, sorted);
			}
			if (v == null && vIter.hasNext()) {
				v = vIter.next();
			}
			if (h == null && hIter.hasNext()) {
				h = hIter.next();
			}
		}
		assert v != null || !vIter.hasNext();
		assert h != null || !hIter.hasNext();
		assert v == null || h == null;
		if (v != null) {
			vList.add(v);
		}
		if (h != null) {
			hList.add(h);
		}
		flushGroups(vList, hList, sorted);
		while (vIter.hasNext()) {
			sorted.add(vIter.next());
		}
		while (hIter.hasNext()) {
			sorted.add(hIter.next());
		}
		if (leftToRight && sorted.size() > 1) {
			sortByLeft(sorted);
		}
		return sorted;
	}

	/**
	 * Counterpart of flushGroupsAlt with the wrappers swapped: a side with several queued blocks
	 * becomes a CompositePath, and two non-empty sides become a CompoundShape of the vList group
	 * and the hList group.
	 */
	private void flushGroups(List<Block<?>> vList, List<Block<?>> hList, LinkedList<Block<?>> sorted) {
		if (!vList.isEmpty() && !hList.isEmpty()) {
			Block<?> upper = vList.size() > 1 ? new CompositePath(vList) : vList.get(0);
			vList.clear();
			Block<?> lower = hList.size() > 1 ? new CompositePath(hList) : hList.get(0);
			hList.clear();
			sorted.add(new CompoundShape(upper, lower));
		} else if (!vList.isEmpty()) {
			sorted.addAll(vList);
			vList.clear();
		} else if (!hList.isEmpty()) {
			sorted.addAll(hList);
			hList.clear();
		}
	}

	/**
	 * For sorted values, returns the index of the second value of the largest step between
	 * neighbours in values[start..end), or start if no step is positive; for 0, 0, 0.03 it returns
	 * start + 2.
	 */
	private static int maxGapStart(double[] values, int start, int end) {
		double maxGap = 0;
		int index = start;
		for (start += 1; start < end; start++) {
			double gap = values[start] - values[start-1];
			if (gap > maxGap) {
				maxGap = gap;
				index = start;
			}
		}
		return index;
	}

	/**
	 * Recursively splits sorted angles in [start, end) at their largest gap until each group is
	 * tight enough. Groups are subList views of glyphs and share its storage. For 0, 0, 0.03 the
	 * std is about 0.014, under a degree, but the range 0.03 exceeds both 2*std and a degree. So
	 * it splits into {0, 0}, which stays whole, and {0.03}.
	 */
	private static List<List<Glyph>> splitByAngle(List<Glyph> glyphs, double[] angles, int start, int end) {
		List<List<Glyph>> groups = new ArrayList<List<Glyph>>();

		if (end <= start)
			return groups;
		if (end - start < 2) {
			groups.add(glyphs.subList(start, end));
		} else {
			double std = stdDev(angles, start, end);
			double diff = angles[end - 1] - angles[start];
			// 0.017453292519943295 is one degree in radians
			if (std <= 0.017453292519943295) {
				// small spread: one group unless the whole range is too wide
				if (diff <= 2*std || diff <= 0.017453292519943295) {
					groups.add(glyphs.subList(start, end));
				} else {
					// split on the biggest gap
					int split = maxGapStart(angles, start, end);
					// In this branch diff is over a degree, so some step is positive and the split
					// falls strictly inside the range.
					assert split > start && split < end;
					groups = splitByAngle(glyphs, angles, start, split);
					groups.addAll(splitByAngle(glyphs, angles, split, end));
				}
			} else {
				if (diff <= std) {
					groups.add(glyphs.subList(start, end));
				} else {
					// split on the biggest gap
					int split = maxGapStart(angles, start, end);
					assert split > start && split < end;
					groups = splitByAngle(glyphs, angles, start, split);
					groups.addAll(splitByAngle(glyphs, angles, split, end));
				}
			}
		}

		return groups;
	}

	/**
	 * Sorts the caller's list in place by angle, then rotates it to start after the largest gap on
	 * the circle, so the ordering breaks the circle only at that gap.
	 */
	public static List<List<Glyph>> clusterByAngle(List<Glyph> list) {

		Collections.sort(list,
				new Comparator<Glyph>() {
					@Override
					public int compare(Glyph a, Glyph b) {
						return Double.compare(a.getAngle(), b.getAngle());
					}
				});
		double[] angles = new double[list.size()];
		int d = 0;
		for (Glyph g : list) {
			angles[d++] = g.getAngle();
		}
		int off = largestGapIndex(angles);
		// A negative distance moves the element at off to the front.
		Collections.rotate(list, -off);
		// rotate the angles like the list; values that wrapped around get a full turn added
		double[] rotated = new double[angles.length];
		for (int i = 0; i < list.size(); i++) {
			// With 0.1, 3.0 and 6.2 and off 2, this yields 6.2, 0.1 + 2π and 3.0 + 2π, which are
			// non-decreasing.
			int index = (i+off)%list.size();
			rotated[i] = angles[index];
			if (index < off)
				rotated[i] += TWO_PI;
		}
		return splitByAngle(list, rotated, 0, rotated.length);
	}

	/**
	 * Chooses between an x cut at defaultSplit and a y cut at scalar when both gaps are positive.
	 * Blocks are grouped into four quadrants around the two cuts, and each quadrant's bounds are
	 * united. Without blocks on both sides of the y cut on the left, the y cut wins. With them but
	 * no block in the upper right, the x cut wins.
	 */
	private Decision decideSplit(Region region, double scalar, double defaultSplit) {
		Bounds leftFrontier = null;
		Bounds leftFrontier2 = null;
		Bounds rightFrontier = null;
		Bounds rightFrontier2 = null;
		for (Block<?> block : region.horizontal) {
			if (block.getLeft() < defaultSplit) {
				if (block.getTop() > scalar) {
					if (leftFrontier == null) {
						leftFrontier = block.getBounds().clone();
					} else {
						leftFrontier.union(block.getBounds());
					}
				} else if (leftFrontier2 == null) {
					leftFrontier2 = block.getBounds().clone();
				} else {
					leftFrontier2.union(block.getBounds());
				}

			} else {
				if (block.getTop() > scalar) {
					if (rightFrontier == null) {
						rightFrontier = block.getBounds().clone();
					} else {
						rightFrontier.union(block.getBounds());
					}
				} else if (rightFrontier2 == null) {
					rightFrontier2 = block.getBounds().clone();
				} else {
					rightFrontier2.union(block.getBounds());
				}
			}
		}
		if (leftFrontier != null && leftFrontier2 != null) {
			if (rightFrontier == null) {
				return new Decision(true, true, defaultSplit);
			} else {
				// deviance is the shared height of the upper-left and upper-right groups over the
				// span from the higher minY to the higher maxY. Left 0..10 and right 2..10 give
				// 8/8 = 1; left 0..10 and right 5..20 give 5/15, about 0.33. The lower pair's
				// ratio scales it when present.
				double frontierOffset = Math.min(leftFrontier.getMaxY(), rightFrontier.getMaxY()) -
						Math.max(leftFrontier.getMinY(), rightFrontier.getMinY());
				double frontierScale = Math.max(leftFrontier.getMaxY(), rightFrontier.getMaxY()) -
						Math.max(leftFrontier.getMinY(), rightFrontier.getMinY());

				double deviance = frontierOffset/frontierScale;
				if (rightFrontier2 != null) {
					frontierOffset = Math.min(leftFrontier2.getMaxY(), rightFrontier2.getMaxY()) -
							Math.max(leftFrontier2.getMinY(), rightFrontier2.getMinY());
					frontierScale = Math.max(leftFrontier2.getMaxY(), rightFrontier2.getMaxY()) -
							Math.max(leftFrontier2.getMinY(), rightFrontier2.getMinY());
					deviance *= frontierOffset/frontierScale;
				}

				// overlap is how much the upper and lower groups on each side share x range, so
				// values near 1 mean each side reads as one column across the y cut. The x cut is
				// kept when overlap is above 0.55 or above deviance.
				double overlap = intervalOverlap(leftFrontier.getMinX(), leftFrontier.getMaxX(),
						leftFrontier2.getMinX(), leftFrontier2.getMaxX());
				overlap *= rightFrontier2 == null ? 1.0 : intervalOverlap(rightFrontier.getMinX(), rightFrontier.getMaxX(),
						rightFrontier2.getMinX(), rightFrontier2.getMaxX());

				if (overlap > 0.55 || overlap > deviance) {
					return new Decision(true, true, defaultSplit);
				} else {
					return new Decision (true, false, scalar);
				}
			}
		} else {
			return new Decision(true, false, scalar);
		}
	}

	/**
	 * Cuts at x, orders both halves recursively with leftToRight false, and interleaves them row
	 * by row.
	 */
	private List<Block<?>> splitRegion(Region region, double splitX, boolean leftToRight) {
		Region[] halves = splitByLeft(region, splitX);
		List<Block<?>> left = orderRegionAlt(halves[0], false);
		List<Block<?>> right = orderRegionAlt(halves[1], false);
		return mergeColumns(left, right, leftToRight);
	}

	/**
	 * Cuts at y, orders both halves recursively, and joins them with mergeSortedAlt.
	 */
	private List<Block<?>> splitRegionByRight(Region region, double splitY, boolean leftToRight) {
		Region[] halves = splitByRight(region, splitY);
		List<Block<?>> left = orderRegionAlt(halves[0], false);
		List<Block<?>> right = orderRegionAlt(halves[1], false);
		return mergeSortedAlt(left, right, leftToRight);
	}

	/**
	 * Recursive entry: classifyRegion picks a cut, and a region without a valid one is ordered by
	 * orderRegion. The recursion relies on each cut leaving two non-empty, smaller regions.
	 */
	private List<Block<?>> orderRegionAlt(Region r, boolean leftToRight) {
		Decision decision = classifyRegion(r);
		if (!decision.valid)
			return orderRegion(r, leftToRight);
		if (decision.splitLeft) {
			return splitRegion(r, decision.position, leftToRight);
		} else {
			return splitRegionByRight(r, decision.position, leftToRight);
		}
	}

	/**
	 * Chooses a cut from run statistics. An overlapping run rules out its axis, and two
	 * overlapping runs give no cut. With more than three x gaps and more than one y line, the
	 * larger count wins, ties going to y. Three or fewer gaps with at least one line give y; every
	 * other case gives x.
	 */
	private Decision classifyByRuns(Region region) {
		HorizontalRun left = findHorizontalRun(region);
		VerticalRun top = findVerticalRun(region);
		if (left == null || top == null)
			return new Decision(false, false, 0.0);
		if (left.overlapping) {
			if (top.overlapping)
				return new Decision(false, false, 0.0);
			return new Decision(true, false, top.position);
		} else if (top.overlapping) {
			return new Decision(true, true, left.position);
		}
		if (left.count > 3) {
			if (top.count > 1)
				return left.count > top.count ? new Decision(true, true, left.position) : new Decision(true, false, top.position);
		} else if (top.count >= 1) {
			return new Decision(true, false, top.position);
		}
		return new Decision(true, true, left.position);
	}

	/**
	 * Finds the widest empty gap along x in left order and along y in top order, then decides
	 * which to cut at, if any. An axis is rejected when its blocks all overlap along it, judged
	 * against half the smallest block size, or when split2 or split1 holds. Regions of fewer than
	 * two blocks get no cut.
	 */
	private Decision classifyRegion(Region region) {
		Iterator<Block<?>> it = null;

		it = region.horizontal.iterator();
		if (region.horizontal.size() < 2)
			return new Decision(false, false, 0.0);
		// scan from left to right for the widest gap
		Block<?> l = it.next();
		Block<?> l2 = it.next();
		double lastLeft = l2.getLeft();
		double minRight = l.getRight();
		double firstLeft = l.getLeft();
		double maxRight = l.getRight();
		// vGap is the distance from the running right edge to the next left edge, negative when
		// they overlap. Only extensible blocks push maxRight out.
		double vGap = l2.getLeft() - maxRight;
		double splitH = l2.getLeft();
		double minV = Math.min(l.getRight() - l.getLeft(), l2.getRight() - l2.getLeft());

		if (l2.getRight() > maxRight && l2.isExtensible()) {
			maxRight = l2.getRight();
		} else if (l2.getRight() <= maxRight) {
			minRight = l2.getRight();
		}
		while (it.hasNext()) {
			Block<?> next = it.next();
			lastLeft = next.getLeft();
			double pad = lastLeft - maxRight;
			if (pad > vGap) {
				splitH = lastLeft;
				vGap = pad;
			}
			double right = next.getRight();
			if (right > maxRight && next.isExtensible()) {
				maxRight = right;
			} else if (right < minRight) {
				minRight = right;
			}
			minV = Math.min(minV, right - lastLeft);
		}
		double maxPad = minRight - lastLeft;
		// The blocks all overlap in x when even the smallest right edge reaches past the last left
		// edge by more than half the narrowest width. With a narrowest width of 10, minRight -
		// lastLeft = 6 gives 0.6, so there is no x cut. A zero width counts any non-negative
		// reach.
		boolean vertRunInvalid = minV <= 0.0 ? maxPad >= 0.0 : maxPad/minV > 0.5;
		boolean split2 = maxRight == firstLeft;

		// scan from top to bottom for the widest gap
		it = region.vertical.iterator();
		Block<?> t = it.next();
		// The vertical list holds the same blocks as the horizontal one, so it also has at least
		// two.
		Block<?> t2 = it.next();
		double minBottom = t.getBottom();
		// hGap is the distance from the lowest bottom so far, counting only the first block and
		// extensible blocks, down to the next top.
		double hGap = minBottom - t2.getTop();
		double splitV = t2.getTop();
		double maxBottom = t.getBottom();
		double lastTop = t2.getTop();
		double minH = Math.min(t.getTop() - t.getBottom(), t2.getTop() - t2.getBottom());
		double firstTop = t.getTop();

		if (t2.getBottom() < minBottom && t2.isExtensible()) {
			minBottom = t2.getBottom();
		} else if (t2.getBottom() >= minBottom) {
			maxBottom = t2.getBottom();
		}
		while (it.hasNext()) {
			Block<?> next = it.next();
			lastTop = next.getTop();
			double pad = minBottom - lastTop;
			if (pad > hGap) {
				splitV = lastTop;
				hGap = pad;
			}
			double bottom = next.getBottom();
			if (bottom < minBottom && next.isExtensible()) {
				minBottom = bottom;
			}
			maxBottom = Math.max(maxBottom, bottom);
			minH = Math.min(minH, lastTop - bottom);
		}
		maxPad = lastTop - maxBottom;
		boolean horizontalRunInvalid = minH <= 0.0 ? maxPad >= 0.0 : maxPad/minH > 0.5;
		boolean split1 = minBottom == firstTop;
		// Both axes usable: with both gaps positive, decideSplit weighs them. Otherwise a y cut at
		// splitV is taken when hGap is larger and the first block's top lies above splitV, which
		// keeps the upper half non-empty. Next comes an x cut at splitH when the first block
		// starts left of it. Failing both, the midpoint of the first and last edges is cut on the
		// axis with the larger gap.
		if (!vertRunInvalid && !split2) {
			if (!horizontalRunInvalid && !split1) {
				if (hGap > 0.0 && vGap > 0.0) {
					return decideSplit(region, splitV, splitH);
				} else if (hGap > vGap && firstTop > splitV) {
					return new Decision(true, false, splitV);
				} else if (firstLeft < splitH) {
					return new Decision(true, true, splitH);
				} else if (hGap > vGap) {
					return new Decision(true, false, (lastTop + firstTop)/2.0);
				}
				return new Decision(true, true, (firstLeft + lastLeft)/2.0);
			}
			if (firstLeft < splitH)
				return new Decision(true, true, splitH);
			return new Decision(true, true, (firstLeft + lastLeft)/2.0);
		} else if (!horizontalRunInvalid && !split1) {
			if (firstTop > splitV) {
				return new Decision(true, false, splitV);
			} else {
				return new Decision(true, false, (lastTop + firstTop)/2.0);
			}
		}
		return new Decision(false, false, 0.0);
	}

	/**
	 * Chains the blocks along x in left order, reorders the chains by top, highest first, and then
	 * chains those vertically.
	 */
	private List<Block<?>> orderRegion(Region r, boolean leftToRight) {
		List<Block<?>> list = chainBlocks(r.horizontal, false);
		sortByBottomDesc(list);
		return chainBlocks(list, true);
	}

	/**
	 * Returns the given list itself for fewer than two blocks and a new ordered list otherwise;
	 * both orderings are built on copies, so the input list's order is unchanged.
	 */
	public List<? extends Block<?>> orderBlocks(List<? extends Block<?>> blocks) {
		if (blocks.size() < 2) {
			return blocks;
		}
		LinkedList<Block<?>> snapshot = copySortedByLeft(blocks);

		LinkedList<Block<?>> regionTop = copyByBottomDesc(blocks);

		// The top-ordered copy becomes the region's vertical list and the left-ordered copy its
		// horizontal list.
		List<? extends Block<?>> sorted = orderRegionAlt(new Region(regionTop, snapshot), false);

		return sorted;
	}
}
