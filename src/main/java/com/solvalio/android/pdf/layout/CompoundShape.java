/*
 * Holds an ordered list of blocks as a single shape, with bounds and extent kept as running unions
 * of every segment added. The combining operations (addShape, cut, subtract, intersect and their
 * line, arc and curve variants) find a segment that can take the incoming block, then keep folding
 * neighbouring segments into the result through Block.subtract until one refuses, and put the
 * merged block in their place. Except for mergeSorted, which builds a new list, these edit the
 * segment list in place, and when a single segment remains they return that segment instead of the
 * compound. A null result means the block could not be combined.
 */
package com.solvalio.android.pdf.layout;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class CompoundShape extends BaseShape implements Block<CompoundShape>
{
    /**
     * Kept in minX order by insertSorted, while append and the join paths add at the end or at the
     * join point without reordering.
     */
    protected List<Block<?>> segments = new LinkedList<Block<?>>();
    /**
     * Only ever grows through union; segments removed by a join are not taken back out of it.
     */
    protected Bounds bounds;
    protected Bounds extent;
    
    /**
     * Compound arguments are flattened one level into this list; bounds and extent are cloned from
     * b1 so that unioning b2 does not alter b1's own objects.
     */
    public CompoundShape(Block<?> b1, Block<?> b2)
    {
    	if( b1 == null || b2 == null )
    		throw new IllegalArgumentException();

    	if( b1 instanceof CompoundShape )
    		segments.addAll(((CompoundShape)b1).segments);
    	else
    		segments.add( b1 );
    	
    	if( b2 instanceof CompoundShape )
    		segments.addAll(((CompoundShape)b2).segments);
    	else
    		segments.add( b2 );
    	
        bounds = b1.getBounds().clone();
        extent = b1.getExtent().clone();    	

        bounds.union(b2.getBounds());
        extent.union(b2.getExtent());
    }
    
    /**
     * Bounds and extent start as clones of the first block's and grow by union; an empty list
     * leaves both null.
     */
    CompoundShape(List<Block<?>> segments)
    {
    	for( Block<?> block : segments )
    	{
    		this.segments.add(block);
    		
    		if( bounds == null )
    		{
		        bounds = block.getBounds().clone();
		        extent = block.getExtent().clone();    
    		}
    		else
    		{
    			bounds.union( block.getBounds() );
    			extent.union( block.getExtent() );
    		}
    	}
    }    
    
    // Joins the first segment of the given shape onto the last segment of this one
    private Block<?> joinTail(CompoundShape shape)
    {
    	// Starting the iterator at size() makes previous() yield the last segment.
    	ListIterator<Block<?>> i1 = segments.listIterator(segments.size());
    	ListIterator<Block<?>> i2 = shape.segments.listIterator();
    	
    	Block<?> s2 = i2.next();
    	// subtract acts as a join: it returns the combined block, or null when the two cannot be
    	// joined.
    	Block<?> s1 = i1.previous().subtract(s2);
    	
    	if( s1 != null )
    	{
    		// Both joined segments leave their lists, so the other shape's segment list is edited
    		// too and loses what was consumed.
    		i2.remove();
    		i1.remove();
    		
    		// Earlier segments of this shape are pulled into the join until one refuses; next()
    		// then steps back over that segment so the insert lands after it.
    		while( i1.hasPrevious() )
    		{
    			Block<?> sn =  i1.previous().subtract(s1);
    			if( sn == null )
    			{
    				i1.next();
    				break;
    			}
    				
    			i1.remove();
    			s1 = sn;
    		}
    		
    		// Following segments of the other shape are absorbed the same way, stepping back
    		// before the first one that will not join.
    		while( i2.hasNext() )
    		{
    			Block<?> sn =  s1.subtract(i2.next());
    			if( sn == null )
    			{
    				i2.previous();
    				break;
    			}
    			
    			i2.remove();
    			s1 = sn;
    		}
    		
    		i1.add(s1);
    		bounds.union(s1.getBounds());
    		extent.union(s1.getExtent());
    		
    		// Whatever remains of the other shape is appended after the merged block, in its
    		// existing order.
    		while( i2.hasNext() )
    		{
    			Block<?> block = i2.next();
    			i1.add(block);
    			bounds.union(block.getBounds());
        		extent.union(block.getExtent());
    		}
    		
    		// Example: this [A,B] and other [C,D], where B joins C, A will not join BC and BC will
    		// not join D, leaves this as [A,BC,D].
    		return simplify();    		
    	}
    	else
    		return null;
    }
    
    // Merges the segments of both shapes; returns null if no pair of segments could be combined
    private Block<?> mergeSorted(CompoundShape shape)
    {
    	// Receives the merged order; the two source lists are only read, never changed.
    	LinkedList<Block<?>> newSegments = new LinkedList<Block<?>>();
    	
    	// Blocks passed over without merging wait here until a merge or an x-ordered step flushes
    	// them.
    	List<Block<?>> leftover1 = new LinkedList<Block<?>>();
    	List<Block<?>> leftover2 = new LinkedList<Block<?>>();
    	
    	ListIterator<Block<?>> i1 = segments.listIterator();
    	ListIterator<Block<?>> i2 = shape.segments.listIterator();
    	
    	assert( i1.hasNext() && i2.hasNext() );
    	Block<?> block1 = i1.next();    	
    	Block<?> block2 = i2.next();
    	
    	boolean intersection = false;    	
    	
    	while( block1 != null && block2 != null )
    	{
    		// Same-line blocks are tried for a merge; if that fails, the block with the smaller
    		// minY is set aside and the other stays current for the next comparison.
    		if( ColumnOrder.sameLine(block1, block2) )
    		{
    			Block<?> intersect = block1.addShape( block2 );
    			
        		if( intersect == null )
        		{
        			if( block1.getMinY() < block2.getMinY() )
        			{
        				leftover1.add( block1 );
        				block1 = null;
        			}
        			else
        			{
        				leftover2.add( block2 );
        				block2 = null;
        			}
        		}
        		else
        		{
        			intersection = true;
        			
        			// Flushing: when both sides have leftovers they are paired into one
        			// CompositePath, each side wrapped in a CompoundShape if it holds more than
        			// one block; otherwise the single non-empty side is copied over as is.
        			if( !leftover2.isEmpty() && !leftover1.isEmpty() )
        			{
	        			Block<?> b2 = leftover2.size() > 1 ? new CompoundShape(leftover2) : leftover2.get(0);
	        			leftover2.clear();
	        			
	        			Block<?> b1 = leftover1.size()> 1 ? new CompoundShape(leftover1) : leftover1.get(0);
	        			leftover1.clear();
	        			
	        			newSegments.add( new CompositePath(b1,b2) );
        			}
        			else if( !leftover2.isEmpty() )
        			{
        				newSegments.addAll(leftover2);
	        			leftover2.clear();
        			} 
        			else if( !leftover1.isEmpty() )
	        		{
	        			newSegments.addAll(leftover1);
	        			leftover1.clear();
	        		}
        			
        			newSegments.add(intersect);
        			
        			// Both sides advance after a merge.
        			block1 = block2 = null;
        		}                     	               
    		}
    		else
    		{         			
    			// Blocks on different lines are ordered by minX: the leftmost is set aside and
    			// flushed at once, so it enters newSegments first.
    			if( block1.getMinX() < block2.getMinX() )
    			{
    				leftover1.add( block1 );
    				block1 = null;
    			}
    			else
    			{
    				leftover2.add( block2 );
    				block2 = null;
    			}
    			
    			if( !leftover2.isEmpty() && !leftover1.isEmpty() )
    			{
        			Block<?> b2 = leftover2.size() > 1 ? new CompoundShape(leftover2) : leftover2.get(0);
        			leftover2.clear();
        			
        			Block<?> b1 = leftover1.size()> 1 ? new CompoundShape(leftover1) : leftover1.get(0);
        			leftover1.clear();
        			
        			newSegments.add( new CompositePath(b1,b2) );
    			}
    			else if( !leftover2.isEmpty() )
    			{
    				newSegments.addAll(leftover2);
        			leftover2.clear();
    			} 
    			else if( !leftover1.isEmpty() )
        		{
        			newSegments.addAll(leftover1);
        			leftover1.clear();
        		}
    		}
    		
    		// Only a consumed side is refilled; the loop ends as soon as either side runs out.
    		if( block1 == null && i1.hasNext() )
    			block1 = i1.next();
    		
    		if( block2 == null && i2.hasNext() )
    			block2 = i2.next();
    	}
    	
    	// On exit a side lacks a current block only if its iterator is drained, and at most one
    	// side still holds one.
    	assert( block1 != null || !i1.hasNext() );
    	assert( block2 != null || !i2.hasNext() );
    	assert( block1 == null || block2 == null );    	
    	
    	// With no merge at all the result is null and newSegments is dropped; otherwise the
    	// pending block and leftovers are flushed, then the rest of this shape's list and then the
    	// other's are appended.
    	if( intersection )
    	{    		    		
    		if( block1 != null )
			{
				leftover1.add(block1);
			}
    		else if( block2 != null )
    		{
    			leftover2.add(block2);			
    		}
    		
    		if( !leftover2.isEmpty() && !leftover1.isEmpty() )
			{
    			Block<?> b2 = leftover2.size() > 1 ? new CompoundShape(leftover2) : leftover2.get(0);
    			leftover2.clear();
    			
    			Block<?> b1 = leftover1.size()> 1 ? new CompoundShape(leftover1) : leftover1.get(0);
    			leftover1.clear();
    			
    			newSegments.add( new CompositePath(b1,b2) );
			}
			else if( !leftover2.isEmpty() )
			{
				newSegments.addAll(leftover2);
    			leftover2.clear();
			} 
			else if( !leftover1.isEmpty() )
    		{
    			newSegments.addAll(leftover1);
    			leftover1.clear();
    		}
    		
    		while( i1.hasNext() )
    			newSegments.add(i1.next());
    		
    		while( i2.hasNext() )
    			newSegments.add(i2.next());
    		    		
    		// Example: this [A,B] and other [C], where A and C share a line and A.addShape(C)
    		// gives AC: newSegments becomes [AC], B is flushed after it, and a new CompoundShape
    		// [AC,B] is returned.
    		return newSegments.size() == 1 ? newSegments.get(0) : new CompoundShape( newSegments );    		
    	}
    	else 
    		return null;
    }
    
    /**
     * Returns the lone segment when only one is left, so callers of the join methods may get a
     * plain block rather than this compound.
     */
    private Block<?> simplify()
    {
    	return segments.size() == 1 ? segments.get(0) : this;
    }
        
    /* (non-Javadoc)
	 * @see com.solvalio.android.pdf.layout.Block#gapSteps(com.solvalio.android.pdf.layout.Block)
	 */
    @Override
	public int gapSteps(Block<?> block2)
    {
    	// Counts whole heights of vertical space from block2's maxY to this shape's minY,
    	// truncated; overlap or touching gives 0. Example: minY 100, block2 maxY 70 and height 12
    	// give 30/12 = 2.5, so 2.
    	double vgap = this.getMinY() - block2.getMaxY();
    	return vgap <= 0 ? 0 : (int)(vgap /getHeight());    	
    }
    
    /* (non-Javadoc)
	 * @see com.solvalio.android.pdf.layout.Block#clipEnd(com.solvalio.android.pdf.layout.CompoundShape, com.solvalio.android.pdf.layout.Bounds)
	 */
    @Override
	public CompoundShape clipEnd( CompoundShape clip, Bounds bounds )
    {
    	return null;
    }
    
    /* (non-Javadoc)
	 * @see com.solvalio.android.pdf.layout.Block#clipStart(com.solvalio.android.pdf.layout.CompoundShape, com.solvalio.android.pdf.layout.Bounds)
	 */
    @Override
	public CompoundShape clipStart( CompoundShape clip, Bounds bounds )
    {
    	return null;
    }    
    
    /* (non-Javadoc)
	 * @see com.solvalio.android.pdf.layout.Block#distanceSteps(com.solvalio.android.pdf.layout.Block)
	 */
    @Override
	public int distanceSteps(Block<?> block2)
    {
    	// Mirror of gapSteps for block2 lying past this shape's maxY; block2 minY 130, this maxY
    	// 100 and height 12 give 2.
    	double vgap = block2.getMinY() - this.getMaxY();
    	return vgap <= 0 ? 0 : (int)(vgap /getHeight());    	
    }
    
    /**
     * Adds at the end without keeping minX order, and needs bounds and extent to be set already,
     * as they are after building from at least one block.
     */
    public void append(Block<?> block)
    {
    	segments.add(block);
    	
    	bounds.union( block.getBounds() );
    	extent.union( block.getExtent() );
    }
    
    @Override
    protected boolean isComposite()
    {
        return true;    	
    }    
    
    @Override
    public List<? extends TextShape> getSegments()
    {
    	return segments;
    }
        
    @Override
    public Bounds getBounds()
    {
        return bounds;
    }
    
    @Override
    public Bounds getExtent()
    {
    	return extent;
    }     
    
    /**
     * The coordinate getters read the extent, not the bounds, so any caller using
     * getMinX/getMinY/getMaxX/getMaxY sees the extent.
     */
    @Override
    public double getMinX()
    {
    	return extent.getMinX();
    }
    
    @Override
    public double getMinY()
    {
    	return extent.getMinY();
    }
    
    @Override
    public double getMaxX()
    {
    	return extent.getMaxX();
    }
    
    @Override
    public double getMaxY()
    {
    	return extent.getMaxY();
    }
    
    @Override
    public double getStartX()
    {
    	return 0;
    }
    
    @Override
    public double getStartY()
    {
    	return 0;
    }
    
    /**
     * Inserts before the first segment whose minX is strictly greater, so an equal minX goes after
     * existing ones; with minX [10,30], 20 lands between them and 30 lands after the existing 30.
     */
    protected void insertSorted( Block<?> block  )
    {
    	ListIterator<Block<?>> it = segments.listIterator();
    	while( it.hasNext() )
    	{
    		Block<?> next = it.next();
    		if( block.getMinX() < next.getMinX() )
    		{
    			it.previous();
    			break;
    		}
    	}
    	
    	it.add(block);
    	
    	bounds.union( block.getBounds() );
    	extent.union( block.getExtent() );
    }   

    /**
     * A compound argument is merged with its own segments leading; any other block is offered to
     * each same-line segment through block.addShape(shape). On success the merged block absorbs
     * following and then preceding segments and takes their place; if some same-line segment
     * existed but none accepted, the result is null; if no segment shares the line, the block is
     * inserted by minX and this is returned.
     */
    public Block<?> cut(Block<?> block)
    {
    	CompoundShape other = this;

    	if( block instanceof CompoundShape )
    	{    		
    		return ((CompoundShape)block).mergeSorted(other);
    	}
    	
    	else
    	{
	    	boolean intersection = false;
	    	ListIterator<Block<?>> iterator = other.segments.listIterator();
	    	
	    	while( iterator.hasNext() )
	    	{
	    		Block<?> shape = iterator.next();
	    		
	    		if( ColumnOrder.sameLine(shape, block) )
	    		{
	    			intersection = true;
	
	    			Block<?> intersect = block.addShape( shape );
	        		if( intersect != null )
	        		{
	        			iterator.remove();
	        			
	        			this.bounds.union( intersect.getBounds());
	        			this.extent.union( intersect.getExtent());
	        			
	        			Block<?> block1 = intersect;
	        			
		            	// Forward pass: the merged block joins each next segment until one
		            	// refuses, and previous() leaves the iterator just before that segment.
		            	while( iterator.hasNext() )
		            	{
		            		Block<?> shape2 = iterator.next();
		    				Block<?> block2 = block1.subtract( shape2 );
	                		if( block2 != null )
	                			block1 = block2;
	                		else
	                		{
	                			iterator.previous();
	                    		break;
	                		}	                			
			    				
		            		iterator.remove();
		            	}
		            	
		            	// Backward pass: earlier segments take the merged block on their right,
		            	// and next() puts the position back after the first one that refuses.
		            	while( iterator.hasPrevious() )
		            	{		            		
		            		Block<?> shape2 = iterator.previous();
		    				Block<?> block2 = shape2.subtract( block1 );
	                		if( block2 != null )
	                			block1 = block2;
	                		else
	                		{
	                			iterator.next();
	                    		break;
	                		}	                			
		    					                		
	                		iterator.remove();	                		
		            	}

	            		// The merged block goes in where the absorbed segments were.
	            		iterator.add(block1);
	            		return simplify();
	        		}
	    		}
	    	}	    				       
	
	    	// A same-line segment that would not merge makes the whole call fail instead of
	    	// inserting the block.
	    	if( intersection )
	    		return null;
	    	
	    	insertSorted(block);
	    	return other;
    	}    		
    }   
    
    /**
     * Line, arc and curve subtraction all go through cut, and the matching intersect variants
     * through intersect.
     */
    @Override
    public Block<?> subtractLine(TextBlock line)
    {
        return cut(line);
    }    
    
    @Override
    public Block<?> intersectLine(TextBlock line)
    {
    	return intersect(line );
    }
        
    @Override
    public Block<?> intersectArc(Arc arc)
    {
    	return intersect(arc );
    }
    
    @Override
    public Block<?> subtractArc(Arc arc)
    {
    	return cut(arc );
    }
    
    @Override
    public Block<?> intersectCurve(Curve curve)
    {
    	return intersect(curve );
    }
 
    @Override
    public Block<?> subtractCurve(Curve curve)
    {
    	return cut(curve );
    }
    
    /**
     * Writes two separators, a blank line, only when the parent breaks lines; an IOException from
     * the Appendable is swallowed.
     */
    @Override
    public void writeTo(Appendable builder, TextShape parent)
    {
        try
        {
	    	if( parent.breaksLines() )
	    	{
	    		builder.append(LINE_SEPARATOR + LINE_SEPARATOR);
	    	}
        }
        catch( IOException e )
        {
        }
    }    
    
    /**
     * A compound argument goes to joinTail; any other block is joined onto the last segment and
     * earlier segments are folded in from the right until one refuses. When the last segment will
     * not join, null is returned and the list is left as it was.
     */
    @Override
    public Block<?> subtract(Block<?> block)
    {
    	if( block instanceof CompoundShape )
    		return joinTail( (CompoundShape)block );
    	
    	else
    	{
    		ListIterator<Block<?>> it = segments.listIterator(segments.size());
    		
    		Block<?> result = it.previous().subtract(block);
    		if( result != null )
    		{
    			it.remove();
    			while( it.hasPrevious() )
    			{
    				Block<?> joined = it.previous().subtract( result );
    				if( joined == null )
    				{
    					it.next();
    					break;
    				}
    				
    				it.remove();
    				result = joined;
    			}
    			
    			it.add( result );
    			bounds.union( result.getBounds() );
    			extent.union( result.getExtent() );
    			
    			return simplify();
    		}
    		else
    			return null;
    	}
    }
    
    /**
     * With a compound argument the roles swap: the argument's tail is joined to this shape's head,
     * and this shape's list loses the segments consumed. Otherwise the block is joined in front of
     * the first segment and later segments are folded in; null when the first segment will not
     * join.
     */
    public Block<?> intersect(Block<?> block)
    {
    	CompoundShape other = this;
    	
    	if( block instanceof CompoundShape )
    		return ((CompoundShape)block).joinTail( other );    		
   	
    	else
    	{
    		ListIterator<Block<?>> it = other.segments.listIterator();
    		
    		// Needs a non-empty segment list, since next() on an empty one throws
    		// NoSuchElementException.
    		Block<?> left = it.next();
    		Block<?> result = block.subtract(left);
    		if( result != null )
    		{
    			it.remove();
    			while( it.hasNext() )
    			{
    				Block<?> right = it.next();
    				Block<?> intersect = result.subtract( right );
    				if( intersect != null )
    				{
    					it.remove();
	        			result = intersect;	        			
    				}
    				else
    				{
    					it.previous();
	        			break;
    				}
    			}
	    		    	
	    		it.add( result );
	    		bounds.union( result.getBounds() );
	    		extent.union( result.getExtent() );
	    		
	    		return simplify();
    		}
    		else
    			return result;
    	}
    }
    
    /* (non-Javadoc)
	 * @see com.solvalio.android.pdf.layout.Block#addShape(com.solvalio.android.pdf.layout.Block)
	 */
    @Override
    public Block<?> addShape(Block<?> block)
    {
    	// Same flow as cut, but here the existing segment receives the block
    	// (shape.addShape(block)), and a compound argument is merged with this shape's segments
    	// leading.
    	CompoundShape other = this;
    	
    	if( block instanceof CompoundShape )
    	{    		    		
    		return other.mergeSorted((CompoundShape)block);
    	}
    	
    	else
    	{
	    	boolean intersection = false;
	    	ListIterator<Block<?>> iterator = other.segments.listIterator();
	    	
	    	while( iterator.hasNext() )
	    	{
	    		Block<?> shape = iterator.next();
	    		
	    		if( ColumnOrder.sameLine(shape, block) )
	    		{
	    			intersection = true;
	
	    			Block<?> intersect = shape.addShape( block );
	        		if( intersect != null )
	        		{
	        			iterator.remove();
	        			
	        			this.bounds.union( intersect.getBounds());
	        			this.extent.union( intersect.getExtent());
	        			
	        			while( iterator.hasNext() )
	        			{
	        				Block<?> block2 = iterator.next();
	        				Block<?> intersect2 = intersect.subtract( block2 );
	            			if( intersect2 != null )
	            			{    					
	            				intersect = intersect2;
	            			}
	            			else
	            			{
	            				iterator.previous();
	            				break;
	            			}

	            			iterator.remove();
	        			}
	        			
	        			while( iterator.hasPrevious() )
	        			{
	        				Block<?> block2 = iterator.previous();
	        				Block<?> intersect2 = block2.subtract( intersect );
	            			if( intersect2 != null )
	            			{    					
	            				intersect = intersect2;
	            			}
	            			else
	            			{
	            				iterator.next();
	            				break;
	            			}

	            			iterator.remove();
	        			}
	        			        
	            		iterator.add(intersect);
	            		
	            		return simplify();
	        		}
	    		}
	    	}
	
	    	if( intersection )
	    		return null;
	    	
	    	insertSorted(block);
	    	return other;
    	}    	    		
    }    
    
    
}
