package com.cyratia.service;

import android.speech.tts.TextToSpeech;

/**
 * The init listener of one TextToSpeech engine, holding the service that it speaks for.
 */
abstract class TtsEngine implements TextToSpeech.OnInitListener {
    final DataService dataService;

    TtsEngine(DataService dataService) {
        this.dataService = dataService;
    }
}
