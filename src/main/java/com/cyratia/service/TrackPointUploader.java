/*
 * Sends one point line to the server on its own thread. It connects with a 5000 ms timeout, writes
 * the line and reads one reply line; a failed connect ends the thread without a log line.
 */
package com.cyratia.service;

import net.HttpClient;

/**
 * Sends one live-tracking point line to the server, as sendTrackingCommand sends a command.
 */
class TrackPointUploader extends Thread {
    final DataService dataService;
    final String line;

    TrackPointUploader(DataService dataService, String line) {
        this.dataService = dataService;
        this.line = line;
    }

    @Override
    public void run() {
        HttpClient httpClient = new HttpClient();
        httpClient.setTimeout(5000);

        if (!httpClient.connect(dataService.serverHost, dataService.httpPort))
            return;

        httpClient.send(line);
        String response = httpClient.readLine();
        // Both "ok" and an empty reply count as success; any other reply is logged.
        if (!response.equals("ok") && !response.equals(""))
            dataService.logLine("send_track_point: " + response);
        httpClient.close();
    }
}
