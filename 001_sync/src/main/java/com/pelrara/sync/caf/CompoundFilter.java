package com.pelrara.sync.caf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Parsed form of a bracketed filter list such as "OR[attachType=jpg,attachType=gif]": the text
 * before '[' is kept as the logical operator and each comma-separated entry becomes a
 * FilterString.
 */
public class CompoundFilter
implements Serializable
{
    private static final long serialVersionUID = -1582291304180520754L;
    private String            logicalOp        = "";
    private FilterString[]    filterString     = null;

    public CompoundFilter()
    {
    }

    // constructor parses the text in filterString using '[','AND','OR', and ']' to
    // determine the filters in the compound filter
    public CompoundFilter( String compoundFilter )
        throws Exception
    {
        // find the next '[', this signals the end of the logical operator ie. AND, OR
        int i = compoundFilter.indexOf( '[' );

        // set the logicalOp to whatever is before the '['. i is also the current
        // index in compoundFilterString.

        this.logicalOp = compoundFilter.substring( 0, i ).trim();

        // create an ArrayList to store all filterStrings for
        // current level of compound filter.
        ArrayList< FilterString > filterStrings = new ArrayList< FilterString >( 0 );

        // parse the text for filterStrings, seperated by ',' until we reach the end of the
        // this level of the compound filter
        // eg. [attachType=jpg]
        // substring will be "attachType=jpg"
        String rest = compoundFilter.substring( i + 1 ).trim();
        // Each pass consumes one entry and returns the unparsed remainder; a null remainder means
        // the last entry has been added.
        for (;;)
        {
            rest = parseMultiFilterStrings( rest, filterStrings );
            if ( rest == null )
                break;
        }

        // copy the filterStrings from the ArrayList to the filterStrings array
        int j = filterStrings.size();
        // The array length equals the number of parsed entries, so a string with one entry yields
        // a one-element array.
        this.filterString = new FilterString[j];
        for ( i = 0; i < j; i++ )
        {
            this.filterString[i] = filterStrings.get( i );
        }
    }

    // compare all filterStrings in our filter to determine if the filetype should
    // be allowed
    // this logic is how java.io.FileFilter works
    public boolean evaluate( String type )
    {
        // Entries are ORed whatever logicalOp holds: the first entry that accepts the type wins,
        // and an empty array rejects everything.
        boolean returnValue = false;
        for ( int i = 0; i < filterString.length; i++ )
        {
            // A nested compound entry carries a null filter, so it is evaluated as a whole.
            returnValue = filterString[i].getType() ? filterString[i].getCompoundFilter().evaluate( type )
                : filterString[i].getFilter().evaluate( type );

            if ( returnValue )
                return true;
        }
        return false;
    }

    // find the terminating ']'
    private int findEnd( String string )
    {
        // Scanning starts just after the first '[' with one level open; each later '[' raises the
        // count of opens and each ']' raises the count of closes until the two are equal.
        int i = string.indexOf( '[' ) + 1;
        int n = string.length();

        int level = 1;
        int close = 0;

        // Unbalanced input stops at the end of the string instead of reading past it.
        while ( level != close && i < n )
        {
            if ( string.charAt( i ) == '[' )
                level++;
            else if ( string.charAt( i ) == ']' )
                close++;
            i++;
        }

        // A match on the final character, or no match at all, is reported as -1, so a nested list
        // that ends the string goes to the no-closing branch below.
        if ( i == n - 1 || i == n )
            return -1;
        else
            return i;
    }

    public FilterString[] getFilterString()
    {
        return this.filterString;
    }

    public String getLogicalOp()
    {
        return this.logicalOp;
    }

    /**
     * Adds the next entry to filterStrings and returns the text after it, or null when nothing
     * remains.
     */
    private String parseMultiFilterStrings( String string, List<FilterString> filterStrings )
        throws Exception
    {
        // looking for either '[' or ','
        int i = string.indexOf( '[' );
        int j = string.indexOf( ',' );

        // A '[' counts as starting a nested list only when it comes before the next comma; when no
        // comma is present, j is -1, so the whole remainder is taken as one entry.
        if ( i > -1 && i < j )
        {
            // found a '[' so now find the ']'
            int k = 0;
           
            if ( ( k = findEnd( string.trim() ) ) > -1 )
            {
                // add the newly created embedded FilterString to
                // the list
                // substring will be "[attachType=jpg,gif]"
                filterStrings.add( new FilterString( string.substring( 0, k ).trim() ));
                // return the remaining string to be parsed by the constructor
                // k+1 is current index of compoundFilterString
                return string.substring( k + 1 ).trim();
            }
            // no closing ']' which should be an error but do something here anyway
            filterStrings.add( new FilterString( string.trim() ));
            return null;
        }
        else if ( j < 0 )
        {
            // no ',' so there must not be any other filterString and we should be the end of compound
            // filter. therefore the entire string is our last FilterString to be found.
            filterStrings.add( new FilterString( string.trim() ));
            return null;
        }
        // create the FilterString by using what is currently in the 'current'
        // portion of
        // the compoundFilterString.
        // substring will be "attachType=jpg"
        filterStrings.add( new FilterString( string.substring( 0, j ).trim() ));
        // return the remaining string to be parsed by the constructor
        // j+1 is current index of compoundFilterString
        return string.substring( j + 1 ).trim();
    }

    /**
     * Collects each entry's comparison value, for example the set {"jpg","gif"} for two attachType
     * entries; duplicates collapse into one element.
     */
    public HashSet<String> toHashSet()
    {
        if ( this.filterString == null )
            return null;
        else
        {
            HashSet<String> fileTypes = new HashSet<String>();
            for ( int i = 0; i < this.filterString.length; i++ )
            {
                // A compound entry has no Filter, so it adds the values of its own entries.
                if ( this.filterString[i].getType() )
                    fileTypes.addAll( this.filterString[i].getCompoundFilter().toHashSet() );
                else
                    fileTypes.add( this.filterString[i].getFilter().getCompValue() );
            }
            return fileTypes;
        }

    }

    /**
     * Rebuilds the "OP[a,b]" form; an empty array yields only "OP[" without a closing bracket.
     */
    @Override
    public String toString()
    {
        if ( filterString == null )
            return "CompoundFilter: FilterString is null";
        StringBuilder retValue = new StringBuilder( 32 );
        retValue.append( this.logicalOp ).append( '[' );
        for ( int i = 0; i < filterString.length; i++ )
        {
            retValue.append( this.filterString[i] );
            if ( i + 1 < filterString.length )
                retValue.append( ',' );
            else
                retValue.append( ']' );
        }
        return retValue.toString();
    }

    /**
     * Stream layout is the entry count, then each entry, then logicalOp; readObject must read the
     * same order.
     */
    private void writeObject( ObjectOutputStream out ) 
      throws IOException
    {
        if ( this.filterString == null )
            out.writeInt( 0 );
        else
        {
            out.writeInt( this.filterString.length );
            for ( int i = 0; i < this.filterString.length; i++ )
            {
                out.writeObject( this.filterString[i] );
            }
        }
        out.writeObject( this.logicalOp );
    }

    private void readObject( ObjectInputStream in ) 
      throws IOException, ClassNotFoundException
    {
        int j = in.readInt();
        // A count of 0 reads back as a null array, so an empty array written out comes back as
        // null.
        if ( j == 0 )
            this.filterString = null;
        else
        {
            this.filterString = new FilterString[j];
            // read filters string
            for ( int i = 0; i < j; i++ )
            {
                this.filterString[i] = ( FilterString ) in.readObject();
            }
        }
        // read logical op
        this.logicalOp = ( String ) in.readObject();
    }
}
