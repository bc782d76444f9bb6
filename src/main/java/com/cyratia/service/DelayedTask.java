/*
 * Waits two seconds on the thread that runs it and then calls startAnt on the worker's data
 * service. An interrupt cuts the wait short and is ignored, so startAnt still runs.
 */
package com.cyratia.service;

class DelayedTask implements Runnable {

    final ServiceWorker worker;

    DelayedTask(ServiceWorker parent) {
        this.worker = parent;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {}
        worker.dataService.startAnt();
    }
}
