package com.pelrara.sync.admin.addin;

import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationUtil;

////////////////////////////////////////////////////////////////////////////////
/**
 * The TellCommand NetAddr implementation. This class is responsible for the
 * functions the NetAddr TellCommand provides.
 *
 */
public class NetAddr extends AbstractAddinCommand
{
    // ------------- public methods -------------

    /**
     * Constructor specifying name of the command as "NetAddr" and help string bundle name of "NTS_HELP_NETADDR".
     */
    public NetAddr() {
        super("NetAddr", "NTS_HELP_NETADDR");
    }

    // ------------- package methods -------------
    /**
     * Execute the command.
     *
     * @return              always zero (success)
     */
    @Override
    int process() {
        // Lists usable IP addresses on the command's output stream and compares them against the
        // configured host address.
        ConfigurationUtil.getUsableIPs( getOutputStream(), ConfigurationUtil.Caller.tellCmd, Configuration.NTS_HOST_IP_ADDR.getString() );
        return 0;
    }

    /**
     * The address list is meaningful from any server, so remote use is allowed.
     */
    @Override
    protected Remoteability getRemoteability(){ return Remoteability.Any; }
}
