// Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's speaker, silent here.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }

    public void release() {
    }
}
