package com.cyratia.stracks;

public class sTracksRoot {

    /**
     * Live-tracking host names; the first is the default, "server_host" in the preferences
     * replaces it.
     */
    public static final String[] serverHosts = { "tracks.cyratia.example" };
}
