package app.media;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import t2.a0_2;
import t2.j_2;
import t2.s_2;

final public class HttpDataSourceFactory implements d2.h_2 {
    public final NativePlayer player;

    public HttpDataSourceFactory(NativePlayer player) {
        this.player = player;
    }

    @Override
    public j_2 a(int dataType) {
        a0_2 defaultRequestProperties = new a0_2();
        String userAgent = Util.getUserAgent(player.contextRef.get(), "Exoplayer");
        s_2 dataSource = new s_2(userAgent, 8000, 8000, true, defaultRequestProperties);
        if (dataType == 1) {
            Assertions.checkNotNull("Header");
            Assertions.checkNotNull("Value");
            a0_2 requestProperties = dataSource.j;
            synchronized (requestProperties) {
                requestProperties.b = null;
                requestProperties.a.put("Header", "Value");
            }
        }
        return dataSource;
    }
}
