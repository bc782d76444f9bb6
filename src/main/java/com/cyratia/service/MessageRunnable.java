/*
 * Shows a MessageDialog with black text that displays the stored message, using the data service's
 * base context and a resource id, whenever a thread runs this task.
 */
package com.cyratia.service;

import android.graphics.Color;

import dialogs.MessageDialog;

class MessageRunnable implements Runnable {

    final DataService dataService;
    final String message;

    MessageRunnable(DataService dataService, String message) {
        this.dataService = dataService;
        this.message = message;
    }

    @Override
    public void run() {

		MessageDialog dlg = new MessageDialog(dataService.getBaseContext(), message, 2131099826);
        dlg.setMessageColor(Color.BLACK);
        dlg.show();
    }
}
