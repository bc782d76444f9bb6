/*
 * After a 500 ms pause, asks the bound service to connect to the address captured at bind time
 * under a fresh connect id, and logs whether the request succeeded.
 */
package com.cyratia.share.bluetooth;

import task.RepeatingTask;

class ConnectTask extends RepeatingTask {
    private final LeServiceConnection connection;

    ConnectTask(LeServiceConnection c) {
        this.connection = c;
    }

    @Override
    public void perform() {
        try {
            Thread.sleep(500);
        }
        catch (InterruptedException e) { }

        boolean ok = false;
        if (connection.manager.service != null) {
            // The id is raised before each attempt, so the receiver rejects events tagged with an
            // earlier attempt's id; without a service nothing is raised and failure is logged.
            connection.manager.connectId ++;
            ok = connection.manager.service.connect(connection.address,
                    connection.manager.connectId);
        }
        if (ok) {
            connection.manager.log("btLeService.connect: ok");
        }
        else {
            connection.manager.log("btLeService.connect: failed");
        }
    }
}
