package com.cyratia.service;

import task.RepeatingTask;

/**
 * A task that works for the service.
 */
class ServiceWorker extends RepeatingTask {
    final DataService dataService;

    ServiceWorker(DataService dataService) {
        this.dataService = dataService;
    }
}
