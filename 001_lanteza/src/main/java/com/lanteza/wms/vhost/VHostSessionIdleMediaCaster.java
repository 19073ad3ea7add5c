/*
 * Fires a MINA both-idle event for a media caster session once it has been quiet for the caster's
 * own idle timeout. The caster is read from a session attribute on every call, so a change to its
 * timeout takes effect at the next check.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{
    public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
    {
        super(sessionHolder);
    }

    public void onIdle(long currentTime)
    {
        try
        {
            IMediaCaster mediaCaster = (IMediaCaster) sessionHolder.session.getAttribute(FileChunk.valueOf(17 * 15, ""));
            long idleTimeout = mediaCaster.getIdleTimeout();

            long lastActionTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

            // A timeout of zero or less turns the check off, and zero for both the I/O and idle
            // times also skips it. Otherwise, timeout 5000 with I/O at 20000 fires from 25000.
            if (idleTimeout > 0 && lastActionTime != 0 && currentTime - lastActionTime >= idleTimeout)
            {
                sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
                sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
            }
        }
        catch (Exception e)
        {
            // Any exception, including one from the attribute cast, is logged with its text and
            // not rethrown.
            WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(FileChunk.valueOf(13 * 45, "") + e.toString());
        }

    }
    
}
