/*
 * Creates a new HTTP data source for HLS loading on every call, so no instance is shared between
 * calls. Each one gets a user agent built from the player's context, 8000 ms connect and read
 * timeouts, and cross-protocol redirects allowed.
 */
package app.media;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

final public class HttpDataSourceFactory implements HlsDataSourceFactory {
    public final NativePlayer player;

    public HttpDataSourceFactory(NativePlayer player) {
        this.player = player;
    }

    @Override
    public DataSource createDataSource(int dataType) {
        HttpDataSource.RequestProperties defaultRequestProperties = new HttpDataSource.RequestProperties();
        String userAgent = Util.getUserAgent(player.contextRef.get(), "Exoplayer");
        // The constructor arguments are, in order: user agent, connect timeout, read timeout,
        // cross-protocol redirect flag and default request properties.
        DefaultHttpDataSource dataSource = new DefaultHttpDataSource(userAgent, 8000, 8000, true, defaultRequestProperties);
        // Only data type 1 gets the extra fixed header; every other type goes out with the empty
        // default properties.
        if (dataType == 1) {
            Assertions.checkNotNull("Header");
            Assertions.checkNotNull("Value");
            dataSource.setRequestProperty("Header", "Value");
        }
        return dataSource;
    }
}
