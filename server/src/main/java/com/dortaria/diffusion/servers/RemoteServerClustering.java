package com.dortaria.diffusion.servers;

/**
 * Chooses the one server of a cluster that makes the connections of the
 * primary initiators: the owner of partition 0.
 */
public interface RemoteServerClustering {

    /**
     * Told when this server gains or loses partition 0.
     */
    interface Delegate {

        /** This server now owns partition 0. */
        void partition0Gained();

        /** This server no longer owns partition 0. */
        void partition0Lost();
    }

    /**
     * @param delegate told of changes of ownership
     * @return whether this server owns partition 0 now
     */
    boolean setDelegate(Delegate delegate);
}
