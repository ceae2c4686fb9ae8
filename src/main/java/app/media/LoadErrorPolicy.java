package app.media;

import androidx.annotation.Nullable;

import t2.c0_2;

public final class LoadErrorPolicy implements c0_2 {
    @Override
    public long a(c0_2.c_2 loadErrorInfo) {
        return 0;
    }

    @Override
    public int b(int dataType) {
        return 2;
    }

    @Override
    @Nullable
    public c0_2.b_2 d(c0_2.a_2 fallbackOptions, c0_2.c_2 loadErrorInfo) {
        return null;
    }

    @Override
    public void c() {
    }
}
