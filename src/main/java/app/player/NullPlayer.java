package app.player;

import android.os.Looper;

import androidx.annotation.Nullable;

import z0.e1_2;
import z0.g1_2;
import z0.h1_2;
import z0.u1_2;
import z0.v1_2;

public abstract class NullPlayer extends AbstractMediaPlayer {

    public boolean playWhenReady = true;

    public NullPlayer(BasePlayerActivity basePlayerActivity) {
        super(basePlayerActivity);
    }

    @Override
    public int a() {
        return 3;
    }

    @Override
    public void b() {
    }

    @Override
    public void C(h1_2.c_2 listener) {

    }

    @Override
    public void X(h1_2.c_2 listener) {

    }

    @Override
    public boolean D() {
        return playWhenReady;
    }

    @Override
    public void E(boolean playWhenReady) {

    }

    @Override
    public void L() {

    }

    @Override
    @Nullable
    public e1_2 M() {
        return null;
    }

    @Override
    public boolean l0() {
        return false;
    }

    @Override
    public void g0() {

    }

    @Override
    public boolean x() {
        return false;
    }

    @Override
    public boolean W() {
        return false;
    }

    @Override
    public g1_2 getPlaybackParameters() {
        return null;
    }

    @Override
    public void h0() {

    }

    @Override
    public void j0() {

    }

    @Override
    public int G() {
        return 0;
    }

    @Override
    public int Z() {
        return 0;
    }

    @Override
    public int Y() {
        return 0;
    }

    @Override
    public boolean T() {
        return false;
    }

    @Override
    public void O(int windowIndex) {
        this.onLog("seekToDefaultPosition: " + windowIndex);
    }

    @Override
    public boolean H() {
        return false;
    }

    @Override
    public boolean a0(int windowIndex) {
        return false;
    }

    @Override
    public int c0() {
        return 0;
    }

    @Override
    public u1_2 d0() {
        return new EmptyTimeline();
    }

    @Override
    public int I() {
        return 0;
    }

    @Override
    public boolean b0() {
        return false;
    }

    @Override
    public v1_2 V() {
        return null;
    }

    @Override
    public Looper e0() {
        return null;
    }
    @Override
    public long getCurrentPosition() {
        return -1;
    }

    @Override
    public long z() {
        return 0;
    }

    @Override
    public long R() {
        return -1;
    }
}
