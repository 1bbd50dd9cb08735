package com.pelrara.sync.caf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A single condition of the form field-operator-value, for example "attachType=jpg",
 * "attachSize<1234" or "includeAttachments=true".
 */
public class Filter
    implements Serializable
{
    private static final long serialVersionUID = 8832347457325590392L;
    private String            fieldString     = "";

    public static final int   TYPEFILTER      = 0;
    public static final int   SIZEFILTER      = 1;
    public static final int   INCLUDEATTACH   = 2;
    private int               type;

    private String            op               = "";
    private String            compValue        = "";

    public static final String     SIZE             = "attachSize";
    public static final String     FILETYPE         = "attachType";
    public static final String     INCLUDE          = "includeAttachments";

    public Filter()
    {

    }

    public Filter( String filter )
        throws Exception
    {
        // find the operator (=,!,<) in the filter string.
        int i = opIndex( filter );

        // set field to whatever is before the operator, I.E., attachType
        this.fieldString = filter.substring( 0, i ).trim();

        // set rest of filter substring starting at the operator.
        // substring will be "<1234]"
        String rest = filter.substring( i ).trim();
        int end = -1;

        // Any '<' found by opIndex makes this a size filter, whatever the field name is.
        if ( filter.charAt( i ) == '<' )
        {
            // size type
            this.type = Filter.SIZEFILTER;
            // substring will be "<"
            this.op = rest.substring( 0, 1 ).trim();
            // find the terminating ']'
            if ( ( end = rest.indexOf( ']', 1 ) ) > -1 )
                // substring will be "1234"
                this.compValue = rest.substring( 1, end ).trim();
            else
                this.compValue = rest.substring( 1 ).trim();
        }
        else if ( fieldString.equalsIgnoreCase( FILETYPE ) )
        {
            // attachType
            this.type = Filter.TYPEFILTER;
            // Set to 1 for "!=", so the value starts after both characters: "!=html" gives op "!="
            // and value "html".
            int opIndex = 0;
            // substring will be "=html]" or "!html]"
            if ( filter.charAt( i ) == '!' )
                opIndex++;
            // operator is index 0 if "=", operator is index 1 if "!="
            this.op = rest.substring( 0, opIndex + 1 ).trim();
            // find the terminating ']'
            if ( ( end = rest.indexOf( ']', opIndex + 1 ) ) > -1 )
                this.compValue = rest.substring( opIndex + 1, end ).trim();
            else
                this.compValue = rest.substring( opIndex + 1 ).trim();
            int compValueLength = this.compValue.length();
            // ".jpg" and "*.jpg" both become "jpg"; a bare "." or "*." is kept unchanged.
            if ( compValueLength > 1 && this.compValue.charAt( 0 ) == '.' )
                // remove the '.' from compValue if it precedes the file extension
                this.compValue = this.compValue.substring( 1 );
            else if ( compValueLength > 2 && this.compValue.charAt( 0 ) == '*'
                && this.compValue.charAt( 1 ) == '.' )
                // remove the '*.' from compValue if it precedes the file extension
                this.compValue = this.compValue.substring( 2 );
        }
        else
        {
            // include attachments type
            this.type = Filter.INCLUDEATTACH;
            // operator is the first character
            this.op = rest.substring( 0, 1 ).trim();
            // find the terminating ']'
            if ( ( end = rest.indexOf( ']', 1 ) ) > -1 )
                this.compValue = rest.substring( 1, end ).trim();
            else
                this.compValue = rest.substring( 1 ).trim();

        }
    }

    // determine if the filetype 'name' should be allowed
    // basically this is what java.io.FileFilter filter.accept() does
    public boolean evaluate( String fileType )
    {
        // Only type filters decide here; size and include filters always accept, so they are
        // applied elsewhere.
        if ( this.type == Filter.TYPEFILTER && fieldString.equalsIgnoreCase( FILETYPE ) )
        {
            // filetype comparison
            // if we are using a negating filter ie. != then return true when strings are not equal else
            // only return true when the strings are equal
            if ( op.indexOf( '!' ) > -1 )
                return !fileType.equalsIgnoreCase( compValue );
            else
                return fileType.equalsIgnoreCase( compValue );
        }
        // all other checks cannot be done here since filter does not know attachment
        else
            return true;
    }

    /**
     * Any value other than "true", ignoring case, gives false.
     */
    public boolean getAttachments()
    {
        return Boolean.parseBoolean( this.compValue );
    }

    public String getCompValue()
    {
        return this.compValue;
    }

    public String getFieldString()
    {
        return this.fieldString;
    }

    public String getOp()
    {
        return this.op;
    }

    /**
     * An empty value gives -1; a value that is not numeric throws NumberFormatException.
     */
    public int getSize()
    {
        if ( this.compValue == null || this.compValue.length() == 0 )
            return -1;
        else
            return Integer.parseInt( this.compValue );
    }

    public int getType()
    {
        return this.type;
    }

    // find the operator index (=,<,!)
    private int opIndex( String filter )
    {
        // check for '!='
        int i = 0;
        // "!=" is searched for first because a plain '=' search would land on the '=' inside it.
        if ( ( i = filter.indexOf( "!=" ) ) > -1 )
            return i;

        // check for '='
        if ( ( i = filter.indexOf( '=' ) ) > -1 )
            return i;

        // check for '<'
        if ( ( i = filter.indexOf( '<' ) ) > -1 )
            return i;

        // A -1 result makes the constructor's substring call throw.
        return -1;
    }

    private void readObject( ObjectInputStream in )
        throws IOException, ClassNotFoundException
    {

        this.compValue = ( String ) in.readObject();
        this.fieldString = ( String ) in.readObject();
        this.op = ( String ) in.readObject();
        // The type is not stored in the stream; it is rebuilt from the field name, so a size
        // filter written with another field name reads back as a type filter.
        if ( this.fieldString.equalsIgnoreCase( Filter.SIZE ) )
            this.type = Filter.SIZEFILTER;
        else if ( this.fieldString.equalsIgnoreCase( Filter.INCLUDE) )
            this.type = Filter.INCLUDEATTACH;
        else
            this.type = Filter.TYPEFILTER;
    }

    @Override
    public String toString()
    {
        StringBuilder retValue = new StringBuilder();
        retValue.append( fieldString );
        // For a size filter the value is parsed again, so a non-numeric value throws here.
        if ( this.type == Filter.TYPEFILTER )
            retValue.append( this.op ).append( compValue.trim() );
        else if ( this.type == Filter.SIZEFILTER )
            retValue.append( this.op ).append( Integer.parseInt( compValue ) );
        else if ( this.type == Filter.INCLUDEATTACH )
            retValue.append( this.op ).append( Boolean.parseBoolean( compValue ) );
        
        return retValue.toString();
    }

    private void writeObject( ObjectOutputStream out ) throws IOException
    {

        // Order is compValue, then fieldString, then op, and readObject relies on it.
        out.writeObject( this.compValue );
        out.writeObject( this.fieldString );
        out.writeObject( this.op );

    }
}
