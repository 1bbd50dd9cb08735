package com.pelrara.sync.admin.addin;

import java.io.PrintStream;

/**
 * This command is used to represent "tell" commands that do not have
 * a corresponding "nts" verb.
 *
 */
public class GenericTellCommand extends AbstractAddinCommand
{
    /**
     * Constructor
     *
     * @param reqOut PrintStream
     */
    public GenericTellCommand(PrintStream reqOut)
    {
        super("Dummy", "NTS_HELP_901");
        // The parameter list is set to the command's own name.
        setParameters(getName());
        super.setOutputStream(reqOut);
    }

    /**
     * Processes this command.
     *
     * @return   int
     */
    @Override
    public int process()
    {
        return 0;
    }

    /**
     * @see com.pelrara.sync.admin.addin.AbstractAddinCommand#getRemoteability()
     */
    @Override
    protected Remoteability getRemoteability()
    {
        // This command may run on any server.
        return Remoteability.Any;
    }
}
