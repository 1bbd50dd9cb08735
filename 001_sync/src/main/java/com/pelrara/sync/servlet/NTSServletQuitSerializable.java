/*
 * Servlet message that carries a quit request with an integer type, plus a toString that lists the
 * type and the two reference ids inherited from the base class.
 */
package com.pelrara.sync.servlet;

public class NTSServletQuitSerializable extends NTSServletSerializableBase
{
    private static final long serialVersionUID = 5176579753649587962L;
    /**
     * Transient, so it is not serialized; a deserialized copy reads 0 until setType is called.
     */
    private transient int type;

    public void setType(int _type)
    {
        type = _type;
    }

    public int getType()
    {
        return this.type;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(128);
        sb.append("NTSServletQuitSerializable={");
        sb.append("type=").append(type);
        sb.append(", refId_RecipientOfSender=").append(refId_RecipientOfSender);
        sb.append(", refId_SenderOfRecipient=").append(refId_SenderOfRecipient);
        sb.append('}');
        return sb.toString();
    }

}
