/*
 * Wraps exactly one player, either a MediaPlayer or a SoftPlayer, behind one interface. Each
 * method forwards to sp when it is set and otherwise to mp, so callers never need to know which
 * kind of player they hold.
 */
package com.jalnofen.noor;

import android.media.MediaPlayer;

// مشغّل موحّد يغلّف MediaPlayer أو SoftPlayer
public class Pl {
    public final MediaPlayer mp;
    public final SoftPlayer sp;
    public Pl(MediaPlayer m) { mp = m; sp = null; }
    public Pl(SoftPlayer s) { mp = null; sp = s; }
    public boolean isPlaying() { return sp != null ? sp.isPlaying() : mp.isPlaying(); }
    public void start() { if (sp != null) sp.start(); else mp.start(); }
    public void pause() { if (sp != null) sp.pause(); else mp.pause(); }
    public void seekTo(int ms) { if (sp != null) sp.seekTo(ms); else mp.seekTo(ms); }
    public int getCurrentPosition() { return sp != null ? sp.getCurrentPosition() : mp.getCurrentPosition(); }
    public int getDuration() { return sp != null ? sp.getDuration() : mp.getDuration(); }
    /**
     * SoftPlayer takes a single volume, so only the left value reaches it and r is dropped.
     */
    public void setVolume(float l, float r) { if (sp != null) sp.setVolume(l); else mp.setVolume(l, r); }
    public void release() { if (sp != null) sp.release(); else mp.release(); }
}
