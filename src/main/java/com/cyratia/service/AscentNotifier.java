package com.cyratia.service;

/**
 * Plays the sound of ascent limit index (slots 11, 12 and 13). When the interval sound plays on
 * the same tick, the limit sound waits until that one is over.
 */
class AscentNotifier extends Thread {
    final DataService dataService;
    final boolean notify;
    final int index;

    AscentNotifier(DataService dataService, boolean notify, int index) {
        this.dataService = dataService;
        this.notify = notify;
        this.index = index;
    }

    @Override
    public void run() {
        if (notify) {
            try {
                Thread.sleep(3000);
            }
            catch (InterruptedException ignored) {
            }
        }
        dataService.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dataService.playSoundIndex(11 + index);
            }
        });
    }
}
