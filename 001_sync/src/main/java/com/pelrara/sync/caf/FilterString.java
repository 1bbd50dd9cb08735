package com.pelrara.sync.caf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Holds exactly one of a single Filter or a nested CompoundFilter; the one that is not used is set
 * to null.
 */
public class FilterString
    implements Serializable
{
    private static final long serialVersionUID = 1454061548273915515L;
    private Filter            filter          = new Filter();
    private CompoundFilter    compoundFilter  = new CompoundFilter();
    private boolean           type;

    public static final boolean      COMPOUND         = true;
    public static final boolean      FILTER           = false;

    public FilterString()
    {

    }

    public FilterString( String filterString )
        throws Exception
    {
        // determine if we have a compound filter or single filter
        if ( isCompoundFilter( filterString ) )
        {
            this.compoundFilter = new CompoundFilter( filterString.trim() );
            this.filter = null;
            this.type = FilterString.COMPOUND;
        }
        else
        {
            this.filter = new Filter( filterString.trim() );
            this.compoundFilter = null;
            this.type = FilterString.FILTER;
        }
    }

    public CompoundFilter getCompoundFilter()
    {
        return this.compoundFilter;
    }

    public Filter getFilter()
    {
        return this.filter;
    }

    // determine which type of filter we are
    public boolean getType()
    {
        return this.type;
    }

    // determine if we have a compound filter or single filter
    private boolean isCompoundFilter( String filterString )
    {
        // The check is case-sensitive and matches the conjunctions only as whole words, so a
        // value such as "attachType=ORF" is parsed as a single filter.
        return filterString.matches( "(?s).*\\b(AND|OR)\\b.*" );
    }

    private void readObject( ObjectInputStream in )
        throws IOException, ClassNotFoundException
    {

        // The compound filter is written first, so it has to be read first; whichever of the two
        // is non-null decides the type.
        this.compoundFilter = ( CompoundFilter ) in.readObject();

        this.filter = ( Filter ) in.readObject();

        if ( this.compoundFilter != null )
            this.type = FilterString.COMPOUND;
        else
            this.type = FilterString.FILTER;
    }

    @Override
    public String toString()
    {
        // Throws if both are null, which can happen only with the no-argument constructor when
        // neither field has been set.
        if ( compoundFilter != null )
            return compoundFilter.toString();
        else
            return filter.toString();
    }

    private void writeObject( ObjectOutputStream out ) throws IOException
    {

        out.writeObject( this.compoundFilter );
        out.writeObject( this.filter );

    }
}
