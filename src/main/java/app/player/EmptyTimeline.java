package app.player;

import z0.u1_2;

public final class EmptyTimeline extends u1_2 {
    public EmptyTimeline() {
    }

    @Override
    public int b(Object uid) {
        return 0;
    }

    @Override
    public u1_2.b_2 f(int periodIndex, u1_2.b_2 period, boolean setIds) {
        return null;
    }

    @Override
    public int h() {
        return 0;
    }

    @Override
    public Object l(int periodIndex) {
        return null;
    }

    @Override
    public int o() {
        return 1;
    }

    @Override
    public u1_2.c_2 n(int windowIndex, u1_2.c_2 window, long positionProjectionUs) {
        if (window == null) {
            window = new u1_2.c_2();
        }

        window.m = true;
        return window;
    }
}
