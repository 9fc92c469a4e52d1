/*
 * Supplies shared geometry for text shapes: hit testing, intersection, distance and size queries
 * all derive from the subclass's getBounds and getExtent, optionally mapped through getMatrix and
 * getBoundsMatrix. Both matrices are null here, so no transform applies unless a subclass returns
 * one. Nested Position values carry the integer positions that subclasses use for text ranges,
 * paths and points, and toString gathers text through appendText. LINE_SEPARATOR is set once at
 * class load and is used by writeTo implementations such as CompoundShape's.
 */
package com.solvalio.android.pdf.layout;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextPositionWithContext;

import java.util.Vector;
import java.util.regex.Pattern;

public abstract class AbstractShape implements TextShape
{
	/**
	 * Line separator used when text is written out, shared by every subclass.
	 */
	static String LINE_SEPARATOR;
	
	/**
	 * Runs once at class load; an exception from getProperty and a null result both fall back to a
	 * single newline.
	 */
	static
	{
		try
		{
		    LINE_SEPARATOR = System.getProperty("line.separator");
		}
		catch( Exception e )
		{
			LINE_SEPARATOR = "\n";		
		}
		
		if( LINE_SEPARATOR == null )
			LINE_SEPARATOR = "\n";
	}
	
    /**
     * Inner (non-static) class, so each Position is bound to an enclosing shape instance; ordering
     * compares only the integer index, and both comparisons return false for a null argument.
     */
    public class Position
    {
        int index;
        
        public Position( int index )
        {
            this.index = index;
        }           
        
        /**
         * The copy is built inside the same instance, so it shares this position's enclosing
         * shape.
         */
        public Position copy()
        {
            return new Position( index );
        }
        
        public boolean isBefore( Position pos )
        {
            return pos == null ? false : index < pos.index;
        }
        
        public boolean isAt( Position pos )
        {
            return pos == null ? false : pos.index == index;
        }
        
        @Override
        public String toString()
        {
            return new String("" + index);
        }
    }    
            
    @Override
    public boolean hasPositiveSize()
    {	
        // Zero width or height still passes, since the test is >= 0; only a negative size fails.
        return getWidth() >= 0 && getHeight() >= 0;
    }

    @Override
    public abstract Bounds getBounds();
    
    @Override
    public Matrix getBoundsMatrix()
    {
    	return null;
    }    
    
    @Override
    public Matrix getMatrix()
    {
    	return null;
    }
    
    /**
     * The point is mapped through getMatrix when one exists and then tested against the
     * untransformed bounds; with this class's null matrix it is a plain bounds check.
     */
    @Override
    public boolean containsPoint( double x, double y )
    {
    	float[] point = new float[2];
    	point[0] = (float)x;
    	point[1] = (float)y;
    	
    	Matrix matrix = getMatrix();
    	if( matrix != null )
    		matrix.mapPoints(point);
    	
        return getBounds().contains(point);
    }
        
    @Override
    public abstract Bounds getExtent();
    
    @Override
    public double getExtentWidth()
    {
        return getExtent().getWidth();
    }
    
    @Override
    public double getExtentHeight()
    {
        return getExtent().getHeight();
    }
        
    @Override
    public boolean isInside( double x, double y )
    {
    	return containsPoint(x, y);
    }
    
    /**
     * With both matrices present, the other bounds' corners are mapped by this shape's matrix and
     * tested against this bounds, then this bounds' corners are mapped by getBoundsMatrix and
     * tested against the other bounds; the first corner found inside returns true and none found
     * gives false. Without both matrices, Bounds.intersects on the untransformed bounds decides.
     */
    @Override
    public boolean intersects( Bounds bounds )
    {
        boolean result = false;
        	
        Bounds thisBounds = getBounds();
        
        Matrix matrix = getMatrix();
        Matrix boundsMatrix = getBoundsMatrix();
        
        if( matrix != null && boundsMatrix != null )
        {
        	float[] corners = bounds.getCorners();
        			
        	matrix.mapPoints(corners);
        	
        	// Corners come as a flat array of x,y pairs, so the loop steps by two.
        	for( int i = 0; i < corners.length-1; i = i + 2 )
        	{
	        	if( thisBounds.containsPoint( corners[i], corners[i+1]) )
	        		return true;
        	}
        	
        	corners = thisBounds.getCorners();
        	
        	boundsMatrix.mapPoints(corners);
        	
        	for( int i = 0; i < corners.length-1; i = i + 2 )
        	{
	        	if( bounds.containsPoint( corners[i], corners[i+1]) )
	        		return true;
        	}
        }
        else
        	result = bounds.intersects( getBounds() );
     
        return result;
    }
    
    /**
     * Returns the offset from the nearest point of the bounds to (x,y), or (0,0) inside; x is
     * point minus edge, while y is edge minus point, so its sign is flipped. Example: bounds x
     * 0..10, y 0..5 and point (15,7) fall to the last branch and give (5,-2).
     */
    @Override
    public PointF offsetOutside( double x, double y )
    {
    	Bounds bounds = getBounds();
    	
    	// The point lies within the horizontal span, so only a vertical offset can remain.
    	if( x >= bounds.getMinX() && x <= bounds.getMaxX() )
    	{
    		if( y > bounds.getMaxY() )
    		{
    			return new PointF(0,(float)(bounds.getMaxY() - y));
    		} 
    		else if( y < bounds.getMinY() )
    		{
    			return new PointF(0,(float)(bounds.getMinY() - y));
    		}
    		else
    			return new PointF(0,0);
    	}
    	else if( y >= bounds.getMinY() && y <= bounds.getMaxY() )
    	{
    		if( x < bounds.getMinX() )
    		{
    			return new PointF((float)(x - bounds.getMinX()),0);
    		} 
    		else if( x > bounds.getMaxX() )
    		{
    			return new PointF((float)(x - bounds.getMaxX()),0);
    		}
    		else
    			return new PointF(0,0);
    	}
    	else if( x < bounds.getMinX() )
    	{
    		// The point is outside both spans, so the offset reaches the nearest corner; a y not
    		// above maxY here must be below minY, so the minY edge is used.
    		if( y > bounds.getMaxY() )
    		{
    			return new PointF((float)(x - bounds.getMinX()),(float)(bounds.getMaxY() - y));
    		}
    		else
    			return new PointF((float)(x - bounds.getMinX()),(float)(bounds.getMinY() - y));
    	}
    	else
    	{
        	if( y > bounds.getMaxY() )
        	{
        		return new PointF((float)(x - bounds.getMaxX()),(float)(bounds.getMaxY() - y));
        	}
        	else
        		return new PointF((float)(x - bounds.getMaxX()),(float)(bounds.getMinY() - y));
    	}
    }
    
    @Override
    public double squaredDistance( double x, double y )
    {
    	// Squared length of that offset; the example above gives 25 + 4 = 29, and any point inside
    	// the bounds gives 0.
    	PointF result = offsetOutside(x,y);
    	return result.x*result.x + result.y*result.y;        	
	}
    
    @Override
    public double getWidth()
    {
        return getBounds().getWidth();
    }
    
    @Override
    public double getHeight()
    {
        return getBounds().getHeight();
    }
    
    @Override
    public abstract Position positionAt( double x, double y );
    
    @Override
    public abstract PointF pointAt( Position at );
    
    @Override
    public abstract void appendPath(Path path, Position t1, Position t2);
    
    @Override
    public abstract void appendText( StringBuffer buffer );
    
    @Override
    public abstract void appendText( StringBuffer buffer, Position t1, Position t2);
    
    protected abstract void collectPositions( Vector<TextPosition> positions, Matrix matrix );
    
    @Override
    public abstract void collectPoints( Vector<PointF[]> points, Position t1, Position t2 );

    protected abstract void collectMatches( Vector<TextPosition> matches, Pattern pattern );

    protected abstract void collectContextMatches( Vector<TextPositionWithContext> matches, Pattern pattern, int context );
    
    @Override
    public void writeTo(Appendable builder)
    {
    	
    }
    
    @Override
    public void writeTo(Appendable builder, TextShape parent)
    {
    	
    }
    
    @Override
    public abstract boolean breaksLines();
            
    @Override
    public String toString()
    {
        // Null is passed for both range ends, leaving it to the subclass how an open range is
        // read.
        StringBuffer buffer = new StringBuffer();        
        appendText( buffer, null, null );		
        return buffer.toString();
    }
}
