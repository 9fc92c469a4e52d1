package com.solvalio.android.pdf.layout;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * A CompositePath is a shape composed of two or more segments.
 *
 */
public class CompositePath extends BaseShape implements Block<CompositePath> {

    /**
     * The segments associated with this CompositePath.
     */
    protected List<Block<?>> segments = new LinkedList<Block<?>>();

    /**
     * The tight bounds of this CompositePath.
     */
    protected Bounds tightBounds;

    /**
     * The loose bounds of this CompositePath.
     */
    protected Bounds bounds;

    /**
     * Creates a new CompositePath with the given segments.
     * @param segs The segments composing this CompositePath.
     */
    public CompositePath(List<Block<?>> segs) {
        // Bounds start from clones of the first segment's bounds, and later segments are unioned
        // into them. An empty list leaves both bounds null, and getBounds, the coordinate getters
        // and endDistance then fail.
        for (Block<?> shape: segs) {
            segments.add(shape);
            if (tightBounds == null) {
                tightBounds = shape.getTightBounds().clone();
                bounds = shape.getBounds().clone();
            } else {
                tightBounds.union(shape.getTightBounds());
                bounds.union(shape.getBounds());
            }
        }
    }

    /**
     * Creates a new CompositePath with the given segments.
     * @param first The first segment of the new shape.
     * @param second The second segment of the new shape.
     */
    public CompositePath(Block<?> first, Block<?> second) {
        // Both arguments are dereferenced for their bounds below, so null is rejected before
        // anything is added.
        if (first == null || second == null) {
            throw new IllegalArgumentException();
        }
        // A CompositePath argument is flattened: its segments are added instead of the path
        // itself, so this constructor never nests one CompositePath inside another. The argument's
        // own list is only read.
        if (first instanceof CompositePath) {
            segments.addAll(((CompositePath) first).segments);
        } else {
            segments.add(first);
        }
        if (second instanceof CompositePath) {
            segments.addAll(((CompositePath) second).segments);
        } else {
            segments.add(second);
        }
        // The arguments' own bounds are used, and for a CompositePath argument these already cover
        // all of its segments.
        tightBounds = first.getTightBounds().clone();
        bounds = first.getBounds().clone();
        tightBounds.union(second.getTightBounds());
        bounds.union(second.getBounds());
    }

    /**
     * Inserts the given shape into this CompositePath so that the segments remain in the correct
     * order.
     * @param shape The shape to insert.
     */
    protected void insertSorted(Block<?> shape) {
        // Segments are kept in descending getSortOrder. The scan stops on the first segment with a
        // smaller value, and previous() makes add() insert before it; if none is smaller, the
        // shape goes at the tail. Example: orders 30, 20, 10 and a new 20 give 30, 20, new 20, 10,
        // so ties go after existing equal segments.
        ListIterator<Block<?>> it = segments.listIterator();
        while (it.hasNext()) {
            Block<?> shape2 = it.next();
            if (shape.getSortOrder() > shape2.getSortOrder()) {
                it.previous();
                break;
            }
        }
        it.add(shape);
        // Bounds only ever grow here; nothing recomputes them from the remaining segments.
        tightBounds.union(shape.getTightBounds());
        bounds.union(shape.getBounds());
    }

    /**
     * Returns the distance between the tail of this CompositePath and the
     * given shape.
     */
    @Override
    public int endDistance(Block<?> shape) {
        // Requires at least one segment; an empty list throws here.
        return segments.get(segments.size()-1).endDistance(shape);
    }

    /**
     * Always returns null; a CompositePath is not clipped.
     */
    @Override
    public CompositePath clipWith(CompositePath clipShape, Bounds clipBounds) {
        return null;
    }

    /**
     * Returns the loose bounds of this CompositePath.
     */
    @Override
    public Bounds getBounds() {
        return bounds;
    }

    /**
     * Returns the maximum X-coordinate.
     */
    @Override
    public double getMaxX() {
        return bounds.getRight();
    }

    /**
     * Returns the minimum X-coordinate.
     */
    @Override
    public double getMinX() {
        return bounds.getLeft();
    }

    /**
     * Returns the minimum Y-coordinate.
     */
    @Override
    public double getMinY() {
        return bounds.getTop();
    }

    /**
     * Returns the value used when sorting shapes.
     */
    @Override
    public double getSortOrder() {
        return bounds.getBottom();
    }

    /**
     * Returns the slope of this CompositePath.
     */
    @Override
    public double getSlope() {
        return 0;
    }

    /**
     * Returns the length of this CompositePath.
     */
    @Override
    public double getLength() {
        return 0;
    }

    /**
     * Always returns null.
     */
    @Override
    public CompositePath intersectWith(CompositePath clipShape, Bounds clipBounds) {
        // Not implemented.
        return null;
    }

    /**
     * Returns the head distance between the given shape and this CompositePath.
     */
    @Override
    public int headDistance(Block<?> shape) {
        return segments.get(0).headDistance(shape);
    }

    /**
     * Returns a shape made by appending the given text box to this CompositePath.
     */
    @Override
    public Block<?> appendBox(TextBlock textBox) {
        return append(textBox);
    }

    /**
     * Returns a shape made by appending the given curve to this CompositePath.
     */
    @Override
    public Block<?> appendCurve(Arc curve) {
        return append(curve);
    }

    /**
     * Returns a shape made by prepending the given segment to this CompositePath.
     */
    @Override
    public Block<?> appendSegment(Curve segment) {
        return prepend(segment);
    }

    /**
     * Returns a shape made by joining the given shape to the end of this CompositePath.
     * @return null if the results could not be joined.
     */
    @Override
    public Block<?> joinWith(Block<?> shape) {
        if (shape instanceof CompositePath) {
            return joinEnds((CompositePath) shape);
        } else {
            return joinTail(shape);
        }
    }

    /**
     * Returns a shape made by appending the given segment to this CompositePath.
     */
    @Override
    public Block<?> prependSegment(Curve segment) {
        return append(segment);
    }

    /**
     * Returns a shape made by prepending the given text box to this CompositePath.
     */
    @Override
    public Block<?> prependBox(TextBlock textBox) {
        return prepend(textBox);
    }

    /**
     * Returns a shape made by prepending the given curve to this CompositePath.
     */
    @Override
    public Block<?> prependCurve(Arc curve) {
        return prepend(curve);
    }

    /**
     * Returns a shape made by prepending the given shape to this CompositePath.
     * @return null if the shapes could not be joined.
     */
    public Block<?> prepend(Block<?> shape) {
        if (shape instanceof CompositePath) {
            return ((CompositePath) shape).joinEnds(this);
        } else {
            return joinHead(shape);
        }
    }

    /**
     * Joins the given shape to the end of this CompositePath.
     * @return null if the shapes could not be joined.
     */
    private Block<?> joinTail(Block<?> shape) {
        // The shape is first joined to the last segment. On success the join cascades backward,
        // absorbing each earlier segment that accepts the growing result, and stops at the first
        // that refuses.
        ListIterator<Block<?>> it = segments.listIterator(segments.size());
        Block<?> shape2 = it.previous();
        Block<?> joinShape = shape2.joinWith(shape);
        if (joinShape != null) {
            // The absorbed segment is removed before walking back, so it is not kept alongside the
            // joined result.
            it.remove();
            while (it.hasPrevious()) {
                Block<?> joinShape2 = it.previous().joinWith(joinShape);
                if (joinShape2 == null) {
                    // Stepping forward over the refusing segment makes add() place the result
                    // after it, keeping segment order.
                    it.next();
                    break;
                } else {
                    it.remove();
                    joinShape = joinShape2;
                }
            }
            it.add(joinShape);
            // Unioning is enough because the removed segments were already inside the bounds.
            tightBounds.union(joinShape.getTightBounds());
            bounds.union(joinShape.getBounds());
            return simplify();
        } else {
            // A failed first join leaves the list and bounds unchanged.
            return null;
        }
    }

    /**
     * Joins the given shape to the beginning of this CompositePath.
     * @return null if the shape is farther from the head than the second segment, or if the
     * shapes could not be joined.
     */
    private Block<?> joinHead(Block<?> shape) {
        // With two or more segments, the shape joins at the head only if it is no farther from the
        // first segment than the second segment is; otherwise null is returned and nothing
        // changes.
        ListIterator<Block<?>> it = segments.listIterator();
        Block<?> shape2 = it.next();
        if (it.hasNext()) {
            Block<?> shape3 = it.next();
            int endDistance = shape2.endDistance(shape3);
            int headDistance = shape2.headDistance(shape);
            if (headDistance <= endDistance) {
                // After two next() calls the last returned element is the second segment.
                // previous, previous, next makes it the first segment again, so remove() below
                // drops the first segment and not the second.
                it.previous();
                it.previous();
                it.next();
            } else {
                return null;
            }
        }
        // The new shape is the receiver so that it ends up in front of the existing head.
        Block<?> joinShape = shape.joinWith(shape2);
        if (joinShape != null) {
            it.remove();
            while (it.hasNext()) {
                Block<?> joinShape2 = joinShape.joinWith(it.next());
                if (joinShape2 == null) {
                    // Stepping back makes add() insert the result before the segment that refused,
                    // keeping order.
                    it.previous();
                    break;
                } else {
                    it.remove();
                    joinShape = joinShape2;
                }
            }
            it.add(joinShape);
            tightBounds.union(joinShape.getTightBounds());
            bounds.union(joinShape.getBounds());
            return simplify();
        } else {
            return null;
        }
    }

    /**
     * Joins the given CompositePath to the end of this CompositePath.
     * @return null if the paths could not be joined.
     */
    private Block<?> joinEnds(CompositePath compositePath) {
        // Joins this path's last segment to the other path's first segment. Joined segments are
        // removed from the other path's own list, so that path is changed by a successful call. A
        // failed first join changes neither path.
        ListIterator<Block<?>> it1 = segments.listIterator(segments.size());
        ListIterator<Block<?>> it2 = compositePath.segments.listIterator();
        Block<?> shape1 = it2.next();
        Block<?> shape2 = it1.previous();
        Block<?> joinShape = shape2.joinWith(shape1);
        if (joinShape != null) {
            it2.remove();
            it1.remove();
            // Backward cascade through this path, as in joinTail.
            while (it1.hasPrevious()) {
                Block<?> joinShape2 = it1.previous().joinWith(joinShape);
                if (joinShape2 == null) {
                    it1.next();
                    break;
                } else {
                    it1.remove();
                    joinShape = joinShape2;
                }
            }
            // Forward cascade through the other path's remaining head segments.
            while (it2.hasNext()) {
                Block<?> joinShape2 = joinShape.joinWith(it2.next());
                if (joinShape2 == null) {
                    it2.previous();
                    break;
                } else {
                    it2.remove();
                    joinShape = joinShape2;
                }
            }
            // it1 sits after this path's unjoined prefix, so the result follows it and the other
            // path's leftovers follow the result.
            it1.add(joinShape);
            tightBounds.union(joinShape.getTightBounds());
            bounds.union(joinShape.getBounds());
            while (it2.hasNext()) {
                shape2 = it2.next();
                it1.add(shape2);
                tightBounds.union(shape2.getTightBounds());
                bounds.union(shape2.getBounds());
            }
            return simplify();
        } else {
            return null;
        }
    }

    /**
     * Merges this CompositePath into the given shape's column, or inserts the shape in sort
     * order if no segment shares its column.
     * @return null if a segment in the same column could not be merged.
     */
    public Block<?> append(Block<?> shape) {
        // A CompositePath argument goes to unionWith with the roles swapped, which builds a new
        // path or returns null and changes neither input.
        if (shape instanceof CompositePath) {
            return ((CompositePath) shape).unionWith(this);
        }
        ListIterator<Block<?>> it = this.segments.listIterator();
        boolean performedMerge = false;
        while (it.hasNext()) {
            Block<?> shape2 = it.next();
            // A same-column segment that refuses to merge does not end the scan; a later
            // same-column segment may still merge.
            if (ColumnOrder.sameColumn(shape2, shape)) {
                performedMerge = true;
                // Here the appended shape is the merge receiver; merge() below uses the existing
                // segment as receiver instead.
                Block<?> mergeShape = shape.merge(shape2);
                if (mergeShape != null) {
                    it.remove();
                    // Bounds take the merged shape before the joins; the joined neighbours were
                    // already included.
                    tightBounds.union(mergeShape.getTightBounds());
                    bounds.union(mergeShape.getBounds());
                    // After remove() the cursor stands where the merged segment was. Following
                    // segments are absorbed first, then preceding ones, each pass stopping at the
                    // first refusal.
                    while (it.hasNext()) {
                        Block<?> mergeShape2 = mergeShape.joinWith(it.next());
                        if (mergeShape2 == null) {
                            it.previous();
                            break;
                        } else {
                            it.remove();
                            mergeShape = mergeShape2;
                        }
                    }
                    while (it.hasPrevious()) {
                        Block<?> mergeShape2 = it.previous().joinWith(mergeShape);
                        if (mergeShape2 == null) {
                            // Stepping forward over the refusing predecessor makes add() place the
                            // result after it.
                            it.next();
                            break;
                        } else {
                            it.remove();
                            mergeShape = mergeShape2;
                        }
                    }
                    it.add(mergeShape);
                    return simplify();
                }
            }
        }
        // If a same-column segment existed but none merged, null is returned. With no same-column
        // segment the shape is inserted in sort order and this path, changed in place, is
        // returned.
        if (performedMerge) {
            return null;
        } else {
            insertSorted(shape);
            return this;
        }
    }

    /**
     * Returns a shape made by merging the given shape with this CompositePath.
     * @return null if a segment in the same column could not be merged.
     */
    @Override
    public Block<?> merge(Block<?> shape) {
        // A CompositePath argument builds a new path through unionWith and leaves this one
        // unchanged.
        if (shape instanceof CompositePath) {
            return unionWith((CompositePath) shape);
        }
        ListIterator<Block<?>> it = this.segments.listIterator();
        boolean performedMerge = false;
        while (it.hasNext()) {
            Block<?> shape2 = it.next();
            if (ColumnOrder.sameColumn(shape2, shape)) {
                performedMerge = true;
                // The existing segment is the receiver here, unlike append().
                Block<?> mergeShape = shape2.merge(shape);
                if (mergeShape != null) {
                    it.remove();
                    tightBounds.union(mergeShape.getTightBounds());
                    bounds.union(mergeShape.getBounds());
                    while (it.hasNext()) {
                        Block<?> mergeShape2 = mergeShape.joinWith(it.next());
                        if (mergeShape2 == null) {
                            it.previous();
                            break;
                        } else {
                            it.remove();
                            mergeShape = mergeShape2;
                        }
                    }
                    while (it.hasPrevious()) {
                        Block<?> mergeShape2 = it.previous().joinWith(mergeShape);
                        if (mergeShape2 == null) {
                            it.next();
                            break;
                        } else {
                            it.remove();
                            mergeShape = mergeShape2;
                        }
                    }
                    it.add(mergeShape);
                    return simplify();
                }
            }
        }
        if (performedMerge) {
            return null;
        } else {
            insertSorted(shape);
            return this;
        }
    }

    /**
     * Returns a CompositePath made by merging the given CompositePath with this CompositePath.
     * @return null if no pair of segments could be merged.
     */
    private Block<?> unionWith(CompositePath compositePath) {
        // Walks both segment lists like the merge step of a merge sort. A same-column pair is
        // merged, or wrapped in a CompoundShape when merge refuses; otherwise the shape with
        // smaller getMinX is output first. Neither input list is modified. Example: minX 0 and 50
        // against 20 with no shared column gives 0, 20, 50 with no merge, so null is returned.
        List<Block<?>> output=new LinkedList<Block<?>>();
        ListIterator<Block<?>> it1 = segments.listIterator();
        ListIterator<Block<?>> it2 = compositePath.segments.listIterator();
        assert it1.hasNext() && it2.hasNext();
        Block<?> shape1 = it1.next();
        Block<?> shape2 = it2.next();
        boolean performedMerge = false;
        while (shape1 != null && shape2 != null) {
            if (ColumnOrder.sameColumn(shape1, shape2)) {
                Block<?> mergeShape = shape1.merge(shape2);
                if (mergeShape == null) {
                    mergeShape = new CompoundShape(shape1, shape2);
                } else {
                    performedMerge = true;
                }
                output.add(mergeShape);
                shape1 = null;
                shape2 = null;
            } else if (shape1.getMinX() < shape2.getMinX()) {
                output.add(shape1);
                shape1 = null;
            } else {
                output.add(shape2);
                shape2 = null;
            }
            // Only the side whose shape was consumed is refilled.
            if (shape1 == null && it1.hasNext()) {
                shape1 = it1.next();
            }
            if (shape2 == null && it2.hasNext()) {
                shape2 = it2.next();
            }
        }
        assert shape1 != null || !it1.hasNext();
        assert shape2 != null || !it2.hasNext();
        assert shape1 == null || shape2 == null;
        // At most one side still holds a pending shape; it is output before the rest of its
        // iterator.
        if (shape1 != null) {
            shape2 = shape1;
        }
        if (shape2 != null) {
            output.add(shape2);
        }
        // At most one iterator still has elements, and choosing either is harmless when both are
        // exhausted.
        ListIterator<Block<?>> it = it1.hasNext() ? it1 : it2;
        while (it.hasNext()) {
            output.add(it.next());
        }
        // The merged output is discarded unless at least one pair really merged.
        return performedMerge ? new CompositePath(output) : null;
    }

    /**
     * Returns a simplified shape for this CompositePath.  If there is only one segment of this CompositePath,
     * returns the segment.  If there is more than one segment, returns this CompositePath.
     */
    private Block<?> simplify() {
        // Callers get a plain segment instead of a one-segment path. With zero segments this path
        // is returned.
        return segments.size() == 1 ? segments.get(0) : this;
    }

    /**
     * Returns the segments of this CompositePath.
     */
    @Override
    public List<? extends TextShape> getSegments() {
        // This is the internal list itself, so changes through it also change this path's
        // segments.
        return segments;
    }

    /**
     * Appends two line separators to the given Appendable when the print options are visible.
     */
    @Override
    public void appendTo(Appendable txt, TextShape printOptions) {
        try {
            // Only separators are written; segment text is not appended here.
            if (printOptions.isVisible()) {
                txt.append(LINE_SEPARATOR);
                txt.append(LINE_SEPARATOR);
            }
        } catch (IOException ex) {
            // Ignore errors during text extraction
        }
    }

    /**
     * Returns the tight bounds of this CompositePath.
     */
    @Override
    public Bounds getTightBounds() {
        return tightBounds;
    }

}
