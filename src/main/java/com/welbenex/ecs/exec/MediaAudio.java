package com.welbenex.ecs.exec;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

/**
 * Sounds of the programs (C$PLAYSOUND): a sound file (WAV, AU, AIFF) from the file system or the
 * class path, played on the default audio device. The flags are those of the call: 1 plays it
 * while the program goes on (otherwise the call waits until it ends), 8 repeats it until the next
 * sound; a null name stops the sound that plays.
 */
public final class MediaAudio {
    public static final int SND_ASYNC = 1, SND_LOOP = 8;
    private static Clip playing;

    private MediaAudio() {
    }

    /** False when the sound cannot be read or there is no audio device. */
    public static synchronized boolean playSound(String name, int flags) {
        // Any earlier clip, even a looping one, is closed first, so at most one sound plays. A
        // null name only does this step.
        if (playing != null) {
            playing.close();
            playing = null;
        }
        if (name == null)
            return true;
        try (InputStream in = Utilities.getInputStream(name)) {
            if (in == null)
                return false;
            AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
            Clip clip = AudioSystem.getClip();
            clip.open(audio);
            Object done = new Object();
            clip.addLineListener(e -> {
                if (e.getType() == LineEvent.Type.STOP)
                    synchronized (done) {
                        done.notifyAll();
                    }
            });
            playing = clip;
            // LOOP takes effect only together with ASYNC. With LOOP alone the sound plays once and
            // the call waits, because a looping clip would never let the call return.
            if ((flags & SND_LOOP) != 0 && (flags & SND_ASYNC) != 0) {
                clip.loop(Clip.LOOP_CONTINUOUSLY);
                return true;
            }
            clip.start();
            if ((flags & SND_ASYNC) == 0) {
                synchronized (done) {
                    // The 100 ms timeout rechecks the clip's state, so a STOP notification sent
                    // before the wait begins cannot leave the call waiting forever.
                    while (clip.isOpen() && (clip.isRunning() || clip.getFramePosition() < clip.getFrameLength()))
                        done.wait(100);
                }
            }
            return true;
        } catch (Exception | LinkageError e) {
            return false;
        }
    }
}
